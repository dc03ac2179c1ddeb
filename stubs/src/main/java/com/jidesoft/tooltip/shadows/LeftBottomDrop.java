/* Stand-in for the JIDE tooltip library (not served by any registry): only the members this program calls. */
package com.jidesoft.tooltip.shadows;

/** A drop shadow falling towards the left and bottom. A value holder only. */
public class LeftBottomDrop extends DropShadow {

    public LeftBottomDrop() {
    }
}
