/*
 * Static helpers that apply shared visual settings to given Swing components.
 */
package com.telvizo.cgh.ui.components;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * The program's house styles for common components.
 */
public class UIProperties {

	/** How a label's text is drawn. */
	public enum LABELSTYLE {
		/** Plain (not bold) text. */
		PLAIN
	}

	/** A scroll pane shows a white area where its view does not fill it. */
	public static void setProperties(JScrollPane scrollPane) {
		// The viewport background shows wherever the view is smaller than the pane.
		scrollPane.getViewport().setBackground(Color.WHITE);
	}

	public static void setProperties(JLabel label, LABELSTYLE style) {
		switch (style) {
		case PLAIN:
			// deriveFont keeps the label's font family and size and changes only the style.
			label.setFont(label.getFont().deriveFont(Font.PLAIN));
			break;
		}
	}
}
