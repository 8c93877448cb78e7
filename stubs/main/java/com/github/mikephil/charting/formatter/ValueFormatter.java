package com.github.mikephil.charting.formatter;

/**
 * Stand-in for the chart library's ValueFormatter: turns an axis or entry value into its label.
 */
public abstract class ValueFormatter {
    /** By default whole numbers show without decimals. */
    public String getFormattedValue(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }
}
