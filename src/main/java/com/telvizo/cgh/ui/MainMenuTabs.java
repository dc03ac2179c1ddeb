package com.telvizo.cgh.ui;

import java.awt.Color;

import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * The look of the main window's tabs, shared by the panels and tables of the program.
 */
public class MainMenuTabs {
	/** A thin grey line with rounded corners around a panel. */
	public static final Border Panel_Rounded_Border = new LineBorder(Color.GRAY, 1, true);

	/** The background of every other table row. */
	public static final Color Table_Row_Colored = new Color(236, 242, 250);
}
