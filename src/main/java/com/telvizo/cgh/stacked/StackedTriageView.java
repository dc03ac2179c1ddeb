/*
 * A single lazily created panel that lists records in a read-only, single-selection table. The
 * records list is kept parallel to the table model: row i of the model always describes
 * records.get(i). StackedMediator, created with the view, reads the selection and the list through
 * the synchronized getters, which share the view's lock with setRecords.
 */
package com.telvizo.cgh.stacked;

import com.telvizo.cgh.application.framework.CGHUIManager;
import com.telvizo.cgh.dal.entity.MicroArrayBase;
import com.telvizo.cgh.dal.entity.Record;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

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
	/**
	 * Created on the first call to getInstance; the synchronized getter keeps two threads from
	 * building two views.
	 */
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
	private final List<Record> records = new ArrayList<Record>();
	/**
	 * Built in a field initializer, before the constructor body runs; the mediator only stores the
	 * reference.
	 */
	private final StackedMediator stackedMediator = new StackedMediator(this);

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

	public StackedMediator getStackedMediator() {
		return stackedMediator;
	}

	/** Lists the records, a row each: sample, design, genotype reference, sex. */
	public synchronized void setRecords(List<Record> newRecords) {
		// The list and the model rows are both rebuilt from scratch in the same order, which is
		// what keeps model row i matched to records.get(i).
		records.clear();
		records.addAll(newRecords);
		recordsModel.setRowCount(0);
		for (Record record : records) {
			// Each record's microarray must be a MicroArrayBase, or the cast throws
			// ClassCastException.
			MicroArrayBase array = (MicroArrayBase) record.getMicroArray();
			recordsModel.addRow(new Object[] { array.getName(), array.getDesign().getName(), array.getGenotypeReferenceName(),
					array.getAttributeValue("Sex") });
		}
	}

	synchronized List<Record> getRecords() {
		// Returns a copy, so callers cannot change the view's list or see a later setRecords
		// change it under them.
		return new ArrayList<Record>(records);
	}

	synchronized Record getSelectedRecord() {
		int row = recordsTable.getSelectedRow();
		// getSelectedRow gives -1 when nothing is selected. convertRowIndexToModel maps a sorted
		// or filtered view row back to the model row, which is also the index into records.
		return row < 0 ? null : records.get(recordsTable.convertRowIndexToModel(row));
	}
}
