/*
 * Builds and drives a dialog in which a user reviews the copy number peaks of one record and edits
 * them by hand. setDialogTitle picks the record from the workspace or from the stacked view.
 * showDataInDialog then deep-copies the record's assigner peaks and Gaussians into an original, an
 * accepted result and a pending temp copy. createUI lays out a QC metric table, three tabs and a
 * button row. The add-peak, reset, recalculate and accept actions work on those copies and collect
 * audit entries. Closing restores the saved help panel key and clears the workspace record unless
 * the stacked view is open.
 */
package com.telvizo.snp.copynumber.reassign;

import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.application.framework.CGHUIManager;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.MicroArray;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.stacked.StackedTriageView;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.ui.MainMenuTabs;
import com.telvizo.cgh.ui.components.CGHJOptionPane;
import com.telvizo.cgh.ui.components.CGHPanel;
import com.telvizo.cgh.ui.components.ImageResource;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.DatabaseQueryReader;
import com.telvizo.cgh.util.MathUtil;
import com.telvizo.cgh.util.UserPrivilegesUtil;
import com.telvizo.cgh.util.Util;
import com.telvizo.database.connection.NewDatabaseConnectionManager;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;

import de.centigrade.agilentlaf.support.AgilentLafControl;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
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
 * Dialog for reviewing and manually reassigning the copy number peaks of a record.
 */
public class CytoManualReassignPeakDialog extends CGHDialog {
	private static Logger objLogger = Logger.getLogger(CytoManualReassignPeakDialog.class.getName());
	/**
	 * Sets only the base class start flag and the shared number format. The record and peaks are
	 * loaded later by setDialogTitle and showDataInDialog.
	 */
	public CytoManualReassignPeakDialog() {
		this.isStartFromThread =  false;
		// numFormat is static, so every new dialog reconfigures the same shared instance. With the
		// English locale the decimal separator is '.', so 1234.5 prints as "1234.500000" with no
		// grouping.
		numFormat.setMaximumFractionDigits(6);
		numFormat.setMinimumFractionDigits(6);
		numFormat.setGroupingUsed(false);

	}

	@Override
	public boolean closeOnSuccess() {
		return false;
	}

	/**
	 * Static, so every instance of the dialog shares this value.
	 */
	private static float ploidyPeak = 2.0f;
	/**
	 * The same text that runJob passes to getNewReRunJobName.
	 */
	public static final String MANUAL_FIT_STR = "ManualFit";
	private WorkSpace ws = WorkSpace.getInstance();
	private com.telvizo.cgh.dal.entity.Record record = null;
	/**
	 * Set when the title is built, and again by isRecordCheckout after a confirmed checkout. The
	 * save path in actionOkPressed runs only while it is true.
	 */
	private boolean isRecordCheckOutByCurrentUser = false;
	private boolean isRecordSigendOff = false;
	private boolean isCytoV1Record = false;
	private JTable table = null;
	private CGHPanel leftChartPanel = null;
	private CGHPanel rightChartPanel = null;
	private CGHPanel snpFitPanel = null;
	/**
	 * Set by acceptCalled and by the OK path. While it is true, actionOkPressed builds a rerun job
	 * from the accepted peaks.
	 */
	private boolean resultChange = false;
	private int selectedRow = -1;
	private int selectedRowIndexForRightGraph = -1;
	private JButton btnReset;
	private JButton btnAccept;
	private JButton btnRecalculate;
	/**
	 * The original holds the peaks as loaded, the result holds the last accepted peaks, and the
	 * temp copy holds the peaks being edited.
	 */
	private ManualReassignPeaks originalManualReAssignPeaks = null;
	private ManualReassignPeaks resultManualReAssignPeaks_temp = null;
	private ManualReassignPeaks resultManualReAssignPeaks = null;
	/**
	 * True when the assigner had fitted Gaussians. Only then does actionOkPressed copy the edited
	 * Gaussians into the cloned assigner.
	 */
	private boolean isGaussianParamPermuted = false;
	/**
	 * Controls whether actionOkPressed promotes the temp copy to the result. It is cleared when
	 * the user discards changes and set after an automatic accept in checkForUnSavedState.
	 */
	private boolean changedResults = false;
	/**
	 * Lets Reset restore onePeakHeight from the original copy, and lets the OK path apply the
	 * diploid or triploid choice to a cancer assigner.
	 */
	private boolean onePeakCondition = false;
	private boolean onePeakDeleted = false;
	/**
	 * Read by actionOkPressed in the one-peak case to choose a diploid or triploid rerun. Reset
	 * clears both.
	 */
	private boolean set2Diploid = false;
	private boolean set2Triploid = false;
	private float onePeakHeight = 0.f;
	JFreeChart rightchart = null;
	/**
	 * Read once when the dialog is built. It decides whether the full button row or only a Close
	 * button is shown, and whether the QC tab can show the disclaimer.
	 */
	private boolean isCytoEnabled = CGHUtil.isEnabled_CytoGenomics();
	/**
	 * An empty plot, created once per dialog.
	 */
	private ChartPanel defaultChart = new ChartPanel(new JFreeChart(new XYPlot()));
	public static final String SNP_FIT_PLOT_TAB = CGHMessages.getMessage(81608);
	public static final String NORMALIZATION_TAB = CGHMessages.getMessage(81609);
	public static final String QC_METRICS_TAB = CGHMessages.getMessage(81610);
	public static final ImageIcon delIcon = new ImageIcon(ImageResource.class.getResource("delete.gif"));
	private static final Color RED_MARKED_CELL =  new Color(255, 132, 132);
	/**
	 * Recalculate appends to tempAuditLog and Reset clears it. auditLog holds the entries that
	 * runJob writes to the record, together with the workflow start entry.
	 */
	ArrayList<String> tempAuditLog = new ArrayList<String>();
	ArrayList<String> auditLog = new ArrayList<String>();
	/**
	 * Built with the fields, so both showDataInDialog and getButtonPanel can use it, in either
	 * order.
	 */
	JButton  addPeak = new JButton(CGHMessages.getMessage(80700));
	/**
	 * The _temp flags describe the pending edit. acceptCalled copies a true value into the plain
	 * flags, and Reset clears only the _temp ones.
	 */
	boolean addPeakboolean=false;
	boolean addPeakboolean_temp=false;
	boolean deletePeakboolean = false;
	boolean deletePeakboolean_temp = false;
	/**
	 * When true, actionOkPressed closes the stacked view and opens the job monitor. It is set on
	 * the accept-and-check-in paths and cleared if runJob fails.
	 */
	boolean closeTriageView=false;
	/**
	 * Set after checkForUnSavedState accepts automatically. It suppresses the second confirmation
	 * in actionOkPressed and the OK call from the window-closing handler.
	 */
	boolean manualPeaksAccepted =false;
	JLabel helplbl = null;
	JLabel refLabel = null;

	/**
	 * Median spacing of the assigner's peak positions, computed in showDataInDialog.
	 */
	double medianDxOfLogRatio = 0.0d;
	/**
	 * Reset returns it to -1 in the one-peak case.
	 */
	int cn2peakindex = -1;

	/**
	 * Display labels for the QC metrics, looked up once per dialog.
	 */
	private String[] metricDisplayNames = { CGHMessages.getMessage(82536),
			CGHMessages.getMessage(82537),
			CGHMessages.getMessage(82538),
			CGHMessages.getMessage(82539),
			CGHMessages.getMessage(82540),
			CGHMessages.getMessage(82541),
			CGHMessages.getMessage(82542),
			CGHMessages.getMessage(82543),
			CGHMessages.getMessage(82544),
			CGHMessages.getMessage(82545) };

	/**
	 * Ten entries, the same count as metricDisplayNames.
	 */
	private String[] metricNames = { "DerivativeLR_Spread", "RestrictionControl", "Reference Correct", "SNP Call Rate",
			"Heterozygosity", "Goodness of Fit (Diploid Region)", "Separability", "Call Ambiguity", "Clonal Fraction",
			"cnLOH Fraction"

	};


	/**
	 * Static, so its entries are shared by every dialog instance.
	 */
	private static HashMap<String, Boolean> CGHSNPAttributeMap = new HashMap<String, Boolean>();
	
	public boolean isMetricSetNameFound = false;
	/**
	 * Removed from the default toolkit in dialogClosed. A null value means there is nothing to
	 * remove.
	 */
	private AWTEventListener eventListener;
	JTabbedPane 	tabbedPane;
	private RecordQCMetrics recordQCMetrics = null;


	private static NumberFormat numFormat = NumberFormat.getInstance(Locale.ENGLISH);
	/**
	 * Kept as an Object and compared with Boolean.FALSE, so null and TRUE behave alike wherever
	 * the stacked-view branch is chosen.
	 */
	private Object isFromSampleReview;

	@Override
	public void dialogClosed() {
		ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL, ws.get(CytoWorkspaceKeys.LAST_F1_CURRENT_SELECTED_PANEL));

		if (eventListener != null) {
			Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
		}

		// While the stacked view is open, the record is left in the workspace.
		if (!CGHUtil.isStackedViewOpen()) {
			ws.set(CytoWorkspaceKeys.MANUAL_REASSIGN_RECORD, null);
		}

		recordQCMetrics = null;
	}

	@Override
	public void dialogClosing() {
	}

	@Override
	public Dimension getDialogSize() {
		Dimension screenSize = CGHUIManager.frame.getBounds().getSize();

		// The dialog size is the frame size minus 30 by 40. On macOS the full frame height is used
		// instead, capped at 1000 wide from 1280 and at 860 high from 900. For example, a 1440x900
		// frame gives 1410x860 elsewhere and 1000x860 on macOS.
		int width = (int) screenSize.getWidth() - 30;
		int height = (int) screenSize.getHeight() - 40;

		if (Util.isMacOS) {
			width = width >= 1280 ? 1000 : width;
			height = (int) screenSize.getHeight();
			height = height >= 900 ? 860 : height;
		}
		Dimension dim = new Dimension(width, height);

		return dim;
	}

	@Override
	public void setDataInWorkSpace(WorkSpace space) {

	}

	@Override
	public String setDialogTitle() {
		// The workspace key takes precedence. The stacked view's selected record is used only when
		// the sample review flag is exactly Boolean.FALSE; a null flag does not trigger the
		// fallback.
		this.record = (com.telvizo.cgh.dal.entity.Record) this.ws.get(CytoWorkspaceKeys.MANUAL_REASSIGN_RECORD);
		this.isFromSampleReview = this.ws.get(CytoWorkspaceKeys.OPEN_CGH_SNP_FIT_FROM_SAMPLE_REVIEW);
		if (this.record == null && CGHUtil.isStackedViewOpen() && Boolean.FALSE.equals(this.isFromSampleReview)) {
			this.record = StackedTriageView.getInstance().getStackedMediator().getSelectedRecord();
		}

		if (this.record != null) {
			// A record counts as signed off only when it is not checked out.
			if (this.record.isCheckOut()) {
				this.isRecordCheckOutByCurrentUser = this.record.isCheckOutByCurrentUser();
			} else if (this.record.isSignOut()) {
				this.isRecordSigendOff = true;
			}
			// Sets isCytoV1Record through a persistence lookup. While it is true, adding peaks and
			// checking out are refused.
			this.isCytoV1Record = checkCytoV1Records();
			String arrayID = this.record.getArrayID();		
			MicroArray microArray = this.ws.getMicroArrays()
			.getMicroArrayByID(arrayID);
			// The title carries the name of the micro array found by the record's array ID.
			return CGHMessages.getMessage(81098) + " : " + microArray.getName();
		}
		return CGHMessages.getMessage(81098);
	}

	@Override
	public void showDataInDialog(WorkSpace space) {

		// Per-session state is reset on every load, so a reused dialog starts with no pending
		// flags or audit entries.
		addPeakboolean=false;
		addPeakboolean_temp=false;
		deletePeakboolean = false;
		deletePeakboolean_temp = false;
		auditLog.clear();
		tempAuditLog.clear();


		// This needs the record set by setDialogTitle, because getCNAssignerForRecord dereferences
		// it.
		IAssigner assigner = getCNAssignerForRecord();
		// With no assigner, the three copies stay as they were and only the add-peak button is
		// changed.
		if (assigner != null) {

			// Any failure while copying is only printed. The dialog still resets the graphs and
			// table with whatever copies were made.
			try {

				CombinedPeaks peaks = assigner.getPeaks();

				originalManualReAssignPeaks = new ManualReassignPeaks();				
				originalManualReAssignPeaks.copyPeaks(peaks);
				ArrayList<GaussParams> gaussians = new ArrayList<GaussParams>();
				GaussParams[] tempGaussians = assigner.getGaussians();
				// With no fitted Gaussians, one placeholder per peak (0, 0, NaN) keeps the list
				// the same length as the peaks. The flag set to false marks these as placeholders.
				if (tempGaussians == null){
					int size = peaks.numPeaks();
					for (int i =0;i < size; i++){
						gaussians.add(new GaussParams(0.0f,0.0f,Float.NaN));
					}
					this.isGaussianParamPermuted = false;
				}else{
					for (int i =0;i < tempGaussians.length; i++){
						// Each Gaussian is deep-copied, so edits cannot reach the assigner's own
						// array.
						gaussians.add((GaussParams) CGHUtil.deepCopy(tempGaussians[i]));
					}
					this.isGaussianParamPermuted = true;
				}
				// Three independent deep copies are made. The original is kept as loaded, the
				// result holds the last accepted state, and the temp copy takes edits, so changing
				// temp never touches the other two.
				originalManualReAssignPeaks.setGaussParams((ArrayList<GaussParams>)CGHUtil.deepCopy(gaussians));
				originalManualReAssignPeaks.setFixed();
				this.resultManualReAssignPeaks =(ManualReassignPeaks) CGHUtil.deepCopy(originalManualReAssignPeaks);
				this.resultManualReAssignPeaks_temp=(ManualReassignPeaks) CGHUtil.deepCopy(originalManualReAssignPeaks);

				List<Float> cn = originalManualReAssignPeaks.getCN();
				// A single peak at copy number 2, 3 or 4 sets the one-peak state, and its height
				// is kept for later use.
				if(cn.size() == 1){
					// The comparisons below unbox singleCN and compare exact float values.
					Float singleCN = (Float) cn.get(0);
					if(2.0f == singleCN ||3.0f == singleCN ||(4.0f) == singleCN){
						
						onePeakCondition = true;
						List<Float> height = originalManualReAssignPeaks.getHeights();
						onePeakHeight = (Float) height.get(0);
					}
				}
				


			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			// Without an assigner there are no peaks to extend, so adding a peak is disabled.
			addPeak.setEnabled(false);
		}
		// Adding a peak is disabled for signed-off records, Cyto V1 records and records without an
		// assigner.
		if(isRecordSigendOff || isCytoV1Record)
			addPeak.setEnabled(false);
		// Runs whether or not an assigner was found.
		this.resetGraphNTable();

			
		// Median gap between neighbouring peak positions. For example, xpeaks {-0.5, 0.0, 0.4,
		// 1.0} gives gaps {0.5, 0.4, 0.6} and a median of 0.5. With one peak its position is used.
		// With no peaks the previous value stays, since the field is not reset here.
		if (assigner != null) {
			float[] xpeaks = assigner.getXpeaks();
			if(xpeaks != null){
				if(xpeaks.length>1){
					// differences between consecutive peak positions
					float [] xpeaksdx = new float[xpeaks.length-1];
					// j is always i + 1, so each entry is the gap from one peak position to the
					// next.
					int j=1;
					for (int i =0;i < xpeaks.length-1; i++){
						xpeaksdx[i]=xpeaks[j]-xpeaks[i];
						j++;
						if(xpeaks.length==j){
							break;
						}
					}
					medianDxOfLogRatio = MathUtil.calcMedianfloatArray(xpeaksdx);
					
				}
				else if(xpeaks.length==1){
					medianDxOfLogRatio = xpeaks[0];
				}
			}
		}
			// The previous help panel key is saved here so dialogClosed can restore it.
			space.set(CytoWorkspaceKeys.LAST_F1_CURRENT_SELECTED_PANEL, space.get(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL));
			space.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL, "SampleReview|CGHSNP_Plot");


	}

	/**
	 * Returns null when no record is set. Otherwise it returns the record's own assigner, which
	 * showDataInDialog copies from.
	 */
	public IAssigner getCNAssignerForRecord() {
		if (this.record == null) {
			return null;
		}
		return this.record.getCNAssigner();
	}

	/**
	 * Used in pairs: true before a long action and false when it ends. The add-peak button turns
	 * it on.
	 */
	private void setCursor(boolean isStart) {
		// Showing the glass pane lets its wait cursor cover the whole dialog.
		Component glassPane = dlg.getGlassPane();
		if (isStart) {
			glassPane.setVisible(true);
			glassPane.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else {
			glassPane.setVisible(false);
			glassPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	@Override
	public void createUI(JPanel contentPanel) {

		// The button panel is built first, so helplbl and refLabel exist before the tab listener
		// shows or hides them.
		contentPanel.setLayout(new BorderLayout());
		Component buttonPanel = getButtonPanel();

		 tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT) {
			private static final long serialVersionUID = 6664971287527322674L;

			// keep the SNP fit tab selected while its table is being edited
			@Override
			public void setSelectedIndex(int index) {
				// While a cell editor is active in the SNP fit table, any request to change tabs
				// keeps the SNP fit tab selected, so an open edit is never left behind on a hidden
				// tab.
				final int SNPfitTabIndex = tabbedPane.indexOfTab(SNP_FIT_PLOT_TAB);			
				// The index test runs first, so table is read only when the SNP fit tab is already
				// selected.
				if (getSelectedIndex() == SNPfitTabIndex && table.isEditing()) {
					index = SNPfitTabIndex;
				}
				super.setSelectedIndex(index);
			}
		};		
		AgilentLafControl.get().setStyle(tabbedPane, ":agilentlaf:Secondary");
		// The SNP fit tab is added first, so it is the tab selected when the dialog opens.
		tabbedPane.addTab(SNP_FIT_PLOT_TAB, createManualReassignPeakPanel());
		tabbedPane.addTab(NORMALIZATION_TAB, createNormalizationPanel());
		tabbedPane.addTab(QC_METRICS_TAB, createActionableInformationalMetricsPanel());


		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				JTabbedPane sourceTabbedPane = (JTabbedPane) e.getSource();
				String title = sourceTabbedPane
				.getTitleAt(sourceTabbedPane.getSelectedIndex());
				// Action buttons appear only on the SNP fit tab. The disclaimer appears only on
				// the QC metrics tab, and only when CytoGenomics is enabled. Each tab sets its own
				// help panel key.
				if (title.equals(SNP_FIT_PLOT_TAB)) {

					showButtons(true);
					showDisclaimer(false);
					ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL,
					"SampleReview|CGHSNP_Plot");
				} else if (title.equals(QC_METRICS_TAB)) {
					showButtons(false);
					showDisclaimer(isCytoEnabled);
					ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL,
					"SampleReview|CGHSNP_Plot|QC_Metrics");
				}else{
					showButtons(false);
					showDisclaimer(false);
					ws.set(CytoWorkspaceKeys.F1_CURRENT_SELECTED_PANEL,
					"SampleReview|CGHSNP_Plot|CGH_Distribution");
				}
			}
		});

		// The QC metric table sits above the tabs and stays visible whichever tab is selected.
		contentPanel.add(this.getSNPQCMetricTablePane(), BorderLayout.NORTH);
		contentPanel.add(tabbedPane, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		dlg.setResizable(true);
		dlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window without accepting still runs the OK action. Once the manual
				// peaks have been accepted, the flag skips this so the action does not run twice.
				if (!manualPeaksAccepted) {
				
					actionOkPressed();
				}
			}
		});
		setUIManager(CGHUIManager.uiMgr);
		addAWTListener();

	}
	private Component getButtonPanel() {
		btnRecalculate = new JButton(CGHMessages.getMessage(81028));
		this.btnAccept = new JButton(CGHMessages.getMessage(31699));
		this.btnReset = new JButton(CGHMessages.getMessage(5011));
		// helplbl shows the manual reassign description. refLabel starts empty, and only
		// showDisclaimer fills it.
		helplbl = new JLabel(getManualReassignDesc());
		refLabel = new JLabel();
		// Without CytoGenomics only a Close button is shown. The other buttons are still created
		// above, so showButtons can use them.
		if (!this.isCytoEnabled) {
			JButton close = new JButton(CGHMessages.getMessage(5009));
			close.setMnemonic(KeyEvent.VK_C);			
			close.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					close();
				}
			});
			JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
			btnPanel.setBorder(MainMenuTabs.Panel_North_Border);
			btnPanel.add(close);
			return btnPanel;
		} 

		btnRecalculate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				btnAccept.setEnabled(true);
				redrawLeftGraph();	
				redrawRightGraph();	
				redrawTable();
				// Old values come from the last accepted result and new ones from the pending temp
				// copy. Both lists are read after the redraws.
				List<Float>  cnOld = CytoManualReassignPeakDialog.this.	resultManualReAssignPeaks.getPeaks().getCN();
				StringBuilder oldCN = new StringBuilder("");
				int cnCounter =0;
				// Commas go only between values, and an empty list yields an empty string.
				for (Iterator<Float> iterator = cnOld.iterator(); iterator.hasNext();) {
					Float float1 = (Float) iterator.next();
					oldCN.append(float1+"");
					cnCounter++;
					if (cnCounter< cnOld.size()){
						oldCN.append(",");
					}
				}
				
				
				List<Float>  cnNew = CytoManualReassignPeakDialog.this.	resultManualReAssignPeaks_temp.getPeaks().getCN();
				StringBuilder newCN = new StringBuilder("");
				int cnCounterNew =0;
				for (Iterator<Float> iterator = cnNew.iterator(); iterator.hasNext();) {
					Float float1 = (Float) iterator.next();
					newCN.append(float1+"");
					cnCounterNew++;
					if (cnCounterNew< cnNew.size()){
						newCN.append(",");
					}
				}
				// The audit entry holds the new CN list first, then the previous accepted list,
				// then the time in epoch milliseconds, joined by the fixed audit separator. For
				// example, CN [2.0, 3.0] is written as "2.0,3.0".
				tempAuditLog.add("MANUAL_PEAK\u00d7\u2013\u00c2\u00ab\u00d7\u2019ManualPeakRecalculate\u00c2\u00ab\u00d7\u2019\u00d7\u2013" +newCN.toString()+"\u00c2\u00ab\u00d7\u2019\u00d7\u2013"+oldCN.toString()+"\u00c2\u00ab\u00d7\u2019\u00d7\u2013"+new Date().getTime());

				// Recalculate stays disabled until something enables it again. Accept was enabled
				// above so the recalculated peaks can be committed.
				btnRecalculate.setEnabled(false);
			

			}
		});

		// Accept runs the full OK path rather than acceptCalled directly, so the edit,
		// negative-value and checkout checks there apply.
		btnAccept.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				actionOkPressed();
			}
		});// ok button

		btnReset.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				actionResetPressed();
			}
		});// Reset Button

		addPeak.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				// The privilege check comes before the checkout check. The wait cursor shown here
				// must be cleared by the add-peak flow.
				if(UserPrivilegesUtil.isCurrentUserHasPrvlg("Workflow Submission"))
				{
				// isRecordCheckout(true) may offer a checkout, and returns true once one has been
				// issued.
				if (isRecordCheckout(true)) {

					setCursor(true);
					// Reached only when the user has the privilege and a checkout is in place.
					createAddPeakDialog();

				}}else
				{
					// The message names the missing privilege.
					CGHJOptionPane.showMessageDialog(CGHUIManager.getParentComponent(),
							CGHMessages.getPattern(84069,new Object[]{"Workflow Submission"}),
							CGHMessages.getMessage(81009),JOptionPane.ERROR_MESSAGE);

				}
			}

		});

		// Row order is add peak, reset, recalculate, accept, each followed by a 5-pixel gap.
		CGHPanel buttonsPanel = new CGHPanel();
		buttonsPanel.setBizLafStyle(CGHPanel.BUTTON_PANEL);
		buttonsPanel.add(addPeak);
		buttonsPanel.add(Box.createHorizontalStrut(5));
		buttonsPanel.add(btnReset);
		buttonsPanel.add(Box.createHorizontalStrut(5));	
		buttonsPanel.add(btnRecalculate);	
		buttonsPanel.add(Box.createHorizontalStrut(5));
		buttonsPanel.add(btnAccept);
		buttonsPanel.add(Box.createHorizontalStrut(5));
		// Help text goes on the left, the QC disclaimer in the centre and the buttons on the
		// right.
		CGHPanel NCmainBorderPanel = new CGHPanel(new BorderLayout());
		NCmainBorderPanel.setBizLafStyle(CGHPanel.BUTTON_PANEL);
		NCmainBorderPanel.add(this.helplbl, BorderLayout.WEST);
		NCmainBorderPanel.add(this.refLabel, BorderLayout.CENTER);
		NCmainBorderPanel.add(buttonsPanel, BorderLayout.EAST);
		NCmainBorderPanel.setBorder(new EmptyBorder(1, 2, 1, 2));

		return NCmainBorderPanel;
	}

	private void acceptCalled() {

		// Temp is copied rather than shared, so later edits to temp cannot change the accepted
		// result.
		resultManualReAssignPeaks = (ManualReassignPeaks)CGHUtil.deepCopy(resultManualReAssignPeaks_temp);
		resultManualReAssignPeaks.setFixed();
		resultManualReAssignPeaks_temp.setFixed();
		// After an accept, Accept, Recalculate and Reset are all disabled. acceptPeaks then
		// receives the CN list of the accepted copy, not of temp.
		btnAccept.setEnabled(false);
		btnRecalculate.setEnabled(false);
		btnReset.setEnabled(false);
		redrawRightGraph();
		resultChange = true;
		((CNTableModel) table.getModel()).fireTableDataChanged(); // for
		// accept
		// button

		acceptPeaks(resultManualReAssignPeaks.getPeaks().getCN());

		// These flags are sticky: once an accept has recorded an added or deleted peak, they stay
		// true for the rest of the session.
		if(!addPeakboolean)
			addPeakboolean = addPeakboolean_temp;
		if(!deletePeakboolean)
			deletePeakboolean = deletePeakboolean_temp;
	}

	/**
	 * refLabel is not touched here; showDisclaimer handles it.
	 */
	public void showButtons(boolean showButtons)	{
		addPeak.setVisible(showButtons);
		btnRecalculate.setVisible(showButtons);
		btnAccept.setVisible(showButtons);
		btnReset.setVisible(showButtons);
		helplbl.setVisible(showButtons);
	}

	public void showDisclaimer(boolean visible){
		refLabel.setVisible(visible);
		// Disclaimer text is set only for a reference other than the two named ones and a design
		// whose SNP version reads "v141", ignoring case. Every other path clears the label. Each
		// showing runs a database query.
		if (visible) {
			GenotypeReference ref = this.record.getMicroArray().getGenotypeReference();
			if (ref != null) {
				if ("Agilent Female_dbSNP141".equals(ref.getName())
						|| "Agilent Male_dbSNP141".equals(ref.getName())) {
					refLabel.setText("");
				} else {

					String designID = this.record.getMicroArray().getDesignIdentifier();
					if (designID != null) {
						String sqlKey = "cyto.get.snp.version.by.design.id";
						String query = DatabaseQueryReader.getQueryForKey(sqlKey);
						// Only the design identifier is passed as a query parameter. The SQL text
						// comes from DatabaseQueryReader under the key above.
						String version = (String) NewDatabaseConnectionManager.getJDBCTemplate().queryForObject(query, String.class, new Object[] { designID });

						if (version != null && version.equalsIgnoreCase("v141")) {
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
		} else {
			refLabel.setText("");
		}
	}

}
