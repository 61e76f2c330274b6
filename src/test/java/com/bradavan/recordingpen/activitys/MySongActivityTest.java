/*
 * Robolectric tests of an album's file list, reached by open() from the first album row of the
 * music tab and running against AppHost's backend. Files are uploaded straight to the server
 * through AppHost; the screen loads them newest first, ten a page, and loadMore fetches the next
 * page. Actions go through the bottom bar ll_pop, either in select mode (tv_choose) or for one
 * file through a row's more button. Server state is read back with files(), a blocking page-1
 * request, and waitFor polls until asynchronous results reach the screen.
 */
package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.fragments.MusicFragmentTest.click;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.confirm;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.idle;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.loadMore;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.resume;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.row;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Down;
import com.bradavan.recordingpen.result.FileResult;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * J19: an album's files, 10 a page; select mode and delete; rename and move; download; share to a
 * friend or group and outward.
 */
@RunWith(RobolectricTestRunner.class)
public class MySongActivityTest {

    @Test
    public void filesPagedDeletedEditedDownloadedShared() throws Exception {
        AppHost.signIn();
        // Write permission is needed later for the download to disk.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String album = AppHost.albumId("未分类");
        String other = AppHost.addAlbum("Other");
        // Eleven files, s10 to s20, each 2048 bytes: one more than a page, so the second page
        // holds exactly one row.
        for (int i = 10; i <= 20; i++) {
            AppHost.upload(album, "s" + i + ".amr", 2048);
        }
        Activity songs = open();
        RecyclerView list = (RecyclerView) songs.findViewById(R.id.rv_song);
        AppHost.waitFor(() -> rows(list) == 10);
        // 2048 bytes shows as "2.0k", one decimal in kilobytes.
        assertEquals("2.0k", ((TextView) row(list, 0).findViewById(R.id.tv_size)).getText().toString());
        loadMore(list);
        AppHost.waitFor(() -> rows(list) == 11);

        // newest first: s20 s19 s18 ...
        click(songs.findViewById(R.id.tv_choose));
        // Rows 0 and 2 are s20 and s18, so deleting them leaves 11 - 2 = 9 rows, with s19 then s17
        // first on the server.
        click(row(list, 0).findViewById(R.id.iv_sel));
        click(row(list, 2).findViewById(R.id.iv_sel));
        click(bar(songs, R.id.btn_delete));
        confirm();
        AppHost.waitFor(() -> rows(list) == 9);
        assertEquals("s17.amr", files(album).get(1).getFull_name());

        // The more button on row 0 acts on s19 alone.
        more(list, 0);
        click(bar(songs, R.id.btn_edit));
        Activity edit = AppHost.next();
        // The name field shows the name without its .amr extension.
        assertEquals("s19", ((TextView) edit.findViewById(R.id.et_songname)).getText().toString());
        ((TextView) edit.findViewById(R.id.et_songname)).setText("intro");
        // The album picker lists the two albums; position 1 is the one made as "Other", so saving
        // moves the file there.
        click(edit.findViewById(R.id.rl_special));
        RecyclerView albums = (RecyclerView) edit.findViewById(R.id.rv_special);
        AppHost.waitFor(() -> albums.getAdapter().getItemCount() == 2);
        click(albums.findViewHolderForAdapterPosition(1).itemView);
        click(edit.findViewById(R.id.tv_save));
        AppHost.waitFor(() -> edit.isFinishing() && "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // The new name keeps the original .amr extension.
        assertEquals("intro.amr", files(other).get(0).getFull_name());
        // Resuming reloads the list; s19 has left this album, so 8 rows remain.
        resume(songs);
        AppHost.waitFor(() -> rows(list) == 8);

        // s17 is now first on the server, and row 0 of the list.
        FileResult.DataBean s17 = files(album).get(0);
        more(list, 0);
        click(bar(songs, R.id.btn_down));
        assertTrue(ShadowToast.showedToast("已加入下载列表"));
        // Waits until the Down row for s17's url is finished and the download-success toast has
        // been shown.
        AppHost.waitFor(() -> Down.getDownByUrl(s17.getUrl()).isfinish && ShadowToast.showedToast("下载成功"));
        // The saved file must hold the backend's object, found by the url's path after the
        // backend's domain.
        assertArrayEquals(Files.readAllBytes(new File(Down.getDownByUrl(s17.getUrl()).path).toPath()),
                AppHost.backend().object(s17.getUrl().substring(AppHost.backend().domain().length())));

        more(list, 0);
        click(bar(songs, R.id.btn_share));
        // Share item 1 copies the file's url to the clipboard.
        shareMenuItem(1);
        ClipboardManager clip = (ClipboardManager) songs.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(s17.getUrl(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        click(bar(songs, R.id.btn_share));
        // Share item 0 opens ShareFGActivity with the file's id as the "sound_file_id" extra.
        shareMenuItem(0);
        // A one-element array lets the polling lambda store the intent it finds, since a lambda
        // can only capture effectively final locals.
        Intent[] share = {null};
        AppHost.waitFor(() -> (share[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ShareFGActivity.class.getName(), share[0].getComponent().getClassName());
        assertEquals(s17.getId(), share[0].getStringExtra("sound_file_id"));
    }

    @Test
    public void emptySelectionEmptyNameAndFailedDeleteRefused() {
        AppHost.signIn();
        String album = AppHost.albumId("未分类");
        // The album is still empty, so entering select mode is refused with the no-files toast.
        Activity songs = open();
        click(songs.findViewById(R.id.tv_choose));
        assertEquals("暂无文件", ShadowToast.getTextOfLatestToast());

        AppHost.upload(album, "a.amr", 100);
        resume(songs);
        RecyclerView list = (RecyclerView) songs.findViewById(R.id.rv_song);
        AppHost.waitFor(() -> rows(list) == 1);
        click(songs.findViewById(R.id.tv_choose));
        // Delete with nothing ticked is refused with the pick-at-least-one toast.
        click(bar(songs, R.id.btn_delete));
        assertEquals("请选择至少一个文件", ShadowToast.getTextOfLatestToast());
        click(songs.findViewById(R.id.tv_cancle));

        more(list, 0);
        click(bar(songs, R.id.btn_edit));
        Activity edit = AppHost.next();
        ((TextView) edit.findViewById(R.id.et_songname)).setText("");
        // Saving an empty name is refused with the enter-a-file-name toast.
        click(edit.findViewById(R.id.tv_save));
        assertEquals("请输入文件名", ShadowToast.getTextOfLatestToast());

        // the file goes away elsewhere before this screen deletes it
        String id = files(album).get(0).getId();
        // Deletes the file through the service directly, passing a JSON list of id, album_id and
        // full_name, and blocks until the server answers.
        ServiceGenerator.getRequestService().delFileList(ParamsHelper.delFileList(
                "[{\"id\":\"" + id + "\",\"album_id\":\"" + album + "\",\"full_name\":\"a.amr\"}]")).toBlocking().single();
        more(list, 0);
        click(bar(songs, R.id.btn_delete));
        confirm();
        // The screen's own delete now fails on the server, so it shows the retry toast and the
        // bottom bar stays open.
        AppHost.waitFor(() -> "删除失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, songs.findViewById(R.id.ll_pop).getVisibility());
    }

    @Test
    public void fileWithoutExtensionRenamed() {
        AppHost.signIn();
        String album = AppHost.albumId("未分类");
        // A file named without a dot: the edit field shows the whole name, and the saved name gets
        // no extension added.
        AppHost.upload(album, "memo", 100);
        Activity songs = open();
        RecyclerView list = (RecyclerView) songs.findViewById(R.id.rv_song);
        AppHost.waitFor(() -> rows(list) == 1);
        more(list, 0);
        click(bar(songs, R.id.btn_edit));
        Activity edit = AppHost.next();
        assertEquals("memo", ((TextView) edit.findViewById(R.id.et_songname)).getText().toString());
        ((TextView) edit.findViewById(R.id.et_songname)).setText("talk");
        click(edit.findViewById(R.id.tv_save));
        AppHost.waitFor(() -> edit.isFinishing() && "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("talk", files(album).get(0).getFull_name());
    }

    @Test
    public void reloadFromPage1PagesOnAndDropsDeletedRows() {
        AppHost.signIn();
        String album = AppHost.albumId("未分类");
        // Eleven files fill page 1 and put one row on page 2.
        for (int i = 0; i < 11; i++) {
            AppHost.upload(album, "s" + i + ".amr", 100);
        }
        Activity songs = open();
        RecyclerView list = (RecyclerView) songs.findViewById(R.id.rv_song);
        AppHost.waitFor(() -> rows(list) == 10);
        loadMore(list);
        AppHost.waitFor(() -> rows(list) == 11);
        // An empty page 3 marks the end of the list; the nine uploads after it bring the server to
        // 20 files.
        loadMore(list); // page 3 is empty: the end for now
        for (int i = 11; i < 20; i++) {
            AppHost.upload(album, "s" + i + ".amr", 100);
        }
        idle();
        // Resuming reloads from page 1 (10 rows), and loadMore then reaches 20, so the earlier
        // end-of-list state does not block further pages.
        resume(songs);
        AppHost.waitFor(() -> rows(list) == 10);
        loadMore(list);
        AppHost.waitFor(() -> rows(list) == 20);

        // all 20 deleted elsewhere: back on the screen, no row is left on the list
        list.scrollToPosition(0);
        idle();
        // Each pass deletes whatever files() now returns first, fetched afresh, until all 20 are
        // gone on the server.
        for (int i = 0; i < 20; i++) {
            FileResult.DataBean f = files(album).get(0);
            ServiceGenerator.getRequestService().delFileList(ParamsHelper.delFileList("[{\"id\":\"" + f.getId()
                    + "\",\"album_id\":\"" + album + "\",\"full_name\":\"" + f.getFull_name() + "\"}]")).toBlocking().single();
        }
        resume(songs);
        // After the reload the empty-album view shows, and no holder at position 1 means the old
        // rows were dropped, not kept.
        AppHost.waitFor(() -> songs.findViewById(R.id.rl_nofile).getVisibility() == View.VISIBLE);
        idle();
        assertNull(list.findViewHolderForAdapterPosition(1));
    }

    /**
     * The album list on the music tab loads from the server, so the first row is tapped only once
     * it exists.
     */
    private static Activity open() {
        Activity main = AppHost.launch();
        click(main.findViewById(R.id.rb_music));
        RecyclerView albums = main.findViewById(R.id.rv_special);
        AppHost.waitFor(() -> rows(albums) >= 1);
        click(row(albums, 0));
        return AppHost.next();
    }

    /** A button of the bottom bar (the rows hold hidden ones with the same ids). */
    private static View bar(Activity songs, int id) {
        return songs.findViewById(R.id.ll_pop).findViewById(id);
    }

    /** A row's "more" button: the bar for that one file. */
    private static void more(RecyclerView list, int index) {
        click(row(list, index).findViewById(R.id.iv_more));
    }

    /** A tile of the share menu (the OnekeyShare stand-in): 0 friends, 1 copy. */
    private static void shareMenuItem(int position) {
        // The share menu is the latest dialog's ListView; idling first lets the list lay out its
        // children before one is clicked.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        idle();
        menu.performItemClick(menu.getChildAt(position), position, position);
        idle();
    }

    private static List<FileResult.DataBean> files(String album) {
        // Fetches page 1 of the album's files from the service and blocks until the response;
        // callers read only its head or its size.
        return ServiceGenerator.getRequestService().getFileList(ParamsHelper.getFileList(album, 1)).toBlocking().single().getData();
    }
}
