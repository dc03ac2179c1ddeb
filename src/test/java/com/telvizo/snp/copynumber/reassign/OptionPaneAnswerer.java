/*
 * Polls the open windows every 50 ms on a daemon thread that the constructor starts. For each
 * showing JDialog it searches depth-first for a JOptionPane, records its message once and sets the
 * pane's value to YES_OPTION on the EDT, which closes the box. Tests read the messages through
 * getMessages and stop the polling with finish.
 */
package com.telvizo.snp.copynumber.reassign;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the message and confirmation boxes that come up while it runs with Yes / OK (the first
 * option), and keeps their messages, so tests go through code that asks the user.
 */
class OptionPaneAnswerer extends Thread {
	private final List<String> messages = new ArrayList<String>();
	/**
	 * Panes are compared by identity, so a pane still showing on later polls is answered only
	 * once.
	 */
	private final Set<JOptionPane> answered = Collections.newSetFromMap(new IdentityHashMap<JOptionPane, Boolean>());
	/**
	 * volatile, so the polling loop sees a finish called from the test thread.
	 */
	private volatile boolean running = true;

	OptionPaneAnswerer() {
		setDaemon(true);
		start();
	}

	public void run() {
		while (running) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					final JOptionPane pane = find(window);
					if (pane != null && answered.add(pane)) {
						synchronized (messages) {
							// String.valueOf turns a null message into "null"; this lock pairs
							// with the one in getMessages.
							messages.add(String.valueOf(pane.getMessage()));
						}
						// YES_OPTION has the same value as OK_OPTION, so plain message boxes close
						// too.
						SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.YES_OPTION));
					}
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt also ends the thread.
				return;
			}
		}
	}

	/** The messages shown so far. */
	List<String> getMessages() {
		synchronized (messages) {
			// Returns a copy, so callers can read it while the thread keeps adding.
			return new ArrayList<String>(messages);
		}
	}

	void finish() {
		running = false;
	}

	private static JOptionPane find(Container container) {
		for (Component child : container.getComponents()) {
			if (child instanceof JOptionPane) {
				return (JOptionPane) child;
			}
			if (child instanceof Container) {
				JOptionPane pane = find((Container) child);
				if (pane != null) {
					return pane;
				}
			}
		}
		return null;
	}
}
