/* Stand-in for the JIDE tooltip library (not served by any registry): only the members this program calls. */
package com.jidesoft.tooltip.shapes;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.SwingConstants;

/**
 * A rounded rectangle with an arrow on one side ({@link SwingConstants#TOP}, BOTTOM, LEFT or
 * RIGHT). Along that side the arrow's base runs from the left ratio to the right ratio of the
 * side's length and its tip sits at the vertex position ratio. The balloon size ratio is only
 * recorded.
 */
public class RoundedRectangularBalloonShape {

    private static final int ARROW_DEPTH = 10;

    private double arrowLeftRatio = 0.4;
    private double arrowRightRatio = 0.6;
    private double vertexPosition = 0.5;
    private double balloonSizeRatio = 1.0;
    private int cornerSize = 5;
    private int position = SwingConstants.TOP;

    public void setArrowLeftRatio(double arrowLeftRatio) {
        this.arrowLeftRatio = arrowLeftRatio;
    }

    public void setArrowRightRatio(double arrowRightRatio) {
        this.arrowRightRatio = arrowRightRatio;
    }

    public void setVertexPosition(double vertexPosition) {
        this.vertexPosition = vertexPosition;
    }

    public void setBalloonSizeRatio(double balloonSizeRatio) {
        this.balloonSizeRatio = balloonSizeRatio;
    }

    public void setCornerSize(int cornerSize) {
        this.cornerSize = cornerSize;
    }

    /** The side carrying the arrow, a {@link SwingConstants} value. */
    public void setPosition(int position) {
        this.position = position;
    }

    /** The balloon outline, arrow included, filling width x height. */
    public Shape createShape(int width, int height) {
        boolean sideways = position == SwingConstants.LEFT || position == SwingConstants.RIGHT;
        double w = sideways ? height : width;
        double h = sideways ? width : height;
        Area area = new Area(new RoundRectangle2D.Double(0, ARROW_DEPTH, w, h - ARROW_DEPTH,
            2.0 * cornerSize, 2.0 * cornerSize));
        Path2D.Double arrow = new Path2D.Double();
        arrow.moveTo(arrowLeftRatio * w, ARROW_DEPTH + 1);
        arrow.lineTo(vertexPosition * w, 0);
        arrow.lineTo(arrowRightRatio * w, ARROW_DEPTH + 1);
        arrow.closePath();
        area.add(new Area(arrow));
        return toSide(width, height).createTransformedShape(area);
    }

    /** Where the arrow's tip is inside width x height. */
    public Point getVertex(int width, int height) {
        boolean sideways = position == SwingConstants.LEFT || position == SwingConstants.RIGHT;
        Point2D tip = toSide(width, height).transform(
            new Point2D.Double(vertexPosition * (sideways ? height : width), 0), null);
        return new Point((int) Math.round(tip.getX()), (int) Math.round(tip.getY()));
    }

    /** Room to leave around the content inside the balloon. */
    public Insets getContentInsets() {
        int pad = Math.max(4, cornerSize / 2);
        return new Insets(pad + (position == SwingConstants.TOP ? ARROW_DEPTH : 0),
            pad + (position == SwingConstants.LEFT ? ARROW_DEPTH : 0),
            pad + (position == SwingConstants.BOTTOM ? ARROW_DEPTH : 0),
            pad + (position == SwingConstants.RIGHT ? ARROW_DEPTH : 0));
    }

    /** Turns a shape built with its arrow on top onto the configured side. */
    private AffineTransform toSide(int width, int height) {
        switch (position) {
            case SwingConstants.BOTTOM:
                return new AffineTransform(1, 0, 0, -1, 0, height);
            case SwingConstants.LEFT:
                return new AffineTransform(0, 1, 1, 0, 0, 0);
            case SwingConstants.RIGHT:
                return new AffineTransform(0, 1, -1, 0, width, 0);
            default:
                return new AffineTransform();
        }
    }
}
