/*
 * Drives the profile screen end to end as a signed-in user, opened from the my tab's avatar. It
 * edits each text field through its input dialog, picks sex and birthday from their dialogs, then
 * replaces the avatar twice, first from the gallery and then from the camera. The helpers share
 * one pattern: tap a row, act on the dialog that ShadowDialog reports as latest, then wait until
 * the label and the dialog settle. Each avatar change is checked against the server through
 * getInfo, so the camera step compares against the value the gallery step left.
 */
package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.AppHost.click;
import static com.bradavan.recordingpen.activitys.LoginActivityTest.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.*;

import com.afollestad.materialdialogs.*;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.retrofit.*;
import com.bradavan.recordingpen.stub.MediaStoreStandIn;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * J7: my tab -> profile: nickname, sex (男 stores 男, 女 stores 女), birthday, contact phone and email with their checks,
 * and the avatar from the gallery and from the camera, cropped and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonInfoActivityTest {

    /**
     * Glide keeps one process-wide instance, and tearing it down after each test keeps one test's
     * images and requests out of the next.
     */
    @After
    public void resetGlide() {
        // ReflectionHelpers calls tearDown by name, whatever its visibility.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
    }

    @Test
    public void j7EditTheProfileAndTheAvatar() throws Exception {
        AppHost.signIn();
        Activity main = AppHost.launch();
        click(main, R.id.rb_my);
        click(main, R.id.iv_icon);
        Activity info = AppHost.next();
        // Before any edit the sex label reads 男.
        shows(info, R.id.tv_sex, "男");
        input(info, R.id.rl_nick, "Pen owner");
        shows(info, R.id.tv_nickname, "Pen owner");
        // 女 is chosen twice to check that picking the value already shown still settles the label;
        // 男 then switches it back.
        for (String sex : new String[] {"女", "女", "男"}) {
            click(info, R.id.rl_sex);
            // The sex dialog reuses the avatar chooser's view ids: tv_camera picks 男 and tv_photo
            // picks 女.
            ShadowDialog.getLatestDialog().findViewById("男".equals(sex) ? R.id.tv_camera : R.id.tv_photo).performClick();
            shows(info, R.id.tv_sex, sex);
        }
        click(info, R.id.rl_birthday);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March and the label must read
        // 2001-03-05.
        date.updateDate(2001, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shows(info, R.id.tv_birthday, "2001-03-05");
        // Ten digits are refused with a toast, and the eleven-digit number on the next input is
        // accepted.
        input(info, R.id.rl_phone, "1380013800");
        toast("请输入正确的电话号码");
        input(info, R.id.rl_phone, "13800138000");
        shows(info, R.id.tv_phone, "13800138000");
        // An address with nothing after the @ is refused, while the full address that follows is
        // kept.
        input(info, R.id.rl_email, "pen@");
        toast("请输入正确的邮箱");
        input(info, R.id.rl_email, "pen@example.com");
        shows(info, R.id.tv_email, "pen@example.com");

        // the gallery, then the camera: the host's answers, then the crop's
        ShadowActivity host = shadowOf(info);
        ImageView icon = info.findViewById(R.id.iv_icon);
        pick(info, R.id.tv_photo);
        GroupJobsTest.grant(info); // the album asks for the storage the avatar is saved to
        Intent gallery = host.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery answers with a content URI, after which the screen starts the crop that
        // crop() answers.
        host.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        crop(host);
        // The icon holds a GlideDrawable only once the new avatar has been loaded into it.
        AppHost.waitFor(() -> icon.getDrawable() instanceof GlideDrawable);
        // The gallery avatar's URL is kept so that the camera upload can be told apart from it.
        String first = avatarOnServer();

        // Unlike the gallery path, the camera path finds these permissions already granted, the
        // storage mounted and MediaStoreStandIn installed before the tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn.install();
        pick(info, R.id.tv_camera);
        Intent camera = host.getNextStartedActivityForResult().intent;
        // The camera result below carries no intent, so the picture the screen goes on to crop can
        // only come from this file.
        Files.write(new File(Environment.getExternalStorageDirectory(), "icon_photo.jpg").toPath(), new byte[] {1, 2, 3});
        host.receiveResult(camera, Activity.RESULT_OK, null);
        crop(host);
        // Waits until the server's avatar moves off the gallery one.
        AppHost.waitFor(() -> !first.equals(avatarOnServer()));
        // the stored user, which the my tab shows, keeps the new avatar
        AppHost.waitFor(() -> avatarOnServer().equals(MyApplication.getInstance().getCurrentUser().avatar));
    }

    private static void pick(Activity info, int option) {
        // Both avatar sources hang off one chooser dialog, which rl_icon opens.
        click(info, R.id.rl_icon);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    private static void crop(ShadowActivity host) {
        Intent crop = host.getNextStartedActivityForResult().intent;
        // After either source has delivered its picture, the screen starts the system crop action.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The 250x250 bitmap in the data extra is what the screen receives as the cropped avatar.
        host.receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888)));
    }

    private static String avatarOnServer() {
        // Reads the avatar URL the server holds right now, blocking on the single response.
        return ServiceGenerator.getRequestService().getInfo(ParamsHelper.getInfo()).toBlocking().single().getData().getImage();
    }

    private static void input(Activity info, int row, String text) {
        click(info, row);
        // Every text row opens a MaterialDialog with an input field, and pressing its positive
        // button submits the text.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Waits until the field shows text and the reload's dialog is gone. */
    private static void shows(Activity info, int id, String text) {
        // The isShowing check keeps the next tap from finding a dialog that is still open as the
        // latest one.
        AppHost.waitFor(() -> text.equals(((TextView) info.findViewById(id)).getText().toString())
                && !ShadowDialog.getLatestDialog().isShowing());
    }
}
