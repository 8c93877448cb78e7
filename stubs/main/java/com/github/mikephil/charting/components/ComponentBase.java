package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stand-in for the chart library's ComponentBase: a chart part that can be switched off.
 */
public abstract class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
