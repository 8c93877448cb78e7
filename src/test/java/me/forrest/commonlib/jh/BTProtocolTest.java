/*
 * Tests the shared BTProtocol frame format, which is 0xA5, a command, a payload length, the
 * payload and a one-byte sum of command, length and payload. It covers building a volume command,
 * dropping replies whose sum is wrong, turning a mode reply into the shared SceneMode, and mapping
 * test results to EQ bytes by the half-gain rule.
 */
package me.forrest.commonlib.jh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import me.forrest.commonlib.jh.BTProtocol.ModeFileContent;

public class BTProtocolTest {

    @Test
    public void commandFrameCarriesHeaderLengthAndSum() {
        // SceneMode constants are shared objects, so this volume stays set for later uses of
        // OUTDOOR.
        SceneMode.OUTDOOR.setVolume((byte) 11);
        // 0x12 + 2 + 4 + 11 = 0x23
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x12, 2, 4, 11, 0x23},
                BTProtocol.share.buildCMD_CtlVC(SceneMode.OUTDOOR));
    }

    @Test
    public void replyWithWrongSumIsDropped() {
        List<String> feedback = new ArrayList<>();
        BTProtocol.share.ctlFeedbackObservable.subscribe(feedback::add);
        // Sums check as 0x90 + 1 + 0 = 0x91 and 0x92 + 1 + 1 = 0x94; a payload byte of 0 gives
        // true and 1 gives false.
        BTProtocol.share.parse("Earbud-L", new byte[]{(byte) 0xA5, (byte) 0x90, 1, 0, (byte) 0x91});
        BTProtocol.share.parse("Earbud-R", new byte[]{(byte) 0xA5, (byte) 0x92, 1, 1, (byte) 0x94});
        // Its sum should be 0x91, so this frame is dropped and adds no feedback.
        BTProtocol.share.parse("Earbud-R", new byte[]{(byte) 0xA5, (byte) 0x90, 1, 0, 0x00});
        assertEquals(List.of("Earbud-L,true", "Earbud-R,false"), feedback);
    }

    @Test
    public void modeReplyGivesSharedSceneModeWithVolumeNameAndType() {
        List<SceneMode> modes = new ArrayList<>();
        BTProtocol.share.sceneModeObservable.subscribe(modes::add);
        // 0x9F + 2 + 3 + 9 = 0xAD; the payload is md 3, denoise, then volume 9.
        BTProtocol.share.parse("Earbud-R", new byte[]{(byte) 0xA5, (byte) 0x9F, 2, 3, 9, (byte) 0xAD});
        assertSame(SceneMode.DENOISE, modes.get(0));
        assertEquals(9, SceneMode.DENOISE.getVolume());
        assertEquals("Earbud-R", SceneMode.DENOISE.getDeviceName());
        // -97 is the 0x9F command byte read as a signed byte: 159 - 256.
        assertEquals(-97, SceneMode.DENOISE.getType());
    }

    @Test
    public void testResultFollowsHalfGainRule() {
        ModeFileContent file = new ModeFileContent();
        // A negative loss of -10 gives gain 0, not a negative gain.
        ModeFileContent.testResultToEQ(new int[]{-10, 10, 25, 30, 40, 60, 70, 80}, file);
        // gains 0, 5, 12, 15, 20, 30, 30 (capped), 30 dB; EQ = gain rounded down to 2 dB steps
        assertArrayEquals(new byte[]{0, 2, 6, 7, 10, 15, 15, 30, 15},
                new byte[]{file.EQ1, file.EQ2, file.EQ3, file.EQ4, file.EQ5, file.EQ6, file.EQ7, file.EQ8, file.EQ9});
    }
}
