package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's Description. This chart draws no description text.
 */
public class Description extends ComponentBase {
}
