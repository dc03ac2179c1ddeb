/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart.annotation;

import com.jidesoft.chart.model.RealPosition;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

/**
 * Text drawn at a data position of a chart: centred there, moved by a pixel offset and turned by a
 * rotation in radians. The text may be HTML.
 */
public class ChartLabel {

    private final RealPosition x;
    private final RealPosition y;
    private final String text;
    private Font font;
    private Color color = Color.BLACK;
    private Point pixelOffset = new Point(0, 0);
    private double rotation;

    public ChartLabel(RealPosition x, RealPosition y, String text) {
        this.x = x;
        this.y = y;
        this.text = text;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setPixelOffset(Point pixelOffset) {
        this.pixelOffset = new Point(pixelOffset);
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public RealPosition getX() {
        return x;
    }

    public RealPosition getY() {
        return y;
    }

    public String getText() {
        return text;
    }

    /** The font, or null for the chart's own font. */
    public Font getFont() {
        return font;
    }

    public Color getColor() {
        return color;
    }

    public Point getPixelOffset() {
        return new Point(pixelOffset);
    }

    public double getRotation() {
        return rotation;
    }
}
