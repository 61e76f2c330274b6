/*
 * Plays a list of audio files through a bound MediaPlayService and mirrors its state on screen.
 * Once storage permission is granted, the list comes from recordings or downloads, or from the
 * list saved in the application when no path is passed. The service is then bound. On connection a
 * status callback drives the play icon, progress bar, time labels and auto-advance, and the
 * service is either handed this list at the chosen position or left playing. The buttons call the
 * service and then read back its index. On destroy the list is stored in the application for the
 * next opening without a path.
 */
package com.bradavan.recordingpen.activitys;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Down;
import com.bradavan.recordingpen.db.Voice;
import com.bradavan.recordingpen.service.MediaPlayService;
import com.bradavan.recordingpen.utils.VoiceTimeUtils;
import com.facebook.stetho.common.LogUtil;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频播放界面
 */

public class MusicPlayActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_filename)
    TextView mTvFilename;
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;
    @BindView(R.id.tv_now)
    TextView mTvNow;
    @BindView(R.id.tv_all)
    TextView mTvAll;
    @BindView(R.id.iv_last)
    ImageView mIvLast;
    @BindView(R.id.iv_play)
    ImageView mIvPlay;
    @BindView(R.id.iv_next)
    ImageView mIvNext;

    /**
     * Null until onServiceConnected, and every button checks it, so taps before the connection do
     * nothing.
     */
    private MediaPlayService mediaPlayService;
    private String path;
    /**
     * Total duration in milliseconds from voiceTotalLength. It is the progress bar maximum and
     * fills the bar at FINISH.
     */
    private int sumLeng;
    /**
     * 0 (also the default when the extra is absent) loads recordings; any other value loads the
     * downloaded list.
     */
    private int type;
    private boolean isPermission = false;
    /**
     * Names shown by setInfo are read from this list at position. With no path passed it is
     * replaced by the application's saved list.
     */
    private List<Voice> mVoices = new ArrayList<>();
    /**
     * Handed to the service with setList. It is built in the same order as mVoices, so a service
     * index also selects the right name.
     */
    private List<String> paths = new ArrayList<>();
    private int position = 0;//点击进来的position
    private boolean isreuse = false;//点击播放时是否需要重新播放

    @Override
    public int getLayoutId() {
        return R.layout.activity_music_play;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void loadData() {
        // The result arrives asynchronously in onPermissionResult, and nothing is loaded or bound
        // until then.
        final RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> onPermissionResult(granted));
    }

    final void onPermissionResult(Boolean isAllow) {
        if (isAllow) {
            // A non-null path picks the starting entry. Null means the screen adopts whatever the
            // service is already playing.
            path = getIntent().getStringExtra("path");
            type = getIntent().getIntExtra("type", 0);
            if (path != null) {
                if (type == 0) {//录音
                    mVoices.addAll(Voice.getVoiceList());
                } else {//已下载列表
                    // Each Down is copied into a new Voice so both sources feed one list type and
                    // setInfo works the same for both.
                    List<Down> list = Down.getDownedList();
                    for (Down down : list) {
                        Voice voice = new Voice();
                        voice.path = down.path;
                        voice.name = down.name;
                        voice.time = down.time;
                        voice.length = down.length;
                        mVoices.add(voice);
                    }
                }
                // position ends on the last entry whose path matches. If nothing matches it stays
                // 0, and setInfo then shows the first entry. With an empty list, setInfo throws.
                for (int i = 0; i < mVoices.size(); i++) {
                    if (path.equals(mVoices.get(i).path)) {
                        position = i;
                    }
                    // Filled in the same loop as the position search, so paths.get(i) and
                    // mVoices.get(i) always describe the same file.
                    paths.add(mVoices.get(i).path);
                }
                setInfo();

            } else {//沿用上次保存的播放列表
                // On this branch paths stays empty here. It is taken from the service in
                // onServiceConnected, where path is still null.
                mVoices = MyApplication.getInstance().mVoices;
            }
            Intent intent = new Intent(MusicPlayActivity.this, MediaPlayService.class);
            bindService(intent, sc, BIND_AUTO_CREATE);
            // Set only after binding starts, so onDestroy unbinds only what was bound. The buttons
            // wait for the service itself, so they do nothing while permission is refused or
            // before the connection arrives.
            isPermission = true;
        } else {
            // True when the user refused but may be asked again. False after the user chose not to
            // be asked again, so the toast points to system settings.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ToastUtils.showToast("播放失败，读写权限拒绝了");
            } else {
                ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
            }
        }
    }

    ServiceConnection sc = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mediaPlayService = ((MediaPlayService.MyBinder) service).getService();
            String recStr = ((MediaPlayService.MyBinder) service).stringToSend;
            Log.i("TAG", "The String is : " + recStr);
            Log.i("TAG", "onServiceConnected : myService ---> " + mediaPlayService);
            mediaPlayService.setStatusInterface(new MediaPlayService.StatusInterface() {
                @Override
                public void status(int status) {
                    if (status == MediaPlayService.START) {//正在播放
                        mIvPlay.setImageResource(R.mipmap.play_ic_stop);
                    } else if (status == MediaPlayService.FINISH) {//播放completion
                        // The last playing callback may leave the bar short of the end. Setting it
                        // to sumLeng and copying the total label shows a full bar, e.g. 59000 of
                        // 60000 becomes 60000.
                        if (mProgressBar.getProgress() != sumLeng) {
                            mProgressBar.setProgress(sumLeng);
                            mTvNow.setText(mTvAll.getText());
                        }
                        mIvPlay.setImageResource(R.mipmap.play_ic_play);
                        // Auto-advance after completion. position is then re-read from the service
                        // index so the title follows the track the service chose.
                        mediaPlayService.next(true);
                        position = mediaPlayService.index;
                        setInfo();
                        LogUtil.e("musicplay:local");
                    } else if (status == MediaPlayService.PAUSE) {//暂停
                        mIvPlay.setImageResource(R.mipmap.play_ic_play);
                    } else if (status == MediaPlayService.FAIL) {

                    } else if (status == MediaPlayService.TOTOP) {//已经是第一首了
                        ToastUtils.showToast(MusicPlayActivity.this,"已经是第一首了");
                    } else if (status == MediaPlayService.TOBOTTOM) {//已经是最后一首了
                        ToastUtils.showToast(MusicPlayActivity.this,"已经是最后一首了");
                    } else if (status == MediaPlayService.ALLPLAY) {
                        // State 6 marks that the next play tap must restart at position instead of
                        // toggling pause.
                        isreuse = true;
                    }

                }

                @Override
                public void voiceTotalLength(long millis, String Timer) {//总音频时长
                    // Both the bar maximum and the playing progress use milliseconds, so progress
                    // / max is the played fraction.
                    sumLeng = (int) millis;
                    mProgressBar.setMax(sumLeng);
                    controlZero(mTvAll, millis);
                }

                @Override
                public void playing(long millis, String Timer) {//正在播放
                    mProgressBar.setProgress((int) millis);
                    controlZero(mTvNow, millis);
                }
            });
            // Opened without a path: path, position and paths are taken from the service so the
            // screen follows what is already playing. paths then refers to the service's own list.
            if (path == null) {
                path = mediaPlayService.getplayingPath();//正在播放列表的path
                position = mediaPlayService.index;
                paths = mediaPlayService.mList;
                setInfo();
            }

            // An online session is never resumed: the service is switched to local, given this
            // list and started at position.
            if (mediaPlayService.isOnline()) {//在线不续
                mediaPlayService.setlocal();
                mediaPlayService.setList(paths);
                mediaPlayService.play(position);
            } else {//离线
                // Only when the service reports state 320 and is on the same path is playback left
                // running. The list and index are refreshed, and the bar maximum and total label
                // come from the stored entry length. Any other state or path restarts play at
                // position.
                if (mediaPlayService.getPlayState() == 320) {
                    if (mediaPlayService.getplayingPath().equals(path)) {
                        mediaPlayService.setList(paths);
                        mediaPlayService.index = position;
                        mProgressBar.setMax((int) mVoices.get(position).length);
                        controlZero(mTvAll, mVoices.get(position).length);
                        mIvPlay.setImageResource(R.mipmap.play_ic_stop);
                    } else {
                        mediaPlayService.setList(paths);
                        mediaPlayService.play(position);
                    }
                } else {
                    mediaPlayService.setList(paths);
                    mediaPlayService.play(position);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing sc makes onDestroy skip unbindService after the service has gone away.
            sc = null;
            Log.i("TAG", "onServiceDisconnected : ServiceConnection --->" + sc);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saved so a later opening without a path can show names for the service's current list.
        MyApplication.getInstance().mVoices = mVoices;
        // isPermission is true only when bindService was called, so a refused permission never
        // reaches unbindService.
        if (isPermission && sc != null) {
            unbindService(sc);
        }
    }

    /**
     * 显示当前播放的文件名
     */
    private void setInfo() {
        // position must be a valid index into mVoices. An empty list or a stale index throws here.
        String name = mVoices.get(position).name;
        mTvFilename.setText(name);
    }

    /**
     * Previous and next ask the service to move, then copy its index into position so the title
     * matches. Play either restarts at position after an ALLPLAY status or toggles pause and play.
     */
    @OnClick({R.id.iv_back, R.id.iv_last, R.id.iv_play, R.id.iv_next})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_last://上一曲
                if (mediaPlayService != null) {
                    mediaPlayService.last();
                    position = mediaPlayService.index;
                    setInfo();
                }
                break;
            case R.id.iv_play://播放
                if (mediaPlayService != null) {
                    if (isreuse) {
                        // Cleared before playing so only the first tap after ALLPLAY restarts;
                        // later taps toggle again.
                        isreuse = false;
                        mediaPlayService.play(position);
                    } else {
                        mediaPlayService.toggle();
                    }
                }
                break;
            case R.id.iv_next://下一曲
                if (mediaPlayService != null) {
                    mediaPlayService.next(false);
                    position = mediaPlayService.index;
                    setInfo();
                }
                break;
        }
    }


    /**
     * 小于10的分、秒前面补0:如：2:00 12:00
     *
     * @param textView 控件
     * @param msec     时长
     */
    private void controlZero(TextView textView, long msec) {

        // Builds h:mm:ss when there are hours, otherwise m:ss with unpadded minutes. Hour 1,
        // minute 5, second 3 gives 1:05:03; minute 2, second 0 gives 2:00; minute 0, second 7
        // gives 0:07.
        VoiceTimeUtils timeSpanSecond = VoiceTimeUtils.timeSpanSecond(msec);
        StringBuilder builder = new StringBuilder();
        if (timeSpanSecond.mSpanHour > 0) {
            builder.append(timeSpanSecond.mSpanHour + ":");
            if (timeSpanSecond.mSpanMinute == 0) {
                builder.append("00:");
            } else if (timeSpanSecond.mSpanMinute < 10) {
                builder.append("0" + timeSpanSecond.mSpanMinute + ":");
            } else {//分钟数目
                builder.append(timeSpanSecond.mSpanMinute + ":");
            }
        } else {
            if (timeSpanSecond.mSpanMinute == 0) {
                builder.append("0:");
            } else {
                builder.append(timeSpanSecond.mSpanMinute + ":");
            }
        }
        if (timeSpanSecond.mSpanSecond == 0) {
            builder.append("00");
        } else if (timeSpanSecond.mSpanSecond < 10) {
            builder.append("0" + timeSpanSecond.mSpanSecond);
        } else {
            builder.append(timeSpanSecond.mSpanSecond);
        }

        textView.setText(builder.toString());
    }
}
