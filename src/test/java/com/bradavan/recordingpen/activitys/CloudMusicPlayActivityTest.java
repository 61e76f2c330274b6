package com.bradavan.recordingpen.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Down;
import com.bradavan.recordingpen.db.User;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J20: the cloud player, opened from an album's file list. */
@RunWith(RobolectricTestRunner.class)
public class CloudMusicPlayActivityTest {

    @Before
    public void host() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void playsCommentsCollectsDownloadsShares() throws Exception {
        User user = AppHost.signIn();
        String album = upload(user, "a.mp3", "b.mp3");
        AccessRequestService service = ServiceGenerator.getRequestService();
        // the album lists its newest file first: b, a
        String b = service.getids(ParamsHelper.getids(album)).toBlocking().single().getData().get(0).getId();
        String a = service.getids(ParamsHelper.getids(album)).toBlocking().single().getData().get(1).getId();
        for (int i = 0; i < 11; i++) {
            service.publicComment(ParamsHelper.publicComment(a, "c" + i)).toBlocking().single();
        }
        Activity main = AppHost.launch();
        AppHost.runServices();
        click(main.findViewById(R.id.rb_music));
        RecyclerView albums = main.findViewById(R.id.rv_special);
        AppHost.waitFor(() -> albums.getAdapter().getItemCount() > 0);
        click(AppHost.row(albums, "未分类"));
        Activity songs = AppHost.next();
        RecyclerView files = songs.findViewById(R.id.rv_song);
        AppHost.waitFor(() -> files.getAdapter().getItemCount() == 2);
        click(AppHost.row(files, "a.mp3"));
        Activity play = AppHost.next();
        TextView name = play.findViewById(R.id.tv_filename);
        TextView now = play.findViewById(R.id.tv_now);
        TextView all = play.findViewById(R.id.tv_all);
        TextView num = play.findViewById(R.id.tv_num);
        RecyclerView comments = play.findViewById(R.id.rv_comment);
        AppHost.waitFor(() -> "0:03".equals(all.getText().toString()) && comments.getAdapter().getItemCount() == 10);
        assertEquals("a.mp3 评论(11)", name.getText() + " " + num.getText());
        // down to the last comment, then a pull loads the next page
        comments.scrollBy(0, 100000);
        pullUp(play.findViewById(R.id.refresh));
        AppHost.waitFor(() -> comments.getAdapter().getItemCount() == 11);

        // progress, pause and resume
        // the progress ticks five times a second
        idle(1200);
        assertEquals("0:01", now.getText().toString());
        click(play.findViewById(R.id.iv_play));
        idle(1000);
        assertEquals("0:01", now.getText().toString());
        assertEquals(R.mipmap.play_ic_play, icon(play, R.id.iv_play));
        click(play.findViewById(R.id.iv_play));
        idle(1000);
        assertEquals("0:02", now.getText().toString());

        // a comment: empty text is refused
        click(play.findViewById(R.id.tv_comment));
        Activity comment = AppHost.next();
        click(comment.findViewById(R.id.btn_publish));
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        ((EditText) comment.findViewById(R.id.et_comment)).setText("好听");
        click(comment.findViewById(R.id.btn_publish));
        AppHost.waitFor(comment::isFinishing);
        assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
        shadowOf(play).receiveResult(new Intent(play, PublicCommentActivity.class), shadowOf(comment).getResultCode(),
                shadowOf(comment).getResultIntent());
        AppHost.waitFor(() -> "评论(12)".equals(num.getText().toString()));

        click(play.findViewById(R.id.iv_collect));
        AppHost.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.star_sel, icon(play, R.id.iv_collect));
        click(play.findViewById(R.id.iv_collect));
        AppHost.waitFor(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));

        click(play.findViewById(R.id.iv_down));
        assertEquals("已加入下载列表", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        Down down = Down.getDownList().get(0);
        assertEquals("a.mp3", new String(Files.readAllBytes(new File(down.path).toPath())));
        click(play.findViewById(R.id.iv_down));
        assertEquals("当前歌曲已下载完成", ShadowToast.getTextOfLatestToast());

        click(play.findViewById(R.id.iv_share));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(a, AppHost.next().getIntent().getStringExtra("sound_file_id"));

        // previous / next within the album, and on to the next when one ends
        click(play.findViewById(R.id.iv_next));
        assertEquals("已经是最后一首了", ShadowToast.getTextOfLatestToast());
        click(play.findViewById(R.id.iv_last));
        AppHost.waitFor(() -> "b.mp3".equals(name.getText().toString()));
        click(play.findViewById(R.id.iv_last));
        assertEquals("已经是第一首了", ShadowToast.getTextOfLatestToast());
        idle(3000);
        AppHost.waitFor(() -> "a.mp3".equals(name.getText().toString()));

        // a failed request: b is gone from the server
        service.delFileList(ParamsHelper.delFileList("[{\"id\":\"" + b + "\",\"album_id\":\"" + album
                + "\",\"full_name\":\"b.mp3\"}]")).toBlocking().single();
        click(play.findViewById(R.id.iv_last));
        AppHost.waitFor(() -> "获取音频信息失败:文件不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Uploads files through the app's UploadManager into the user's default album; returns the album id. */
    static String upload(User user, String... names) throws Exception {
        MyApplication app = MyApplication.getInstance();
        String album = ServiceGenerator.getRequestService().getAlumList(ParamsHelper.getAlumlist(0)).toBlocking()
                .single().getData().get(0).getId();
        for (String name : names) {
            File file = new File(app.getFilesDir(), name);
            Files.write(file.toPath(), name.getBytes());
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
        return album;
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper (playback follows it). */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger pulling the view up by 300 px. */
    private static void pullUp(View view) {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_UP, 100}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
