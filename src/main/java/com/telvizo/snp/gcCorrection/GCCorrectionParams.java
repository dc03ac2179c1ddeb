/*
 * Bundles the settings of a GC correction run and decides whether two runs used equivalent
 * settings. Numeric defaults come from SNPConfig in field initializers. These run before either
 * constructor body, so fixTune sees the configured regression type. The String constructor also
 * reads array, centralization and filter state from the WorkSpace singleton. The no-arg
 * constructor leaves those flags false and the filter fields null. equals compares the scalar
 * settings first, then the design filter, the feature filter and centralization; beta and
 * baseRegresssion take no part in the comparison.
 */
package com.telvizo.snp.gcCorrection;

import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.AbstractExperimentalCondition;
import com.telvizo.cgh.dal.entity.Conditions;
import com.telvizo.cgh.dal.entity.Filter;
import com.telvizo.snp.misc.SNPConfig;

import java.io.Serializable;

public class GCCorrectionParams implements Serializable {
    private static final long serialVersionUID = 4300153722767421839L;
    /**
     * Each initializer asks SNPConfig for a key together with a fallback value, and runs before
     * the constructor bodies.
     */
    private int ITER = SNPConfig.getProperty("GC.iter", 10);
    private float alphaThreshold = SNPConfig.getProperty("GC.alphaThreshold", 0.001f);
    private int regressionType = SNPConfig.getProperty("GC.regressionType", 2);
    private int binSize = SNPConfig.getProperty("GC.binSize", 1000);

    private float convergenceThreshold = SNPConfig.getProperty("GC.convergenceThreshold", 0.1f);
    private float tune = SNPConfig.getProperty("GC.tune", 4.685f);
    private int baseRegresssion = SNPConfig.getProperty("GC.baseRegresssion", 3);
    private float aberrationThresh = SNPConfig.getProperty("GC.AberrationFilterHeight", 0.3f);
    private boolean keepUnique = SNPConfig.getProperty("GC.keepUnique", true);
    private boolean autosomalsFlag = SNPConfig.getProperty("GC.onlyAutosomals", true);

    /**
     * Filter ids, conditions and the probe id list are set only by the apply methods or the
     * setters; until then they stay null and the matching flags stay false.
     */
    private String windowSize;
    private String featureFilterId;
    private String desFilterId;
    private String desFilterProbeIdList;
    private boolean intraArrayFlag = false;
    private boolean featureFilterFlag = false;
    private boolean desFilterFlag = false;
    private boolean centralizationFlag = false;
    private boolean featureFilterIncluded = false;
    private boolean desFilterIncluded = false;
    protected Conditions featureFilterCon;
    protected Conditions desFilterCon;
    private int centralBinSize = 0;
    private double centralThresh = 0;

    /**
     * Beta coefficients are stored here only through setBeta and are not compared in equals.
     */
    private float[] beta = null;

    /**
     * Each workspace value is cast and unboxed, so an absent entry throws NullPointerException.
     * Filters are applied after the flags, and fixTune runs last.
     */
    public GCCorrectionParams(String windowSize) {
        super();
        this.windowSize = windowSize;

        WorkSpace ws = WorkSpace.getInstance();
        intraArrayFlag = ((Boolean) ws.get(402)).booleanValue();
        centralizationFlag = ((Boolean) ws.get(20002)).booleanValue();
        centralBinSize = ((Integer) ws.get(20137)).intValue();
        centralThresh = ((Double) ws.get(20078)).doubleValue();

        applyFeatureFilter(ws);
        applyDesignFilter(ws);
        fixTune();
    }

    /**
     * Leaves windowSize null. equals calls equalsIgnoreCase on this object's windowSize, so
     * comparing such an instance throws NullPointerException unless windowSize is set first.
     */
    public GCCorrectionParams() {
        super();

        fixTune();
    }

    public boolean isFeatureFilterIncluded() {
        return featureFilterIncluded;
    }

    public void setFeatureFilterIncluded(boolean featureFilterIncluded) {
        this.featureFilterIncluded = featureFilterIncluded;
    }

    public boolean isDesFilterIncluded() {
        return desFilterIncluded;
    }

    public void setDesFilterIncluded(boolean desFilterIncluded) {
        this.desFilterIncluded = desFilterIncluded;
    }

    /**
     * The design filter is enabled only when an id is stored, the applied flag is true and the id
     * resolves to a Filter. In every other case only the flag is set false, and the id, conditions
     * and probe list keep their earlier values.
     */
    private void applyDesignFilter(WorkSpace ws) {
        final String filterId = (String) ws.get(30317);
        final Boolean filterApplied = (Boolean) ws.get(30319);
        if (filterId != null && filterApplied != null && filterApplied.booleanValue()) {

            Filter desFilter = ws.getFilters().getFilterById(filterId);
            if (desFilter != null) {
                setDesFilterFlag(true);
                setDesFilterId(desFilter.getId());
                setDesFilterCon(desFilter.getConditions());
                setDesFilterIncluded(desFilter.isIncludingFilter());
                // The probe id list is read only for design filters; equals falls back to
                // comparing it when either side has no filter conditions.
                setDesFilterProbeIdList((String) ws.get(31175));
            } else
                setDesFilterFlag(false);
        } else
            setDesFilterFlag(false);

    }

    /**
     * Same rules as the design filter: the id, the applied flag and a resolvable Filter are all
     * needed, and there is no probe list for feature filters.
     */
    private void applyFeatureFilter(WorkSpace ws) {
        final String filterId = (String) ws.get(601);
        final Boolean filterApplied = (Boolean) ws.get(603);
        if (filterId != null && filterApplied != null && filterApplied.booleanValue()) {

            Filter filter = ws.getFilters().getFilterById(filterId);
            if (filter != null) {
                setFeatureFilterFlag(true);
                setFeatureFilterId(filter.getId());
                setFeatureFilterCon(filter.getConditions());
                setFeatureFilterIncluded(filter.isIncludingFilter());
            } else
                setFeatureFilterFlag(false);
        } else
            setFeatureFilterFlag(false);

    }

    public int getBaseRegression() {
        return baseRegresssion;
    }

    public void setBaseRegression(int regression) {
        this.baseRegresssion = regression;
    }

    public int getITER() {
        return ITER;
    }

    public void setITER(int iTER) {
        ITER = iTER;
    }

    public float getAlphaThreshold() {
        return alphaThreshold;
    }

    public void setAlphaThreshold(float alphaThreshold) {
        this.alphaThreshold = alphaThreshold;
    }

    public float getAberThreshold() {
        return aberrationThresh;
    }

    public void setAberThreshold(float aberThreshold) {
        this.aberrationThresh = aberThreshold;
    }

    public int getRegressionType() {
        return regressionType;
    }

    public void setRegressionType(int regressionType) {
        this.regressionType = regressionType;
    }

    public int getBinSize() {
        return binSize;
    }

    public void setBinSize(int binSize) {
        this.binSize = binSize;
    }

    public float getConvergenceThreshold() {
        return convergenceThreshold;
    }

    public void setConvergenceThreshold(float convergenceThreshold) {
        this.convergenceThreshold = convergenceThreshold;
    }

    public float getTune() {
        return tune;
    }

    public void setTune(float tune) {
        this.tune = tune;
    }

    public String getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(String windowSize) {
        this.windowSize = windowSize;
    }

    public boolean isIntraArrayFlag() {
        return intraArrayFlag;
    }

    public void setIntraArrayFlag(boolean intraArrayFlag) {
        this.intraArrayFlag = intraArrayFlag;
    }

    public boolean isFeatureFilterFlag() {
        return featureFilterFlag;
    }

    public void setFeatureFilterFlag(boolean filterFlag) {
        this.featureFilterFlag = filterFlag;
    }

    public String getFeatureFilterId() {
        return featureFilterId;
    }

    public void setFeatureFilterId(String filterId) {
        this.featureFilterId = filterId;
    }

    public Conditions getFeatureFilterCon() {
        return featureFilterCon;
    }

    public void setFeatureFilterCon(Conditions filterCon) {
        this.featureFilterCon = filterCon;
    }

    public String getDesFilterId() {
        return desFilterId;
    }

    public void setDesFilterId(String desFilterId) {
        this.desFilterId = desFilterId;
    }

    public boolean isDesFilterFlag() {
        return desFilterFlag;
    }

    public void setDesFilterFlag(boolean desFilterFlag) {
        this.desFilterFlag = desFilterFlag;
    }

    public Conditions getDesFilterCon() {
        return desFilterCon;
    }

    public void setDesFilterCon(Conditions desFilterCon) {
        this.desFilterCon = desFilterCon;
    }

    public float[] getBeta() {
        return beta;
    }

    public void setBeta(float[] beta) {
        this.beta = beta;
    }

    public boolean getUnique() {
        return keepUnique;
    }

    public void setUnique(boolean unique) {
        this.keepUnique = unique;
    }

    public boolean getAutosomalFlag() {
        return autosomalsFlag;
    }

    public void setAutosomalFlag(boolean autosomalsFlag) {
        this.autosomalsFlag = autosomalsFlag;
    }

    /**
     * Maps the regression type to a tuning constant: type 1 gives 4.685 and type 2 gives 1.345.
     * Any other value is rewritten to 2 and also gives 1.345, so right after construction
     * regressionType is 1 or 2. The constant is returned, not stored in tune.
     */
    public float fixTune() {

        float newTune = 4.685f;
        switch (regressionType) {

            case 1:
                newTune = 4.685f;
                break;
            case 2:
                newTune = 1.345f;
                break;

            default:
                // unknown regression type falls back to type 2
                regressionType = 2;
                newTune = 1.345f;
        }

        return newTune;
    }


    /**
     * Float fields are compared with !=, so a NaN in either object makes the two unequal. The
     * filter and centralization checks run only after all scalar settings match.
     */
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof GCCorrectionParams)) {
            return false;
        }

        GCCorrectionParams parameters = (GCCorrectionParams) obj;

        if ((getITER() != parameters.getITER())
                || (getAlphaThreshold() != parameters.getAlphaThreshold())
                || (getBinSize() != parameters.getBinSize())
                || (getConvergenceThreshold() != parameters.getConvergenceThreshold())
                || (getRegressionType() != parameters.getRegressionType())
                || (getTune() != parameters.getTune())
                || (!getWindowSize().equalsIgnoreCase(parameters.getWindowSize()))
                || (isIntraArrayFlag() != parameters.isIntraArrayFlag())
                || (getAberThreshold() != parameters.getAberThreshold())
                || (getUnique() != parameters.getUnique())
                || (getAutosomalFlag() != parameters.getAutosomalFlag())) {

            return false;
        }

        if (!isDesignFilterConditionSame(parameters)) {
            return false;
        }

        if (!isFeatureFilterConditionSame(parameters)) {
            return false;
        }

        if (!isCentralizationSame(parameters)) {
            return false;
        }

        return true;
    }

    private boolean isCentralizationSame(GCCorrectionParams parameters) {

        // Bin size and threshold matter only when both sides have centralization on; with both
        // flags off, differing values still count as the same.
        if (isCentralizationFlag() != parameters.isCentralizationFlag())
            return false;
        else if (isCentralizationFlag()) {

            if (getCentralBinSize() != parameters.getCentralBinSize())
                return false;
            else if (getCentralThresh() != parameters.getCentralThresh())
                return false;
        }
        return true;
    }

    boolean isFeatureFilterConditionSame(GCCorrectionParams parameters) {
        if (isFeatureFilterFlag() != parameters.isFeatureFilterFlag())
            return false;
        else if (isFeatureFilterFlag()) {

            // Once both flags are on, ids must match exactly and the include or exclude mode must
            // agree. If either side lacks conditions, the filters count as the same without
            // comparing conditions.
            if (!getFeatureFilterId().equals(parameters.getFeatureFilterId()))
                return false;
            else if (isFeatureFilterIncluded() != parameters.isFeatureFilterIncluded())
                return false;
            else if (getFeatureFilterCon() == null || parameters.getFeatureFilterCon() == null)
                return true;
            else if (!AbstractExperimentalCondition.sameConditions(getFeatureFilterCon(),
                    parameters.getFeatureFilterCon()))
                return false;
        }
        return true;
    }

    boolean isDesignFilterConditionSame(GCCorrectionParams parameters) {

        // With both design filters on and the same id and mode, a missing condition set on either
        // side switches to comparing probe id lists, ignoring case. Two null lists match, "p1,p2"
        // matches "P1,P2", and a single null list makes the filters differ.
        if (isDesFilterFlag() != parameters.isDesFilterFlag()) {
            return false;
        } else if (isDesFilterFlag()) {
            if (!getDesFilterId().equals(parameters.getDesFilterId())) {
                return false;
            } else if (isDesFilterIncluded() != parameters.isDesFilterIncluded()) {
                return false;
            } else if (getDesFilterCon() == null || parameters.getDesFilterCon() == null) {
                String paramProbeId = parameters.getDesFilterProbeIdList();
                String desProbeId = getDesFilterProbeIdList();
                if ((paramProbeId == null && desProbeId == null)
                        || (paramProbeId != null && paramProbeId.equalsIgnoreCase(desProbeId))) {
                    return true;
                } else {
                    return false;
                }
            } else if (!AbstractExperimentalCondition.sameConditions(getDesFilterCon(),
                    parameters.getDesFilterCon())) {
                return false;
            }
        }
        return true;
    }

    public boolean isCentralizationFlag() {
        return centralizationFlag;
    }

    public void setCentralizationFlag(boolean centralizationFlag) {
        this.centralizationFlag = centralizationFlag;
    }

    public int getCentralBinSize() {
        return centralBinSize;
    }

    public void setCentralBinSize(int centralBinSize) {
        this.centralBinSize = centralBinSize;
    }

    public double getCentralThresh() {
        return centralThresh;
    }

    public void setCentralThresh(double centralThresh) {
        this.centralThresh = centralThresh;
    }

    public String getDesFilterProbeIdList() {
        return desFilterProbeIdList;
    }

    public void setDesFilterProbeIdList(String desFilterProbeIdList) {
        this.desFilterProbeIdList = desFilterProbeIdList;
    }
}
