/*
 * Sends Wi-Fi credentials to the pen over BLE in a chain of request and notify steps. connectWifi
 * shows a progress dialog and sends the network name. Each notification from the observer is
 * matched on its second byte, and when its fourth byte is 0x00 the next command is sent: password,
 * then type, then connect. A final 0x0F result either finishes the screen with a success toast or
 * dismisses the dialog with a failure toast. A connectivity receiver keeps the name field filled
 * with the phone's current Wi-Fi SSID.
 */
package com.bradavan.recordingpen.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.ble.RxBleDeviceObserver;
import com.bradavan.dtlibrary.ble.RxBleHelper;
import com.bradavan.dtlibrary.utils.BinaryUtils;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.dtlibrary.utils.WifiUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.utils.BleUtils;
import com.facebook.stetho.common.LogUtil;

public class PenWifiActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.et_wifiname)
    EditText mEtWifiname;
    @BindView(R.id.et_wifipsd)
    EditText mEtWifipsd;
    @BindView(R.id.btn_commit)
    Button mBtnCommit;
    /**
     * Shared helper used for both writing commands and receiving notifications. It is assigned in
     * loadData, which onDestroy relies on.
     */
    private RxBleHelper rxBleHelper;
    /**
     * Built once in initView. It is shown when sending starts and dismissed on success or any
     * failure step.
     */
    private MaterialDialog dialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pen_wifi;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在连接...");
        dialog = builder.build();
    }

    @Override
    public void loadData() {
        rxBleHelper = RxBleHelper.getInstance();
        rxBleHelper.addRxBleDeviceObserver(observerlistener);
        IntentFilter netIntentFilter = new IntentFilter();
        netIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//网络变化
        registerReceiver(netChange, netIntentFilter);
        // Android reports "<unknown ssid>" when the SSID cannot be read, and the field is then
        // left empty.
        if (!WifiUtils.getWifiSSID(this).equals("<unknown ssid>")) {
            mEtWifiname.setText(WifiUtils.getWifiSSID(this));
            mEtWifiname.setSelection(WifiUtils.getWifiSSID(this).length());
        }
    }

    @OnClick({R.id.iv_back, R.id.btn_commit})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_commit://配网
                if (TextUtils.isEmpty(mEtWifiname.getText().toString())) {
                    ToastUtils.showToast("请输入wifi名称");
                } else {
                    // The password must be at least 8 characters, e.g. "12345678" is sent but
                    // "1234567" is rejected.
                    if (mEtWifipsd.getText().length() < 8) {
                        ToastUtils.showToast("请输入8位或以上的wifi密码");
                    } else {
                        connectWifi();
                    }
                }
                break;
        }
    }

    /**
     * 网络变化时更新当前连接的wifi名称
     */
    private BroadcastReceiver netChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            // Cleared when there is no active network or it is not Wi-Fi. The SSID check below
            // then sets the field from the current SSID or clears it.
            if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                mEtWifiname.setText("");
            }
            if (!WifiUtils.getWifiSSID(PenWifiActivity.this).equals("<unknown ssid>")) {
                mEtWifiname.setText(WifiUtils.getWifiSSID(PenWifiActivity.this));
                mEtWifiname.setSelection(WifiUtils.getWifiSSID(PenWifiActivity.this).length());//当前连接的wifi
            } else {
                mEtWifiname.setText("");
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both unregistrations undo what loadData registered, so the observer and receiver do not
        // outlive this screen.
        rxBleHelper.removeRxBleDeviceObserver(observerlistener);
        unregisterReceiver(netChange);
    }

    private RxBleDeviceObserver observerlistener = new RxBleDeviceObserver() {

        @Override
        public void onDisconnected() {
            super.onDisconnected();
        }

        @Override
        public void onNotify(byte[] bytes) {
            super.onNotify(bytes);
            LogUtil.e("receive:" + BinaryUtils.bytesToHexString(bytes));
            // Status 0x00 for the name step moves on to sending the password typed at that moment;
            // any other status ends the attempt.
            if (bytes[1] == 0x09){
                if (bytes[3] == 0x00){
                    send(BleUtils.configWifiPsd(mEtWifipsd.getText().toString()));
                }else {
                    connectFail();
                }
            }else if (bytes[1] == 0x0A){
                if (bytes[3] == 0x00){
                    //配置wifi类型
                    send(BleUtils.configWifiType());
                }else {//wifi类型失败
                    connectFail();
                }
            }else if (bytes[1] == 0x0B){
                if (bytes[3] == 0x00){
                    send(BleUtils.connectWifi());
                }else {
                    connectFail();
                }
            }else if (bytes[1] == 0x0F){
                // The final result: only 0x01 counts as success. 0x00, 0x02 and 0x03 all end as
                // failure, and other values leave the dialog showing.
                if (bytes[3] == 0x00){//wifi配置不成功
                    connectFail();
                }else if (bytes[3] == 0x01){//wifi配置正确
                    ToastUtils.showToast("连接成功!");
                    dialog.dismiss();
                    finish();
                }else if (bytes[3] == 0x02){
                    connectFail();
                }else if (bytes[3] == 0x03){
                    connectFail();
                }
            }
        }
    };


    private void connectWifi() {
        dialog.show();
        // Starts the chain only; the following steps are sent from onNotify as each
        // acknowledgement arrives.
        send(BleUtils.configWifiName(mEtWifiname.getText().toString()));
    }


    private void send(byte[] bytes) {
        rxBleHelper.write(bytes);
    }

    private void connectFail() {
        dialog.dismiss();
        ToastUtils.showToast("连接失败，请重试!");
    }
}
