/*
 * Part of a dialog for editing the copy-number peaks of a record: a right-click popup deletes a
 * peak row, and a modal sub-dialog adds a peak at the median log ratio of a chosen genomic
 * interval. Both paths change the peaks held by the table's CNTableModel, set addPeakboolean_temp,
 * enable Recalculate and Reset, and append an entry to tempAuditLog. Deleting refuses to remove
 * the last remaining peak whose CN equals getPloidyPeak() when a diploid centralization correction
 * is set. Adding sizes the new peak from a reference peak in originalManualReAssignPeaks, whose
 * index is cached in cn2peakindex.
 */
package com.telvizo.snp.copynumber.reassign;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.dal.entity.AberrationRecord;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.dal.persistence.AbstractPersistenceType;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.liteMultiSampleTriage.model.MSTInterval;
import com.telvizo.cgh.stacked.data.IntervalDataUtil;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.components.CGHJOptionPane;
import com.telvizo.cgh.ui.components.CGHPanel;
import com.telvizo.cgh.ui.components.NumericTextField;
import com.telvizo.cgh.ui.components.UIProperties;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.smoothing.workflow.SmoothingParams;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.apache.commons.validator.routines.IntegerValidator;
import org.apache.log4j.Logger;

/**
 * The Class CytoManualReassignPeakDialog extends the CGHDialog
 */
public class CytoManualReassignPeakDialog extends CGHDialog {
	private static Logger objLogger = Logger.getLogger(CytoManualReassignPeakDialog.class.getName());
	private com.telvizo.cgh.dal.entity.Record record = null;
	/**
	 * When this or isCytoV1Record is true, the popup still appears but its delete item is
	 * disabled.
	 */
	private boolean isRecordSigendOff = false;
	private boolean isCytoV1Record = false;
	private JTable table = null;
	private JButton btnReset;
	private JButton btnAccept;
	private JButton btnRecalculate;
	/**
	 * Used only as the source of the reference peak's CN, height and Gaussian parameters when
	 * adding; the edits below go to the table model's peaks instead.
	 */
	private ManualReassignPeaks originalManualReAssignPeaks = null;
	/**
	 * Set to the table model's peak set after each successful add.
	 */
	private ManualReassignPeaks resultManualReAssignPeaks_temp = null;
	/**
	 * In one-peak mode a delete needs a CN 2, 3 or 4 peak to remain, and deleting the peak whose
	 * height equals onePeakHeight calls changeOnDeletedOnePeak().
	 */
	private boolean onePeakCondition = false;
	private boolean onePeakDeleted = false;
	private float onePeakHeight = 0.0F;
	/**
	 * Each entry holds an event type, an action, comma-separated peak values and a millisecond
	 * timestamp, joined by fixed separator strings.
	 */
	ArrayList<String> tempAuditLog = new ArrayList<>();
	JButton addPeak = new JButton(CGHMessages.getMessage(80700));
	/**
	 * Set true by both add and delete, unlike deletePeakboolean, which only delete sets.
	 */
	boolean addPeakboolean_temp = false;
	boolean deletePeakboolean = false;
	/**
	 * Divisor that turns a new peak's coefficient into its height; while it is zero, added peaks
	 * get height 0.
	 */
	double medianDxOfLogRatio = 0.0;
	// index of the peak used as reference for new peaks, -1 until determined
	int cn2peakindex = -1;

	/**
	 * Combo-box entry for one candidate interval; toString supplies the shown text, e.g.
	 * "chr1:1000-5000, #120, Median:0.25" for 120 probes with median 0.25.
	 */
	static class ManualInterval {
		//Instance variables
		int chr;
		int begInd;
		int endInd;
		int begPos;
		int endPos;
		String info;
		float median;

		public ManualInterval(int chr, int begInd, int endInd, int begPos, int endPos, String chrName, float median, int probes) {
			this.chr = chr; // zero based chr index
			this.begInd = begInd;
			this.endInd = endInd;
			this.begPos = begPos;
			this.endPos = endPos;
			this.median = median;
			this.info = chrName + ":" + this.begPos + "-" + this.endPos + ", #" + probes + ", Median:" + this.median;
		}

		/**
		 * Read by the OK handler for the selected interval and for matching other intervals with
		 * exactly the same median.
		 */
		public float getMedian() {
			return this.median;
		}

		@Override
		public String toString() {
			return this.info;
		}
	}

	/**
	 * A new popup is built on each call, and its single item deletes the row passed in.
	 */
	public void showPopup(final int rowNo, Component invoker, Point p) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem rightClickMenuItem = new JMenuItem(getLiteral(80702));
		rightClickMenuItem.addActionListener(e -> deleteButtonClick(rowNo));
		if (isRecordSigendOff || isCytoV1Record)
			rightClickMenuItem.setEnabled(false);
		popup.add(rightClickMenuItem);
		popup.show(invoker, (int) p.getX(), (int) p.getY());
	}

	/**
	 * Delete button click.
	 * 
	 * @param rowNO
	 *            the row no
	 */
	public void deleteButtonClick(final int rowNO) {

		String strTitle = getLiteral(5157);
		String message = "";

		// check if record is checked out
		if (isRecordCheckout(true)) {
			// Check if peak being deleted is a Diploid peak
			boolean isDiploidPeakBeingDeleted = false;
			int diploidPeakCount = 0;

			CNTableModel model = (CNTableModel) table.getModel();
			List peakCNs = model.peaks.getCN();
			Float targetPeakCN = (Float) peakCNs.get(rowNO);

			// Exact float comparison, so only a CN exactly equal to the ploidy value counts as
			// diploid.
			if ((targetPeakCN.floatValue() == getPloidyPeak())) {
				isDiploidPeakBeingDeleted = true;
			}

			// This guard only applies when the record has a nonzero diploid centralization
			// correction.
			if (isDiploidPeakBeingDeleted && record.getRecordNormalization().getDiploidCentralizationCorrection() != 0.0f) {
				// Check if there are any more diploid peaks
				for (int cnIndex = 0; cnIndex < peakCNs.size(); cnIndex++) {
					if (cnIndex != rowNO) {
						if ((float) peakCNs.get(cnIndex) == getPloidyPeak()) {
							diploidPeakCount++;
							break;
						}
					}
				}

				// Refuses to delete the only ploidy-CN peak unless one-peak mode applies; the cell
				// edit is stopped so no editor stays open after the error.
				if (diploidPeakCount == 0 && !onePeakCondition) {
					String messagePattern = CGHMessages.getMessage(81032);
					CGHJOptionPane.showMessageDialog(dlg, messagePattern, getLiteral(2005), JOptionPane.ERROR_MESSAGE);
					if (table.isEditing()) {
						table.getCellEditor().stopCellEditing();
					}
					return;
				}

			}

			if (onePeakCondition) {
				// Deleting is tried on a deep copy so the model's list is unchanged if refused;
				// remove(int) drops by index. E.g. CNs [1, 2] deleting row 1 leaves [1], which is
				// refused.
				List peakCNsclone = (List) CGHUtil.deepCopy(peakCNs);
				peakCNsclone.remove(rowNO);
				if (!(peakCNsclone.contains(2.0f) || peakCNsclone.contains(3.0f) || peakCNsclone.contains(4.0f))) {
					String messagePattern = CGHMessages.getMessage(81032);
					CGHJOptionPane.showMessageDialog(dlg, messagePattern, getLiteral(2005), JOptionPane.ERROR_MESSAGE);
					if (table.isEditing()) {
						table.getCellEditor().stopCellEditing();
					}
					return;
				}
			}

			// confirm from the user if he really want to delete the peak
			message = getLiteral(80711);
			int nResposne = CGHJOptionPane.showConfirmDialog(dlg, message, strTitle, JOptionPane.YES_NO_OPTION);

			// 0 is JOptionPane.YES_OPTION; any other answer keeps the peak.
			if (nResposne == 0) {
				// Base, height and width are read before deletePeak because the row is gone
				// afterwards and they are needed for the audit entry.
				Float valPeakBase = (Float) model.peaks.getBase().get(rowNO);

				Float valPeakHeight = (Float) model.peaks.getHeights().get(rowNO);

				Float valPeakWidth = (Float) model.peaks.getWidths().get(rowNO);

				model.peaks.deletePeak(rowNO);
				addPeakboolean_temp = true;
				btnRecalculate.setEnabled(true);
				btnReset.setEnabled(true);
				// Exact comparison of the stored height with the deleted peak's height identifies
				// the one-peak entry.
				if (onePeakCondition && (onePeakHeight == valPeakHeight)) {
					onePeakDeleted = true;
					model.changeOnDeletedOnePeak();
				}

				model.fireTableDataChanged();
				deletePeakboolean = true;

				// The entry records the deleted peak's height, width, base, CN and its 1-based row
				// number.
				tempAuditLog.add("MANUAL_PEAK" + "\u00d7\u2013\u00c2\u00ab\u00d7\u2019" + "ManualPeakDelete" + "\u00c2\u00ab\u00d7\u2019" + "\u00d7\u2013"
						+ valPeakHeight + "," + valPeakWidth + "," + valPeakBase + "," + targetPeakCN + ","
						+ (rowNO + 1) + "\u00c2\u00ab\u00d7\u2019\u00d7\u2013\u00c2\u00ab\u00d7\u2019\u00d7\u2013" + new Date().getTime());
				btnRecalculate.setEnabled(true);
			}

			// Runs whether the user confirmed or not, closing any cell edit that was open.
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
		}
	}

	/*
	 * Used to create the dialog for adding a manual peak. 
	 */
	public void createAddPeakDialog() {
		try {
			// Stays 0 if the QC lookup fails; the stack trace is printed and the dialog still
			// opens.
			float qcMetricLRSN = 0.0f;
			try {
				RecordQCMetrics records = (RecordQCMetrics) PersistenceManager.getReference().getValue(com.telvizo.cgh.dal.entity.Record.class.getSimpleName(), record.getRecordId(), RecordQCMetrics.class.getSimpleName(), null);
				qcMetricLRSN = (float) records.getDerivative_LRSpread_Norm();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With SMOOTH_WIDTH -1 the limit is (LRSN/0.025)² capped at 100: LRSN 0.15 gives 6² =
			// 36, LRSN 0.3 gives 144 capped to 100, and a failed lookup gives 0.
			final int MIN_PROBES = (SmoothingParams.SMOOTH_WIDTH == -1) ? Math.min(100, (int) Math.floor((qcMetricLRSN / 0.025) * (qcMetricLRSN / 0.025))) : SmoothingParams.SMOOTH_WIDTH; // Minimum length to consider interval
			ArrayList<ManualInterval> mintervals = new ArrayList<ManualInterval>();
			// With the stacked view open, intervals come per chromosome and are filtered by
			// MIN_PROBES here; otherwise the persistence query filters by MIN_PROBES and the
			// non-NaN probe count is shown.
			boolean isInChipCopy = CGHUtil.isStackedViewOpen();
			String[] chrNames = record.getChrNames();
			RecordNormalization recNormalization = record.getRecordNormalization();
			if (isInChipCopy) {
				for (String curChrName : chrNames) {
					// X and Y chromosomes are skipped in both branches, so they are never offered
					// for a new peak.
					if (curChrName.equalsIgnoreCase("chrX") || curChrName.equalsIgnoreCase("chrY")) {
						continue;
					}
					int chrIndex = record.getChromosomeIndex(curChrName);	
					List chrIntervals = IntervalDataUtil.getAberrantIntervalsWithoutSupressed(record.getRecordId(), chrIndex);
					float[] logRatioList = null;
					// The chromosome's normalized log ratios supply the per-interval median
					// computed below.
					logRatioList = record.getOriginalMicroArrayInstance().getLogRatios(curChrName, recNormalization);
					if (chrIntervals != null) {
						for (Object objInterval : chrIntervals) {
							MSTInterval interval = (MSTInterval) objInterval;
							// Probe count comes from the record, not from the interval, and
							// decides whether the interval passes MIN_PROBES.
							int probes = ((AberrationRecord) record).getNumberOfProbes(interval, false);
							if (probes >= MIN_PROBES) {
								float medianLogRatio = calcMedianfloatArray(logRatioList, interval.begIndex, interval.endIndex);
								mintervals.add(new ManualInterval(interval.chr, interval.begIndex, interval.endIndex, interval.start, interval.stop, curChrName, medianLogRatio, probes));
							}
						}
					}
				}
			} else {
				List chrIntervals = AbstractPersistenceType.getInstance().getIntervalsAboveNumberOfProbes(record.getRecordId(), MIN_PROBES);
				// if no intervals are present in the record do not do anything
				if (!chrIntervals.isEmpty()) {
					IMicroArray microArray = record.getOriginalMicroArrayInstance();
					String prevChrName = "";
					float[] logRatioList = null;
					String chrName = "";
					for (Object objInterval : chrIntervals) {
						MSTInterval interval = (MSTInterval) objInterval;
						// interval.chr is zero-based, while getChrname takes a one-based number.
						chrName = record.getChrname(interval.chr + 1);
						if (chrName.equalsIgnoreCase("chrX") || chrName.equalsIgnoreCase("chrY")) {
							continue;
						}

						// Log ratios are fetched again only when the chromosome changes, so
						// consecutive intervals on one chromosome share a single fetch.
						if (!prevChrName.equalsIgnoreCase(chrName)) {
							logRatioList = microArray.getLogRatios(chrName, recNormalization);
							prevChrName = chrName;
						}
						float medianLogRatio = calcMedianfloatArray(logRatioList, interval.begIndex, interval.endIndex);
						mintervals.add(new ManualInterval(interval.chr, interval.begIndex, interval.endIndex, interval.start, interval.stop, chrName, medianLogRatio, interval.noOfNonNanProbes));
					}
				}
			}
			mintervals.trimToSize();
			// Sorting by chromosome index, then start position, lists the intervals in genome
			// order regardless of how either source returned them.
			Collections.sort(mintervals, new Comparator<ManualInterval>() {
				@Override
				public int compare(ManualInterval mi1, ManualInterval mi2) {
					Integer chr1 = mi1.chr;
					Integer chr2 = mi2.chr;
					if (chr1.equals(chr2)) {
						return Integer.valueOf(mi1.begPos).compareTo(Integer.valueOf(mi2.begPos));
					} else {
						return chr1.compareTo(chr2);
					}
				}

			});

			// Configured CN bounds, 0 and 16 by default, are shown in the label and checked
			// inclusively on OK.
			final int minCN = SNPConfig.getProperty("MIN_PEAK_CN_VALUE", 0);
			final int maxCN = SNPConfig.getProperty("MAX_PEAK_CN_VALUE", 16);

			// Modal child of dlg, so setVisible(true) at the end blocks until it closes.
			final JDialog dialog = new JDialog(dlg, getLiteral(80700), true);
			dialog.setLayout(new BorderLayout());

			JLabel intervalLabel = new JLabel(getLiteral(80703));
			intervalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			final JComboBox intervalsBox = new JComboBox(mintervals.toArray(new ManualInterval[0]));

			JLabel cnLabel = new JLabel(getLiteral(80704));
			cnLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			
			JLabel cnRangeLabel = new JLabel("(" + CGHMessages.getMessage(81033) + " = " + minCN + " " + CGHMessages.getMessage(81034) + " = " + maxCN + ")");
			cnRangeLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			//Create input text field to get the value of new CN.
			final NumericTextField cnField = new NumericTextField(2);

			//Add Ok and Cancel buttons	
			JButton btnOk = new JButton(getLiteral(6040));
			JButton btnCancel = new JButton(getLiteral(5009));

			CGHPanel contentpane = CGHPanel.createNewPanel();
			contentpane.setLayout(new GridBagLayout());

			contentpane.add(cnLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(5, 5, 1, 0), 0, 0));

			contentpane.add(cnField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(5, 5, 1, 5), 0, 0));

			contentpane.add(cnRangeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 5, 5, 0), 0, 0));

			contentpane.add(intervalLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(5, 5, 5, 0), 0, 0));

			contentpane.add(intervalsBox, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(5, 5, 5, 5), 0, 0));

			// The note shows the MIN_PROBES value used to filter the list.
			JLabel note = new JLabel(CGHMessages.getPattern(80769, new Object[] { MIN_PROBES }));

			contentpane.add(note, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

			UIProperties.setProperties(note, UIProperties.LABELSTYLE.PLAIN);

			intervalLabel.setDisplayedMnemonic(KeyEvent.VK_L);
			intervalLabel.setLabelFor(intervalsBox);

			cnLabel.setDisplayedMnemonic(KeyEvent.VK_C);
			cnLabel.setLabelFor(cnField);

			CGHPanel buttonPanel = CGHPanel.createNewPanel();
			buttonPanel.setBizLafStyle(CGHPanel.BUTTON_PANEL);
			buttonPanel.add(btnOk);
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(btnCancel);
			btnCancel.setMnemonic(KeyEvent.VK_O);
			btnOk.setMnemonic(KeyEvent.VK_A);

			// Closing hides the dialog, re-shows its parent and disposes it, the same steps as the
			// Escape action and a successful OK.
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					dialog.setVisible(false);
					dialog.getParent().setVisible(true);
					dialog.dispose();
				}
			});

			// Checks run in order, each stopping the add: an empty list, empty input, a
			// non-integer, a CN out of range, then the three check methods, where a true result
			// aborts.
			btnOk.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					final int itemsCount = intervalsBox.getItemCount();
					if (itemsCount == 0) {
						String objErrorMessage = CGHMessages.getMessage(30899);
						CGHJOptionPane.showMessageDialog(dialog, objErrorMessage, getLiteral(2005), JOptionPane.ERROR_MESSAGE);
						return;
					}
					ManualInterval si = (ManualInterval) intervalsBox.getSelectedItem();
					float medianLogRatioForSelectedInterval = si.getMedian();
					String input = ((JTextField) cnField).getText();
					if (input == null || input.trim().length() == 0) {
						CGHJOptionPane.showMessageDialog(dialog, getLiteral(80706), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
						return;
					}
					final IntegerValidator iValValidator = new IntegerValidator();
					final boolean valid = iValValidator.isValid(input);
					if (valid == false) {
						CGHJOptionPane.showMessageDialog(dialog, getLiteral(80708), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
						return;
					}
					Integer valid1 = iValValidator.validate((String) input);
					// Held as float so it can be compared with the bounds and passed to addPeak as
					// a CN.
					float nValue = valid1.intValue();

					if (nValue < minCN || nValue > maxCN) {
						CGHJOptionPane.showMessageDialog(dialog, CGHMessages.getPattern(80709, new Object[] { minCN, maxCN }), getLiteral(2005),
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					//if a peak of same CN exits for the interval user selected

					CNTableModel obj = (CNTableModel) table.getModel();
					List lstCN = obj.peaks.getCN();
					List lstPeakBase = obj.peaks.getBase();

					// The -1 argument is passed to all three checks here.
					if (checkPeakWithSameLogratioExits(medianLogRatioForSelectedInterval, lstPeakBase, -1)) {
						return;
					}

					if (checkSamePeakExits((int) nValue, medianLogRatioForSelectedInterval, lstCN, lstPeakBase, -1)) {
						return;
					}
					if (checkPeakLogratioValue((int) nValue, medianLogRatioForSelectedInterval, lstCN, lstPeakBase, -1)) {
						return;
					}

					// Reference peak is chosen once and reused by later adds: the highest peak
					// whose CN equals the ploidy value, e.g. CNs [2, 3, 2] with heights [5, 9, 7]
					// give index 2; ties keep the earlier index.
					if (cn2peakindex == -1) {
						List listCNs = originalManualReAssignPeaks.getCN();
						List listHeights = originalManualReAssignPeaks.getHeights();
						for (int i = 0; i < (listCNs.size()); i++) {
							if ((float) listCNs.get(i) == getPloidyPeak()) {
								if (cn2peakindex != -1) {// there are multiple height for cn2 peak choose highest
									Float curPeakHeight = (Float) listHeights.get(cn2peakindex);
									Float newPeakHeight = (Float) listHeights.get(i);
									if (curPeakHeight < newPeakHeight) {
										cn2peakindex = i;
									}
								} else {
									cn2peakindex = i;
								}
							}
						}

						// With no ploidy-CN peak, the highest peak of any CN is used instead.
						if (cn2peakindex == -1) {
							cn2peakindex = 0;
							for (int i = 1; i < (listHeights.size()); i++) {
								Float curPeakHeight = (Float) listHeights.get(cn2peakindex);
								Float newPeakHeight = (Float) listHeights.get(i);
								if (curPeakHeight < newPeakHeight) {
									cn2peakindex = i;
								}
							}
						}
					}

					// The new peak takes the reference peak's sigma unchanged, and its coefficient
					// is scaled below.
					GaussParams gp = (GaussParams) originalManualReAssignPeaks.getGaussParams().get(cn2peakindex);

					float peakSigma = gp.getSigma();
					float peakCoeff = gp.getCoeff();
					IAssigner assigner = getCNAssignerForRecord();
					float newPeakSize = 0;
					int xpeakIndex = 0;
					// newPeakSize counts xpeaks strictly inside median ± sigma, e.g. median 0.3
					// and sigma 0.1 count values in (0.2, 0.4); xpeakIndex is the last index
					// findIndices returns for LesserEqualTo, else 0. Without an assigner both stay
					// 0.
					if (assigner != null) {
						float[] xpeaks = assigner.getXpeaks();
						float startoflogratio = (float) (medianLogRatioForSelectedInterval - peakSigma);
						float endoflogratio = (float) (medianLogRatioForSelectedInterval + peakSigma);
						if (xpeaks != null) {
							for (int i = 0; i < xpeaks.length; i++) {
								final float val = xpeaks[i];
								if (val > startoflogratio && val < endoflogratio) {
									newPeakSize = newPeakSize + 1;
								}
							}

							final List idx = FinderUtils.findIndices(xpeaks, medianLogRatioForSelectedInterval, FinderUtils.CompareCondition.LesserEqualTo);
							if (!idx.isEmpty()) {
								xpeakIndex = (Integer) idx.get(idx.size() - 1);
							} else {
								xpeakIndex = 0;
							}
						}
					}
					int probeCountForSelectedInterval = 0;
					// By default, probe spans of every listed interval whose median exactly equals
					// the selected one are summed; otherwise only the selected interval counts,
					// e.g. begInd 100 to endInd 199 gives 100.
					if (SNPConfig.getProperty("COUNT_PROBES_WITH_EQUAL_MEDIAN_VALUE", true)) {
						for (int i = 0; i < itemsCount; i++) {
							si = (ManualInterval) intervalsBox.getItemAt(i);
							if (si.getMedian() == medianLogRatioForSelectedInterval) {
								probeCountForSelectedInterval += si.endInd - si.begInd + 1;
							}
						}
					} else {
						probeCountForSelectedInterval += si.endInd - si.begInd + 1;
					}
					//Calculated based on origin values of peak2
					float newPeakCoeff = (float) ((probeCountForSelectedInterval * 1.0f) / (assigner != null ? assigner.getNumberOfProbesInPeak2() : 1)) * peakCoeff;

					float heightOfPeak = 0;
					// E.g. coefficient 0.5 with medianDxOfLogRatio 0.01 gives height 50.
					if (medianDxOfLogRatio != 0) {
						heightOfPeak = (float) (newPeakCoeff / medianDxOfLogRatio);
					}
					GaussParams newGaussParam = new GaussParams(medianLogRatioForSelectedInterval, peakSigma, newPeakCoeff);
					CNTableModel model = (CNTableModel) table.getModel();
					model.peaks.addPeak(medianLogRatioForSelectedInterval, (float) nValue, heightOfPeak, newPeakSize, newGaussParam, xpeakIndex);

					resultManualReAssignPeaks_temp = model.peaks;

					// Peak count after the add, logged as the new peak's position.
					int addpeakIndex = model.peaks.length();
					addPeakboolean_temp = true;
					btnRecalculate.setEnabled(true);
					btnReset.setEnabled(true);
					// Accept is disabled after an add, while Recalculate and Reset are enabled.
					btnAccept.setEnabled(false);
					model.fireTableDataChanged();
					dialog.setVisible(false);
					dialog.getParent().setVisible(true);
					dialog.dispose();

					// The entry records the new peak's median log ratio, CN and position.
					tempAuditLog.add("MANUAL_PEAK" + "\u00d7\u2013\u00c2\u00ab\u00d7\u2019" + "ManualPeakAdd" + "\u00c2\u00ab\u00d7\u2019" + "\u00d7\u2013"
							+ medianLogRatioForSelectedInterval + "," + nValue + "," + addpeakIndex + "\u00c2\u00ab\u00d7\u2019\u00d7\u2013\u00c2\u00ab\u00d7\u2019\u00d7\u2013"
							+ new Date().getTime());
					String strTitle = getLiteral(6131);
					// The success message is shown after the add dialog has been disposed, using
					// it as parent.
					CGHJOptionPane.showMessageDialog(dialog, getLiteral(80710), strTitle, JOptionPane.INFORMATION_MESSAGE);

					btnRecalculate.setEnabled(true);
				}
			});

			contentpane.setBorder(new TitledBorder(getLiteral(80700)));
			dialog.add(contentpane, BorderLayout.CENTER);

			dialog.add(buttonPanel, BorderLayout.SOUTH);
			dialog.setSize(425, 250);

			dialog.setResizable(false);

			//make escape button invoke the close button.
			KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
			dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "CloseAction");
			dialog.getRootPane().getActionMap().put("CloseAction", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					dialog.setVisible(false);
					dialog.getParent().setVisible(true);
					dialog.dispose();
				}
			});

			dialog.setLocationRelativeTo(dlg);

			setCursor(false);
			dialog.setVisible(true);
		} catch (CGHException e) {
			objLogger.error(new CGHException(1000, e));
		} catch (IncompleteImportException e) {
			objLogger.error(new CGHException(1000, e));
		}
	}

}
