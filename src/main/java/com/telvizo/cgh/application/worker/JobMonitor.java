/*
 * Keeps a session-wide list of jobs and shows it as a Swing table. A worker lists its job with
 * addJob and marks it with setCurrentJob. After that, setProgressMessage on that thread, and on
 * threads it starts later, lands on the job's line, and the worker sets the job's status when it
 * is done. Every change to the list or to a line is handed to the event thread, which is where the
 * table model reads rows.
 */
package com.telvizo.cgh.application.worker;

import com.telvizo.cgh.application.framework.CGHUIManager;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * The jobs run so far in this session, one line each with the job's name, its status and its
 * latest progress message, and the window that shows them. A job is listed with addJob; the
 * thread running it sends its progress messages with setProgressMessage.
 */
public class JobMonitor {
	private static Logger objLogger = Logger.getLogger(JobMonitor.class.getName());
	private static final JobMonitor instance = new JobMonitor();
	/** The job whose work runs on this thread (and the threads it starts). */
	private static final InheritableThreadLocal<Job> currentJob = new InheritableThreadLocal<Job>();

	/** The state of a job. */
	public enum Status {
		RUNNING("Running"), FINISHED("Finished"), FAILED("Failed");

		private final String text;

		Status(String text) {
			this.text = text;
		}

		public String toString() {
			return text;
		}
	}

	/** One job's line in the monitor. */
	public class Job {
		private final String name;
		/**
		 * Volatile because worker threads write these fields and the event thread reads them when
		 * the table repaints.
		 */
		private volatile Status status = Status.RUNNING;
		private volatile String message = "";

		private Job(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Status getStatus() {
			return status;
		}

		public String getMessage() {
			return message;
		}

		public void setStatus(Status status) {
			this.status = status;
			objLogger.info("Job " + name + ": " + status);
			// Only posts a repaint of the line; the new value is already visible through the
			// volatile field.
			changed(this);
		}

		public void setMessage(String message) {
			this.message = message;
			changed(this);
		}
	}

	/** The jobs as the window shows them; changed on the event thread only. */
	private final ArrayList<Job> rows = new ArrayList<Job>();
	private final AbstractTableModel model = new AbstractTableModel() {
		private static final long serialVersionUID = 1L;
		private final String[] columns = { "Job", "Status", "Message" };

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return columns.length;
		}

		public String getColumnName(int column) {
			return columns[column];
		}

		public Object getValueAt(int row, int column) {
			Job job = rows.get(row);
			switch (column) {
			case 0:
				return job.getName();
			case 1:
				return job.getStatus();
			default:
				return job.getMessage();
			}
		}
	};
	private JDialog window = null;

	public static JobMonitor getInstance() {
		return instance;
	}

	static void setCurrentJob(Job job) {
		currentJob.set(job);
	}

	/** Lists a new job, running, and gives its line. */
	public Job addJob(String name) {
		final Job job = new Job(name);
		objLogger.info("Job " + name + ": " + job.getStatus());
		// The row is added later on the event thread, so the window can lag briefly behind a job
		// the worker is already updating.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				rows.add(job);
				model.fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
			}
		});
		return job;
	}

	/**
	 * Logs the message and shows it on the line of the job running on this thread, if any.
	 */
	public void setProgressMessage(String message) {
		objLogger.info(message);
		Job job = currentJob.get();
		if (job != null) {
			job.setMessage(message);
		}
	}

	private void changed(final Job job) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The index is -1 when the job is not among the rows, and then nothing is
				// repainted.
				int row = rows.indexOf(job);
				if (row >= 0) {
					model.fireTableRowsUpdated(row, row);
				}
			}
		});
	}

	/** Opens the monitor's window, or brings it to the front when it is open. */
	public void showWindow() {
		// The window is built once and kept; later calls only show it again and raise it,
		// non-modal over the main frame.
		if (window == null) {
			window = new JDialog(CGHUIManager.frame, "Job Monitor", false);
			JTable table = new JTable(model);
			table.getColumnModel().getColumn(0).setPreferredWidth(200);
			table.getColumnModel().getColumn(1).setPreferredWidth(80);
			table.getColumnModel().getColumn(2).setPreferredWidth(420);
			window.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
			window.setSize(700, 300);
			window.setLocationRelativeTo(CGHUIManager.frame);
		}
		window.setVisible(true);
		window.toFront();
	}
}
