/*
 * Draws a horizontal slider and prints a step value from -24 to 0, in steps of 4, on the thumb
 * bitmap. onTouchEvent turns a touch into a fraction from 0 to 1 and passes it through
 * onSlideProgress to setProgressForMpo. setProgressForMpo updates progress, text and mpo together
 * and triggers a redraw. onDraw recomputes the bar width from the current size, and onTouchEvent
 * divides by that stored width, so touch mapping relies on a draw at the current size. Listeners
 * are told about moves and about the end of a touch, but not about the initial press.
 */
package com.mivalia.jinghao.w3.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mivalia.jinghao.w3.R;

import me.forrest.commonlib.util.DensityUtil;

public class MPOSeekBar extends View {
    private int viewWidth, viewHeight;//组件宽高
    float touchX;//记录触摸点
    private Paint pProgress, pBackground;//画进度条和背景
    private float progress = 0;//进度0～1
    private int strokeWidth;//画笔大小
    private int barBgColor;
    private int barProgressColor;
    private float barWidth;
    private float progressH;
    private RectF rectF;//画图等使用的矩形块大小
    private Rect rectBg;
    private int thumbHeight, thumbWidth;//按钮size(界面显示大小，不是图片大小)

    private int MaxValue = 0;
    private int MinValue = -24;
    private OnSlideChangeListener onSlideChangeListener;
    private Bitmap bitmapThumb, bitmapMark;
    private Paint thumbTexPaint;//滑动块上文字
    private String text = "-24";
    private Paint markTexPaint;//bar描述文字
    private int markHeight, markWidth;//描述文字size(不是原来图片的size)
    private RectF rectFMark;//描述文字的mark仅仅显示一个感应区
    /**
     * Last computed step, kept in step with text; it starts at -24 to match the initial progress
     * of 0.
     */
    private int mpo = -24;
    private float padding;//左右左边的填充


    public interface OnSlideChangeListener {
        void OnSlideChangeListener(View slideView, int mpo);

        /**
         * Called when a touch ends, for both ACTION_UP and ACTION_CANCEL, with the final step.
         */
        void onSlideStopTouch(View slideView, int mpo);
    }

    public void setOnSlideChangeListener(OnSlideChangeListener onSlideChangeListener) {
        this.onSlideChangeListener = onSlideChangeListener;
    }

    public MPOSeekBar(Context context) {
        super(context);
        init();
    }

    public MPOSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MPOSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        viewWidth = getWidth();
        viewHeight = getHeight();
        // The bar spans the width minus padding on each side; it is refreshed on every draw
        // because onTouchEvent divides by it.
        barWidth = viewWidth - padding * 2;

        canvas.drawLine(padding, viewHeight / 2f, viewWidth - padding, viewHeight / 2f, pBackground);
        progressH = barWidth * progress;
        canvas.drawLine(padding, viewHeight / 2f, progressH + padding, viewHeight / 2f, pProgress);
        //重画滑动按钮
        rectF.set((progressH + padding) - thumbWidth / 2f, viewHeight / 2f - thumbHeight / 2f, progressH + padding + thumbWidth / 2f, viewHeight / 2f + thumbHeight / 2f);
        canvas.drawBitmap(bitmapThumb, null, rectF, null);
        Paint.FontMetrics fontMetrics = thumbTexPaint.getFontMetrics();
        // Baseline that puts the middle of the glyph box, from the top to the bottom font metrics,
        // at the middle of the thumb rect.
        float baseline = (rectF.bottom + rectF.top - fontMetrics.bottom - fontMetrics.top) / 2;
        canvas.drawText(text, rectF.centerX(), baseline, thumbTexPaint);


    }

    private void init() {
        // The bar is 10 dp thick with 30 dp kept free at each side, more than half the 25 dp
        // thumb, so the thumb stays inside the view at either end.
        strokeWidth = DensityUtil.dip2px(getContext(), 10);
        padding = DensityUtil.dip2px(getContext(), 30);
        pProgress = new Paint();
        pProgress.setColor(0xffe22732);
        pProgress.setStrokeWidth(strokeWidth);
        pProgress.setStrokeCap(Paint.Cap.ROUND);
        pProgress.setAntiAlias(true);
        pProgress.setStyle(Paint.Style.STROKE);

        pBackground = new Paint();
        pBackground.setColor(0x80a0aab8);
        pBackground.setStrokeWidth(strokeWidth);
        pBackground.setStrokeCap(Paint.Cap.ROUND);
        pBackground.setAntiAlias(true);
        pBackground.setStyle(Paint.Style.STROKE);
        bitmapThumb = BitmapFactory.decodeResource(getResources(), R.drawable.pic_eq_thumb);
        thumbWidth = (int) (2.5 * strokeWidth);
        thumbHeight = (int) (2.5 * strokeWidth);

        thumbTexPaint = new Paint();
        thumbTexPaint.setStyle(Paint.Style.FILL);//充满
        thumbTexPaint.setColor(0xff353636);
        thumbTexPaint.setStrokeWidth(6);
        thumbTexPaint.setAntiAlias(true);// 设置画笔的锯齿效果
        //文字居中
        thumbTexPaint.setTextAlign(Paint.Align.CENTER);
        // Text size is in pixels, not dp, so the digits do not scale with density the way the bar
        // does.
        thumbTexPaint.setTextSize(30f);

        bitmapMark = BitmapFactory.decodeResource(getResources(), R.drawable.pic_eq_thumb_mark);
        markWidth = DensityUtil.dip2px(getContext(), 40);
        markHeight = DensityUtil.dip2px(getContext(), 40);

        markTexPaint = new Paint();
        markTexPaint.setStyle(Paint.Style.FILL);//充满
        markTexPaint.setColor(0xffe22732);
        markTexPaint.setStrokeWidth(6);
        markTexPaint.setAntiAlias(true);// 设置画笔的锯齿效果
        //文字居中
        markTexPaint.setTextAlign(Paint.Align.CENTER);
        markTexPaint.setTextSize(30f);
        rectBg = new Rect();
        rectF = new RectF();
        rectFMark = new RectF();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled())//按钮不能滑动的时候点击无效
            return true;
        final float x = event.getX();
        touchX = x;
        // Clamp the touch to the bar: left of the padding gives 0, past the right end gives 1,
        // otherwise offset over width; e.g. padding 90 px, bar 300 px, x 240 px gives 0.5.
        if (x - padding < 0.001f) {
            progress = 0f;
        } else if ((x - padding) > barWidth) {
            progress = 1f;
        } else {
            progress = (x - padding) / barWidth;
        }
        // The fraction is stored before the action is checked, but only down, move, up and cancel
        // reach setProgressForMpo, which recomputes the text and redraws.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onSlideProgress(MotionEvent.ACTION_DOWN, progress);
                break;
            case MotionEvent.ACTION_MOVE:
                onSlideProgress(MotionEvent.ACTION_MOVE, progress);
                break;
            case MotionEvent.ACTION_UP:
            // Cancel is reported as an up, so the listener still gets a stop callback when the
            // gesture is taken away.
            case MotionEvent.ACTION_CANCEL:
                onSlideProgress(MotionEvent.ACTION_UP, progress);
                break;
        }
        // Returning true for every event, even when disabled, keeps the rest of the gesture coming
        // to this view.
        return true;
    }

    /**
     * Shared by touch handling and outside callers: values below 0.001 become 0 and values above 1
     * become 1, then the fraction is applied; move and up notify the listener, while down only
     * updates the display.
     */
    public void onSlideProgress(int action, float progress) {
        if (progress < 0.001f) {
            progress = 0;
        }
        if (progress > 1) {
            progress = 1;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                setProgressForMpo(progress);
                break;
            case MotionEvent.ACTION_UP:
                setProgressForMpo(progress);
                if (onSlideChangeListener != null) {
                    onSlideChangeListener.onSlideStopTouch(MPOSeekBar.this, mpo);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressForMpo(progress);
                if (onSlideChangeListener != null) {
                    onSlideChangeListener.OnSlideChangeListener(MPOSeekBar.this, mpo);
                }
                break;
        }
    }

    /**
     * Moves the thumb without recomputing mpo or text, so the number on the thumb keeps its old
     * value.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressForMpo(float progress) {
        this.progress = progress;
        // values below 0.05 snap to the lowest step
        int step = (int) (((progress < 0.05f ? 0 : progress) * 24 - 24 - 2) / 4) * 4;
        // The cast truncates toward zero, so the -2 offset and the /4 then *4 yield multiples of
        // 4: progress 0 gives -26/4 = -6.5 → -6 → -24, progress 0.5 gives -3.5 → -3 → -12,
        // progress 0.9 gives -1.1 → -1 → -4, and progress 1 gives -0.5 → 0.
        text = String.valueOf(step);
        mpo = step;
        invalidate();
    }

    public void setMpo(byte mpo) {
        // Inverse of the step mapping: -24 gives 0, -12 gives 0.5 and 0 gives 1, and each multiple
        // of 4 comes back unchanged, e.g. -8 → 0.667 → -10/4 = -2.5 → -2 → -8.
        float progress = (mpo + 24) / 24f;
        setProgressForMpo(progress);
    }
}
