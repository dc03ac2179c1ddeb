/*
 * Runs the modal dialog life cycle for subclasses. showDialog either queues open on the event
 * thread or calls it directly, and open builds the window through the abstract hooks in a fixed
 * order. A window listener routes closing events back to the hooks and clears the shared
 * openDialog slot. performOn_OK and performOn_Cancel are the button paths, both ending in close
 * when the dialog should go, and callCommand dispatches named application commands.
 */
package com.telvizo.cgh.application.framework;

import com.telvizo.cgh.application.worker.Worker;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.snp.genotype.ui.components.GenotypeRefFileSuccess;
import com.telvizo.snp.genotype.workflow.step.WExportGenotypeReference;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * The base of the program's modal dialogs. showDialog opens one; the hooks run in this order:
 * <ol>
 * <li>the window {@link #dlg} is made, owned by the main window;</li>
 * <li>{@link #setDialogTitle()} gives its title;</li>
 * <li>{@link #createUI(JPanel)} fills its content panel (a subclass that sets dlg to null there
 * stops the opening: nothing is shown);</li>
 * <li>{@link #getDialogSize()} gives its size;</li>
 * <li>{@link #showDataInDialog(WorkSpace)} puts the data in;</li>
 * <li>the dialog is shown.</li>
 * </ol>
 * When the user closes the window {@link #dialogClosing()} runs; once it is closed, by the user or
 * by {@link #close()}, {@link #dialogClosed()} runs.
 */
public abstract class CGHDialog {
	private static Logger objLogger = Logger.getLogger(CGHDialog.class.getName());

	/** The dialog now showing; null when none is. */
	private static CGHDialog openDialog = null;

	/** The dialog's window; made by showDialog. */
	protected JDialog dlg = null;

	/**
	 * True: showDialog hands the opening to the event thread and returns at once. False:
	 * showDialog opens the dialog in the calling thread (the event thread) and returns when it is
	 * closed.
	 */
	protected boolean isStartFromThread = true;

	/** Fills the dialog's content panel. */
	public abstract void createUI(JPanel mainPanel);

	/** The dialog's title. */
	public abstract String setDialogTitle();

	public abstract Dimension getDialogSize();

	/** Puts the data the dialog shows in it, before it is shown. */
	public abstract void showDataInDialog(WorkSpace ws);

	/** Puts the data the dialog holds in the workspace, on OK. */
	public abstract void setDataInWorkSpace(WorkSpace ws);

	/** Whether OK closes the dialog once the data is in the workspace. */
	public abstract boolean closeOnSuccess();

	/** Runs when the user closes the window. */
	public abstract void dialogClosing();

	/** Runs once the dialog is closed. */
	public abstract void dialogClosed();

	/** The dialog that is showing now; null when none is. */
	public static CGHDialog getOpenDialog() {
		return openDialog;
	}

	/** Opens the dialog (see isStartFromThread). */
	public void showDialog() {
		if (isStartFromThread) {
			// invokeLater returns at once; open runs later on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					open();
				}
			});
		} else {
			open();
		}
	}

	private void open() {
		// The dialog is modal, so setVisible at the end blocks until it closes and open returns
		// only then.
		dlg = new JDialog(CGHUIManager.frame, true);
		// With DISPOSE_ON_CLOSE the user's close disposes the window, which then fires
		// windowClosed after windowClosing.
		dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dlg.setTitle(setDialogTitle());
		JPanel mainPanel = new JPanel();
		createUI(mainPanel);
		// createUI may set dlg to null to stop here; the window made above is then left unshown.
		if (dlg == null) {
			objLogger.debug(getClass().getSimpleName() + " is not opened");
			return;
		}
		dlg.getContentPane().add(mainPanel, BorderLayout.CENTER);
		dlg.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dialogClosing();
			}

			public void windowClosed(WindowEvent e) {
				// The static slot serves all dialogs, so it is cleared only while it still names
				// this one; a later dialog that took it over is not dropped.
				if (openDialog == CGHDialog.this) {
					openDialog = null;
				}
				dialogClosed();
			}
		});
		dlg.setSize(getDialogSize());
		dlg.setLocationRelativeTo(CGHUIManager.getParentComponent());
		showDataInDialog(WorkSpace.getInstance());
		// Set just before setVisible, since for a modal dialog nothing after that call runs until
		// the dialog closes.
		openDialog = this;
		dlg.setVisible(true);
	}

	/** OK: the data goes to the workspace, and the dialog closes if closeOnSuccess says so. */
	protected void performOn_OK() {
		// The data goes into the workspace whatever closeOnSuccess answers; a subclass that
		// returns false keeps the dialog open afterwards.
		setDataInWorkSpace(WorkSpace.getInstance());
		if (closeOnSuccess()) {
			close();
		}
	}

	protected void performOn_Cancel() {
		close();
	}

	/** Closes the dialog; dialogClosed then runs. */
	public void close() {
		// For a shown dialog, dispose fires windowClosed, so dialogClosed and the slot clearing
		// run, but not windowClosing, so dialogClosing runs only on the user's close. Before
		// showDialog has made the window, nothing happens.
		if (dlg != null) {
			dlg.dispose();
		}
	}

	/** The text of a message id, as CGHMessages gives it. */
	protected String getLiteral(int messageId) {
		return CGHMessages.getMessage(messageId);
	}

	/**
	 * Runs the named application commands, in order, each to its end before the next.
	 * 
	 * @throws IllegalArgumentException
	 *             for a name that is not a command
	 */
	protected void callCommand(String[] commandNames) {
		for (String commandName : commandNames) {
			objLogger.info("Command " + commandName);
			// A null name throws NullPointerException at the switch.
			switch (commandName) {
			case "EXPORT_GENOTYPE_REFERENCE":
				// Starts the export job (one reference file per design, then the report naming the
				// folder); it runs on in the job monitor.
				Worker.runJob(getLiteral(32173), new WExportGenotypeReference(), new GenotypeRefFileSuccess());
				break;
			case "CHECK_OUT_TRIAGE_RECORD":
				RecordCommands.checkOutRecord(false);
				break;
			case "CHECK_OUT_MULTISAMPLE_TRIAGE_RECORD":
				RecordCommands.checkOutRecord(true);
				break;
			case "CHECK_IN_TRIAGE_RECORD":
				RecordCommands.checkInRecord(false);
				break;
			case "CHECK_IN_MULTISAMPLE_TRIAGE_RECORD":
				RecordCommands.checkInRecord(true);
				break;
			case "CREATE_IMPORTED_ARRAY_JOB":
				try {
					RecordCommands.createImportedArrayJob();
				} catch (CGHException | IncompleteImportException e) {
					objLogger.error("Command " + commandName + " failed", e);
					// Rethrown unchecked, which stops the remaining commands.
					throw new IllegalStateException(e);
				}
				break;
			default:
				// Commands before the unknown name have already run; those after it do not.
				throw new IllegalArgumentException("Unknown command: " + commandName);
			}
		}
	}
}
