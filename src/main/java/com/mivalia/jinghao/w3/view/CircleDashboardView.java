/*
 * Draws a 240° gauge as two round-capped strokes: a grey track and a red progress arc over it,
 * both starting at 150°. setDegree maps a progress value onto that sweep and requests a redraw.
 */
package com.mivalia.jinghao.w3.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import me.forrest.commonlib.util.DensityUtil;

/**
 * @description: 圆弧进度仪表
 */
public class CircleDashboardView extends View {
    private Paint trackPaint;
    private Paint progressPaint;
    private int degree; // 当前度数
    private int strokeWidth; // 线的宽度
    RectF rectF;

    public CircleDashboardView(Context context) {
        super(context);
        init();
    }

    public CircleDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleDashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CircleDashboardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Both arcs are 30 dp thick, converted to pixels.
        strokeWidth = DensityUtil.dip2px(getContext(), 30);
        trackPaint = new Paint();
        trackPaint.setColor(0xFFDFE5EA);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        progressPaint = new Paint();
        progressPaint.setColor(0xFFE22732);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        rectF = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centered on its path, so insetting by half the width keeps the whole stroke
        // inside the view.
        float gap = strokeWidth / 2f;
        rectF.set(gap, gap, getWidth()- gap, getHeight() - gap);
        // Angles start at 3 o'clock and run clockwise, so the arc goes from 150° (lower left) to
        // 390° = 30° (lower right), leaving the gap at the bottom.
        canvas.drawArc(rectF, 150, 240, false, trackPaint);
        canvas.drawArc(rectF, 150, degree, false, progressPaint);
    }

    public void setDegree(int curProgress, int max) {
        // The float cast avoids integer division; for example, 30 of 60 gives 0.5 × 240 = 120°.
        degree = (int) ((float) curProgress / max * 240f);
        // postInvalidate lets this be called from a non-UI thread.
        postInvalidate();
    }

}
