/* Stand-in for the JIDE tooltip library (not served by any registry): only the members this program calls. */
package com.jidesoft.tooltip.shadows;

/** Settings of a drop shadow: how far it is moved and how much it is scaled. A value holder only. */
public abstract class DropShadow {

    private int xOffset;
    private int yOffset;
    private double scale = 1.0;

    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }
}
