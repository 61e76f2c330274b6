/*
 * Exercises the local database models User, Device, Down, Upload and Voice directly, with no
 * screen involved. Each test saves rows, finds one by its key field, changes it and saves it
 * again, then checks that the change replaced the row instead of adding one. Lookups and lists are
 * checked again after deletes. Robolectric supplies the Android context the database runs in.
 */
package com.bradavan.recordingpen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbTest {

    @Test
    public void userFoundByUidAndUpdatedInPlace() {
        // An unknown uid gives null, not an empty user.
        assertNull(User.getUserById("7"));
        User user = new User();
        user.uid = "7";
        user.token = "t1";
        user.save();
        // LoginActivity: look up, change, save again
        User again = User.getUserById("7");
        again.token = "t2";
        again.nickname = "pen";
        again.sex = 1;
        // Saving the object from the lookup updates its row, so the read that follows sees t2, the
        // nickname and sex 1.
        again.save();
        User read = User.getUserById("7");
        assertEquals("t2", read.token);
        assertEquals("pen", read.nickname);
        assertEquals(1, read.sex);
        // A miss still returns null once another user exists.
        assertNull(User.getUserById("8"));
    }

    @Test
    public void devicesSavedRenamedAndDeletedByMac() {
        Device device = new Device();
        device.mac = "AA:BB";
        device.deviceName = "BM1021";
        device.type = -1;
        device.save();
        Device other = new Device();
        other.mac = "CC:DD";
        other.save();
        Device found = Device.getDeviceByMac("AA:BB");
        found.deviceName = "desk";
        found.save();
        // Still two devices, because re-saving the found one updated it; AA:BB, saved first, is
        // listed first.
        assertEquals(2, Device.getDeviceList().size());
        assertEquals("desk", Device.getDeviceList().get(0).deviceName);
        // The type -1 set before the rename survives it.
        assertEquals(-1, Device.getDeviceList().get(0).type);
        // Only the row with this mac goes, and CC:DD stays.
        Device.deleteDevicesByMac("AA:BB");
        assertNull(Device.getDeviceByMac("AA:BB"));
        assertEquals(1, Device.getDeviceList().size());
    }

    @Test
    public void downloadsMoveFromQueuedToFinished() {
        Down down = new Down();
        down.url = "http://x.com/a.mp3";
        down.name = "a.mp3";
        down.length = 61;
        down.save();
        Down merged = new Down();
        merged.path = "/m/combine.mp3";
        merged.isfinish = true;
        merged.save();
        // The queued download isn't finished, so only the merged file is in the downed list.
        assertTrue(Down.getDownedList().size() == 1);
        // DownManager progress, then success
        Down progress = Down.getDownByUrl("http://x.com/a.mp3");
        progress.current = 10;
        progress.total = 20;
        progress.ispause = true;
        progress.save();
        // The pause flag is stored along with the progress.
        assertTrue(Down.getDownByUrl("http://x.com/a.mp3").ispause);
        // The download can't be found as downed until it has a path and is finished.
        assertNull(Down.getDownedByPath("/d/a.mp3"));
        progress.path = "/d/a.mp3";
        progress.isfinish = true;
        progress.save();
        Down done = Down.getDownedByPath("/d/a.mp3");
        // Fields set while queued (length 61) and during progress (total 20) carry over to the
        // finished row.
        assertEquals(61, done.length);
        assertEquals(20, done.total);
        // Both rows are now finished, and the full list holds the same two.
        assertEquals(2, Down.getDownedList().size());
        assertEquals(2, Down.getDownList().size());
        // a merged file has no url
        Down.getDownByUrl(null).delete();
        done.delete();
        // Once both rows are deleted, nothing is left.
        assertTrue(Down.getDownList().isEmpty());
    }

    @Test
    public void uploadsAndVoicesFoundByPath() {
        Upload upload = new Upload();
        upload.path = "/r/a.amr";
        upload.alumbid = 5;
        upload.save();
        Upload found = Upload.getUploadByPath("/r/a.amr");
        found.current = 100;
        found.isfinish = true;
        found.save();
        // One upload remains after the re-save, with album id 5 and its finished flag set.
        assertEquals(1, Upload.getUploadList().size());
        assertEquals(5, Upload.getUploadList().get(0).alumbid);
        assertTrue(Upload.getUploadList().get(0).isfinish);
        Upload.getUploadByPath("/r/a.amr").delete();
        assertTrue(Upload.getUploadList().isEmpty());

        Voice voice = new Voice();
        voice.path = "/r/b.amr";
        voice.name = "b.amr";
        voice.length = 12;
        voice.save();
        // UpdateNameActivity renames through the path
        Voice renamed = Voice.getVoiceByPath("/r/b.amr");
        renamed.name = "talk.amr";
        renamed.save();
        assertEquals("talk.amr", Voice.getVoiceList().get(0).name);
        // Renaming keeps the length of 12.
        assertEquals(12, Voice.getVoiceList().get(0).length);
        Voice.getVoiceByPath("/r/b.amr").delete();
        assertNull(Voice.getVoiceByPath("/r/b.amr"));
        // The voice list is checked for emptiness through its iterator.
        assertFalse(Voice.getVoiceList().iterator().hasNext());
    }
}
