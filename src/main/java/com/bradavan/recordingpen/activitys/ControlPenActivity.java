/*
 * Drives a recording pen over Bluetooth LE: button clicks send commands through the shared
 * RxBleHelper, and the screen changes only when the pen's reply arrives in the observer. onNotify
 * reassembles split packets, then picks a branch from the second byte to update recording state,
 * mode icons, Wi-Fi status, storage sizes or the save flow. The fields isRecording, isStop and
 * isFirst follow the pen's reported state and decide which command the next click sends. While
 * recording, mHandler runs two self-reposting loops: one adds elapsed time to mRecTimeSum for the
 * clock, the other animates the DrawView wave. send needs rxBleHelper, which loadData assigns, so
 * loadData must have run before onResume's first send.
 */
package com.bradavan.recordingpen.activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.dtlibrary.ble.RxBleDeviceObserver;
import com.bradavan.dtlibrary.ble.RxBleHelper;
import com.bradavan.dtlibrary.utils.BinaryUtils;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.utils.BleUtils;
import com.bradavan.recordingpen.utils.VoiceTimeUtils;
import com.bradavan.recordingpen.views.DrawView;
import com.bradavan.recordingpen.views.SaveDialog;
import com.facebook.stetho.common.LogUtil;

import java.util.Arrays;

public class ControlPenActivity extends BaseActivity {


    @BindView(R.id.iv_list)
    ImageView mIvList;
    @BindView(R.id.iv_wifi)
    ImageView mIvWifi;
    @BindView(R.id.iv_disconnect)
    ImageView mIvDisconnect;
    @BindView(R.id.iv_more)
    ImageView mIvMore;
    @BindView(R.id.drawview)
    DrawView mDrawview;
    @BindView(R.id.iv_mp3)
    ImageView mIvMp3;
    @BindView(R.id.iv_wav)
    ImageView mIvWav;
    @BindView(R.id.iv_smart)
    ImageView mIvSmart;
    @BindView(R.id.iv_stop)
    ImageView mIvStop;
    @BindView(R.id.iv_record)
    ImageView mIvRecord;
    @BindView(R.id.iv_screen)
    ImageView mIvScreen;
    @BindView(R.id.tv_wifistatus)
    TextView mTvWifistatus;
    private int model = 0;
    /**
     * Picks the command on the record button: pause while true, record while false.
     */
    private boolean isRecording = false;
    /**
     * Blocks the stop button from sending a second stop once the pen reports stopped.
     */
    private boolean isStop = false;
    /**
     * State codes passed to resetWave; only their equality is used, not their values.
     */
    private int PLAYING = 0;
    private int PAUSE = 1;
    private int STOP = 2;
    /**
     * True until a recording starts; the first start zeroes the clock, and every stop sets it back
     * to true so the next recording counts from zero.
     */
    private boolean isFirst = true;
    /**
     * The user's choice in the save dialog; it gates the save-result toast so choosing cancel
     * shows none.
     */
    private boolean issave = true;
    /**
     * Seconds of recording so far; it survives a pause and is zeroed only on a fresh start.
     */
    private long mRecTimeSum = 0;
    /**
     * Time string of the last clock tick; the next tick measures from it.
     */
    private String mRecTimePrev;

    /**
     * Message codes for the two handler loops; removeMessages with these codes stops a loop.
     */
    public final int MSG_TIME_INTERVAL = 100;
    public final int MSG_RESET_WAVE = 200;

    @BindView(R.id.tv_time)
    TextView mTvTime;

    private RxBleHelper rxBleHelper;
    /**
     * Read from the "mac" extra; used to reconnect when Bluetooth is turned back on.
     */
    private String deviceMac;


    @Override
    public int getLayoutId() {
        return R.layout.activity_control_pen;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initListener() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the link and the observer that loadData registered, so this screen's observer
        // is dropped when the screen goes away.
        rxBleHelper.disconnect();
        rxBleHelper.removeRxBleDeviceObserver(observerlistener);
        // The time and wave loops re-post themselves; they end with the screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void loadData() {
        // Assigns rxBleHelper and registers the observer that receives every reply parsed below.
        deviceMac = getIntent().getStringExtra("mac");
        rxBleHelper = RxBleHelper.getInstance();
        rxBleHelper.addRxBleDeviceObserver(observerlistener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the settings or file list screen asks the pen
        // for fresh status.
        send(BleUtils.readStatus());
        // The capacity query waits one second, so the status query goes out alone first; both
        // replies come back through onNotify.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                send(BleUtils.queryCapital());
            }
        }, 1000);

    }

    /**
     * Storage totals from the capacity reply; they stay 0 until one arrives and are handed to the
     * settings screen.
     */
    int sum;
    int use;
    /**
     * Set from status replies that report Wi-Fi on; null until one arrives.
     */
    String ssid;
    /**
     * Holds the hex text of a packet still arriving in pieces; it is cleared when the piece ending
     * in 0x0a arrives.
     */
    private StringBuffer sb = new StringBuffer();
    /**
     * Hex text of the last reported file name, extension marker included, passed to the file list
     * screen.
     */
    String songname = "";

    private RxBleDeviceObserver observerlistener = new RxBleDeviceObserver() {

        @Override
        public void onNotify(byte[] bytes) {
            super.onNotify(bytes);
            // 分包数据：先拼接，收到结尾 0x0a 后再整体解析
            if (bytes[0] == (byte) 0x56 && bytes[bytes.length - 1] != 0x0a) {
                sb.append(BinaryUtils.bytesToHexString(bytes));
                return;
            } else if (bytes[0] != (byte) 0x56 && bytes[bytes.length - 1] == 0x0a) {
                sb.append(BinaryUtils.bytesToHexString(bytes));
                bytes = BinaryUtils.hexStringToBytes(sb.toString());
                sb = new StringBuffer();
            } else if (bytes[0] != (byte) 0x56 && bytes[bytes.length - 1] != 0x0a) {
                sb.append(BinaryUtils.bytesToHexString(bytes));
                return;
            }

            LogUtil.e("Controlbytes:" + BinaryUtils.bytesToHexString(bytes));
            // Wi-Fi notice: byte 3 equal to 0x01 means online, anything else offline.
            if (bytes[0] == (byte) 0x57 && bytes[1] == 4) {
                if (bytes[3] == (byte) 0x01) {
                    updateWifiStatus(true);
                } else {
                    updateWifiStatus(false);
                }
            }
            // Status feedback comes in two layouts; byte 3 equal to 0x03 means fixed positions,
            // otherwise a file name precedes the status bytes.
            if (bytes[1] == (byte) 0x0e) {//反馈操作
                if (bytes[3] == (byte) 0x03) {//直接发送的命令
                    // Byte 4 is the recording state: 0x01 recording, 0x02 paused, 0x03 stopped.
                    if (bytes[4] == (byte) 0x01) {//录音
                        resetWave(PLAYING);
                        isRecording = true;
                        isStop = false;
                        mIvRecord.setImageResource(R.mipmap.record_ic_record_sel);
                        mIvStop.setImageResource(R.mipmap.record_ic_stop_nor);

                        // A fresh recording zeroes the sum and starts both loops; the
                        // removeMessages calls keep a second copy of each loop from starting.
                        if (isFirst) {
                            isFirst = false;
                            mRecTimeSum = 0;
                            mRecTimePrev = VoiceTimeUtils.getTimeStrFromMillis(System
                                    .currentTimeMillis());
                            mHandler.removeMessages(MSG_TIME_INTERVAL);
                            mHandler.sendEmptyMessage(MSG_TIME_INTERVAL);

                            mHandler.removeMessages(MSG_RESET_WAVE);
                            mHandler.sendEmptyMessage(MSG_RESET_WAVE);
                        } else if (!mHandler.hasMessages(MSG_TIME_INTERVAL)) {
                            // Resumed on the pen after a pause: the loops run again and the
                            // time goes on.
                            mRecTimePrev = VoiceTimeUtils.getTimeStrFromMillis(System
                                    .currentTimeMillis());
                            mHandler.sendEmptyMessage(MSG_TIME_INTERVAL);
                            mHandler.sendEmptyMessage(MSG_RESET_WAVE);
                        }
                    } else if (bytes[4] == (byte) 0x02) {//暂停
                        // Pausing stops both loops but keeps mRecTimeSum, so a later resume adds
                        // to the shown time.
                        resetWave(PAUSE);
                        isRecording = false;
                        isStop = false;
                        mIvRecord.setImageResource(R.mipmap.record_ic_record);
                        mIvStop.setImageResource(R.mipmap.record_ic_stop_nor);
                        mHandler.removeMessages(MSG_TIME_INTERVAL);
                        mHandler.removeMessages(MSG_RESET_WAVE);
                    } else if (bytes[4] == (byte) 0x03) {//停止
                        resetWave(STOP);
                        isRecording = false;
                        isStop = true;
                        mIvRecord.setImageResource(R.mipmap.record_ic_record);
                        mIvStop.setImageResource(R.mipmap.record_ic_stop_no);
                        mHandler.removeMessages(MSG_TIME_INTERVAL);
                        mHandler.removeMessages(MSG_RESET_WAVE);
                        isFirst = true;
                    }
                    // Byte 5 is the pen's mode code, mapped to icon indexes: 1 to 0 (mp3), 2 to 2
                    // (smart), 3 to 1 (wav). The same mapping is used in the other branches and
                    // matches the codes the mode buttons send.
                    if (bytes[5] == (byte) 0x01) {
                        updateModel(0);
                    } else if (bytes[5] == (byte) 0x02) {
                        updateModel(2);
                    } else if (bytes[5] == (byte) 0x03) {
                        updateModel(1);
                    }
                    if (bytes[6] == (byte) 0x01) {
                        // The SSID runs from byte 7 to five bytes before the end; a 20-byte packet
                        // gives bytes 7 to 14, eight characters, decoded with the platform
                        // charset.
                        byte[] ssidBytes = Arrays.copyOfRange(bytes, 7, bytes.length - 5);
                        ssid = new String(ssidBytes);
                        LogUtil.e("ssid:" + ssid);
                        updateWifiStatus(true);
                    } else {
                        updateWifiStatus(false);
                    }
                } else {
                    // The hex payload runs from byte 8 to eight bytes before the end. The file
                    // name ends at the extension marker, and the status bytes follow it. If
                    // neither marker is found, bytestring stays empty and there is no status to
                    // show.
                    String bs = BinaryUtils.bytesToHexString(Arrays.copyOfRange(bytes, 8, bytes.length - 8));
                    String songnameHEX = "";
                    String bytestring = "";
                    // The first marker checked wins. Splitting at it gives the name before it and
                    // the status bytes after it, and songname keeps the marker so the whole file
                    // name is passed on.
                    if (bs.contains("2E776176")) {
                        songnameHEX = bs.split("2E776176")[0];
                        bytestring = bs.split("2E776176")[1];
                        songname = songnameHEX + "2E776176";
                    } else if (bs.contains("2E6D7033")) {
                        songnameHEX = bs.split("2E6D7033")[0];
                        bytestring = bs.split("2E6D7033")[1];
                        songname = songnameHEX + "2E6D7033";
                    }
                    byte[] newbytes = BinaryUtils.hexStringToBytes(bytestring);
                    // Fewer than three bytes means there is no state, mode and Wi-Fi triple, so
                    // nothing on screen changes.
                    if (newbytes.length < 3) return;

                    // From here the status bytes are read exactly as bytes 4, 5 and 6 are in the
                    // fixed layout above.
                    if (newbytes[0] == (byte) 0x01) {//录音
                        resetWave(PLAYING);
                        isRecording = true;
                        isStop = false;
                        mIvRecord.setImageResource(R.mipmap.record_ic_record_sel);
                        mIvStop.setImageResource(R.mipmap.record_ic_stop_nor);

                        if (isFirst) {
                            isFirst = false;
                            mRecTimeSum = 0;
                            mRecTimePrev = VoiceTimeUtils.getTimeStrFromMillis(System
                                    .currentTimeMillis());
                            mHandler.removeMessages(MSG_TIME_INTERVAL);
                            mHandler.sendEmptyMessage(MSG_TIME_INTERVAL);

                            mHandler.removeMessages(MSG_RESET_WAVE);
                            mHandler.sendEmptyMessage(MSG_RESET_WAVE);
                        } else if (!mHandler.hasMessages(MSG_TIME_INTERVAL)) {
                            // Resumed on the pen after a pause: the loops run again and the
                            // time goes on.
                            mRecTimePrev = VoiceTimeUtils.getTimeStrFromMillis(System
                                    .currentTimeMillis());
                            mHandler.sendEmptyMessage(MSG_TIME_INTERVAL);
                            mHandler.sendEmptyMessage(MSG_RESET_WAVE);
                        }
                    } else if (newbytes[0] == (byte) 0x02) {//暂停
                        resetWave(PAUSE);
                        isRecording = false;
                        isStop = false;
                        mIvRecord.setImageResource(R.mipmap.record_ic_record);
                        mIvStop.setImageResource(R.mipmap.record_ic_stop_nor);
                        mHandler.removeMessages(MSG_TIME_INTERVAL);
                        mHandler.removeMessages(MSG_RESET_WAVE);
                    } else if (newbytes[0] == (byte) 0x03) {//停止
                        resetWave(STOP);
                        isRecording = false;
                        isStop = true;
                        mIvRecord.setImageResource(R.mipmap.record_ic_record);
                        mIvStop.setImageResource(R.mipmap.record_ic_stop_no);
                        mHandler.removeMessages(MSG_TIME_INTERVAL);
                        mHandler.removeMessages(MSG_RESET_WAVE);
                        isFirst = true;
                    }
                    if (newbytes[1] == (byte) 0x01) {
                        updateModel(0);
                    } else if (newbytes[1] == (byte) 0x02) {
                        updateModel(2);
                    } else if (newbytes[1] == (byte) 0x03) {
                        updateModel(1);
                    }
                    if (newbytes[2] == (byte) 0x01) {
                        // The SSID follows the three status bytes, as in the direct-command
                        // branch.
                        byte[] ssidBytes = Arrays.copyOfRange(newbytes, 3, newbytes.length);
                        ssid = new String(ssidBytes);
                        LogUtil.e("ssid:" + ssid);
                        updateWifiStatus(true);
                    } else {
                        updateWifiStatus(false);
                    }
                }
            } else if (bytes[1] == (byte) 0x03) {
                if (bytes[4] == (byte) 0x00) {
                    if (bytes[3] == (byte) 0x01) {
                        updateModel(0);
                    } else if (bytes[3] == (byte) 0x02) {
                        updateModel(2);
                    } else if (bytes[3] == (byte) 0x03) {
                        updateModel(1);
                    }
                } else {
                    ToastUtils.showToast("切换模式失败!");
                }
            } else if (bytes[1] == (byte) 0x05) {
                // In the hex string each byte is two characters, so chars 8 to 16 are bytes 4 to 7
                // (total) and chars 20 to 28 are bytes 10 to 13 (used).
                String s = BinaryUtils.bytesToHexString(bytes);
                LogUtil.e("总容量:" + s.substring(8, 16) + ",已使用：" + s.substring(20, 28));
                String sumHex = s.substring(8, 16);
                String useHex = s.substring(20, 28);

                StringBuffer sumSize = new StringBuffer();

                // Every pair is kept with its zeros, so the field reads as the value of its four
                // bytes: "00001A0C" parses to 6668 and "00000000" to 0.
                for (int i = 0; i < sumHex.length(); i += 2) {
                    String subFileSize = sumHex.substring(i, i + 2);
                    sumSize.append(subFileSize);
                }

                StringBuffer useSize = new StringBuffer();
                for (int i = 0; i < useHex.length(); i += 2) {
                    String subFileSize = useHex.substring(i, i + 2);
                    useSize.append(subFileSize);
                }
                // Both fields are read as base-16 numbers.
                int total = Integer.parseInt(sumSize.toString(), 16);
                int used = Integer.parseInt(useSize.toString(), 16);

                LogUtil.e("总容量:" + total + ",已使用：" + used);

                // Kept only to pass to the settings screen from the more button.
                sum = total;
                use = used;

            } else if (bytes[1] == (byte) 0x02) {
                if (bytes[3] == (byte) 0x01) {//开始录音
                    if (bytes[4] == (byte) 0x00) {
                        isRecording = true;
                        isStop = false;
                        mIvRecord.setImageResource(R.mipmap.record_ic_record_sel);
                        mIvStop.setImageResource(R.mipmap.record_ic_stop_nor);

                        resetWave(PLAYING);
                        if (isFirst) {
                            isFirst = false;
                            mRecTimeSum = 0;
                            mRecTimePrev = VoiceTimeUtils.getTimeStrFromMillis(System
                                    .currentTimeMillis());
                            mHandler.removeMessages(MSG_TIME_INTERVAL);
                            mHandler.sendEmptyMessage(MSG_TIME_INTERVAL);

                            mHandler.removeMessages(MSG_RESET_WAVE);
                            mHandler.sendEmptyMessage(MSG_RESET_WAVE);
                        } else {
                            mHandler.sendEmptyMessage(MSG_TIME_INTERVAL);
                            mHandler.sendEmptyMessage(MSG_RESET_WAVE);
                            mRecTimePrev = VoiceTimeUtils.getTimeStrFromMillis(System
                                    .currentTimeMillis());
                        }
                    } else {
                        ToastUtils.showToast("录音操作失败");
                    }
                } else if (bytes[3] == (byte) 0x02) {//暂停
                    if (bytes[4] == (byte) 0x00) {
                        isRecording = false;
                        isStop = false;
                        mIvRecord.setImageResource(R.mipmap.record_ic_record);
                        mIvStop.setImageResource(R.mipmap.record_ic_stop_nor);

                        resetWave(PAUSE);
                        mHandler.removeMessages(MSG_TIME_INTERVAL);
                        mHandler.removeMessages(MSG_RESET_WAVE);

                    } else {
                        ToastUtils.showToast("暂停操作失败");
                    }
                } else if (bytes[3] == (byte) 0x03) {//停止
                    // Stop is handled without checking byte 4. The clock resets to zero and the
                    // pen's file name is taken from byte 4 up to four bytes before the end.
                    isRecording = false;
                    isStop = true;
                    mIvRecord.setImageResource(R.mipmap.record_ic_record);
                    mIvStop.setImageResource(R.mipmap.record_ic_stop_no);

                    mHandler.removeMessages(MSG_TIME_INTERVAL);
                    mHandler.removeMessages(MSG_RESET_WAVE);
                    isFirst = true;
                    mTvTime.setText("00:00:00");
                    String s = BinaryUtils.bytesToHexString(bytes);
                    String name = new String(BinaryUtils.hexStringToBytes(s.substring(8, s.length() - 8)));
                    SaveDialog saveDialog = new SaveDialog(ControlPenActivity.this);
                    // The user's choice goes back to the pen as saveRecord(0) to save or
                    // saveRecord(1) to cancel, and the wave flattens either way; the pen's answer
                    // arrives as a 0x11 packet.
                    saveDialog.setOnListener(new SaveDialog.ClickListener() {
                        @Override
                        public void sureClick() {
                            send(BleUtils.saveRecord(0));
                            issave = true;
                            resetWave(STOP);
                        }

                        @Override
                        public void cancelClick() {
                            send(BleUtils.saveRecord(1));
                            issave = false;
                            resetWave(STOP);
                        }
                    });
                    saveDialog.show();
                    // The name is set after show, so the dialog is already built when it receives
                    // the text.
                    saveDialog.setName(name);
                }
            } else if (bytes[1] == (byte) 0x11) {//保存录音
                if (bytes[3] == (byte) 0x00) {
                    if (issave) {
                        ToastUtils.showToast("保存成功");
                    }
                } else {
                    if (issave) {
                        ToastUtils.showToast("保存失败");
                    }
                }
            }
        }

        @Override
        public void onReadResult(byte[] bytes) {
            // Read results are not used by this screen.
            super.onReadResult(bytes);
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            LogUtil.e("onDisconnected");
        }

        @Override
        public void onBleClose() {
            super.onBleClose();
            LogUtil.e("onBleClose");
            ToastUtils.showToast("蓝牙已断开连接");
        }

        @Override
        public void onBleOpen() {
            super.onBleOpen();
            // Bluetooth turned back on: reconnect to the same pen by its address.
            rxBleHelper.connectBle(deviceMac);
        }

        @Override
        public void onConnectSuccess() {
            super.onConnectSuccess();
            ToastUtils.showToast("连接设备成功");
            // After the link comes up, the pen is sent the connect command before any other
            // exchange.
            send(BleUtils.connect());

        }
    };

    private void send(byte[] bytes) {
        // Every command goes out through the shared helper; replies return asynchronously through
        // the observer.
        rxBleHelper.write(bytes);
    }

    @OnClick({R.id.iv_disconnect, R.id.iv_wifi, R.id.iv_list, R.id.iv_more, R.id.iv_mp3, R.id.iv_wav, R.id.iv_smart, R.id.iv_record, R.id.iv_stop})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_disconnect:
                // Tells the pen first, then drops the link and closes the screen.
                send(BleUtils.disconnect());
                rxBleHelper.disconnect();
                finish();
                break;
            case R.id.iv_more:
                Intent intent = new Intent(this, PenSettingActivity.class);
                // Passes whatever the last replies stored; sum and use are 0 and ssid is null if
                // none has arrived yet.
                intent.putExtra("sum", sum);
                intent.putExtra("use", use);
                intent.putExtra("ssid", ssid);
                startActivity(intent);
                break;
            case R.id.iv_record:
                // Sends 2 (pause) while recording and 1 (record) otherwise; isRecording itself
                // changes only when the reply arrives.
                if (isRecording) {
                    send(BleUtils.controlRecord(2));
                } else {
                    send(BleUtils.controlRecord(1));
                }
                break;
            case R.id.iv_list:
                Intent intent1 = new Intent(this, RecordFileActivity.class);
                intent1.putExtra("songname", songname);
                startActivity(intent1);
                break;
            case R.id.iv_stop:
                // Ignored when already stopped, so no duplicate stop reaches the pen.
                if (!isStop) {
                    send(BleUtils.controlRecord(3));
                }
                break;
            case R.id.iv_mp3:
                // The mp3 button sends device code 1 and the wav button sends 3, the codes that
                // replies map back to icon indexes 0 and 1.
                send(BleUtils.updateModel(1));
                model = 0;
                break;
            case R.id.iv_wav:
                send(BleUtils.updateModel(3));
                model = 1;
                break;
            case R.id.iv_smart:
                ToastUtils.showToast(this, "此设备版本暂不支持该功能");
                break;
        }
    }


    /**
     * Clears all three icons first so only one is ever selected; an index other than 0, 1 or 2
     * leaves all three unselected.
     */
    private void updateModel(int modelIndex) {
        mIvMp3.setImageResource(R.mipmap.home_ic_music_nor);
        mIvWav.setImageResource(R.mipmap.home_ic_score_nor);
        mIvSmart.setImageResource(R.mipmap.home_ic_maike_nor);
        if (modelIndex == 0) {
            mIvMp3.setImageResource(R.mipmap.home_ic_music_sel);
        } else if (modelIndex == 1) {
            mIvWav.setImageResource(R.mipmap.home_ic_score_sel);
        } else if (modelIndex == 2) {
            mIvSmart.setImageResource(R.mipmap.home_ic_maike_sel);
        }
    }

    private void updateWifiStatus(boolean online) {
        if (online) {
            mTvWifistatus.setText("WIFI在线");
            mIvWifi.setImageResource(R.mipmap.ic_wifi_online);
            // Online text is opaque white; offline uses alpha 0x66, about 40% opacity.
            mTvWifistatus.setTextColor(0xFFFFFFFF);
        } else {
            mTvWifistatus.setText("WIFI离线");
            mIvWifi.setImageResource(R.mipmap.ic_wifi_unline);
            mTvWifistatus.setTextColor(0x66ffffff);
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_INTERVAL:
                    VoiceTimeUtils ts = VoiceTimeUtils.timeSpanToNow(mRecTimePrev);
                    // 更新时间
                    mRecTimeSum += ts.mDiffSecond;
                    mRecTimePrev = VoiceTimeUtils.getTimeStrFromMillis(ts.mNowTime);
                    ts = VoiceTimeUtils.timeSpanSecond(mRecTimeSum);
                    // 显示时间
                    mTvTime.setText(String.format("%02d:%02d:%02d", ts.mSpanHour,
                            ts.mSpanMinute, ts.mSpanSecond));
                    // Re-posts itself each second until a pause, a stop or onDestroy removes the
                    // message.
                    mHandler.sendEmptyMessageDelayed(MSG_TIME_INTERVAL, 1000);
                    break;
                case MSG_RESET_WAVE:
                    // 更新波形
                    resetWave(PLAYING);
                    // Advances the wave every 10 ms, roughly a hundred redraws a second while
                    // recording.
                    mHandler.sendEmptyMessageDelayed(MSG_RESET_WAVE, 10);
                    break;
                default:
                    break;
            }
        }
    };

    private void resetWave(int state) {
        // Recording draws amplitude 0.5, a pause freezes the current amplitude, and a stop or any
        // other state value flattens it to 0.
        float newAmplitude = 0.0f;
        if (state == PLAYING) {
            newAmplitude = 0.5f;
        } else if (state == PAUSE) {
            newAmplitude = mDrawview.amplitude;
        } else if (state == STOP) {
            newAmplitude = 0.0f;
        }
        // The phase moves on every call whatever the state, so each loop tick shifts the wave.
        mDrawview.phase += mDrawview.phaseShift;
        mDrawview.amplitude = newAmplitude;
        // Request for a redraw.
        mDrawview.invalidate();
    }

}
