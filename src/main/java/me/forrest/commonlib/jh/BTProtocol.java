package me.forrest.commonlib.jh;

import java.util.Arrays;

import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * The earbud protocol (shared/PROTOCOL.md): frames A5 | cmd | len | payload | sum, built here for
 * the commands, and the earbuds' replies parsed here into the observables the screens follow.
 */
public class BTProtocol {
    public static final BTProtocol share = new BTProtocol();

    /** Mode and volume read back (0x91) or changed on an earbud (0x9F). */
    public final PublishSubject<SceneMode> sceneModeObservable = PublishSubject.create();
    /** "name,true" or "name,false" for a mode switch (0x90) or a volume set (0x92). */
    public final PublishSubject<String> ctlFeedbackObservable = PublishSubject.create();
    /** A mode file read (0x93). */
    public final PublishSubject<ModeFileContent> modeFileContentObservable = PublishSubject.create();
    /** "name,true" or "name,false" for a mode file written (0x94). */
    public final PublishSubject<String> writeFeedbackObservable = PublishSubject.create();

    private BTProtocol() {
    }

    public byte[] buildCMD_CtlMode(SceneMode mode) {
        return frame(0x10, mode.getMd());
    }

    /** md 0xFF reads the current mode. */
    public byte[] buildCMD_ReadModeVolume(byte md) {
        return frame(0x11, md);
    }

    public byte[] buildCMD_CtlVC(SceneMode mode) {
        return frame(0x12, mode.getMd(), mode.getVolume());
    }

    public byte[] buildCMD_ReadModeFile(SceneMode mode) {
        return frame(0x13, mode.getMd());
    }

    public byte[] buildCMD_WriteModeFile(ModeFileContent content, SceneMode mode) {
        byte[] payload = new byte[ModeFileContent.SIZE + 1];
        payload[0] = mode.getMd();
        System.arraycopy(content.toBytes(), 0, payload, 1, ModeFileContent.SIZE);
        return frame(0x14, payload);
    }

    static byte[] frame(int cmd, byte... payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) cmd;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 1] = sum(frame);
        return frame;
    }

    /** Low byte of cmd + len + payload. */
    private static byte sum(byte[] frame) {
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) sum += frame[i];
        return (byte) sum;
    }

    /** Parses a notification from the earbud deviceName; a frame with a wrong header, length or sum is dropped. */
    public void parse(String deviceName, byte[] frame) {
        int len = frame == null ? -1 : frame.length - 4;
        if (len < 1 || frame[0] != (byte) 0xA5 || (frame[2] & 0xFF) != len || sum(frame) != frame[len + 3]) {
            return;
        }
        switch (frame[1] & 0xFF) {
            case 0x90:
            case 0x92:
                ctlFeedbackObservable.onNext(deviceName + "," + (frame[3] == 0));
                break;
            case 0x94:
                writeFeedbackObservable.onNext(deviceName + "," + (frame[3] == 0));
                break;
            case 0x91:
            case 0x9F:
                if (len < 2) return;
                SceneMode mode = SceneMode.of(frame[3]);
                mode.setVolume(frame[4]);
                mode.deviceName = deviceName;
                mode.type = frame[1];
                sceneModeObservable.onNext(mode);
                break;
            case 0x93:
                if (len < ModeFileContent.SIZE + 1) return;
                ModeFileContent content = ModeFileContent.of(frame, 4);
                content.mode = SceneMode.of(frame[3]);
                content.mode.deviceName = deviceName;
                modeFileContentObservable.onNext(content);
                break;
        }
    }

    /** A mode file: EQ1..EQ9 (250 Hz .. 4 kHz, EQ8 = EQ7 + EQ9), MPO, NR, Expan, PG, 13 bytes in this order. */
    public static class ModeFileContent {
        static final int SIZE = 13;
        public byte EQ1, EQ2, EQ3, EQ4, EQ5, EQ6, EQ7, EQ8, EQ9;
        public byte MPO, NR, Expan, PG;
        /** The mode the file was read from, with the earbud's name. */
        public SceneMode mode;

        /** The factory defaults: every byte 0. */
        public ModeFileContent() {
        }

        /** Slider -30..0 dB to an EQ byte 0..15. */
        public static byte value2eq(byte value) {
            return (byte) ((value + 30) / 2);
        }

        public static byte EQ2Value(byte eq) {
            return (byte) (eq * 2 - 30);
        }

        /** Slider -24..0 dB (steps of 4) to an MPO byte 0..6. */
        public static byte value2MPO(int value) {
            return (byte) ((value + 24) / 4);
        }

        public static int MPO2Value(byte mpo) {
            return mpo * 4 - 24;
        }

        /**
         * Half-gain rule: result holds the thresholds (dB) at 250, 500, 1k, 1.5k, 2k, 2.5k, 3k and
         * 4k Hz; each band gets half its threshold, capped to 0..30 dB, into EQ1..EQ7 and EQ9.
         */
        public static void testResultToEQ(int[] result, ModeFileContent file) {
            byte[] eq = new byte[8];
            for (int i = 0; i < eq.length; i++) {
                int gain = Math.max(0, Math.min(30, result[i] / 2));
                eq[i] = value2eq((byte) (Math.floorDiv(gain - 30, 2) * 2));
            }
            file.EQ1 = eq[0];
            file.EQ2 = eq[1];
            file.EQ3 = eq[2];
            file.EQ4 = eq[3];
            file.EQ5 = eq[4];
            file.EQ6 = eq[5];
            file.EQ7 = eq[6];
            file.EQ9 = eq[7];
            file.EQ8 = (byte) (file.EQ7 + file.EQ9);
        }

        /** PG becomes the mode's ordinal; null leaves it as it is. */
        public void directionalMode_to_PG(DirectionalMode mode) {
            if (mode != null) PG = (byte) mode.ordinal();
        }

        byte[] toBytes() {
            return new byte[]{EQ1, EQ2, EQ3, EQ4, EQ5, EQ6, EQ7, EQ8, EQ9, MPO, NR, Expan, PG};
        }

        static ModeFileContent of(byte[] b, int off) {
            ModeFileContent c = new ModeFileContent();
            c.EQ1 = b[off];
            c.EQ2 = b[off + 1];
            c.EQ3 = b[off + 2];
            c.EQ4 = b[off + 3];
            c.EQ5 = b[off + 4];
            c.EQ6 = b[off + 5];
            c.EQ7 = b[off + 6];
            c.EQ8 = b[off + 7];
            c.EQ9 = b[off + 8];
            c.MPO = b[off + 9];
            c.NR = b[off + 10];
            c.Expan = b[off + 11];
            c.PG = b[off + 12];
            return c;
        }

        @Override
        public String toString() {
            return "ModeFileContent{EQ1..EQ9,MPO,NR,Expan,PG=" + Arrays.toString(toBytes())
                    + ", mode=" + mode + '}';
        }
    }

    public enum DirectionalMode {
        normal, TV, meeting, face_to_face
    }

    public enum SceneNR {
        off(0), street(1), restaurant(2), home(3);

        public final int rawValue;

        SceneNR(int rawValue) {
            this.rawValue = rawValue;
        }

        /** The scene of an NR byte; anything unknown is off. */
        public static SceneNR scene(byte raw) {
            for (SceneNR nr : values()) {
                if (nr.rawValue == raw) return nr;
            }
            return off;
        }
    }
}
