/*
 * Draws a DashboardView on a 400 by 300 bitmap at degree 0 and then 90, and reads its private
 * matrix to check that the pointer turns about its hub.
 */
package com.mivalia.jinghao.w3.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.mivalia.jinghao.w3.AppTest;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DashboardViewTest extends AppTest {

    @Test
    public void pointerTurnsAboutTheHubWhenNot280dpWide() {
        Activity screen = start(Activity.class);
        DashboardView view = new DashboardView(screen);
        view.layout(0, 0, 400, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Copied so that the upright matrix is kept even if the view updates its matrix object in
        // place.
        Matrix upright = new Matrix(ReflectionHelpers.<Matrix>getField(view, "matrix"));
        view.setDegree(90);
        view.draw(canvas);
        // The pointer's point at the hub (the face's base, mid-width) stays there when it turns.
        float[] hub = {200, view.dashHeight};
        Matrix back = new Matrix();
        upright.invert(back);
        // The hub is first taken back into the pointer's own coordinates and then sent through the
        // turned matrix; a pivot at the hub returns (200, dashHeight).
        back.mapPoints(hub);
        ReflectionHelpers.<Matrix>getField(view, "matrix").mapPoints(hub);
        assertEquals(200, hub[0], 0.5f);
        assertEquals(view.dashHeight, hub[1], 0.5f);
    }
}
