/*
 * Robolectric tests drive the group screens and the share flow through their views, while the
 * app's retrofit service, called synchronously through get, sets up users, groups, applications,
 * uploads and shares and reads the backend's state afterwards. Static imports from ParamsHelper
 * build each request's parameters, and as switches the current user the requests are made as.
 * Navigation helpers go from the main screen's my tab to the friends and groups screen, then to
 * the add menu, a group or its manager, waiting on rows before using them. Camera, album and crop
 * steps are answered by hand from the intents the screens start for a result, and
 * AppHost.backend().drop makes chosen requests fail so the error paths run.
 */
package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.retrofit.ParamsHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.result.FileResult;
import com.bradavan.recordingpen.result.GroupsResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.stub.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import rx.Observable;

/** J32-J36: groups (create, join, shared files, management) and sharing a file to a friend or a group. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * The camera path needs mounted storage and granted camera and storage permissions to run
     * without a prompt; MediaStoreStandIn supplies the photo Uri the app must pass as
     * EXTRA_OUTPUT.
     */
    @Test
    public void j32CreateGroupWithNameAndCameraIcon() throws Exception {
        AppHost.signIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreStandIn.install();
        Activity create = addScreen(R.id.rl_create_group);
        // Create checks in this order: with no name the name toast shows, and only once a name is
        // set does the missing icon give the icon toast.
        click(create, R.id.btn_create);
        assertEquals("请输入群组名称", getTextOfLatestToast());
        click(create, R.id.rl_name);
        input("家人");
        click(create, R.id.btn_create);
        assertEquals("请选择群组头像", getTextOfLatestToast());
        click(create, R.id.rl_icon);
        click(getLatestDialog().findViewById(R.id.tv_camera));
        ShadowActivity.IntentForResult photo = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(MediaStoreStandIn.PHOTO, photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File shot = new File(Environment.getExternalStorageDirectory(), "icon_photo.jpg");
        Files.write(shot.toPath(), new byte[]{1, 2, 3}); // the camera fills the media item of that file
        // The camera answers RESULT_OK with no intent, so the crop that follows must start from
        // the written file's Uri, which cropTo checks.
        shadowOf(create).receiveResult(photo.intent, Activity.RESULT_OK, null);
        cropTo(create, Uri.fromFile(shot));
        click(create, R.id.btn_create);
        AppHost.waitFor(create::isFinishing);
        assertEquals("创建成功", getTextOfLatestToast());
        // The new group must be first on page 1 of the groups, with the typed name, and its image
        // must resolve to non-empty bytes in the backend's object store.
        GroupsResult.DataBean made = get(api().getGroups(getGroups(1))).getData().get(0);
        assertEquals("家人", made.getGroup_name());
        assertTrue(AppHost.backend().object(made.getImage()).length > 0);
    }

    /**
     * Searching with an empty field toasts at once, the number 1 matches no group and fails at the
     * backend, and the group's own number shows a row with its name and number.
     */
    @Test
    public void j33FindGroupByNumberAndApply() {
        User owner = AppHost.signIn();
        String id = group("书友会");
        AppHost.signIn();
        Activity add = addScreen(R.id.rl_add_group);
        click(add, R.id.rl_search);
        assertEquals("请输入群号", getTextOfLatestToast());
        search(add, "1");
        AppHost.waitFor(() -> "搜索失败:群组不存在".equals(getTextOfLatestToast()));
        search(add, id);
        AppHost.waitFor(() -> AppHost.texts(add).contains("书友会 | " + id));
        click(add, R.id.btn_add);
        // After applying, the already-applied label shows and the owner, switched back in, must
        // find one application on page 1.
        AppHost.waitFor(() -> add.findViewById(R.id.tv_already).getVisibility() == View.VISIBLE);
        assertEquals("申请成功", getTextOfLatestToast());
        as(owner);
        assertEquals(1, get(api().getApplylist(getApplylist(id, 1, 1))).getData().size());
    }

    /**
     * Eleven shares of one file fill page 1 with 10 rows and page 2 with 1.
     */
    @Test
    public void j34GroupSharedFilesPlayAndManage() {
        AppHost.signIn();
        String id = group("合唱团");
        FileResult.DataBean file = upload("song.amr");
        for (int i = 0; i < 11; i++) get(api().shareGroupFile(shareGroupFile(id, file.getId())));
        // The provider records the data source each media player is given, so the test can see
        // which URL the player opened; every source reports 3000 ms.
        DataSource[] source = {null};
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            source[0] = ds;
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        Activity group = groupScreen();
        AppHost.startServices();
        assertTrue(AppHost.texts(group).startsWith("合唱团"));
        // Row 1 is the first share, since row 0 is the refresh header.
        click(row(group, R.id.rv_share, 1));
        Intent play = shadowOf(group).getNextStartedActivity();
        assertEquals(CloudMusicPlayActivity.class.getName(), play.getComponent().getClassName());
        // The three extras are joined into one string, file id then group id then type 3; for
        // example ids 12 and 40 give 12403.
        assertEquals(file.getId() + id + 3,
                play.getStringExtra("id") + play.getStringExtra("group_id") + play.getIntExtra("type", 0));
        Robolectric.buildActivity(CloudMusicPlayActivity.class, play).setup(); // it plays the file's URL
        // The player built from that intent must hand the file's URL to the media player, compared
        // as a DataSource.
        AppHost.waitFor(() -> DataSource.toDataSource(file.getUrl()).equals(source[0]));
        // pages of 10 (row 0 is the list's refresh header); a resume reloads from page 1
        RecyclerView shares = group.findViewById(R.id.rv_share);
        AppHost.waitFor(() -> shares.getAdapter().getItemCount() == 11);
        shares.smoothScrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.waitFor(() -> shares.getAdapter().getItemCount() == 12);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(group);
        AppHost.waitFor(() -> shares.getAdapter().getItemCount() == 11);
        click(group, R.id.tv_manager);
        Activity manager = AppHost.next();
        assertEquals(id, manager.getIntent().getStringExtra("group_id"));
        click(manager, R.id.iv_back); // the first of GroupManagerActivity's pinned ids
        assertTrue(manager.isFinishing());
    }

    /**
     * Two other users, b then c, apply while signed in; the owner then opens the manager, which
     * must label its button for dissolving and show the dot once the pending applications load.
     */
    @Test
    public void j35ManageGroupAsCreator() {
        User owner = AppHost.signIn();
        String id = group("老同学");
        User b = AppHost.signIn();
        get(api().applyGroup(applyGroup(id)));
        User c = AppHost.signIn();
        get(api().applyGroup(applyGroup(id)));
        as(owner);
        Activity manager = managerScreen();
        assertEquals("解散群组", text(manager, R.id.btn_dissolve));
        AppHost.waitFor(() -> manager.findViewById(R.id.v_dot).getVisibility() == View.VISIBLE);
        Dialog before = getLatestDialog();
        click(manager, R.id.rl_group_num); // the seventh pinned id: no case
        assertSame(before, getLatestDialog());
        assertNull(shadowOf(manager).getNextStartedActivity());

        // The rename is checked on the manager's own name view after its request returns.
        click(manager, R.id.rl_name);
        input("老同学会");
        AppHost.waitFor(() -> text(manager, R.id.tv_name).equals("老同学会"));
        click(manager, R.id.rl_icon);
        click(getLatestDialog().findViewById(R.id.tv_photo));
        grant(manager); // the album asks for storage first
        ShadowActivity.IntentForResult pick = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The current icon is read before the pick result so the wait below sees it change once
        // the cropped bitmap is uploaded.
        String icon = get(api().getGroupInfo(getGroupInfo(id))).getData().getImage();
        shadowOf(manager).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        cropTo(manager, picked);
        AppHost.waitFor(() -> !icon.equals(get(api().getGroupInfo(getGroupInfo(id))).getData().getImage()));
        // from the camera, which answers with no intent when it is given EXTRA_OUTPUT
        String picture = get(api().getGroupInfo(getGroupInfo(id))).getData().getImage();
        // The camera path needs storage mounted and camera and storage granted; here no permission
        // prompt is answered.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreStandIn.install();
        click(manager, R.id.rl_icon);
        click(getLatestDialog().findViewById(R.id.tv_camera));
        shadowOf(manager).receiveResult(shadowOf(manager).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The crop must start from the file Uri of icon_photo.jpg in external storage, and a
        // changed group image shows the camera icon was uploaded.
        cropTo(manager, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "icon_photo.jpg")));
        AppHost.waitFor(() -> !picture.equals(get(api().getGroupInfo(getGroupInfo(id))).getData().getImage()));

        click(manager, R.id.rl_apply);
        Activity apply = AppHost.next();
        click(row(apply, R.id.rv_apply, 2).findViewById(R.id.btn_agree)); // the older application: b's
        AppHost.waitFor(() -> AppHost.texts(apply).contains("已同意"));
        // After b's application is agreed to, row 1, c's application, is refused; the members list
        // then must show the owner and b but not c.
        click(row(apply, R.id.rv_apply, 1).findViewById(R.id.btn_refuse));
        AppHost.waitFor(() -> AppHost.texts(apply).contains("已拒绝"));

        click(manager, R.id.rl_member);
        Activity members = AppHost.next();
        // Waiting for row 1 makes sure member rows are bound before their text is read.
        row(members, R.id.rv_friend, 1);
        String names = AppHost.texts(members);
        assertTrue(names.contains(owner.phone) && names.contains(b.phone) && !names.contains(c.phone));

        // Dissolving asks for confirmation with its question; after it the owner's page 1 of
        // groups must be empty.
        click(manager, R.id.btn_dissolve);
        MaterialDialog confirm = (MaterialDialog) getLatestDialog();
        assertEquals("确定要解散群组吗?", confirm.getContentView().getText().toString());
        click(confirm.getActionButton(DialogAction.POSITIVE));
        AppHost.waitFor(manager::isFinishing);
        assertEquals("解散成功", getTextOfLatestToast());
        assertEquals(0, get(api().getGroups(getGroups(1))).getData().size());
    }

    /**
     * The owner handles the first application on page 1 through the service, and the member then
     * opens the manager, which must show the quit label and hide the applications entry. After the
     * member quits, the owner's group preview must report a member total of 1.
     */
    @Test
    public void j35AMemberQuitsInsteadOfDissolving() {
        User owner = AppHost.signIn();
        String id = group("跑团");
        User member = AppHost.signIn();
        get(api().applyGroup(applyGroup(id)));
        as(owner);
        String applyId = get(api().getApplylist(getApplylist(id, 1, 1))).getData().get(0).getId();
        get(api().handleApply(handleApply(id, 2, applyId)));
        as(member);
        Activity manager = managerScreen();
        assertEquals("退出群组", text(manager, R.id.btn_dissolve));
        assertEquals(View.GONE, manager.findViewById(R.id.rl_apply).getVisibility());
        click(manager, R.id.btn_dissolve);
        click(((MaterialDialog) getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        AppHost.waitFor(manager::isFinishing);
        assertEquals("退出成功", getTextOfLatestToast());
        as(owner);
        assertEquals("1", get(api().getGroupPreview(getGroupPreview(id))).getMember_total());
    }

    /**
     * The loop shares the same file twice through the song row's popup, first to a friend and
     * then, after switching the share screen to its group tab, to a group. Afterwards the group's
     * first share and, as the friend, the first share from me must both be that file.
     */
    @Test
    public void j36ShareAnAlbumFileToAFriendAndAGroup() {
        User friend = AppHost.signIn();
        User me = AppHost.signIn();
        get(api().addFriend(addFriend(friend.uid)));
        String id = group("乐队");
        String file = upload("demo.amr").getId();
        Activity main = AppHost.launch();
        click(main, R.id.rb_music);
        click(row(main, R.id.rv_special, 1));
        Activity songs = AppHost.next();
        for (int target = 0; target < 2; target++) {
            // The more button on song row 1 opens the popup whose share button is used.
            click(row(songs, R.id.rv_song, 1).findViewById(R.id.iv_more));
            click(songs.findViewById(R.id.ll_pop).findViewById(R.id.btn_share)); // rows have one too
            shadowOf((AlertDialog) getLatestDialog()).clickOnItem(0); // "朋友"
            // The test waits until a started activity is recorded before taking the share screen.
            AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Activity share = AppHost.next();
            if (target == 1) {
                click(share, R.id.tv_group);
            }
            click(row(share, target == 0 ? R.id.rv_friend : R.id.rv_group, 0));
            AppHost.waitFor(share::isFinishing);
            assertEquals("分享成功", getTextOfLatestToast());
        }
        assertEquals(file, get(api().getGroupShares(getGroupShares(id, 1))).getData().get(0).getSound_file_id());
        as(friend);
        assertEquals(file, get(api().getShareList(getShareList(me.uid, 1))).getData().get(0).getSound_file_id());
    }

    /**
     * No permission is granted beforehand, so the album choice first requests storage, answered by
     * grant. The second pick needs no prompt; its crop is answered RESULT_CANCELED, and the group
     * is still created with the first crop's icon.
     */
    @Test
    public void j32AlbumIconAsksForStorageAndACancelledCropKeepsIt() {
        AppHost.signIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity create = addScreen(R.id.rl_create_group);
        click(create, R.id.rl_name);
        input("邻居");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        click(create, R.id.rl_icon);
        click(getLatestDialog().findViewById(R.id.tv_photo));
        grant(create); // a fresh install: the album asks for the storage the icon is saved to
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        cropTo(create, picked);
        click(create, R.id.rl_icon);
        click(getLatestDialog().findViewById(R.id.tv_photo));
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, new Intent()); // this crop is cancelled: the first icon stays
        click(create, R.id.btn_create);
        AppHost.waitFor(create::isFinishing);
        assertTrue(AppHost.backend().object(get(api().getGroups(getGroups(1))).getData().get(0).getImage()).length > 0);
    }

    /**
     * Ten shares fill exactly one page: 11 items with the header, and toEnd then meets an empty
     * page 2.
     */
    @Test
    public void j34GroupSharesReloadPastTheLastPageAndAfterALostReload() {
        AppHost.signIn();
        String id = group("读书会");
        String file = upload("talk.amr").getId();
        for (int i = 0; i < 10; i++) get(api().shareGroupFile(shareGroupFile(id, file)));
        Activity group = groupScreen();
        RecyclerView shares = group.findViewById(R.id.rv_share);
        AppHost.waitFor(() -> shares.getAdapter().getItemCount() == 11);
        toEnd(shares); // page 2 is empty: the end
        get(api().shareGroupFile(shareGroupFile(id, file))); // one more, seen after a return
        // Resuming reloads page 1 with 10 rows and paging is no longer stopped at the end, so
        // toEnd fetches the eleventh share added meanwhile.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(group);
        AppHost.waitFor(() -> shares.getAdapter().getItemCount() == 11);
        toEnd(shares);
        AppHost.waitFor(() -> shares.getAdapter().getItemCount() == 12);
        // a return whose reload is lost
        AppHost.backend().drop("recording_pen/Group/get_group_share_list");
        // With the share list request dropped, the resume's reload must fail with the network
        // error toast.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(group);
        AppHost.waitFor(() -> "网络错误".equals(getTextOfLatestToast()));
        AppHost.backend().drop();
        shares.scrollBy(0, -5000); // the emptied list scrolls
    }

    /**
     * Eleven applicants give 11 items on page 1 with the header and 12 after page 2, and page 3 is
     * empty.
     */
    @Test
    public void j35ApplicationsReloadPastTheLastPageAndAfterALostReload() {
        User owner = AppHost.signIn();
        String id = group("登山队");
        for (int i = 0; i < 11; i++) {
            AppHost.signIn();
            get(api().applyGroup(applyGroup(id)));
        }
        as(owner);
        click(managerScreen(), R.id.rl_apply);
        Activity apply = AppHost.next();
        RecyclerView list = apply.findViewById(R.id.rv_apply);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 11);
        toEnd(list);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 12);
        toEnd(list); // page 3 is empty: the end
        click(row(apply, R.id.rv_apply, 11).findViewById(R.id.btn_agree)); // reloads from page 1
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 11);
        toEnd(list);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 12);
        // a refusal whose reload is lost
        AppHost.backend().drop("recording_pen/Group/get_group_apply_list");
        // Refusing row 10 reloads from page 1, and with that list request dropped the network
        // error must show.
        click(row(apply, R.id.rv_apply, 10).findViewById(R.id.btn_refuse));
        AppHost.waitFor(() -> "网络错误".equals(getTextOfLatestToast()));
        AppHost.backend().drop();
        list.scrollBy(0, -5000); // the emptied list scrolls
    }

    /**
     * A rename whose edit request is dropped must show the network error and close the rename's
     * progress dialog. The group is then disbanded through the service, so the manager opened
     * again shows the info failure, and confirming dissolve shows the missing-group message.
     */
    @Test
    public void j35ManagerWhenRequestsFail() {
        AppHost.signIn();
        String id = group("棋友");
        Activity group = groupScreen();
        click(group, R.id.tv_manager);
        Activity manager = AppHost.next();
        AppHost.backend().drop("recording_pen/Group/edit"); // a rename lost on the way
        click(manager, R.id.rl_name);
        input("棋友会");
        AppHost.waitFor(() -> "网络错误".equals(getTextOfLatestToast()));
        AppHost.backend().drop();
        assertFalse(getLatestDialog().isShowing()); // the rename's progress
        get(api().disbandGroup(disbandGroup(id))); // from another phone; the manager opened again
        click(group, R.id.tv_manager);
        Activity again = AppHost.next();
        AppHost.waitFor(() -> "获取信息失败:群组不存在".equals(getTextOfLatestToast()));
        click(again, R.id.btn_dissolve);
        click(((MaterialDialog) getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        AppHost.waitFor(() -> "群组不存在".equals(getTextOfLatestToast()));
    }

    @Test
    public void j35RowsWithNoPictureShowTheDefaultIcon() {
        // Fewer rows showing at once means rows are recycled as defaultIcons scrolls.
        RuntimeEnvironment.setQualifiers("+land"); // the phone held sideways: fewer rows show
        User owner = AppHost.signIn();
        String id = group("有图"); // the first group, with an icon; the others have none
        // Nine more groups are created with no image part.
        for (int i = 0; i < 9; i++) get(api().createGroup(parts(createGroup("无图" + i)), null));
        String file = upload("song.amr").getId();
        for (int i = 0; i < 9; i++) { // members with no avatar, each sharing the file
            User member = AppHost.signIn();
            get(api().applyGroup(applyGroup(id)));
            // The owner handles the first application the list request returns, and the member,
            // switched back in, shares the file.
            as(owner);
            get(api().handleApply(handleApply(id, 2, get(api().getApplylist(getApplylist(id, 1, 1))).getData().get(0).getId())));
            as(member);
            get(api().shareGroupFile(shareGroupFile(id, file)));
        }
        as(owner); // the first member, with an avatar, shares last: the first share row
        get(api().uploadFile(parts(getInfo()), MultipartBody.Part.createFormData("image", "a.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1}))));
        get(api().shareGroupFile(shareGroupFile(id, file)));
        Activity friends = friendsAndGroups();
        click(friends, R.id.tv_group);
        RecyclerView groups = friends.findViewById(R.id.rv_group);
        // Each list is waited on with row before defaultIcons, which reads only laid-out children.
        row(friends, R.id.rv_group, 0);
        defaultIcons(groups, 0);
        // defaultIcons left the list scrolled down, so row 0 is brought back to be clicked.
        groups.scrollToPosition(0);
        click(row(friends, R.id.rv_group, 0));
        Activity group = AppHost.next();
        row(group, R.id.rv_share, 1);
        defaultIcons(group.findViewById(R.id.rv_share), 1); // row 0: the list's header
        click(group, R.id.tv_manager);
        click(AppHost.next(), R.id.rl_member);
        Activity members = AppHost.next();
        row(members, R.id.rv_friend, 0);
        defaultIcons(members.findViewById(R.id.rv_friend), 0);
    }

    private static AccessRequestService api() {
        return ServiceGenerator.getRequestService();
    }

    /**
     * Blocks for the request's result; RxJava's single throws if the request fails or emits no
     * value or more than one, which fails the test.
     */
    private static <T> T get(Observable<T> request) {
        return request.toBlocking().single();
    }

    /**
     * The tests rely on api() requests following the current user set here.
     */
    private static void as(User user) {
        MyApplication.getInstance().setCurrentUser(user);
    }

    /**
     * Idling the main looper after the click runs the UI work it posted before the next assertion.
     */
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

    /** Types into the open MaterialDialog's input and confirms it. */
    private static void input(String text) {
        // The dialog must be the latest shown; the positive button sends what was typed.
        MaterialDialog dialog = (MaterialDialog) getLatestDialog();
        dialog.getInputEditText().setText(text);
        click(dialog.getActionButton(DialogAction.POSITIVE));
    }

    private static void search(Activity add, String number) {
        ((EditText) add.findViewById(R.id.et_accout)).setText(number);
        click(add, R.id.rl_search);
    }

    /** The host's crop answers with a 250 x 250 bitmap. */
    private static void cropTo(Activity activity, Uri from) {
        // The crop must be the next start for a result and target the given Uri; it is answered
        // RESULT_OK with the bitmap in the data extra.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(from, crop.intent.getData());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888)));
    }

    /** The row at an adapter position, once the list shows it. */
    private static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // findViewHolderForAdapterPosition stays null until the row is laid out, so this waits
        // before returning its view.
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Answers the screen's last permission request as the user granting it. */
    static void grant(Activity activity) {
        // Granting in the shadow application first makes later permission checks agree with the
        // callback; new int arrays are zero-filled and PERMISSION_GRANTED is 0.
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[ask.requestedPermissions.length]); // all PERMISSION_GRANTED
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls a list from its top to its last row and waits for the page that loads there. */
    static void toEnd(RecyclerView list) {
        // Starting from the top makes the smooth scroll travel to the last row; two idle seconds
        // let it finish and set off the next page's load, and the wait reads the list's private
        // mLoadingMore field until it is false.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.waitFor(() -> !(Boolean) ReflectionHelpers.getField(list, "mLoadingMore"));
    }

    /** Scrolls the list down through its rows: each one after the pictured one shows the layout's own icon. */
    static void defaultIcons(RecyclerView list, int pictured) {
        // For each position from 1 to the last, the list is scrolled to it and every laid-out row
        // past the pictured one must show a drawable made from R.mipmap.ic_launcher; with pictured
        // 1, rows 2 and on are checked. Rebinding while scrolling shows whether a picture stays on
        // a recycled row.
        for (int end = 1; end < list.getAdapter().getItemCount(); end++) {
            list.scrollToPosition(end);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (list.getChildAdapterPosition(row) > pictured) {
                    Drawable icon = ((ImageView) row.findViewById(R.id.iv_icon)).getDrawable();
                    assertTrue(icon != null && shadowOf(icon).getCreatedFromResId() == R.mipmap.ic_launcher);
                }
            }
        }
    }

    /** Request fields as multipart text parts. */
    private static Map<String, RequestBody> parts(Map<String, String> fields) {
        // Each value becomes a text part with the multipart/form-data media type, keyed by its
        // field name.
        Map<String, RequestBody> parts = new HashMap<>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            parts.put(e.getKey(), RequestBody.create(MediaType.parse("multipart/form-data"), e.getValue()));
        }
        return parts;
    }

    /** From the main screen's my tab to the friends and groups screen. */
    private static Activity friendsAndGroups() {
        Activity main = AppHost.launch();
        click(main, R.id.rb_my);
        click(main, R.id.rl_friends);
        return AppHost.next();
    }

    /** A screen of the add-friend-or-group menu. */
    private static Activity addScreen(int item) {
        Activity friends = friendsAndGroups();
        click(friends, R.id.tv_add);
        Activity add = AppHost.next();
        click(add, item);
        return AppHost.next();
    }

    /** My first group, opened from the groups tab. */
    private static Activity groupScreen() {
        // Row 0 of the groups tab is opened, so tests that create one group rely on it being
        // first.
        Activity friends = friendsAndGroups();
        click(friends, R.id.tv_group);
        click(row(friends, R.id.rv_group, 0));
        return AppHost.next();
    }

    private static Activity managerScreen() {
        Activity group = groupScreen();
        click(group, R.id.tv_manager);
        Activity manager = AppHost.next();
        // A filled group number marks the group's info as loaded before the caller acts on the
        // manager.
        AppHost.waitFor(() -> text(manager, R.id.tv_group_num).length() > 0);
        return manager;
    }

    /** A group made by the current user through the app's request (with an icon part); its number. */
    private static String group(String name) {
        // The group is sent with a one-byte JPEG part as its icon; its number is read back as the
        // first group on page 1, so callers create it before the user's other groups.
        Map<String, RequestBody> parts = new HashMap<>();
        for (Map.Entry<String, String> e : createGroup(name).entrySet()) {
            parts.put(e.getKey(), RequestBody.create(MediaType.parse("multipart/form-data"), e.getValue()));
        }
        get(api().createGroup(parts, MultipartBody.Part.createFormData("image", "g.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1}))));
        return get(api().getGroups(getGroups(1))).getData().get(0).getGroup_id();
    }

    /** A recording put in my default album through OSS and the backend's upload callback. */
    private static FileResult.DataBean upload(String name) {
        // The recording is uploaded into the album AppHost.albumId finds by name and is read back
        // as the first file on page 1 of that album.
        String album = AppHost.albumId("未分类");
        AppHost.upload(album, name, 3000);
        return get(api().getFileList(getFileList(album, 1))).getData().get(0);
    }
}
