package com.telvizo.cgh.stacked;

import com.telvizo.cgh.application.framework.CGHUIManager;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * The main window's view: the table of records.
 */
public class StackedTriageView extends JPanel {
	private static final long serialVersionUID = 1L;
	private static StackedTriageView instance;

	private final DefaultTableModel recordsModel = new DefaultTableModel(
			new Object[] { "Sample", "Design", "Genotype reference", "Sex" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable recordsTable = new JTable(recordsModel);

	private StackedTriageView() {
		super(new BorderLayout());
		recordsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(new JScrollPane(recordsTable), BorderLayout.CENTER);
	}

	public static synchronized StackedTriageView getInstance() {
		if (instance == null) {
			instance = new StackedTriageView();
		}
		return instance;
	}

	public Component getFrameInstance() {
		return CGHUIManager.frame;
	}
}
