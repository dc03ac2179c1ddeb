/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart.model;

import com.jidesoft.chart.annotation.ChartLabel;

import java.util.List;

/** A named series of points, with the labels drawn alongside it. */
public interface ChartModel {

    String getName();

    int getPointCount();

    Chartable getPoint(int index);

    List<ChartLabel> getAnnotations();
}
