/* Stand-in for the JIDE charts library (not served by any registry): only the members this program calls. */
package com.jidesoft.chart.annotation;

import java.awt.Color;
import java.awt.Font;

/** Text whose place the chart chooses itself: a chart title or an axis label. */
public class AutoPositionedLabel {

    private final String label;
    private final Color color;
    private final Font font;

    public AutoPositionedLabel(String label) {
        this(label, Color.BLACK, null);
    }

    public AutoPositionedLabel(String label, Color color, Font font) {
        this.label = label;
        this.color = color;
        this.font = font;
    }

    public String getLabel() {
        return label;
    }

    public Color getColor() {
        return color;
    }

    /** The font, or null for the chart's own font. */
    public Font getFont() {
        return font;
    }
}
