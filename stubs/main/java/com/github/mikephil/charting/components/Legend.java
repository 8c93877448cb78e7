package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's Legend. This chart draws no legend.
 */
public class Legend extends ComponentBase {
}
