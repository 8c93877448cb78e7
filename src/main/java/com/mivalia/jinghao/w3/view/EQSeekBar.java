/*
 * A vertical EQ slider that turns a touch's height into a progress from 0 at the bottom to 1 at
 * the top and an even gain from -30 to 0. onTouchEvent maps the touch Y to progress, and
 * onSlideProgress clamps it and hands it to setProgressForEq. That method updates progress, eq and
 * the label, then invalidates so onDraw repaints the track, its filled part, the thumb and, while
 * a finger is down, a value bubble with end labels. The listener hears only of release or cancel,
 * through onSlideStopTouch. barHeight is set only in onDraw, so touch mapping uses the size from
 * the last draw.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mivalia.jinghao.w3.R;

import me.forrest.commonlib.util.DensityUtil;

public class EQSeekBar extends View {
    private Paint pProgress,pBackground;

    private int strokeWidth;
    private float progress;
    float touchY;
    private float padding;
    private int viewWidth,viewHeight;
    private float barHeight;
    private int thumbWidth,thumbHeight;
    private int MaxValue=0,MinValue=-30;
    private OnSlideChangeListener onSlideChangeListener;

    private Paint thumbTexPaint;
    private int barWidth;
    private String text = "-30";
    private float progressH;
    private int eq = -30;
    private Rect rectBg;
    private RectF rectF;
    private Bitmap bitmapThumb;
    private int barBgColor;
    private int barProgressColor;
    private int touchAction=MotionEvent.ACTION_UP;
    private Bitmap bitmapMark;
    private int markWidth;
    private int markHeight;
    private Paint markTexPaint;
    private RectF rectFMark;

    public EQSeekBar(Context context) {
        super(context);
        init();
    }

    public EQSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EQSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setOnSlideChangeListener(OnSlideChangeListener onSlideChangeListener) {
        this.onSlideChangeListener = onSlideChangeListener;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Track length between the padded ends, also read by onTouchEvent to map touches to
        // progress.
        barHeight = viewHeight-(2*padding);
        // The track is centred half a thumb width plus 3 px in from the right edge, so the whole
        // thumb fits in the view and the bubble can sit to its left.
        float x=viewWidth-thumbWidth/2-3,y1=padding,y2=viewHeight-padding;
        canvas.drawLine(x,y1,x,y2,pBackground);
        progressH = barHeight*progress;
        // Progress grows upward from the bottom end: with viewHeight 500, padding 55 and progress
        // 0.5, barHeight is 390 and yProgress is 500 - 55 - 195 = 250.
        float yProgress = viewHeight-padding - progressH;
        canvas.drawLine(x,viewHeight-padding,x,yProgress,pProgress);
        rectF.set(x-thumbWidth/2f,yProgress-thumbHeight/2f,x+thumbWidth/2f,yProgress+thumbHeight/2f);
        canvas.drawBitmap(bitmapThumb,null,rectF,null);
        // Adding half the font height minus its bottom to the centre line puts the text's vertical
        // middle on the thumb's centre.
        Paint.FontMetrics fontMetrics = thumbTexPaint.getFontMetrics();
        float baseline = rectF.centerY() + ((fontMetrics.bottom - fontMetrics.top) / 2f - fontMetrics.bottom);  // 计算baseline
        canvas.drawText(text,rectF.centerX(),baseline,thumbTexPaint);

        // touchAction starts at ACTION_UP, so the bubble and end labels stay
        // hidden until the first touch, and they hide again on release.
        if(touchAction==MotionEvent.ACTION_UP)return;

        // rectF is reused for the bubble, which is why the thumb is drawn first; the bubble's
        // centre sits half a bubble and half a thumb left of the thumb's centre, so its right edge
        // meets the thumb's left edge.
        float markX = rectF.centerX()-markWidth/2f-thumbWidth/2f;
        float markY = rectF.centerY();
        rectF.set(markX-markWidth/2f,markY-markHeight/2f,markX+markWidth/2f,markY+markHeight/2f);
        Paint.FontMetrics fontMetrics2 = markTexPaint.getFontMetrics();
        float baseline2 = ((fontMetrics2.bottom - fontMetrics2.top) / 2f - fontMetrics2.bottom);
        float y = rectF.centerY() + baseline2;
        // The end labels share the bubble's x and are centred on the track's top and bottom ends.
        float startY = padding+baseline2;
        canvas.drawText("0",rectF.centerX(),startY,markTexPaint);
        float endY = viewHeight-padding+baseline2;
        canvas.drawText("-30",rectF.centerX(),endY,markTexPaint);
        canvas.drawBitmap(bitmapMark,null,rectF,null);
        canvas.drawText(text,rectF.centerX(),y,markTexPaint);
    }


    /**
     * Sizes derive from a 10 dp stroke: padding is half the stroke in whole pixels plus 40, so a
     * 30 px stroke gives 15 + 40 = 55, and the thumb is 2.5 strokes square.
     */
    private void init(){
        strokeWidth = DensityUtil.dip2px(getContext(),10);
        padding = strokeWidth/2+40;
        pProgress = new Paint();
        pProgress.setColor(0xFFE22732);
        pProgress.setStrokeWidth(strokeWidth);
        pProgress.setStrokeCap(Paint.Cap.ROUND);
        pProgress.setAntiAlias(true);
        pProgress.setStyle(Paint.Style.STROKE);

        pBackground = new Paint();
        pBackground.setColor(0x80A0AAB8);
        pBackground.setStrokeWidth(strokeWidth);
        pBackground.setStrokeCap(Paint.Cap.ROUND);
        pBackground.setAntiAlias(true);
        pBackground.setStyle(Paint.Style.STROKE);

        bitmapThumb = BitmapFactory.decodeResource(getResources(), R.drawable.pic_eq_thumb);
        thumbWidth = (int) (strokeWidth*2.5f);
        thumbHeight = (int) (strokeWidth*2.5f);

        thumbTexPaint = new Paint();
        thumbTexPaint.setStyle(Paint.Style.FILL);
        thumbTexPaint.setColor(0xFF353636);
        thumbTexPaint.setStrokeWidth(6);
        thumbTexPaint.setAntiAlias(true);
        thumbTexPaint.setTextAlign(Paint.Align.CENTER);
        thumbTexPaint.setTextSize(30);

        bitmapMark = BitmapFactory.decodeResource(getResources(), R.drawable.pic_eq_thumb_mark);
        markWidth = DensityUtil.dip2px(getContext(),40);
        markHeight = DensityUtil.dip2px(getContext(),40);

        markTexPaint = new Paint();
        markTexPaint.setStyle(Paint.Style.FILL);
        markTexPaint.setColor(0xFFE22732);
        markTexPaint.setStrokeWidth(6);
        markTexPaint.setAntiAlias(true);
        markTexPaint.setTextAlign(Paint.Align.CENTER);
        markTexPaint.setTextSize(30);

        rectBg = new Rect();
        rectF = new RectF();
        rectFMark = new RectF();
    }


    public interface OnSlideChangeListener{
        void OnSlideChangeListener(View slideView, int eq);
        void onSlideStopTouch(View slideView, int eq);
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed even while the view is disabled, so it keeps the gesture but changes
        // nothing.
        if (isEnabled()) {
            touchY = event.getY();
            // Touches above the top end pin to 1 and below the bottom end pin to 0; otherwise,
            // with padding 55 and barHeight 390, touchY 152.5 gives (390 - 97.5) / 390 = 0.75.
            if(touchY-padding<0.001f){
                progress = 1.0f;
            }else if(touchY-padding>barHeight){
                progress = 0f;
            }else {
                progress = (barHeight -(touchY-padding))/ barHeight;
            }
            Log.d("xxxx", "action = " + event.getAction());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchAction = MotionEvent.ACTION_DOWN;
                    onSlideProgress(MotionEvent.ACTION_DOWN, progress);
                    break;
                case MotionEvent.ACTION_UP:
                // Cancel is treated as release, so the bubble hides and the listener still gets a
                // final value.
                case MotionEvent.ACTION_CANCEL:
                    touchAction = MotionEvent.ACTION_UP;
                    onSlideProgress(MotionEvent.ACTION_UP, progress);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchAction = MotionEvent.ACTION_MOVE;
                    onSlideProgress(MotionEvent.ACTION_MOVE, progress);
                    break;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     *
     * @param action  0 按下  1 一次触摸完成 2 移动
     * @param progress 0~1
     */
    public void onSlideProgress(int action, float progress) {
        // The method is public, so any value may arrive: values under 0.001, negatives included,
        // become 0, and values over 1 become 1.
        if(progress<0.001f){
            progress = 0f;
        }
        if(progress>1){
            progress = 1;
        }

        switch (action){
            case MotionEvent.ACTION_DOWN:
            {
                setProgressForEq(progress);
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                setProgressForEq(progress);

            }
            break;
            case MotionEvent.ACTION_UP:
            {
                setProgressForEq(progress);
                if (onSlideChangeListener != null) {
                    onSlideChangeListener.onSlideStopTouch(this,eq);
                }
            }
            break;
            default:
                break;
        }

    }

    /**
     * Moves the thumb only: eq and the label text keep their old values, unlike setProgressForEq.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
    public void setProgressForEq(float progress) {
        this.progress = progress;
        // Progress under 0.05 counts as the bottom, and the int cast truncates toward zero; odd
        // results then step down to the next even number, so 0.5 gives -15 and then -16.
        eq = (int) ((progress<0.05f? 0f: progress)*30-30);
        if(eq%2 !=0){
            eq -=1;
        }
        text = String.valueOf(eq);
        invalidate();
    }

    /**
     * 设置EQ值，范围 -30~0
     * @param eq
     */
    public void setEQ(byte eq){
        // Out-of-range bytes are ignored; otherwise eq maps linearly back to progress, so -12
        // gives 18 / 30 = 0.6, which setProgressForEq turns back into -12.
        if(eq<-30||eq>0)return;
        float progress = 30f+eq;
        progress/=30f;
        setProgressForEq(progress);
    }

}
