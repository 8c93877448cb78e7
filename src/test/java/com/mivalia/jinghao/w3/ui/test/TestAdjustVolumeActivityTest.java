/*
 * Checks the volume step of the hearing test. The dial's degree field follows the music stream
 * volume on a 0 to 240 scale, and next only moves on to TestEarActivity once an earbud is
 * connected, raising music to its maximum on the way. volumeChanged sends the system's volume
 * broadcast, after which the dial is expected to match the stream.
 */
package com.mivalia.jinghao.w3.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.earbud.Earbud;

public class TestAdjustVolumeActivityTest extends AppTest {

    /** The system's broadcast after a volume change. */
    private void volumeChanged() {
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        run(100);
    }

    @Test
    public void nextNeedsAHeadsetThenRaisesTheMusicToMaximum() {
        TestAdjustVolumeActivity step = start(TestAdjustVolumeActivity.class);
        // Robolectric keeps volumes per AudioManager: use the screen's own
        AudioManager audio = step.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Object dial = step.findViewById(R.id.v_music_volume);
        // The dial angle is volume * 240 / max with integer division. For example, were max 15,
        // volume 5 would give 5 * 240 / 15 = 80.
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 240 / max,
                (int) ReflectionHelpers.getField(dial, "degree"));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        volumeChanged();
        assertEquals(5 * 240 / max, (int) ReflectionHelpers.getField(dial, "degree"));

        // Without a connected earbud, next only shows a toast: the volume stays 5, and even after
        // run(600) no screen starts.
        click(step, R.id.btn_next_step);
        assertEquals(step.getString(R.string.tips_connect_hearset), ShadowToast.getTextOfLatestToast());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        run(600);
        assertNull(shadowOf(step).getNextStartedActivity());

        connect(Earbud.left());
        click(step, R.id.btn_next_step);
        // With an earbud connected, the click sets music to its maximum at once. The dial reaches
        // 240 after the broadcast, and TestEarActivity starts after a further run(500).
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeChanged();
        assertEquals(240, (int) ReflectionHelpers.getField(dial, "degree"));
        run(500);
        assertEquals(TestEarActivity.class.getName(),
                shadowOf(step).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitLeavesTheTest() {
        exitsToMain(start(TestAdjustVolumeActivity.class));
    }
}
