/*
 * Draws the noise gauge from three bitmaps. The dial image is stretched across the view, the
 * pointer is scaled and placed with its base at the hub and rotated about it, and a small round
 * cap is drawn over the hub. setDegree stores the rotation and requests a redraw.
 */
package com.mivalia.jinghao.w3.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.mivalia.jinghao.w3.R;

import me.forrest.commonlib.util.DensityUtil;

/**
 * @description: 噪声页面的 仪表 指针和转盘
 */
public class DashboardView extends View {
    private float degree;
    private Matrix matrix;
    private Rect rectD, rectR; // dashboard, round 矩形
    private Bitmap bmDashboard, bmRound, bmPointer;
    int dashWidth, dashHeight, roundWidth, roundHeight, pointerWidth, pointerHeight, pointerSpace;
    float scale; // 缩放比例

    public DashboardView(Context context) {
        super(context);
        init();
    }

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DashboardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        bmDashboard = BitmapFactory.decodeResource(getResources(), R.drawable.pic_noise_dashboard);
        bmRound = BitmapFactory.decodeResource(getResources(), R.drawable.pic_noise_round);
        bmPointer = BitmapFactory.decodeResource(getResources(), R.drawable.pic_noise_pointer);
        dashHeight = DensityUtil.dip2px(getContext(), 140);
        dashWidth = DensityUtil.dip2px(getContext(), 280);
        roundWidth = DensityUtil.dip2px(getContext(), 16);
        roundHeight = DensityUtil.dip2px(getContext(), 16);
        pointerWidth = DensityUtil.dip2px(getContext(), 6);
        pointerHeight = DensityUtil.dip2px(getContext(), 100);
        pointerSpace = DensityUtil.dip2px(getContext(), 16);
        // A single factor for both axes sets the pointer's drawn height to 100 dp; its width
        // follows the bitmap's aspect ratio, not pointerWidth.
        scale = pointerHeight / (float) bmPointer.getHeight();
        Log.d("Test", "bmPointer " + bmPointer.getWidth() + " " + bmPointer.getHeight() + " " + pointerHeight);
        rectD = new Rect();
        rectR = new Rect();
        matrix = new Matrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dial fills the view's width and the top 140 dp, and is stretched to fit.
        rectD.set(0, 0, getWidth(), dashHeight);
        canvas.drawBitmap(bmDashboard, null, rectD, null);

        // The 16 dp cap is centered on the hub at (view center x, dashHeight).
        int left = getWidth() / 2 - roundWidth / 2, top = dashHeight - roundHeight / 2;
        float px = getWidth() / 2f;
        // The matrix steps apply in order: scale, then translate, then rotate. The translate puts
        // the pointer's top at dashHeight − 84 dp, so its 100 dp height ends 16 dp below the hub.
        matrix.setScale(scale, scale);
        matrix.postTranslate(getWidth() / 2 - pointerWidth / 2, dashHeight - pointerHeight + pointerSpace);
        // The pivot is the hub at the view's horizontal centre. A positive degree turns clockwise.
        matrix.postRotate(degree, px, dashHeight);
        canvas.drawBitmap(bmPointer, matrix, null);
        rectR.set(left, top, left + roundWidth, top + roundHeight);
        // The cap is drawn last so it covers the pointer's base.
        canvas.drawBitmap(bmRound, null, rectR, null);

    }

    /**
     * degree is in degrees; 0 draws the pointer bitmap unrotated.
     */
    public void setDegree(float degree) {
        this.degree = degree;
        postInvalidate();
    }

    @Override
    protected void finalize() {
        bmDashboard.recycle();
        bmDashboard = null;
        bmRound.recycle();
        bmRound = null;
        bmPointer.recycle();
        bmPointer = null;
    }
}
