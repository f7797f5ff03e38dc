/*
 * Declares the scale data a chart layer shares: x and y scale value lists and the spacing, in
 * pixels, between scale steps on each axis.
 */
package com.zalnolia.tools.ui.chart;

import java.util.List;

/**
 * @File: Chart.java
 * @see chart components(LPLinePlotLayout, LPBallPlotLayout, LPBackgroundLayout).
 */
public interface Chart {
    List getXScaleValue();

    float getXScalemarginTop();

    float getYScaleMarginTop();

    List getYScaleVaues();

    void setXScaleMarginTop(float xScalemarginTop);

    void setXScaleValues(List xScaleVaues);

    void setYScaleMarginTop(float yScaleMarginTop);

    void setYScaleValues(List yScaleVaues);
}
