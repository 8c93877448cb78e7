package com.mivalia.jinghao.w3.ui.enhance;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.mivalia.jinghao.w3.AppTest;

import java.lang.reflect.Field;


/** Base of the enhancement screens' tests: slider drags, the sliders' state. */
public abstract class EnhanceScreenTest extends AppTest {

    /** Drags the slider to (x, y) and lets go: down, move, up. */
    protected void drag(Activity activity, int id, float x, float y) {
        drag(activity, id, x, y, MotionEvent.ACTION_UP);
    }

    /** Down, move, then the given last action (up or cancel). */
    protected void drag(Activity activity, int id, float x, float y, int lastAction) {
        View view = activity.findViewById(id);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, lastAction}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        run(200);
    }

    /** A private field of a view, for what a custom view draws (EQSeekBar.eq, MPOSeekBar.mpo, MpoCoordView.coords). */
    protected static Object field(Activity activity, int id, String name) {
        try {
            View view = activity.findViewById(id);
            Field f = view.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static byte[] file(int... bytes) {
        byte[] b = new byte[13];
        for (int i = 0; i < bytes.length; i++) b[i] = (byte) bytes[i];
        return b;
    }
}
