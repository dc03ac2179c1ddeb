/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

/** One data point of a chart model. */
public interface Chartable {

    Positionable getX();

    Positionable getY();
}
