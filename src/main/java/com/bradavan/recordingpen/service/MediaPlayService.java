/*
 * Plays audio paths from a list through VoiceManager and relays its playback events to one
 * registered StatusInterface. A client binds, gets the service from MyBinder, sets a list with
 * setList and a listener with setStatusInterface, then drives playback with play, last, next and
 * toggle. VoiceManager is obtained and given the callback only in onStartCommand, so the service
 * must also be started before any playback or state method is used. last and next move the shared
 * index inside the list and report its ends through TOTOP, TOBOTTOM or ALLPLAY rather than
 * wrapping.
 */
package com.bradavan.recordingpen.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.bradavan.recordingpen.utils.VoiceManager;
import com.facebook.stetho.common.LogUtil;

import java.util.List;

/**
 * 描述：自动切歌的服务，切歌的时候，通过StatusInterface回调 进行文件列表的选中刷新
 */
public class MediaPlayService extends Service {
    private final IBinder mBinder = new MyBinder();
    private VoiceManager mVoiceManager;

    /**
     * Codes passed to StatusInterface.status: FINISH comes from VoiceManager's playFinish
     * callback, while ALLPLAY is sent by next(true) once the last list item is reached.
     */
    public static final int PAUSE = 0;//暂停
    public static final int START = 1;//开始
    public static final int FINISH = 2;//播放完成
    public static final int FAIL = 3;//播放失败
    public static final int TOTOP = 4;//列表顶部
    public static final int TOBOTTOM = 5;//列表底部
    public static final int ALLPLAY = 6;//播放完成
    public List<String> mList;
    public int index;
    /**
     * sum is copied from mList.size() in setList and not updated afterwards, so last and next
     * bound index by the list size at that time.
     */
    private int sum;

    @Override

    public IBinder onBind(Intent intent) {
        Log.i("TAG", "onBind~~~~~~~~~~~~");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("TAG", "onCreate~~~~~~~~~~");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("TAG", "onUnbind~~~~~~~~~~~~~~~~");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("TAG", "onDestroy~~~~~~~~~~~~~~~~");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TAG", "onStartCommand~~~~~~~~~~~~");
        // The methods below dereference mVoiceManager, so they need at least one start command to
        // have run; each further start attaches the same callback again.
        mVoiceManager = VoiceManager.getInstance(this);
        mVoiceManager.setVoicePlayListener(mVoicePlayCallBack);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Forwards VoiceManager events to the registered listener, turning state changes into the
     * status codes above; with no listener set, events are dropped.
     */
    private VoiceManager.VoicePlayCallBack mVoicePlayCallBack = new VoiceManager.VoicePlayCallBack() {
        @Override
        public void voiceTotalLength(long second, String formatSecond) {
            LogUtil.i("voiceTotalLength:" + second + ",strTime:" + formatSecond);
            if (mStatusInterface != null)
                mStatusInterface.voiceTotalLength(second, formatSecond);
        }

        @Override
        public void playDoing(long second, String formatSecond) {
            if (mStatusInterface != null)
                mStatusInterface.playing(second, formatSecond);
        }

        @Override
        public void playPause() {
            LogUtil.i("playPause");
            if (mStatusInterface != null)
                mStatusInterface.status(PAUSE);
        }

        @Override
        public void playStart() {
            LogUtil.i("playStart");
            if (mStatusInterface != null)
                mStatusInterface.status(START);

        }

        @Override
        public void playFinish() {
            LogUtil.i("playFinish");
            if (mStatusInterface != null)
                mStatusInterface.status(FINISH);

        }

        @Override
        public void playFail() {
            if (mStatusInterface != null)
                mStatusInterface.status(FAIL);
        }

        @Override
        public void playRecord() {
            LogUtil.e("");
        }
    };

    public void play(int index) {
        // index is assigned before the lookup, so an out-of-range index throws from mList.get
        // after index has already changed.
        this.index = index;
        String path = mList.get(index);
        mVoiceManager.startPlay(path);
    }

    public void playOnline(String path) {
        mVoiceManager.startPlay(path);
    }

    public void stop() {
        mVoiceManager.stopPlay();
    }

    public void last() {
        // Does nothing when the list is empty; at the first item it reports TOTOP, otherwise it
        // steps back one, e.g. index 2 of 3 plays item 1.
        if (sum != 0) {
            if (index == 0) {
                if (mStatusInterface != null) {
                    mStatusInterface.status(TOTOP);
                }
            } else {
                index--;
                play(index);
            }
        }

    }

    public void next(boolean isauto) {
        if (sum != 0) {
            // With sum 3 and index 2, next(true) sends ALLPLAY and next(false) sends TOBOTTOM;
            // with index 1 both play item 2.
            if (index == sum - 1) {
                if (isauto) {
                    if (mStatusInterface != null) {
                        mStatusInterface.status(ALLPLAY);
                    }
                } else {
                    if (mStatusInterface != null) {
                        mStatusInterface.status(TOBOTTOM);
                    }
                }
            } else {
                index++;
                play(index);
            }
        }
    }

    public void toggle() {
        mVoiceManager.continueOrPausePlay();
    }

    public void setList(List<String> list) {
        mList = list;
        sum = mList.size();
    }

    /**
     * Only one listener is held: setStatusInterface replaces any previous one, and null stops
     * forwarding.
     */
    StatusInterface mStatusInterface;

    public interface StatusInterface {
        void status(int status);

        void voiceTotalLength(long second, String formatSecond);

        void playing(long second, String formatSecond);
    }

    public class MyBinder extends Binder {
        public String stringToSend = "I'm the test String";

        /**
         * Returns the service instance itself, so clients in the same process call its methods
         * directly.
         */
        public MediaPlayService getService() {
            return MediaPlayService.this;
        }
    }

    public void setStatusInterface(StatusInterface statusInterface) {
        mStatusInterface = statusInterface;
    }

    public void setOnline() {
        // The online flag lives on the VoiceManager, not the service; this and the getters below
        // read or write its fields directly.
        mVoiceManager.isOnline = true;
    }

    public void setlocal() {
        mVoiceManager.isOnline = false;
    }

    public boolean isOnline() {
        return mVoiceManager.isOnline;
    }

    public int getPlayState() {
        return mVoiceManager.mDeviceState;
    }

    public String getplayingPath() {
        return mVoiceManager.playFilePath;
    }

    public long getPlayingSumTime() {
        return mVoiceManager.totalTime;
    }
}
