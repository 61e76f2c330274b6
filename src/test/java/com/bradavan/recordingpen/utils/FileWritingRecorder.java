package com.bradavan.recordingpen.utils;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The microphone under Robolectric (install with @Config(shadows = FileWritingRecorder.class)): each recording
 * holds the AMR header and one frame of its own byte (sNext, then sNext + 1, ...); its level is sAmplitude.
 */
@Implements(MediaRecorder.class)
public class FileWritingRecorder extends ShadowMediaRecorder {
    public static final byte[] AMR = "#!AMR\n".getBytes();
    public static byte sNext = 1;
    public static int sAmplitude;

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        try (FileOutputStream os = new FileOutputStream(new File(getOutputPath()))) {
            os.write(AMR);
            os.write(frame(sNext++));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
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
}
