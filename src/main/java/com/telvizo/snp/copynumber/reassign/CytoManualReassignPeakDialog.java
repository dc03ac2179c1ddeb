/*
 * Drives a dialog for reviewing and manually correcting one record's copy-number peak fit, with
 * tabs for the fit, the log-ratio normalization, optional ploidy-score plots and QC metrics.
 * setDialogTitle loads the record, createUI builds the tabs and buttons, and showDataInDialog
 * copies the assigner's peaks into an untouched original, an accepted result and an editable temp.
 * Table edits, adds and deletes change only the temp and append to tempAuditLog. Recalculate
 * refits the temp through determineSlopeForManualStep, and Accept deep-copies it into the result
 * and moves the audit entries into auditLog. actionOkPressed then decides whether to rerun the
 * aberration step or diploid centralization, and submits a rerun job through workspace keys.
 */
package com.telvizo.snp.copynumber.reassign;
import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.application.framework.CGHUIManager;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.application.framework.chart.ChartUtil;
import com.telvizo.cgh.dal.entity.AberrationRecord;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArray;
import com.telvizo.cgh.dal.entity.MicroArraySampleInfo;
import com.telvizo.cgh.dal.entity.RecordAnalysisSettings;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.dal.entity.Workflow;
import com.telvizo.cgh.dal.entity.WorkflowJob;
import com.telvizo.cgh.dal.persistence.AbstractPersistenceType;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.liteMultiSampleTriage.model.MSTInterval;
import com.telvizo.cgh.stacked.StackedTriageView;
import com.telvizo.cgh.stacked.data.IntervalDataUtil;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.ui.MainMenuTabs;
import com.telvizo.cgh.ui.components.CGHJOptionPane;
import com.telvizo.cgh.ui.components.CGHPanel;
import com.telvizo.cgh.ui.components.ImageResource;
import com.telvizo.cgh.ui.components.NumericTextField;
import com.telvizo.cgh.ui.components.UIProperties;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.util.HeaderRenderer;
import com.telvizo.cgh.util.MathUtil;
import com.telvizo.cgh.util.UserPrivilegesUtil;
import com.telvizo.cgh.util.Util;
import com.telvizo.database.connection.NewDatabaseConnectionManager;
import com.telvizo.snp.ploidy.PloidyCNAssignerCancer;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.copynumber.peakfinder.Peaks;
import com.telvizo.snp.gcCorrection.RobustRegression;
import com.telvizo.snp.gcCorrection.workflow.ui.PlotGCCorrection;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.misc.SNPQCmetrics;
import com.telvizo.snp.smoothing.workflow.SmoothingParams;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.tooltip.BalloonTip;
import com.jidesoft.tooltip.ShadowSettings;
import com.jidesoft.tooltip.shadows.DropShadow;
import com.jidesoft.tooltip.shadows.LeftBottomDrop;
import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;

import de.centigrade.agilentlaf.support.AgilentLafControl;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import org.apache.commons.validator.routines.IntegerValidator;
import org.apache.log4j.Logger;
import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Dialog for manually reassigning copy-number peaks.
 * It supports redrawing charts/tables and tracking changes to peaks.
 * 
 */
public class CytoManualReassignPeakDialog extends CGHDialog {
	/** Logger for this class */
	private static Logger objLogger = Logger.getLogger(CytoManualReassignPeakDialog.class.getName());

	/**
	 * Copy number treated as the reference (ploidy) peak. It is refreshed from getPloidyStatus in
	 * resetGraphNTable and read by the static fitting helpers and every ploidy check. Because it
	 * is static, opening the dialog for another record overwrites the value for all instances.
	 */
	private static float ploidyPeak = 2;

	/** the manual fit string denotes the qc method */
	public static final String MANUAL_FIT_STR = "ManualFit";
	/**
	 * Icon that QCMetricCellRenderer puts beside the AOH/cnLOH row name when per-chromosome
	 * details can be opened.
	 */
	private static URL resource = ImageResource.class.getResource("jideIcons/sinfo_16x16.png");

	/**
	 * Shared application workspace, used to pass the record in, publish help-panel keys and hand
	 * the rerun request to the job command.
	 */
	private WorkSpace ws = WorkSpace.getInstance();
	/**
	 * Record under review. setDialogTitle sets it, and it must be non-null before createUI and
	 * showDataInDialog run, since both read it without checks.
	 */
	private com.telvizo.cgh.dal.entity.Record record = null;
	/**
	 * Gates all editing. It is true only when the current user holds the checkout, either from the
	 * start or after isRecordCheckout completes a checkout.
	 */
	private boolean isRecordCheckOutByCurrentUser = false;
	/**
	 * Set only when the record is signed out and not checked out. It disables adding and deleting
	 * peaks and makes every table cell read-only for users without the checkout.
	 */
	private boolean isRecordSigendOff = false;
	/**
	 * Result of checkCytoV1Records. True when no workflow status value exists for the record's
	 * job, which blocks every edit path.
	 */
	private boolean isCytoV1Record = false;

	/** table contains cn, freq, log-ratio data */
	private JTable table = null;

	/**
	 * Container for the peak-detection chart. redrawLeftGraph replaces its contents on each call.
	 */
	private CGHPanel leftChart = null;
	/**
	 * Container for the copy-number fit chart. redrawRightGraph replaces its contents on each
	 * call.
	 */
	private CGHPanel rightChart = null;
	/**
	 * Holds the SNP fit chart, or a placeholder with a red notice when no chart can be built for
	 * the record.
	 */
	private CGHPanel snpFitPanel = null;

	/**
	 * True when accepted peaks differ from the assigner's and a rerun job should be submitted when
	 * the dialog closes.
	 */
	private boolean resultChange = false;
	/**
	 * Table row highlighted green in the left chart, or -1 when none. redrawCharts redraws only
	 * when this changes.
	 */
	private int selectedRow = -1;
	/**
	 * Position of the selected peak in the base-sorted order used by the right chart, which can
	 * differ from the table row order.
	 */
	private int selectedRowIndexForRightGraph = -1;

	/** Button to reset values to the original settings */
	private JButton btnReset;
	/**
	 * Button to accept all current values as final fit
	 */
	private JButton btnAccept;

	/**
	 * Button to recalculate results
	 */
	private JButton btnRecalculate;

	/**
	 * contains original conditions prior to any user intervention
	 */
	// stores reference to an instance of peaks object used to populate table model
	private ManualReassignPeaks originalManualReAssignPeaks = null;

	/**
	 * Contains the final results from a manual reassignment
	 */
	// stores reference to selected peaks table model changes
	private ManualReassignPeaks resultManualReAssignPeaks_temp = null;
	/**
	 * Accepted peaks, drawn by both charts. Acceptance replaces it with a deep copy of
	 * resultManualReAssignPeaks_temp, so later edits to the temp never leak into it.
	 */
	private ManualReassignPeaks resultManualReAssignPeaks = null;
	/**
	 * True when the assigner supplied Gaussian fits. Only then are the edited Gaussians written
	 * back to the copied assigner before a rerun.
	 */
	private boolean isGaussianParamPermuted = false;
	/**
	 * Set only when checkForUnSavedState accepts changes. actionOkPressed then promotes the temp
	 * peaks to the result.
	 */
	private boolean changedResults = false;

	/**
	 * True when the original fit has exactly one peak and its CN is 2, 3 or 4. This enables the
	 * special CN-change and delete rules in CNTableModel.
	 */
	private boolean onePeakCondition = false;
	/**
	 * Set once the single original peak is deleted, after which CN edits only need some peak left
	 * at CN 2, 3 or 4.
	 */
	private boolean onePeakDeleted = false;

	/**
	 * Mutually exclusive with set2Triploid. In the single-peak case it decides in actionOkPressed
	 * whether the copied assigner's virtual-diploid flag is cleared and diploid centralization is
	 * forced.
	 */
	private boolean set2Diploid = false;
	private boolean set2Triploid = false;
	/** height of the single peak when only one peak with CN 2, 3 or 4 exists */
	private float onePeakHeight = 0.0f;

	/**
	 * Right-hand fit chart. redrawCharts fires a change on it, so redrawRightGraph must have run
	 * first.
	 */
	JFreeChart jfRchart = null;
	/**
	 * Empty chart shown in the SNP fit area when PlotGCCorrection has no chart for the record.
	 */
	private ChartPanel defaultChart = new ChartPanel(new JFreeChart(new XYPlot()));
	/**
	 * Tab titles. The change listener identifies tabs by title rather than index, because the tab
	 * order depends on whether ploidy scoring is on.
	 */
	public static final String SNP_FIT_PLOT_TAB = CGHMessages.getMessage(81608);
	public static final String NORMALIZATION_TAB = CGHMessages.getMessage(81609);
	public static final String QC_METRICS_TAB = CGHMessages.getMessage(81610);
	public static final String PLOIDY_SCORE_PLOTS_TAB = CGHMessages.getMessage(84374);

	/**
	 * Icon drawn on each row's delete button.
	 */
	public static final ImageIcon delIcon = new ImageIcon(ImageResource.class.getResource("delete.gif"));

	/*
	 * Audit trail Logging
	 */
	ArrayList<String> tempAuditLog = new ArrayList<String>();
	/**
	 * Entries already accepted. acceptPeaks moves pending entries here, and runJob writes them all
	 * to the record's log.
	 */
	ArrayList<String> auditLog = new ArrayList<String>();
	/**
	 * Opens createAddPeakDialog. It is disabled when the record has no assigner, is signed off, or
	 * is a V1 record.
	 */
	JButton addPeak = new JButton(CGHMessages.getMessage(80700));

	/**
	 * Edit flags. The _temp variants are set by adds and by changes, and acceptCalled copies them
	 * into the plain variants only if those are still false.
	 */
	boolean addPeakboolean = false;
	boolean addPeakboolean_temp = false;
	boolean deletePeakboolean = false;
	boolean deletePeakboolean_temp = false;
	/**
	 * Set once changes are accepted. At close it decides whether the job monitor is shown, and
	 * runJob clears it on failure.
	 */
	boolean closeTriageView = false;
	/**
	 * Set by checkForUnSavedState after the user accepts. It stops the window listener from
	 * running actionOkPressed again and skips the second accept prompt there.
	 */
	boolean manualPeaksAccepted = false;

	/**
	 * Help text and reference disclaimer labels. showButtons and showDisclaimer toggle them per
	 * tab.
	 */
	JLabel helplbl = null;
	JLabel refLabel = null;
	/**
	 * Median spacing between neighbouring detection-peak positions, computed in showDataInDialog.
	 * An added peak's height is its width divided by this. It stays 0 when the assigner has no
	 * peak positions, and added peaks then get height 0.
	 */
	double medianDxOfLogRatio = 0;

	/**
	 * Index in the original peaks whose Gaussian a new peak copies: the tallest peak at the ploidy
	 * CN, else the tallest peak overall. It is computed on the first add, cached, and cleared by
	 * Reset only in the single-peak case.
	 */
	int cn2peakindex = -1;

	/** metric names used in displaying purpose */
	private String[] metricDisplayNames = { CGHMessages.getMessage(82536), CGHMessages.getMessage(82537),
			CGHMessages.getMessage(82538), CGHMessages.getMessage(82539), CGHMessages.getMessage(82540),
			CGHMessages.getMessage(82541), CGHMessages.getMessage(82542), CGHMessages.getMessage(82543),
			CGHMessages.getMessage(82544), CGHMessages.getMessage(82545) };

	/** metrics as used internally */
	private String[] metricNames = { "DerivativeLR_Spread", "RestrictionControl", "Reference Correct", "SNP Call Rate",
			"Heterozygosity", "Goodness of Fit (Diploid Region)", "Separability", "Call Ambiguity", "Clonal Fraction",
			"cnLOH Fraction" };

    /**
     * Static, so this map is shared by every dialog instance.
     */
	// Key-value pair of metric name and whether it is in range for the record
	public static HashMap<String, Boolean> CGHSNPAttributeMap = new HashMap<String, Boolean>();

	/**
	 * Picks which QC model the renderers consult. When true, the shared component model built by
	 * CGHUtil is used; otherwise the nested QCMetricsTableModel is used.
	 */
	public boolean isMetricSetNameFound = false;
	// global AWT listener, removed again when the dialog is closed
	private AWTEventListener eventListener;
	/**
	 * Tab container. Its setSelectedIndex override keeps the fit tab selected while a peak cell is
	 * being edited.
	 */
	JTabbedPane tabbedPane;

	/**
	 * Loaded lazily from the record by every method that needs it, so each checks for null first.
	 */
	private RecordQCMetrics recordQCMetrics = null;

	/**
	 * Shared by all instances and reconfigured by every constructor. It prints metric values with
	 * exactly six decimals and no grouping.
	 */
	private static NumberFormat numFormat = NumberFormat.getInstance(Locale.ENGLISH);
	/**
	 * Workspace flag telling whether the dialog was opened from sample review. It holds a Boolean
	 * or null, and only an explicit FALSE selects the multi-sample check-in and check-out
	 * commands.
	 */
	private Object isFromSampleReview;
	private JTable qcMetricsTable;
	/**
	 * At most one balloon is shown; the previous one is hidden before a new one is built.
	 */
	private BalloonTip chrAOHPercentageTooltip;

	/**
	 * The balloon's content panel, excluded from the popup's outside-click handling so that
	 * scrolling or clicking inside it does not close it.
	 */
	private JPanel aohDetailsPanel = null;

	/**
	 * Read-only ploidy-score mode. The button panel and SNP fit chart are left out, every cell is
	 * uneditable, and the lock and delete columns get zero width.
	 */
	private boolean isCalculatePloidyOn = false;

	/**
	 * numFormat is static, so this setup applies to every dialog. For example, 0.1234567 formats
	 * as "0.123457".
	 */
	public CytoManualReassignPeakDialog() {
		this.isStartFromThread = false;
		// Create a number format to use
		numFormat.setMaximumFractionDigits(6);
		numFormat.setMinimumFractionDigits(6);
		numFormat.setGroupingUsed(false);

	}

	/**
	 * The dialog closes itself through close() in actionOkPressed and checkForUnSavedState, not on
	 * success.
	 */
	public boolean closeOnSuccess() {

		return false;
	}

	@Override
	public void dialogClosed() {
		// Restores the help-panel key that showDataInDialog saved before it replaced it.
		ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL, ws.get(CytoWorkspaceKeys.LAST_F1_CURRENT_SELECTED_PANEL));
		// The listener is registered on the default toolkit. Without removal it keeps receiving
		// every mouse event in the application after the dialog is gone.
		if (this.eventListener != null) {
			Toolkit.getDefaultToolkit().removeAWTEventListener(this.eventListener);
		}
		// The stacked view still reads the record under this key while it is open, so the key is
		// cleared only when that view is closed.
		if (!CGHUtil.isStackedViewOpen())
			ws.set(CytoWorkspaceKeys.MANUAL_REASSIGN_RECORD, null);
	}

	public void dialogClosing() {
	}

	/**
	 * Takes the main frame size less 30 by 40 pixels. On macOS the width is capped to 1000 once it
	 * reaches 1280, and the full frame height is used, capped to 860 once it reaches 900. For
	 * example, a 1440x900 frame gives 1000x860 on macOS and 1410x860 elsewhere.
	 */
	public Dimension getDialogSize() {
		Dimension frameSize = CGHUIManager.frame.getBounds().getSize();
		int width = (int) frameSize.getWidth() - 30;
		int height = (int) frameSize.getHeight() - 40;
		if (Util.isMacOS) {
			if (width >= 1280)
				width = 1000;
			height = (int) frameSize.getHeight();
			if (height >= 900)
				height = 860;

		}
		return new Dimension(width, height);
	}

	public void setDataInWorkSpace(WorkSpace ws) {
	}

	/**
	 * Loads the record and its checkout state as a side effect of building the title, so it must
	 * run before createUI and showDataInDialog.
	 */
	public String setDialogTitle() {
		this.record = (com.telvizo.cgh.dal.entity.Record) ws.get(CytoWorkspaceKeys.MANUAL_REASSIGN_RECORD);
		isFromSampleReview = ws.get(CytoWorkspaceKeys.OPEN_CGH_SNP_FIT_FROM_SAMPLE_REVIEW);
		// Unless the dialog was opened from sample review with a record, the selected record in an
		// open stacked view takes its place.
		if (record == null || isFromSampleReview == null || !(Boolean) isFromSampleReview) {
			if (CGHUtil.isStackedViewOpen()) {
				record = StackedTriageView.getInstance().getStackedMediator().getSelectedRecord();
			}
		}
		
		// Checkout is tested first, so a checked-out record never sets the signed-off flag even if
		// it is also signed out.
		if (record != null && record.isCheckOut()) {
			isRecordCheckOutByCurrentUser = record.isCheckOutByCurrentUser();
		} else if (record != null && record.isSignOut()) {
			isRecordSigendOff = true;
		}
		isCytoV1Record = checkCytoV1Records();
		// Assumes a record was found; the title is the message text followed by the array name.
		recordQCMetrics = record.getQCMetrics();
		String arrayID = record.getArrayID();
		MicroArray ma = ws.getMicroArrays().getMicroArrayByID(arrayID);
		return CGHMessages.getMessage(81098) + " : " + ma.getName();
	}

	/**
	 * Resets the edit flags and both audit lists, then builds three deep copies of the assigner's
	 * peaks. The original is kept for reference-peak lookups, the result holds the accepted state
	 * and the temp holds edits. Deep copies keep edits from reaching the assigner or each other.
	 * Any failure is printed, and the charts are still drawn from whatever state exists.
	 */
	public void showDataInDialog(WorkSpace ws) {

		addPeakboolean = false;
		addPeakboolean_temp = false;
		deletePeakboolean = false;
		deletePeakboolean_temp = false;
		auditLog.clear();
		tempAuditLog.clear();

		IAssigner cnAssign = getCNAssignerForRecord();
		if (cnAssign != null) {
			try {
				CombinedPeaks peaks = cnAssign.getPeaks();
				originalManualReAssignPeaks = new ManualReassignPeaks();
				originalManualReAssignPeaks.copyPeaks(peaks);
				ArrayList<GaussParams> gaussParams = new ArrayList<GaussParams>();
				GaussParams[] tempGaussParams = cnAssign.getGaussians();
				// With no Gaussians from the assigner, one placeholder per peak, with NaN
				// coefficient, keeps the Gaussian list the same length as the peak list.
				if (tempGaussParams == null) {
					int size = peaks.numPeaks();
					for (int i = 0; i < size; i++)
						gaussParams.add(new GaussParams(0, 0, Float.NaN));
					isGaussianParamPermuted = false;
				} else {
					for (int i = 0; i < tempGaussParams.length; i++)
						gaussParams.add((GaussParams) CGHUtil.deepCopy(tempGaussParams[i]));
					isGaussianParamPermuted = true;
				}

				originalManualReAssignPeaks.setGaussParams((ArrayList<GaussParams>) CGHUtil.deepCopy(gaussParams));
				// Applied to the original before the copies are made, so the result and temp
				// inherit whatever lock state it sets.
				originalManualReAssignPeaks.setFixed();
				resultManualReAssignPeaks = (ManualReassignPeaks) CGHUtil.deepCopy(originalManualReAssignPeaks);
				resultManualReAssignPeaks_temp = (ManualReassignPeaks) CGHUtil.deepCopy(originalManualReAssignPeaks);

				List<Float> cnList = originalManualReAssignPeaks.getCN();
				// For example, a single peak with CN 3 turns on the single-peak rules and records
				// its height. A single peak with CN 5 does not.
				if (cnList.size() == 1) {
					Float cn = cnList.get(0);
					if (2.0f == cn || 3.0f == cn || 4.0f == cn) {
						onePeakCondition = true;
						onePeakHeight = originalManualReAssignPeaks.getHeights().get(0);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			addPeak.setEnabled(false);
		}
		if (isRecordSigendOff || isCytoV1Record) {
			addPeak.setEnabled(false);
		}

		// Needs the buttons and panels from createUI, and fills the table and charts from the
		// copies made above.
		resetGraphNTable();
		if (cnAssign != null) {
			float[] xpeaks = cnAssign.getXpeaks();
			if (xpeaks != null) {
				// With positions {-0.5, 0, 0.6} the gaps are {0.5, 0.6} and the median is 0.55.
				// With one position, that position itself is used.
				if (xpeaks.length > 1) {
					// distances between neighbouring peaks
					float[] distAry = new float[xpeaks.length - 1];
					for (int i = 0, k = 1; i < xpeaks.length - 1; i++, k++) {
						distAry[i] = xpeaks[k] - xpeaks[i];
						if (xpeaks.length == k)
							break;

					}
					medianDxOfLogRatio = MathUtil.calcMedianfloatArray(distAry);
				} else if (xpeaks.length == 1) {
					medianDxOfLogRatio = xpeaks[0];
				}
			}
		}

		// Saves the current help key so dialogClosed can restore it, then points help at the fit
		// plot.
		ws.set(CytoWorkspaceKeys.LAST_F1_CURRENT_SELECTED_PANEL,
				ws.get(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL));
		ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL, "SampleReview|CGHSNP_Plot");
	}

	/**
	 * May return null when the record has no copy-number assigner. Callers check for that before
	 * using it.
	 */
	public IAssigner getCNAssignerForRecord() {
		IAssigner assigner = record.getCNAssigner();
		return assigner;
	}

	/**
	 * Showing the glass pane blocks input to the dialog while the wait cursor is up; hiding it
	 * restores input.
	 */
	private void setCursor(boolean onOrOff) {
		Component glassPane = this.dlg.getGlassPane();
		if (onOrOff) {
			glassPane.setVisible(true);
			glassPane.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else {
			glassPane.setVisible(false);
			glassPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Builds the tabs, the QC summary strip and the button panel. The QC tab models are built
	 * before the summary strip, so the static in-range map is already filled when the strip picks
	 * its renderers.
	 */
	public void createUI(JPanel container) {
		container.setLayout(new BorderLayout(2, 5));
		Component btnPanel = getButtonPanel();
		tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT) {
			private static final long serialVersionUID = 6664971287527322674L;

			public void setSelectedIndex(int index) {
				int st = tabbedPane.indexOfTab(SNP_FIT_PLOT_TAB);
				if (getSelectedIndex() == st) {
					// if cell editor is active disable tab navigation
					index = (!table.isEditing()) ? index : st;
				}
				super.setSelectedIndex(index);
			}
		};
		AgilentLafControl.get().setStyle(tabbedPane, ":agilentlaf:Secondary");

		// Ploidy-score mode adds a fourth tab and leaves out the button panel, so no peak can be
		// changed in that mode.
		isCalculatePloidyOn = "ON"
				.equals(record.getAnalysisSettings().getCalculatePloidyScoreStatus());

		if (isCalculatePloidyOn) {
			tabbedPane.addTab(SNP_FIT_PLOT_TAB, createManualReassignPeakPanel());
			tabbedPane.addTab(NORMALIZATION_TAB, createNormalizationPanel());
			tabbedPane.addTab(PLOIDY_SCORE_PLOTS_TAB, createPloidyScorePlotsPanel());
			tabbedPane.addTab(QC_METRICS_TAB, createQCMetricsPanel());
		} else {

			tabbedPane.addTab(SNP_FIT_PLOT_TAB, createManualReassignPeakPanel());
			tabbedPane.addTab(NORMALIZATION_TAB, createNormalizationPanel());
			tabbedPane.addTab(QC_METRICS_TAB, createQCMetricsPanel());
		}
		tabbedPane.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent ce) {
				JTabbedPane pane = (JTabbedPane) ce.getSource();
				String strTitle = pane.getTitleAt(pane.getSelectedIndex());
				if (SNP_FIT_PLOT_TAB.equals(strTitle)) {
					// Peak buttons appear only on the fit tab and the reference disclaimer only on
					// the QC tab. Each tab also sets its own help-panel key.
					showButtons(true);
					showDisclaimer(false);
					ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL,
							"SampleReview|CGHSNP_Plot");
				} else if (QC_METRICS_TAB.equals(strTitle)) {
					showButtons(false);
					showDisclaimer(true);
					ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL, "SampleReview|CGHSNP_Plot|QC_Metrics");
				} else if (NORMALIZATION_TAB.equals(strTitle)) {
					showButtons(false);
					showDisclaimer(false);
					ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL, "SampleReview|CGHSNP_Plot|CGH_Distribution");
				} else {
					showButtons(false);
					showDisclaimer(false);
					ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL, "SampleReview|CGHSNP_Plot|Ploidy_Score_Plots");
				}

			}
		});

		container.add(getSNPQCMetricTablePane(), BorderLayout.NORTH);
		container.add(tabbedPane, BorderLayout.CENTER);

		if (!isCalculatePloidyOn) {
			container.add(btnPanel, BorderLayout.SOUTH);
		}

		container.setBorder(new EmptyBorder(1, 1, 1, 1));
		this.dlg.setResizable(true);

		// Closing the window goes through the same path as Accept unless changes were already
		// accepted. actionOkPressed sets DO_NOTHING_ON_CLOSE whenever it stops early, which keeps
		// the window open.
		this.dlg.addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent e) {
				if (!manualPeaksAccepted)
					actionOkPressed();
			}
		});
		addAWTListener();
	}

	private Component getButtonPanel() {
		btnRecalculate = new JButton(CGHMessages.getMessage(81028));
		// Recalculate works through redrawRightGraph. It refits the temp peaks only while this
		// button is still enabled, so the button is disabled after the redraws. redrawTable then
		// shows the refit CNs, and the audit entry records the temp CN list as new and the
		// accepted list as old.
		btnRecalculate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnAccept.setEnabled(true);
				redrawLeftGraph();
				redrawRightGraph();
				redrawTable();

				final List<Float> cnOld = resultManualReAssignPeaks.getPeaks().getCN();

				// Joins the CNs with commas, for example [2.0, 3.0] becomes "2.0,3.0".
				StringBuilder cnPeakValueOld = new StringBuilder("");

				int i = 0;
				for (Float float1 : cnOld) {
					cnPeakValueOld.append("" + float1 + "");

					i++;
					if (i < cnOld.size()) {
						cnPeakValueOld.append(",");
					}
				}

				final List<Float> cnNew = resultManualReAssignPeaks_temp.getPeaks().getCN();

				StringBuilder cnPeakValueNew = new StringBuilder("");
				int j = 0;
				for (Float float1 : cnNew) {
					cnPeakValueNew.append("" + float1 + "");

					j++;
					if (j < cnNew.size()) {
						cnPeakValueNew.append(",");
					}
				}
				// Every audit entry in this class uses the same fixed separator between its
				// fields. This one is tag, new list, old list and a millisecond timestamp.
				tempAuditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2ManualPeakRecalculate\u00ab\u00e2\u00e6"
						+ cnPeakValueNew + "\u00ab\u00e2\u00e6" + cnPeakValueOld + "\u00ab\u00e2\u00e6"
						+ new Date().getTime());
				btnRecalculate.setEnabled(false);

			}
		});

		// Accept runs the same path as closing the window: save the changes, offer check-in, and
		// possibly submit a rerun.
		this.btnAccept = new JButton(CGHMessages.getMessage(31699));
		this.btnAccept.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOkPressed();
			}

		});

		this.btnReset = new JButton(CGHMessages.getMessage(5011));
		this.btnReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionResetPressed();
			}
		});

		addPeak.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Adding a peak requires the named privilege and a checkout. The wait cursor set
				// here is cleared inside createAddPeakDialog just before its modal dialog opens.
				if (UserPrivilegesUtil.isCurrentUserHasPrvlg("Workflow Submission")) {
					if (!isRecordCheckout(true)) {
						return;
					}
					setCursor(true);
					createAddPeakDialog();
				} else {
					CGHJOptionPane.showMessageDialog(CGHUIManager.getParentComponent(),
							CGHMessages.getPattern(84069, new Object[] { "Workflow Submission" }),
							CGHMessages.getMessage(81009), CGHJOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		CGHPanel panelButton =  new CGHPanel();
		panelButton.setBizLafStyle(CGHPanel.BUTTON_PANEL);
		panelButton.add(addPeak);
		panelButton.add(Box.createHorizontalStrut(5));
        panelButton.add(this.btnReset);
        panelButton.add(Box.createHorizontalStrut(5));
        panelButton.add(this.btnRecalculate);
        panelButton.add(Box.createHorizontalStrut(5));
        panelButton.add(this.btnAccept);
        panelButton.add(Box.createHorizontalStrut(5));		
        helplbl = new JLabel();
		// Three lines of localized help joined as HTML so the label wraps them.
		helplbl.setText(getManualReassignDesc());

		refLabel = new JLabel();
		
		CGHPanel buttonPanel = new CGHPanel(new BorderLayout());
		buttonPanel.setBizLafStyle(CGHPanel.BUTTON_PANEL);
		buttonPanel.add(helplbl, BorderLayout.WEST);
		buttonPanel.add(refLabel, BorderLayout.CENTER);
		buttonPanel.add(panelButton, BorderLayout.EAST);
		buttonPanel.setBorder(new EmptyBorder(1, 2, 1, 2));

		return buttonPanel;
	}

	/**
	 * Makes the temp the accepted state. The deep copy keeps later edits from changing it. The
	 * buttons are disabled until the next edit, the right chart is redrawn without the refit
	 * series, and the pending audit entries are flushed.
	 */
	private void acceptCalled() {
		this.resultManualReAssignPeaks = (ManualReassignPeaks) CGHUtil.deepCopy(this.resultManualReAssignPeaks_temp);
		this.resultManualReAssignPeaks.setFixed();
		this.resultManualReAssignPeaks_temp.setFixed();

		// disable all buttons
		btnAccept.setEnabled(false);
		btnRecalculate.setEnabled(false);
		btnReset.setEnabled(false);

		// repaint right chart and table is required
		redrawRightGraph();

		resultChange = true;
		((CNTableModel) table.getModel()).fireTableDataChanged();
		acceptPeaks(this.resultManualReAssignPeaks.getPeaks().getCN());
		if (addPeakboolean == false)
			addPeakboolean = addPeakboolean_temp;
		if (deletePeakboolean == false)
			deletePeakboolean = deletePeakboolean_temp;

	}

	/**
	 * Toggles the peak-editing controls together; the tab listener hides them on every tab except
	 * the fit tab.
	 */
	public void showButtons(boolean bool) {
		addPeak.setVisible(bool);
		btnRecalculate.setVisible(bool);
		btnAccept.setVisible(bool);
		btnReset.setVisible(bool);
		helplbl.setVisible(bool);

	}



    /**
     * Shows a disclaimer only on the QC tab, and only when the genotype reference is neither
     * missing nor one of the two names listed. The design's annotation version, read with a
     * database query, must also equal "v141". Every other case blanks the label.
     */
    public void showDisclaimer(boolean visible) {
        refLabel.setVisible(visible);
        if (visible) {
            GenotypeReference genotypeReference = record.getMicroArray().getGenotypeReference();

            if (genotypeReference == null) {
                refLabel.setText("");
            } else if ("Agilent Female_dbSNP141".equals(genotypeReference.getName())
                    || "Agilent Male_dbSNP141".equals(genotypeReference.getName())) {

                refLabel.setText("");
            } else {
                String designID = record.getMicroArray().getDesignIdentifier();
                if (designID != null) {
                    // Uses the PostgreSQL #>> path operator to read the annotate_to_snpversion
                    // text from the design's generalinfo JSON.
                    String sqlQuery = "select generalinfo#>>'{annotate_to_snpversion}' from cyto_design_properties where designid= ?";
                    String generalinfo = NewDatabaseConnectionManager.getJDBCTemplate().queryForObject(sqlQuery, new Object[]{designID}, String.class);
                    if (generalinfo != null && generalinfo.equalsIgnoreCase("v141")) {
                        refLabel.setText(CGHMessages.getMessage(84108));
                    } else {
                        refLabel.setText("");
                    }
                } else {
                    refLabel.setText("");
                }
            }
        } else {
            refLabel.setText("");
        }
    }

    /**
     * Builds the one-row QC summary strip above the tabs, one column per entry in metricNames.
     * Columns whose metric is flagged out of range get the red snpQCMetricCellRenderer.
     */
    private Component getSNPQCMetricTablePane() {
        JPanel tablepanel = new JPanel(new BorderLayout(5, 5));
        final JTable table = new JTable();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        table.setModel(new DefaultTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public int getRowCount() {
                return 1;
            }

            @Override
            public Class getColumnClass(int iCol) {
                return Object.class;

            }

            @Override
            public Object getValueAt(int row, int col) {

                try {

                    // Values are read on each paint, so the metrics are loaded lazily here if no
                    // other panel has loaded them yet.
                    if (recordQCMetrics == null) {
                        recordQCMetrics = record.getQCMetrics();
                    }

                    // A missing or non-Float value throws here and falls to the catch, so it shows
                    // the same fallback text as NaN.
                    Float d = ((Float) recordQCMetrics.getMetricValue(metricNames[col])).floatValue();
                    Float tmpd = Float.NaN;
                    if (d != null) {
                        tmpd = d;
                    }
                    if (!Float.isNaN(tmpd)) {
                        // Zero prints as "0.0" rather than six zeros. Other values use six
                        // decimals, for example 0.25 shows as "0.250000".
                        if (tmpd == 0) {
                            return "" + tmpd;
                        } else {
                            return numFormat.format(tmpd);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return CGHMessages.getMessage(10024);
            }

            @Override
            public String getColumnName(int col) {
                return metricDisplayNames[col];
            }

            @Override
            public int getColumnCount() {
                return metricDisplayNames.length;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int colIndex) {
                return false;    // Disallow the editing of any cell
            }
        });
        JScrollPane jScrollPaneForTable = new JScrollPane(table);
        int width = (int) getDialogSize().getWidth();
        // Fixed 55-pixel height fits the header and single row. The width follows the dialog
        // width.
        jScrollPaneForTable.setSize(width, 55);
        jScrollPaneForTable.setPreferredSize(new Dimension(width, 55));

        tablepanel.add(jScrollPaneForTable, BorderLayout.NORTH);
        tablepanel.setBorder(new TitledBorder(CGHMessages.getMessage(31677)));
        CGHUtil.setCytoHeaderRendererForTable(table, true);

        table.setRowHeight(25);

        TableColumnModel columnModel = table.getColumnModel();

        // Widths for the first nine of the ten columns; the last one takes the remaining space.
        columnModel.getColumn(0).setPreferredWidth(80);
        columnModel.getColumn(1).setPreferredWidth(70);
        columnModel.getColumn(2).setPreferredWidth(70);
        columnModel.getColumn(3).setPreferredWidth(50);
        columnModel.getColumn(4).setPreferredWidth(60);
        columnModel.getColumn(5).setPreferredWidth(145);
        columnModel.getColumn(6).setPreferredWidth(50);
        columnModel.getColumn(7).setPreferredWidth(50);
        columnModel.getColumn(8).setPreferredWidth(50);

        // Comma list of metrics eligible for red highlighting, with a built-in default when the
        // setting is absent.
        String manual_dialog_metrics = SNPConfig.getProperty("MANUAL_DIALOG_QC_METRICS_NAMES", "IsGoodGrid,AnyColorPrcntFeatNonUnifOL,DerivativeLR_Spread,gRepro,g_BGNoise,g_Signal2Noise,g_SignalIntensity,rRepro,r_BGNoise,r_Signal2Noise,r_SignalIntensity,RestrictionControl,Reference Correct,SNP Call Rate,Heterozygosity,Goodness of Fit (Diploid Region),Separability,Call Ambiguity,Clonal Fraction,Call Accuracy");
        String[] CellWiseColor = manual_dialog_metrics.split(",");


        int count = table.getColumnCount();
        // Stops before the last column, so the final metric in metricNames is never highlighted.
        for (int cellCounter = 0; cellCounter < (count - 1); cellCounter++) {
            TableColumn column = columnModel.getColumn(cellCounter);
            String strColName = getNonLocalizedColumnName(cellCounter);
            for (int cellColorIndex = 0; cellColorIndex < CellWiseColor.length; cellColorIndex++) {
                if (strColName.equalsIgnoreCase(CellWiseColor[cellColorIndex])) {
                    // When the static map is still empty, it borrows the map from the shared
                    // component model.
                    if (CGHSNPAttributeMap == null || CGHSNPAttributeMap.isEmpty())
                        CGHSNPAttributeMap = com.telvizo.cgh.ui.components.QCMetricsTableModel.CGHSNPAttributeMap;
                    // With a named metric set, the shared component model's verdict is checked
                    // first. A false entry there marks the column red without consulting the
                    // static map.
                    if (isMetricSetNameFound
                            && com.telvizo.cgh.ui.components.QCMetricsTableModel.CGHSNPAttributeMap.get(strColName) != null
                            && !com.telvizo.cgh.ui.components.QCMetricsTableModel.CGHSNPAttributeMap.get(strColName)) {

                        column.setCellRenderer(new snpQCMetricCellRenderer());
                        break;
                    }
                    if (CGHSNPAttributeMap.get(strColName) != null
                            && !CGHSNPAttributeMap.get(strColName).booleanValue()) {

                        column.setCellRenderer(new snpQCMetricCellRenderer());
                        break;
                    }
                }
            }
        }

        table.getTableHeader().setResizingAllowed(false);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        return tablepanel;
    }

    /**
     * Maps a summary-strip column to the internal metric key used for lookups in the config list
     * and in-range maps.
     */
    public String getNonLocalizedColumnName(int iIndex) {
        return metricNames[iIndex];
    }

    /**
     * Lays out the fit tab in a grid. The two charts share rows 0 and 1 with equal weight, the
     * peak table takes row 2 with weight 0.3, and the SNP fit chart takes row 3 with weight 0.8.
     * The SNP fit chart is built in every mode but added only when ploidy scoring is off.
     */
    public CGHPanel createManualReassignPeakPanel() {

        CGHPanel dataPanel = CGHPanel.createNewPanel();

        dataPanel.setDoubleBuffered(true);
        dataPanel.setLayout(new GridBagLayout());

        dataPanel.add(getLeftGraphPane(),
                new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(1, 0, 1, 0), 0, 0));
        dataPanel.add(getRightGraphPane(),
                new GridBagConstraints(1, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(1, 0, 1, 0), 0, 0));


        dataPanel.add(getTablePane(),
                new GridBagConstraints(0, 2, 2, 1, 1.0, .3, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(1, 2, 0, 2), 0, 0));

        Component snpPanel = getSNPFitGraph();
        if (!isCalculatePloidyOn)
            dataPanel.add(snpPanel,
                    new GridBagConstraints(0, 3, 2, 1, 1.0, 0.8, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH,
                            new Insets(3, 2, 0, 2), 0, 0));

        CGHPanel parentPanel = CGHPanel.createNewPanel();
        parentPanel.setLayout(new BorderLayout());
        parentPanel.add(dataPanel, BorderLayout.CENTER);

        return parentPanel;

    }


    /**
     * Shows the GC-fit and CGH-fit charts in a split pane, with an empty chart when either is
     * unavailable.
     */
    public CGHPanel createNormalizationPanel() {
        CGHPanel parentPanel = CGHPanel.createNewPanel();
        parentPanel.setLayout(new BorderLayout());
        CGHPanel normalizedLogRatioDistributionPanel = CGHPanel.createNewPanel();
        normalizedLogRatioDistributionPanel.setLayout(new BorderLayout());

        ChartPanel leftChart = PlotGCCorrection.getGCFitChart(record);

        if (leftChart == null) {
            XYPlot plot = new XYPlot();
            JFreeChart chart = new JFreeChart(plot);
            leftChart = new ChartPanel(chart);
        }
        leftChart.setBorder(MainMenuTabs.Panel_Rounded_Border);
        normalizedLogRatioDistributionPanel.add(leftChart, BorderLayout.CENTER);

        if (recordQCMetrics == null) {
            recordQCMetrics = record.getQCMetrics();
        }
        float deviation = (float) recordQCMetrics.getDerivative_LRSpread_Norm();
        int smoothWidth = SmoothingParams.SMOOTH_WIDTH;
        // When no fixed smoothing width is configured, it is floor((spread/0.025)^2), capped at
        // 100. For example, a spread of 0.2 gives 64, and 0.3 gives 144, which is capped to 100.
        if (smoothWidth == -1) {
            smoothWidth = Math.min(100, (int) Math.floor((deviation / 0.025) * (deviation / 0.025)));
        }
        String smoothingWidthLabelStr = CGHMessages.getMessage(31901) + smoothWidth;

        JLabel smoothingWidthLabel = new JLabel(smoothingWidthLabelStr);
        smoothingWidthLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        normalizedLogRatioDistributionPanel.add(smoothingWidthLabel, BorderLayout.NORTH);
        normalizedLogRatioDistributionPanel.setBorder(new TitledBorder(PlotGCCorrection.NORMALIZED_LOG_RATIO_DISTRIBUTION));
        CGHPanel chart2pan = CGHPanel.createNewPanel();
        chart2pan.setLayout(new BorderLayout());
        ChartPanel rightChart = PlotGCCorrection.getCghFitChart(record);
        if (rightChart == null) {
            XYPlot plot = new XYPlot();
            JFreeChart chart1 = new JFreeChart(plot);
            rightChart = new ChartPanel(chart1);
        }
        rightChart.setBorder(MainMenuTabs.Panel_Rounded_Border);

        JLabel jempty = new JLabel(" ");
        jempty.setHorizontalAlignment(SwingConstants.RIGHT);
        chart2pan.add(jempty, BorderLayout.NORTH);
        chart2pan.add(rightChart, BorderLayout.CENTER);
        chart2pan.setBorder(new TitledBorder(PlotGCCorrection.CGH_FIT_CHART));
        JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, normalizedLogRatioDistributionPanel, chart2pan);
        jSplitPane.setOneTouchExpandable(true);

        jSplitPane.setDividerSize(7);
        jSplitPane.setContinuousLayout(false);
        jSplitPane.setDoubleBuffered(true);
        // The left side gets 45% of any extra width when the pane is resized.
        jSplitPane.setResizeWeight(0.45);
        parentPanel.add(jSplitPane, BorderLayout.CENTER);
        return parentPanel;
    }

    /**
     * Passes null to the panel when the record has no QC metrics.
     */
    private JPanel createPloidyScorePlotsPanel() {
        if (recordQCMetrics == null) {
            recordQCMetrics = record.getQCMetrics();
        }
        return new PloidyScorePlotsTabPanel(recordQCMetrics != null ? recordQCMetrics.getPloidyScoresMap() : null);

    }

    /**
     * Builds the QC tab, choosing the model by whether the record names a metric set. Without one,
     * the nested QCMetricsTableModel is used, which also rebuilds the static in-range map. With
     * one, the shared component model is used and its metric-set name is shown above the table.
     */
    public CGHPanel createQCMetricsPanel() {
        CGHPanel parentPanel1 = CGHPanel.createNewPanel();
        parentPanel1.setLayout(new BorderLayout());
        qcMetricsTable = new JTable();
        qcMetricsTable.setRowHeight(24);
        qcMetricsTable.getTableHeader().setResizingAllowed(false);
        qcMetricsTable.getTableHeader().setReorderingAllowed(false);
        qcMetricsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A click on the AOH/cnLOH row opens its per-chromosome balloon;
        // showChromosomeAOHPercentageToolTip ignores other cells.
        qcMetricsTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                Point p = e.getPoint();
                int row = qcMetricsTable.rowAtPoint(p);
                int col = qcMetricsTable.columnAtPoint(p);
                showChromosomeAOHPercentageToolTip(p, row, col);
            }
        });
        JPanel snpQCMetricVersionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        try {
            if (!Boolean.valueOf(CGHUtil.checkMetricSetNameAndProtocolNameInRecordProperties(this.record))) {

                isMetricSetNameFound = false;
                qcMetricsTable.setModel(new QCMetricsTableModel(record));
                String protocolName = this.record.getProperties().get("Protocol");
                String infoMessage = CGHMessages.getPattern(83817, new String[]{protocolName});
                snpQCMetricVersionPanel.add(new JLabel(infoMessage));

            } else {

                isMetricSetNameFound = true;
                com.telvizo.cgh.ui.components.QCMetricsTableModel qcTableModel = CGHUtil.getModelForCGHSNPFitDialog(record);
                qcMetricsTable.setModel(qcTableModel);
                String metricSetName = qcTableModel.getSelectedMetricSet();
                String infoMessage = CGHMessages.getPattern(83817, new String[]{metricSetName});
                snpQCMetricVersionPanel.add(new JLabel(infoMessage));
            }
        } catch (Exception e) {

            e.printStackTrace();
            // If model selection fails, the error is logged and the table keeps its default empty
            // model.
            objLogger.error(new CGHException(1000, e));
        }

        TableColumnModel columnModel = qcMetricsTable.getColumnModel();

        int count = qcMetricsTable.getColumnCount();

        for (int cellCounter = 0; cellCounter < count; cellCounter++) {
            TableColumn column = columnModel.getColumn(cellCounter);
            column.sizeWidthToFit();
            column.setHeaderRenderer(new HeaderRenderer());
            // Each renderer is told which model class to read in-range flags from, and whether the
            // SNP result exists for the AOH icon.
            column.setCellRenderer(new QCMetricCellRenderer(isMetricSetNameFound, this.record.isSNPResultAvailable()));
        }

        JScrollPane qcScrollPane = new JScrollPane(qcMetricsTable);
        UIProperties.setProperties(qcScrollPane);
        qcScrollPane.setBorder(MainMenuTabs.Panel_Rounded_Border);

        parentPanel1.setBorder(new TitledBorder(CGHMessages.getMessage(10020)));
        // The version label is added only in the named-metric-set case.
        if (isMetricSetNameFound)
            parentPanel1.add(snpQCMetricVersionPanel, BorderLayout.NORTH);
        parentPanel1.add(qcScrollPane, BorderLayout.CENTER);
        return parentPanel1;
    }

    /**
     * Builds the help text from three localized messages, joined as HTML line breaks.
     */
    private String getManualReassignDesc() {
        StringBuilder strDescription = new StringBuilder();
        strDescription.append("<html>");
        strDescription.append(CGHMessages.getMessage(81029))
                .append("<br>");
        strDescription.append(CGHMessages.getMessage(81030))
                .append("<br>");
        strDescription.append(CGHMessages.getMessage(81031))
                .append("<br>")
                .append(" </html>");
        return strDescription.toString();
    }

    /**
     * Only creates the bordered container. redrawLeftGraph fills it later.
     */
    private Component getLeftGraphPane() {
        CGHPanel pan = CGHPanel.createNewPanel();
        pan.setLayout(new BorderLayout());
        pan.setBorder(new EmptyBorder(10, 2, 2, 2));
        leftChart = CGHPanel.createNewPanel();
        leftChart.setLayout(new BorderLayout());
        pan.add(leftChart, BorderLayout.CENTER);
        leftChart.setBorder(MainMenuTabs.Panel_Rounded_Border);
        return pan;
    }

    /**
     * Creates the panel and draws into it once. redrawSNPFitGraph calls back here if the panel
     * does not exist yet.
     */
    private Component getSNPFitGraph() {
        snpFitPanel = CGHPanel.createNewPanel();
        snpFitPanel.setLayout(new BorderLayout());
        snpFitPanel.setBorder(MainMenuTabs.Panel_Rounded_Border);
        redrawSNPFitGraph();
        return snpFitPanel;
    }

    /**
     * Only creates the bordered container. redrawRightGraph fills it later.
     */
    private Component getRightGraphPane() {
        CGHPanel pan = CGHPanel.createNewPanel();
        pan.setLayout(new BorderLayout());
        pan.setBorder(new EmptyBorder(10, 2, 2, 2));
        rightChart = CGHPanel.createNewPanel();
        rightChart.setLayout(new BorderLayout());
        pan.add(rightChart, BorderLayout.CENTER);
        rightChart.setBorder(MainMenuTabs.Panel_Rounded_Border);
        return pan;
    }

    /**
     * Creates the peak table. The model and column setup come later from redrawTable, which
     * replaces the model on every redraw.
     */
    private Component getTablePane() {
        table = new JTable();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                JTable target = (JTable) e.getSource();
                int viewRow = target.rowAtPoint(e.getPoint());

                // Selecting a row moves the green highlight in both charts.
                redrawCharts(target, viewRow);
                table.clearSelection();
                table.addRowSelectionInterval(viewRow, viewRow);
                // Deferred so it runs after the table has finished handling this click. Any cell
                // editor open then is committed through setValueAt, and the table is refreshed.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (table.isEditing()) {
                            table.getCellEditor().stopCellEditing();
                        }
                        table.updateUI();
                    }
                });

                // In ploidy mode clicks only select. Otherwise a right click offers deletion, and
                // a double click on a record the user has not checked out offers checkout.
                if (!isCalculatePloidyOn) {
                    // check for the right click
                    if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
                        showPopup(viewRow, (Component) e.getSource(), e.getPoint());
                    }
                    if (!isRecordCheckOutByCurrentUser) {
                        if (SwingUtilities.isLeftMouseButton(e)) {
                            if (e.getClickCount() >= 2) {
                                isRecordCheckout(true);
                            }
                        }
                    }
                }
            }
        });

        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent keyEvent) {

                int keyCode = keyEvent.getKeyCode();
                if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN
                        || keyCode == KeyEvent.VK_ENTER) {
                    JTable target = (JTable) keyEvent.getSource();
                    int[] rows = target.getSelectedRows();
                    for (int viewRow : rows) {
                        if (viewRow != -1) {
                            redrawCharts(target, viewRow);
                        }
                    }
                }
            }
        });
        JScrollPane tableScrollPane = new JScrollPane(table);
        UIProperties.setProperties(tableScrollPane);
        tableScrollPane.setBorder(MainMenuTabs.Panel_Rounded_Border);
        return tableScrollPane;
    }

    /**
     * The popup's single item deletes the clicked row. It is disabled for signed-off and V1
     * records.
     */
    public void showPopup(final int viewRow, Component invoker, Point p) {
        JPopupMenu pop = new JPopupMenu();
        JMenuItem annotateMenuItem = new JMenuItem(getLiteral(80702));
        annotateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                deleteButtonClick(viewRow);
            }
        });
        if (isRecordSigendOff || isCytoV1Record) {
            annotateMenuItem.setEnabled(false);
        }
        pop.add(annotateMenuItem);
        pop.show(invoker, (int) p.getX(), (int) p.getY());
    }
	public void deleteButtonClick(int row) {
		
		// Every delete needs a checkout. isRecordCheckout can perform one after asking the user.
		if(isRecordCheckout(true)){
			CNTableModel dataModel = (CNTableModel) table.getModel();
			List<Float> cnlist=dataModel.peaks.getCN();
			Float cn = cnlist.get(row);
			// With a nonzero diploid-centralization correction, the last peak at the ploidy CN
			// cannot be deleted unless the single-peak rules apply.
			if (cn == getPloidyPeak() && record.getRecordNormalization().getDiploidCentralizationCorrection() != 0) {
				boolean existPeakwhichITC=false;
				for(int i=0;i<cnlist.size();i++){
					if(i!=row && cnlist.get(i) == getPloidyPeak()){
						existPeakwhichITC=true;
						break;
					}
				}
				if(!existPeakwhichITC && !onePeakCondition){
					CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getMessage(81032), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
					if (table.isEditing()) {
						table.getCellEditor().stopCellEditing();
					}
					return;
				}
			}

			// In single-peak mode at least one remaining peak must keep CN 2, 3 or 4. For example,
			// CNs [2, 5] refuse deletion of the first row, because only [5] would be left.
			if(onePeakCondition){
				List<Float> cn2 = (List) CGHUtil.deepCopy(cnlist);
				cn2.remove(row);
				if(!cn2.contains(2f) && !cn2.contains(3f) && !cn2.contains(4f)){
					CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getMessage(81032), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
					if (table.isEditing()) {
						table.getCellEditor().stopCellEditing();
					}
					return;
				}
			}
			int reply = CGHJOptionPane.showConfirmDialog(dlg,getLiteral(80711),getLiteral(5157),JOptionPane.YES_NO_OPTION);
			if(reply == JOptionPane.YES_OPTION)
			{
				// Captured before deletion, so the audit entry can describe the removed peak.
				Float logRatio = dataModel.peaks.getBase().get(row);
				Float height= dataModel.peaks.getHeights().get(row);
				Float peakwidth= dataModel.peaks.getWidths().get(row);
				dataModel.peaks.deletePeak(row);
				addPeakboolean_temp=true;
				btnRecalculate.setEnabled(true);
				btnReset.setEnabled(true);
				// A deleted peak whose height equals the single original peak's height is taken to
				// be that peak. changeOnDeletedOnePeak then picks a new reference among the
				// remaining CN 2, 3 and 4 peaks.
				if(onePeakCondition && onePeakHeight==height){
					onePeakDeleted=true;
					dataModel.changeOnDeletedOnePeak();
				}
				dataModel.fireTableDataChanged();
				deletePeakboolean=true;
				// Entry records height, width, log ratio, CN and the 1-based row of the deleted
				// peak.
				tempAuditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2ManualPeakDelete\u00ab\u00e2\u00e6"+height+","+peakwidth+","+logRatio+","+cn+","+(row+1)+"\u00ab\u00e2\u00e6\u00ab\u00e2\u00e6"+new Date().getTime());
				btnRecalculate.setEnabled(true);
			}
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
		}
	}
	/**
	 * Collects candidate intervals with at least the minimum probe count, sorted by chromosome
	 * then start. A modal dialog then asks for a CN and an interval. On OK the new peak takes the
	 * interval's median log ratio and the reference peak's Gaussian shape, and it is appended to
	 * the temp peaks. Any exception is logged and no dialog is shown.
	 */
	public void createAddPeakDialog(){
		try
		{
			if(recordQCMetrics == null) 
			{
				recordQCMetrics = record.getQCMetrics();
			}
			float noise = (float) recordQCMetrics.getDerivative_LRSpread_Norm();
			// Same minimum-probe rule as the smoothing width in createNormalizationPanel. For
			// example, a spread of 0.15 gives floor(36) = 36 probes.
			int minProbes=SmoothingParams.SMOOTH_WIDTH;
			if(minProbes ==-1)
				minProbes = Math.min(100, (int) Math.floor((noise/0.025)*(noise/0.025)));
			ArrayList<ManualInterval>bpIn=new ArrayList<ManualInterval>();
			boolean isSVOpen = CGHUtil.isStackedViewOpen();
			String[] allChrs = record.getChrNames();
			RecordNormalization rn = record.getRecordNormalization();
			// With the stacked view open, intervals come per chromosome and are filtered here by
			// probe count. Otherwise the persistence query filters them, and log ratios are
			// reloaded only when the chromosome changes between intervals.
			if(isSVOpen){
				for(String chrName : allChrs){
					// Sex chromosomes are never offered as intervals for a new peak.
					if(chrName.equalsIgnoreCase("chrX") || chrName.equalsIgnoreCase("chrY")){
						continue;
					}
					MSTInterval prevInterval = null;
					List<MSTInterval> abrInter = null;
					int chr1 = record.getChromosomeIndex(chrName);
					abrInter = IntervalDataUtil.getAberrantIntervalsWithoutSupressed(record.getRecordId(), chr1);
					float lrs[] = record.getOriginalMicroArrayInstance().getLogRatios(chrName, rn);
					if(abrInter!=null){
						for(MSTInterval mstI : abrInter){

							int numOfProbes = ((AberrationRecord)record).getNumberOfProbes(mstI, false);
							if(numOfProbes >= minProbes){
								// Median of the interval's log ratios over its inclusive
								// probe-index range.
								float median = calcMedianfloatArray(lrs, mstI.begIndex, mstI.endIndex);
								bpIn.add( new ManualInterval(mstI.chr, mstI.begIndex, mstI.endIndex, mstI.start, mstI.stop,chrName,median,numOfProbes));
							}
						}
					}
				}
			}else{
				String prevChrName = "";
				float lrs[] = null;
				List<MSTInterval> intervals = AbstractPersistenceType.getInstance().getIntervalsAboveNumberOfProbes(record.getRecordId(), minProbes);
				if(!intervals.isEmpty()){
					IMicroArray ma = record.getOriginalMicroArrayInstance();
					for(MSTInterval interval : intervals){
						// Chromosome names are looked up one position above the interval's
						// chromosome index.
						String chrName = record.getChrname(interval.chr+1);
						if(chrName.equalsIgnoreCase("chrX") || chrName.equalsIgnoreCase("chrY"))
							continue;
						if(!prevChrName.equalsIgnoreCase(chrName)){
							lrs = ma.getLogRatios(chrName, rn);
							prevChrName = chrName;
						}
						float median = calcMedianfloatArray(lrs, interval.begIndex, interval.endIndex);
						bpIn.add(new ManualInterval(interval.chr, interval.begIndex, interval.endIndex, interval.start, interval.stop,chrName,median,interval.noOfNonNanProbes));
					}
				}
			}
			bpIn.trimToSize();
			// Orders the list by chromosome index, then by start position within a chromosome.
			Collections.sort(bpIn, new Comparator<ManualInterval>() {
				@Override
				public int compare(ManualInterval o1, ManualInterval o2) {
					Integer chr1 = o1.chr;
					Integer chr2 = o2.chr;
					if(chr1.equals(chr2))
						return Integer.valueOf(o1.begPos).compareTo(Integer.valueOf(o2.begPos));
					else
						return chr1.compareTo(chr2);
				}
			});
			// Allowed CN range for a new peak, 0 to 16 unless configured otherwise. The CN cell
			// editor applies the same range.
			int min_peak_cn_val =SNPConfig.getProperty("MIN_PEAK_CN_VALUE", 0);
			int max_peak_cn_val =SNPConfig.getProperty("MAX_PEAK_CN_VALUE", 16);

			final JDialog dialog = new JDialog(dlg, getLiteral(80700),true);// true for modal pane
			dialog.setLayout(new BorderLayout());
			JLabel reAssignMedianLabel = new JLabel(getLiteral(80703));
			reAssignMedianLabel.setHorizontalAlignment(SwingConstants.RIGHT);		
			final JComboBox bpsComboBox = new JComboBox(bpIn.toArray(new ManualInterval[0]));
			JLabel cnValuelLabel = new JLabel(getLiteral(80704));
			cnValuelLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			JLabel defaultCnValuelLabel = new JLabel("("+CGHMessages.getMessage(81033)+" = "+min_peak_cn_val +" "+CGHMessages.getMessage(81034)+" = "+max_peak_cn_val+")");
			defaultCnValuelLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			final NumericTextField cnValue = new NumericTextField(2);

			final JButton ok = new JButton(getLiteral(6040));
			final JButton cancel = new JButton(getLiteral(5009));

			final CGHPanel jpnlDialog = CGHPanel.createNewPanel();
			jpnlDialog.setLayout(new GridBagLayout());

			jpnlDialog.add(cnValuelLabel,new GridBagConstraints(0, 0, 1, 1, 0, 0,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,5,1,0), 0, 0));
			jpnlDialog.add(cnValue, new GridBagConstraints(1, 0, 1, 1, 1, 0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,1,5), 0, 0));

			jpnlDialog.add(defaultCnValuelLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,5,0), 0, 0));

			jpnlDialog.add(reAssignMedianLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,5,5,0), 0, 0));
			jpnlDialog.add(bpsComboBox, new GridBagConstraints(1, 2, 1, 1, 1, 0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));

			JLabel scanWindow = new JLabel(CGHMessages.getPattern(80769, new Object[]{minProbes}));
			jpnlDialog.add(scanWindow, new GridBagConstraints(0, 3, 2, 1, 1, 0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));
			UIProperties.setProperties(scanWindow, UIProperties.LABELSTYLE.PLAIN);

			reAssignMedianLabel.setDisplayedMnemonic('L');
			reAssignMedianLabel.setLabelFor(bpsComboBox);
			cnValuelLabel.setDisplayedMnemonic('C');
			cnValuelLabel.setLabelFor(cnValue);

			final CGHPanel buttonPanel = CGHPanel.createNewPanel();
			buttonPanel.setBizLafStyle(CGHPanel.BUTTON_PANEL);

			// Add buttons to panel
			buttonPanel.add(ok);
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(cancel);
			// Set up key mnemonics

			cancel.setMnemonic('O');
			ok.setMnemonic('A');	
			// Cancel and Escape both hide the dialog, show its parent again and dispose of it
			// without changing any peak.
			cancel.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					dialog.setVisible(false);
					dialog.getParent().setVisible(true);
					dialog.dispose();
				}
			});
			ok.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent ev_1) {
					int numOfitem=bpsComboBox.getItemCount();
					// An empty candidate list means no interval met the probe minimum.
					if(numOfitem==0)
					{  
						CGHJOptionPane.showMessageDialog(dialog,CGHMessages.getMessage(30899),getLiteral(2005),JOptionPane.ERROR_MESSAGE);
						return;
					}
					ManualInterval mi=(ManualInterval)bpsComboBox.getSelectedItem();
					float lg=mi.getMedian();
					//Check CN non empty & validations
					String val = cnValue.getText();
					if(val==null || val.trim().length()==0){
						CGHJOptionPane.showMessageDialog(dialog,getLiteral(80706),getLiteral(2005),JOptionPane.ERROR_MESSAGE);
						return;
					}else{
						IntegerValidator iValidator = new IntegerValidator();
						int cn = 0;
						// Only whole numbers pass, so input such as "2.5" or "x" is rejected
						// before the range check.
						if(iValidator.isValid(val)){
							cn = iValidator.validate(val);

						}else{
							CGHJOptionPane.showMessageDialog(dialog,getLiteral(80708),getLiteral(2005),JOptionPane.ERROR_MESSAGE);
							return;
						}
						if(cn < min_peak_cn_val || cn > max_peak_cn_val){
							CGHJOptionPane.showMessageDialog(dialog,CGHMessages.getPattern(80709,
									new Object[]{min_peak_cn_val,max_peak_cn_val}),
									getLiteral(2005),JOptionPane.ERROR_MESSAGE);
							return;
						}else{
							ManualReassignPeaks manPeaks = ((CNTableModel)table.getModel()).peaks;
							List<Float> cnArray = manPeaks.getCN();
							List<Float> baseArray = manPeaks.getBase();
							// Each check shows its own error and returns true when it fails: an
							// existing peak with the same log ratio, the same CN with the same log
							// ratio, or a break in CN ordering by log ratio. Index -1 excludes no
							// existing row.
							if(checkPeakWithSameLogratioExits(lg, baseArray, -1))
								return;
							if(checkSamePeakExits(cn, lg, cnArray, baseArray, -1))
								return;
							if(checkPeakLogratioValue(cn, lg, cnArray, baseArray,-1))
								return;
							float h =0;
							// For example, original CNs [1, 2, 2] with heights [5, 9, 7] pick
							// index 1. With no CN at the ploidy value, the tallest peak overall is
							// picked. The result is cached across adds.
							if(cn2peakindex==-1){
								List<Float> cnList = originalManualReAssignPeaks.getCN();
								List<Float> hList = originalManualReAssignPeaks.getHeights();
								for(int i=0;i<cnList.size();i++){
									if(cnList.get(i) == getPloidyPeak()){
										if(cn2peakindex!=-1){
											Float hi1 = hList.get(cn2peakindex);
											Float hi2 = hList.get(i);
											if(hi1<hi2)
												cn2peakindex=i;
										}else
											cn2peakindex=i;
									}
								}
								if(cn2peakindex==-1){
									cn2peakindex=0;
									for(int i=1;i<hList.size();i++){
										Float hi1 = hList.get(cn2peakindex);
										Float hi2 = hList.get(i);
										if(hi1<hi2)
											cn2peakindex=i;
									}
								}
							}

							// The new peak copies the reference Gaussian's sigma and coefficient.
							// Its search window is the new log ratio plus or minus that sigma.
							GaussParams cn2peakGaussParam = originalManualReAssignPeaks.getGaussParams().get(cn2peakindex);
							float sd = cn2peakGaussParam.getSigma();
							h = cn2peakGaussParam.getCoeff();
							float minLimit = lg - sd;
							float maxLimit = lg + sd;
							int peakSD = 0;
							float totalPeaksOnly = 0;
							IAssigner assigner = getCNAssignerForRecord();
							if (assigner != null) {
								float[] xpeaks = assigner.getXpeaks();
								if(xpeaks!=null){
									// Counts detection-peak positions strictly inside the window.
									// The count is stored with the new peak.
									for(int i=0;i<xpeaks.length;i++){
										float xpeak = xpeaks[i];
										if(xpeak>minLimit && xpeak<maxLimit){
											totalPeaksOnly++;
										}
									}
									// Takes the last index that FinderUtils returns for
									// LesserEqualTo against the new log ratio, or 0 when none is
									// returned.
									List indices = FinderUtils.findIndices(xpeaks, lg, FinderUtils.CompareCondition.LesserEqualTo);
									if(!indices.isEmpty()){
										peakSD=(Integer)indices.get(indices.size()-1);
									}else
										peakSD=0;	
								}
							}
							int probesLength=0;
							// With the setting on (the default), probes from every listed interval
							// whose median equals the chosen one are counted. For example,
							// intervals at indices 100..199 and 300..349 with the same median give
							// 150 probes.
							if(SNPConfig.getProperty("COUNT_PROBES_WITH_EQUAL_MEDIAN_VALUE",true)){
								for(int i=0;i<numOfitem;i++)
								{
									ManualInterval mii=(ManualInterval)bpsComboBox.getItemAt(i);
									if(mii.getMedian() == lg)
									{
										probesLength+=(mii.endInd-mii.begInd+1);
									}
								}
							}
							else{
								probesLength+=(mi.endInd-mi.begInd+1);
							}
							// Width scales the reference coefficient by this peak's probe count
							// relative to the assigner's probe count for peak 2. For example, 150
							// probes against 300 gives 0.5 times the coefficient. Height then
							// divides width by the median peak spacing, for example 0.5/0.55 ≈
							// 0.91.
							float width = ((float)probesLength)*(1.0f)/((assigner!=null?assigner.getNumberOfProbesInPeak2():1))*h;
							// peak height is the width divided by the median spacing of log ratios
							float peakheight = 0; 
							if(medianDxOfLogRatio!=0)
								peakheight = (float) (width/medianDxOfLogRatio);
							GaussParams instance = new GaussParams(lg, sd, width);

							CNTableModel dataModel = (CNTableModel)table.getModel();
							// Appends to the peaks the table shows, which are the temp peaks.
							dataModel.peaks.addPeak(lg, cn, peakheight, totalPeaksOnly, instance, peakSD);

							//Below are for storing the temporary values to be used during OK operation
							resultManualReAssignPeaks_temp = dataModel.peaks;
							// Peak count after the append, logged as the new peak's 1-based
							// position.
							int newPeakIndex = dataModel.peaks.length();
							addPeakboolean_temp = true;
							btnRecalculate.setEnabled(true);
							btnReset.setEnabled(true);
							// Accept stays disabled until Recalculate runs, so an added peak's
							// neighbours are refit before acceptance.
							btnAccept.setEnabled(false);
							dataModel.fireTableDataChanged();
							dialog.setVisible(false);
							dialog.getParent().setVisible(true);
							dialog.dispose();
							tempAuditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2ManualPeakAdd\u00ab\u00e2\u00e6"+lg+","+(float)cn+","+newPeakIndex+"\u00ab\u00e2\u00e6\u00ab\u00e2\u00e6"+new Date().getTime());
							CGHJOptionPane.showMessageDialog(dialog,getLiteral(80710),getLiteral(6131),JOptionPane.INFORMATION_MESSAGE);
							btnRecalculate.setEnabled(true);
						}
					}
				}

			});
			final TitledBorder titledBorder = new TitledBorder(getLiteral(80700));
			jpnlDialog.setBorder(titledBorder);
			dialog.add(jpnlDialog, BorderLayout.CENTER);
			dialog.add(buttonPanel, BorderLayout.SOUTH);
			dialog.setSize(425, 250);
			dialog.setResizable(false);
			// Escape closes the dialog the same way as Cancel.
			KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
			dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape,"CloseAction");
			dialog.getRootPane().getActionMap().put("CloseAction",new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.setVisible(false);
					dialog.getParent().setVisible(true);
					dialog.dispose();
				}
			});
			dialog.setLocationRelativeTo(dlg);
			// The wait cursor must be cleared before the modal dialog blocks this thread.
			setCursor(false);
			dialog.setVisible(true);
		}
		catch(Exception ex) 
		{
			objLogger.error(new CGHException(1000, ex));
		}
	}

	/**
	 * Returns true, after showing an error, when any other peak has exactly the same log ratio.
	 * For example, log ratios [0.0, 0.4] reject a new peak at 0.4 but accept 0.41. The index lets
	 * an edited row skip itself.
	 */
	public boolean checkPeakWithSameLogratioExits(float logratio,List<Float> logratios,Integer peakIndex) {
		boolean isOk = false;
		 loop: for (int j = 0; j < logratios.size(); j++) {
			 if(peakIndex.intValue() == j)
				 continue;
			 Float value = logratios.get(j);
			 if(value.floatValue() == logratio){
				 isOk = true;
				 break loop;
			 }
		 }
		 if(isOk){
			 CGHJOptionPane.showMessageDialog(dlg, getLiteral(80768), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
		 }
		return isOk;
	}
	
	/**
	 * Returns true, after showing an error, when another peak has both the same integer CN and
	 * exactly the same log ratio.
	 */
	public boolean checkSamePeakExits(int cn,float logratio,List<Float> cnList,List<Float> logratios,Integer peakIndex) {
		boolean isOk = false;
		 loop: for (int j = 0; j < cnList.size(); j++) {
			 if(peakIndex.intValue() == j)
				 continue;
			 
			 if(cnList.get(j).intValue() == cn && logratios.get(j).floatValue() == logratio){
				 isOk = true;
				 break loop;
			 }
		 }
		 if(isOk){
			 CGHJOptionPane.showMessageDialog(dlg, getLiteral(80765), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
		 }
		return isOk;
	}
	

	/** checks whether a peak's logratio follows monotonicity rule .
	 * 
	 * @param cn_i cn of the checked peak
	 * @param ri logratio of the checked peak
	 * @param allCNs list of cns of existing peaks
	 * @param allRatios list of logratios of existing peaks
	 * @param peakIndex peak index, -1 indicates a peak to be added
	 * @return Returns *true* if it violates monotonicity rule, otherwise *false*
	 */
	public boolean checkPeakLogratioValue(int cn_i, float ri, List<Float> allCNs, List<Float> allRatios,int peakIndex) {
        //returns true if it violates monotonicity
        boolean result = false;
        int violatingCN = 0;
		String message = CGHMessages.getMessage(81035);
        int j = 0;
        // For example, CNs [1, 2, 3] with log ratios [-0.5, 0, 0.4] reject adding CN 2 at 0.5. The
        // CN 3 peak lies below it, so the message names CN 3 and row 3. The loop stops at the
        // first violating peak.
        for (; j < allCNs.size(); j++) {
        	if(peakIndex == j)
				 continue;
            Float cn_j = allCNs.get(j);
            if (cn_j.intValue() > cn_i) {
                //i is less than j
                if (allRatios.get(j).floatValue() < ri) {
                    violatingCN = cn_j.intValue();
                    result = true;
                    break;
                }
            } else if (cn_j.intValue() < cn_i) {
                //i is more than j
                if (allRatios.get(j).floatValue() > ri) {
                    violatingCN = cn_j.intValue();
                    result = true;
                    message = CGHMessages.getMessage(81036);
                    break;
                }
            }
        }
        if (result) {
        	String type = CGHMessages.getMessage(81037);
        	if(peakIndex != -1)
        		type = CGHMessages.getMessage(81038);
            CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getPattern(80766, new Object[]{type,message, violatingCN, j + 1}), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
            return true;
        }
        return false;
    }

	//for calculating the median of the array
	public static float calcMedianfloatArray(float array[], int start, int end) {
		// Copies the inclusive range start..end and takes its median. For example, start 10 and
		// end 14 give five values. An empty source array gives 0.
		if(array.length <= 0)
			return 0;
		
		float arraySpecified [] = new float[(end-start+1)];
		System.arraycopy(array, start, arraySpecified, 0, arraySpecified.length);

		if(arraySpecified.length == 0)
			return 0;
		
		return MathUtil.calcMedianfloatArray(arraySpecified, true);
	}
	
	public boolean isRecordCheckout(boolean displayWarning){
		// V1 records can never be edited, so this refuses before checking checkout.
		if(isCytoV1Record){
			CGHJOptionPane.showMessageDialog(dlg, "CGH&SNP Fit " + CGHMessages.getMessage(81039), CGHMessages.getMessage(2005), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// For a user without the checkout, no prompt appears when displayWarning is false, and the
		// result is false.
		if(!isRecordCheckOutByCurrentUser){
    		String strMsg = CGHUtil.getRecordWarningMessage(record);
    		if(strMsg!=null && displayWarning){
    			if(table.isEditing()){
    				table.getCellEditor().stopCellEditing();    				
    			}
    			// Only the warning that matches message 80511 leads to a checkout offer, and that
    			// offer needs the checkout privilege. Any other warning is just shown.
    			if(strMsg.equals(getLiteral(80511))){
    				String taskListName = "";
    				taskListName = "Checkin/Checkout Records";
    				
    				//check if the checked-in/out privilege is granted or not 
    				if(!UserPrivilegesUtil.isCurrentUserHasPrvlg(taskListName)){
   				    	String strPvlgMsg = CGHMessages.getPattern(84069, new Object[] {taskListName});
   				    	CGHJOptionPane.showMessageDialog(StackedTriageView.getInstance().getFrameInstance(), strPvlgMsg, CGHMessages.getMessage(81009), JOptionPane.ERROR_MESSAGE);	
   				    	return false;
   				    }
    				
    				String message = getLiteral(80721);
					int response = CGHJOptionPane.showConfirmDialog(dlg,
			        		message, getLiteral(2004),
			        		JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
					if(response == JOptionPane.YES_OPTION){
						// The warning is read again after the user confirms, since the record's
						// state may have changed while the prompt was open.
						strMsg = CGHUtil.getRecordWarningMessage(record);
						
						if(strMsg.equals(getLiteral(80511))){
							//check out the record
							if(CGHUtil.isStackedViewOpen() && 
									Boolean.FALSE.equals(isFromSampleReview)) {
								callCommand(new String[] {"CHECK_OUT_MULTISAMPLE_TRIAGE_RECORD"});
							} else {
								callCommand(new String[] {"CHECK_OUT_TRIAGE_RECORD"});
							}
							Object isRecordCheckedOut = ws.get(CytoWorkspaceKeys.IS_RECORD_CHECKED_OUT);
							if(isRecordCheckedOut != null && (Boolean)isRecordCheckedOut){
								if(record.isCheckOut() && record.isCheckOutByCurrentUser()){
									isRecordCheckOutByCurrentUser = true;
									((CNTableModel)table.getModel()).fireTableDataChanged();
								}
							}
							// Returns true once the command is issued. Only the checkout flag and
							// table refresh depend on the workspace reporting success.
							return true;
						}else{
							CGHJOptionPane.showMessageDialog(dlg, strMsg, CGHMessages.getMessage(2005), JOptionPane.ERROR_MESSAGE);
						}
					}
    			}else{
    				CGHJOptionPane.showMessageDialog(dlg, strMsg, CGHMessages.getMessage(2005), JOptionPane.ERROR_MESSAGE);
    			}    			
    		}
    		return false;
    	}
		return true;
	}
	
	/**
	 * This method checks whether current user can write on workflow out putdirectory
	 * @return true if the directory is writable or not set, otherwise false
	 */
	private boolean canAccessToWorkflowOutputDirectory(){
		// No configured directory counts as writable. Otherwise the user is told that settings
		// cannot be updated.
		String directory = CGHUtil.getWorkflowOutputDirectory();
		if(directory != null  && !CGHUtil.canWrite(directory)){
			String WFoutputDirectoryCannotBeWritten = CGHMessages.getMessage(80586);
			String canNotUpdateSettings = CGHMessages.getPattern(80450, new Object[]{CGHMessages.getMessage(80239)});
			String message = WFoutputDirectoryCannotBeWritten + canNotUpdateSettings;
			CGHJOptionPane.showMessageDialog(CGHUIManager.getParentComponent(), message, CGHMessages.getMessage(2005), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	/**
	 * Discards unaccepted edits after confirmation. Clearing the temp makes redrawTable copy it
	 * again from the accepted result, so Reset returns to the last accepted state rather than the
	 * original fit.
	 */
	protected void actionResetPressed(){
		if(CGHJOptionPane.showConfirmDialog(dlg, CGHMessages.getMessage(31736), CGHMessages.getMessage(5157), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		onePeakDeleted = false;
		
		// Restores the single peak's original height and forgets the cached reference peak.
		if(onePeakCondition){
			onePeakHeight = originalManualReAssignPeaks.getHeights().get(0);
			cn2peakindex = -1;
		}
		set2Diploid = false;
		set2Triploid = false;
		resultManualReAssignPeaks_temp = null;
		resetGraphNTable();
		tempAuditLog.clear();
		deletePeakboolean_temp = false;
	    addPeakboolean_temp = false;
	}
	
	/**
	 * Final step of the dialog. It saves or discards edits, decides which analysis step must
	 * rerun, confirms with the user, hands the new assigner to runJob and closes. Every early
	 * return leaves DO_NOTHING_ON_CLOSE set, so the window stays open.
	 */
	protected void actionOkPressed(){
		// Users without the checkout get no save path; the method returns at once.
		if(!isRecordCheckOutByCurrentUser)
			return;
		
		// An open editor is committed first, and the user is asked to confirm again.
		if(this.table.isEditing()){
			this.table.getCellEditor().stopCellEditing();
			CGHJOptionPane.showMessageDialog(this.dlg, CGHMessages.getMessage(32093));
			this.dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			return;
		}
		// Negative CNs in the temp peaks block saving.
		if(checkForNegativeValues()){
			CGHJOptionPane.showMessageDialog(this.dlg, CGHMessages.getMessage(32094));
			this.dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			return;
		}
		
		this.dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		if(isRecordCheckOutByCurrentUser){
			this.dlg.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			int check = checkForUnSavedState();
			// The prompt results follow JOptionPane values: 0 proceeds, 1 means the edits were
			// discarded and the dialog closed, 2 is Cancel and -1 means the prompt was closed. A
			// refused accept, such as a disabled workflow, also returns 1.
			if(check == 2 || check == -1 || check==1){
				this.dlg.setCursor(Cursor.getDefaultCursor());
			    this.dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			    return;
			}else{
				// changedResults is true only after checkForUnSavedState accepted the edits.
				if(resultManualReAssignPeaks_temp != null && changedResults){
					resultManualReAssignPeaks = resultManualReAssignPeaks_temp;
					resultChange = true;
				}
			}
			
			boolean changeInDiploidCentralization = false;
			String job = null;
				// A nonzero correction means centralization already ran. The loop finds the
				// original peak at log ratio 0 and its height, and centralization must rerun if an
				// old base-0 peak lost the ploidy CN. It also reruns if any other peak at the
				// ploidy CN is now taller than that height. For example, a base-0 height of 100
				// and an added CN 2 peak of height 120 force a rerun. With no base-0 peak, the
				// last original peak's height is used.
				if(record.getRecordNormalization().getDiploidCentralizationCorrection()!=0.0f && resultChange &&
						originalManualReAssignPeaks != null && resultManualReAssignPeaks != null){
					//check for peak changes at normal base
	    			List<Float> oldRefPeaks = originalManualReAssignPeaks.getBase();
	    			int originalNormalizedIndex = -1;
					for (Float base : oldRefPeaks) {
						originalNormalizedIndex++;
						if (base == 0) //normalized peak's index
							break;
					}
					float diploidHeight = originalManualReAssignPeaks.getHeights().get(originalNormalizedIndex);
					
	    			// Flags parallel to the result peaks, telling added peaks from original ones.
	    			List<Boolean> newRefPeaks = resultManualReAssignPeaks.addedPeakIndex;
	    			List<Float> newPloidy = resultManualReAssignPeaks.getCN();
					List<Float> newBase = resultManualReAssignPeaks.getBase();
					
					int index = 0;
					boolean callDC = false;
					for (Boolean add : newRefPeaks) {
						if(!add){//old peak
							Float base = newBase.get(index);
							Float ploidy = newPloidy.get(index);
							
							if(base == 0 && ploidy != getPloidyPeak())
								callDC = true;
							
							if(base != 0 && ploidy == getPloidyPeak()){
								float newDiploidHeight = resultManualReAssignPeaks.getHeights().get(index);
								if(newDiploidHeight > diploidHeight){
									callDC = true;
								}
							}
						}else{//added peak
							Float ploidy = newPloidy.get(index);
							if(ploidy == getPloidyPeak()){
								float newDiploidHeight = resultManualReAssignPeaks.getHeights().get(index);
								if(newDiploidHeight > diploidHeight){
									callDC = true;
								}
							}
						}
						index++;
					}
					if(!callDC){
						RecordAnalysisSettings settings = this.record.getAnalysisSettings();
						if(settings != null){
							boolean isFilterON = false;
							// Any genomic region filter that is not OFF also forces a rerun from
							// centralization.
							if(!settings.getCghGenomicFilterDetails().getFilterInformation().equalsIgnoreCase("OFF") || 
									!settings.getLohGenomicFilterDetails().getFilterInformation().equalsIgnoreCase("OFF")){
								isFilterON = true;
							}
							if(isFilterON){
								System.out.println("Running from diploid state as Genomic Region Filter is set for record: "+ this.record.getRecordId());
								callDC = true;
							}
						}						
					}
					// Deleting a CN 2 peak forces the centralization rerun as well.
					if(callDC || resultManualReAssignPeaks.isDeletedCN2Peak){
						job = "DiploidCentralization";
						resultChange = true;
						changeInDiploidCentralization = true;
					}
				}
				if(job == null){
					job = "AberrationAlgo";
					// When SNP copy-number analysis is OFF for the record, the user is warned and
					// the dialog closes without a job.
					if(resultChange){
						RecordAnalysisSettings analysisSettings = this.record.getAnalysisSettings();
						if(analysisSettings != null && "OFF".equalsIgnoreCase(analysisSettings.getSnpCNStatus())){
							CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getMessage(32137), CGHMessages.getMessage(81040), JOptionPane.WARNING_MESSAGE);
							close();
							return;
						}
					}
				}
			
			//ask for user confirmation when no peak is left
			if(resultChange && resultManualReAssignPeaks != null && resultManualReAssignPeaks.getCN().isEmpty()){
				if(CGHJOptionPane.showConfirmDialog(dlg, CGHMessages.getMessage(80725), CGHMessages.getMessage(5157), 
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
					resultManualReAssignPeaks_temp = (ManualReassignPeaks)CGHUtil.deepCopy(resultManualReAssignPeaks);
					this.dlg.setCursor(Cursor.getDefaultCursor());
					this.dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				    return;
				}
				resultChange = false;
			}
			ws.set(CytoWorkspaceKeys.MANUAL_REASSIGN_CALL_STEP, "");
			ws.set(CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO, null);
			ArrayList<PeakChangedInfo> list = new ArrayList<PeakChangedInfo>();
			int revertFromSample = 0;
						
			if(resultChange){
				// The accept prompt appears here only if checkForUnSavedState did not already
				// accept.
				if(!manualPeaksAccepted){
					String message = CGHMessages.getMessage(80690);
					revertFromSample = CGHJOptionPane.showConfirmDialog(dlg, message, CGHMessages.getMessage(5157), JOptionPane.YES_NO_CANCEL_OPTION);
				
					if(revertFromSample == JOptionPane.YES_OPTION){
						if(checkForDisableAnalysisMethod())
							return;
						
						acceptCalled();
						
						message = CGHMessages.getMessage(80775);
						if(CGHJOptionPane.showConfirmDialog(this.dlg, message, CGHMessages.getMessage(5157), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
							if(CGHUtil.isStackedViewOpen() && 
									Boolean.FALSE.equals(isFromSampleReview)) {
								callCommand(new String[] {"CHECK_IN_MULTISAMPLE_TRIAGE_RECORD"});
							} else {
								callCommand(new String[] {"CHECK_IN_TRIAGE_RECORD"});
							}			
						}
						closeTriageView = true;
					} else if(revertFromSample == JOptionPane.CANCEL_OPTION)
						return;
				}
			
				// YES and OK share the value 0, so both a fresh Yes and an earlier acceptance
				// (which leaves the value at 0) run the job. No skips it.
				if(revertFromSample == JOptionPane.OK_OPTION || revertFromSample == JOptionPane.YES_OPTION){
					// Works on a deep copy of the assigner, so the record's own assigner is
					// unchanged unless the submitted job replaces it.
					IAssigner assigner = (IAssigner)CGHUtil.deepCopy(record.getCNAssigner());
					
					//create new peaks
					Peaks origPeaks = resultManualReAssignPeaks.getPeaks();
					CombinedPeaks peaks = new CombinedPeaks(origPeaks);
					assigner.setPeaks(peaks);
					// The cancer assigner's net slope is set from the new peaks' best slope.
					if (assigner instanceof PloidyCNAssignerCancer) {
						((PloidyCNAssignerCancer) assigner).netLRslope = peaks.getBestSlope();
					}
					if(isGaussianParamPermuted){
						//set gaussian parameters
						assigner.setGaussians(resultManualReAssignPeaks.getGaussParams().toArray(new GaussParams[0]));
					}
					
					// These two workspace flags are cleared on every rerun and set again only in
					// the single-peak case below.
					ws.remove(31795);
					ws.remove(31833);
					
					// In the single-peak case, a peak moved to CN 2 clears the virtual-diploid
					// flag and forces centralization. A peak moved to CN 3 or 4 makes the current
					// Gaussians the virtual-diploid parameters and sets the flag.
					if(onePeakCondition && assigner instanceof PloidyCNAssignerCancer){
						if(set2Diploid){
							((PloidyCNAssignerCancer)assigner).setVirtualDiploid(false);
						    job = "DiploidCentralization";
							changeInDiploidCentralization = true;
							ws.set(31795, false);
							ws.set(31833, false);
						}else if(set2Triploid){
							((PloidyCNAssignerCancer)assigner).setVirtualDipParams(assigner.getGaussians());
							((PloidyCNAssignerCancer)assigner).setVirtualDiploid(true);
							job = "DiploidCentralization";
							ws.set(31795, true);
							ws.set(31833, true);
						}
					}
					
					float windowSize = 0.0f;
					// Moving-average window size comes from workspace key 202. A missing value or
					// a parse failure leaves 0.
					String windowInfo = (String)ws.get(202);
					if(windowInfo != null){
						try {
							windowSize = CGHUtil.parseWindowSize(windowInfo);
						} catch (CGHException e) {
							e.printStackTrace();
						}
					}
					// Everything the rerun needs is collected here and published under
					// CYTO_CHANGE_PEAK_LIST_INFO before runJob issues the job command.
					PeakChangedInfo info = new PeakChangedInfo();
					info.setMicroArrayId(record.getArrayID());
					info.setChange(resultChange);
					info.setChangeInDiploidCentrailzation(changeInDiploidCentralization);
					info.setAssigner(assigner);
					info.setCallStepName(job);
					info.setMovAvgWindow(windowSize);
					info.setLastCorrectionValue(record.getRecordNormalization().getDiploidCentralizationCorrection());
					info.setRecordNormalization(record.getRecordNormalization());	
					info.setDlrStdDeviation(record.getQCMetrics().getDerivative_LRSpread_Norm());
					list.add(info);
				
					ws.set(CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO, list);
					runJob();
						
				}
			}
			this.dlg.setCursor(Cursor.getDefaultCursor());
		}		
		// runJob already shows the job monitor when MANUAL_FIT_CALLED is set. Otherwise the
		// monitor is shown here, but only when results were accepted.
		Object objValue = ws.get(CytoWorkspaceKeys.MANUAL_FIT_CALLED); 
		if(!(objValue != null && (Boolean)objValue) && closeTriageView)
			CGHUtil.showJobMonitor();
		ws.set(CytoWorkspaceKeys.MANUAL_FIT_CALLED, false);
		close();
	}
	
	//warns and returns true if the record's analysis method is disabled
	private boolean checkForDisableAnalysisMethod() {
		// Returns true, after an error, when the record's workflow exists and is disabled.
		// Accepting edits then stops.
		String workflowName = this.record.getProperties().get("Workflow");
		Workflow workflow = null;
		if(workflowName!= null)
			workflow = ws.getWorkflows().getWorkflowByName(workflowName);
		if(workflow != null && workflow.isDisable()){
			CGHJOptionPane.showMessageDialog(this.dlg, getLiteral(83819), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
			return true;
		}
		return false;
	}
	
	/**
	 * A record counts as V1 when no workflow status value exists for its job. A lookup failure
	 * counts as not V1.
	 */
	private boolean checkCytoV1Records() {
		PersistenceManager pm = PersistenceManager.getReference();
		String workflowJobId = this.record.getWorkflowJobId();
		Object obj = null ;
		try {
			obj = pm.getValue("WorkflowStatus",
					workflowJobId,
					"DNAx_WORKFLOW", null);
			if(obj!= null)
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Checks only the temp peaks, which hold every unaccepted edit.
	 */
	private boolean checkForNegativeValues(){
		if(resultManualReAssignPeaks_temp != null){
			List<Float> cnValues = resultManualReAssignPeaks_temp.getCN();
			if(cnValues != null){
				for (Float cn : cnValues) {
					if(cn != null && cn < 0)
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Submits the rerun through workspace keys and the CREATE_IMPORTED_ARRAY_JOB command. A failed
	 * sample-attribute directory check only warns. A job with no parent job gets a fresh rerun
	 * name. Accepted audit entries go to the record log before submission. Errors are shown and
	 * clear closeTriageView, so no monitor appears at close.
	 */
	private void runJob()
	{
		try
		{
			HashMap defaultSettings = (HashMap)ws.get(CytoWorkspaceKeys.COMMON_DEFAULT_SETTINGS);
			if( defaultSettings != null ) {
				String strSafFile = (String)defaultSettings.get(CytoWorkspaceKeys.SAMPLE_OUTPUT_DIR_USE_SAMPLE_ATTRS);
				if (strSafFile != null && strSafFile.equals("true")) {
					ArrayList<String> errorFiles = new ArrayList<String>();
					String safStrings = (String)defaultSettings.get(CytoWorkspaceKeys.SAMPLE_OUTPUT_DIR_SAMPLE_ATTRS);
					if (safStrings != null) {
						ArrayList<String> safRowdataString = new ArrayList<String>();
						safRowdataString.add(((MicroArray)record.getMicroArray()).getSAFRowData());
						boolean isValid = CGHUtil.checkSAFDirAttributes(safStrings, safRowdataString, false, errorFiles);
						if (!isValid) {
							CGHJOptionPane.showMessageDialog(this.dlg, CGHMessages.getMessage(80773));
						}
					}
				}
			}

			boolean freash = false;
			PersistenceManager pm = PersistenceManager.getReference();
			WorkflowJob wj =  (WorkflowJob)pm.getValue("WorkflowStatus", record.getWorkflowJobId(), 
					"", null);
			//a job without a parent job gets a fresh re-run job name
			if(!wj.getProperties().containsKey("PARENT_WF_JOB_ID"))
				freash = true;
			
			String execName = "ManualFit";
			String newWFJobName = AbstractPersistenceType.getInstance().getNewReRunJobName(
					freash,wj.getName(), execName);
			// Without a new job name, nothing is submitted and the error is only logged.
			if(newWFJobName == null){
				objLogger.error("New job name for re reun job found null.");
				return;
				
			}
				
			auditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2ManualPeakReassignWFStart\u00ab\u00e2\u00e6" +
					newWFJobName + "\u00ab\u00e2\u00e6\u00ab\u00e2\u00e6" +
	               new Date().getTime());
			AberrationRecord aberrationRecord = (AberrationRecord)record;
			
			// Writes every accepted entry, including the start entry just added, to the record's
			// log.
			for (String message : auditLog) {
				aberrationRecord.addLog(message, false);
			}
			
			ArrayList<String> allFinalInfo  = new ArrayList<String>();
			allFinalInfo.addAll(auditLog);
			ws.set(CytoWorkspaceKeys.MANUAL_WF_HISTORY_LOG, allFinalInfo);
			
			ws.set(CytoWorkspaceKeys.RERUN_JOB_NAME, newWFJobName);
			ws.set(CytoWorkspaceKeys.MICROARRAY_FOR_RERUN_JOB, record.getArrayID());
			ws.set(CytoWorkspaceKeys.RERUN_JOB, wj);

			ws.set(CytoWorkspaceKeys.RERUN_RECORD_ID, record.getRecordId());
			
			String wfJobDesc = "Manual Reassigned workflow from job "+ wj.getName();

			ws.set(CytoWorkspaceKeys.WORKFLOW_JOB_DESC, wfJobDesc);
			
			callCommand(new String[]{"CREATE_IMPORTED_ARRAY_JOB"});
			
			Object objValue = ws.get(CytoWorkspaceKeys.MANUAL_FIT_CALLED); 
			if(objValue != null && (Boolean)objValue)
				CGHUtil.showJobMonitor();
		}
		catch ( CGHException e )
		{
			e.printStackTrace();
			closeTriageView = false;
			CGHJOptionPane.showMessageDialog(this.dlg, e.getMessage(), CGHMessages.getMessage(2005), JOptionPane.ERROR_MESSAGE);
		} catch (IncompleteImportException e) {
			e.printStackTrace();
			closeTriageView = false;
			CGHJOptionPane.showMessageDialog(this.dlg, e.getMessage(), CGHMessages.getMessage(2005), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Asks about unaccepted edits, which exist whenever Recalculate or Accept is enabled, and
	 * returns the answer as a JOptionPane value. With no such edits it returns OK. Yes accepts,
	 * offers check-in and sets the accepted flags. No discards and closes. Cancel is passed back
	 * to actionOkPressed.
	 */
	private int checkForUnSavedState(){
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		
		// If there are unaccepted changes,
		// prompt user to accept changes and save results
		int retAnswer = JOptionPane.OK_OPTION;
		if (btnRecalculate.isEnabled() || btnAccept.isEnabled()) {
			retAnswer = CGHJOptionPane.showConfirmDialog(dlg,
					CGHMessages.getMessage(80690), CGHMessages.getMessage(5157), JOptionPane.YES_NO_CANCEL_OPTION);
			if (retAnswer == JOptionPane.OK_OPTION) {
				// Indicating that any changes are accepted.
				if(checkForDisableAnalysisMethod()){
					return JOptionPane.NO_OPTION;
				}
				// An unwritable output directory discards the edits and closes the dialog.
				if(!canAccessToWorkflowOutputDirectory()){
					resultManualReAssignPeaks_temp = null;
					changedResults = false;
					close();
					return JOptionPane.NO_OPTION;
				}

				acceptCalled();

				if (CGHJOptionPane.showConfirmDialog(dlg,
						CGHMessages.getMessage(80775),
						CGHMessages.getMessage(5157), JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
					if (CGHUtil.isStackedViewOpen() && Boolean.FALSE.equals(this.isFromSampleReview)) {
						callCommand(new String[] { "CHECK_IN_MULTISAMPLE_TRIAGE_RECORD" });
					} else {
						callCommand(new String[] { "CHECK_IN_TRIAGE_RECORD" });
					}
				}
				
				closeTriageView = true;
				changedResults = true;
				resultChange = true;
				
				acceptPeaks(resultManualReAssignPeaks_temp.getPeaks().getCN());
				manualPeaksAccepted  = true;
				btnAccept.setEnabled(false);
				btnRecalculate.setEnabled(false);
				btnReset.setEnabled(false);
			}
			
			else if(retAnswer == JOptionPane.NO_OPTION){
				resultManualReAssignPeaks_temp = null;
				changedResults = false;
				close();
			}
		}
		return retAnswer;
	}
	
	/**
	 * Appends an accept entry with the CN list, for example [2.0, 3.0] as "2.0,3.0", then moves
	 * all pending entries into auditLog.
	 */
	private void acceptPeaks(List<Float> sourceList){
		StringBuilder sb = new StringBuilder("");
		String tempStr = "";
		int i=0;
		for (Float temp: sourceList){
			tempStr = ""+temp;
			sb.append(tempStr);
			i++;
			if(i<sourceList.size()){
				sb.append(",");
			}
		}
		
		tempAuditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2"+"ManualPeakAccept\u00ab\u00e2\u00e6"+sb.toString()+"\u00ab\u00e2\u00e6"+"\u00ab\u00e2\u00e6"+(new Date()).getTime());
		
		auditLog.addAll(tempAuditLog);
		tempAuditLog.clear();
	}
	
	
	/**
	 * The ploidy peak is refreshed before anything is drawn, because the table edits and the fit
	 * read it. redrawTable must come before redrawRightGraph, since it recreates the temp peaks
	 * that the right chart reads.
	 */
	private void resetGraphNTable() {
		btnAccept.setEnabled(false);
		btnReset.setEnabled(false);
		btnRecalculate.setEnabled(false);
		this.setPloidyPeak(getPloidyStatus());
		redrawTable();
		redrawLeftGraph();
		redrawRightGraph();
		redrawSNPFitGraph();
		dlg.validate();
	}

	
	/**
	 * Returns 2 unless the assigner is a PloidyCNAssignerCancer in virtual-diploid mode, which
	 * returns its best ploidy instead. Errors are printed and 2 is kept.
	 */
	private float getPloidyStatus() {
		IAssigner assignerForRecord = getCNAssignerForRecord();
		float ploidyPeak = 2.0f;
		try {
			if (assignerForRecord instanceof PloidyCNAssignerCancer
					&& ((PloidyCNAssignerCancer) assignerForRecord)
							.isVirtualDiploid()) {
				ploidyPeak = ((PloidyCNAssignerCancer) assignerForRecord)
						.getBestPloidy();
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ploidyPeak;
	}

	
	/**
	 * Redraws only when the selected row changes. The right chart orders peaks by log ratio, so
	 * the row's log ratio (column 3) is found in a base-sorted copy of the temp. For example,
	 * table log ratios [0.3, -0.2, 0] sort to [-0.2, 0, 0.3], and row 0 maps to index 2. After a
	 * peak add this mapping is skipped and the raw row is used.
	 */
	public void redrawCharts(JTable tab, int row) {
		if (this.selectedRow != row) {
			this.selectedRow = row;
			redrawLeftGraph();

			selectedRowIndexForRightGraph = this.selectedRow;
			if (addPeakboolean_temp == false) {
				/*
				 * Reset Gauss as the Sorted Peaks in the object changes.
				 * Whereas the Result Peaks are not in sorted format. Hence,
				 * creating and using a Temporary Result Peaks here to get
				 * Selected Row Index for the Right Peaks which contains all the
				 * results
				 */
				ManualReassignPeaks manualreassignPeak_temp = (ManualReassignPeaks) CGHUtil
						.deepCopy(resultManualReAssignPeaks_temp);
				Object base_vlaue = tab.getValueAt(row, 3);
				try {
					manualreassignPeak_temp.SortPeaksByBase();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The sorted copy's Gaussians replace the temp's, keeping them in the same order
				// as the chart.
				resultManualReAssignPeaks_temp.setGaussParams(manualreassignPeak_temp.getGaussParams());
				selectedRowIndexForRightGraph = manualreassignPeak_temp
						.getBase().indexOf(base_vlaue);
			}
			jfRchart.fireChartChanged();
		}
	}

	/**
	 * Series 0 is the detection curve from the assigner's peak positions and heights, drawn as a
	 * line. Series 1 places the accepted peaks at log ratio against height as filled markers, with
	 * a CN tooltip and the selected row in green. Mismatched or missing curve arrays leave the
	 * panel as it was.
	 */
	private void redrawLeftGraph() {
		IAssigner assignerForRecord = getCNAssignerForRecord();
		final ArrayList<Boolean> lineVisible;
		final ArrayList<Boolean> shapeFilled;
		final ArrayList<Color> seriesColors;

		if (assignerForRecord != null) {
			
			ArrayList<float[][]> data_arrList = new ArrayList<float[][]>();
			lineVisible = new ArrayList<Boolean>();
			shapeFilled = new ArrayList<Boolean>();
			seriesColors = new ArrayList<Color>();

		
			float[] xPeaks = assignerForRecord.getXpeaks();
			float[] yPeaks = assignerForRecord.getYpeaks();

			if (xPeaks == null || yPeaks == null
					|| xPeaks.length != yPeaks.length) {
				leftChart.revalidate();
				return;
			}

			float[][] xandY = new float[xPeaks.length][2];

			for (int nIndex = 0; nIndex < xPeaks.length; nIndex++) {
				xandY[nIndex][0] = xPeaks[nIndex];
				xandY[nIndex][1] = yPeaks[nIndex];

			}
			lineVisible.add(true);
			shapeFilled.add(false);
			seriesColors.add(Color.BLUE);
			data_arrList.add(xandY);

			// Add current maxima to the left peak list.
			List<Float> base = resultManualReAssignPeaks.getBase();
			List<Float> heights = resultManualReAssignPeaks.getHeights();
			final List<Float> cn = resultManualReAssignPeaks.getCN();
			
			int iRowCount = 0;
			float[][] baseheight = new float[base.size()][2];

			for (Float value : base) {
				baseheight[iRowCount][0] = value.floatValue();	//Adding VALUES to BASEHEIGHT array..
				baseheight[iRowCount][1] = heights.get(iRowCount).floatValue();	//Adding HEIGHTS to BASEHEIGHT array..
				
				iRowCount++;
			}
			//Adding BASEHEIGHT array to data_array array.
			lineVisible.add(false);
			shapeFilled.add(true);
			seriesColors.add(Color.BLUE);
			data_arrList.add(baseheight);
			
			
			final DecimalFormat myFormatter = CytoUtil.getDecimalFormatter();
			StandardXYToolTipGenerator standardXYToolTipGen = new StandardXYToolTipGenerator() {
				public String generateToolTip(XYDataset data, int series,
						int index) {
					String string = "";
					// Show tool tip for second series only.
					if (series == 1) {
						StringBuffer tipStringBuffer = new StringBuffer();
						Float CEvalue = cn.get(index);
						String kb_formatted = myFormatter.format(CEvalue
								.doubleValue());
						tipStringBuffer.append("<html>")
								.append(CGHMessages.getMessage(81041))
								.append(" = ").append(kb_formatted)
								.append("</html>");
						return tipStringBuffer.toString();
					}
					return string;
				}
			};

			ArrayList<String> seriesNames = new ArrayList<String>();
			seriesNames.add(CGHMessages.getMessage(31092));
			seriesNames.add(CGHMessages.getMessage(31896));
			JFreeChart chart = ChartUtil.plotDistributionChart(
					getLiteral(80712), CGHMessages.getMessage(81042),
					CGHMessages.getMessage(81043), data_arrList, seriesNames, 
					lineVisible, shapeFilled, seriesColors, standardXYToolTipGen, true);

			
			if (chart == null) {
				XYPlot plot = new XYPlot();
				chart = new JFreeChart(plot);
			}

			
			chart.getLegend().setItemFont(new Font("SansSerif", Font.PLAIN, 12));
			
			

			XYLineAndShapeRenderer rendererLeft = new XYLineAndShapeRenderer() {

				public Paint getItemPaint(int series, int index) {
					if (series == 1) {
						if (index == CytoManualReassignPeakDialog.this.selectedRow) {
							return Color.GREEN;
						} else {
							return Color.BLUE;
						}
					} else {
						return Color.BLUE;
					}
				}

				// Every series and legend entry uses the shape of series 0, item 0, so markers
				// look alike across series.
				public Shape getItemShape(int series, int item) {
                    return super.getItemShape(0, 0);
				}
                public Shape getLegendShape(int series) {
                    return super.getItemShape(0,0);
			    }
			};

			rendererLeft.setDefaultToolTipGenerator(standardXYToolTipGen);
			// Shapes are shown only for the filled marker series; the curve series shows only its
			// line.
			for (int i = 0; i < lineVisible.size(); i++) {
				Boolean line = lineVisible.get(i);
				Boolean fill = shapeFilled.get(i);
				Color color = seriesColors.get(i);
				rendererLeft.setSeriesLinesVisible(i, line);
				rendererLeft.setSeriesShapesFilled(i, fill);
				rendererLeft.setSeriesShapesVisible(i, fill);
				rendererLeft.setSeriesPaint(i, color);
			}

			XYPlot xyplot = chart.getXYPlot();
			xyplot.setRenderer(0, rendererLeft);

			chart.fireChartChanged();
			// The panel offers save and tooltips, and no properties, print or zoom.
			ChartPanel chartpanel = new ChartPanel(chart, false, true, false, false, true);
			chartpanel.repaint();
		
			CGHPanel tempPanel = new CGHPanel();
			tempPanel.setLayout(new BorderLayout());
			tempPanel.add(chartpanel, BorderLayout.CENTER);
			
			leftChart.removeAll();
			leftChart.add(tempPanel);

		} else {
			leftChart.removeAll();
			JLabel label = new JLabel(CGHMessages.getMessage(10024));
			label.setHorizontalAlignment(SwingConstants.CENTER);
			leftChart.add(label);
		}

		leftChart.revalidate();
	}

	
	/**
	 * Draws accepted peaks, sorted by log ratio, as CN/2-1 against 2^logratio together with their
	 * fitted line. While Recalculate is enabled and the temp has peaks, it also refits the temp
	 * around locked peaks and adds the refit points and line in dark red. baseArrList and
	 * changeBaseArrList hold each point's y value formatted to nine decimals, which is how colours
	 * and tooltips map a plotted point back to its peak.
	 */
	private void redrawRightGraph() {
		if(getCNAssignerForRecord()!= null){
			ChartPanel chartpanel = null;
			CGHPanel tempPanel;
			
				ArrayList<float[][]> data_arrayList = null;
				final ArrayList<Boolean> lineVisible;
				final ArrayList<Boolean> shapeFilled;
				final ArrayList<Color> seriesColors;

				lineVisible = new ArrayList<Boolean>();
				shapeFilled = new ArrayList<Boolean>();
				seriesColors = new ArrayList<Color>();
				final ArrayList<String> baseArrList  = new ArrayList<String>();
				final ArrayList<String> changeBaseArrList  = new ArrayList<String>();
				final DecimalFormat formatter = new DecimalFormat("###.#########", new DecimalFormatSymbols(Locale.US));

				ManualReassignPeaks t_manualreassignPeak = (ManualReassignPeaks) CGHUtil
						.deepCopy(resultManualReAssignPeaks);

				try {
					t_manualreassignPeak.SortPeaksByBase();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The base-sorted Gaussians are written back into the accepted result, keeping
				// them in chart order.
				resultManualReAssignPeaks.setGaussParams(t_manualreassignPeak.getGaussParams());
				Peaks Temp_Peaks = t_manualreassignPeak.getPeaks();
				CombinedPeaks peaks = new CombinedPeaks(Temp_Peaks);
				
				data_arrayList = calculateValues(peaks, baseArrList);
				lineVisible.add(false);
				shapeFilled.add(true);
				seriesColors.add(Color.BLUE);

				lineVisible.add(true);
				shapeFilled.add(false);
				seriesColors.add(Color.BLUE);

				final List<Float> result_cn = t_manualreassignPeak.getCN();
				final List<Float> recalculated_cn = resultManualReAssignPeaks_temp.getCN();
				
				if (btnRecalculate.isEnabled() && recalculated_cn.isEmpty() == false) {
					// For each distinct CN in ascending order, this collects the lock flags of all
					// temp peaks with that CN. For example, CNs [3, 2, 2] with locks [T, F, T]
					// give ascending CNs [2, 2, 3], flags [F, T, T] and locked positions [1, 2].
					List<Integer> fixedIndices = new ArrayList<Integer>();
					float[] fixedCN = new float[recalculated_cn.size()]; 
					
					List<Boolean> peaksFixed = resultManualReAssignPeaks_temp.getFixed();
					List<Boolean> assignedFixes = new ArrayList<Boolean>();

					List<Float> clone_recalculated_cn = new ArrayList<Float>();
					for(int i=0;i<recalculated_cn.size();i++){
						clone_recalculated_cn.add(recalculated_cn.get(i));
					}
					Collections.sort(clone_recalculated_cn);

					List<Float> uniqueCN = new ArrayList<Float>();
					for (int i = 0; i < clone_recalculated_cn.size(); i++) {
						Float cn = clone_recalculated_cn.get(i);
						
						if (!uniqueCN.contains(cn)) {
							uniqueCN.add(cn);
							
							List<Integer> indexArray = FinderUtils.findIndices(
								recalculated_cn, cn.floatValue(), FinderUtils.CompareCondition.Equal);
							
							for (int j = 0; j < indexArray.size(); j++) {
								assignedFixes.add(peaksFixed.get(indexArray.get(j)));
							}
						}
					}
					
					for (int i = 0; i < clone_recalculated_cn.size(); i++) {
						Float cn = clone_recalculated_cn.get(i);
						Boolean fix = assignedFixes.get(i);
						fixedCN[i] = cn;
						if (fix) {
							fixedIndices.add(Integer.valueOf(i));
						}
					}
					
					
					/*
					 * Recalculate the fit on the sorted peaks based on the
					 * fixedCN values set by the user
					 */
					Peaks resultPeaks = resultManualReAssignPeaks_temp.getSortedPeaks();

					// The stale slope is cleared. If the refit in calculateValues throws, its
					// fallback then yields NaN for the refit line.
					resultPeaks.setBestSlope(Float.NaN);
					CombinedPeaks resultsCombinedPeaks = new CombinedPeaks(resultPeaks);
					ArrayList<float[][]> data_ArrList2 = calculateValues(resultsCombinedPeaks,changeBaseArrList, fixedCN, fixedIndices );
					
					/* Setting the Sorted Peak values based on new Fit to ResultTempPeaks */
					resultManualReAssignPeaks_temp.copyPeaks(resultsCombinedPeaks);
					
					/* Sorting ResultTempPeaks by CN value */
					resultManualReAssignPeaks_temp.SortPeaksByCN();
					
					for (float[][] points : data_ArrList2) {
						data_arrayList.add(points);
					}
					lineVisible.add(false);
					shapeFilled.add(true);
					seriesColors.add(ChartColor.VERY_DARK_RED);
					
					// The refit line is drawn only when SHOW_RECALCULATED_LINE is set; its points
					// are always drawn.
					lineVisible.add(SNPConfig.getProperty("SHOW_RECALCULATED_LINE", false));
					shapeFilled.add(false);
					seriesColors.add(ChartColor.VERY_DARK_RED);

				}
					
					ArrayList<String> seriesNames = new ArrayList<String>();
					// Two series mean no refit; four add the refit points and line with
					// "_Modified" names.
					if(data_arrayList.size() == 2) {
						seriesNames.add(CGHMessages.getMessage(81044));
						seriesNames.add(CGHMessages.getMessage(81045));
					} else {
						seriesNames.add(CGHMessages.getMessage(81044));
						seriesNames.add(CGHMessages.getMessage(81044) + "_Modified");
						seriesNames.add(CGHMessages.getMessage(81045));
						seriesNames.add(CGHMessages.getMessage(81045) + "_Modified");
					}
					
					
					jfRchart = ChartUtil.plotDistributionChart(getLiteral(80713), 
							CGHMessages.getMessage(81046), CGHMessages.getMessage(81047), 
							data_arrayList, seriesNames, lineVisible, shapeFilled, 
							seriesColors, null, true);

					if (jfRchart == null) {
						XYPlot plot = new XYPlot();
						jfRchart = new JFreeChart(plot);
					}
					
					jfRchart.getLegend().setItemFont(new Font("SansSerif", Font.PLAIN, 12));

					XYLineAndShapeRenderer rendererRight = new XYLineAndShapeRenderer() {

						public Paint getItemPaint(int series, int index) {
							// Point series are coloured by finding the point's formatted y value
							// in the list for that series. When two peaks share a value to nine
							// decimals, the first one found decides.
							if (series == 0 || series == 2) {
								// first changing the dataset to XYSeriesCollection so that it can be used in getting the value of x or y value of the chart. 
								final XYSeriesCollection xyseriesCollection = (XYSeriesCollection) getPlot().getDataset();
								Number curVal = xyseriesCollection.getY(series, index);
								
								String yValueformmated = formatter.format(curVal.doubleValue());
								int seriesIndex =-1;
								if(series == 0)
									seriesIndex = baseArrList.indexOf(yValueformmated);
								else
									seriesIndex = changeBaseArrList.indexOf(yValueformmated);
								
								if (CytoManualReassignPeakDialog.this.selectedRowIndexForRightGraph == seriesIndex) {
									return Color.GREEN;
								} else {
									if(series==0)
										return Color.BLUE;
									else
										return ChartColor.VERY_DARK_RED;
								}

							} else if(series == 1){
								//for unchange,rejected dataset
								return Color.BLUE;
							} else {
								//for the recalculated clone dataset
								return ChartColor.VERY_DARK_RED;
							}
						}

						public Shape getItemShape(int series, int item) {
	                        return super.getItemShape(0, 0);
						}
	                    public Shape getLegendShape(int series) {
	                        return super.getItemShape(0,0);
					    }
	                    // Only the two point series keep real legend entries. The line series get
	                    // blank, invisible entries.
	                    public LegendItem getLegendItem(int datasetIndex,int series) {
		                	LegendItem item =  super.getLegendItem(datasetIndex,series);
		                	
		                	if(series == 0 || series == 2){
		                		return item;
		                	} else{
		                		//turning off the color for unchange, rejected data points in legend
		                		return new LegendItem("", "", "", "", false, item.getShape(), false, Color.BLUE, false, Color.BLUE, item.getOutlineStroke(), false, null, item.getLineStroke(), Color.BLUE);
		                	}
		                	
    					}
					};
					
					final DecimalFormat myFormatter = CytoUtil.getDecimalFormatter();
					// Tooltips show the CN of the matching peak, from the sorted accepted copy for
					// series 0 and from the temp list for series 2.
					rendererRight.setDefaultToolTipGenerator(new StandardXYToolTipGenerator() {
						public String generateToolTip(XYDataset data, int series, int index) {
							Number curVal = data.getY(series, index);
							StringBuffer tipStringBuffer = new StringBuffer();
							String kb_formatted = formatter.format(curVal.doubleValue());
							if (series == 0) {
								int seriesIndex = baseArrList.indexOf(kb_formatted);
								Float CEvalue = result_cn.get(seriesIndex);
								
								String CE_formatted = myFormatter.format(CEvalue
										.doubleValue());
								tipStringBuffer.append("<html>")
										.append(
												CGHMessages
														.getMessage(81041))
										.append(" = ").append(CE_formatted)
										.append("</html>");
								return tipStringBuffer.toString();
							} else if (series == 2) {
								int seriesIndex = changeBaseArrList.indexOf(kb_formatted);
								Float CEvalue = recalculated_cn.get(seriesIndex);
								
								String CE_formatted = myFormatter.format(CEvalue
										.doubleValue());
								tipStringBuffer.append("<html>")
										.append(
												CGHMessages
														.getMessage(81048))
										.append(CE_formatted).append("]")
										.append("</html>");
								return tipStringBuffer.toString();
							} else {
								return "";
							}
						}
					});

					for (int i = 0; i < lineVisible.size(); i++) {
						Boolean line = lineVisible.get(i);
						Boolean fill = shapeFilled.get(i);
						Color color = seriesColors.get(i);
						rendererRight.setSeriesLinesVisible(i, line);
						rendererRight.setSeriesShapesFilled(i, fill);
						rendererRight.setSeriesShapesVisible(i, fill);
						rendererRight.setSeriesPaint(i, color);
					}

					if (jfRchart == null) {
						XYPlot plot = new XYPlot();
						jfRchart = new JFreeChart(plot);
						chartpanel = new ChartPanel(jfRchart);
						chartpanel.setPopupMenu(null);
						tempPanel = new CGHPanel();
						tempPanel.setLayout(new BorderLayout());
						tempPanel.add(chartpanel,BorderLayout.CENTER);
					} else {
						chartpanel = new ChartPanel(jfRchart,
								false, true, false, false, true);
						tempPanel = new CGHPanel();
						tempPanel.setLayout(new BorderLayout());
						tempPanel.add(chartpanel,BorderLayout.CENTER);
					}

					XYPlot xyplot = jfRchart.getXYPlot();
					xyplot.setRenderer(0, rendererRight);
					

			rightChart.removeAll();
			rightChart.add(tempPanel);

		} else {
			rightChart.removeAll();
			JLabel label = new JLabel(CGHMessages.getMessage(10024));
			label.setHorizontalAlignment(SwingConstants.CENTER);
			rightChart.add(label);
		}

		rightChart.revalidate();
	}

    /**
     * Rebuilds the peak table around the temp peaks. A missing temp is first copied from the
     * accepted result, which also clears changedResults and disables Accept. Column 0 is fixed at
     * 50 pixels. The lock column (5) is 350 and the delete column (6) is 90, both 0 in ploidy
     * mode. Other columns, including CN, are 235, and the CN column uses a numeric editor.
     */
    private void redrawTable() {
    	
    	if (resultManualReAssignPeaks_temp == null) {
			try {
				resultManualReAssignPeaks_temp = (ManualReassignPeaks) CGHUtil
						.deepCopy(this.resultManualReAssignPeaks);
				changedResults = false;
				btnAccept.setEnabled(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// A new model wraps the temp by reference, so cell edits change the temp peaks directly.
		CNTableModel dm = new CNTableModel(resultManualReAssignPeaks_temp);
		this.table.setModel(dm);

		TableColumnModel tcm = this.table.getColumnModel();
		int colCount = this.table.getColumnCount();
		for (int i = 0; i < colCount; i++) {
			TableColumn tc = tcm.getColumn(i);
			tc.sizeWidthToFit();
			tc.setHeaderRenderer(new HeaderRenderer());
			if (i == 0) {
				int width = 50;
				tc.setPreferredWidth(width);
				tc.setMaxWidth(width);
				tc.setCellRenderer(new LabelCellRenderer());
			} else if (i == 5) {
				tc.setCellRenderer(new CheckBoxRenderer());
				tc.setCellEditor(new CheckBoxEditor(new JCheckBox()));
				
				int width = isCalculatePloidyOn ? 0 : 350;
				tc.setMinWidth(width);
				tc.setMaxWidth(width);
				tc.setPreferredWidth(width);
				tc.setWidth(width);
			} else if (i == 6) {				
				tc.setCellRenderer(new DeleteButtonRenderer());
				tc.setCellEditor(new DeleteButtonEditor());
				
				int width = isCalculatePloidyOn ? 0 : 90;
				tc.setMinWidth(width);
				tc.setMaxWidth(width);
				tc.setPreferredWidth(width);
				tc.setWidth(width);
			} else if (i != (colCount - 1)) {			
				int width = 235;
				tc.setPreferredWidth(width);
				tc.setMaxWidth(width);
				tc.setCellRenderer(new LabelCellRenderer());	
			}

			if (i == 4) {
				NumericTextField texfield = new NumericTextField(2);
				tc.setCellEditor(new DefaultCellEditor(texfield));
			}
		}

		this.table.setRowHeight(25);
		this.table.getTableHeader().setResizingAllowed(false);
		this.table.getTableHeader().setReorderingAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);        		
    }
    
	/**
	 * Replaces the SNP fit content. When no chart exists for the record, a red notice appears
	 * above an empty placeholder chart.
	 */
	private void redrawSNPFitGraph() {
		if (this.snpFitPanel != null)
			this.snpFitPanel.removeAll();
		else
			getSNPFitGraph();

		ChartPanel pieChartPanel = null;
		if (record != null)
			pieChartPanel = PlotGCCorrection.getSNPFitChart(record);

		if (pieChartPanel == null) {

			JLabel ll = new JLabel(
					"  "
							+ CGHMessages.getMessage(81049));
			ll.setForeground(Color.RED);
			snpFitPanel.add(ll, BorderLayout.SOUTH);

			snpFitPanel.add(defaultChart, BorderLayout.CENTER);
			defaultChart.setPopupMenu(null);
		} else {
			snpFitPanel.add(pieChartPanel, BorderLayout.CENTER);
		}
		snpFitPanel.revalidate();
	}
	
	/**
	 * For each peak, x is CN/2-1, so CN 0 gives -1, CN 2 gives 0 and CN 4 gives 1. The point's y
	 * is 2^logratio and the line's y is slope*x + intercept. For example, CN 4 at log ratio 0.585
	 * gives the point (1, about 1.5). Each y value formatted to nine decimals is added to values.
	 */
	public static ArrayList<float[][]> calculateValues(CombinedPeaks peaks, List<String> values) {
		
		List<Float> cnList = peaks.getCN();
	    int index = 0;
	    final float [][] coeffs = new float[cnList.size()][2];
	    float [][] predicteds = new float[cnList.size()][2];
	    
	    DecimalFormat coeffsFormat = new DecimalFormat("###.#########", new DecimalFormatSymbols(Locale.US));
	    float bestCoeff = peaks.getBestSlope();
	    float coefA = peaks.getIntercept();
	    for (float cn : cnList) {
	        float fd = -1.0f;
	        if (cn != 0.0f)
	            fd = cn / 2.0f - 1.0f;
	        Float d = (float) (Math.pow(2, peaks.getBase().get(index)));
	        values.add(coeffsFormat.format(d.doubleValue()));
	        coeffs[index][0] = fd;
	        coeffs[index][1] = d;
	        predicteds[index][0] = fd;
	        predicteds[index][1] = (bestCoeff * fd) + coefA;
	        index++;
	    }
	    
	    ArrayList<float[][]> array = new ArrayList<float[][]>();
	    array.add(coeffs);
	    array.add(predicteds);
	    return array;
	}
	
	/**
	 * Refit variant. The reference peak is the first position in cns at the ploidy CN, or the
	 * tallest peak when none is. Slope and intercept come from determineSlopeForManualStep using
	 * the temp Gaussians; if that throws, the peaks' stored slope and intercept are used. The CN
	 * list is read again afterwards, because the refit replaces the peaks' CNs.
	 */
	public ArrayList<float[][]> calculateValues(CombinedPeaks peaks, List<String> values, float[] cns, List<Integer> exclusions) {
		
		List<Integer> idxes = FinderUtils.findIndices(cns, getPloidyPeak(), FinderUtils.CompareCondition.Equal);
		int highestIndex = peaks.getIndexOfHighest();
		if ((idxes != null) && (!idxes.isEmpty())) {
			highestIndex = idxes.get(0);
		}
		
		List<Float> cnList = peaks.getCN();
	    int index = 0;
	    final float [][] coeffs = new float[cnList.size()][2];
	    float [][] predicteds = new float[cnList.size()][2];
	    
	    DecimalFormat coeffsFormat = new DecimalFormat("###.#########", new DecimalFormatSymbols(Locale.US));
	    float bestCoeff;
	    float coefA;
	    
	    try {
	    	List<Float> returns = determineSlopeForManualStep(resultManualReAssignPeaks_temp.getGaussParams(), peaks, highestIndex, cns, exclusions);
	    	bestCoeff = returns.get(0);
	    	coefA = returns.get(1);
	    	
	    } catch (Exception e) {
	    	bestCoeff = peaks.getBestSlope();
	    	coefA = peaks.getIntercept();
	    }
	    
	    cnList = peaks.getCN();
	    List<Float> intensities = peaks.getBase(); 
	    
	    for (float cn : cnList) {
	        float fd = -1.0f;
	        if (cn != 0.0f)
	            fd = cn / 2.0f - 1.0f;
	        Float d = (float) (Math.pow(2, intensities.get(index).floatValue()));
            values.add(coeffsFormat.format(d.doubleValue()));
	        coeffs[index][0] = fd;
	        coeffs[index][1] = d;
	        predicteds[index][0] = fd;
	        predicteds[index][1] = (bestCoeff * fd) + coefA;
	        index++;
	    }
	    
	    ArrayList<float[][]> array = new ArrayList<float[][]>();
	    array.add(coeffs);
	    array.add(predicteds);
	    return array;
	}
	
	
	/**
	 * Writes the static value that every dialog instance and the static helpers share.
	 */
	private void setPloidyPeak(float peakVal) {
		ploidyPeak = peakVal;
	}
	
	public static float getPloidyPeak() {
		return ploidyPeak;
	}

	/**
	 * Fits the slope of 2^logratio against CN/2-1 and reassigns CNs of unlocked peaks around the
	 * reference peak at index. The slope comes from a robust regression with more than two
	 * Gaussians, from the first and last Gaussian means with two, and is kept as stored otherwise.
	 * Peaks before index are treated as lying below the reference. For example, a reference at CN
	 * 2 with log ratio 0, slope 0.5 and a peak at log ratio 0.585 (2^x ≈ 1.5) gives round(2 +
	 * 2*0.5/0.5) = 4.
	 */
	public static List<Float> determineSlopeForManualStep(List<GaussParams> gaussParams, CombinedPeaks peaks, int index, float[] cns, List<Integer> exclusions) throws Exception {
		float bestCoeff = peaks.getBestSlope();
		List<Float> temp = (List<Float>) CGHUtil.deepCopy(peaks.getCN());
		
		if (gaussParams.size() > 2) {
			RobustRegression rr = new RobustRegression();
			float refBase = peaks.getBaseForIndex(index);
			
			List<Float> intensities = peaks.getBase();
			
			int startPeak = 0;
			// Leading zero CNs are left out of the regression.
			for (startPeak = 0; cns[startPeak] == 0.0;) {
				startPeak++;
			}
			float[] xaxis = new float[cns.length - startPeak];
			float[] yaxis = new float[cns.length - startPeak];
			for (int i = 0; i < xaxis.length; i++) {
				xaxis[i] = cns[startPeak + i];
				yaxis[i] = intensities.get(i + startPeak);
	        }
			
			float[] temp1 = FinderUtils.scalarDivide(xaxis, 2.0f);
			temp1 = FinderUtils.scalarSubtract(temp1, 1.0f);
			// A single regression point yields slope 0, which then takes the Gaussian-mean
			// fallback.
			if (yaxis.length > 1) {
				rr.doRegression(temp1, FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(yaxis, refBase)), 0.1f, 3, 4.685f, 1);
				bestCoeff = rr.getParameters()[1];
			} else {
				bestCoeff = 0.0f;
			}
			if (bestCoeff == 0.0f) { //For the value of the slope that is 0.
				float lastGaus = gaussParams.get(gaussParams.size() -1).getMean();
				float firstGaus = gaussParams.get(0).getMean();
				
				// For example, first and last means 0 and 0.585 with CNs 2 and 4 give (2^1.585 -
				// 2^1)/(4 - 2) ≈ 0.5.
				bestCoeff = (float) ((Math.pow(2.0, lastGaus + 1) - Math.pow(2.0, firstGaus + 1))/(cns[cns.length -1] - cns[0]));
			}

		} else if (gaussParams.size() > 1){
			float lastGaus = gaussParams.get(gaussParams.size() -1).getMean();
			float firstGaus = gaussParams.get(0).getMean();
			
			bestCoeff = (float) ((Math.pow(2.0, lastGaus + 1) - Math.pow(2.0, firstGaus + 1))/(cns[cns.length -1] - cns[0])); 
		}
		
		// The reference peak takes the requested CN, and locked peaks in exclusions keep their
		// existing CN.
		temp.set(index, cns[index]);
		
		float refBase = peaks.getBaseForIndex(index);
		
		for (int i = 0; i < index; i++) {
			if (exclusions.contains(i)) {
					continue;
				} 
			
			float base = peaks.getBaseForIndex(i);
			double diff = Math.pow(2.0, refBase) - Math.pow(2.0, base);
			temp.set(i, (float)Math.round((cns[index] - 2*((float)(diff/bestCoeff)))));
		   
		}
		
		for (int i = index + 1; i < peaks.getBase().size(); i++) {
			if (exclusions.contains(i)) {
				continue;
			} 
			
			double diff = Math.pow(2.0, peaks.getBaseForIndex(i)) - Math.pow(2.0, refBase);
			temp.set(i, (float)Math.round((cns[index] + 2*((float)(diff/bestCoeff)))));
		}
		
		
		peaks.setBestSlope(bestCoeff);
		peaks.setCN(temp);
		
		float intercept = peaks.getIntercept();
		
		// The intercept is anchored at the first locked peak as 2^logratio - slope*(CN/2-1).
		// Without locked peaks it is 2^logratio of the first peak now at the ploidy CN, or failing
		// that, the reference peak's value computed the same way.
		if ((exclusions != null) && (!exclusions.isEmpty())) {
			float temp3 = ((float) temp.get(exclusions.get(0).intValue()))/2.0f -1.0f;
			intercept = (float) (Math.pow(2.0, peaks.getBaseForIndex(exclusions.get(0).intValue())) - bestCoeff*temp3);
		} else {
			List<Integer> idxes = FinderUtils.findIndices(temp, getPloidyPeak(), FinderUtils.CompareCondition.Equal);
			if ((idxes != null) && (!idxes.isEmpty()))
				intercept = (float) Math.pow(2.0, peaks.getBaseForIndex(idxes.get(0).intValue()));
			else {
				float temp3 = ((float) temp.get(index))/2.0f -1.0f;
				intercept = (float) (Math.pow(2.0, peaks.getBaseForIndex(index)) - bestCoeff*temp3);
			}
		}

		List<Float> returns = new ArrayList<Float>();
		returns.add(bestCoeff);
		returns.add(intercept);
		
		return returns;
	}
	
	/**
	 * Registers an application-wide mouse listener that commits the peak-table editor on clicks
	 * elsewhere. Each such click clears this table's selection. The editor is stopped later on the
	 * event queue.
	 */
	private void addAWTListener(){	
		eventListener = new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				// Listens on the default toolkit, so it sees clicks in every window; only clicks
				// while this table is editing are acted on.
				if (table != null && table.isEditing() && event.getID() == MouseEvent.MOUSE_CLICKED){
					// stop editing on a click that does not land on a row after the first
					JTable clickedTable = null;
					// If click on table,get clicked table and point
					if(event.getSource() instanceof JTable){
						clickedTable = (JTable)event.getSource();
					}					
					// Clicks outside any table leave the row at Integer.MIN_VALUE and fall through
					// to stopping the editor.
					int rowVaule = Integer.MIN_VALUE;
					if (clickedTable != null){
						rowVaule = ((JTable)event.getSource()).rowAtPoint(((MouseEvent)event).getPoint());
					}					
					table.clearSelection();
					if (rowVaule > 0)
						return;
					if(rowVaule  == 0) {
						table.addRowSelectionInterval(rowVaule,rowVaule);				
					}						
			
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						table.getCellEditor().stopCellEditing();
						table.updateUI();															
					}
				});
			}
		}};
		Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.MOUSE_EVENT_MASK);
	}
	
	//Show CHR AOH Percentage Tooltip
	//This is AOH percentage data for all chromosomes having AOH
	private void showChromosomeAOHPercentageToolTip(Point point, int row,
			int column) {
		
		// The balloon appears only when the record has SNP results and the clicked cell reads
		// "AOH/cnLOH Percentage". Any earlier balloon is hidden first.
		if(!this.record.isSNPResultAvailable()){
			return;
		}
		if(chrAOHPercentageTooltip != null){
			chrAOHPercentageTooltip.hide();
		}
		
		Object value = qcMetricsTable.getValueAt(row, column);
		
		if(!"AOH/cnLOH Percentage".equals(value)){
			return;
		}

		chrAOHPercentageTooltip = new BalloonTip(getChrAOHPercentageToolTipPanel()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void customizePopup(JidePopup popup) {
				super.customizePopup(popup);
				// Keeps clicks inside the details panel from closing the balloon.
				popup.addExcludedComponent(aohDetailsPanel);
			}
			
		};
		//Shadow Properties: Color,opacity,Balloon Shape,DropShadow Properties
		
		ShadowSettings shadowSetting = chrAOHPercentageTooltip.getShadowSettings();
		shadowSetting.setColor(java.awt.Color.BLACK);
		shadowSetting.setOpacity(0.25f);
		
		RoundedRectangularBalloonShape rs = new RoundedRectangularBalloonShape();
		DropShadow drop = new LeftBottomDrop();
		rs.setArrowLeftRatio(0.42);
		rs.setArrowRightRatio(0.48);
		rs.setVertexPosition(0.0);
		rs.setBalloonSizeRatio(.75); 
		rs.setCornerSize(7); 
		rs.setPosition(SwingConstants.TOP);		

		chrAOHPercentageTooltip.setBalloonShape(rs);
		drop.setXOffset(40); 
		drop.setYOffset(40); 
		drop.setScale(0.1);
		chrAOHPercentageTooltip.show(this.qcMetricsTable, point.x, point.y);
	}	
	
	/**
	 * Lists per-chromosome AOH percentages for chromosomes with an "AOH_"-prefixed entry, in the
	 * record's chromosome order and formatted to six decimals. The row array is one shorter than
	 * the map. Height allows 30 pixels per map entry, capped at 440, so 10 entries give 300 and 24
	 * give 440. With one entry or none, an empty panel is returned.
	 */
	private JPanel getChrAOHPercentageToolTipPanel() {
		if (recordQCMetrics == null) {
			recordQCMetrics = record.getQCMetrics();
		}

		Map<String, Double> aohPercentageMap = recordQCMetrics.getAOHPercentageMap();
		if (aohPercentageMap != null && aohPercentageMap.size() > 1)
		{
			String[] chromosomeNames = record.getChrNames();
			Object[][] aohrowData = new Object[aohPercentageMap.size() - 1][2];
			int index = 0;
			for (int i = 0; i < chromosomeNames.length; i++) {
				Double aohPercentage = aohPercentageMap.get("AOH_" + chromosomeNames[i]);
				if (aohPercentage != null) {
					aohrowData[index][0] = chromosomeNames[i];
					aohrowData[index++][1] = numFormat.format(aohPercentage);
				}
			}
			String[] columnNames = {"Chromosome", "AOH/cnLOH Percentage"};
			JTable table = new JTable(aohrowData, columnNames) {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
			table.setRowHeight(24);
			table.getTableHeader().setResizingAllowed(false);
			table.getTableHeader().setReorderingAllowed(false);
			CGHUtil.setCytoHeaderRendererForTable(table, false);
			table.setFocusable(false);
			JScrollPane qcMetricTooltipScrollPane = new JScrollPane(table);
			int maxScrollHeight = aohPercentageMap.size() * 30;
			qcMetricTooltipScrollPane.setPreferredSize(new Dimension(320, (maxScrollHeight > 440) ? 440 : maxScrollHeight));
			AgilentLafControl.get().setStyle(qcMetricTooltipScrollPane, ":bizlaf:NoBorders");
			aohDetailsPanel = new JPanel(new BorderLayout());
			aohDetailsPanel.add(qcMetricTooltipScrollPane);
			return aohDetailsPanel;
		}
		return new JPanel();
	}

    /**
     * Always paints red. It is installed only on summary columns already judged out of range.
     */
    public static class snpQCMetricCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = -3740251214531729319L;

        @Override
        public Component getTableCellRendererComponent(JTable p_objTable, Object p_objValue,
                                                       boolean p_bIsSelected, boolean p_bHasFocus,
                                                       int p_iRow, int p_iColumn) {

            super.getTableCellRendererComponent(p_objTable, p_objValue, p_bIsSelected,
                    p_bHasFocus, p_iRow, p_iColumn);

            // Highlight cells of failed metrics
            this.setBackground(new Color(255, 132, 132));

            return this;
        }
    }

	/**
	 * Table model over the temp peaks. Columns are row number, height, width, log ratio, CN, lock
	 * and delete. CN and lock edits are validated and written straight into the peaks and logged.
	 * Editing a CN also locks that peak, so the next refit keeps it.
	 */
	private class CNTableModel extends DefaultTableModel
	{
		private static final long serialVersionUID = -4023064524667634741L;
		ManualReassignPeaks peaks = null;
		
		private final String _COLUMN_SR_NO = CGHMessages.getMessage(80473);
		private final String _COLUMN_LOCK = CGHMessages.getMessage(81050);
		private final String _COLUMN_HEIGHT = CGHMessages.getMessage(81051);
		private final String _COLUMN_WIDTH = CGHMessages.getMessage(81052);
		private final String _COLUMN_LR = CGHMessages.getMessage(31997);
	    private final String _COLUMN_CN = CGHMessages.getMessage(81041);
	    private final String _COLUMN_DELETE = CGHMessages.getMessage(5012);

		private NumberFormat numfor = NumberFormat.getInstance(Locale.ENGLISH);
		
		public CNTableModel( ManualReassignPeaks peaks) 
		{
			super();
			this.peaks = peaks;
			// CN is shown without decimals, for example 3.0 as "3".
			numfor.setMaximumFractionDigits(0);
			numfor.setMinimumFractionDigits(0);
			numfor.setGroupingUsed(false);
		}
		
		public static final int SR_NO_COLUMN_INDEX = 0;
		public static final int PEAK_HEIGHT_COLUMN_INDEX = 1;
		public static final int PEAK_WIDTH_COLUMN_INDEX = 2;
		public static final int PEAK_LR_COLUMN_INDEX = 3;
		public static final int PEAK_CN_COLUMN_INDEX = 4;
		public static final int LOKED_PEAK_COLUMN_INDEX = 5;
		public static final int PEAK_DELETE_COLUMN_INDEX = 6;
		public static final int TOTAL_COLUMNS = 7;
		
		/**
		 * Returns the number of columns in the model.
		 * 
		 * @return total number of columns in the table
		 */
		public int getColumnCount()
		{
			return TOTAL_COLUMNS;
		}

		/**
		 * Returns class type of the column values in that column index
		 * 
		 * @return Class column data type
		 * @param columnIndex
		 *            int
		 */
		public Class getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
			case PEAK_LR_COLUMN_INDEX:
			case PEAK_CN_COLUMN_INDEX:
				return Float.class;

			default:
				return super.getColumnClass(columnIndex);
			}
		}

		/**
		 * Returns the number of rows in the model. <B>Required by interface
		 * TableModel in SWING API </B>
		 */
		public int getRowCount()
		{
			if (peaks == null)
			{
				return 0;
			}
			else
			{
				return peaks.length();
			}
		}

		/**
		 * Returns column name of a column index , <B>Required by interface
		 * TableModel in SWING API </B>
		 */
		public String getColumnName(int columnIndex)
		{
			String columnName = "";
			switch (columnIndex)
			{
			case SR_NO_COLUMN_INDEX:
				columnName = _COLUMN_SR_NO;
				break;
			case PEAK_HEIGHT_COLUMN_INDEX:
				columnName = _COLUMN_HEIGHT;
				break;
			case PEAK_WIDTH_COLUMN_INDEX:
				columnName = _COLUMN_WIDTH;
				break;
			case PEAK_LR_COLUMN_INDEX:
				columnName = _COLUMN_LR;
				break;
			case PEAK_CN_COLUMN_INDEX:
				columnName = _COLUMN_CN;
				break;
			case LOKED_PEAK_COLUMN_INDEX:
				columnName = _COLUMN_LOCK;
				break;
			case PEAK_DELETE_COLUMN_INDEX:
				columnName = _COLUMN_DELETE;
				break;
			}
			return columnName;
		}

		/**
		 * Returns true if particular index is editable , <B>Required by
		 * interface TableModel in SWING API </B>
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// In ploidy mode nothing is editable. A V1 record shows a warning each time the table
			// asks.
			if(isCalculatePloidyOn){
				return false;
			}
			// Cyto v1 records cannot be edited
			if(isCytoV1Record)
			{
				CGHJOptionPane.showMessageDialog(dlg, 
						"CGH&SNP Fit " + CGHMessages.getMessage(81039), 
						CGHMessages.getMessage(81053), 
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
			
			// With the checkout, CN, lock and delete are editable. Without it, only the delete
			// column is, and only when the record is not signed off, so the delete click can offer
			// checkout.
			if(isRecordCheckOutByCurrentUser)
			{
				switch (columnIndex)
				{
				case PEAK_CN_COLUMN_INDEX:
				case LOKED_PEAK_COLUMN_INDEX:
				case PEAK_DELETE_COLUMN_INDEX:
					return true;
				}
			}
			else
			{
				if(isRecordSigendOff)
					return false;
				
				switch (columnIndex)
				{
				case PEAK_DELETE_COLUMN_INDEX:
					return true;
				case SR_NO_COLUMN_INDEX:
				case PEAK_HEIGHT_COLUMN_INDEX:
				case PEAK_WIDTH_COLUMN_INDEX:
				case PEAK_LR_COLUMN_INDEX:
				case PEAK_CN_COLUMN_INDEX:
				case LOKED_PEAK_COLUMN_INDEX:
				default:
					return false;
				}
			}
			
			return false;
		}

		/**
		 * Getter method for table row and column. According to column index
		 * proper value is returned, <B>Required by interface TableModel in
		 * SWING API </B>
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Rows come from the peaks' parallel lists. Any lookup failure is printed and the cell
			// shows an empty string.
			if (peaks == null)
			{
				return "";
			}
			else
			{
				Object ret = null;
				
				try
				{
					switch (columnIndex)
					{
					case SR_NO_COLUMN_INDEX:
						ret = Integer.valueOf(rowIndex + 1);
						break;
					case PEAK_HEIGHT_COLUMN_INDEX:
						ret = peaks.getHeights().get(rowIndex);
	 		    		break;
	 		    		
					case PEAK_WIDTH_COLUMN_INDEX:
						ret = peaks.getWidths().get(rowIndex);
	 		    		break;
	 		    		
					case PEAK_LR_COLUMN_INDEX:
						ret = peaks.getBase().get(rowIndex);
	 		    		break;	
	 		    		
	 		    	case LOKED_PEAK_COLUMN_INDEX:
	 		    		ret = peaks.getFixed().get(rowIndex);
	 		    		break;
	 		    		
					case PEAK_CN_COLUMN_INDEX:
						String cnsttext = "NaN";
						Float val = peaks.getCN().get(rowIndex);
						if(!val.isNaN())
						{
						    cnsttext = numfor.format(val);
						}
						ret = cnsttext;
	 		    		break;
	 		    		
					default:
						return "";
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(ret == null)
					return "";
				else
					return ret;
			}
		}

		/**
		 * Setter method for table ro and column. According to column index
		 * proper value is set, <B>Required by interface TableModel in SWING API
		 * </B>
		 */
		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
			// Handles only the CN and lock columns; the delete column's editor value is ignored. A
			// CN edit is rejected when it is blank, not an integer, out of range, or unchanged as
			// an integer. It is also rejected by the shared duplicate and ordering checks (with
			// the row itself excluded) and by the single-peak and ploidy-peak rules. An accepted
			// CN is logged, stored and the peak is locked.
			try
			{
					if (columnIndex == PEAK_CN_COLUMN_INDEX)
					{
						if(value.toString().trim().equals(""))
							return;
						
						Integer val = null;
						
						try
						{
						    val = Integer.valueOf(value.toString());
						}
						catch (NumberFormatException ex)
						{
						}
						
						if (val == null)
						{
							CGHJOptionPane.showMessageDialog(dlg,
									CGHMessages.getMessage(31739), "Invalid Input", JOptionPane.ERROR_MESSAGE);
							return;
						}

						int minCN = SNPConfig.getProperty("MIN_PEAK_CN_VALUE", 0);
						int maxCN = SNPConfig.getProperty("MAX_PEAK_CN_VALUE", 16);

						if ((val.intValue() < minCN || val.intValue() > maxCN))
						{
							CGHJOptionPane.showMessageDialog(dlg, 
									CGHMessages.getPattern(80709, new Object[]{minCN, maxCN}),
									getLiteral(2005), JOptionPane.ERROR_MESSAGE);
							return;
						}
						List cnList = (List)peaks.getCN();
						float oldCn = ((Float) cnList.get(rowIndex)).floatValue();

						if ((int) oldCn != val.intValue())
						{
							List baseList = (List)peaks.getBase();
							Float oldBaseValue = (Float) baseList.get(rowIndex);

							if (checkPeakWithSameLogratioExits(oldBaseValue, baseList, rowIndex))
								return; 

							if (checkSamePeakExits(val, oldBaseValue, cnList, baseList, rowIndex))
								return;

							if (checkPeakLogratioValue(val, oldBaseValue, cnList, baseList, rowIndex))
								return;

							boolean _changeOnDeletedOnePeak = false;
						
							// Single-peak rules apply to the original peak (the cached reference,
							// or any row before one is cached). For example, a non-virtual-diploid
							// peak at CN 2 may move only to 3 or 4, which sets set2Triploid. A
							// virtual-diploid peak at 3 or 4 moving to 2 sets set2Diploid.
							if (onePeakCondition && !onePeakDeleted
									&& (cn2peakindex == -1 || rowIndex == cn2peakindex))
							{
								if (val.intValue() != getPloidyPeak())
								{
									boolean valid = true;
									boolean isverturalDiploidRecord = record.isVirtualDiploid();
									if (oldCn == 2 && !isverturalDiploidRecord)
									{
										if (val.intValue() != 3 && val.intValue() != 4)
										{
											valid = false;
										}
										else
										{
											set2Diploid = !true;
											set2Triploid = !set2Diploid;
										}
									}
									else if ((oldCn == 3 || oldCn == 4) && isverturalDiploidRecord)
									{
										if (val.intValue() == 2)
										{
											set2Diploid = true;
											set2Triploid = !set2Diploid;
										}
										else if (val.intValue() != 3 && val.intValue() != 4)
										{
											valid = false;
										}
									}
									else
									{
										if (val.intValue() != 2 && val.intValue() != 3 && val.intValue() != 4)
										{
											valid = false;
										}
									}

									if (!valid)
									{
										CGHJOptionPane.showMessageDialog(dlg, 
												"CN Value of the peak can only be changed to [2,3,4].", 
												getLiteral(2005), JOptionPane.ERROR_MESSAGE);
										return;
									}
								}
								else
								{
									// Setting the peak to the ploidy CN picks the mode from the
									// value: 2 selects diploid, 3 or 4 triploid.
									if (val.intValue() == 2)
									{
										set2Diploid = true;
										set2Triploid = !set2Diploid;
									}
									else if (val.intValue() == 3 || val.intValue() == 4)
									{
										set2Diploid = !true;
										set2Triploid = !set2Diploid;
									}
								}
							}
							else if (onePeakCondition && onePeakDeleted)
							{
								List tempList = (List) CGHUtil.deepCopy(cnList);
								tempList.remove(rowIndex);

								if ((tempList.contains(Float.valueOf(2))
										|| tempList.contains(Float.valueOf(3))
										|| tempList.contains(Float.valueOf(4)))
										|| (val.intValue() == 2 || val.intValue() == 3 || val.intValue() == 4))
								{
									_changeOnDeletedOnePeak = true;
								}
								else
								{
									CGHJOptionPane.showMessageDialog(dlg, 
											"CN Value of the peak can only be changed to [2,3,4].", 
											getLiteral(2005), JOptionPane.ERROR_MESSAGE);
									return;
								}

							}
							else if (oldCn == getPloidyPeak())
							{
								// With a nonzero centralization correction, the last peak at the
								// ploidy CN cannot be moved away from it.
								float DipCentralizationCorrn = record.getRecordNormalization().getDiploidCentralizationCorrection();
								
								if (DipCentralizationCorrn != 0)
								{
									boolean forDuplicates = false;
									
									int size = cnList.size();
									for(int i = 0; i < size; i++)
									{
										if(i != rowIndex)
										{
											float cn = ((Float)cnList.get(i)).floatValue();
											
											if(cn == getPloidyPeak())
											{
												forDuplicates = true;
												break;
											}
										}
									}
																
									if(!forDuplicates)
									{
										CGHJOptionPane.showMessageDialog(dlg,
										getLiteral(80767),
										getLiteral(2005),JOptionPane.ERROR_MESSAGE);
										return;
									}
								}
							}						
							tempAuditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2ManualPeakValueChange\u00ab\u00e2\u00e6" + (rowIndex + 1) + "," + val + "\u00ab\u00e2\u00e6"
									+ oldCn + "\u00ab\u00e2\u00e6" + new Date().getTime());
	
							cnList.set(rowIndex, val.floatValue());
							if(_changeOnDeletedOnePeak)
							{
								changeOnDeletedOnePeak();
							}

							btnRecalculate.setEnabled(true);
							btnReset.setEnabled(true);
							btnAccept.setEnabled(false);
							// Locking the edited peak keeps the user's CN fixed through the next
							// Recalculate.
							peaks.getFixed().set(rowIndex, true);
						}
					}
					else if (columnIndex == LOKED_PEAK_COLUMN_INDEX)
					{
						if(value.toString().trim().equals(""))
							return;
						
						Boolean val = null;
						// Anything other than "true", ignoring case, unlocks.
						Boolean newVal = Boolean.valueOf(value.toString());
						boolean oldVal = peaks.getFixed().get(rowIndex); 
						
						if (oldVal != newVal.booleanValue())
						{
							tempAuditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2ManualPeakLock\u00ab\u00e2\u00e6" + (rowIndex + 1) + "," + newVal + "\u00ab\u00e2\u00e6"
									+ oldVal + "\u00ab\u00e2\u00e6" + new Date().getTime());
							
							peaks.getFixed().set(rowIndex, newVal);
						}
					}
		
			fireTableDataChanged();
			
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		
		/**
		 * Re-picks the single-peak reference after deletion, using the first index of each CN.
		 * With a virtual-diploid assigner, a CN 3 or 4 peak is preferred (triploid), else CN 2
		 * (diploid). Otherwise CN 2 is preferred, else 3 or 4. The chosen peak's height becomes
		 * onePeakHeight. The assigner is cast to PloidyCNAssignerCancer.
		 */
		public void changeOnDeletedOnePeak()
		{
			List cnList = (List)peaks.getCN();
			IAssigner assigner = getCNAssignerForRecord();
			
			int ind2 = cnList.indexOf(new Float(2));
			int ind3 = cnList.indexOf(new Float(3));
			int ind4 = cnList.indexOf(new Float(4));
			
			if ((assigner != null) && ((PloidyCNAssignerCancer) assigner).isVirtualDiploid())
			{
				if(ind3 == -1 && ind4 ==-1 )
				{
					if(ind2 != -1)
					{
						set2Diploid = true;
						set2Triploid = !set2Diploid;
						onePeakHeight = peaks.getHeights().get(ind2).floatValue();
					}
				}
				else
				{
					set2Triploid = true;
					set2Diploid = !set2Triploid;
					onePeakHeight = peaks.getHeights().get( (ind3!= -1) ? ind3 : ind4).floatValue();
				}
			}
			else
			{
				if(ind2 != -1)
				{
					set2Diploid = true;
					set2Triploid = !set2Diploid;
					onePeakHeight = peaks.getHeights().get(ind2).floatValue();
				}
				else
				{
					if(ind3 != -1 || ind4 != -1)
					{
						set2Triploid = true;
						set2Diploid = !set2Triploid;
						onePeakHeight = peaks.getHeights().get( (ind3 != -1) ? ind3 : ind4).floatValue();
					}
				}
			}

		}
	}

	/**
	 * Three-column model of metric name, value and preferred range. The metric list comes from
	 * configuration with "Dye Flip" inserted. Values come from SNP results, stored record metrics
	 * and array sample info. The constructor replaces the shared static in-range map and fills it
	 * through setValueAtIndex.
	 */
	public static class QCMetricsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = -4023064524667634741L;

		com.telvizo.cgh.dal.entity.Record record = null;
		public String[] metrics = null;
		public ArrayList<String> doNotCheckEquals = new ArrayList<String>();

		public Double[] values;
		public Boolean[] isInRange;
		public String[] preferredRange;

		private final String _COLUMN_METRIC_NAME = CGHMessages
			.getMessage(81611);
		private final String _COLUMN_METRIC_VALUE = CGHMessages
			.getMessage(80040);
		private final String _COLUMN_METRIC_PREFERRED_RANGE = CGHMessages.getMessage(81612);

		public static final int METRIC_NAME_INDEX = 0;

		public static final int METRIC_VALUE_COLUMN_INDEX = 1;
		public static final int PREFERRED_RANGE_COLUMN_INDEX = 2;
		public static final int TOTAL_COLUMNS = PREFERRED_RANGE_COLUMN_INDEX + 1;

		public QCMetricsTableModel(com.telvizo.cgh.dal.entity.Record record) {
			this.record = record;

			metrics = SNPConfig.getProperty("MANUAL_DIALOG_QC_METRICS_NAMES",
					"IsGoodGrid,AnyColorPrcntFeatNonUnifOL,"
					+ "DerivativeLR_Spread,gRepro,"
					+ "g_BGNoise,g_Signal2Noise,"
					+ "g_SignalIntensity,rRepro,"
					+ "r_BGNoise,r_Signal2Noise,"
					+ "r_SignalIntensity,RestrictionControl," +
		"Reference Correct,SNP Call Rate,Heterozygosity," +
		"Goodness of Fit (Diploid Region),Separability," +
		"Call Ambiguity,Clonal Fraction,Call Accuracy").split(",");
			
			// Dye Flip is always inserted at index 3
			List<String> elements = new ArrayList<String>();
			Collections.addAll(elements, metrics);
			// For example, the default list becomes IsGoodGrid, AnyColorPrcntFeatNonUnifOL,
			// DerivativeLR_Spread, Dye Flip, gRepro and so on.
			elements.add(3, "Dye Flip");
			
			metrics = new String[metrics.length+1];
			metrics = elements.toArray(metrics);
			CGHSNPAttributeMap = new HashMap<String,Boolean>();

			// Metrics in this list are passed as the flag that CytoUtil uses for range text and
			// range checks.
			doNotCheckEquals = CGHUtil.stringArrayToArrayList(SNPConfig
					.getProperty("DO_NOT_CHECK_EQUALS", "IsGoodGrid,AnyColorPrcntFeatNonUnifOL,"
			+ "DerivativeLR_Spread,gRepro,"
			+ "g_BGNoise,g_Signal2Noise,"
			+ "g_SignalIntensity,rRepro,"
			+ "r_BGNoise,r_Signal2Noise,"
			+ "r_SignalIntensity,RestrictionControl," +
"Reference Correct,SNP Call Rate,Heterozygosity," +
"Goodness of Fit (Diploid Region),Separability," +
"Call Ambiguity,Clonal Fraction,Call Accuracy").split(","));

			// STEP_1 : Get SNPQCmetrics values
			SNPQCmetrics snpQCmetricsVal = null;
			// SNP metrics come from the aberration result when it exists. Otherwise they are
			// rebuilt from the stored record metrics. An aberration result without an SNP result
			// leaves them null.
			AberrationResult abrRes = record.getAberrationResult();
			if (abrRes != null) {
				SNPResult snpRes = abrRes.getSnpResult();
				if (snpRes != null) {
					snpQCmetricsVal = snpRes.getQcMetrics();
				}

			} else {
				if (record != null) {
					try {

						RecordQCMetrics recQC = record.getQCMetrics();
						if(recQC != null){

							snpQCmetricsVal = new SNPQCmetrics();

							snpQCmetricsVal.setCallRate(recQC.getCallrate());
							snpQCmetricsVal.setProbeHetrozygosity(recQC.getHetrozygosity());
							snpQCmetricsVal.setsep(recQC.getSeperability());
							snpQCmetricsVal.setfitError(recQC.getDiploidGOF());
							snpQCmetricsVal.setFitErrorAbrReg(recQC.getAberrantGOF());
							snpQCmetricsVal.setfit(recQC.getCalAmbiguity());
							snpQCmetricsVal.setCloneFraction(recQC.getCloneFraction());
							snpQCmetricsVal.setCallAccuracy(recQC.getCallAccuracy());
							snpQCmetricsVal.setLohPercentage(recQC.getLohPercentage());
							snpQCmetricsVal.setReferenceConcordance(recQC.getReferenceConcordance());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// STEP_2 : Get values from DB
			HashMap<String, MicroArraySampleInfo> results = null;
			try {
				IMicroArray data = record.getOriginalMicroArrayInstance();
				HashMap<String, String> inputs = new HashMap<String, String>();
				inputs.put("FileFormat", ((MicroArray) data).getFileFormat());
				inputs.put("cghversion", ((MicroArray) data).getCghVersion());

				results = (HashMap<String, MicroArraySampleInfo>) PersistenceManager
						.getReference().getValue("MicroArray", data.getId(),
								"SAMPLEINFO", inputs);

			} catch (CGHException e) {

				e.printStackTrace();
			} catch (IncompleteImportException e) {

				e.printStackTrace();
			}

			// A failed sample-info lookup gives an empty map, so every array-derived metric shows
			// NA.
			if (results == null) {
				results = new HashMap<String, MicroArraySampleInfo>();
			}

			values = new Double[metrics.length];
			isInRange = new Boolean[metrics.length];
			preferredRange = new String[metrics.length];

			// STEP_3 : Read Attributes from DB
			MicroArraySampleInfo info_dervative = results
			.get("DerivativeOfLogRatioSD");
			MicroArraySampleInfo info_g_Bgnoise = results
			.get("gNegCtrlSDevBGSubSig");
			MicroArraySampleInfo info_r_Bgnoise = results
			.get("rNegCtrlSDevBGSubSig");
			MicroArraySampleInfo info_gSI = results
			.get("gNonCtrl50PrcntBGSubSig");
			MicroArraySampleInfo info_rSI = results
			.get("rNonCtrl50PrcntBGSubSig");
			MicroArraySampleInfo info_rControl = results
			.get("RestrictionControl");
			MicroArraySampleInfo info_LogRatioImb = results
			.get("LogRatioImbalance");
			MicroArraySampleInfo info_anycolorprcnt = results
			.get("AnyColorPrcntFeatNonUnifOL");
			MicroArraySampleInfo info_isgoodgrid = results
			.get("IsGoodGrid");
			MicroArraySampleInfo info_gRepro = results
			.get("gNonCtrlMedPrcntCVBGSubSig");
			MicroArraySampleInfo info_rRepro = results
			.get("rNonCtrlMedPrcntCVBGSubSig");

			MicroArray microArray = WorkSpace.getInstance().getMicroArrays()
			.getMicroArrayByID(record.getArrayID());

			// STEP_4 : Set the values in the JTable

			for (int index = 0; index < metrics.length; index++) {
				String value = null;

				if (metrics[index].equalsIgnoreCase("IsGoodGrid")) {

					if(info_isgoodgrid != null)
						value = info_isgoodgrid.value + "";
				}

				else if (metrics[index].equalsIgnoreCase("AnyColorPrcntFeatNonUnifOL")) {

					if(info_anycolorprcnt != null)
						value = info_anycolorprcnt.value + "";

				}

				else if (metrics[index].equalsIgnoreCase("gRepro")) {

					if(info_gRepro != null)
						value = Double.valueOf(info_gRepro.value) / 100d + "";
				}

				else if (metrics[index].equalsIgnoreCase("rRepro")) {

					if(info_rRepro != null)
						value = Double.valueOf(info_rRepro.value) / 100d + "";
				}

				else if (metrics[index].equalsIgnoreCase("g_SignalIntensity")) {

					if(info_gSI != null)
						value = info_gSI.value + "";
				}

				else if (metrics[index].equalsIgnoreCase("r_SignalIntensity")) {

					if(info_rSI != null)
						value = info_rSI.value + "";
				}

				else if (metrics[index]
				                 .equalsIgnoreCase("DerivativeLR_Spread")) {

					if(info_dervative != null)
						value = info_dervative.value + "";
				}

				else if (metrics[index].equalsIgnoreCase("DerivativeLR_Spread_Norm")) {

					if (abrRes != null) 
					{
						value = abrRes.getDlrSTDDeviation() + "";
					}
				}
				else if (metrics[index].equalsIgnoreCase("g_BGNoise")) {

					if(info_g_Bgnoise != null)
						value = info_g_Bgnoise.value + "";
				}

				else if (metrics[index].equalsIgnoreCase("r_BGNoise")) {

					if(info_r_Bgnoise != null)
						value = info_r_Bgnoise.value + "";
				}

				else if (metrics[index].equalsIgnoreCase("g_Signal2Noise")) {
					Double g_Signal2Noise = null;
					if (info_gSI != null && info_g_Bgnoise != null) {
						try {
							Double gSI = Double.valueOf(info_gSI.value);
							Double gBgNoise = Double.valueOf(info_g_Bgnoise.value);
							// For example, a signal of 1200 and noise of 40 give 30.
							g_Signal2Noise = gSI / gBgNoise;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if(g_Signal2Noise != null)
						value = g_Signal2Noise + "";
				}
				else if (metrics[index].equalsIgnoreCase("r_Signal2Noise")) {
					Double r_Signal2Noise = null;
					if (info_rSI != null && info_r_Bgnoise != null) {
						try {
							Double rSI = Double.valueOf(info_rSI.value);
							Double rBgNoise = Double.valueOf(info_r_Bgnoise.value);
							r_Signal2Noise = rSI / rBgNoise;

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if(r_Signal2Noise != null)
						value = r_Signal2Noise + "";
				}

				else if (metrics[index].equalsIgnoreCase("Reference Correct")) {

					float f = Float.NaN;
					if(snpQCmetricsVal != null) {
						f = snpQCmetricsVal.getReferenceConcordance();
					}
					// A stored value of NaN or 0 is replaced by a value computed from the array
					// and its normalization.
					if(!Float.isNaN(f) && f != 0) {
						value = f + "";
					}
					else {
						value = CytoUtil.getReferenceConcordanceForArray(record.getOriginalMicroArrayInstance(), record.getRecordNormalization()) + "";
					}
				}

				else if (metrics[index].equalsIgnoreCase("RestrictionControl")) {

					if(info_rControl != null)
					{
						value = info_rControl.value + "";

						// A stored -1 becomes null, shown as NA.
						if(value.equals("-1"))
						{
							value = null;	// This will be shown as NA in UI
						}
					}
				}

				else if (metrics[index]	.equalsIgnoreCase("LogRatioImbalance")) {
					
					if(info_LogRatioImb != null)
						value = info_LogRatioImb.value + "";
				}

				else if (metrics[index].equalsIgnoreCase("StdDevLR")) {				
					if(microArray != null) {
						value = microArray.getAttribute("StdDevLR");	
					}
				}

				else if (metrics[index].equalsIgnoreCase("GC Correction Slope")) {
					if(microArray != null)
						value = CytoUtil.getGCSlopeForArray(microArray,false, abrRes)+"";
				}

				else if (metrics[index].equalsIgnoreCase("SNP Call Rate")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getCallRate() + "";
				}

				else if (metrics[index].equalsIgnoreCase("Heterozygosity")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getProbeHetrozygosity() + "";
				}

				else if (metrics[index].equalsIgnoreCase("Separability")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getsep() + "";
				}

				else if (metrics[index]
				                 .equalsIgnoreCase("Goodness of Fit (Diploid Region)")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getfitError() + "";
				}

				else if (metrics[index]
				                 .equalsIgnoreCase("Goodness of Fit (Aberrant Region)")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getFitErrorAbrReg() + "";
				}

				else if (metrics[index].equalsIgnoreCase("Call Ambiguity")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getfit() + "";
				}

				else if (metrics[index].equalsIgnoreCase("Clonal Fraction")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getCloneFraction() + "";

				}

				else if (metrics[index].equalsIgnoreCase("Call Accuracy")) {

					if (snpQCmetricsVal != null)
						value = snpQCmetricsVal.getCallAccuracy() + "";
				}
				else if (metrics[index].equalsIgnoreCase("cnLOH Fraction")) {
					if (snpQCmetricsVal != null) {
						float f = snpQCmetricsVal.getLohPercentage();
						
						// A zero percentage on a record older than version 2.5 is shown as NaN
						if (f == 0f && CytoUtil.isRecordOld(record, 2.5F)) {
							f = Float.NaN;
						}

						value = f + "";
					}
				}				
				
				else if (metrics[index].equalsIgnoreCase("Dye Flip")) {
					if(microArray != null){
						value = microArray.getAttribute("Polarity");
					}					
				}

				// Rows are filled only when the array is in the workspace. Otherwise their value
				// and range cells stay null.
				if(microArray != null){
					String designName = microArray.getDesign().getName();
					setValueAtIndex(index, metrics[index], value, designName);
				}
			}
		}

		@Override
		public int getColumnCount() {

			return TOTAL_COLUMNS;
		}

		@Override
		public int getRowCount() {

			return metrics.length;
		}

		@Override
		public String getColumnName(int column) {
			String result = "";
			switch (column) {
			case METRIC_NAME_INDEX:
				result = _COLUMN_METRIC_NAME;
				break;
			case METRIC_VALUE_COLUMN_INDEX:
				result = _COLUMN_METRIC_VALUE;
				break;
			case PREFERRED_RANGE_COLUMN_INDEX:
				result = _COLUMN_METRIC_PREFERRED_RANGE;
				break;
			}
			return result;
		}

		@Override
		public boolean isCellEditable(int arg0, int arg1) {

			return false;
		}

		/**
		 * Dye Flip is read live from the array's Polarity attribute: "1" shows Normal, any other
		 * value Flipped, and a missing value NA.
		 */
		@Override
		public Object getValueAt(int targetRow, int targetColumn) {
			Object result = null;
			String metricName = metrics[targetRow];
			switch (targetColumn) {
			case METRIC_NAME_INDEX:
				result = metricName;
				break;
			case METRIC_VALUE_COLUMN_INDEX:
				if (metricName.equalsIgnoreCase("Dye Flip")) {
					String arrayID = record.getArrayID();
					MicroArray microArray = WorkSpace.getInstance().getMicroArrays().getMicroArrayByID(arrayID);
					String polarity = microArray.getAttribute("Polarity");
					
					if (polarity != null) {
						if (polarity.equalsIgnoreCase("1")) {
							result = "Normal";
						}
						else {
							result = "Flipped";
						}
					}
					else {
						result = "NA";
					}
				}
				else {
					result = values[targetRow];
				}
				
				break;
				
			case PREFERRED_RANGE_COLUMN_INDEX:
				if(metricName.equalsIgnoreCase("Dye Flip")) {
					result = "NA";
				}
				else {
					result = preferredRange[targetRow];
				}				
				break;
			default:
				result = "";
				break;
			}

			return result;
		}


		@Override
		public Class getColumnClass(int columnIndex) {
			// Column 1 reports Double so numeric values go to the renderer as numbers.
			return 1 == columnIndex ? Double.class : String.class;
		}


		/**
		 * The threshold list holds lower and upper limits. A "NaN" value is NaN and counts as in
		 * range. An unparseable value is NaN and out of range. A missing value is NaN, in range,
		 * with range "NA" when none was computed. The verdict is also stored in the static map by
		 * metric name.
		 */
		public void setValueAtIndex(int index, String metricName, String value, String designName) {

			ArrayList range = null;
			Double lowerLimit = null, upperLimit = null;	
			
			if(!"Dye Flip".equals(metricName)) {
				range = CytoUtil.getMetricThreshold(metricName, designName);			
				preferredRange[index] = CytoUtil.getPreferredRange(range, doNotCheckEquals.contains(metricName));
				lowerLimit = (Double)range.get(0);
				upperLimit = (Double)range.get(1);
			}			
			
			if (value != null) {

				if (value.equals("NaN")) {
					values[index] = Double.NaN;
					isInRange[index] = true;

				} else {
					try {
						values[index] = Double.valueOf(value);

						isInRange[index] = 
							CytoUtil.isValueInRange(values[index], lowerLimit, upperLimit,doNotCheckEquals.contains(metricName));

					} catch (Exception e) {
						e.printStackTrace();
						values[index] = Double.NaN;
						isInRange[index] = false;
					}
				}

			} else {
				values[index] = Double.NaN;
				isInRange[index] = true;
				if(preferredRange[index] == null) {
					preferredRange[index] = "NA";
				}
			}
			CGHSNPAttributeMap.put(metrics[index], isInRange[index]);
		}

		/**
		 * Same as setValueAtIndex except that NaN or missing values count as out of range, and a
		 * metric with no threshold counts as in range.
		 */
		public void setValueAtIndexForSNPAnalysis(int index, String metricName, String value, String designName) {

			ArrayList range = null;
			
			if(!"Dye Flip".equals(metricName)) {
				range = CytoUtil.getMetricThreshold(metricName, designName);			
				preferredRange[index] = CytoUtil.getPreferredRange(range, doNotCheckEquals.contains(metricName));
			}			
			
			if (value != null) {

				if (value.equals("NaN")) {
					values[index] = Double.NaN;
					isInRange[index] = false;

				} else {
					try {
						values[index] = Double.valueOf(value);

						if(range == null) {
							isInRange[index] = true;
						}
						else {
							isInRange[index] = 
									CytoUtil.isValueInRange(values[index], (Double)range.get(0), (Double)range.get(1),doNotCheckEquals.contains(metricName));
						}
					} catch (Exception e) {
						e.printStackTrace();
						values[index] = Double.NaN;
						isInRange[index] = false;
					}
				}

			} else {
				values[index] = Double.NaN;
				isInRange[index] = false;
				if(preferredRange[index] == null) {
					preferredRange[index] = "NA";
				}
			}
			CGHSNPAttributeMap.put(metrics[index], isInRange[index]);
		}

	}

	/**
	 * Formats values like the summary strip (0 as "0.0", others with six decimals, NaN as "NA").
	 * It paints out-of-range rows red except in the range column, keeps the Dye Flip name cell
	 * uncoloured, and adds an icon beside the AOH/cnLOH name when details exist.
	 */
	public static class QCMetricCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = -3740251214531729319L;
		private boolean isMetricSetNameFound = false;
		private boolean isSNPResultAvailable = false;
		
		public QCMetricCellRenderer(boolean isMetricSetNameFound, boolean isSNPResultAvailable) {
			this.isMetricSetNameFound = isMetricSetNameFound;
			this.isSNPResultAvailable = isSNPResultAvailable; 
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			setHorizontalTextPosition(SwingConstants.LEADING);
           	if(column==1)  {				
				if(value instanceof Double){
					Double dbl = (Double) value; 
					if(!Double.isNaN(dbl)){
						if(dbl == 0d){
							setText(dbl+"");
						}else{
							setText(numFormat.format(dbl));
						}

					}
					else {
						setText("NA");
					}						
				}
			}
			
			this.setHorizontalAlignment(SwingConstants.LEFT);
			
			if (column != 2) {
				Boolean[] eachInRange = null;
				
				// Reads in-range flags from whichever model class createQCMetricsPanel installed.
				if (isMetricSetNameFound)
					eachInRange = ((com.telvizo.cgh.ui.components.QCMetricsTableModel) table.getModel()).isInRange;
				else
					eachInRange = ((QCMetricsTableModel) table.getModel()).isInRange;

				 if (value.equals("Dye Flip")) {
					if (isSelected) {
						setForeground(Color.WHITE);							
					}
					else {
						setBackground((row % 2 == 0 ? Color.WHITE : MainMenuTabs.Table_Row_Colored));
						setForeground(Color.BLACK);																	
					}
					
					return this;
				}
				
				// Rows with no verdict get the normal alternating background.
				Boolean isInRange = eachInRange[row];
				if (isInRange != null && isInRange == false) {
					if (!isSelected)
						setBackground(new Color(255, 132, 132));
				} else {
					if (!isSelected)
						setBackground((row % 2 == 0 ? Color.WHITE
								: MainMenuTabs.Table_Row_Colored));
				} 				
			}
			
			if(!isSelected)
				setForeground(Color.BLACK);
			else
					setForeground(Color.WHITE);
			
			if(isSNPResultAvailable && column == 0) {
				
				String metricName = (String) table.getValueAt(row, 0);
				Object metricValue = table.getValueAt(row, 1);
				if("AOH/cnLOH Percentage".equals(metricName) && getText() != null && !"NA".equals(metricValue)) {											
					Icon icon = new ImageIcon(resource);
					setIcon(icon);	
				}
				else {
					setIcon(null);
				}
				
			}
			
			return this;
		}

	}

	/**
	 * Centres the row-number column; other columns keep default alignment.
	 */
	public static class LabelCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = -3740251214531729319L;

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			
			if(column==0)  {				
				this.setHorizontalAlignment(SwingConstants.CENTER);
			}

			return this;
		}
	}
    
    
    class CheckBoxRenderer implements TableCellRenderer {
        /**
         * One shared checkbox draws every lock cell. It is enabled only for the checkout holder,
         * and a null value leaves its last state.
         */
        JCheckBox box = new JCheckBox();
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            if (value != null) {
                box.setSelected(((Boolean) value).booleanValue());
                box.setHorizontalAlignment(SwingConstants.CENTER);
                box.setEnabled(isRecordCheckOutByCurrentUser);
                box.setBackground(Color.white);
            }
            return box;
        }
    }
    
    /**
     * Lock cell editor. Its Boolean value reaches setValueAt, which logs and stores any change.
     */
    class CheckBoxEditor extends DefaultCellEditor {
        private static final long serialVersionUID = -8084397375511559233L;
        
        protected JCheckBox   checkBox;
        
        public CheckBoxEditor (JCheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
            this.checkBox.setBackground(Color.white);
            this.checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        }
        
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
            checkBox.setSelected(((Boolean) value).booleanValue());
            checkBox.setEnabled(isRecordCheckOutByCurrentUser);
            return checkBox;
        }
        
        public Object getCellEditorValue() {
            return Boolean.valueOf(checkBox.isSelected());
        }
        
    } 
    
    /**
     * A cell renderer that shows a delete button in each row.
     */
    class DeleteButtonRenderer implements TableCellRenderer {
        /**
         * Builds a new panel per paint so each button knows its own row.
         */
        DeletePanel panel = null;
        //Implements the method in TableCellRenderer interface.
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            panel = new DeletePanel(row);                 
            return panel;
        }
    }
    
    /**
     * The editor's value is the panel itself, which setValueAt ignores. Deletion happens only
     * through the button's click handler.
     */
    class DeleteButtonEditor extends AbstractCellEditor implements TableCellEditor {
        private static final long serialVersionUID = -8084397375511559233L;
        DeletePanel panel = null;
        //Implements the method in TableCellEditor interface.
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            panel = new DeletePanel(row);                 
            return panel;
        }
        //Implements the method in CellEditor interface.
        public Object getCellEditorValue() {
            return panel;
        }
    }
    
    /**
     * Button cell for one row. A click calls deleteButtonClick with the row captured at creation.
     */
    class DeletePanel extends JPanel implements ActionListener {
        JButton  deleteBtn = new JButton();
        int row = -1;
        public DeletePanel(int row) {
            this.row = row;
            createPanel();
        }
        
        public void createPanel() {
            setLayout(new GridBagLayout());
        	deleteBtn.setIcon(delIcon);
            
            add(deleteBtn, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
            deleteBtn.addActionListener(this);
            
            if (isRecordSigendOff || isCytoV1Record){
            	deleteBtn.setEnabled(false);
            }
            deleteBtn.setFocusable(false);
        }
        
        
        public void actionPerformed(ActionEvent e) {
           deleteButtonClick(row);
        }
    }
    
    
    /**
     * Candidate interval for a new peak: chromosome index, inclusive probe-index range, genomic
     * start and end, and median log ratio.
     */
    static class ManualInterval {
		float median;
		int chr;
		int begInd;
		int endInd;
		int begPos;
		int endPos;
		String info;
		public ManualInterval(int chr, int begInd, int endInd, int begPos, int endPos, String chrInfo, float median, int markerCount) {
		    this.chr = chr;
			this.begInd = begInd;
			this.endInd = endInd;
			this.begPos = begPos;
			this.endPos = endPos;
			this.median = median;
			// Combo box text, for example "chr1:1000-5000, #120, Median:0.45".
			this.info = chrInfo+":"+this.begPos+"-"+this.endPos+", #"+markerCount+", Median:"+this.median;
		}
		
		public float getMedian() {
		    return median;
		}
		
		public String toString() {
		    return info;
		}
	}
}
