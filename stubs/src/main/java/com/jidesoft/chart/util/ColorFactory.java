/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart.util;

import java.awt.Color;

/** Hands out the given colours in turn, starting again after the last one. */
public class ColorFactory {

    private final Color[] colors;
    private int next;

    public ColorFactory(Color[] colors) {
        if (colors == null || colors.length == 0) {
            throw new IllegalArgumentException("ColorFactory needs at least one colour");
        }
        this.colors = colors.clone();
    }

    public Color create() {
        Color color = colors[next];
        next = (next + 1) % colors.length;
        return color;
    }
}
