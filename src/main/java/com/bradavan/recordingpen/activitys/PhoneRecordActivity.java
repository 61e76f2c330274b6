/*
 * Records audio from the microphone through VoiceManager and, when a recording ends, asks the user
 * whether to keep it. loadData gets the manager and requests the microphone and storage
 * permissions, which sets recordDir and the permission code. initListener then registers callbacks
 * that update the elapsed time, animate the DrawView wave and handle the finished file. The record
 * button starts, pauses or resumes a recording, the stop button ends it, and onDestroy stops any
 * recording still running.
 */
package com.bradavan.recordingpen.activitys;

import android.Manifest;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Voice;
import com.bradavan.recordingpen.utils.FileUtils;
import com.bradavan.recordingpen.utils.VoiceManager;
import com.bradavan.recordingpen.utils.VoiceTimeUtils;
import com.bradavan.recordingpen.views.DrawView;
import com.bradavan.recordingpen.views.SaveDialog;
import com.tbruyelle.rxpermissions.RxPermissions;

public class PhoneRecordActivity extends BaseActivity {


    @BindView(R.id.iv_record)
    ImageView mIvRecord;
    @BindView(R.id.iv_list)
    ImageView mIvList;
    @BindView(R.id.iv_stop)
    ImageView mIvStop;
    @BindView(R.id.rl_control)
    RelativeLayout mRlControl;
    @BindView(R.id.tv_time)
    TextView mTvTime;
    @BindView(R.id.drawview)
    DrawView mDrawview;
    @BindView(R.id.tv_cancel)
    TextView mTvCancel;

    /**
     * Set on the first record tap and cleared on stop; the stop button does nothing while it is
     * false.
     */
    private boolean isRecording = false;    //是否在录音
    private boolean ispause = true;     //是否在暂停
    private boolean isStop = false;

    private VoiceManager mVoiceManager;

    private String recordDir = null;

    /**
     * 0 means allowed, which is also its value before the permission result arrives. 1 means
     * denied but the system may ask again, and 2 means denied with no further prompts. The record
     * button checks it on every tap.
     */
    private int permission;

    /**
     * True when the next record tap must start a new recording rather than pause or resume the
     * current one; stop sets it back to true.
     */
    private boolean isFirst = true;

    @Override
    public int getLayoutId() {
        return R.layout.activity_phone_record;
    }

    @Override
    public void initListener() {
        // mVoiceManager is assigned in loadData and used here without a null check, so loadData
        // must have run first.
        mVoiceManager.setVoiceRecordListener(new VoiceManager.VoiceRecordCallBack() {
            @Override
            public void recDoing(long time, String strTime) {
                Log.e("record", "录音中:" + strTime);
                mTvTime.setText(strTime);

            }

            @Override
            public void recVoiceGrade(int grade) {
                Log.e("record", "录音等级:" + grade);
                // Each level callback advances the phase so the wave scrolls, and scales the level
                // into the wave height: a grade of 25 gives an amplitude of 0.5, and a grade of 50
                // gives 1.0.
                mDrawview.phase += mDrawview.phaseShift;
                mDrawview.amplitude = grade / 50f;
                mDrawview.invalidate();
            }

            @Override
            public void recStart(boolean init) {
                Log.e("record", "录音开始");
            }

            @Override
            public void recPause(String strTime) {
                Log.e("record", "录音暂停");
            }

            @Override
            public void recFinish(final long length, String strLength, String path, final String name) {
                // The dialog's two buttons decide what happens to the recording: keeping it stores
                // a Voice row with its length, name, path and the current date, while cancelling
                // deletes the file at path.
                SaveDialog saveDialog = new SaveDialog(PhoneRecordActivity.this);
                SaveDialog.ClickListener listener = new SaveDialog.ClickListener() {
                    @Override
                    public void sureClick() {
                        Voice voice = new Voice();
                        voice.length = length;
                        voice.name = name;
                        voice.path = path;
                        voice.time = VoiceTimeUtils.getcurrentDate();
                        voice.save();
                    }

                    @Override
                    public void cancelClick() {
                        FileUtils.deleteFile(path);
                     }
                };
                saveDialog.setOnListener(listener);

                // Stopped because the screen is closing: there is no window left to ask in, so the
                // recording is kept as 保存 keeps it.
                if (isFinishing()) {
                    listener.sureClick();
                    return;
                }
                saveDialog.show();
                saveDialog.setName(name);
                Log.e("record", "录音结束:");

            }
        });
    }

    @Override
    public void initView() {
        resetWave();
    }

    @Override
    public void loadData() {
        mVoiceManager = VoiceManager.getInstance(this);
        RxPermissions rxPermissions = new RxPermissions(this);
        // The callback gets one combined result for both permissions; on success, recordings go to
        // the myrecord folder under external storage.
        rxPermissions.request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> {
            if (granted) {//允许
                permission = 0;
                recordDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                recordDir += "/myrecord";


            } else {
                // When access is denied, the code is set from each permission's rationale in turn,
                // so the storage check runs last and its result is the one kept. For example, an
                // audio rationale of true with a storage rationale of false gives 2.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                    permission = 1;
                } else {
                    //用户拒绝了该权限，并且选中『不再询问』
                    permission = 2;
                }

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                    permission = 1;
                } else {
                    //用户拒绝了该权限，并且选中『不再询问』
                    permission = 2;
                }

            }
        });


    }


    @OnClick({R.id.iv_record, R.id.iv_list, R.id.iv_stop, R.id.tv_cancel})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_record:         //录音或者暂停
                if (permission == 1) {
                    ToastUtils.showToast("录音或存储权限拒绝了");
                } else if (permission == 2) {
                    ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                } else {
                    // The flag is flipped before the icon is chosen, so the icon shows the state
                    // after this tap: phone_record while paused, phone_record_stop while
                    // recording.
                    ispause = !ispause;
                    if (ispause) {     //暂停中
                        mIvRecord.setImageResource(R.mipmap.phone_record);
                    } else {
                        mIvRecord.setImageResource(R.mipmap.phone_record_stop);
                    }
                    // The first tap starts a recording into recordDir. Later taps only toggle pause
                    // and resume on the same recording.
                    if (isFirst) {        //第一次录音
                        mVoiceManager.startVoiceRecord(recordDir);
                        isFirst = false;
                        isRecording = true;
                        mIvStop.setImageResource(R.mipmap.record_ic_stop_nor);
                    } else {
                        mVoiceManager.pauseOrStartVoiceRecord();   //暂停或者重新开始
                    }


                }

                break;
            case R.id.tv_cancel:        //取消
                finish();
                break;

            case R.id.iv_list:          //查看录音文件
                start(MyVoiceActivity.class);

                break;
            case R.id.iv_stop:        //停止录音

                // Stopping puts every flag back to its starting value (isFirst true, ispause true,
                // isRecording false), so the next record tap begins a new file. It also flattens
                // the wave and zeroes the time display.
                if (isRecording) {
                    mVoiceManager.stopVoiceRecord();
                    isFirst = true;
                    isStop = !isStop;
                    mIvStop.setImageResource(R.mipmap.record_ic_stop_no);
                    isRecording = false;

                    ispause = true;
                    mIvRecord.setImageResource(R.mipmap.phone_record);

                    resetWave();
                    ToastUtils.showToast("录音完成!");
                    mTvTime.setText("00:00:00");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances the wave phase once and sets its height to zero, so the DrawView draws a flat line;
     * used at start and after each stop.
     */
    private void resetWave() {
        mDrawview.phase += mDrawview.phaseShift;
        mDrawview.amplitude = 0;
        mDrawview.invalidate();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 录音中或暂停中时停止录音
        if (mVoiceManager.mDeviceState == 220 || mVoiceManager.mDeviceState == 230) {
            mVoiceManager.stopVoiceRecord();
        }
        mVoiceManager.setVoiceRecordListener(null);
    }


}
