/*
 * Opens MainActivity with the Pen rule's stub and takes one saved pen through the device tab in
 * order. The row shows name and state, the first swipe-menu item opens a rename dialog whose
 * result reaches both the Device table and the row, a row click asks to enable Bluetooth, a manual
 * refresh stops its spinner, and the second menu item deletes the pen. Each step relies on the one
 * before, so the delete comes last.
 */
package com.bradavan.recordingpen.fragments;

import static com.bradavan.recordingpen.activitys.PenScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.activitys.MainActivity;
import com.bradavan.recordingpen.activitys.PenScreens;
import com.bradavan.recordingpen.db.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** J12: the device tab lists the saved pen with its state and the ad; rename, pull to refresh, delete. */
@RunWith(RobolectricTestRunner.class)
public class SetupFragmentTest {
    @Rule
    public final PenScreens.Pen mPen = new PenScreens.Pen();

    @Test
    public void savedPens() {
        MainActivity main = PenScreens.main(mPen.stub);
        ImageView ad = (ImageView) main.findViewById(R.id.iv_setupad);
        AppHost.waitFor(() -> ad.getDrawable() != null);
        ViewGroup list = (ViewGroup) main.findViewById(R.id.rv_setup);
        assertTrue(AppHost.texts(main).contains("BM1021-0001 | 未连接"));

        click(menu(list, 0)); // 编辑
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText("12345678901");
        // An 11-character name leaves the confirm button disabled, while the 8-character name
        // below is accepted.
        assertFalse(rename.getActionButton(DialogAction.POSITIVE).isEnabled());
        rename.getInputEditText().setText("Desk pen");
        click(rename.getActionButton(DialogAction.POSITIVE));
        assertEquals("Desk pen", Device.getDeviceByMac(PenScreens.MAC).deviceName);
        assertTrue(AppHost.texts(main).contains("Desk pen | 未连接"));
        click(list.getChildAt(0)); // the renamed row still asks for Bluetooth to connect
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.swipeLayout);
        refresh.setRefreshing(true);
        // setRefreshing(true) does not call the refresh listener, so the listener is read from the
        // layout's private mListener field and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // Runs five seconds of main-looper time so any delayed end of the refresh has run before
        // the spinner is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(refresh.isRefreshing());

        click(menu(list, 1)); // 删除
        // Deleting through the menu removes the only saved pen, so the Device table is empty and
        // the no-device layout is shown.
        assertEquals(0, Device.getDeviceList().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_nostup).getVisibility());
    }

    /** The first row's swipe menu item (the row holds its content, the left menu, then the right menu). */
    private static View menu(ViewGroup list, int item) {
        return ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(2)).getChildAt(item);
    }
}
