/*
 * Static helpers used across the program. Settings are looked up first among JVM system properties
 * and then in cgh.properties, which is loaded once when the class initializes. Other helpers cover
 * deep copies by serialization, list and array conversions, chromosome names, record check-out and
 * QC-set checks, and dialogs that are always scheduled on the Swing event thread. Apart from the
 * settings table, the helpers keep no state of their own.
 */
package com.telvizo.cgh.util;

import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.application.framework.CGHUIManager;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.application.worker.JobMonitor;
import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.stacked.StackedTriageView;
import com.telvizo.cgh.ui.components.CGHJOptionPane;
import com.telvizo.cgh.ui.components.CGHPanel;
import com.telvizo.cgh.ui.components.QCMetricsTableModel;
import com.telvizo.cgh.ui.CGHMessages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.apache.log4j.Logger;

/**
 * Common helpers of the program: settings, array conversions, copies and paths.
 */
public class CGHUtil {
	private static final Properties settings = new Properties();

	static {
		// A missing resource leaves the table empty, so only system properties and defaults apply.
		// A read error fails class initialization.
		try (InputStream in = CGHUtil.class.getResourceAsStream("/cgh.properties")) {
			if (in != null) {
				settings.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read cgh.properties", e);
		}
	}

	/**
	 * An ObjectInputStream that resolves classes with the program's own class loader.
	 */
	public static class CustomInputStream extends ObjectInputStream {
		public CustomInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				// Resolves with CGHUtil's own loader first, without initializing the class,
				// because the default resolution may not see the program's classes. It falls back
				// to the default if that loader fails.
				return Class.forName(desc.getName(), false, CGHUtil.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				return super.resolveClass(desc);
			}
		}
	}

	/** A setting: a -D system property first, then the settings resource. */
	public static String getProperty(String key, String defaultValue) {
		// A -D value overrides the resource. A found value is trimmed, but the default is returned
		// as given. An empty value is returned as "" and does not fall back to the default.
		String value = System.getProperty(key);
		if (value == null) {
			value = settings.getProperty(key);
		}
		return value == null ? defaultValue : value.trim();
	}

	public static boolean getProperty(String key, boolean defaultValue) {
		String value = getProperty(key, (String) null);
		// Only "true" in any case gives true; any other set value, such as "yes", gives false
		// rather than the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public static String getDebugMsg(int id, String text) {
		// getDebugMsg(7, "x") gives "[7] x".
		return "[" + id + "] " + text;
	}

	/** The application context of the analysis results of the CGH (copy-number) application. */
	public static final int APPLICATION_CONTEXT_CGH = 0;
	/** The application context of the analysis results of the cytogenomics (CGH + SNP) application. */
	public static final int APPLICATION_CONTEXT_CYTOGENOMICS = 1;
	/**
	 * The array index is the context id, so this order must match the constants above.
	 */
	private static final String[] APPLICATION_CONTEXT_NAMES = { "CGH", "CytoGenomics" };

	/**
	 * The name an experiment's result list knows an application context by (ids
	 * {@link #APPLICATION_CONTEXT_CGH}, {@link #APPLICATION_CONTEXT_CYTOGENOMICS}).
	 */
	public static String getApplicationContextName(int applicationContext) {
		// Guards the array lookup so a bad id fails with a readable message instead of an index
		// error.
		if (applicationContext < 0 || applicationContext >= APPLICATION_CONTEXT_NAMES.length) {
			throw new IllegalArgumentException("Unknown application context " + applicationContext);
		}
		return APPLICATION_CONTEXT_NAMES[applicationContext];
	}

	/** Window sizes are written as "2kb", "500bp", "1.5Mb" or a plain number of bases. */
	public static float parseWindowSize(String windowSize) throws CGHException {
		try {
			// Lowercasing first lets "2KB" and "1.5Mb" match. "1.5Mb" becomes 1.5 × 1000000 =
			// 1500000; "500bp" becomes 500; " 2 kb " becomes "2 " after the suffix is cut, then 2
			// × 1000 = 2000.
			String s = windowSize.trim().toLowerCase();
			float factor = 1;
			if (s.endsWith("kb")) {
				factor = 1000;
				s = s.substring(0, s.length() - 2);
			} else if (s.endsWith("mb")) {
				factor = 1000000;
				s = s.substring(0, s.length() - 2);
			} else if (s.endsWith("bp")) {
				s = s.substring(0, s.length() - 2);
			}
			// The result is a float, so very large sizes are rounded to float precision.
			return Float.parseFloat(s.trim()) * factor;
		} catch (RuntimeException e) {
			// Any failure, including null, empty or non-numeric text, becomes code 1000 with the
			// original exception as its cause.
			throw new CGHException(1000, e);
		}
	}

	/** A deep copy made by serialization; null stays null. */
	public static Object deepCopy(Object o) {
		if (o == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The object stream is closed before its bytes are read so that all buffered data is
			// written out. Every object reached from o must be Serializable; transient fields come
			// back with default values, and objects shared within the graph stay shared in the
			// copy.
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(o);
			}
			// CustomInputStream is used so the copy's classes resolve through the program's class
			// loader.
			try (CustomInputStream in = new CustomInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			// A failed write or read becomes an unchecked exception that names the class being
			// copied.
			throw new IllegalStateException("Cannot copy " + o.getClass().getName(), e);
		}
	}

	/** A panel showing a description at the top of a dialog. */
	public static CGHPanel createDescriptionPanel(String text) {
		CGHPanel panel = new CGHPanel(new BorderLayout());
		// Wrapping the text in html makes the label wrap long text, and any markup in the text is
		// rendered.
		panel.add(new JLabel("<html>" + text + "</html>"), BorderLayout.CENTER);
		// A one-pixel grey line along the bottom sets the description apart from the dialog
		// content below it; six pixels of padding sit inside.
		panel.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, Color.GRAY), new EmptyBorder(6, 6, 6, 6)));
		return panel;
	}

	/**
	 * Shows a report window with the title and message, offering to open the folder at path
	 * where the desktop can open folders. Safe to call from any thread.
	 */
	public static void openReport(final String title, final String message, final String path) {
		// The dialog is built and shown later on the event thread, so this method returns before
		// the user chooses.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String openFolder = "Open Folder";
				String close = "Close";
				// "Open Folder" is offered only where the desktop can open files. Because it is
				// then option 0, the check at the choice also has to test canOpen; otherwise index
				// 0 would be "Close".
				boolean canOpen = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN);
				Object[] options = canOpen ? new Object[] { openFolder, close } : new Object[] { close };
				// "Close" is the default option. Closing the window returns -1, which does
				// nothing.
				int choice = CGHJOptionPane.showOptionDialog(CGHUIManager.getParentComponent(), message, title,
						JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, close);
				if (canOpen && choice == 0) {
					try {
						Desktop.getDesktop().open(new File(path));
					} catch (IOException | IllegalArgumentException e) {
						Logger.getLogger(CGHUtil.class).error("Cannot open " + path, e);
						CGHJOptionPane.showMessageDialog(CGHUIManager.getParentComponent(), e.getMessage(), title,
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
	}

	/** Gives every column of the table the program's header look; showToolTip shows each column's name as its tool tip. */
	public static void setCytoHeaderRendererForTable(JTable table, boolean showToolTip) {
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			// Each column gets its own renderer instance; columns added to the table later do not
			// get one.
			HeaderRenderer renderer = new HeaderRenderer();
			renderer.showToolTip = showToolTip;
			table.getColumnModel().getColumn(i).setHeaderRenderer(renderer);
		}
	}

	/** The property of a record that names its QC metric set. */
	public static final String METRIC_SET_PROPERTY = "MetricSet";

	/**
	 * True when the record's properties name its protocol and a QC metric set that the settings
	 * define (QC_METRIC_SET.&lt;name&gt;=metric,metric,...).
	 */
	public static boolean checkMetricSetNameAndProtocolNameInRecordProperties(Record record) {
		Map<String, String> properties = record.getProperties();
		String metricSetName = properties.get(METRIC_SET_PROPERTY);
		// All three checks must pass. The protocol is only checked for presence, and the metric
		// set must also be defined in the settings.
		return properties.get("Protocol") != null && metricSetName != null
				&& getProperty("QC_METRIC_SET." + metricSetName, (String) null) != null;
	}

	/** The QC metrics of the record under the QC metric set its properties name. */
	public static QCMetricsTableModel getModelForCGHSNPFitDialog(Record record) {
		String metricSetName = record.getProperties().get(METRIC_SET_PROPERTY);
		// Splits on commas with any whitespace around them, so "A, B ,C" gives A, B and C. Without
		// the setting, "" splits into one empty name, so call this after
		// checkMetricSetNameAndProtocolNameInRecordProperties has returned true.
		String[] metrics = getProperty("QC_METRIC_SET." + metricSetName, "").split("\\s*,\\s*");
		return new QCMetricsTableModel(record, metricSetName, metrics);
	}

	/**
	 * Why the current user may not change the record; null when they may (they checked it out).
	 * Message 80511 when the record is simply not checked out.
	 */
	public static String getRecordWarningMessage(Record record) {
		// A record checked out by this user gives null, one checked out by another user gives
		// 80512, a signed-out record gives 80513, and anything else gives 80511.
		if (record.isCheckOut()) {
			return record.isCheckOutByCurrentUser() ? null : CGHMessages.getMessage(80512);
		}
		return record.isSignOut() ? CGHMessages.getMessage(80513) : CGHMessages.getMessage(80511);
	}

	/**
	 * Checks that every sample row (attributes as name=value, tab separated, as
	 * MicroArray.getSAFRowData gives them) has a value for each of the sample attributes that name
	 * the output folders (comma separated); the rows that lack one go to errorRows.
	 * 
	 * @param allowEmptyValues
	 *            whether an attribute given with an empty value counts as given
	 * @return true when no row lacks an attribute
	 */
	public static boolean checkSAFDirAttributes(String attributeNames, ArrayList<String> safRows, boolean allowEmptyValues,
			ArrayList<String> errorRows) {
		for (String row : safRows) {
			Map<String, String> attributes = new HashMap<String, String>();
			// Fields split at their first '=' and both sides are trimmed; a field with no '=' or
			// starting with '=' is ignored. A repeated name keeps its last value.
			for (String field : row.split("\t")) {
				int eq = field.indexOf('=');
				if (eq > 0) {
					attributes.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
				}
			}
			// Names are trimmed. With names "Sex,Batch", the row "Sex=\tBatch=7" and empty values
			// not allowed, Sex is empty, so the row is added once and the loop breaks.
			for (String name : attributeNames.split(",")) {
				String value = attributes.get(name.trim());
				if (value == null || (!allowEmptyValues && value.isEmpty())) {
					errorRows.add(row);
					break;
				}
			}
		}
		// The result tests the whole of errorRows, so a list passed in with entries already in it
		// always gives false.
		return errorRows.isEmpty();
	}

	/** Opens the job monitor window. */
	public static void showJobMonitor() {
		// Scheduled on the event thread; the window appears after this method returns.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JobMonitor.getInstance().showWindow();
			}
		});
	}

	/** Logs the message and shows it on the running job's line in the job monitor. */
	public static void setProgressMessage(String message) {
		JobMonitor.getInstance().setProgressMessage(message);
	}

	/** As setProgressMessage(message); level is the detail level the caller gives (all are shown). */
	public static void setProgressMessage(String message, int level) {
		setProgressMessage(message);
	}

	/** The dialog that is open now; null when none is (as when the program runs without its windows). */
	public static Object getCytoUIDialog() {
		return CGHDialog.getOpenDialog();
	}

	/** True while the main window's records view is showing. */
	public static boolean isStackedViewOpen() {
		// getInstance creates the view if it does not exist yet, and isShowing stays false until
		// the view sits in a visible window.
		return StackedTriageView.getInstance().isShowing();
	}

	public static float[] arrayListToFloatArray(List l) {
		float[] a = new float[l.size()];
		for (int i = 0; i < a.length; i++) {
			// Every element must be a Number; a null element throws NullPointerException, and a
			// double may lose precision as a float.
			a[i] = ((Number) l.get(i)).floatValue();
		}
		return a;
	}

	public static int[] arrayListToIntArray(Collection c) {
		int[] a = new int[c.size()];
		int i = 0;
		for (Object o : c) {
			// Booleans become 1 or 0 and other Numbers are truncated, so 2.7 gives 2. Values come
			// in the collection's iteration order.
			a[i++] = o instanceof Boolean ? (((Boolean) o) ? 1 : 0) : ((Number) o).intValue();
		}
		return a;
	}

	/** The numbers written in the list's elements (their text), e.g. the "Start" positions of probes. */
	public static ArrayList<Integer> stringArrayListToIntArrayList(ArrayList strings) {
		ArrayList<Integer> l = new ArrayList<>(strings.size());
		for (Object o : strings) {
			// Text is trimmed before parsing, so " 42" gives 42; text that is not an integer
			// throws NumberFormatException.
			l.add(Integer.valueOf(o.toString().trim()));
		}
		return l;
	}

	public static String[] arrayListToStringArray(List l) {
		String[] a = new String[l.size()];
		for (int i = 0; i < a.length; i++) {
			// Every element must be a String or null; any other type throws ClassCastException.
			a[i] = (String) l.get(i);
		}
		return a;
	}

	public static ArrayList<Float> floatArrayToArrayList(float[] a) {
		ArrayList<Float> l = new ArrayList<>(a.length);
		for (float f : a) {
			l.add(f);
		}
		return l;
	}

	public static ArrayList<String> stringArrayToArrayList(String[] a) {
		ArrayList<String> l = new ArrayList<>(a.length);
		for (String s : a) {
			l.add(s);
		}
		return l;
	}

	/** The rows one after the other; null rows are skipped. */
	public static float[] merge2DTo1D(float[][] rows) {
		int n = 0;
		for (float[] row : rows) {
			// The first pass sizes the result so the second can copy each row straight into place;
			// null rows count as zero. {{1,2}, null, {3}} gives {1,2,3}.
			n += row == null ? 0 : row.length;
		}
		float[] a = new float[n];
		int k = 0;
		for (float[] row : rows) {
			if (row != null) {
				System.arraycopy(row, 0, a, k, row.length);
				k += row.length;
			}
		}
		return a;
	}

	public static String[] merge2DTo1D(String[][] rows) {
		ArrayList<String> l = new ArrayList<>();
		for (String[] row : rows) {
			// Same order and null-row rule as the float version.
			if (row != null) {
				for (String s : row) {
					l.add(s);
				}
			}
		}
		return l.toArray(new String[0]);
	}

	/** Cuts data into pieces that start at the given indexes (the first is 0), in order. */
	public static float[][] split1DTo2D(float[] data, int[] pieceStartIndexes) {
		float[][] pieces = new float[pieceStartIndexes.length][];
		for (int i = 0; i < pieces.length; i++) {
			// Piece i runs from start i up to, but not including, start i+1, and the last piece
			// runs to the end of data. For 5 values and starts {0,2,3}, the pieces are [0,2),
			// [2,3) and [3,5). Starts must not decrease and must stay within data, or copyOfRange
			// throws.
			int end = i + 1 < pieces.length ? pieceStartIndexes[i + 1] : data.length;
			pieces[i] = java.util.Arrays.copyOfRange(data, pieceStartIndexes[i], end);
		}
		return pieces;
	}

	public static int[][] split1DTo2D(int[] data, int[] pieceStartIndexes) {
		int[][] pieces = new int[pieceStartIndexes.length][];
		for (int i = 0; i < pieces.length; i++) {
			// Same cutting rule as the float version.
			int end = i + 1 < pieces.length ? pieceStartIndexes[i + 1] : data.length;
			pieces[i] = java.util.Arrays.copyOfRange(data, pieceStartIndexes[i], end);
		}
		return pieces;
	}

	/** "chr1" is 1, ..., "chrX" is 23, "chrY" is 24. */
	public static int getChrAsInt(String chrName) {
		// The "chr" prefix is optional and matched in any case, so "CHR7" and "7" both give 7. X
		// gives 23 and Y gives 24; any other non-numeric name throws NumberFormatException.
		String s = chrName.toLowerCase().startsWith("chr") ? chrName.substring(3) : chrName;
		if (s.equalsIgnoreCase("X")) {
			return 23;
		} else if (s.equalsIgnoreCase("Y")) {
			return 24;
		}
		return Integer.parseInt(s);
	}

	/**
	 * The design's chromosomes in design order: with autosomal the autosomes, otherwise the sex
	 * chromosomes (chrX, chrY) the design has.
	 */
	public static String[] get_Autosomal_NonAutosomal_Chromosomes(Design design, boolean autosomal)
			throws IncompleteImportException, CGHException {
		List<String> chromosomes = new ArrayList<>();
		for (String chrName : design.getChrNames()) {
			// Only the exact names chrX and chrY, in any case, count as sex chromosomes; every
			// other name goes to the autosomal list.
			boolean sexChromosome = chrName.equalsIgnoreCase("chrX") || chrName.equalsIgnoreCase("chrY");
			if (sexChromosome != autosomal) {
				chromosomes.add(chrName);
			}
		}
		return chromosomes.toArray(new String[0]);
	}

	/** The value on the log2 scale; type tells what kind of value it is (a ratio). NaN for a value that is not positive. */
	public static float logifyValue(float value, Util.DATATYPE type) {
		// log2 is computed as ln(value)/ln(2): 4 gives 2 and 0.5 gives -1. Zero, negative values
		// and NaN give NaN.
		return value > 0 ? (float) (Math.log(value) / Math.log(2)) : Float.NaN;
	}

	/** The id of the imported genotype reference of this name; null when there is none. */
	public static String getGenotypesReferenceIdForName(String referenceName) {
		// Looks the name up among the genotype references held in the WorkSpace.
		GenotypeReference reference = WorkSpace.getInstance().getGenotypeReferences().getGenotypeReference(referenceName);
		return reference == null ? null : reference.getId();
	}

	/**
	 * The species a genome build belongs to, from the setting "SPECIES." + build name (e.g.
	 * SPECIES.Hg19=Homo sapiens); "NA" for a build without one.
	 */
	public static String getSpeciesInfo(String genomeBuild) {
		// With SPECIES.Hg19=Homo sapiens set, "Hg19" gives "Homo sapiens". The value goes through
		// getProperty, so a -D system property overrides the resource.
		return getProperty("SPECIES." + genomeBuild, "NA");
	}

	public static boolean canWrite(String directory) {
		File dir = new File(directory);
		// False both for a path that does not exist and for a path that is a plain file.
		return dir.isDirectory() && dir.canWrite();
	}

	/** The program's folder for cached data, ending with a separator. */
	public static String getCachedDataDirectory() {
		// The default is the user's home folder plus ".snp". A separator is added when missing, so
		// callers can append a file name directly.
		String dir = getProperty("CACHED_DATA_DIR", System.getProperty("user.home") + File.separator + ".snp");
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/** The folder workflow output goes to; null when not set. */
	public static String getWorkflowOutputDirectory() {
		// Read through getProperty, so a -D system property takes precedence over the settings
		// resource.
		return getProperty("WORKFLOW_OUTPUT_DIR", (String) null);
	}
}
