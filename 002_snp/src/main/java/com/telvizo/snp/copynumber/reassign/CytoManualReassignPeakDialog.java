package com.telvizo.snp.copynumber.reassign;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.application.framework.CGHUIManager;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.MicroArray;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.stacked.StackedTriageView;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.ui.components.CGHJOptionPane;
import com.telvizo.cgh.ui.components.CGHPanel;
import com.telvizo.cgh.ui.components.ImageResource;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.MathUtil;
import com.telvizo.cgh.util.UserPrivilegesUtil;
import com.telvizo.cgh.util.Util;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.jidesoft.tooltip.BalloonTip;

import de.centigrade.agilentlaf.support.AgilentLafControl;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

/**
 * Dialog for manually reassigning copy-number peaks.
 * 
 */
public class CytoManualReassignPeakDialog extends CGHDialog {
	/** Logger for this class */
	private static Logger objLogger = Logger.getLogger(CytoManualReassignPeakDialog.class.getName());

	private static float ploidyPeak = 2;

	/** the manual fit string denotes the qc method */
	public static final String MANUAL_FIT_STR = "ManualFit";
	private static URL resource = ImageResource.class.getResource("jideIcons/sinfo_16x16.png");

	private WorkSpace ws = WorkSpace.getInstance();
	private com.telvizo.cgh.dal.entity.Record record = null;
	private boolean isRecordCheckOutByCurrentUser = false;
	private boolean isRecordSigendOff = false;
	private boolean isCytoV1Record = false;

	/** table contains cn, freq, log-ratio data */
	private JTable table = null;

	private CGHPanel leftChart = null;
	private CGHPanel rightChart = null;
	private CGHPanel snpFitPanel = null;

	private boolean resultChange = false;
	private int selectedRow = -1;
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
	private ManualReassignPeaks originalManualReAssignPeaks = null;

	/**
	 * Contains the final results from a manual reassignment
	 */
	private ManualReassignPeaks resultManualReAssignPeaks_temp = null;
	private ManualReassignPeaks resultManualReAssignPeaks = null;
	private boolean isGaussianParamPermuted = false;
	private boolean changedResults = false;

	private boolean onePeakCondition = false;
	private boolean onePeakDeleted = false;

	private boolean set2Diploid = false;
	private boolean set2Triploid = false;
	/** height of the single peak when only one peak with CN 2, 3 or 4 exists */
	private float onePeakHeight = 0.0f;

	JFreeChart jfRchart = null;
	private ChartPanel defaultChart = new ChartPanel(new JFreeChart(new XYPlot()));
	public static final String SNP_FIT_PLOT_TAB = CGHMessages.getMessage(81608);
	public static final String NORMALIZATION_TAB = CGHMessages.getMessage(81609);
	public static final String QC_METRICS_TAB = CGHMessages.getMessage(81610);
	public static final String PLOIDY_SCORE_PLOTS_TAB = CGHMessages.getMessage(84374);

	public static final ImageIcon delIcon = new ImageIcon(ImageResource.class.getResource("delete.gif"));

	/*
	 * Audit trail Logging
	 */
	ArrayList<String> tempAuditLog = new ArrayList<String>();
	ArrayList<String> auditLog = new ArrayList<String>();
	JButton addPeak = new JButton(CGHMessages.getMessage(80700));

	boolean addPeakboolean = false;
	boolean addPeakboolean_temp = false;
	boolean deletePeakboolean = false;
	boolean deletePeakboolean_temp = false;
	boolean closeTriageView = false;
	boolean manualPeaksAccepted = false;

	JLabel helplbl = null;
	JLabel refLabel = null;
	double medianDxOfLogRatio = 0;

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

	public static HashMap<String, Boolean> CGHSNPAttributeMap = new HashMap<String, Boolean>();

	public boolean isMetricSetNameFound = false;
	// global AWT listener, removed again when the dialog is closed
	private AWTEventListener eventListener;
	JTabbedPane tabbedPane;

	private RecordQCMetrics recordQCMetrics = null;

	private static NumberFormat numFormat = NumberFormat.getInstance(Locale.ENGLISH);
	private Object isFromSampleReview;
	private JTable qcMetricsTable;
	private BalloonTip chrAOHPercentageTooltip;

	private JPanel aohDetailsPanel = null;

	private boolean isCalculatePloidyOn = false;

	public CytoManualReassignPeakDialog() {
		this.isStartFromThread = false;
		// Create a number format to use
		numFormat.setMaximumFractionDigits(6);
		numFormat.setMinimumFractionDigits(6);
		numFormat.setGroupingUsed(false);

	}

	public boolean closeOnSuccess() {

		return false;
	}

	@Override
	public void dialogClosed() {
		// Restores the help panel key saved by showDataInDialog, so this depends on
		// showDataInDialog having stored it first.
		ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL, ws.get(CytoWorkspaceKeys.LAST_F1_CURRENT_SELECTED_PANEL));
		// The listener is registered with the global toolkit, so it would outlive the dialog if it
		// were not removed here.
		if (this.eventListener != null) {
			Toolkit.getDefaultToolkit().removeAWTEventListener(this.eventListener);
		}
		// While the stacked view is open, the record key is kept in the workspace.
		if (!CGHUtil.isStackedViewOpen())
			ws.set(CytoWorkspaceKeys.MANUAL_REASSIGN_RECORD, null);
	}

	public void dialogClosing() {
	}

	/**
	 * Leaves a margin inside the main frame. On macOS the height is the full frame height, width
	 * is capped at 1000 and height at 860. A 1440x900 frame gives 1000x860 on macOS and 1410x860
	 * elsewhere.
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

	public String setDialogTitle() {
		// Loads the record as a side effect of building the title. Unless the dialog was opened
		// from sample review with a record already set, the stacked view's selected record
		// replaces it. The lines below dereference record, so one of these sources has to supply
		// it.
		this.record = (com.telvizo.cgh.dal.entity.Record) ws.get(CytoWorkspaceKeys.MANUAL_REASSIGN_RECORD);
		isFromSampleReview = ws.get(CytoWorkspaceKeys.OPEN_CGH_SNP_FIT_FROM_SAMPLE_REVIEW);
		if (record == null || isFromSampleReview == null || !(Boolean) isFromSampleReview) {
			if (CGHUtil.isStackedViewOpen()) {
				record = StackedTriageView.getInstance().getStackedMediator().getSelectedRecord();
			}
		}
		
		// A checked-out record never sets the signed-off flag. The current-user checkout flag
		// stays false for records that are not checked out.
		if (record != null && record.isCheckOut()) {
			isRecordCheckOutByCurrentUser = record.isCheckOutByCurrentUser();
		} else if (record != null && record.isSignOut()) {
			isRecordSigendOff = true;
		}
		isCytoV1Record = checkCytoV1Records();
		recordQCMetrics = record.getQCMetrics();
		String arrayID = record.getArrayID();
		MicroArray ma = ws.getMicroArrays().getMicroArrayByID(arrayID);
		return CGHMessages.getMessage(81098) + " : " + ma.getName();
	}

	public void showDataInDialog(WorkSpace ws) {

		// Clears the add and delete flags and both audit logs, so a reopened dialog does not carry
		// state over from an earlier session.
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
				// Without fitted Gaussians, one (0, 0, NaN) placeholder is added per peak. This
				// keeps the parameter list the same length as the peak list.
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
				originalManualReAssignPeaks.setFixed();
				// Result and temp are separate deep copies, so edits to the temp copy change
				// neither the original nor the accepted result.
				resultManualReAssignPeaks = (ManualReassignPeaks) CGHUtil.deepCopy(originalManualReAssignPeaks);
				resultManualReAssignPeaks_temp = (ManualReassignPeaks) CGHUtil.deepCopy(originalManualReAssignPeaks);

				List<Float> cnList = originalManualReAssignPeaks.getCN();
				// Only a single peak with CN 2, 3 or 4 counts as the one-peak condition, and its
				// height is kept for later use.
				if (cnList.size() == 1) {
					Float cn = (Float) cnList.get(0);
					if (2.0f == cn || 3.0f == cn || 4.0f == cn) {
						onePeakCondition = true;
						onePeakHeight = (Float) originalManualReAssignPeaks.getHeights().get(0);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Add Peak is disabled when there is no assigner, and also when the record is signed
			// off or is a Cyto V1 record.
			addPeak.setEnabled(false);
		}
		if (isRecordSigendOff || isCytoV1Record) {
			addPeak.setEnabled(false);
		}

		resetGraphNTable();
		if (cnAssign != null) {
			float[] xpeaks = cnAssign.getXpeaks();
			if (xpeaks != null) {
				// The value is the median gap between neighbouring peak positions. For xpeaks
				// {-0.5, 0, 0.4, 1.0} the gaps are 0.5, 0.4 and 0.6, so the median is 0.5. With a
				// single peak, that peak's position is used. An empty array leaves the value
				// unchanged.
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

		// Saves the current help panel before overwriting it, so dialogClosed can put it back.
		ws.set(CytoWorkspaceKeys.LAST_F1_CURRENT_SELECTED_PANEL,
				ws.get(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL));
		ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL, "SampleReview|CGHSNP_Plot");
	}

	public IAssigner getCNAssignerForRecord() {
		IAssigner assigner = record.getCNAssigner();
		return assigner;
	}

	/**
	 * Shows the glass pane with a wait cursor over the dialog, or hides it again and restores the
	 * default cursor.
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

	public void createUI(JPanel container) {
		container.setLayout(new BorderLayout(2, 5));
		Component btnPanel = getButtonPanel();
		tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT) {
			private static final long serialVersionUID = 6664971287527322674L;

			// While a table cell is being edited, any tab change away from the SNP fit tab is
			// redirected back to it.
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

		// The ploidy score tab exists only when the setting is exactly "ON". In that case the
		// button panel is not added below.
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
				// Tabs are identified by title, so the titles must differ. The final else branch
				// handles the ploidy score tab.
				if (SNP_FIT_PLOT_TAB.equals(strTitle)) {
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

		// Closing the window without accepting still runs the OK action.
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
		btnRecalculate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnAccept.setEnabled(true);
				redrawLeftGraph();
				redrawRightGraph();
				redrawTable();

				// The old CN values come from the accepted result and the new ones from the temp
				// copy. Each list is joined with commas, for example [2.0, 3.0] becomes "2.0,3.0".
				final List<Float> cnOld = resultManualReAssignPeaks.getPeaks().getCN();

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
				// The audit entry holds these fields in order: tag, action, new CNs, old CNs and
				// time in milliseconds. They are separated by the same multi-character delimiter.
				tempAuditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2ManualPeakRecalculate\u00ab\u00e2\u00e6"
						+ cnPeakValueNew + "\u00ab\u00e2\u00e6" + cnPeakValueOld + "\u00ab\u00e2\u00e6"
						+ new Date().getTime());
				// Recalculate stays disabled until something enables it again, so each change is
				// logged once.
				btnRecalculate.setEnabled(false);

			}
		});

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
				// Adding a peak requires the "Workflow Submission" privilege and a record
				// checkout. The wait cursor is shown before the add-peak dialog opens.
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
	 * Accepting promotes the temp copy to the result and marks both as fixed. The accept,
	 * recalculate and reset buttons are then disabled.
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
		// The add and delete flags are sticky: once true they stay true. Otherwise they take the
		// pending temp value.
		if (addPeakboolean == false)
			addPeakboolean = addPeakboolean_temp;
		if (deletePeakboolean == false)
			deletePeakboolean = deletePeakboolean_temp;

	}

	/**
	 * Shows or hides the editing buttons and the help label. Only the SNP fit tab shows them.
	 */
	public void showButtons(boolean bool) {
		addPeak.setVisible(bool);
		btnRecalculate.setVisible(bool);
		btnAccept.setVisible(bool);
		btnReset.setVisible(bool);
		helplbl.setVisible(bool);

	}
}
