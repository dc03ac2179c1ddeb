/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/** How a chart model is drawn: as points (the default), as bars or as lines. */
public class ChartStyle {

    private final Color color;
    private Color lineColor;
    private Stroke lineStroke = new BasicStroke(1f);
    private int barWidth = 10;
    private boolean barsVisible;
    private boolean linesVisible;
    private boolean pointsVisible = true;

    public ChartStyle() {
        this(Color.BLACK);
    }

    public ChartStyle(Color color) {
        this.color = color;
        this.lineColor = color;
    }

    /** Draws the model as bars only; returns this style. */
    public ChartStyle withBars() {
        barsVisible = true;
        linesVisible = false;
        pointsVisible = false;
        return this;
    }

    /** Draws the model as lines joining its points only; returns this style. */
    public ChartStyle withLines() {
        linesVisible = true;
        barsVisible = false;
        pointsVisible = false;
        return this;
    }

    /** Bar width in pixels. */
    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void setLineStroke(Stroke lineStroke) {
        this.lineStroke = lineStroke;
    }

    /** Colour of bars and points. */
    public Color getColor() {
        return color;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public Stroke getLineStroke() {
        return lineStroke;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public boolean isBarsVisible() {
        return barsVisible;
    }

    public boolean isLinesVisible() {
        return linesVisible;
    }

    public boolean isPointsVisible() {
        return pointsVisible;
    }
}
