/*
 * Holds the validation, checkout and commit logic of the manual peak reassignment dialog. The
 * check helpers test a proposed peak against the existing position and log ratio lists, and show
 * an error dialog when it clashes. actionOkPressed first commits any open edit and requires a
 * checkout by the current user. It then settles unsaved edits through checkForUnSavedState and
 * chooses between a diploid centralization rerun and an aberration-only rerun. A cloned assigner
 * with the new peaks goes into a PeakChangedInfo in the workspace, and runJob writes the audit log
 * to the record, sets the rerun keys and issues the job creation command.
 */
package com.telvizo.snp.copynumber.reassign;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.AberrationRecord;
import com.telvizo.cgh.dal.entity.MicroArray;
import com.telvizo.cgh.dal.entity.RecordAnalysisSettings;
import com.telvizo.cgh.dal.entity.RecordQCMetrics;
import com.telvizo.cgh.dal.entity.WorkflowJob;
import com.telvizo.cgh.dal.persistence.AbstractPersistenceType;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.stacked.StackedTriageView;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.ui.components.CGHJOptionPane;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.MathUtil;
import com.telvizo.cgh.util.UserPrivilegesUtil;
import com.telvizo.snp.copynumber.CNAssignerCancer;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.telvizo.snp.copynumber.peakfinder.Peaks;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import org.apache.log4j.Logger;

public class CytoManualReassignPeakDialog extends CGHDialog {

    private static Logger objLogger = Logger.getLogger(CytoManualReassignPeakDialog.class.getName());

    private WorkSpace ws = WorkSpace.getInstance();

    private com.telvizo.cgh.dal.entity.Record record = null;

    /**
     * Becomes true in isRecordCheckout once a checkout is confirmed. After that the check passes
     * without prompting.
     */
    private boolean isRecordCheckOutByCurrentUser = false;

    private boolean isCytoV1Record = false;

    private JTable table = null;

    private boolean resultChange = false;

    private JButton btnReset;

    private JButton btnAccept;

    private JButton btnRecalculate;

    /**
     * Kept as loaded. The OK path reads its bases and heights to find the original diploid peak
     * height.
     */
    private ManualReassignPeaks originalManualReAssignPeaks = null;

    /**
     * Null after Reset or a discarded close. checkForNegativeValues and the commit in
     * actionOkPressed skip it then.
     */
    private ManualReassignPeaks resultManualReAssignPeaks_temp = null;

    private ManualReassignPeaks resultManualReAssignPeaks = null;

    private boolean isGaussianParamPermuted = false;

    private boolean changedResults = false;

    private boolean onePeakCondition = false;

    private boolean onePeakDeleted = false;

    private boolean set2Diploid = false;

    private boolean set2Triploid = false;

    private float onePeakHeight = 0.0f;

    ArrayList<String> tempAuditLog = new ArrayList<String>();

    ArrayList<String> auditLog = new ArrayList<String>();

    boolean addPeakboolean_temp = false;

    boolean deletePeakboolean_temp = false;

    boolean closeTriageView = false;

    /**
     * When true, actionOkPressed skips its accept-or-discard prompt and goes straight to building
     * the job.
     */
    boolean manualPeaksAccepted = false;
    
    int cn2peakindex = -1;

    private Object isFromSampleReview;
    
    /**
     * Returns true, after an error dialog, when a peak other than the one at oldIndex has exactly
     * this log ratio. The match is exact float equality, so 0.3f and 0.3001f count as different.
     * oldIndex is unboxed for the comparison, so it must not be null; an index matching no entry,
     * such as -1, checks every peak.
     */
    public  boolean checkPeakWithSameLogratioExits(float logratioParam,List<Float> lrlist,Integer oldIndex) {
		boolean retval = false;
		for (int i=0;i<lrlist.size();i++) {
			// oldIndex excludes the peak being edited, so it cannot clash with itself.
			if (oldIndex==i)
				continue;
			if (lrlist.get(i)==logratioParam) {
					retval = true;
					break;
			}
		}

		if (retval) {
			CGHJOptionPane.showMessageDialog(dlg, getLiteral(80768), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
		}
		
		return retval;
	}
    
    /**
     * A duplicate needs both the integer part of the position and the log ratio to match, so
     * positions 12.7 and 12.2 both match 12. positionList and lrlist are read in parallel, so
     * lrlist must be at least as long as positionList.
     */
    public boolean checkSamePeakExits(int position,float logratioParam,List<Float> positionList,List<Float> lrlist,Integer oldIndex) {
		boolean retval = false;
		for (int i=0;i<positionList.size();i++) {
			// oldIndex is unboxed here as well, so it must not be null. A value of -1 compares
			// every peak.
			if (oldIndex==i)
				continue;
			// Example: a peak at 12.7 with ratio 0.3f clashes with a new peak at 12 with ratio
			// 0.3f, but not with one at 13.
			if (positionList.get(i).intValue()==position &&
					lrlist.get(i)==logratioParam) {
					retval = true;
					break;
			}
		}
		
		if (retval) {
			CGHJOptionPane.showMessageDialog(dlg, getLiteral(80765), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
		}
		
		return retval;
	}

    /**
	 * Checks that the log ratios keep the order of the peak positions.
	 */
    public boolean checkPeakLogratioValue(int position,float logRatio,List<Float> positionsL,List<Float> logRatiosL, int oldIndex) { 
		// Log ratio must rise with position. A peak to the right with a lower ratio reports
		// message 81035, and a peak to the left with a higher ratio reports 81036. Peaks at the
		// same integer position are never compared. Only the first conflict in list order is
		// shown, with its 1-based index. Example: peaks (10, 0.2) and (20, 0.5) with a new peak
		// (15, 0.6) conflict with the peak at 20, shown as index 2.
		int ms_key = 81035;
		
		boolean retval = false;
		int pos=0;
		int posIndex = 0;
		for (int i=0;i<positionsL.size();i++) {
			if (oldIndex==i)
				continue;
			Float tempPos = positionsL.get(i);
			if (tempPos.intValue()>position) {
				if (logRatiosL.get(i) < logRatio) {
					pos = tempPos.intValue();
					posIndex = i;
					retval = true;
					break;
				}
			} else if (tempPos.intValue()<position) {
				if (logRatiosL.get(i) > logRatio) {
					pos = tempPos.intValue();
					posIndex = i;
					retval = true;
					ms_key = 81036;
					break;
				}
			}
		}
		if (retval) {
			String peak_literal = CGHMessages.getMessage(81037);
			// oldIndex -1 means a peak is being added rather than edited.
			if (oldIndex!=-1) {
				//peak editing.
				peak_literal = CGHMessages.getMessage(81038);
			}
			// The pattern gets the add or edit wording, the direction message, the conflicting
			// integer position and its 1-based index.
			CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getPattern(80766,new Object[]{peak_literal,CGHMessages.getMessage(ms_key),pos,posIndex+1}), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
		}
		return retval;
	}

    /**
	 * Gives median value
	 * 
	 * @param array
	 * @param startIndex
	 * @param endIndex
	 * @return median value of the array between startIndex and endIndex
	 */
	public static float calcMedianfloatArray(float[] array, int startIndex, int endIndex) {
		// endIndex is inclusive: start 2 and end 4 take three values. A null or empty array gives
		// 0, as does endIndex equal to startIndex - 1. A smaller endIndex gives a negative array
		// size and throws.
		if (array != null && array.length > 0) {
			float[] temp_array = new float[endIndex - startIndex + 1];

			// endIndex must be below array.length, or System.arraycopy throws
			// IndexOutOfBoundsException.
			System.arraycopy(array, startIndex, temp_array, 0, temp_array.length);
			// Reached when endIndex equals startIndex - 1.
			if (temp_array.length == 0)
				return 0;
			return MathUtil.calcMedianfloatArray(temp_array, true);
		} else
			return 0;
	}

	// Ensures the record is checked out by the current user, offering to check
	// it out when that is possible.
	public boolean isRecordCheckout(boolean showWarning) {
		// A record with isCytoV1Record set is always refused, whatever its checkout state.
		if (isCytoV1Record) {
			CGHJOptionPane.showMessageDialog(dlg, "CGH&SNP Fit " + CGHMessages.getMessage(81039), CGHMessages
					.getMessage(2005), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The flag is cached. Once it is true, no warning lookup or prompt happens again.
		if (!isRecordCheckOutByCurrentUser) {
			String warningMessage = CGHUtil.getRecordWarningMessage(record);
			// With showWarning false, or with no warning text, the method returns false without
			// showing any dialog.
			if (warningMessage != null && showWarning) {
				// Stops the cell editor before the modal dialog so the typed value is committed
				// first.
				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
				}

				// Only the warning text of literal 80511 leads to the checkout offer. Any other
				// warning is shown as an error, and false is returned.
				if (warningMessage.equals(getLiteral(80511))) {
					// Offering checkout also needs the checkout privilege. Without it, the missing
					// privilege is reported over the stacked view frame.
					if (!UserPrivilegesUtil.isCurrentUserHasPrvlg("Checkin/Checkout Records")) {
						CGHJOptionPane.showMessageDialog(
								StackedTriageView.getInstance().getFrameInstance(),
								CGHMessages.getPattern(84069, new Object[]{"Checkin/Checkout Records"}),
								CGHMessages.getMessage(81009),
								JOptionPane.ERROR_MESSAGE);
						return false;
					}
					
					String title = getLiteral(80721);
					int latState = CGHJOptionPane.showConfirmDialog(
							dlg,
							title,
							getLiteral(2004), JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);
					// 0 is YES_OPTION. The warning is read again after the answer, so checkout is
					// issued only if the same condition still holds.
					if (latState == 0) {
						warningMessage = CGHUtil.getRecordWarningMessage(record);
						if (warningMessage.equals(getLiteral(80511))) {
							
							// The multisample command is used only when the stacked view is open
							// and isFromSampleReview is exactly Boolean.FALSE. A null value takes
							// the single-record command.
							if (CGHUtil.isStackedViewOpen()
									&& Boolean.FALSE.equals(isFromSampleReview))
							{
								callCommand(new String[] { "CHECK_OUT_MULTISAMPLE_TRIAGE_RECORD" });
							} else {
								callCommand(new String[] { "CHECK_OUT_TRIAGE_RECORD" });
							}
							
							// Returns true once a checkout command has been issued. The flag and
							// the table refresh change only when both the workspace value and the
							// record confirm the checkout.
							Object isCheckedout = ws.get(21177);
							if (isCheckedout != null && (Boolean) isCheckedout) {
								if (record.isCheckOut() && record.isCheckOutByCurrentUser()) {
									isRecordCheckOutByCurrentUser = true;
									((CNTableModel) table.getModel()).fireTableDataChanged();

								}
							}
							return true;
						}
						// If the warning changed while the user was answering, the new text is
						// shown and false is returned.
						CGHJOptionPane.showMessageDialog(dlg, warningMessage, CGHMessages.getMessage(2005),
								JOptionPane.ERROR_MESSAGE);
					}
				} else
					CGHJOptionPane.showMessageDialog(dlg, warningMessage, CGHMessages.getMessage(2005),
							JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		return true;
	}
	
	private boolean canAccessToWorkflowOutputDirectory()
	{
		String workflowOutputDir = CGHUtil.getWorkflowOutputDirectory();
		// A null directory passes. Only an existing directory that cannot be written blocks.
		if ((workflowOutputDir != null) && (!CGHUtil.canWrite(workflowOutputDir)))
		{
			String errorMessage
				= CGHMessages.getMessage(80586) +
					CGHMessages.getPattern(80450, new Object[]{
							CGHMessages.getMessage(80239)
						});
			CGHJOptionPane.showMessageDialog(dlg, errorMessage);
			
			return false;
		}
		
		return true;
	}

	/**
	 * After confirmation, drops the pending result, the pending audit entries and the add/delete
	 * flags. In the one-peak case the height comes back from the first original peak.
	 */
	protected void actionResetPressed() {
		// Nothing is reset unless the user answers Yes.
		int tempInt = CGHJOptionPane.showConfirmDialog(dlg, CGHMessages.getMessage(31736), CGHMessages
				.getMessage(5157), JOptionPane.YES_NO_OPTION);
		if (tempInt != JOptionPane.YES_OPTION)
			return;
		onePeakDeleted = false;
		if (onePeakCondition) {
			onePeakHeight = (Float)originalManualReAssignPeaks.getHeights().get(0);
			cn2peakindex = -1;

		}
		set2Diploid = false;
		set2Triploid = false;
		resultManualReAssignPeaks_temp = null;
		resetGraphNTable();
		// Only the pending audit entries and the _temp flags are dropped. auditLog and the flags
		// already set by an accept stay.
		tempAuditLog.clear();
		deletePeakboolean_temp = false;
		addPeakboolean_temp = false;
	}

	/**
	 * Commits edits, settles unsaved changes, picks the rerun step, builds the job and then
	 * closes. Most early returns keep the dialog open by switching to DO_NOTHING_ON_CLOSE.
	 */
	protected void actionOkPressed() {
		// OK pressed while a cell is being edited only commits the edit. The dialog stays open, so
		// the user must press OK again after seeing the value.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
			CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getMessage(32093));
			dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			return;
		}
		// Negative copy numbers in the pending copy block closing until they are corrected.
		if (checkForNegativeValues()) {
			CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getMessage(32094));
			dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			return;
		}
		// From here on, closing the window disposes the dialog unless a later branch switches back
		// to DO_NOTHING_ON_CLOSE.
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Without a checkout by the current user nothing is submitted, and control goes straight
		// to the closing steps at the end.
		if (isRecordCheckOutByCurrentUser) {
			dlg.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			int latState = checkForUnSavedState();
			// -1 is the dialog being closed without an answer. On NO, checkForUnSavedState has
			// already closed the dialog.
			if (latState == JOptionPane.CANCEL_OPTION || latState == -1 || latState == JOptionPane.NO_OPTION) {
				dlg.setCursor(Cursor.getDefaultCursor());
				dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				return;
			}

			// Pending results replace the final ones only when changedResults is set.
			if (resultManualReAssignPeaks_temp != null && changedResults) {
				// Assigns the temp object itself rather than a copy.
				resultManualReAssignPeaks = resultManualReAssignPeaks_temp;
				resultChange = true;
			}
			String stepName = null;
			// Becomes true only when the diploid centralization step is chosen, and is carried to
			// the job in PeakChangedInfo.
			boolean changeInDiploidCentrailzation = false;

			// Reconsidered only when a diploid centralization correction was applied earlier.
			if (record.getRecordNormalization().getDiploidCentralizationCorrection() != 0 && resultChange
					&& originalManualReAssignPeaks != null && resultManualReAssignPeaks != null) {
				// height of the first original peak with a base of 0 (the last peak if there is none)
				List<Float> baseArray = originalManualReAssignPeaks.getBase();
				int index = -1;
				// Example: bases {0.5, 0.0, 0.2} stop at index 1, so the second original height
				// becomes the threshold.
				for (Float minV : baseArray) {
					index++;
					// Exact float comparison, so only a base of exactly 0.0 stops the search.
					if (minV == 0.0f) {
						break;
					}
				}
				float diploidPeakMinimumHeight = (Float) originalManualReAssignPeaks.getHeights().get(index);

				boolean runFromDiploidState = false;
				// Decide from the existing and the added peaks whether to run
				// from the diploid state.
				List<Boolean> addedpeakIndexArray = resultManualReAssignPeaks.addedPeakIndex;
				List<Float> newCNarray = resultManualReAssignPeaks.getCN();
				List<Float> NewBasearray = resultManualReAssignPeaks.getBase();

				// CN, base, heights and addedPeakIndex are read as parallel lists and must have
				// equal length.
				int addedPeakIndex = 0;
				// Example: with a threshold of 120, an added peak at the ploidy CN with height 150
				// sets runFromDiploidState, while a height of 100 does not.
				for (Boolean isPeakAdded : addedpeakIndexArray) {
					// Boolean.FALSE.equals treats a null entry like an added peak and sends it to
					// the else branch.
					if (Boolean.FALSE.equals(isPeakAdded)) {
						float newBase = NewBasearray.get(addedPeakIndex);
						float newCN = newCNarray.get(addedPeakIndex);
						// base = 0 and no longer set to the ploidy CN, then run
						// from diploid state
						if (newBase == 0.0f && newCN != getPloidyPeak()) {
							runFromDiploidState = true;

						}
						// base != 0, set to the ploidy CN and higher than the
						// original diploid peak, then run from diploid state
						if (newBase != 0.0f && newCN == getPloidyPeak()
								&& ((Float)resultManualReAssignPeaks.getHeights().get(addedPeakIndex) > diploidPeakMinimumHeight)) {
							runFromDiploidState = true;
						}
					} else {
						float newCN = newCNarray.get(addedPeakIndex);
						// An added peak set to the ploidy CN and higher than the
						// original diploid peak runs from diploid state.
						if (newCN == getPloidyPeak()
								&& ((Float)resultManualReAssignPeaks.getHeights().get(addedPeakIndex) > diploidPeakMinimumHeight))
							runFromDiploidState = true;
					}

					addedPeakIndex++;
				}

				// A genomic region filter also requires running from diploid state
				if (!runFromDiploidState)	{
					RecordAnalysisSettings recordAnalysisSetting=record.getAnalysisSettings();
					// It is enough for either the CGH or the LOH genomic filter to be anything
					// other than OFF, ignoring case.
					if (recordAnalysisSetting!=null	&& 
							(	 !recordAnalysisSetting.getCghGenomicFilterDetails().getFilterInformation().equalsIgnoreCase("OFF")
								|| !recordAnalysisSetting.getLohGenomicFilterDetails().getFilterInformation().equalsIgnoreCase("OFF"))){
						runFromDiploidState=true;
						System.out.println("Running from diploid state as Genomic Region Filter is set for record: " + record.getRecordId());
					}	
				}

				// isDeletedCN2Peak on the result also forces the diploid centralization step.
				if (runFromDiploidState || resultManualReAssignPeaks.isDeletedCN2Peak) {
					changeInDiploidCentrailzation = true;
					// This step name overrides the aberration-only default set below.
					stepName = "DiploidCentralization";
					resultChange = true;
				}
			}

			// When no diploid rerun was chosen, only the aberration step is rerun.
			if (stepName == null) {
				stepName = "AberrationAlgo";
				
				if (resultChange) {
					// Don't run if the record has the SNP CN setting turned off
					RecordAnalysisSettings recordAnalysisSetting = record.getAnalysisSettings();
					if (recordAnalysisSetting != null
							&& recordAnalysisSetting.getSnpCNStatus().equalsIgnoreCase("OFF"))
					{
						// With SNP CN turned off, the user is warned and the dialog closes without
						// a job.
						CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getMessage(32137), CGHMessages
		    					.getMessage(81040), JOptionPane.WARNING_MESSAGE);							
						close();
						return;
					}
				}
			}

			// With no CN values left, the user must confirm. Declining keeps the dialog open with
			// a deep copy as the pending result, so further edits leave the result untouched.
			// Accepting clears resultChange, so no job is queued.
			if (resultChange && resultManualReAssignPeaks != null && resultManualReAssignPeaks.getCN().isEmpty()) {
				int result = CGHJOptionPane.showConfirmDialog(dlg, CGHMessages.getMessage(80725), CGHMessages
						.getMessage(5157), JOptionPane.YES_NO_OPTION);
				if (result != JOptionPane.YES_OPTION) {
					resultManualReAssignPeaks_temp = (ManualReassignPeaks) CGHUtil.deepCopy(resultManualReAssignPeaks);
					dlg.setCursor(Cursor.getDefaultCursor());
					dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					return;
				}
				resultChange = false;
			}
			ws.set(31754, "");
			ws.set(31753, null);

			List<PeakChangedInfo> peakchangeL = new ArrayList<PeakChangedInfo>();
			// resultChange can be false here when nothing was accepted, or after the empty-CN
			// prompt was confirmed. In that case no job is built and the dialog closes below.
			if (resultChange) {

				int tempInt = JOptionPane.YES_OPTION;
				// Once peaks were accepted, the prompt is skipped and tempInt stays YES_OPTION.
				if (manualPeaksAccepted == false) {
					// Yes accepts and offers check-in, No skips the job, and Cancel leaves without
					// closing.
					tempInt = CGHJOptionPane.showConfirmDialog(dlg, CGHMessages.getMessage(80690), CGHMessages
							.getMessage(5157), JOptionPane.YES_NO_CANCEL_OPTION);
					// Accept the pending changes and offer to check the record in.
					if (tempInt == JOptionPane.YES_OPTION && resultManualReAssignPeaks_temp != null) {
						// acceptCalled deep-copies temp into the result, so the job below uses the
						// freshly accepted peaks.
						acceptCalled();
						int tempInt1 = CGHJOptionPane.showConfirmDialog(dlg, CGHMessages.getMessage(80775), CGHMessages
								.getMessage(5157), JOptionPane.YES_NO_OPTION);
						if (tempInt1 == JOptionPane.YES_OPTION) {
							if (CGHUtil.isStackedViewOpen()
									&& Boolean.FALSE.equals(isFromSampleReview))
							{
								callCommand(new String[] { "CHECK_IN_MULTISAMPLE_TRIAGE_RECORD" });
							} else {
								callCommand(new String[] { "CHECK_IN_TRIAGE_RECORD" });
							}
						}
						// Set whatever the check-in answer was.
						closeTriageView = true;
					} else if (tempInt == JOptionPane.CANCEL_OPTION) {
						return;
					}

				}
				// A No answer to the prompt skips the job, and the dialog still closes at the end.
				if (tempInt == JOptionPane.YES_OPTION && resultManualReAssignPeaks != null) {
					// Clone the assigner which is then used in the workflow
					IAssigner clonedAssigner = (IAssigner) CGHUtil.deepCopy(record.getCNAssigner());

					// Set the new peaks
					Peaks peaksForCy = resultManualReAssignPeaks.getPeaks();
					// The job works on a deep copy of the record's assigner, so the record's own
					// assigner keeps its peaks. The CombinedPeaks built from the accepted Peaks
					// goes onto that copy.
					CombinedPeaks cp = new CombinedPeaks(peaksForCy);
					// Only a CNAssignerCancer also takes the best slope of these new peaks.
					clonedAssigner.setPeaks(cp);
					// Set the new slope
					if (clonedAssigner instanceof CNAssignerCancer) {
						((CNAssignerCancer) clonedAssigner).netLRslope = cp.getBestSlope();
					}
					//if gaussian params are changed
					if (isGaussianParamPermuted) {
						GaussParams[] gaussianFitParams;	
						// The list becomes an array in its current order.
						gaussianFitParams = resultManualReAssignPeaks.getGaussParams().toArray(new GaussParams[0]);
						clonedAssigner.setGaussians(gaussianFitParams);
					}

					// Both keys are removed first, so they hold a value only when the one-peak
					// case picks diploid or triploid.
					ws.remove(31795);
					ws.remove(31833);
					
					// Only the diploid choice also sets changeInDiploidCentrailzation. The
					// triploid choice changes the step name and the Gaussians used as virtual
					// diploid parameters.
					if (onePeakCondition && clonedAssigner instanceof CNAssignerCancer) {
						if (set2Diploid) {
							((CNAssignerCancer) clonedAssigner).setVirtualDiploid(false);
							stepName = "DiploidCentralization";
							changeInDiploidCentrailzation = true;
							ws.set(31795,false);
							ws.set(31833,false);
						} else if (set2Triploid) {
							
							((CNAssignerCancer) clonedAssigner).setVirtualDipParams(clonedAssigner.getGaussians());
							((CNAssignerCancer) clonedAssigner).setVirtualDiploid(true	);
							stepName = "DiploidCentralization";
							ws.set(31795,true);
							ws.set(31833,true);
						}
						}
					// The window stays 0 when key 202 is unset or cannot be parsed.
					float movingAvgWindow = 0.0f;
					String mwSize = (String) ws.get(202);
					if (mwSize != null) {
						try {
							movingAvgWindow = CGHUtil.parseWindowSize(mwSize);
						} catch (CGHException e) {
							e.printStackTrace();
						}
					}
					// Carries the array ID, change flags, cloned assigner, step name, window,
					// previous correction, normalization and, when QC metrics exist, the
					// derivative log ratio spread.
					PeakChangedInfo pci = new PeakChangedInfo();
					pci.setMicroArrayId(record.getArrayID());
					pci.setChange(resultChange);
					pci.setChangeInDiploidCentrailzation(changeInDiploidCentrailzation);
					pci.setAssigner(clonedAssigner);
					pci.setCallStepName(stepName);
					pci.setMovAvgWindow(movingAvgWindow);
					// The previous correction is passed on with the job.
					pci.setLastCorrectionValue(record.getRecordNormalization().getDiploidCentralizationCorrection());
					pci.setRecordNormalization(record.getRecordNormalization());
					
					// set DLR standard deviation
					RecordQCMetrics recordQC = record.getQCMetrics();
					// Without QC metrics, the spread is left at whatever PeakChangedInfo starts
					// with.
					if (recordQC != null)
					{
						pci.setDlrStdDeviation(recordQC.getDerivative_LRSpread_Norm());						
					}
					
					peakchangeL.add(pci);
					// The list always holds exactly this one entry.
					ws.set(CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO, peakchangeL);

					runJob();
				}
			}
			dlg.setCursor(Cursor.getDefaultCursor());
		}

		// A failing runJob clears closeTriageView, which keeps the stacked view open.
		if (closeTriageView) {
			if (CGHUtil.isStackedViewOpen()) {
				StackedTriageView.getInstance().close();
			}
			CGHUtil.showJobMonitor();
		}
		// Cleared on every exit through this path, after runJob has had its chance to open the job
		// monitor.
		ws.set(CytoWorkspaceKeys.MANUAL_FIT_CALLED, false);
		close();
	}

	/**
	 * Returns true only when the lookup returns null. A lookup that throws gives false.
	 */
	private boolean checkCytoV1Records() {
		PersistenceManager aPersistenceMgr = PersistenceManager.getReference();
		String workflowJobId = record.getWorkflowJobId();
		Object value = null;
		try {
			// Looks up the record's workflow job under the DNAx_WORKFLOW property. Only whether
			// the value is null matters.
			value = aPersistenceMgr.getValue("WorkflowStatus", workflowJobId, "DNAx_WORKFLOW", null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (value != null) {
			return false;
		}

		return true;
	}

	/**
	 * Only the pending result is checked. Null CN entries are ignored.
	 */
	private boolean checkForNegativeValues() {
		if (resultManualReAssignPeaks_temp != null) {
			List<Float> cnL = resultManualReAssignPeaks_temp.getCN();
			if (cnL != null) {
				for (Float cnPoint : cnL) {
					if (cnPoint != null && cnPoint < 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A failed sample-attribute directory check only shows a warning; the job is still created.
	 */
	private void runJob() {
		try {
			HashMap cgHsettings = (HashMap) ws.get(CytoWorkspaceKeys.COMMON_DEFAULT_SETTINGS);
			if (cgHsettings != null) {
				String useSampleAttributePath = (String) cgHsettings
						.get(CytoWorkspaceKeys.SAMPLE_OUTPUT_DIR_USE_SAMPLE_ATTRS);
				// The setting must be exactly the text true; other values skip the directory
				// check.
				if (useSampleAttributePath != null && useSampleAttributePath.equals("true")) {
					ArrayList pathValues = new ArrayList();
					String getSampleAttrsMappingStr = (String) cgHsettings
							.get(CytoWorkspaceKeys.SAMPLE_OUTPUT_DIR_SAMPLE_ATTRS);
					if (getSampleAttrsMappingStr != null) {
						ArrayList safData = new ArrayList();
						MicroArray mArray = (MicroArray) record.getMicroArray();
						safData.add(mArray.getSAFRowData());
						// The check covers only this record's sample attribute row.
						if (!CGHUtil.checkSAFDirAttributes(getSampleAttrsMappingStr, safData, false, pathValues)) {
							CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getMessage(80773));
						}
					}

				}
			}

			PersistenceManager objPropertyManager = null;
			objPropertyManager = PersistenceManager.getReference();
			// The same job lookup as in checkCytoV1Records, but with an empty property name. The
			// result is cast to WorkflowJob.
			WorkflowJob aWorkflowJob = (WorkflowJob) objPropertyManager.getValue(
					"WorkflowStatus", record.getWorkflowJobId(), "", null);
			// true when the workflow properties have no parent job id
			boolean bNewWFJob = false;

			if (!aWorkflowJob.getProperties().containsKey("PARENT_WF_JOB_ID")) {
				bNewWFJob = true;
			}

			AbstractPersistenceType abstractPersistenceType = AbstractPersistenceType.getInstance();
			// bNewWFJob and the current job name feed the rerun name, with ManualFit as the last
			// argument.
			String newJobName = abstractPersistenceType.getNewReRunJobName(bNewWFJob, aWorkflowJob.getName(),
					"ManualFit");
			// A null job name stops here, before any audit entry is written to the record.
			if (newJobName == null) {
				objLogger.error("New job name for re reun job found null.");
				return;
			}

			// The start entry carries the new job name, an empty field and the time in epoch
			// milliseconds, using the same separator as the Recalculate entries.
			auditLog.add("MANUAL_PEAK\u00d7\u2013\u00c2\u00ab\u00d7\u2019ManualPeakReassignWFStart\u00c2\u00ab\u00d7\u2019\u00d7\u2013"
					+ newJobName + "\u00c2\u00ab\u00d7\u2019\u00d7\u2013\u00c2\u00ab\u00d7\u2019\u00d7\u2013"
					+ (new Date()).getTime());
			// The record must be an AberrationRecord, or the cast throws ClassCastException.
			AberrationRecord aberrRecd = (AberrationRecord) record;
			// Entries are written with addLog(..., false). The workspace gets its own copy of the
			// list.
			for (String anAuditLog : auditLog) {
				aberrRecd.addLog(anAuditLog, false);
			}

			ArrayList<String> manualWFhistory_list = new ArrayList<String>();
			manualWFhistory_list.addAll(auditLog);
			ws.set(CytoWorkspaceKeys.MANUAL_WF_HISTORY_LOG, manualWFhistory_list);
			ws.set(CytoWorkspaceKeys.RERUN_JOB_NAME, newJobName);
			ws.set(CytoWorkspaceKeys.MICROARRAY_FOR_RERUN_JOB, record.getArrayID());

			ws.set(CytoWorkspaceKeys.RERUN_JOB, aWorkflowJob);
			ws.set(CytoWorkspaceKeys.RERUN_RECORD_ID, record.getRecordId());

			String jobDesc = "Manual Reassigned workflow from job " + aWorkflowJob.getName();
			ws.set(CytoWorkspaceKeys.WORKFLOW_JOB_DESC, jobDesc);

			// The rerun name, array ID, job, record ID and description are all in the workspace
			// before this command is issued.
			callCommand(new String[] { "CREATE_IMPORTED_ARRAY_JOB" });
			// The job monitor opens only while MANUAL_FIT_CALLED is true. actionOkPressed sets it
			// to false afterwards.
			Object obj1 = ws.get(CytoWorkspaceKeys.MANUAL_FIT_CALLED);
			if (obj1 != null && (Boolean) obj1) {
				CGHUtil.showJobMonitor();
			}

		} catch (CGHException ex) {
			ex.printStackTrace();
			// Clearing closeTriageView stops actionOkPressed from closing the stacked view and
			// opening the job monitor after a failure.
			closeTriageView = false;
			CGHJOptionPane.showMessageDialog(dlg, ex.getMessage(), CGHMessages.getMessage(2005),
					JOptionPane.ERROR_MESSAGE);
		} catch (IncompleteImportException ex) {
			// Both failure types get the same handling.
			ex.printStackTrace();
			closeTriageView = false;
			CGHJOptionPane.showMessageDialog(dlg, ex.getMessage(), CGHMessages.getMessage(2005),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns YES_OPTION when nothing is pending or the pending edit was accepted. Otherwise it
	 * returns the user's answer, or 1 when the output directory cannot be written.
	 */
	private int checkForUnSavedState() {

		// An open cell edit is committed before the button states are read.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		int tempInt = JOptionPane.YES_OPTION;
		// The prompt appears only while Recalculate or Accept is enabled. Otherwise YES_OPTION is
		// returned and the caller goes on.
		if (btnRecalculate.isEnabled() || btnAccept.isEnabled()) {
			tempInt = CGHJOptionPane.showConfirmDialog(dlg, CGHMessages.getMessage(80690), CGHMessages
					.getMessage(5157), JOptionPane.YES_NO_CANCEL_OPTION);
			// Cancel and -1 are returned unchanged. No discards the pending copy and closes the
			// dialog before returning.
			if (tempInt != JOptionPane.YES_OPTION) {
				if (tempInt == JOptionPane.NO_OPTION) {///close without confirmation.
					resultManualReAssignPeaks_temp = null;
					changedResults = false;
					close();
				}
				return tempInt; 
			} else {
				// Call accept here automatically.
				if (!canAccessToWorkflowOutputDirectory()) {
					// A blocked output directory discards the pending copy and closes the dialog,
					// as No does.
					resultManualReAssignPeaks_temp = null;
					changedResults = false;
					close();
					// 1 equals JOptionPane.NO_OPTION, so actionOkPressed returns just as it does
					// for a No answer.
					return 1;
				}
				// A Yes answer accepts the pending edit and then offers check-in. The record is
				// checked in only on a second Yes.
				acceptCalled();
				int tempInt1 = CGHJOptionPane.showConfirmDialog(dlg, CGHMessages.getMessage(80775), CGHMessages
						.getMessage(5157), JOptionPane.YES_NO_OPTION);
				if (tempInt1 == JOptionPane.YES_OPTION) {
					if (CGHUtil.isStackedViewOpen()
							&& Boolean.FALSE.equals(isFromSampleReview))
					{
						callCommand(new String[] { "CHECK_IN_MULTISAMPLE_TRIAGE_RECORD" });
					} else {
						callCommand(new String[] { "CHECK_IN_TRIAGE_RECORD" });
					}
				}
				// These flags make actionOkPressed promote the temp copy and queue a job.
				closeTriageView = true;
				changedResults = true;
				resultChange = true;
				// resultManualReAssignPeaks_temp must be non-null here. Setting
				// manualPeaksAccepted makes actionOkPressed skip its second prompt.
				acceptPeaks(resultManualReAssignPeaks_temp.getPeaks().getCN());
				manualPeaksAccepted = true;
				// With all three buttons disabled, a later call finds nothing pending and returns
				// YES_OPTION directly.
				btnAccept.setEnabled(false);
				btnRecalculate.setEnabled(false);
				btnReset.setEnabled(false);
			}
		}
		return tempInt;
	}
}
