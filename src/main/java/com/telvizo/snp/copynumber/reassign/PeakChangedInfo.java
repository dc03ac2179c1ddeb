package com.telvizo.snp.copynumber.reassign;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.snp.copynumber.IAssigner;

import java.io.Serializable;

/**
 * The Class PeakChangedInfo.
 * It Contains flag to indicate if reassignment is triggered because of diploid changes or user specifies.
 * Besides it has information to identify if there is change between auto assignment and second assignment
 * done with Peak Update and Merge.
 * 
 */
public class PeakChangedInfo implements Serializable{

    /**
     * Every non-transient field, including the assigner, the aberration result and the
     * normalization record, is written with this object. Any non-null value in them must therefore
     * be serializable too. The version number stays fixed so that serialized forms written with it
     * can still be read.
     */
    private static final long serialVersionUID = -7313398300302743872L;
    
    /** change in Diploid Centrailzation. */
    boolean changeInDiploidCentrailzation = false;
    /** is change between the assignment and the reassignment. */
    boolean isChange = false;
    /** the micro array id which will be used to compare two assignment. */
    String microArrayId = null;
    /** The abr result id. This to locate the assignment id used. */
    String abrResultId = null;
    /** The snp result id use to get the assignment id used. */
    String snpResultId = null;
    /** The assigner use to perform auto assignment or reassignment. */
    IAssigner assigner = null;
    /** the call step name which will be used to do the reassingment. */
    String callStepName = null;
    /** the reference to the result need to be reassigned. */
    AberrationResult abrResult = null;
    /** keep the movingWindow size from UI. */
    float movAvgWindow = 0;
    /** The last correction value. */
    float lastCorrectionValue = 0;
    /** Information of normalization property. */
    private RecordNormalization recordNormalization;
    /** Noise between Microarrays. */
    private double dlrStdDeviation = 0;
    
    
    /**
     * Last Correction value.
     * 
     * @return lastCorrectionValue
     */
    public float getLastCorrectionValue() {
        // Starts at 0 in both constructors until set.
        return lastCorrectionValue;
    }

    /**
     * Set the last correction value.
     * 
     * @param lastCorrectionValue
     */
    public void setLastCorrectionValue(float lastCorrectionValue) {
        this.lastCorrectionValue = lastCorrectionValue;
    }
    
    /**
     * Contructor. Takes 4 arguments
     * @param microArrayId
     * @param snpResultId
     * @param changedReassignment
     * @param changeInDiploidCentrailzation
     */
    public PeakChangedInfo(String microArrayId, String snpResultId,
            boolean changedReassignment, boolean changeInDiploidCentrailzation){        
        // Only these four fields are set. abrResultId, assigner, callStepName, abrResult and
        // recordNormalization stay null, and the numeric fields stay 0, until their setters are
        // called.
        isChange = changedReassignment;
        this.changeInDiploidCentrailzation = changeInDiploidCentrailzation;
        this.microArrayId = microArrayId;
        this.snpResultId = snpResultId;
    }

    /**
     * Leaves both flags false, all references null and all numbers 0.
     */
    public PeakChangedInfo() {
    }

    /**
     * get the Change in Diploid Centralization
     * @return
     */
    public boolean isChangeInDiploidCentrailzation() {
        return changeInDiploidCentrailzation;
    }

    /**
     * any changes made from last reassignment
     * @return
     */
    public boolean isChange() {
        return isChange;
    }

    /**
     * micro array ID
     * @return
     */
    public String getMicroArrayId() {
        return microArrayId;
    }

    /**
     * get snp result id
     * @return
     */
    public String getSnpResultId() {
        return snpResultId;
    }
    
    /**
     * get abberations Result ID
     * @return
     */
    public String getAbrResultId() {
        return abrResultId;
    }

    /**
     * Set Abberation result ID
     * @param abrResultId
     */
    public void setAbrResultId(String abrResultId) {
        this.abrResultId = abrResultId;
    }
    

    /**
     * gets Assigner from the changes info.
     * @return
     */
    public IAssigner getAssigner() {
        return assigner;
    }

    /**
     * Set the assigner
     * @param assigner
     */
    public void setAssigner(IAssigner assigner) {
        this.assigner = assigner;
    }
    
    /**
     * set Change in Diploid Centralization
     * @param changeInDiploidCentrailzation
     */
    public void setChangeInDiploidCentrailzation(
            boolean changeInDiploidCentrailzation) {
        this.changeInDiploidCentrailzation = changeInDiploidCentrailzation;
    }

    /**
     * Set Change
     * @param isChange
     */
    public void setChange(boolean isChange) {
        this.isChange = isChange;
    }

    /**
     * set Micro Array ID
     * @param microArrayId
     */
    public void setMicroArrayId(String microArrayId) {
        this.microArrayId = microArrayId;
    }

    /**
     * Set SNP Result ID
     * @param snpResultId
     */
    public void setSnpResultId(String snpResultId) {
        this.snpResultId = snpResultId;
    }
    
    /**
     * Get the call step name
     * @return call step name
     */
    public String getCallStepName() {
    	return callStepName;
    }
    
    /**
     * Set the call step name
     * @param callStepName
     */
    public void setCallStepName(String callStepName) {
    	this.callStepName = callStepName;
    }
    
    /**
     * Get the abrResult reference
     * @return abrResult the abrResult reference
     */
    public AberrationResult getAbrResult() {
    	return abrResult;
    }
    
    /**
     * Set the abrResult reference
     * @param abrResult
     */
    public void setAbrResult(AberrationResult abrResult) {
    	this.abrResult = abrResult;
    }
    
    /**
     * Get the movingWindow size
     * @return movingWindow size
     */
    public float getMovAvgWindow() {
    	return movAvgWindow;
    }
    /**
     * set the moving Window size keep what specify in UI
     * @param movAvgWindow
     */
    public void setMovAvgWindow(float movAvgWindow) {
    	// Stored as given; no range check is made here.
    	this.movAvgWindow = movAvgWindow;
    }
    /**
     * Get the normalization to keep the state
     * @return
     */
	public RecordNormalization getRecordNormalization() {
		return recordNormalization;
	}
	
	/**
	 * Set Record normalization
	 * @param recordNormalization
	 */
	public void setRecordNormalization(RecordNormalization recordNormalization) {
		this.recordNormalization = recordNormalization;
	}

	/**
	 * Get Noise between the micro arrays (parameter to merge peaks)
	 * @return
	 */
	public double getDlrStdDeviation() {
		return dlrStdDeviation;
	}

	/**
	 * Set Noise between the micro arrays (parameter to merge peaks)
	 * @param dlrStdDeviation
	 */
	public void setDlrStdDeviation(double dlrStdDeviation) {
		// Held as a double, unlike the float window and correction values above.
		this.dlrStdDeviation = dlrStdDeviation;
	}


   
}
