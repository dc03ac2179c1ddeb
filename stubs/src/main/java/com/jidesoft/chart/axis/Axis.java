/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart.axis;

import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

/** A chart axis: the range of values it shows and an optional label. */
public class Axis {

    private final Range<?> range;
    private AutoPositionedLabel label;

    public Axis(NumericRange range) {
        this((Range<?>) range);
    }

    Axis(Range<?> range) {
        this.range = range;
    }

    public void setLabel(AutoPositionedLabel label) {
        this.label = label;
    }

    public Range<?> getRange() {
        return range;
    }

    public AutoPositionedLabel getLabel() {
        return label;
    }
}
