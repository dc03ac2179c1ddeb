/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

/** A plain numeric position on a chart axis. */
public class RealPosition implements Positionable {

    private final double position;

    public RealPosition(double position) {
        this.position = position;
    }

    @Override
    public double position() {
        return position;
    }

    @Override
    public int compareTo(Positionable other) {
        return Double.compare(position, other.position());
    }

    @Override
    public String toString() {
        return String.valueOf(position);
    }
}
