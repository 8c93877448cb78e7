package com.mivalia.jinghao.w3.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AudioHelperTest {

    @Test
    public void toneHasTheFrequencyAskedOnItsSide() {
        AudioHelper helper = new AudioHelper();
        ReflectionHelpers.callInstanceMethod(helper, "genPCM", ClassParameter.from(int.class, 1000),
                ClassParameter.from(int.class, 1000), ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, 48000), ClassParameter.from(String.class, "right"));
        short[] buffer = ReflectionHelpers.getField(helper, "buffer");
        // 1000 Hz at 48 kHz: a quarter period is 12 frames, a half period 24; frame f is at 2f (left), 2f + 1 (right).
        assertEquals(1000, buffer[2 * 12 + 1]);
        assertEquals(0, buffer[2 * 24 + 1]);
        assertEquals(0, buffer[2 * 12]);
    }
}
