/*
 * Works the album manager screen, reached from the music tab: it checks the storage figures,
 * rejects edits of the default album, creates an album with a cover, edits it twice and deletes
 * it. The list helpers come from MusicFragmentTest, whose row counts leave out the XRecyclerView
 * header. Results are read back from the server through getSpeciallist and from the backend's
 * stored objects rather than from the screen. Each cover goes through two started activities in a
 * fixed order, the gallery pick and then the crop, and both are answered on the screen's shadow.
 */
package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.fragments.MusicFragmentTest.click;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.confirm;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.resume;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.row;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.result.SpecialResult;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J18: album management from the music tab: storage used, create with a cover, edit with and
 * without a new cover, delete; the default album refuses edits.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialManagerActivityTest {

    @Test
    public void albumsCreatedEditedDeleted() {
        AppHost.signIn();
        // 3 << 19 is 1,572,864 bytes, which is 1.5 MiB, so both the total and the album's row show
        // 1.5M.
        AppHost.upload(AppHost.albumId("未分类"), "a.amr", 3 << 19);
        SpecialManagerActivity manager = open();
        RecyclerView list = (RecyclerView) manager.findViewById(R.id.rv_special);
        // A new account has only its default album, hence one row.
        AppHost.waitFor(() -> rows(list) == 1);
        assertEquals("云端存储可用1.5M/1G", text(manager.findViewById(R.id.tv_capital)));
        assertEquals("1.5M", text(row(list, 0).findViewById(R.id.tv_size)));
        click(row(list, 0).findViewById(R.id.iv_edit));
        // The default album's edit button only shows a toast and opens nothing.
        assertEquals("默认专辑不能修改", ShadowToast.getTextOfLatestToast());

        click(manager.findViewById(R.id.ll_creat));
        Activity create = AppHost.next();
        ((TextView) create.findViewById(R.id.et_name)).setText("Trip");
        pickCover(create);
        // rb_public is stored as type "2", and rb_private, picked below, as "1".
        click(create.findViewById(R.id.rb_public));
        save(create, "创建成功");
        String cover = album("Trip").getImage();
        assertEquals("2", album("Trip").getType());
        // The cover URL names an object that the backend actually stores.
        assertNotNull(AppHost.backend().object(cover));

        Activity edit = edit(manager, list);
        assertEquals("Trip", text(edit.findViewById(R.id.et_name)));
        // The edit screen is filled in from the album as it was saved.
        assertEquals(true, ((RadioButton) edit.findViewById(R.id.rb_public)).isChecked());
        ((TextView) edit.findViewById(R.id.et_name)).setText("Trip 2");
        click(edit.findViewById(R.id.rb_private));
        save(edit, "修改成功");
        assertEquals("1", album("Trip 2").getType());
        // Saving without picking a cover keeps the old cover URL.
        assertEquals(cover, album("Trip 2").getImage());

        edit = edit(manager, list);
        pickCover(edit);
        save(edit, "修改成功");
        // Picking a new cover uploads a new object, so the URL changes.
        assertNotEquals(cover, album("Trip 2").getImage());

        resume(manager);
        // Two rows: the default album and Trip 2.
        AppHost.waitFor(() -> rows(list) == 2);
        click(row(list, 1).findViewById(R.id.iv_delete));
        confirm();
        // The row count and the toast are checked together, so that neither is read before the
        // delete has gone through.
        AppHost.waitFor(() -> rows(list) == 1 && "删除成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyNameNoCoverAndFailedEditRefused() {
        AppHost.signIn();
        String id = AppHost.addAlbum("Old");
        SpecialManagerActivity manager = open();
        click(manager.findViewById(R.id.ll_creat));
        Activity create = AppHost.next();
        // The empty name is checked before the missing cover.
        click(create.findViewById(R.id.btn_sure));
        assertEquals("请输入专辑名称", ShadowToast.getTextOfLatestToast());
        ((TextView) create.findViewById(R.id.et_name)).setText("New");
        click(create.findViewById(R.id.btn_sure));
        assertEquals("请选择专辑图片", ShadowToast.getTextOfLatestToast());
        // a crop app that answers without the picture gives no cover either
        pickCover(create, new Intent());
        // Toasts are cleared first so the wait below sees a toast raised by this tap, not the
        // identical one shown earlier.
        ShadowToast.reset();
        click(create.findViewById(R.id.btn_sure));
        AppHost.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("请选择专辑图片", ShadowToast.getTextOfLatestToast());

        Activity edit = edit(manager, (RecyclerView) manager.findViewById(R.id.rv_special));
        // meanwhile the album goes away (another phone of the same account)
        ServiceGenerator.getRequestService().deleteSpecial(ParamsHelper.deleteSpecial(id)).toBlocking().single();
        click(edit.findViewById(R.id.btn_sure));
        AppHost.waitFor(() -> "修改失败:专辑不存在".equals(ShadowToast.getTextOfLatestToast()));
        // A failed save leaves the edit screen open for another try.
        assertEquals(false, edit.isFinishing());
    }

    private static SpecialManagerActivity open() {
        Activity main = AppHost.launch();
        click(main.findViewById(R.id.rb_music));
        click(main.findViewById(R.id.tv_manager));
        return (SpecialManagerActivity) AppHost.next();
    }

    /** The edit screen of the second album, the list reloaded first. */
    private static Activity edit(Activity manager, RecyclerView list) {
        // resume() calls onResume by hand, after which the list should show two rows: the default
        // album and the user's album.
        resume(manager);
        AppHost.waitFor(() -> rows(list) == 2);
        click(row(list, 1).findViewById(R.id.iv_edit));
        return AppHost.next();
    }

    private static void save(Activity screen, String toast) {
        click(screen.findViewById(R.id.btn_sure));
        // A successful save finishes the screen, and the toast is checked only after that.
        AppHost.waitFor(screen::isFinishing);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Gallery, then the system crop answering with a 250x250 bitmap. */
    private static void pickCover(Activity screen) {
        pickCover(screen, new Intent().putExtra("data", Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888)));
    }

    /** Gallery, then the system crop answering with this intent. */
    private static void pickCover(Activity screen, Intent cropped) {
        click(screen.findViewById(R.id.iv_cover));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_photo));
        // Only the first cover pick in a test raises the storage request; later picks find storage
        // already granted, so the grant is answered only when a request was made.
        if (screen.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            GroupJobsTest.grant(screen); // the album asks for the storage the cover is saved to
        }
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery answers with a content URI, and the screen then starts the crop.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        // cropped is what the crop returns: a bitmap in data for a normal pick, or an empty intent
        // for the case with no picture.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, cropped);
    }

    private static SpecialResult.DataBean album(String title) {
        // Searches the service's album list for the given title, and a miss fails the test with an
        // AssertionError.
        for (SpecialResult.DataBean a : ServiceGenerator.getRequestService()
                .getSpeciallist(ParamsHelper.getSpeciallist(0, 1)).toBlocking().single().getData()) {
            if (a.getTitle().equals(title)) {
                return a;
            }
        }
        throw new AssertionError("no album " + title);
    }

    private static String text(View view) {
        // Every view passed here is a TextView or one of its subclasses, such as the edit field.
        return ((TextView) view).getText().toString();
    }
}
