/*
 * Draws in three layers on every invalidate: a grey cap, a stroked outline to the left of it, and
 * a coloured fill. All geometry is derived from the current width and height, so the icon scales
 * with its layout size.
 */
package com.mivalia.jinghao.w3.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Battery icon: an outline with a cap on the right, filled in proportion to the level (0..1),
 * in the colours Home gives the percentage (red below 10 %, orange below 30 %, else green).
 */
public class BatteryView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float battery;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the level and calls invalidate, so the next onDraw repaints the fill.
     */
    public void setBattery(float battery) {
        this.battery = battery;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Stroke is a twelfth of the height, at least 1 px. For example, h = 24 gives a stroke of
        // 2.
        float stroke = Math.max(1f, h / 12f);
        // Cap width is a twelfth of the view width. The outline and the fill both end where the
        // cap begins.
        float cap = w / 12f;
        // Cap.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF999999);
        rect.set(w - cap, h * 0.3f, w, h * 0.7f);
        canvas.drawRect(rect, paint);
        // Outline.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // Inset by half the stroke, because a stroke is centred on the rectangle's edge and would
        // otherwise be clipped.
        rect.set(stroke / 2, stroke / 2, w - cap - stroke / 2, h - stroke / 2);
        canvas.drawRoundRect(rect, stroke, stroke, paint);
        // Level.
        if (battery > 0f) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(battery < 0.1f ? 0xFFE22732 : battery < 0.3f ? 0xFFF06D06 : 0xFF16DC8F);
            float inset = stroke * 1.5f;
            float right = w - cap - inset;
            // Example: w = 48 and h = 24 give stroke 2, cap 4, inset 3 and right 41. A level of
            // 0.5 fills x from 3 to 3 + 38 × 0.5 = 22, in green.
            rect.set(inset, inset, inset + (right - inset) * battery, h - inset);
            canvas.drawRect(rect, paint);
        }
    }
}
