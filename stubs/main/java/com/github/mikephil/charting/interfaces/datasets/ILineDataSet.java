package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for the chart library's ILineDataSet: what the chart reads to draw one line.
 */
public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    int getCircleColor(int index);

    float getCircleRadius();

    float getLineWidth();

    float getValueTextSize();
}
