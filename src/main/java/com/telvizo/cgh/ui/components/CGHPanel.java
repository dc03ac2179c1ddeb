/*
 * A JPanel that can carry a look-and-feel style name as a client property, where the look and feel
 * can read it.
 */
package com.telvizo.cgh.ui.components;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * The program's panel: a JPanel that can carry a look-and-feel style name.
 */
public class CGHPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Style of a panel holding a dialog's buttons. */
	public static final String BUTTON_PANEL = ":bizlaf:ButtonPanel";

	/** The client property the style is kept under. */
	public static final String STYLE_PROPERTY = "bizlaf.style";

	public CGHPanel() {
		super();
	}

	public CGHPanel(LayoutManager layout) {
		super(layout);
	}

	public static CGHPanel createNewPanel() {
		return new CGHPanel();
	}

	/** Records the look-and-feel style on the panel, for the look and feel to read. */
	public void setBizLafStyle(String style) {
		// Stored under STYLE_PROPERTY; in Swing, putting null removes the property.
		putClientProperty(STYLE_PROPERTY, style);
	}
}
