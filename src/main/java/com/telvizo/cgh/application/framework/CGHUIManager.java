/*
 * Builds the main window on the event thread and routes the menu actions. Importing a data folder
 * runs on its own thread and hands the record list back to the records view, and running the
 * workflow queues a job on the selected record or on all records. The fit dialog opens only for a
 * record that already has results. The static frame is the owner and placement parent that
 * CGHDialog gives its windows.
 */
package com.telvizo.cgh.application.framework;

import com.telvizo.cgh.application.worker.WRunWorkflow;
import com.telvizo.cgh.application.worker.Worker;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.persistence.DataFolderImporter;
import com.telvizo.cgh.stacked.StackedMediator;
import com.telvizo.cgh.stacked.StackedTriageView;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.snp.genotype.ui.components.GenerateGenotypeDialog;
import com.telvizo.snp.copynumber.reassign.CytoManualReassignPeakDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Owns the program's main window and starts the program.
 */
public class CGHUIManager {
	private static Logger objLogger = Logger.getLogger(CGHUIManager.class.getName());
	/**
	 * Null until main's event-thread task has run.
	 */
	public static JFrame frame;
	public static CGHUIManager uiMgr;

	public static Component getParentComponent() {
		return frame;
	}

	/** Opens the main window: the records view and the menu; a data folder given as argument is imported. */
	public static void main(String[] args) {
		// All window building runs on the event thread through invokeLater, and main returns at
		// once.
		SwingUtilities.invokeLater(() -> {
			uiMgr = new CGHUIManager();
			frame = new JFrame("SNP Copy Number Analysis");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.getContentPane().add(StackedTriageView.getInstance(), BorderLayout.CENTER);
			frame.setJMenuBar(uiMgr.createMenuBar());
			frame.setSize(1240, 780);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			// Only the first argument is used, and the import starts after the window is visible.
			if (args.length > 0) {
				uiMgr.importDataFolder(new File(args[0]));
			}
		});
	}

	/** Imports a data folder in the background, then lists the records. */
	public void importDataFolder(File folder) {
		// A thread of its own keeps the event thread free during the import; every UI change is
		// handed back with invokeLater.
		new Thread(() -> {
			try {
				DataFolderImporter.importFolder(folder);
				// The list is read from the workspace after the import returns, with an unchecked
				// cast.
				List<Record> records = (List<Record>) WorkSpace.getInstance().get(CytoWorkspaceKeys.CURRENT_RECORD_LIST);
				SwingUtilities.invokeLater(() -> StackedTriageView.getInstance().setRecords(records));
			} catch (Exception e) {
				// Any failure, unchecked ones included, is logged and reported in a message box on
				// the event thread; the thread then ends.
				objLogger.error("Import of " + folder + " failed", e);
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, "Import of " + folder + " failed:\n" + e.getMessage(),
						"Import Data Folder", JOptionPane.ERROR_MESSAGE));
			}
		}, "Import " + folder.getName()).start();
	}

	/** Runs the SNP workflow as a job on the selected record, or on all listed records when none is selected. */
	public void runSNPWorkflow() {
		StackedMediator mediator = StackedTriageView.getInstance().getStackedMediator();
		Record selected = mediator.getSelectedRecord();
		// A selection narrows the run to that one record; the singleton list is immutable.
		List<Record> records = selected != null ? Collections.singletonList(selected) : mediator.getRecords();
		// The list is empty only when nothing is selected and the view lists no records.
		if (records.isEmpty()) {
			JOptionPane.showMessageDialog(frame, "There are no records to analyse: import a data folder first.", "Run SNP Workflow",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// The name is "SNPWorkflow_" plus the day, the English month abbreviation, the year and
		// the time to the second; Locale.ENGLISH keeps the month the same under any default
		// locale.
		String jobName = "SNPWorkflow_" + new SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.ENGLISH).format(new Date());
		Worker.runJob(jobName, new WRunWorkflow(jobName, records, null));
		CGHUtil.showJobMonitor();
	}

	/**
	 * Opens the CGH & SNP Fit dialog on the record selected in the records view; a record without
	 * analysis results (QC metrics and copy-number fit) is refused.
	 */
	private void openCGHSNPFit() {
		Record record = StackedTriageView.getInstance().getStackedMediator().getSelectedRecord();
		if (record == null) {
			JOptionPane.showMessageDialog(frame, "Select a record first.", "CGH & SNP Fit", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// The dialog is refused when either the QC metrics or the copy-number assigner is missing.
		if (record.getQCMetrics() == null || record.getCNAssigner() == null) {
			JOptionPane.showMessageDialog(frame, "The record has no copy-number fit yet: run the SNP workflow on it first.",
					"CGH & SNP Fit", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		WorkSpace ws = WorkSpace.getInstance();
		// The record and flags go into the workspace before the dialog is made, so they are in
		// place when it opens.
		ws.set(CytoWorkspaceKeys.MANUAL_REASSIGN_RECORD, record);
		ws.set(CytoWorkspaceKeys.OPEN_CGH_SNP_FIT_FROM_SAMPLE_REVIEW, Boolean.FALSE);
		ws.set(CytoWorkspaceKeys.MANUAL_FIT_CALLED, Boolean.TRUE);
		new CytoManualReassignPeakDialog().showDialog();
	}

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu("File");
		file.setMnemonic(KeyEvent.VK_F);
		JMenuItem importFolder = new JMenuItem("Import Data Folder...");
		importFolder.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				importDataFolder(chooser.getSelectedFile());
			}
		});
		file.add(importFolder);
		JMenuItem exit = new JMenuItem("Exit");
		// Ends the JVM at once, the same as closing the window with EXIT_ON_CLOSE.
		exit.addActionListener(e -> System.exit(0));
		file.add(exit);
		menuBar.add(file);
		JMenu analysis = new JMenu("Analysis");
		analysis.setMnemonic(KeyEvent.VK_A);
		JMenuItem runWorkflow = new JMenuItem("Run SNP Workflow");
		runWorkflow.addActionListener(e -> runSNPWorkflow());
		analysis.add(runWorkflow);
		JMenuItem generateGenotype = new JMenuItem("Generate Genotype Reference...");
		// Each click makes a new dialog instance, so no state carries over between openings.
		generateGenotype.addActionListener(e -> new GenerateGenotypeDialog().showDialog());
		analysis.add(generateGenotype);
		JMenuItem cghSnpFit = new JMenuItem("CGH & SNP Fit...");
		cghSnpFit.addActionListener(e -> openCGHSNPFit());
		analysis.add(cghSnpFit);
		menuBar.add(analysis);
		JMenu tools = new JMenu("Tools");
		tools.setMnemonic(KeyEvent.VK_T);
		JMenuItem jobMonitor = new JMenuItem("Job Monitor");
		jobMonitor.addActionListener(e -> CGHUtil.showJobMonitor());
		tools.add(jobMonitor);
		menuBar.add(tools);
		return menuBar;
	}
}
