package me.forrest.commonlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void missingFileReadsAsNull() {
        assertNull(FileUtil.readTestResultFromFile(app, "none"));
        assertNull(FileUtil.readEQFromFile(app, "none"));
    }

    @Test
    public void noSavedResultsListAsNull() {
        assertNull(FileUtil.getTestResultFilename(app));
        FileUtil.writeTestResultToFile(app, "b", "2");
        FileUtil.writeTestResultToFile(app, "a", "1");
        assertArrayEquals(new String[]{"a", "b"}, FileUtil.getTestResultFilename(app));
    }

    @Test
    public void renameRefusesATakenName() {
        FileUtil.writeEQToFile(app, "a", "1");
        FileUtil.writeEQToFile(app, "b", "2");
        assertFalse(FileUtil.renameEQFilename(app, "a", "b"));
        assertEquals("2", FileUtil.readEQFromFile(app, "b"));
        assertTrue(FileUtil.renameEQFilename(app, "a", "c"));
        assertEquals("1", FileUtil.readEQFromFile(app, "c"));
    }

    @Test
    public void pairedDevicesRoundTripWithoutDuplicates() {
        Set<BLEUtil.BLEDevice> saved = new HashSet<>();
        saved.add(new BLEUtil.BLEDevice("Bud-L", "00:11:22:33:44:01", 2));
        saved.add(new BLEUtil.BLEDevice("Bud 2-L", "00:11:22:33:44:02", 2));
        FileUtil.writePairedDevices(app, "Left", saved);
        Set<BLEUtil.BLEDevice> read = new HashSet<>();
        read.add(new BLEUtil.BLEDevice("Known-L", "00:11:22:33:44:01", 2));
        FileUtil.readPairedDevices(app, "Left", read);
        assertEquals(2, read.size());
        for (BLEUtil.BLEDevice d : read) {
            if (d.mac.endsWith("02")) {
                assertEquals("Bud 2-L", d.deviceName);
                assertEquals(0, d.connectStatus);
            } else {
                assertEquals("Known-L", d.deviceName);
            }
        }
        Set<BLEUtil.BLEDevice> right = new HashSet<>();
        FileUtil.readPairedDevices(app, "Right", right);
        assertTrue(right.isEmpty());
    }

    @Test
    public void localeNeedsUpdateOnlyForTheOtherLanguage() {
        assertFalse(MultiLanguageUtil.getInstance().needUpdateLocale(app, 1));
        assertTrue(MultiLanguageUtil.getInstance().needUpdateLocale(app, 2));
    }
}
