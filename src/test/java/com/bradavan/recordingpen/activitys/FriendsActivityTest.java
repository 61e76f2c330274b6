/*
 * One Robolectric test prepares, through the app's retrofit service and an OSS upload, a friend
 * whose album holds one recording that is shared eleven times with the current user. It then walks
 * the friends list into FriendsActivity, pages and reloads the share list under pause and resume,
 * and opens the friend's zone down to the same file. assertPlays checks after each click that the
 * cloud player opened on that file.
 */
package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.activitys.FriendOrGroupActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * J31: the files a friend shared with me (paged, played, reloaded from page 1 on return), and the friend's zone:
 * public albums, an album's files, played.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {

    @Test
    public void sharedFilesAndZonePlayed() throws Exception {
        MyApplication app = MyApplication.getInstance();
        User friend = AppHost.signIn();
        AccessRequestService service = ServiceGenerator.getRequestService();
        String album = service.getAlumList(ParamsHelper.getAlumlist(0)).toBlocking().single().getData().get(0).getId();
        service.editSpecial(ParamsHelper.editSpecial(album, 2, "公开")).toBlocking().single();
        // A 2000-byte file is written and uploaded under sounds/<uid>/<album>/; the album's file
        // list is polled until it holds one file before its id is read.
        File song = Files.write(new File(app.getFilesDir(), "song.amr").toPath(), new byte[2000]).toFile();
        UploadManager.getInstance(app).asyncPutObjectFromLocalFile("sounds/" + friend.uid + "/" + album + "/song.amr", song.getPath());
        AppHost.waitFor(() -> service.getFileList(ParamsHelper.getFileList(album, 1)).toBlocking().single().getData().size() == 1);
        String file = service.getFileList(ParamsHelper.getFileList(album, 1)).toBlocking().single().getData().get(0).getId();
        // me is signed in last, so addFriend runs as me; the current user is then switched to the
        // friend for the 11 shares to me and back again.
        User me = AppHost.signIn();
        service.addFriend(ParamsHelper.addFriend(friend.uid)).toBlocking().single();
        app.setCurrentUser(friend);
        // Eleven shares make a page of 10 and a page of 1.
        for (int i = 0; i < 11; i++) service.shareFile(ParamsHelper.shareFile(me.uid, file)).toBlocking().single();
        app.setCurrentUser(me);

        RecyclerView friends = FriendOrGroupActivityTest.openFriends().findViewById(R.id.rv_friend);
        AppHost.waitFor(() -> friends.getChildCount() == 1);
        click(friends.getChildAt(0));
        Intent open = shadowOf(app).getNextStartedActivity();
        // The intent the friend row started is run through a controller built here, so pause and
        // resume can be driven later.
        ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class, open).setup();
        RecyclerView shares = (RecyclerView) controller.get().findViewById(R.id.rv_share);
        // row 0 of an XRecyclerView is its refresh header
        AppHost.waitFor(() -> shares.getAdapter().getItemCount() == 11);
        // With the header, page 1 is 11 items; scrolling to position 10 and idling two seconds
        // reaches the end and adds page 2, making 12.
        shares.smoothScrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.waitFor(() -> shares.getAdapter().getItemCount() == 12);
        // After page 2 the last child is the eleventh share.
        click(shares.getChildAt(shares.getChildCount() - 1));
        assertPlays(file);
        // Pausing and resuming reloads from page 1, back to 11 items.
        controller.pause().resume();
        AppHost.waitFor(() -> shares.getAdapter().getItemCount() == 11);
        GroupJobsTest.toEnd(shares);
        GroupJobsTest.toEnd(shares); // page 3 is empty: the end
        controller.pause().resume(); // pages on again from page 1
        AppHost.waitFor(() -> shares.getAdapter().getItemCount() == 11);
        // After the end was met and the screen returned to, paging works again: 12 items.
        GroupJobsTest.toEnd(shares);
        assertEquals(12, shares.getAdapter().getItemCount());
        AppHost.backend().drop("recording_pen/Friend/get_friend_share_list"); // a return whose reload is lost
        controller.pause().resume();
        AppHost.waitFor(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        // The no-path drop is called before the zone requests below, which are expected to
        // succeed.
        AppHost.backend().drop();
        shares.scrollBy(0, -5000); // the emptied list scrolls

        click(controller.get().findViewById(R.id.tv_zone));
        RecyclerView albums = AppHost.next().findViewById(R.id.rv_special);
        // The zone must show two album rows; child 1 is opened, then child 1 of its two file rows.
        AppHost.waitFor(() -> albums.getChildCount() == 2);
        click(albums.getChildAt(1));
        RecyclerView files = AppHost.next().findViewById(R.id.rv_song);
        AppHost.waitFor(() -> files.getChildCount() == 2);
        click(files.getChildAt(1));
        assertPlays(file);
    }

    /** The cloud player opens on this file; the play service MainActivity started bound as the phone would, with a media length. */
    private static void assertPlays(String file) {
        // Every data source is reported as 3000 ms long, so the player has a media length; the
        // provider stays set for any player opened later in the test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AppHost.startServices();
        Activity player = AppHost.next();
        assertEquals(file, player.getIntent().getStringExtra("id"));
        assertEquals("song.amr", ((TextView) player.findViewById(R.id.tv_filename)).getText().toString());
    }
}
