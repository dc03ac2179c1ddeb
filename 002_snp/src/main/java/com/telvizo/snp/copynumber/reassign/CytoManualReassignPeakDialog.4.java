package com.telvizo.snp.copynumber.reassign;

import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.application.framework.CGHUIManager;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.AberrationRecord;
import com.telvizo.cgh.dal.entity.MicroArray;
import com.telvizo.cgh.dal.entity.RecordAnalysisSettings;
import com.telvizo.cgh.dal.entity.Workflow;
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
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import org.apache.log4j.Logger;

public class CytoManualReassignPeakDialog extends CGHDialog {
	private static Logger objLogger = Logger.getLogger(CytoManualReassignPeakDialog.class.getName());
	private WorkSpace ws = WorkSpace.getInstance();
	private com.telvizo.cgh.dal.entity.Record record = null;
	private boolean isRecordCheckOutByCurrentUser = false;
	private boolean isCytoV1Record = false;
	
	private JTable table = null;
	private boolean resultChange = false;
	private ManualReassignPeaks originalManualReAssignPeaks = null;
	private ManualReassignPeaks resultManualReAssignPeaks_temp = null;
	private ManualReassignPeaks resultManualReAssignPeaks = null;
	private boolean isGaussianParamPermuted = false;
	private boolean changedResults = false;
	private boolean onePeakCondition = false;
	private boolean onePeakDeleted = false;
	private boolean set2Diploid = false;
	private boolean set2Triploid = false;

	private float onePeakHeight = 0;
	
	ArrayList<String> tempAuditLog= new ArrayList<String>();
	ArrayList<String> auditLog= new ArrayList<String>();
	boolean addPeakboolean_temp = false;
    boolean deletePeakboolean_temp = false;
    boolean closeTriageView = false;
    boolean manualPeaksAccepted = false;
    
    int cn2peakindex = -1;
    private Object isFromSampleReview;

	/**
	 * Returns true and shows an error when a peak other than peakIndex has exactly the same
	 * logratio. Floats are compared with ==. A null peakIndex throws on unboxing.
	 */
	public boolean checkPeakWithSameLogratioExits(float logratio,List<Float> logratios,Integer peakIndex) {
		boolean isOk = false;
		 loop: for (int j = 0; j < logratios.size(); j++) {
			 if(peakIndex.intValue() == j)
				 continue;
			 Float value = (Float)logratios.get(j);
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
	 * A duplicate needs both the same copy number and the same logratio. Copy numbers are
	 * truncated with intValue, so 2.0 and 2.9 both match cn 2.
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
        // The check fails in two cases: a peak with a higher copy number has a lower logratio, or
        // a peak with a lower copy number has a higher one. Peaks with the same integer copy
        // number are never compared.
        int violatingCN = 0;
		// This is the default message for the higher-copy-number case. It is replaced below for
		// the lower-copy-number case.
		String message = CGHMessages.getMessage(81035);
        // j is declared outside the loop so that after a break it still holds the violating peak's
        // index. The message shows it 1-based as j + 1.
        int j = 0;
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
        	// peakIndex -1 marks a peak being added. Any other value marks an edited existing
        	// peak.
        	if(peakIndex != -1)
        		type = CGHMessages.getMessage(81038);
            CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getPattern(80766, new Object[]{type,message, violatingCN, j + 1}), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
            return true;
        }
        return false;
    }

	//for calculating the median of the array
	public static float calcMedianfloatArray(float array[], int start, int end) {
		if(array.length <= 0)
			return 0;
		
		// start and end are both inclusive. For example, start 2 and end 4 copies three values.
		// end equal to start - 1 gives an empty copy and returns 0. An end below that gives a
		// negative size, which throws NegativeArraySizeException.
		float arraySpecified [] = new float[(end-start+1)];
		System.arraycopy(array, start, arraySpecified, 0, arraySpecified.length);

		if(arraySpecified.length == 0)
			return 0;
		
		return MathUtil.calcMedianfloatArray(arraySpecified, true);
	}
	
	public boolean isRecordCheckout(boolean displayWarning){
		// Records of this kind are always refused, whatever their checkout state.
		if(isCytoV1Record){
			CGHJOptionPane.showMessageDialog(dlg, "CGH&SNP Fit " + CGHMessages.getMessage(81039), CGHMessages.getMessage(2005), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if(!isRecordCheckOutByCurrentUser){
    		String strMsg = CGHUtil.getRecordWarningMessage(record);
    		if(strMsg!=null && displayWarning){
    			// Commits the pending cell edit before a modal dialog takes focus.
    			if(table.isEditing()){
    				table.getCellEditor().stopCellEditing();    				
    			}
    			// Only this warning offers a checkout. Every other warning is shown as an error,
    			// and false is returned.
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
						// The warning is read again because the record's state may have changed
						// while the question was open.
						strMsg = CGHUtil.getRecordWarningMessage(record);
						
						if(strMsg.equals(getLiteral(80511))){
							//check out the record
							if(CGHUtil.isStackedViewOpen() && 
									Boolean.FALSE.equals(isFromSampleReview)) {
								callCommand(new String[] {"CHECK_OUT_MULTISAMPLE_TRIAGE_RECORD"});
							} else {
								callCommand(new String[] {"CHECK_OUT_TRIAGE_RECORD"});
							}
							// Returns true once the checkout command is issued. The local flag and
							// table refresh happen only when the workspace result and the record
							// both confirm the checkout.
							Object isRecordCheckedOut = ws.get(21177);
							if(isRecordCheckedOut != null && (Boolean)isRecordCheckedOut){
								if(record.isCheckOut() && record.isCheckOutByCurrentUser()){
									isRecordCheckOutByCurrentUser = true;
									((CNTableModel)table.getModel()).fireTableDataChanged();
								}
							}
							return true;
						}else{
							CGHJOptionPane.showMessageDialog(dlg, strMsg, CGHMessages.getMessage(2005), JOptionPane.ERROR_MESSAGE);
						}
					}
    			}else{
    				CGHJOptionPane.showMessageDialog(dlg, strMsg, CGHMessages.getMessage(2005), JOptionPane.ERROR_MESSAGE);
    			}    			
    		}
    		// With displayWarning false, a record not checked out by this user is refused
    		// silently.
    		return false;
    	}
		return true;
	}
	
	/**
	 * This method checks whether current user can write on workflow out putdirectory
	 * @return true if the directory is writable or not set, otherwise false
	 */
	private boolean canAccessToWorkflowOutputDirectory(){
		String directory = CGHUtil.getWorkflowOutputDirectory();
		// A null directory means no output directory is set, and that is allowed.
		if(directory != null  && !CGHUtil.canWrite(directory)){
			String WFoutputDirectoryCannotBeWritten = CGHMessages.getMessage(80586);
			String canNotUpdateSettings = CGHMessages.getPattern(80450, new Object[]{CGHMessages.getMessage(80239)});
			String message = WFoutputDirectoryCannotBeWritten + canNotUpdateSettings;
			CGHJOptionPane.showMessageDialog(CGHUIManager.getParentComponent(), message, CGHMessages.getMessage(2005), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	protected void actionResetPressed(){
		if(CGHJOptionPane.showConfirmDialog(dlg, CGHMessages.getMessage(31736), CGHMessages.getMessage(5157), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		onePeakDeleted = false;
		
		if(onePeakCondition){
			// In the one-peak case, the height comes back from the first original peak.
			onePeakHeight = (Float)originalManualReAssignPeaks.getHeights().get(0);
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
	
	protected void actionOkPressed(){
		if(!isRecordCheckOutByCurrentUser)
			return;
		
		// An open edit is committed, and the dialog stays open so the user can confirm the
		// committed value first.
		if(this.table.isEditing()){
			this.table.getCellEditor().stopCellEditing();
			CGHJOptionPane.showMessageDialog(this.dlg, CGHMessages.getMessage(32093));
			this.dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			return;
		}
		if(checkForNegativeValues()){
			CGHJOptionPane.showMessageDialog(this.dlg, CGHMessages.getMessage(32094));
			this.dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			return;
		}
		
		this.dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		if(isRecordCheckOutByCurrentUser){
			this.dlg.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			int check = checkForUnSavedState();
			// Results 2, -1 and 1 abort and keep the dialog open. Any other result continues.
			if(check == 2 || check == -1 || check==1){
				this.dlg.setCursor(Cursor.getDefaultCursor());
			    this.dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			    return;
			}else{
				// The edited peaks are adopted only when changedResults is set.
				if(resultManualReAssignPeaks_temp != null && changedResults){
					resultManualReAssignPeaks = resultManualReAssignPeaks_temp;
					resultChange = true;
				}
			}
			
			boolean changeInDiploidCentralization = false;
			String job = null;
				// This is only considered when a nonzero correction was already applied and the
				// peaks changed.
				if(record.getRecordNormalization().getDiploidCentralizationCorrection()!=0.0f && resultChange &&
						originalManualReAssignPeaks != null && resultManualReAssignPeaks != null){
					//check for peak changes at normal base
	    			List<Float> oldRefPeaks = originalManualReAssignPeaks.getBase();
	    			// Finds the first peak whose base is 0. If no base is 0, the index ends at the
	    			// last peak. That peak's height is then used as the diploid reference.
	    			int originalNormalizedIndex = -1;
					for (Float base : oldRefPeaks) {
						originalNormalizedIndex++;
						if (base == 0) //normalized peak's index
							break;
					}
					float diploidHeight = (Float)originalManualReAssignPeaks.getHeights().get(originalNormalizedIndex);
					
	    			List<Boolean> newRefPeaks = resultManualReAssignPeaks.addedPeakIndex;
	    			List<Float> newPloidy = resultManualReAssignPeaks.getCN();
					List<Float> newBase = resultManualReAssignPeaks.getBase();
					
					int index = 0;
					boolean callDC = false;
					// Diploid centralization is needed when an old base-0 peak now has a different
					// ploidy. It is also needed when an old or added peak now holds the ploidy
					// peak's copy number and is taller than the original diploid peak.
					for (Boolean add : newRefPeaks) {
						if(!add){//old peak
							Float base = newBase.get(index);
							Float ploidy = newPloidy.get(index);
							
							if(base == 0 && ploidy != getPloidyPeak())
								callDC = true;
							
							if(base != 0 && ploidy == getPloidyPeak()){
								float newDiploidHeight = (Float)resultManualReAssignPeaks.getHeights().get(index);
								if(newDiploidHeight > diploidHeight){
									callDC = true;
								}
							}
						}else{//added peak
							Float ploidy = newPloidy.get(index);
							if(ploidy == getPloidyPeak()){
								float newDiploidHeight = (Float)resultManualReAssignPeaks.getHeights().get(index);
								if(newDiploidHeight > diploidHeight){
									callDC = true;
								}
							}
						}
						index++;
					}
					// An active genomic region filter on either CGH or LOH forces a rerun from the
					// diploid state.
					if(!callDC){
						RecordAnalysisSettings settings = (RecordAnalysisSettings)this.record.getAnalysisSettings();
						if(settings != null){
							boolean isFilterON = false;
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
					if(callDC || resultManualReAssignPeaks.isDeletedCN2Peak){
						job = "DiploidCentralization";
						resultChange = true;
						changeInDiploidCentralization = true;
					}
				}
				// With SNP copy number OFF, the aberration step is not run. The dialog closes
				// after a warning.
				if(job == null){
					job = "AberrationAlgo";
					if(resultChange){
						RecordAnalysisSettings analysisSettings = (RecordAnalysisSettings)this.record.getAnalysisSettings();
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
			ws.set(31754, "");
			ws.set(31753, null);
			ArrayList<PeakChangedInfo> list = new ArrayList<PeakChangedInfo>();
			// Starts at 0, which equals both YES_OPTION and OK_OPTION. When manualPeaksAccepted is
			// already true, no question is asked and the job below still runs.
			int revertFromSample = 0;
						
			if(resultChange){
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
			
				if(revertFromSample == JOptionPane.OK_OPTION || revertFromSample == JOptionPane.YES_OPTION){
					IAssigner assigner = (IAssigner)CGHUtil.deepCopy(record.getCNAssigner());
					
					//create new peaks
					Peaks origPeaks = resultManualReAssignPeaks.getPeaks();
					CombinedPeaks peaks = new CombinedPeaks(origPeaks);
					assigner.setPeaks(peaks);
					// Only the cancer assigner takes the slope of the new combined peaks.
					if (assigner instanceof CNAssignerCancer) {
						((CNAssignerCancer) assigner).netLRslope = peaks.getBestSlope();
					}
					// Gaussian parameters are replaced only when they were permuted. Otherwise the
					// assigner keeps its own.
					if(isGaussianParamPermuted){
						//set gaussian parameters
						assigner.setGaussians(resultManualReAssignPeaks.getGaussParams().toArray(new GaussParams[0]));
					}
					
					// Both keys are removed first so that they are absent unless the one-peak
					// branch below sets them. Diploid sets both to false and triploid sets both to
					// true.
					ws.remove(31795);
					ws.remove(31833);
					
					if(onePeakCondition && assigner instanceof CNAssignerCancer){
						if(set2Diploid){
							((CNAssignerCancer)assigner).setVirtualDiploid(false);
						    job = "DiploidCentralization";
							changeInDiploidCentralization = true;
							ws.set(31795, false);
							ws.set(31833, false);
						}else if(set2Triploid){
							((CNAssignerCancer)assigner).setVirtualDipParams(assigner.getGaussians());
							((CNAssignerCancer)assigner).setVirtualDiploid(true);
							job = "DiploidCentralization";
							ws.set(31795, true);
							ws.set(31833, true);
						}
					}
					
					// Stays 0 when key 202 is missing or cannot be parsed.
					float windowSize = 0.0f;
					String windowInfo = (String)ws.get(202);
					if(windowInfo != null){
						try {
							windowSize = CGHUtil.parseWindowSize(windowInfo);
						} catch (CGHException e) {
							e.printStackTrace();
						}
					}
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
		// runJob already shows the job monitor when MANUAL_FIT_CALLED is true, so it is shown here
		// only in the other case. The flag is then reset.
		Object objValue = ws.get(CytoWorkspaceKeys.MANUAL_FIT_CALLED); 
		if(!(objValue != null && (Boolean)objValue) && closeTriageView)
			CGHUtil.showJobMonitor();
		ws.set(CytoWorkspaceKeys.MANUAL_FIT_CALLED, false);
		close();
	}
	
	//warns and returns true if the record's analysis method is disabled
	private boolean checkForDisableAnalysisMethod() {
		String workflowName = (String)this.record.getProperties().get("Workflow");
		Workflow workflow = null;
		if(workflowName!= null)
			workflow = ws.getWorkflows().getWorkflowByName(workflowName);
		if(workflow != null && workflow.isDisable()){
			CGHJOptionPane.showMessageDialog(this.dlg, getLiteral(83819), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
			return true;
		}
		return false;
	}
	
	private boolean checkCytoV1Records() {
		PersistenceManager pm = PersistenceManager.getReference();
		String workflowJobId = this.record.getWorkflowJobId();
		Object obj = null ;
		// Returns true only when the lookup succeeds and finds no DNAx workflow status. Any
		// exception counts as not this record kind.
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
	
	private boolean checkForNegativeValues(){
		// Only the pending edited peaks are checked. Null copy numbers are ignored.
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
						// A failed attribute check only warns. The job is still created.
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
			// Without a new job name, nothing is logged to the record and no job is created.
			if(newWFJobName == null){
				objLogger.error("New job name for re reun job found null.");
				return;
				
			}
				
			// The entry holds the start marker, the new job name, an empty field and the current
			// time in milliseconds.
			auditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2ManualPeakReassignWFStart\u00ab\u00e2\u00e6" +
					newWFJobName + "\u00ab\u00e2\u00e6\u00ab\u00e2\u00e6" +
	               new Date().getTime());
			AberrationRecord aberrationRecord = (AberrationRecord)record;
			
			// Every collected entry, including the one just added, goes into the record log before
			// the job is created.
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
			
			// The rerun keys above are set before this command is issued.
			callCommand(new String[]{"CREATE_IMPORTED_ARRAY_JOB"});
			
			Object objValue = ws.get(CytoWorkspaceKeys.MANUAL_FIT_CALLED); 
			if(objValue != null && (Boolean)objValue)
				CGHUtil.showJobMonitor();
		}
		catch ( CGHException e )
		{
			e.printStackTrace();
		} catch (IncompleteImportException e) {
			e.printStackTrace();
		}
	}

}
