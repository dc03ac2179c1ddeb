/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart.axis;

import com.jidesoft.range.CategoryRange;

/**
 * An axis over named categories. Each category sits at its position in the range; its name is
 * written under its tick, cut to the label width in pixels (0 means no limit).
 */
public class CategoryAxis extends Axis {

    private boolean ticksVisible = true;
    private int labelWidth;

    public CategoryAxis(CategoryRange<?> range) {
        super(range);
    }

    public void setTicksVisible(boolean ticksVisible) {
        this.ticksVisible = ticksVisible;
    }

    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    public boolean isTicksVisible() {
        return ticksVisible;
    }

    public int getLabelWidth() {
        return labelWidth;
    }

    public CategoryRange<?> getCategoryRange() {
        return (CategoryRange<?>) getRange();
    }
}
