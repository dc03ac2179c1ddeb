/* Stand-in for the JIDE tooltip library (not served by any registry): only the members this program calls. */
package com.jidesoft.tooltip;

import java.awt.Color;

/** Colour and opacity of the shadow a {@link BalloonTip} draws under its balloon. */
public class ShadowSettings {

    private Color color = Color.BLACK;
    private float opacity = 0.3f;

    public void setColor(Color color) {
        this.color = color;
    }

    /** Opacity from 0 (invisible) to 1 (solid). */
    public void setOpacity(float opacity) {
        this.opacity = Math.max(0f, Math.min(1f, opacity));
    }

    Color getShadowColor() {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(opacity * 255));
    }
}
