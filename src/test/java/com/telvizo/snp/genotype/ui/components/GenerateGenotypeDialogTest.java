/*
 * Loads processed records into the StackedTriageView, shows GenerateGenotypeDialog and finds it by
 * its title. Each test fills the threshold and folder fields with a bad entry, presses OK, closes
 * the message box the dialog raises and checks its text. It also checks that the dialog stays open
 * and that WorkSpace key 31714 stays empty. Every test ends by pressing Cancel. Components are
 * found by walking the dialog's tree and matching button labels to message texts.
 */
package com.telvizo.snp.genotype.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvizo.cgh.application.framework.CGHUIManager;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.stacked.StackedTriageView;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.snp.genotype.workflow.step.WExportGenotypeReferenceTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opens the dialog as the menu does (needs a display; CI runs Xvfb), presses OK with a bad entry
 * and reads the message box the dialog shows.
 */
public class GenerateGenotypeDialogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private JDialog dialog;
	private JTextField thresholdField;
	private JTextField folderField;

	@Before
	public void openDialog() throws Exception {
		// The records come from the export test's helper and are imported into a fresh folder
		// under the temporary one.
		StackedTriageView.getInstance().setRecords(WExportGenotypeReferenceTest.importProcessedRecords(folder.newFolder(), "DLG"));
		// The frame is static and may already be set by another test class, so it is created on
		// the EDT only when missing.
		if (CGHUIManager.frame == null) {
			SwingUtilities.invokeAndWait(() -> CGHUIManager.frame = new JFrame());
		}
		// Cleared first, so a null after a refused OK shows the dialog stored nothing there.
		WorkSpace.getInstance().set(31714, null);
		new GenerateGenotypeDialog().showDialog();
		dialog = waitForDialog(CGHMessages.getMessage(32173));
		List<JTextField> fields = new ArrayList<JTextField>();
		collect(dialog, JTextField.class, fields);
		// Depth-first order puts the threshold field first and the folder field second.
		thresholdField = fields.get(0);
		folderField = fields.get(1);
	}

	@After
	public void cancel() throws Exception {
		// Cancel, labelled with message 5123, closes the dialog so the next test opens a fresh
		// one.
		SwingUtilities.invokeAndWait(() -> button(CGHMessages.getMessage(5123)).doClick());
	}

	@Test
	public void blankFolderIsRefused() throws Exception {
		// A folder of a single space counts as blank.
		String message = pressOK("0.9", " ", CGHMessages.getMessage(32192));

		assertEquals(CGHMessages.getMessage(32191), message);
		assertTrue(dialog.isShowing());
		assertNull(WorkSpace.getInstance().get(31714));
	}

	@Test
	public void thresholdOutsideZeroToOneIsRefused() throws Exception {
		// The shown threshold is kept to check that a refused value is put back; both sides are
		// parsed, so formatting differences don't matter.
		String shown = thresholdField.getText();
		String message = pressOK("1.5", folder.getRoot().getPath(), CGHMessages.getMessage(32186));

		assertEquals(CGHMessages.getMessage(32185), message);
		assertEquals(Float.parseFloat(shown), Float.parseFloat(thresholdField.getText()), 0);
		assertTrue(dialog.isShowing());
		assertNull(WorkSpace.getInstance().get(31714));
	}

	/** Enters the values, presses OK and closes the message box of that title; returns its message. */
	private String pressOK(String threshold, String path, String messageTitle) throws Exception {
		// invokeLater, so the test thread stays free to find and close the message box that
		// pressing OK brings up.
		SwingUtilities.invokeLater(() -> {
			thresholdField.setText(threshold);
			folderField.setText(path);
			button(CGHMessages.getMessage(5122)).doClick();
		});
		JDialog messageBox = waitForDialog(messageTitle);
		List<JOptionPane> panes = new ArrayList<JOptionPane>();
		collect(messageBox, JOptionPane.class, panes);
		// Setting the value closes the box, as its OK button would.
		SwingUtilities.invokeAndWait(() -> panes.get(0).setValue(JOptionPane.OK_OPTION));
		// An empty task waited for on the EDT, so the events queued so far, including the rest of
		// the OK handling, have run before the caller asserts.
		SwingUtilities.invokeAndWait(() -> {
		});
		return (String) panes.get(0).getMessage();
	}

	private JButton button(String text) {
		List<JButton> buttons = new ArrayList<JButton>();
		collect(dialog, JButton.class, buttons);
		for (JButton button : buttons) {
			// Labels are trimmed before comparing, so padding around the text doesn't matter.
			if (button.getText().trim().equals(text)) {
				return button;
			}
		}
		throw new AssertionError("No button " + text);
	}

	private static JDialog waitForDialog(String title) throws InterruptedException {
		// Up to 100 polls 100 ms apart, about 10 s in all.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
					return (JDialog) window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog " + title);
	}

	private static <T> void collect(Container container, Class<T> type, List<T> found) {
		// Depth-first, each container before its children, in getComponents order; matches inside
		// a matched container are collected too.
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				collect((Container) component, type, found);
			}
		}
	}
}
