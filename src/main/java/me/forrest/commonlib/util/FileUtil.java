package me.forrest.commonlib.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Files in the app's private storage: paired devices, test results and EQ settings,
 * each kind in its own folder under getFilesDir().
 */
public class FileUtil {

    private static final String DIR_PAIRED = "PairedDevices";
    private static final String DIR_TEST_RESULT = "TestResult";
    private static final String DIR_EQ = "EQ";

    // region paired devices

    /** Saves the set as lines of "mac,name" in the file of that side ("Left" or "Right"). */
    public static void writePairedDevices(Context context, String side, Set<BLEUtil.BLEDevice> devices) {
        StringBuilder sb = new StringBuilder();
        for (BLEUtil.BLEDevice device : devices) {
            sb.append(device.mac).append(',').append(device.deviceName).append('\n');
        }
        write(file(context, DIR_PAIRED, side), sb.toString());
    }

    /** Adds the devices saved for that side (status 0) to the set, skipping macs it already holds. */
    public static void readPairedDevices(Context context, String side, Set<BLEUtil.BLEDevice> devices) {
        String content = read(file(context, DIR_PAIRED, side));
        if (content == null) return;
        for (String line : content.split("\n")) {
            String[] s = line.split(",", 2);
            // BLEDevice is equal by mac, so a device the set already holds is kept as it is.
            if (s.length == 2) devices.add(new BLEUtil.BLEDevice(s[1], s[0], 0));
        }
    }

    // endregion

    // region test results

    /** Returns the file's path, or null when it could not be written. */
    public static String writeTestResultToFile(Context context, String filename, String content) {
        return write(file(context, DIR_TEST_RESULT, filename), content);
    }

    /** The file's text, or null when it is missing. */
    public static String readTestResultFromFile(Context context, String filename) {
        return read(file(context, DIR_TEST_RESULT, filename));
    }

    /** Saved names in name order, or null when there are none. */
    public static String[] getTestResultFilename(Context context) {
        return list(context, DIR_TEST_RESULT);
    }

    /** False when the old file is missing or the new name is taken. */
    public static boolean renameTRFilename(Context context, String oldName, String newName) {
        return rename(context, DIR_TEST_RESULT, oldName, newName);
    }

    public static boolean deleteTestResultFilename(Context context, String filename) {
        return file(context, DIR_TEST_RESULT, filename).delete();
    }

    // endregion

    // region EQ

    public static String writeEQToFile(Context context, String filename, String content) {
        return write(file(context, DIR_EQ, filename), content);
    }

    public static String readEQFromFile(Context context, String filename) {
        return read(file(context, DIR_EQ, filename));
    }

    public static String[] getEQFilename(Context context) {
        return list(context, DIR_EQ);
    }

    public static boolean renameEQFilename(Context context, String oldName, String newName) {
        return rename(context, DIR_EQ, oldName, newName);
    }

    public static boolean deleteEQFilename(Context context, String filename) {
        return file(context, DIR_EQ, filename).delete();
    }

    // endregion

    /** The current time as a name, e.g. "20240131_142501". */
    public static String getDateTimeString() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** The file of that name in the folder. */
    private static File file(Context context, String dir, String name) {
        return new File(new File(context.getFilesDir(), dir), name);
    }

    private static String write(File f, String content) {
        File dir = f.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return f.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    private static String read(File f) {
        if (!f.isFile()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static String[] list(Context context, String dir) {
        String[] names = new File(context.getFilesDir(), dir).list();
        if (names == null || names.length == 0) return null;
        Arrays.sort(names);
        return names;
    }

    private static boolean rename(Context context, String dir, String oldName, String newName) {
        File from = file(context, dir, oldName);
        File to = file(context, dir, newName);
        return from.isFile() && !to.exists() && from.renameTo(to);
    }
}
