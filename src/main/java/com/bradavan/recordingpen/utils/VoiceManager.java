/*
 * Single shared instance that runs the microphone recorder and the media player off one state
 * field, so recording and playback never overlap. Each start or resume records a new part file;
 * stopping merges the parts into one timestamped file, deletes them and reports the length.
 * Playback prepares asynchronously. Two ticker runnables posted on a main-looper handler send
 * progress every TICK milliseconds. The public merge entry also joins WAV files, keeping one
 * header and rewriting its length fields.
 */
package com.bradavan.recordingpen.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 录音(MediaRecorder, AMR 格式)、播放(MediaPlayer)和合并录音文件.
 * 暂停录音时结束当前分段,继续时录新的分段,停止时把分段合并成一个文件.
 */
public class VoiceManager {
    private static final String TAG = "VoiceManager";

    //mDeviceState 的取值
    private static final int STATE_IDLE = 0;
    /**
     * The state values are only compared for equality, so they just need to be distinct.
     */
    private static final int STATE_REC_ING = 220;
    private static final int STATE_REC_PAUSE = 230;
    private static final int STATE_PLAY_ING = 320;
    private static final int STATE_PLAY_PAUSE = 330;

    /**
     * The six-byte AMR magic at the start of every AMR-NB file; merging keeps it only in the first
     * file.
     */
    private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();
    /**
     * Milliseconds between ticker callbacks, so five updates a second.
     */
    private static final int TICK = 200;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile VoiceManager mInstance;

    //当前播放的是否网络音频
    public boolean isOnline;
    /**
     * Each public method branches on this value; stopping and releasing return it to STATE_IDLE.
     */
    public int mDeviceState = STATE_IDLE;
    //正在播放的文件或地址
    public String playFilePath;
    //正在播放的音频时长(秒)
    public long totalTime;

    /**
     * Bound to the main looper, so ticker callbacks reach listeners on the main thread whichever
     * thread posted them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private VoicePlayCallBack mPlayCallBack;
    private VoiceRecordCallBack mRecordCallBack;
    private CombineProgressInterface mCombineInterface;

    /**
     * Non-null from startPlay until releasePlayer; continueOrPausePlay uses null to tell a
     * finished player from one still preparing.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Non-null only while a part is recording; the record ticker stops when it sees null.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Directory and final file name are fixed by startVoiceRecord and reused for every part of
     * that recording.
     */
    private File mRecDir;
    private String mRecName;
    /**
     * Parts in recording order; their order is the order of audio in the merged file.
     */
    private final List<File> mRecParts = new ArrayList<>();
    //已录完分段的总毫秒数, 当前分段的开始时间
    private long mRecMillis;
    private long mPartStart;

    private VoiceManager() {
    }

    /**
     * Double-checked locking: the lock is taken only until the instance exists.
     */
    public static VoiceManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (VoiceManager.class) {
                if (mInstance == null) {
                    mInstance = new VoiceManager();
                }
            }
        }
        return mInstance;
    }

    //目录,不存在时创建
    public static File recAudioDir(String path) {
        // mkdirs also creates missing parents. Its result is not checked, so a failure shows up
        // later when a file in the directory is opened.
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public void setVoicePlayListener(VoicePlayCallBack callBack) {
        mPlayCallBack = callBack;
    }

    public void setVoiceRecordListener(VoiceRecordCallBack callBack) {
        mRecordCallBack = callBack;
    }

    public void setCombineInterface(CombineProgressInterface combineInterface) {
        mCombineInterface = combineInterface;
    }

    // ---------------------------------------------------------------- 录音

    //开始录音, path 为保存的目录, 文件名取当前时间
    public void startVoiceRecord(String path) {
        // A second start while recording or paused is ignored, so the current parts are not reset.
        if (mDeviceState == STATE_REC_ING || mDeviceState == STATE_REC_PAUSE) {
            return;
        }
        if (mDeviceState == STATE_PLAY_ING || mDeviceState == STATE_PLAY_PAUSE) {
            // Playback must end first because both modes share mDeviceState and the audio device.
            stopPlay();
        }
        mRecDir = recAudioDir(path);
        // A second-resolution timestamp gives 14 digits plus ".amr".
        mRecName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + ".amr";
        mRecParts.clear();
        mRecMillis = 0;
        // If the first part cannot start, no callback fires and the state stays as it was.
        if (startPart()) {
            mDeviceState = STATE_REC_ING;
            if (mRecordCallBack != null) {
                mRecordCallBack.recStart(true);
            }
            // post runs the ticker at once; it then reschedules itself until mMediaRecorder
            // becomes null.
            mHandler.post(mRecTicker);
        }
    }

    //录音中则暂停, 暂停中则继续
    public void pauseOrStartVoiceRecord() {
        if (mDeviceState == STATE_REC_ING) {
            // Pausing closes the current part, so its duration is added to mRecMillis and a later
            // resume opens a new file.
            stopPart();
            mHandler.removeCallbacks(mRecTicker);
            mDeviceState = STATE_REC_PAUSE;
            if (mRecordCallBack != null) {
                // Example: mRecMillis of 65400 gives 65 seconds, shown as "00:01:05".
                mRecordCallBack.recPause(timeStr(mRecMillis / 1000));
            }
        } else if (mDeviceState == STATE_REC_PAUSE) {
            // Resuming opens part number mRecParts.size(); if that fails the recording stays
            // paused.
            if (startPart()) {
                mDeviceState = STATE_REC_ING;
                if (mRecordCallBack != null) {
                    mRecordCallBack.recStart(false);
                }
                mHandler.post(mRecTicker);
            }
        }
    }

    //结束录音, 合并分段后回调 recFinish(秒数, 时长, 路径, 文件名)
    public void stopVoiceRecord() {
        if (mDeviceState != STATE_REC_ING && mDeviceState != STATE_REC_PAUSE) {
            return;
        }
        // When paused, the part was already stopped and mMediaRecorder is null, so stopping it
        // again would fail.
        if (mDeviceState == STATE_REC_ING) {
            stopPart();
        }
        mHandler.removeCallbacks(mRecTicker);
        // The state is idle before merging, so a listener that reacts to recFinish can start
        // playing at once.
        mDeviceState = STATE_IDLE;
        File file = new File(mRecDir, mRecName);
        try {
            // progress is false, so the combine listener is not called for the recording's own
            // parts. On failure the error is only logged, and recFinish still reports the path.
            merge(mRecParts, file, false);
        } catch (IOException e) {
            Log.e(TAG, "merge record parts", e);
        }
        // Parts are deleted whether or not the merge succeeded; delete results are ignored.
        for (File part : mRecParts) {
            part.delete();
        }
        mRecParts.clear();
        // Integer division drops milliseconds: 65999 ms gives 65.
        long length = mRecMillis / 1000;
        if (mRecordCallBack != null) {
            mRecordCallBack.recFinish(length, timeStr(length), file.getPath(), file.getName());
        }
    }

    private boolean startPart() {
        // Parts are named like "<name>.amr.part0". The index counts only parts that started, so a
        // failed start reuses its index next time.
        File part = new File(mRecDir, mRecName + ".part" + mRecParts.size());
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this exact order: source, format, encoder, output, prepare,
            // start. Calling them out of order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(part.getPath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start record", e);
            recorder.release();
            return false;
        }
        mMediaRecorder = recorder;
        mRecParts.add(part);
        // elapsedRealtime is monotonic, so changing the wall clock does not skew the measured
        // length.
        mPartStart = SystemClock.elapsedRealtime();
        return true;
    }

    private void stopPart() {
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            //录音太短时 stop 会抛出
            Log.e(TAG, "stop record", e);
        }
        // Release happens even when stop threw, so the native recorder is always freed.
        mMediaRecorder.release();
        mMediaRecorder = null;
        // Example: a part started at 10000 and stopped at 13000 adds 3000 ms.
        mRecMillis += SystemClock.elapsedRealtime() - mPartStart;
    }

    private final Runnable mRecTicker = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the tick loop after a pause or stop.
            if (mMediaRecorder == null) {
                return;
            }
            if (mRecordCallBack != null) {
                // Elapsed total is finished parts plus the running part: 65000 + 2500 ms gives 67
                // seconds.
                long second = (mRecMillis + SystemClock.elapsedRealtime() - mPartStart) / 1000;
                mRecordCallBack.recDoing(second, timeStr(second));
                //音量分贝, 最大约 35
                double ratio = mMediaRecorder.getMaxAmplitude() / 600.0;
                // An amplitude of 6000 gives ratio 10 and grade 20. A ratio of 1 or less gives 0,
                // which keeps the log from going negative.
                mRecordCallBack.recVoiceGrade(ratio > 1 ? (int) (20 * Math.log10(ratio)) : 0);
            }
            mHandler.postDelayed(this, TICK);
        }
    };

    // ---------------------------------------------------------------- 播放

    //播放本地文件或网络地址
    public void startPlay(String path) {
        // Playback is refused while recording or paused, and playRecord tells the listener why.
        if (mDeviceState == STATE_REC_ING || mDeviceState == STATE_REC_PAUSE) {
            //录音中不能播放
            if (mPlayCallBack != null) {
                mPlayCallBack.playRecord();
            }
            return;
        }
        // Any earlier player is freed first and a play state is reset to idle.
        releasePlayer();
        playFilePath = path;
        // Stays 0 until onPrepared sets the real length.
        totalTime = 0;
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Milliseconds are truncated to seconds: 95800 gives 95.
                totalTime = mp.getDuration() / 1000;
                mp.start();
                // The state becomes PLAY_ING only after preparing. Until then it stays idle while
                // mMediaPlayer is already set.
                mDeviceState = STATE_PLAY_ING;
                if (mPlayCallBack != null) {
                    mPlayCallBack.voiceTotalLength(totalTime, timeStr(totalTime));
                    mPlayCallBack.playStart();
                }
                mHandler.post(mPlayTicker);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // playFilePath is kept, so continueOrPausePlay can replay the same file after it
                // finishes.
                releasePlayer();
                if (mPlayCallBack != null) {
                    mPlayCallBack.playFinish();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                releasePlayer();
                if (mPlayCallBack != null) {
                    mPlayCallBack.playFail();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        // The player is stored before setDataSource so releasePlayer in the catch block can free
        // it.
        mMediaPlayer = player;
        try {
            player.setDataSource(path);
            // prepareAsync returns at once; onPrepared or onError fires later, which suits both
            // local paths and URLs.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "play " + path, e);
            releasePlayer();
            if (mPlayCallBack != null) {
                mPlayCallBack.playFail();
            }
        }
    }

    //播放中则暂停, 暂停中则继续, 停止后重新播放上一个文件
    public void continueOrPausePlay() {
        if (mDeviceState == STATE_PLAY_ING) {
            mMediaPlayer.pause();
            mHandler.removeCallbacks(mPlayTicker);
            mDeviceState = STATE_PLAY_PAUSE;
            if (mPlayCallBack != null) {
                mPlayCallBack.playPause();
            }
        } else if (mDeviceState == STATE_PLAY_PAUSE) {
            mMediaPlayer.start();
            mDeviceState = STATE_PLAY_ING;
            if (mPlayCallBack != null) {
                mPlayCallBack.playStart();
            }
            mHandler.post(mPlayTicker);
        } else if (mDeviceState == STATE_IDLE && playFilePath != null && mMediaPlayer == null) {
            startPlay(playFilePath);
        }
    }

    public void stopPlay() {
        // No play callback is sent on a manual stop.
        releasePlayer();
    }

    private void releasePlayer() {
        // The ticker is removed first, so no playDoing arrives after the player is gone.
        mHandler.removeCallbacks(mPlayTicker);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Recording states are left alone, so releasing the player during a recording does not end
        // it.
        if (mDeviceState == STATE_PLAY_ING || mDeviceState == STATE_PLAY_PAUSE) {
            mDeviceState = STATE_IDLE;
        }
    }

    private final Runnable mPlayTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops itself after a pause or release, even if a post was already queued.
            if (mMediaPlayer == null || mDeviceState != STATE_PLAY_ING) {
                return;
            }
            if (mPlayCallBack != null) {
                long second = mMediaPlayer.getCurrentPosition() / 1000;
                mPlayCallBack.playDoing(second, timeStr(second));
            }
            mHandler.postDelayed(this, TICK);
        }
    };

    // ---------------------------------------------------------------- 合并

    /**
     * 把 files 依次合并成 path 目录下的一个新文件, 每合并完一个回调 progress(已合并个数).
     * AMR 去掉后面文件的文件头, WAV 只取后面文件的数据并改写长度, 其他(如 MP3)直接拼接.
     * 失败返回 null.
     */
    public File getOutputVoiceFile(List<File> files, String path) {
        if (files == null || files.isEmpty()) {
            return null;
        }
        // The output suffix comes from the first file: "a.wav" gives ".wav", and a name without a
        // dot gives ".amr".
        String first = files.get(0).getName();
        int dot = first.lastIndexOf('.');
        String suffix = dot >= 0 ? first.substring(dot) : ".amr";
        String name = "combine_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + suffix;
        File out = new File(recAudioDir(path), name);
        try {
            // progress is true, so mCombineInterface gets one call per input file.
            merge(files, out, true);
            return out;
        } catch (IOException e) {
            Log.e(TAG, "combine", e);
            // A partly written output is deleted before returning null.
            out.delete();
            return null;
        }
    }

    /**
     * Files are read one at a time into a single output stream. Each file's format is judged from
     * its first bytes: AMR, WAV or anything else.
     */
    private void merge(List<File> files, File out, boolean progress) throws IOException {
        //WAV 数据块长度所在的位置和数据总长
        long wavSizePos = -1;
        long wavData = 0;
        // An existing file at out is truncated.
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[8192];
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                // A missing file is skipped but still counted in the progress number.
                if (file.exists()) {
                    // Only the first 64 bytes are checked, so a WAV whose data chunk starts later
                    // is copied whole, like an unknown format.
                    byte[] head = readHead(file, 64);
                    long skip = 0;
                    long dataPos = wavDataPos(head);
                    if (startsWith(head, AMR_HEADER)) {
                        // The first AMR keeps its header; later ones skip the 6 header bytes so
                        // the output has one header.
                        skip = i == 0 ? 0 : AMR_HEADER.length;
                    } else if (dataPos > 0) {
                        if (wavSizePos < 0) {
                            // Only the first WAV's header is written out. In a plain 44-byte
                            // header, dataPos is 44 and the size field is at 40.
                            os.write(head, 0, (int) dataPos);
                            wavSizePos = dataPos - 4;
                        }
                        skip = dataPos;
                        // Adds up the audio bytes only, to be written later into the data size
                        // field.
                        wavData += file.length() - dataPos;
                    }
                    InputStream is = new FileInputStream(file);
                    try {
                        is.skip(skip);
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                    } finally {
                        is.close();
                    }
                }
                // Reports how many files have been handled so far, counting from 1.
                if (progress && mCombineInterface != null) {
                    mCombineInterface.progress(i + 1);
                }
            }
        } finally {
            // The stream must be closed before the file is reopened below for patching.
            os.close();
        }
        // The lengths are patched in place. Example: two WAVs, each with a 44-byte header and 1000
        // data bytes, give a 2044-byte file, RIFF size 2036 and data size 2000.
        if (wavSizePos > 0) {
            RandomAccessFile raf = new RandomAccessFile(out, "rw");
            try {
                writeIntLE(raf, 4, raf.length() - 8);
                writeIntLE(raf, wavSizePos, wavData);
            } finally {
                raf.close();
            }
        }
    }

    private static byte[] readHead(File file, int max) throws IOException {
        // The array is never longer than the file, so short files give short heads. The loop copes
        // with reads that return fewer bytes than asked.
        byte[] head = new byte[(int) Math.min(max, file.length())];
        InputStream is = new FileInputStream(file);
        try {
            int off = 0;
            int len;
            while (off < head.length && (len = is.read(head, off, head.length - off)) != -1) {
                off += len;
            }
        } finally {
            is.close();
        }
        return head;
    }

    //WAV 文件 "data" 块数据的开始位置, 不是 WAV 或找不到时返回 -1
    private static long wavDataPos(byte[] head) {
        // A RIFF file has "RIFF" at byte 0 and its type at byte 8; anything else is not WAV.
        if (head.length < 12 || !new String(head, 0, 4).equals("RIFF") || !new String(head, 8, 4).equals("WAVE")) {
            return -1;
        }
        // Chunks start at byte 12, each with a 4-byte id and a 4-byte little-endian size.
        int pos = 12;
        while (pos + 8 <= head.length) {
            int size = (head[pos + 4] & 0xff) | (head[pos + 5] & 0xff) << 8 | (head[pos + 6] & 0xff) << 16 | (head[pos + 7] & 0xff) << 24;
            if (new String(head, pos, 4).equals("data")) {
                return pos + 8;
            }
            // Skips the header and body, plus one pad byte for odd sizes. A "fmt " chunk of 16
            // bytes moves pos from 12 to 36, where "data" gives 44.
            pos += 8 + size + (size & 1);
        }
        return -1;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static void writeIntLE(RandomAccessFile raf, long pos, long value) throws IOException {
        raf.seek(pos);
        // Writes the low 32 bits little-endian: 2036 (0x7F4) becomes F4 07 00 00.
        raf.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    //秒数 -> HH:mm:ss
    private static String timeStr(long second) {
        VoiceTimeUtils ts = VoiceTimeUtils.timeSpanSecond(second);
        // %02d only sets a minimum width, so hours over 99 still print all their digits.
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", ts.mSpanHour, ts.mSpanMinute, ts.mSpanSecond);
    }

    public interface CombineProgressInterface {
        //已合并的文件个数
        void progress(int count);
    }

    /**
     * After preparing, listeners get voiceTotalLength and playStart, then playDoing each tick.
     * Pause and resume send playPause and playStart; the end brings playFinish or playFail.
     */
    public interface VoicePlayCallBack {
        //音频时长(秒)
        void voiceTotalLength(long second, String formatSecond);

        //播放进度(秒)
        void playDoing(long second, String formatSecond);

        void playPause();

        void playStart();

        void playFinish();

        void playFail();

        //录音中, 不能播放
        void playRecord();
    }

    /**
     * A recording sends recStart, then recDoing and recVoiceGrade each tick, recPause on pause and
     * recFinish once the parts are merged.
     */
    public interface VoiceRecordCallBack {
        //已录时长(秒)
        void recDoing(long second, String formatSecond);

        //音量等级
        void recVoiceGrade(int grade);

        //init: 新的录音为 true, 暂停后继续为 false
        void recStart(boolean init);

        void recPause(String formatSecond);

        //录音结束: 时长(秒), 格式化时长, 文件路径, 文件名
        void recFinish(long length, String formatLength, String path, String name);
    }
}
