package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for the chart library's LineDataSet: entries and how their line looks.
 */
public class LineDataSet implements ILineDataSet {
    private List<Entry> values;
    private int color = 0xFF8CEAFF;
    private int circleColor = 0xFF8CEAFF;
    private float circleRadius = 8f;
    private float lineWidth = 2.5f;
    private float valueTextSize = 9f;

    /** The label names the set in a legend, which this chart does not draw. */
    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
    }

    public void setValues(List<Entry> values) {
        this.values = values;
    }

    /** Ranges are worked out when the chart draws, so there is nothing to recompute. */
    public void notifyDataSetChanged() {
    }

    /** Entries carry no icons here, so there is nothing to switch. */
    public void setDrawIcons(boolean enabled) {
    }

    /** Only the line is drawn, never a fill below it. */
    public void setDrawFilled(boolean filled) {
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getCircleColor(int index) {
        return circleColor;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }
}
