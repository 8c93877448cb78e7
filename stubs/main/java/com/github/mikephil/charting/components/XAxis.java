package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's XAxis: labels below the plot.
 */
public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    public void setPosition(XAxisPosition position) {
    }
}
