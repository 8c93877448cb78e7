/*
 * Checks that MeasureNoiseUtil releases its MediaRecorder when prepare fails, using a Robolectric
 * shadow whose prepare throws and whose release sets a flag.
 */
package com.mivalia.jinghao.w3.util;

import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import com.mivalia.jinghao.w3.AppTest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

public class MeasureNoiseUtilTest extends AppTest {

    /** A microphone whose recorder cannot be prepared, e.g. while another app holds it. */
    @Implements(MediaRecorder.class)
    public static class BusyMic {
        /**
         * Static, because Robolectric creates the shadow instance itself; it outlives a test, so
         * the test clears it first.
         */
        static boolean released;

        @Implementation
        protected void prepare() throws IOException {
            throw new IOException("busy");
        }

        @Implementation
        protected void release() {
            released = true;
        }
    }

    @Test
    @Config(shadows = BusyMic.class)
    public void aRecorderThatFailsToPrepareIsReleased() {
        BusyMic.released = false;
        new MeasureNoiseUtil(app).startRecord();
        assertTrue(BusyMic.released);
    }
}
