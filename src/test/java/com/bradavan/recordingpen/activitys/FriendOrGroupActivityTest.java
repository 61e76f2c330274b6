/*
 * Robolectric tests drive the friends screen, the add-friend search and the contacts screen
 * through their views, while the app's retrofit service, called synchronously, builds friends and
 * groups beforehand and checks the backend afterwards. Each test signs users in through AppHost,
 * opens a screen through openFriends or Robolectric, and clicks views with click, which idles the
 * main looper so posted UI work runs before the next assertion. Results that arrive from requests
 * are waited on with AppHost.waitFor. The contacts tests install a RoboCursor for the phone
 * content URI before the contacts screen opens, because the screen's rows and toasts are expected
 * as soon as it is set up.
 */
package com.bradavan.recordingpen.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * J28-J30 from the my tab's friends screen: the friends (paged) and groups lists, a remark (1-10 characters),
 * deleting a friend; adding one found by phone number; the phone's contacts matched, added or invited.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendOrGroupActivityTest {

    /**
     * Eleven friends give a full first page of 10 and a second page of 1. The user signed in last
     * makes the friend requests and creates the group, and the friends screen is then expected to
     * show that user's lists.
     */
    @Test
    public void friendsPagedGroupsListedRemarkSetFriendDeleted() {
        User[] friends = new User[11];
        for (int i = 0; i < friends.length; i++) friends[i] = AppHost.signIn();
        AppHost.signIn();
        AccessRequestService service = ServiceGenerator.getRequestService();
        for (User f : friends) service.addFriend(ParamsHelper.addFriend(f.uid)).toBlocking().single();
        Map<String, RequestBody> parts = new HashMap<>();
        ParamsHelper.createGroup("歌友会").forEach((k, v) -> parts.put(k, RequestBody.create(null, v)));
        service.createGroup(parts, null).toBlocking().single();

        Activity screen = openFriends();
        RecyclerView list = screen.findViewById(R.id.rv_friend);
        // The first page holds 10 rows; scrolling far past the end asks for page 2, which adds the
        // eleventh.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 10);
        list.scrollBy(0, 100000);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 11);
        // The group created above must be listed under the groups tab; the friends tab is selected
        // again so the swipe menu below acts on rv_friend rows.
        click(screen.findViewById(R.id.tv_group));
        assertTrue(AppHost.texts(screen).contains("歌友会"));
        click(screen.findViewById(R.id.tv_friend));

        // menu reads the list's child at index 0, so the list is scrolled back to the top and laid
        // out before the menu is touched.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        click(menu(list, 0));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // With nothing typed, the remark dialog keeps its confirm button disabled.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("老王");
        click(dialog.getActionButton(DialogAction.POSITIVE));
        AppHost.waitFor(() -> "备注成功".equals(ShadowToast.getTextOfLatestToast()));
        // Page 1 of the friend list is read back, and its first entry must carry the new remark as
        // its nickname.
        assertEquals("老王", service.getFriends(ParamsHelper.getFriends(1)).toBlocking().single().getData().get(0).getNickname());

        // Deleting the first row reloads from page 1, so 10 rows show for the 10 friends left and
        // the first friend's phone no longer appears.
        click(menu(list, 1));
        AppHost.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getItemCount() == 10);
        assertFalse(AppHost.texts(screen).contains(friends[0].phone));
    }

    /**
     * Twenty-one friends make pages of 10, 10 and 1. Only friends[0] uploads a picture, while it
     * is the current user; a fresh sign-in then adds all 21 with friends[0] first, so defaultIcons
     * checks every row after row 0.
     */
    @Test
    public void friendPagesComeOneAtATimeAndPageOnAfterADeleteOrAReturnRowsWithNoPictureShowTheDefaultIcon() {
        User[] friends = new User[21];
        for (int i = 0; i < friends.length; i++) friends[i] = AppHost.signIn();
        AccessRequestService service = ServiceGenerator.getRequestService();
        MyApplication.getInstance().setCurrentUser(friends[0]); // the first friend's row has a picture, the others none
        Map<String, RequestBody> info = new HashMap<>();
        ParamsHelper.getInfo().forEach((k, v) -> info.put(k, RequestBody.create(null, v)));
        service.uploadFile(info, MultipartBody.Part.createFormData("image", "a.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1}))).toBlocking().single();
        AppHost.signIn();
        for (User f : friends) service.addFriend(ParamsHelper.addFriend(f.uid)).toBlocking().single();

        Activity screen = openFriends();
        RecyclerView list = screen.findViewById(R.id.rv_friend);
        pagesOneAtATimeAndAgainAfterAReturn(screen, list);
        GroupJobsTest.defaultIcons(list, 0);
        // The share screen, opened with a sound file id, shows its own friends list, which must
        // page the same way as the friends screen.
        Activity share = Robolectric.buildActivity(ShareFGActivity.class,
                new Intent(screen, ShareFGActivity.class).putExtra("sound_file_id", "1")).setup().get();
        pagesOneAtATimeAndAgainAfterAReturn(share, share.findViewById(R.id.rv_friend));

        // The helper leaves 20 rows; this end brings the 21st, and the next one meets an empty
        // page.
        end(screen, list);
        end(screen, list); // past the last page
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        click(menu(list, 1)); // the list reloads from page 1, 20 friends left
        AppHost.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getItemCount() == 10);
        // Paging goes on after the delete's reload: 10 rows become 20.
        end(screen, list);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 20);
    }

    /** 21 friends: page 2 is asked for once though the end is reached again before it arrives; past the last page and a return, pages load again. */
    private static void pagesOneAtATimeAndAgainAfterAReturn(Activity screen, RecyclerView list) {
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Reaching the end, backing off 100 pixels and reaching it again before page 2 arrives
        // must still ask for page 2 only once.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        // Half a second of wall-clock time lets a second request for page 2 land if one was made;
        // with one, the count would be 30 instead of 20.
        long settled = System.currentTimeMillis() + 500;
        AppHost.waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(20, list.getAdapter().getItemCount());
        end(screen, list);
        end(screen, list); // an empty page: the end
        assertEquals(21, list.getAdapter().getItemCount());
        // Resuming the screen reloads from page 1, and paging starts again even though the end was
        // reached before: 10 rows, then 20.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 10);
        end(screen, list);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 20);
    }

    /** Scrolls the list to its end and waits for the page that loads there. */
    private static void end(Activity screen, RecyclerView list) {
        list.scrollBy(0, 100000);
        AppHost.waitFor(() -> screen.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
    }

    /**
     * The result row only shows after the search request returns; adding finishes the screen, and
     * page 1 of the friend list must then start with that friend's uid.
     */
    @Test
    public void friendFoundByPhoneAndAdded() {
        User friend = AppHost.signIn();
        AppHost.signIn();
        Activity screen = add(openFriends(), R.id.rl_add_friend);
        search(screen, friend.phone);
        AppHost.waitFor(() -> screen.findViewById(R.id.rl_search_item).getVisibility() == View.VISIBLE);
        click(screen.findViewById(R.id.btn_add));
        AppHost.waitFor(screen::isFinishing);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals(friend.uid, ServiceGenerator.getRequestService().getFriends(ParamsHelper.getFriends(1))
                .toBlocking().single().getData().get(0).getUid());
    }

    /**
     * Three inputs in order: an empty field and a 7-digit number are refused with their toasts
     * asserted without waiting, while an 11-digit number nobody signed up with fails at the
     * backend with the search failure prefix and leaves the result row hidden.
     */
    @Test
    public void emptyBadOrUnknownNumberIsRefused() {
        AppHost.signIn();
        Activity screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        search(screen, "");
        assertEquals(screen.getString(R.string.please_input_phone), ShadowToast.getTextOfLatestToast());
        search(screen, "1381234");
        assertEquals(screen.getString(R.string.input_correct_phone), ShadowToast.getTextOfLatestToast());
        search(screen, "19900000001");
        AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("搜索失败:"));
        assertEquals(View.GONE, screen.findViewById(R.id.rl_search_item).getVisibility());
    }

    /**
     * The book has three rows: the friend's number with a space after its third digit, the same
     * number with its first three digits replaced by 199, and a five-digit number. The expected
     * text shows the first contact matched to the app user by its number without the space, with
     * an add button, and the second with an invite button.
     */
    @Test
    public void contactsMatchedAddedAndInvited() {
        User friend = AppHost.signIn();
        AppHost.signIn();
        Object[][] book = {{friend.phone.substring(0, 3) + " " + friend.phone.substring(3), "老同学"},
                {"199" + friend.phone.substring(3), "表哥"}, {"10086", "客服"}};
        // Granting READ_CONTACTS before the screen opens lets it read the cursor without a
        // permission prompt.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity friends = openFriends();

        Activity screen = openContacts(friends, book);
        assertTrue(AppHost.texts(screen).contains("老同学 | APP: " + friend.phone + " | 添加 | 表哥 | 邀请 | "));
        click(contact(screen, 0).findViewById(R.id.btn_add));
        AppHost.waitFor(screen::isFinishing);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

        // copyOf pads the book to 30 with nulls, and the loop fills indexes 3 to 29; for example i
        // = 3 gives 19900001003, 11 digits like the other numbers.
        Object[][] longer = Arrays.copyOf(book, 30); // longer than the screen: rows are recycled
        for (int i = book.length; i < longer.length; i++) longer[i] = new Object[]{"1990000" + (1000 + i), "同事" + i};
        Activity again = openContacts(friends, longer);
        // Reopened, the friend already added shows the added label in place of the add button.
        assertTrue(AppHost.texts(again).contains("老同学 | APP: " + friend.phone + " | 已添加 | 表哥 | 邀请 | "));
        RecyclerView rows = again.findViewById(R.id.rv_book);
        for (int i = 0; i < 20; i++) { // the matched row's view, scrolled out, comes back for contacts with no match
            rows.scrollBy(0, 100);
            // At each step either row 0 is still attached or no shown text has an APP label, so a
            // view recycled from the matched row must drop that label when bound to an unmatched
            // contact.
            assertTrue(contact(again, 0) != null || !AppHost.texts(again).contains("APP: "));
        }
        // Scrolling back to the top lays out row 1 again so its invite button can be clicked.
        rows.scrollBy(0, -10000);
        click(contact(again, 1).findViewById(R.id.btn_invite));
        AppHost.waitFor(again::isFinishing);
        assertEquals("邀请成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * With the rationale flag set and the permission not granted, the screen's last permission
     * request is answered as denied and the denial toast must follow. After granting, a book whose
     * only number is the five-digit one is expected to give the no-contacts toast.
     */
    @Test
    public void contactsDeniedOrWithoutPhoneNumbersSendNothing() {
        AppHost.signIn();
        shadowOf(MyApplication.getInstance().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        Activity denied = Robolectric.buildActivity(AddressFriendActivity.class).setup().get();
        ShadowActivity.PermissionsRequest ask = shadowOf(denied).getLastRequestedPermission();
        denied.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("读取通讯录权限拒绝了", ShadowToast.getTextOfLatestToast());

        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts(new Object[][]{{"10086", "客服"}});
        Robolectric.buildActivity(AddressFriendActivity.class).setup();
        assertEquals("当前手机上没有任何联系人", ShadowToast.getTextOfLatestToast());
    }

    /** The friends screen, reached from the start: main screen, my tab, friends. */
    static Activity openFriends() {
        Activity main = AppHost.launch();
        click(main.findViewById(R.id.rb_my));
        click(main.findViewById(R.id.rl_friends));
        return AppHost.next();
    }

    /**
     * Idling the main looper after the click runs the work the click posted, so callers can assert
     * on it at once; request results still need AppHost.waitFor.
     */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen an entry of the add menu opens. */
    private static Activity add(Activity friends, int entry) {
        click(friends.findViewById(R.id.tv_add));
        click(AppHost.next().findViewById(entry));
        return AppHost.next();
    }

    private static void search(Activity screen, String phone) {
        ((EditText) screen.findViewById(R.id.et_accout)).setText(phone);
        click(screen.findViewById(R.id.rl_search));
    }

    /** The first friend row's swipe menu item: 0 remark, 1 delete. */
    private static View menu(RecyclerView list, int item) {
        // The first row must be the child at index 0, so callers scroll to the top first; the menu
        // is the row's third child and its children are the menu items in order.
        return ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(2)).getChildAt(item);
    }

    /** The contacts screen, the phone holding this book, with its rows shown. */
    private static Activity openContacts(Activity friends, Object[][] book) {
        // The cursor is installed before the screen opens, and the wait for row 1 makes sure at
        // least two rows are bound before callers use them.
        contacts(book);
        Activity screen = add(friends, R.id.rl_add_book);
        AppHost.waitFor(() -> contact(screen, 1) != null);
        return screen;
    }

    private static View contact(Activity screen, int position) {
        // A row with no bound view gives null here, which the recycling loop in the contacts test
        // uses to tell that row 0 is scrolled out.
        RecyclerView.ViewHolder row = ((RecyclerView) screen.findViewById(R.id.rv_book)).findViewHolderForAdapterPosition(position);
        return row == null ? null : row.itemView;
    }

    /** The phone's contacts as ContactsContract gives them: number, name. */
    private static void contacts(Object[][] rows) {
        // Each row array is {number, display name}, in the column order set here; the cursor is
        // set on the app's resolver for Phone.CONTENT_URI.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(Phone.NUMBER, Phone.DISPLAY_NAME));
        cursor.setResults(rows);
        shadowOf(MyApplication.getInstance().getContentResolver()).setCursor(Phone.CONTENT_URI, cursor);
    }
}
