// Stands in for the phone's media store, as far as a camera intent needs it (scan_file of a file:// EXTRA_OUTPUT).
package com.bradavan.recordingpen.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The platform turns the file:// EXTRA_OUTPUT of a targetSdk 23 app's ACTION_IMAGE_CAPTURE into a media item on its
 * way out (MediaStore.scanFile); this answers with one, so the camera intent can start.
 */
public class MediaStoreStandIn extends ContentProvider {
    public static final Uri PHOTO = Uri.parse("content://media/external/images/media/1");

    /** Registers the stand-in under MediaStore.AUTHORITY for this test. */
    public static void install() {
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // Any call gets PHOTO here; the real media store's scan_file returns the scanned file's
        // own item.
        out.putParcelable(Intent.EXTRA_STREAM, PHOTO);
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
