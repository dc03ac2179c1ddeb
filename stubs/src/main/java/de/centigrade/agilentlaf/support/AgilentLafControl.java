/* Stand-in for the Agilent look-and-feel support library (de.centigrade.agilentlaf, not served by any registry): only the members this program calls. */
package de.centigrade.agilentlaf.support;

import javax.swing.JComponent;

/** Records a requested look-and-feel style on a component as a client property; nothing else. */
public final class AgilentLafControl {

    private static final String STYLE_KEY = "AgilentLafControl.style";
    private static final AgilentLafControl INSTANCE = new AgilentLafControl();

    private AgilentLafControl() {
    }

    public static AgilentLafControl get() {
        return INSTANCE;
    }

    public void setStyle(JComponent component, String style) {
        component.putClientProperty(STYLE_KEY, style);
    }
}
