/*
 * Gives the program its own type for JOptionPane's static dialogs; it adds no behaviour of its
 * own.
 */
package com.telvizo.cgh.ui.components;

import javax.swing.JOptionPane;

/**
 * The program's message and confirmation boxes: the static dialogs of JOptionPane.
 */
public class CGHJOptionPane extends JOptionPane {
	private static final long serialVersionUID = 1L;
}
