/*
 * Exercises the cloud player, the collection and the downloads against the backend AppHost runs.
 * host() starts that backend, makes every played file 3000 ms long and grants storage permissions.
 * upload() puts 1 MiB files into the "未分类" album and reads the album's list back, newest first.
 * With a then b uploaded, files.get(0) is b and files.get(1) is a. Tests move through the UI and
 * wait on texts, toasts and adapter counts. Requests are made to fail by deleting a file on the
 * server or by dropping an endpoint. row(), drag() and idle() lay out lists, fake touches and move
 * the main looper's clock.
 */
package com.bradavan.recordingpen.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.click;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.confirm;
import static com.bradavan.recordingpen.fragments.MusicFragmentTest.rows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Down;
import com.bradavan.recordingpen.result.FileResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J20-J22: the cloud player (CloudMusicPlayActivity, PublicCommentActivity), the collection and the downloads. */
@RunWith(RobolectricTestRunner.class)
public class CloudFilesTest {

    /**
     * Calls the server directly to set up state (uploads, comments, collections, deletes) without
     * going through the UI.
     */
    private AccessRequestService service;
    private String album;
    /** The album's files, newest first (as the server lists them). */
    private List<FileResult.DataBean> files;

    /**
     * Runs before each test, so every test starts on a backend that AppHost has set up.
     */
    @Before
    public void host() {
        AppHost.backend();
        service = ServiceGenerator.getRequestService();
        // Every MediaPlayer source reports 3000 ms, which the player shows as 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void cloudPlayer() {
        RecyclerView songs = songsOfAlbum();
        // a's id, taken at index 1 because a was uploaded first and the list is newest first.
        String a = files.get(1).getId();
        click(row(songs, "a.mp3"));
        Activity play = AppHost.next();
        RecyclerView comments = play.findViewById(R.id.rv_comment);
        // The first comment page holds 10 of a's 11 comments; the 11th needs a second page.
        AppHost.waitFor(() -> "0:03".equals(text(play, R.id.tv_all)) && comments.getAdapter().getItemCount() == 10);
        assertEquals("a.mp3 评论(11)", text(play, R.id.tv_filename) + " " + text(play, R.id.tv_num));
        // down to the last comment, then a pull loads the next page
        comments.scrollBy(0, 100000);
        // An upward drag from y 400 to y 100 on the refresh layout, made at the end of the list,
        // asks for the next page.
        drag(play.findViewById(R.id.refresh), 100, 400, 100, 100);
        AppHost.waitFor(() -> comments.getAdapter().getItemCount() == 11);

        // progress (ticks five times a second), pause and resume
        idle(1200);
        // After 1200 ms of playback the time shows 0:01. While paused, another second leaves it at
        // 0:01. Once resumed, one more second gives 0:02.
        assertEquals("0:01", text(play, R.id.tv_now));
        AppHost.click(play, R.id.iv_play);
        idle(1000);
        assertEquals("0:01", text(play, R.id.tv_now));
        AppHost.click(play, R.id.iv_play);
        idle(1000);
        assertEquals("0:02", text(play, R.id.tv_now));

        AppHost.click(play, R.id.tv_comment);
        Activity comment = AppHost.next();
        AppHost.click(comment, R.id.btn_publish);
        toast("请输入评论内容");
        ((EditText) comment.findViewById(R.id.et_comment)).setText("好听");
        AppHost.click(comment, R.id.btn_publish);
        toast("发表成功");
        // Hands the comment screen's result to the player as if that screen had finished, and the
        // player re-counts to 12.
        shadowOf(play).receiveResult(comment.getIntent(), shadowOf(comment).getResultCode(),
                shadowOf(comment).getResultIntent());
        AppHost.waitFor(() -> "评论(12)".equals(text(play, R.id.tv_num)));

        AppHost.click(play, R.id.iv_collect);
        toast("收藏成功");
        AppHost.click(play, R.id.iv_collect);
        toast("取消成功");

        AppHost.click(play, R.id.iv_down);
        toast("已加入下载列表");
        toast("下载成功");
        // The downloaded file holds 1 << 20 bytes, the full 1 MiB that was uploaded.
        assertEquals(1 << 20, new File(Down.getDownList().get(0).path).length());
        // Tapping download again on a finished file is refused with a toast, not queued.
        AppHost.click(play, R.id.iv_down);
        toast("当前歌曲已下载完成");

        AppHost.click(play, R.id.iv_share);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Picks the first share choice. The screen it opens carries a's id.
        assertEquals(a, AppHost.next().getIntent().getStringExtra("sound_file_id"));

        // previous / next within the album (b, a), and on to the next when one ends
        AppHost.click(play, R.id.iv_next);
        // The player starts on a, the last of b and a, so next is refused. Last moves to b, where
        // last is refused again.
        toast("已经是最后一首了");
        AppHost.click(play, R.id.iv_last);
        AppHost.waitFor(() -> "b.mp3".equals(text(play, R.id.tv_filename)));
        AppHost.click(play, R.id.iv_last);
        toast("已经是第一首了");
        // 3000 ms is b's whole length, so playback ends on b and moves on to a.
        idle(3000);
        AppHost.waitFor(() -> "a.mp3".equals(text(play, R.id.tv_filename)));

        // a failed request: b is gone from the server
        delete(files.get(0));
        // files.get(0) is b. Once b is deleted on the server, asking the player for it fails.
        AppHost.click(play, R.id.iv_last);
        AppHost.waitFor(() -> ShadowToast.showedToast("获取音频信息失败:文件不存在")); // its comments fail too
    }

    @Test
    public void commentPagesAfterAnEmptyTrackAFailureAndAReopen() {
        RecyclerView songs = songsOfAlbum();
        click(row(songs, "b.mp3"));
        // Building the player from the intent the song list started returns a controller, so the
        // test can pause, stop and destroy the player itself.
        ActivityController<CloudMusicPlayActivity> player = Robolectric.buildActivity(CloudMusicPlayActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Activity play = player.get();
        RecyclerView comments = play.findViewById(R.id.rv_comment);
        // Reads the player's private path field to know b's details have arrived before checking
        // its texts.
        AppHost.waitFor(() -> files.get(0).getUrl().equals(ReflectionHelpers.getField(play, "path"))); // b's information has come
        assertEquals("b.mp3 评论(0)", text(play, R.id.tv_filename) + " " + text(play, R.id.tv_num));
        // b has no comments; a's still page on, and a page that failed loads again
        AppHost.click(play, R.id.iv_next);
        AppHost.waitFor(() -> "a.mp3".equals(text(play, R.id.tv_filename)) && comments.getAdapter().getItemCount() == 10);
        // Only the comment-list endpoint fails, so the pull shows the network toast.
        AppHost.backend().drop("recording_pen/Sound_file/get_comment_list");
        comments.scrollBy(0, 100000);
        drag(play.findViewById(R.id.refresh), 100, 400, 100, 100);
        toast("获取评论列表失败,请检查网络");
        // Called without an argument, drop() puts the endpoint back, and the same pull then loads
        // page two.
        AppHost.backend().drop();
        drag(play.findViewById(R.id.refresh), 100, 400, 100, 100);
        AppHost.waitFor(() -> comments.getAdapter().getItemCount() == 11);

        // closed, the player lets go of the service; reopened on the kept list, a shows each comment once
        player.pause().stop().destroy();
        // Once destroyed, the player leaves no service connection bound on the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        // type 4 plays on in the list the last player kept
        Activity again = Robolectric.buildActivity(CloudMusicPlayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloudMusicPlayActivity.class).putExtra("type", 4)).setup().get();
        // A player opened with type 4 starts on a, the track the last one was playing, and loads
        // its first comment page.
        RecyclerView shown = again.findViewById(R.id.rv_comment);
        AppHost.waitFor(() -> "a.mp3 0:03".equals(text(again, R.id.tv_filename) + " " + text(again, R.id.tv_all))
                && shown.getAdapter().getItemCount() == 10);
        // Waits 500 ms so that a second first-page answer would have time to arrive. The count
        // must still be 10, with no comment shown twice.
        long late = System.currentTimeMillis() + 500; // time for the second first-page answer
        AppHost.waitFor(() -> System.currentTimeMillis() > late);
        assertEquals(10, shown.getAdapter().getItemCount());
    }

    @Test
    public void collection() {
        upload("a.mp3", "b.mp3");
        for (FileResult.DataBean f : files) {
            // Both files are collected on the server before the app starts, so the collection
            // screen loads two rows.
            service.collect(ParamsHelper.collect(f.getId(), "1")).toBlocking().single();
        }
        Activity main = AppHost.launch();
        AppHost.startServices();
        AppHost.click(main, R.id.rb_my);
        AppHost.click(main, R.id.rl_collect);
        RecyclerView list = AppHost.next().findViewById(R.id.rv_collect);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        click(row(list, "a.mp3"));
        Activity play = AppHost.next();
        AppHost.waitFor(() -> "0:03".equals(text(play, R.id.tv_all)) && "a.mp3".equals(text(play, R.id.tv_filename)));

        // swipe the row left, then its menu's delete
        View row = row(list, "a.mp3");
        // A leftward drag from x 400 to x 100 opens the row's swipe menu. 300 ms lets it settle,
        // and a positive scrollX shows it opened.
        drag(row, 400, 20, 100, 20);
        idle(300);
        assertTrue(row.getScrollX() > 0);
        click(removeButton(row));
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // row() throws when no row shows the text, so this line asserts that b is still listed.
        row(list, "b.mp3");

        // a failed request: b is gone from the server
        delete(files.get(0));
        // b (files.get(0)) is gone on the server, so removing it from the collection fails with a
        // toast.
        click(removeButton(row(list, "b.mp3")));
        toast("删除失败:文件不存在");
    }

    @Test
    public void downloads() {
        upload("a.mp3", "b.mp3", "c.mp3");
        // three downloads the cloud player started, each half done
        for (FileResult.DataBean f : files) {
            Down down = new Down();
            down.name = f.getFull_name();
            down.url = f.getUrl();
            // Each download is saved as 512 KiB of 1 MiB done, which the list shows as
            // 0.50M/1.00M.
            down.current = 1 << 19;
            down.total = 1 << 20;
            down.save();
        }
        Activity main = AppHost.launch();
        AppHost.startServices();
        AppHost.click(main, R.id.rb_my);
        AppHost.click(main, R.id.iv_downlist);
        Activity downs = AppHost.next();
        RecyclerView downing = downs.findViewById(R.id.rv_downing);
        RecyclerView downed = downs.findViewById(R.id.rv_downed);
        assertEquals(3, downing.getAdapter().getItemCount());
        // Fails unless some downloading row shows the half-done size.
        row(downing, "0.50M/1.00M");
        click(row(downing, "c.mp3").findViewById(R.id.iv_delete));
        // confirm() answers the delete dialog, and c's row leaves the downloading list.
        confirm();
        assertEquals(2, downing.getAdapter().getItemCount());

        // a tap pauses a row, the next resumes it
        click(row(downing, "a.mp3"));
        // The first tap paused a, so tv_pause is showing. The second tap resumes it, and a runs to
        // the downloaded list.
        assertEquals(View.VISIBLE, row(downing, "a.mp3").findViewById(R.id.tv_pause).getVisibility());
        click(row(downing, "a.mp3"));
        AppHost.waitFor(() -> downed.getAdapter().getItemCount() == 1);
        toast("下载成功");

        AppHost.click(downs, R.id.ll_pause);
        assertEquals("全部继续", text(downs, R.id.tv_all_pause));
        // Uploads were a, b, c, so files.get(1) is b, the download still running. Pause-all marks
        // it paused in the database.
        assertTrue(Down.getDownByUrl(files.get(1).getUrl()).ispause);
        AppHost.click(downs, R.id.ll_pause);
        assertEquals("全部暂停", text(downs, R.id.tv_all_pause));
        // Resuming all lets b finish as well, giving two downloaded rows.
        AppHost.waitFor(() -> downed.getAdapter().getItemCount() == 2);

        AppHost.click(downs, R.id.tv_downed);
        click(row(downed, "a.mp3"));
        Activity play = AppHost.next();
        AppHost.waitFor(() -> "0:03".equals(text(play, R.id.tv_all)) && "a.mp3".equals(text(play, R.id.tv_filename)));

        // select mode: nothing checked is refused, then b is checked and deleted
        AppHost.click(downs, R.id.tv_choose);
        // In select mode with nothing checked, delete (needs one file) and combine (needs two) are
        // both refused.
        AppHost.click(downs, R.id.rl_delete);
        toast("请选择至少一个文件");
        AppHost.click(downs, R.id.rl_combine);
        toast("请选择至少两个文件");
        click(row(downed, "b.mp3").findViewById(R.id.iv_sel));
        AppHost.click(downs, R.id.rl_delete);
        confirm();
        assertEquals(1, downed.getAdapter().getItemCount());
        // Only a is left, both in the list and in the database.
        assertEquals(1, Down.getDownList().size());
    }

    /** Files of 1 MiB uploaded into the user's default album (the server lists the newest first). */
    private void upload(String... names) {
        AppHost.signIn();
        album = AppHost.albumId("未分类");
        for (String name : names) {
            AppHost.upload(album, name, 1 << 20);
        }
        // The first page of the album's list, newest first, becomes files for the tests' index
        // lookups.
        files = service.getFileList(ParamsHelper.getFileList(album, 1)).toBlocking().single().getData();
    }

    private void delete(FileResult.DataBean f) {
        // The delete request takes a JSON array holding one object with the file's id, album id
        // and full name.
        service.delFileList(ParamsHelper.delFileList("[{\"id\":\"" + f.getId() + "\",\"album_id\":\"" + album
                + "\",\"full_name\":\"" + f.getFull_name() + "\"}]")).toBlocking().single();
    }

    /** a (11 comments) and b uploaded; the album's file list, opened from the music tab with the player service running. */
    private RecyclerView songsOfAlbum() {
        upload("a.mp3", "b.mp3");
        for (int i = 0; i < 11; i++) {
            // Puts 11 comments on a (files.get(1)), one more than the first page shows, so paging
            // can be tested.
            service.publicComment(ParamsHelper.publicComment(files.get(1).getId(), "c" + i)).toBlocking().single();
        }
        Activity main = AppHost.launch();
        AppHost.startServices();
        AppHost.click(main, R.id.rb_music);
        RecyclerView albums = main.findViewById(R.id.rv_special);
        // rows() comes from MusicFragmentTest. The album list loads later than the click, so the
        // test waits before tapping a row.
        AppHost.waitFor(() -> rows(albums) > 0);
        click(row(albums, "未分类"));
        RecyclerView songs = AppHost.next().findViewById(R.id.rv_song);
        AppHost.waitFor(() -> rows(songs) == 2);
        return songs;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void toast(String text) {
        AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets the given time pass on the main looper (playback follows it). */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The laid-out row of a list that shows this text. */
    static View row(RecyclerView list, String text) {
        // Measuring and laying out at 480 by 4000 px makes the list bind its visible rows, so
        // findViewsWithText has views to search. A row placed below 4000 px would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            // found is shared across rows, but the loop returns at the first row that adds a
            // match, so it stays empty until that row.
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        // Failing here turns every row() call into an assertion that the text is shown.
        throw new AssertionError("no row shows " + text);
    }

    /** The delete button of a row's swipe menu. */
    private static View removeButton(View row) {
        ArrayList<View> found = new ArrayList<>();
        row.findViewsWithText(found, "删除", View.FIND_VIEWS_WITH_TEXT);
        // The match is the text view. Its parent is the menu item that the test clicks.
        return (View) found.get(0).getParent();
    }

    /** A finger moving over the view from (x0, y0) to (x1, y1). */
    private static void drag(View view, int x0, int y0, int x1, int y1) {
        // Down, move and up all carry the same time. Afterward the looper runs whatever the
        // gesture posted.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
