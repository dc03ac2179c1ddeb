/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart.model;

import com.jidesoft.chart.annotation.ChartLabel;
import com.jidesoft.range.Category;
import com.jidesoft.range.Positionable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A chart model that keeps its points and labels in lists, in the order they were added. */
public class DefaultChartModel implements ChartModel {

    private final String name;
    private final List<Chartable> points = new ArrayList<>();
    private final List<ChartLabel> annotations = new ArrayList<>();

    public DefaultChartModel() {
        this("");
    }

    public DefaultChartModel(String name) {
        this.name = name;
    }

    /** Adds a point whose x is the category (its position in its range). */
    public void addPoint(Category<?> category, double y) {
        points.add(new Point(category, new RealPosition(y)));
    }

    public void addPoint(double x, double y) {
        points.add(new Point(new RealPosition(x), new RealPosition(y)));
    }

    public void addAnnotation(ChartLabel label) {
        annotations.add(label);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPointCount() {
        return points.size();
    }

    @Override
    public Chartable getPoint(int index) {
        return points.get(index);
    }

    @Override
    public List<ChartLabel> getAnnotations() {
        return Collections.unmodifiableList(annotations);
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class Point implements Chartable {
        private final Positionable x;
        private final Positionable y;

        Point(Positionable x, Positionable y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public Positionable getX() {
            return x;
        }

        @Override
        public Positionable getY() {
            return y;
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ")";
        }
    }
}
