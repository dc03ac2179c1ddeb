/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart;

/**
 * Margins an auto-ranging {@link Chart} adds around its data, each a proportion of the data span,
 * given in the order of {@link java.awt.Insets}: top, left, bottom, right.
 */
public class DefaultAutoRanger {

    double top;
    double left;
    double bottom;
    double right;

    public DefaultAutoRanger() {
    }

    /**
     * Only stores the proportions, and nothing here reads them; JIDE's ranger widens the ranges it
     * computes by them.
     */
    public void setMarginProportions(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
