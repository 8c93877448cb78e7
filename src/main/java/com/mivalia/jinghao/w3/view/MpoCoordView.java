/*
 * Draws an input/output graph: two axes with arrowheads and text labels, and a polyline through
 * the nine grid points held in coords. setMpo rewrites those points from a step value and requests
 * a redraw. The new points climb along a diagonal up to a knee and stay level after it. onDraw
 * turns the grid units into pixels with a unit derived from the current width, so the curve scales
 * with the view.
 */
package com.mivalia.jinghao.w3.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.mivalia.jinghao.w3.R;

import me.forrest.commonlib.util.DensityUtil;

public class MpoCoordView extends View {
    private int viewWidth;
    private int viewHeight;
    private Paint pAxis;
    private Paint pCoords;
    private Paint pText;
    private float unit;
    private float padding;
    /**
     * Nine (x, y) points in grid units; until setMpo runs, y rises from 1 to 5 and stays at 5 from
     * x = 4 on.
     */
    private float[][] coords = new float[][]{{0,1},{1,2},{2,3},{3,4},{4,5},{5,5},{6,5},{7,5},{8,5}};
    private Path path;
    private Path curvePath;
    public MpoCoordView(Context context) {
        super(context);
        init();
    }

    public MpoCoordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MpoCoordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MpoCoordView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        viewWidth = getWidth();
        viewHeight = getHeight();
        // One grid unit is a ninth of the width left after the padding, so x from 0 to 8 spans
        // eight units right of the axis start; y uses the same unit.
        unit = (viewWidth -padding)/9;
        canvas.drawLine(padding,viewHeight-padding,viewWidth-padding,viewHeight-padding,pAxis);
        // Arrowhead at the right end of the x axis: a triangle 20 px tall whose tip sits 15 px
        // past the axis end.
        path.moveTo(viewWidth-padding,viewHeight-padding - 10);
        path.lineTo(viewWidth-padding,viewHeight-padding + 10);
        path.lineTo(viewWidth-padding+10+5,viewHeight-padding);
        path.close();
        canvas.drawPath(path,pAxis);
        canvas.drawLine(padding,viewHeight-padding,padding,padding,pAxis);
        path.reset();
        path.moveTo(padding-10,padding);
        path.lineTo(padding+10,padding);
        path.lineTo(padding,padding-10-5);
        path.close();
        canvas.drawPath(path,pAxis);
        Paint.FontMetrics fontMetrics = pText.getFontMetrics();
        // Offset from a centre line to the baseline, so "Input" is centred vertically on
        // viewHeight - 50, while "Output" uses 50 directly as its baseline.
        float baseline = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        canvas.drawText("Input", viewWidth-80, viewHeight - 50+baseline, pText);
        canvas.drawText("Output", padding, 50, pText);

        // curvePath is cleared on each draw so the curve does not pile up across frames.
        curvePath.reset();

        // Each point maps to padding + x * unit across and to unit * y above the x axis at
        // viewHeight - padding, since canvas y grows downward.
        curvePath.moveTo(coords[0][0]*unit+padding,viewHeight-padding-coords[0][1]*unit);
        curvePath.lineTo(coords[1][0]*unit+padding,viewHeight-padding-coords[1][1]*unit);
        curvePath.lineTo(coords[2][0]*unit+padding,viewHeight-padding-coords[2][1]*unit);
        curvePath.lineTo(coords[3][0]*unit+padding,viewHeight-padding-coords[3][1]*unit);
        curvePath.lineTo(coords[4][0]*unit+padding,viewHeight-padding-coords[4][1]*unit);
        curvePath.lineTo(coords[5][0]*unit+padding,viewHeight-padding-coords[5][1]*unit);
        curvePath.lineTo(coords[6][0]*unit+padding,viewHeight-padding-coords[6][1]*unit);
        curvePath.lineTo(coords[7][0]*unit+padding,viewHeight-padding-coords[7][1]*unit);
        curvePath.lineTo(coords[8][0]*unit+padding,viewHeight-padding-coords[8][1]*unit);
        canvas.drawPath(curvePath,pCoords);
    }

    private void init(){
        padding = DensityUtil.dip2px(getContext(), 35);

        pAxis = new Paint();
        pAxis.setColor(0xffe22732);
        pAxis.setStrokeWidth(DensityUtil.dip2px(getContext(), 2));
        pAxis.setStrokeCap(Paint.Cap.ROUND);
        pAxis.setAntiAlias(true);
        pAxis.setStyle(Paint.Style.FILL_AND_STROKE);

        pCoords= new Paint();
        pCoords.setColor(0xffe22732);
        pCoords.setStrokeWidth(DensityUtil.dip2px(getContext(), 2));
        pCoords.setStrokeCap(Paint.Cap.SQUARE);
        pCoords.setAntiAlias(true);
        pCoords.setStyle(Paint.Style.STROKE);

        pText = new Paint();
        pText.setStyle(Paint.Style.FILL);//充满
        pText.setColor(getResources().getColor(R.color.text_nor));
        pText.setStrokeWidth(6);
        pText.setAntiAlias(true);// 设置画笔的锯齿效果
        //文字居中
        pText.setTextAlign(Paint.Align.CENTER);
        pText.setTextSize(50f);

        path = new Path();
        curvePath = new Path();
    }

    public void setMpo(int mpo) {
        // Knee index from the step, using integer division: -24 gives 1, -12 gives 4 and 0 gives
        // 7, and -10 also gives 4 because 14 / 4 truncates to 3.
        int x = (mpo + 24)/4 + 1;
        for(int i=0;i<=8;i++){
            // Before the knee k, each point sits at y = i + 0.5; from k on, y stays at k + 0.5;
            // e.g. k = 4 gives 0.5, 1.5, 2.5, 3.5, then 4.5 up to index 8.
            if(i >= x){
                coords[i][0] = i;
                coords[i][1] = x + 0.5f;
            }else {
                coords[i][0] = i;
                coords[i][1] = i + 0.5f;
            }
        }
        invalidate();
    }
}
