package com.bradavan.recordingpen.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Down;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.result.FileResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.UploadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J20-J22: the cloud player (CloudMusicPlayActivity, PublicCommentActivity), the collection and the downloads. */
@RunWith(RobolectricTestRunner.class)
public class CloudFilesTest {

    private AccessRequestService service;
    private String album;
    /** The album's files, newest first (as the server lists them). */
    private List<FileResult.DataBean> files;

    @Before
    public void host() {
        AppHost.backend();
        service = ServiceGenerator.getRequestService();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void cloudPlayer() throws Exception {
        upload(AppHost.signIn(), "a.mp3", "b.mp3");
        String a = files.get(1).getId();
        for (int i = 0; i < 11; i++) {
            service.publicComment(ParamsHelper.publicComment(a, "c" + i)).toBlocking().single();
        }
        Activity main = AppHost.launch();
        AppHost.runServices();
        click(main, R.id.rb_music);
        RecyclerView albums = main.findViewById(R.id.rv_special);
        AppHost.waitFor(() -> albums.getAdapter().getItemCount() > 0);
        click(AppHost.row(albums, "未分类"));
        RecyclerView songs = AppHost.next().findViewById(R.id.rv_song);
        AppHost.waitFor(() -> songs.getAdapter().getItemCount() == 2);
        click(AppHost.row(songs, "a.mp3"));
        Activity play = AppHost.next();
        RecyclerView comments = play.findViewById(R.id.rv_comment);
        AppHost.waitFor(() -> "0:03".equals(text(play, R.id.tv_all)) && comments.getAdapter().getItemCount() == 10);
        assertEquals("a.mp3 评论(11)", text(play, R.id.tv_filename) + " " + text(play, R.id.tv_num));
        // down to the last comment, then a pull loads the next page
        comments.scrollBy(0, 100000);
        drag(play.findViewById(R.id.refresh), 100, 400, 100, 100);
        AppHost.waitFor(() -> comments.getAdapter().getItemCount() == 11);

        // progress (ticks five times a second), pause and resume
        idle(1200);
        assertEquals("0:01", text(play, R.id.tv_now));
        click(play, R.id.iv_play);
        idle(1000);
        assertEquals("0:01", text(play, R.id.tv_now));
        click(play, R.id.iv_play);
        idle(1000);
        assertEquals("0:02", text(play, R.id.tv_now));

        click(play, R.id.tv_comment);
        Activity comment = AppHost.next();
        click(comment, R.id.btn_publish);
        toast("请输入评论内容");
        ((EditText) comment.findViewById(R.id.et_comment)).setText("好听");
        click(comment, R.id.btn_publish);
        toast("发表成功");
        shadowOf(play).receiveResult(comment.getIntent(), shadowOf(comment).getResultCode(),
                shadowOf(comment).getResultIntent());
        AppHost.waitFor(() -> "评论(12)".equals(text(play, R.id.tv_num)));

        click(play, R.id.iv_collect);
        toast("收藏成功");
        click(play, R.id.iv_collect);
        toast("取消成功");

        click(play, R.id.iv_down);
        toast("已加入下载列表");
        toast("下载成功");
        assertEquals(1 << 20, new File(Down.getDownList().get(0).path).length());
        click(play, R.id.iv_down);
        toast("当前歌曲已下载完成");

        click(play, R.id.iv_share);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(a, AppHost.next().getIntent().getStringExtra("sound_file_id"));

        // previous / next within the album (b, a), and on to the next when one ends
        click(play, R.id.iv_next);
        toast("已经是最后一首了");
        click(play, R.id.iv_last);
        AppHost.waitFor(() -> "b.mp3".equals(text(play, R.id.tv_filename)));
        click(play, R.id.iv_last);
        toast("已经是第一首了");
        idle(3000);
        AppHost.waitFor(() -> "a.mp3".equals(text(play, R.id.tv_filename)));

        // a failed request: b is gone from the server
        delete(files.get(0));
        click(play, R.id.iv_last);
        toast("获取音频信息失败:文件不存在");
    }

    @Test
    public void collection() throws Exception {
        upload(AppHost.signIn(), "a.mp3", "b.mp3");
        for (FileResult.DataBean f : files) {
            service.collect(ParamsHelper.collect(f.getId(), "1")).toBlocking().single();
        }
        Activity main = AppHost.launch();
        AppHost.runServices();
        click(main, R.id.rb_my);
        click(main, R.id.rl_collect);
        RecyclerView list = AppHost.next().findViewById(R.id.rv_collect);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        click(AppHost.row(list, "a.mp3"));
        Activity play = AppHost.next();
        AppHost.waitFor(() -> "0:03".equals(text(play, R.id.tv_all)) && "a.mp3".equals(text(play, R.id.tv_filename)));

        // swipe the row left, then its menu's delete
        View row = AppHost.row(list, "a.mp3");
        drag(row, 400, 20, 100, 20);
        idle(300);
        assertTrue(row.getScrollX() > 0);
        click(removeButton(row));
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        AppHost.row(list, "b.mp3");

        // a failed request: b is gone from the server
        delete(files.get(0));
        click(removeButton(AppHost.row(list, "b.mp3")));
        toast("删除失败:文件不存在");
    }

    @Test
    public void downloads() throws Exception {
        upload(AppHost.signIn(), "a.mp3", "b.mp3", "c.mp3");
        // three downloads the cloud player started, each half done
        for (FileResult.DataBean f : files) {
            Down down = new Down();
            down.name = f.getFull_name();
            down.url = f.getUrl();
            down.current = 1 << 19;
            down.total = 1 << 20;
            down.save();
        }
        Activity main = AppHost.launch();
        AppHost.runServices();
        click(main, R.id.rb_my);
        click(main, R.id.iv_downlist);
        Activity downs = AppHost.next();
        RecyclerView downing = downs.findViewById(R.id.rv_downing);
        RecyclerView downed = downs.findViewById(R.id.rv_downed);
        assertEquals(3, downing.getAdapter().getItemCount());
        AppHost.row(downing, "0.50M/1.00M");
        click(AppHost.row(downing, "c.mp3").findViewById(R.id.iv_delete));
        confirm();
        assertEquals(2, downing.getAdapter().getItemCount());

        // a tap pauses a row, the next resumes it
        click(AppHost.row(downing, "a.mp3"));
        assertEquals(View.VISIBLE, AppHost.row(downing, "a.mp3").findViewById(R.id.tv_pause).getVisibility());
        click(AppHost.row(downing, "a.mp3"));
        AppHost.waitFor(() -> downed.getAdapter().getItemCount() == 1);
        toast("下载成功");

        click(downs, R.id.ll_pause);
        assertEquals("全部继续", text(downs, R.id.tv_all_pause));
        assertTrue(Down.getDownByUrl(files.get(1).getUrl()).ispause);
        click(downs, R.id.ll_pause);
        assertEquals("全部暂停", text(downs, R.id.tv_all_pause));
        AppHost.waitFor(() -> downed.getAdapter().getItemCount() == 2);

        click(downs, R.id.tv_downed);
        click(AppHost.row(downed, "a.mp3"));
        Activity play = AppHost.next();
        AppHost.waitFor(() -> "0:03".equals(text(play, R.id.tv_all)) && "a.mp3".equals(text(play, R.id.tv_filename)));

        // select mode: nothing checked is refused, then b is checked and deleted
        click(downs, R.id.tv_choose);
        click(downs, R.id.rl_delete);
        toast("请选择至少一个文件");
        click(downs, R.id.rl_combine);
        toast("请选择至少两个文件");
        click(AppHost.row(downed, "b.mp3").findViewById(R.id.iv_sel));
        click(downs, R.id.rl_delete);
        confirm();
        assertEquals(1, downed.getAdapter().getItemCount());
        assertEquals(1, Down.getDownList().size());
    }

    /** Uploads files of 1 MiB through the app's UploadManager into the user's default album. */
    private void upload(User user, String... names) throws Exception {
        MyApplication app = MyApplication.getInstance();
        album = service.getAlumList(ParamsHelper.getAlumlist(0)).toBlocking().single().getData().get(0).getId();
        for (String name : names) {
            File file = new File(app.getFilesDir(), name);
            Files.write(file.toPath(), Arrays.copyOf(name.getBytes(), 1 << 20));
            CountDownLatch done = new CountDownLatch(1);
            UploadManager.getInstance(app).setInterface(new UploadManager.uploadInterface() {
                public void onProgress(String path, long currentSize, long totalSize) {
                }

                public void success(String path) {
                    done.countDown();
                }

                public void fail(String error) {
                }
            });
            UploadManager.getInstance(app).asyncPutObjectFromLocalFile("sounds/" + user.uid + "/" + album + "/" + name,
                    file.getPath());
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
        files = service.getFileList(ParamsHelper.getFileList(album, 1)).toBlocking().single().getData();
    }

    private void delete(FileResult.DataBean f) {
        service.delFileList(ParamsHelper.delFileList("[{\"id\":\"" + f.getId() + "\",\"album_id\":\"" + album
                + "\",\"full_name\":\"" + f.getFull_name() + "\"}]")).toBlocking().single();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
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

    private static void confirm() {
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
    }

    /** The delete button of a row's swipe menu. */
    private static View removeButton(View row) {
        ArrayList<View> found = new ArrayList<>();
        row.findViewsWithText(found, "删除", View.FIND_VIEWS_WITH_TEXT);
        return (View) found.get(0).getParent();
    }

    /** A finger moving over the view from (x0, y0) to (x1, y1). */
    private static void drag(View view, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
