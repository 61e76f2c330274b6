/*
 * Runs a full upload and download against a shared backend. It registers a fresh user and makes it
 * current, decodes the AES-encoded OSS parameters into endpoint and bucket preferences, and picks
 * the user's first album. A 30000-byte random file is uploaded through UploadManager under
 * sounds/uid/album/rec.amr, the album's file list must then hold it, and DownManager fetches it
 * back by its listed URL for a byte-by-byte comparison. Both transfers report through callbacks,
 * so each is awaited on its own CountDownLatch with a 20-second limit.
 */
package com.bradavan.recordingpen.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradavan.dtlibrary.utils.AES256Cipher;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.beans.BaseParams;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.result.FileResult;
import com.bradavan.recordingpen.result.RegisterResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.stub.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * J26 and J22 through OSS: UploadManager puts a recording under sounds/uid/album/name, the upload
 * callback adds it to the album, and DownManager fetches it back by the URL the album list gives.
 */
@RunWith(RobolectricTestRunner.class)
public class OssTransferTest {

    @Test
    public void uploadedRecordingShowsInTheAlbumAndDownloads() throws Exception {
        BackendStandIn backend = BackendStandIn.shared();
        AccessRequestService service = ServiceGenerator.getRequestService();
        MyApplication app = MyApplication.getInstance();
        // The 137 prefix keeps these numbers apart from the 139 numbers of AccountRequestsTest on
        // the same shared backend, and the suffix is always 8 digits.
        String phone = "137" + (10000000 + new Random().nextInt(90000000));
        service.verification(ParamsHelper.verification(phone, 1)).toBlocking().single();
        RegisterResult reg = service.register(ParamsHelper.register(phone, "secret1", backend.lastSmsCode(phone)))
                .toBlocking().single();
        User user = new User();
        user.uid = reg.getData().getUid();
        user.token = reg.getData().getToken();
        user.save();
        // The current user is set before the later requests, since ParamsHelper puts the current
        // user's uid and token into its maps.
        app.setCurrentUser(user);
        // as LoginActivity keeps the OSS parameters
        BaseParams params = com.alibaba.fastjson.JSON.parseObject(AES256Cipher.AES_Decode(
                service.getBaseParams(ParamsHelper.getInfo()).toBlocking().single().getData()), BaseParams.class);
        SPUtils.put(app, "endpoint", params.getEndpoint());
        SPUtils.put(app, "bucket", params.getBucket());
        app.getOssBaseParams();
        String album = service.getAlumList(ParamsHelper.getAlumlist(0)).toBlocking().single().getData().get(0).getId();

        byte[] sound = new byte[30000];
        new Random().nextBytes(sound);
        File rec = new File(app.getFilesDir(), "rec.amr");
        try (FileOutputStream out = new FileOutputStream(rec)) {
            out.write(sound);
        }
        CountDownLatch uploaded = new CountDownLatch(1);
        // One-slot arrays let the anonymous callbacks hand results back, since they can only
        // capture effectively final locals.
        String[] failure = {null};
        UploadManager.getInstance(app).setInterface(new UploadManager.uploadInterface() {
            public void onProgress(String path, long currentSize, long totalSize) {
            }

            public void success(String path) {
                uploaded.countDown();
            }

            public void fail(String error) {
                // Records the error and still counts down, so the await returns on either outcome
                // and the next check tells them apart.
                failure[0] = error;
                uploaded.countDown();
            }
        });
        UploadManager.getInstance(app).asyncPutObjectFromLocalFile("sounds/" + user.uid + "/" + album + "/rec.amr", rec.getPath());
        // await returns false when 20 seconds pass without a callback, which fails the test
        // instead of hanging it.
        assertTrue(uploaded.await(20, TimeUnit.SECONDS));
        assertEquals(null, failure[0]);

        FileResult files = service.getFileList(ParamsHelper.getFileList(album, 1)).toBlocking().single();
        // The newly registered user's album is expected to hold only this upload, and its size
        // comes back as the string 30000.
        assertEquals(1, files.getData().size());
        FileResult.DataBean file = files.getData().get(0);
        assertEquals("rec.amr", file.getFull_name());
        assertEquals("30000", file.getSize());

        CountDownLatch downloaded = new CountDownLatch(1);
        String[] saved = {null};
        DownManager.getInstance(app).setInterface(new DownManager.downInterface() {
            public void onProgress(String path, long currentSize, long totalSize) {
            }

            public void success(String path, String filePath) {
                saved[0] = filePath;
                downloaded.countDown();
            }

            public void fail(String error) {
                // A failure leaves saved[0] null, so the comparison below fails with a
                // NullPointerException from new File(null).
                downloaded.countDown();
            }
        });
        File dir = new File(app.getFilesDir(), "mgtDownFile");
        DownManager.getInstance(app).asyncGetObjectSample(file.getUrl(), "copy.amr", dir.getPath());
        assertTrue(downloaded.await(20, TimeUnit.SECONDS));
        assertArrayEquals(sound, Files.readAllBytes(new File(saved[0]).toPath()));
    }
}
