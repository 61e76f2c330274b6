/*
 * Tests VoiceManager's recording and merging with FileWritingRecorder installed as the
 * MediaRecorder shadow, so each stop of the recorder writes the AMR header plus one 13-byte frame
 * of the next sNext value. The first test records, pauses, resumes and stops, then checks for a
 * single finish callback, the length, and one merged file holding both segments. The second calls
 * getOutputVoiceFile directly on prepared AMR and WAV files to check joining order, progress
 * callbacks and WAV header sizes.
 */
package com.bradavan.recordingpen.utils;

import static com.bradavan.recordingpen.utils.FileWritingRecorder.AMR;
import static com.bradavan.recordingpen.utils.FileWritingRecorder.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.bradavan.recordingpen.utils.FileWritingRecorder.write;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileWritingRecorder.class)
public class VoiceManagerTest {

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            os.write(part, 0, part.length);
        }
        return os.toByteArray();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private final File mDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "myrecord");

    @Test
    public void pausedRecordingIsOneFileHoldingEveryPart() throws IOException {
        // sNext is static and shared across tests, so it is reset here to make the two segments
        // frame(1) and frame(2).
        FileWritingRecorder.sNext = 1;
        VoiceManager vm = VoiceManager.getInstance(RuntimeEnvironment.getApplication());
        List<Object[]> finished = new ArrayList<>();
        vm.setVoiceRecordListener(new VoiceManager.VoiceRecordCallBack() {
            public void recDoing(long second, String s) { }
            public void recVoiceGrade(int grade) { }
            public void recStart(boolean init) { }
            public void recPause(String s) { }
            public void recFinish(long length, String s, String path, String name) {
                finished.add(new Object[]{length, s, path, name});
            }
        });
        vm.startVoiceRecord(mDir.getPath());
        assertEquals(220, vm.mDeviceState);
        // Main-looper time drives the recorded length: 2 seconds before the pause plus 3 after the
        // resume give 5, while the 1 paused second is not counted.
        idle(2);
        vm.pauseOrStartVoiceRecord();
        assertEquals(230, vm.mDeviceState);
        idle(1);
        vm.pauseOrStartVoiceRecord();
        idle(3);
        vm.stopVoiceRecord();

        assertEquals(1, finished.size());
        Object[] rec = finished.get(0);
        assertEquals(5L, rec[0]);
        assertEquals("00:00:05", rec[1]);
        File file = new File((String) rec[2]);
        assertEquals(file.getName(), rec[3]);
        // One AMR header followed by the frames of both segments in recording order, which shows
        // the later segment's header was dropped.
        assertArrayEquals(concat(AMR, frame(1), frame(2)), Files.readAllBytes(file.toPath()));
        // only the merged file is left
        assertEquals(1, mDir.list().length);
        assertFalse(vm.mDeviceState == 220 || vm.mDeviceState == 230);
    }

    @Test
    public void combineJoinsRecordingsInOrderWithProgress() throws IOException {
        mDir.mkdirs();
        File a = new File(mDir, "a.amr");
        File b = new File(mDir, "b.amr");
        write(a, AMR, frame(7));
        write(b, AMR, frame(8), frame(9));
        List<Integer> progress = new ArrayList<>();
        VoiceManager vm = VoiceManager.getInstance(RuntimeEnvironment.getApplication());
        vm.setCombineInterface(progress::add);

        // The list is passed as b then a, so the output order 8, 9, 7 shows the merge follows list
        // order, not file names.
        File out = vm.getOutputVoiceFile(new ArrayList<>(Arrays.asList(b, a)), mDir.getPath());
        assertArrayEquals(concat(AMR, frame(8), frame(9), frame(7)), Files.readAllBytes(out.toPath()));
        // The combine callback gets one call per input file, counting 1 then 2.
        assertEquals(Arrays.asList(1, 2), progress);
        assertEquals(".amr", out.getName().substring(out.getName().lastIndexOf('.')));

        // WAV files: one header, both data parts, sizes rewritten
        File w1 = new File(mDir, "1.wav");
        File w2 = new File(mDir, "2.wav");
        write(w1, wavHeader(4), new byte[]{1, 2, 3, 4});
        write(w2, wavHeader(2), new byte[]{5, 6});
        byte[] wav = Files.readAllBytes(vm.getOutputVoiceFile(Arrays.asList(w1, w2), mDir.getPath()).toPath());
        // One header whose sizes are rewritten for 4 + 2 = 6 data bytes, followed by both data
        // parts in list order.
        assertArrayEquals(concat(wavHeader(6), new byte[]{1, 2, 3, 4, 5, 6}), wav);
    }

    /**
     * Builds a 44-byte little-endian PCM WAV header: RIFF size 36 plus the data size, a 16-byte
     * fmt chunk for mono 16-bit 8000 Hz (byte rate 16000, block align 2), then the data size. For
     * dataSize 6 the RIFF size is 42.
     */
    private static byte[] wavHeader(int dataSize) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        h.put("data".getBytes()).putInt(dataSize);
        return h.array();
    }
}
