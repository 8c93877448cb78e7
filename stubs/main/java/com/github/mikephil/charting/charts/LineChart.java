/*
 * Imitates the chart library's LineChart as a plain View whose ranges are worked out on every
 * draw; unlike the library, its touch, drag, scale and grid background setters do nothing.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Stand-in for the chart library's LineChart: draws each data set as a line with a circle and its
 * value at each entry, x labels below the plot through the x axis formatter and six y labels
 * over the left axis range (its fixed minimum and maximum, else the data's), top to bottom when
 * inverted. It draws no grid, no right axis and no circle holes, and takes no touch input.
 */
public class LineChart extends View {
    private static final int Y_LABELS = 6;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final ValueFormatter entryFormatter = new ValueFormatter() {
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private LineData data;
    private float xMin, xMax, yMin, yMax;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /**
     * This only redraws, while the library's version recomputes axis ranges and offsets here.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    private float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float py(float y) {
        float f = (y - yMin) / (yMax - yMin) * content.height();
        return axisLeft.isInverted() ? content.top + f : content.bottom - f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data this stub draws nothing, where the library draws its no-data text.
        if (data == null) {
            return;
        }
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            return;
        }
        if (axisLeft.getAxisMinimum() != null) yMin = axisLeft.getAxisMinimum();
        if (axisLeft.getAxisMaximum() != null) yMax = axisLeft.getAxisMaximum();
        if (xMax == xMin) xMax = xMin + 1;
        if (yMax <= yMin) yMax = yMin + 1;

        float dp = getResources().getDisplayMetrics().density;
        float textSize = 10 * dp;
        paint.setTextSize(textSize);
        String[] yLabels = new String[Y_LABELS];
        float labelWidth = 0;
        for (int i = 0; i < Y_LABELS; i++) {
            yLabels[i] = axisLeft.getValueFormatter().getFormattedValue(yMin + (yMax - yMin) * i / (Y_LABELS - 1));
            labelWidth = Math.max(labelWidth, paint.measureText(yLabels[i]) + 4 * dp);
        }
        float xBand = xAxis.isEnabled() ? textSize + 4 * dp : 0;
        content.set(8 * dp + (axisLeft.isEnabled() ? labelWidth : 0), 8 * dp + textSize,
                getWidth() - 8 * dp, getHeight() - 8 * dp - xBand);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(dp);
        for (int i = 0; i < Y_LABELS; i++) {
            float y = py(yMin + (yMax - yMin) * i / (Y_LABELS - 1));
            if (axisLeft.isEnabled()) {
                paint.setColor(axisLeft.getTextColor());
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(yLabels[i], content.left - 4 * dp, y + textSize / 3, paint);
            }
        }
        int step = Math.max(1, (int) Math.ceil((xMax - xMin) / 10));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int x = (int) Math.ceil(xMin); x <= xMax; x += step) {
            if (xAxis.isEnabled()) {
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x), px(x),
                        content.bottom + 4 * dp + textSize, paint);
            }
        }
        paint.setColor(Color.GRAY);
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }

        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * dp);
            for (int i = 1; i < set.getEntryCount(); i++) {
                Entry a = set.getEntryForIndex(i - 1);
                Entry b = set.getEntryForIndex(i);
                canvas.drawLine(px(a.getX()), py(a.getY()), px(b.getX()), py(b.getY()), paint);
            }
            float radius = set.getCircleRadius() * dp;
            paint.setTextSize(set.getValueTextSize() * dp);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float cx = px(e.getX());
                float cy = py(e.getY());
                paint.setColor(set.getCircleColor(i));
                canvas.drawCircle(cx, cy, radius, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(entryFormatter.getFormattedValue(e.getY()), cx, cy - radius - 2 * dp, paint);
            }
        }
    }
}
