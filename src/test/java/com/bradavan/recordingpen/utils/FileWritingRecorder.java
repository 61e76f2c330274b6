package com.bradavan.recordingpen.utils;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.bradavan.recordingpen.db.Voice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/**
 * The microphone under Robolectric (install with @Config(shadows = FileWritingRecorder.class)): each recording
 * holds the AMR header and one frame of its own byte (sNext, then sNext + 1, ...); its level is sAmplitude.
 */
@Implements(MediaRecorder.class)
public class FileWritingRecorder extends ShadowMediaRecorder {
    public static final byte[] AMR = "#!AMR\n".getBytes();
    /**
     * Static and shared by every test using this shadow; a test that checks frame bytes resets it
     * first. A byte wraps from 127 to -128.
     */
    public static byte sNext = 1;
    public static int sAmplitude;

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        // Written after super.stop(), so the file is complete once stop returns. With sNext 1 it
        // holds 6 header bytes and 13 bytes of 1, 19 in all.
        write(new File(getOutputPath()), AMR, frame(sNext++));
    }

    @Implementation
    protected int getMaxAmplitude() {
        return sAmplitude;
    }

    /** One AMR frame of 13 bytes of b. */
    public static byte[] frame(int b) {
        byte[] frame = new byte[13];
        Arrays.fill(frame, (byte) b);
        return frame;
    }

    public static void write(File file, byte[]... parts) {
        try (FileOutputStream os = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                os.write(part);
            }
        } catch (IOException e) {
            // An I/O failure fails the test instead of leaving a short file.
            throw new AssertionError(e);
        }
    }

    /** Records for the given seconds through VoiceManager into <ext>/myrecord and keeps it as PhoneRecordActivity does. */
    public static Voice record(int seconds) {
        Voice voice = new Voice();
        VoiceManager vm = VoiceManager.getInstance(RuntimeEnvironment.getApplication());
        vm.setVoiceRecordListener(new VoiceManager.VoiceRecordCallBack() {
            public void recDoing(long second, String s) { }
            public void recVoiceGrade(int grade) { }
            public void recStart(boolean init) { }
            public void recPause(String s) { }
            public void recFinish(long length, String s, String path, String name) {
                // VoiceManager names a recording by its second; these come faster
                File kept = new File(new File(path).getParent(), sNext + "_" + name);
                new File(path).renameTo(kept);
                voice.length = length;
                voice.path = kept.getPath();
                voice.name = kept.getName();
            }
        });
        vm.startVoiceRecord(Environment.getExternalStorageDirectory() + "/myrecord");
        // Advances the main looper clock by the given seconds before stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        vm.stopVoiceRecord();
        voice.time = VoiceTimeUtils.getcurrentDate();
        voice.save();
        return voice;
    }
}
