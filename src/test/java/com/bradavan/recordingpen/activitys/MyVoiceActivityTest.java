/*
 * Robolectric tests of the local recordings screen opened with iv_noise on the my tab. Rows come
 * from Voice records that voice() saves, and the tests play, rename, merge, delete and upload
 * them; an upload goes to an album picked in rv_special and is tracked in rv_upload.
 * AppHost.backend's holdUploads and releaseUploads keep a transfer running so it can be paused and
 * resumed. Results are checked through Voice and Upload queries, files on disk, and the album's
 * list on the server or the music tab. row() lays a RecyclerView out by hand until the wanted
 * position has a view holder.
 */
package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.activitys.PhoneRecordActivityTest.click;
import static com.bradavan.recordingpen.activitys.PhoneRecordActivityTest.myTab;
import static com.bradavan.recordingpen.activitys.PhoneRecordActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Upload;
import com.bradavan.recordingpen.db.Voice;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * J26: my recordings from the my tab: play, rename, merge, delete, and upload to an album (paused and resumed), after
 * which the file is in that album's list.
 */
@RunWith(RobolectricTestRunner.class)
public class MyVoiceActivityTest {

    /** A recording as PhoneRecordActivity keeps it. */
    private static Voice voice(String name, long length) throws Exception {
        // The file's content is just the name's bytes; length is in seconds, so 65 shows as 1:05.
        Voice voice = new Voice();
        voice.path = new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
        Files.write(new File(voice.path).toPath(), name.getBytes());
        voice.name = name;
        voice.length = length;
        voice.time = "2024-05-01 10:00";
        voice.save();
        return voice;
    }

    private static View row(Activity activity, int list, int position) {
        RecyclerView rv = activity.findViewById(list);
        AppHost.waitFor(() -> { // the album list comes from the server
            // Measure and layout run on every poll because findViewHolderForAdapterPosition only
            // finds laid-out holders; the 2000 px height leaves room for the rows.
            rv.measure(0, 0);
            rv.layout(0, 0, 480, 2000);
            return rv.findViewHolderForAdapterPosition(position) != null;
        });
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        PhoneRecordActivityTest.idle(0);
    }

    @Test
    public void playRenameMergeDeleteAndUpload() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PhoneRecordActivityTest.PERMISSIONS);
        Activity main = myTab();
        Voice a = voice("a.amr", 65);
        Voice b = voice("b.amr", 5);
        click(main, R.id.iv_noise);
        Activity voices = AppHost.next();
        // A row joins name, time and length; 65 s shows as 1:05.
        assertTrue(AppHost.texts(voices).contains("a.amr | 2024-05-01 10:00 | 1:05"));

        // Tapping a's row starts MusicPlayActivity with the recording's path as the "path" extra.
        tap(row(voices, R.id.rv_local, 0));
        Intent play = shadowOf(voices).getNextStartedActivity();
        assertEquals(MusicPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(a.path, play.getStringExtra("path"));

        for (String[] names : new String[][] {{"a", "v1.2"}, {"v1.2", "talk"}}) { // the extension follows the last dot
            // First pass: "a" becomes "v1.2", saved as v1.2.amr. Second pass: the field shows
            // "v1.2", since only the text after the last dot is taken as the extension, and it
            // becomes talk.
            tap(row(voices, R.id.rv_local, 0).findViewById(R.id.iv_more));
            click(voices, R.id.rl_edit);
            Activity rename = AppHost.next();
            EditText name = rename.findViewById(R.id.et_name);
            assertEquals(names[0], name.getText().toString());
            name.setText(names[1]);
            click(rename, R.id.btn_save);
            assertTrue(rename.isFinishing());
            // Resumes the list through instrumentation so it reloads and shows the new name.
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(voices);
            PhoneRecordActivityTest.idle(0);
            assertTrue(AppHost.texts(voices).contains(names[1] + ".amr"));
        }

        // Ticks two rows in select mode; combine starts CombineActivity with both paths in the
        // "paths" list.
        click(voices, R.id.tv_choose);
        tap(row(voices, R.id.rv_local, 0).findViewById(R.id.iv_sel));
        tap(row(voices, R.id.rv_local, 1).findViewById(R.id.iv_sel));
        click(voices, R.id.rl_combine);
        Intent merge = shadowOf(voices).getNextStartedActivity();
        assertEquals(CombineActivity.class.getName(), merge.getComponent().getClassName());
        assertEquals(2, merge.getStringArrayListExtra("paths").size());

        // Row 1 is b; deleting it removes both its Voice record and its file.
        tap(row(voices, R.id.rv_local, 1).findViewById(R.id.iv_more));
        click(voices, R.id.rl_delete);
        confirm();
        assertNull(Voice.getVoiceByPath(b.path));
        assertFalse(new File(b.path).exists());

        // upload to the album get_all_album gives, over a network slow enough to pause it
        AppHost.backend().holdUploads();
        // Uploads a (now talk.amr) to the first album while the backend holds uploads.
        tap(row(voices, R.id.rv_local, 0).findViewById(R.id.iv_more));
        click(voices, R.id.rl_upload);
        tap(row(voices, R.id.rv_special, 0));
        click(voices, R.id.tv_upload);
        // Waits until the screen's text contains "M/", which appears once the upload row is
        // listed.
        AppHost.waitFor(() -> AppHost.texts(voices).contains("M/"));
        // Row 1 of rv_upload is the running upload; tapping it marks the Upload record paused and
        // shows tv_pause.
        tap(row(voices, R.id.rv_upload, 1));
        assertTrue(Upload.getUploadByPath(a.path).ispause);
        assertEquals(View.VISIBLE, row(voices, R.id.rv_upload, 1).findViewById(R.id.tv_pause).getVisibility());
        // Once the backend lets uploads through, a second tap resumes the transfer.
        AppHost.backend().releaseUploads();
        tap(row(voices, R.id.rv_upload, 1));
        // finished: the row moves under the second header, the recording leaves the local list
        RecyclerView uploads = voices.findViewById(R.id.rv_upload);
        AppHost.waitFor(() -> uploads.getAdapter().getItemViewType(2) == 3);
        // When the upload finishes, the recording's Voice record and its file are both gone.
        assertNull(Voice.getVoiceByPath(a.path));
        assertFalse(new File(a.path).exists());
        // Deleting the finished upload's row leaves no Upload records.
        tap(row(voices, R.id.rv_upload, 2).findViewById(R.id.iv_delete));
        confirm();
        assertTrue(Upload.getUploadList().isEmpty());

        click(main, R.id.rb_music);
        // The music tab now counts one file in the default album, and that album's screen lists
        // talk.amr.
        AppHost.waitFor(() -> AppHost.texts(main).contains("未分类 | 1首"));
        tap(row(main, R.id.rv_special, 1)); // row 0 of the XRecyclerView is its refresh header
        Activity album = AppHost.next();
        AppHost.waitFor(() -> AppHost.texts(album).contains("talk.amr"));
    }

    @Test
    public void checkedUploadLeavesNoCheckAndItsRecordingCanGoWhileItRuns() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PhoneRecordActivityTest.PERMISSIONS);
        Activity main = myTab();
        voice("a.amr", 5);
        click(main, R.id.iv_noise);
        Activity voices = AppHost.next();
        // The upload is held so that it is still running while its recording is deleted below.
        AppHost.backend().holdUploads();
        click(voices, R.id.tv_choose);
        tap(row(voices, R.id.rv_local, 0).findViewById(R.id.iv_sel));
        click(voices, R.id.rl_upload);
        tap(row(voices, R.id.rv_special, 0));
        click(voices, R.id.tv_upload);
        AppHost.waitFor(() -> AppHost.texts(voices).contains("M/"));
        // Back to the local tab, where the ticked state must not carry over.
        click(voices, R.id.tv_local);

        click(voices, R.id.tv_choose); // choosing again starts with nothing ticked
        click(voices, R.id.rl_delete);
        assertEquals("请选择至少一个文件", ShadowToast.getTextOfLatestToast());
        // Ticks the recording and deletes it while its upload runs; after the release, the upload
        // still reaches the finished section (item type 3 at position 2).
        tap(row(voices, R.id.rv_local, 0).findViewById(R.id.iv_sel));
        click(voices, R.id.rl_delete);
        confirm();
        AppHost.backend().releaseUploads();
        RecyclerView uploads = voices.findViewById(R.id.rv_upload);
        AppHost.waitFor(() -> uploads.getAdapter().getItemViewType(2) == 3);
    }

    @Test
    public void aNewAccountUploadsToItsAlbum() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PhoneRecordActivityTest.PERMISSIONS);
        // Registers a fresh phone number with the SMS code the backend recorded, then a password,
        // which opens the main screen.
        click(AppHost.launch(), R.id.tv_register);
        Activity register = AppHost.next();
        String phone = AppHost.newPhone();
        LoginActivityTest.type(register, R.id.et_phone, phone);
        click(register, R.id.tv_verify);
        LoginActivityTest.toast("验证码获取成功");
        LoginActivityTest.type(register, R.id.et_verify, AppHost.backend().lastSmsCode(phone));
        LoginActivityTest.type(register, R.id.et_psd, AppHost.PASSWORD);
        click(register, R.id.btn_register);
        Activity main = LoginActivityTest.mainOpens();
        AppHost.waitFor(() -> MyApplication.getInstance().oss != null); // fetched as after a login
        click(main, R.id.rb_my);
        voice("a.amr", 5);
        click(main, R.id.iv_noise);
        Activity voices = AppHost.next();
        tap(row(voices, R.id.rv_local, 0).findViewById(R.id.iv_more));
        click(voices, R.id.rl_upload);
        tap(row(voices, R.id.rv_special, 0));
        click(voices, R.id.tv_upload);
        String album = AppHost.albumId("未分类");
        AccessRequestService service = ServiceGenerator.getRequestService();
        // Polls the server until the default album of the new account holds the uploaded file.
        AppHost.waitFor(() -> service.getFileList(ParamsHelper.getFileList(album, 1)).toBlocking().single().getData().size() == 1);
        assertEquals("a.amr", service.getFileList(ParamsHelper.getFileList(album, 1)).toBlocking().single().getData().get(0).getFull_name());
    }

    @Test
    public void emptySelectionEmptyNameDeniedStorageAndFailedUpload() throws Exception {
        // No permissions granted in this test, so the upload below meets the storage refusal.
        Activity main = myTab();
        Voice a = voice("a.amr", 5);
        click(main, R.id.iv_noise);
        Activity voices = AppHost.next();

        click(voices, R.id.tv_choose);
        click(voices, R.id.rl_delete);
        assertEquals("请选择至少一个文件", ShadowToast.getTextOfLatestToast());
        // Combine needs at least two ticked files and says so; the next tv_choose leaves select
        // mode.
        click(voices, R.id.rl_combine);
        assertEquals("请选择至少两个文件", ShadowToast.getTextOfLatestToast());
        click(voices, R.id.tv_choose);

        tap(row(voices, R.id.rv_local, 0).findViewById(R.id.iv_more));
        click(voices, R.id.rl_edit);
        Activity rename = AppHost.next();
        ((EditText) rename.findViewById(R.id.et_name)).setText("");
        click(rename, R.id.btn_save);
        // An empty name is refused with a toast and the rename screen stays open.
        assertEquals("请输入歌曲名称", ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());

        tap(row(voices, R.id.rv_local, 0).findViewById(R.id.iv_more));
        click(voices, R.id.rl_upload);
        tap(row(voices, R.id.rv_special, 0));
        // Refusing storage stops the upload before any Upload record is made.
        PhoneRecordActivityTest.deny(voices);
        assertEquals("请打开读写权限，否则无法进行下载", ShadowToast.getTextOfLatestToast());
        assertTrue(Upload.getUploadList().isEmpty());

        // OSS unreachable
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PhoneRecordActivityTest.PERMISSIONS);
        // A port bound and then closed is unlikely to be in use, so connecting to that endpoint
        // fails; getOssBaseParams is called after the new value is stored under "endpoint".
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        SPUtils.put(MyApplication.getInstance(), "endpoint", "http://localhost:" + closed.getLocalPort());
        MyApplication.getInstance().getOssBaseParams();
        // With permissions now granted, picking the album starts the upload, which fails with the
        // network-error toast.
        tap(row(voices, R.id.rv_special, 0));
        AppHost.waitFor(() -> "上传出错，网络异常".equals(ShadowToast.getTextOfLatestToast()));
        // The failed upload stays recorded as unfinished and the recording is kept on disk.
        assertFalse(Upload.getUploadByPath(a.path).isfinish);
        assertTrue(new File(a.path).exists());
    }
}
