package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's YAxis: a value axis that can run top to bottom.
 */
public class YAxis extends AxisBase {
    private boolean inverted;

    /** Inverted puts the minimum at the top. */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public boolean isInverted() {
        return inverted;
    }
}
