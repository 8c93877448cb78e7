package stubs.mic;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the phone's microphone: a shadow of MediaRecorder whose getMaxAmplitude reports
 * the peak of the room's sound while recording. A run sets the room with setRoomDb, in dB as the
 * noise meter shows them (20 * log10(amplitude)). The level is static and stays set until changed.
 */
@Implements(MediaRecorder.class)
public class ShadowMediaRecorderMic extends ShadowMediaRecorder {
    /** A quiet room: amplitude 100, shown as 40 dB. */
    public static final double QUIET_ROOM_DB = 40;
    private static volatile int roomAmplitude = amplitudeOf(QUIET_ROOM_DB);

    /** Sets the room's sound, 0 to about 90.3 dB (amplitude 32767). */
    public static void setRoomDb(double db) {
        roomAmplitude = amplitudeOf(db);
    }

    private static int amplitudeOf(double db) {
        return (int) Math.max(0, Math.min(32767, Math.round(Math.pow(10, db / 20))));
    }

    /** The room's peak while recording, else 0. */
    @Implementation
    protected int getMaxAmplitude() {
        return getState() == STATE_RECORDING ? roomAmplitude : 0;
    }
}
