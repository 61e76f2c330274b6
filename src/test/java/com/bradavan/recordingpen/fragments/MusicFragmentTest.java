package com.bradavan.recordingpen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * J17: the music tab lists my albums 10 a page, loads the next page at the end, reloads when the
 * management screen deletes one, and a tap opens the album. Also the list helpers of the album tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {

    @Test
    public void myAlbumsPagedRefreshedAndOpened() {
        Activity main = musicTab(10);
        RecyclerView list = main.findViewById(R.id.rv_special);
        // A page holds 10. With 10 albums plus the default one there are 11, so page 1 shows 10
        // and page 2 adds the 11th.
        AppHost.waitFor(() -> rows(list) == 10);
        loadMore(list);
        AppHost.waitFor(() -> rows(list) == 11);

        click(main.findViewById(R.id.tv_manager));
        Activity manager = AppHost.next();
        RecyclerView managed = manager.findViewById(R.id.rv_special);
        AppHost.waitFor(() -> rows(managed) == 10);
        click(row(managed, 2).findViewById(R.id.iv_delete));
        confirm();
        // "update": the tab starts again from page 1 of the 10 left
        AppHost.waitFor(() -> rows(list) == 10);

        View a2 = row(list, 2);
        assertEquals("A2", ((TextView) a2.findViewById(R.id.tv_name)).getText().toString());
        click(a2);
        // A tap opens MySongActivity with the album's server id in the "id" extra.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.bradavan.recordingpen.activitys.MySongActivity", open.getComponent().getClassName());
        assertEquals(AppHost.albumId("A2"), open.getStringExtra("id"));
    }

    @Test
    public void bothAlbumListsPageOnAfterAReloadFromPage1() {
        Activity main = musicTab(10);
        RecyclerView list = main.findViewById(R.id.rv_special);
        click(main.findViewById(R.id.tv_manager));
        RecyclerView managed = AppHost.next().findViewById(R.id.rv_special);
        AppHost.waitFor(() -> rows(list) == 10 && rows(managed) == 10);
        loadMore(list);
        loadMore(managed);
        AppHost.waitFor(() -> rows(list) == 11 && rows(managed) == 11);
        // page 3 is empty: the end for now
        loadMore(list);
        loadMore(managed);
        for (int i = 0; i < 10; i++) {
            AppHost.addAlbum("B" + i);
        }
        idle();
        click(row(managed, 2).findViewById(R.id.iv_delete));
        confirm();
        // 21 albums less the one deleted leaves 20. Page 1 gives 10 rows here, and page 2 gives
        // the other 10 after loadMore.
        AppHost.waitFor(() -> rows(list) == 10 && rows(managed) == 10);
        loadMore(list);
        loadMore(managed);
        AppHost.waitFor(() -> rows(list) == 20 && rows(managed) == 20);
    }

    @Test
    public void deletingTheLastAlbumLeavesNoRows() {
        // No extra albums, so the default one is the only row in both lists.
        Activity main = musicTab(0);
        RecyclerView list = main.findViewById(R.id.rv_special);
        click(main.findViewById(R.id.tv_manager));
        RecyclerView managed = AppHost.next().findViewById(R.id.rv_special);
        AppHost.waitFor(() -> rows(list) == 1 && rows(managed) == 1);
        click(row(managed, 0).findViewById(R.id.iv_delete));
        confirm();
        AppHost.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        // Position 0 is the refresh header, so nothing at position 1 means no album rows are left.
        assertNull(list.findViewHolderForAdapterPosition(1));
        assertNull(managed.findViewHolderForAdapterPosition(1));
    }

    /** The main screen on its music tab, for a new account with this many albums beside its default one. */
    private static Activity musicTab(int albums) {
        AppHost.signIn();
        for (int i = 0; i < albums; i++) {
            AppHost.addAlbum("A" + i);
        }
        Activity main = AppHost.launch();
        click(main.findViewById(R.id.rb_music));
        return main;
    }

    /** Items of an XRecyclerView (its refresh header is row 0). */
    public static int rows(RecyclerView list) {
        // Minus one for the header, so a list with only its header counts 0.
        return list.getAdapter().getItemCount() - 1;
    }

    /** The laid-out row of an item. */
    public static View row(RecyclerView list, int index) {
        // Position plus one skips the header. The row must be scrolled into view and laid out
        // before it has a view holder.
        list.scrollToPosition(index + 1);
        idle();
        return list.findViewHolderForAdapterPosition(index + 1).itemView;
    }

    /** Scrolls to the end and lets the scroll come to rest there. */
    public static void loadMore(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        ((XRecyclerView) list).onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** The positive button of the MaterialDialog on top. */
    public static void confirm() {
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
    }

    /** Back on a screen after the one it opened finished. */
    public static void resume(Activity screen) {
        // The screens reload in onResume, so calling it directly stands for coming back to the
        // screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    public static void idle() {
        // 20 ms of main looper time is enough for posted work and layout to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
