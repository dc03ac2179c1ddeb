/*
 * Assigns integer copy numbers to log2-ratio values using a histogram and a gaussian mixture.
 * compute builds a unit-area histogram of all values and finds its peaks. It labels the tallest
 * peak CN 2 and the others by their linear-scale distance from it, refines the labels in perturb
 * by comparing robust line fits, then fits one gaussian per peak through updatePeaks and fit. The
 * resulting peaks, gaussians and netLRslope are instance state that the assignment methods read
 * later: assignCNforAutosomes turns each value into a row of per-CN posterior probabilities, and
 * the assignCNforRegions and assignCNforAberrations overloads write a CN into each Interval.
 * compute must run before those methods, because getPeakCNs throws until CNs are assigned, and
 * isComputed is never cleared, so the histogram is built only on an instance's first compute call.
 */
package com.telvizo.snp.ploidy;

import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.ExperimentalConditionCGH;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.labs.cgh.Interval;
import com.telvizo.snp.copynumber.GaussFit;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.Gaussian;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.telvizo.snp.copynumber.peakfinder.ErrorFunction;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.copynumber.peakfinder.PeakFinder;
import com.telvizo.snp.copynumber.peakfinder.Peaks;
import com.telvizo.snp.gcCorrection.RobustRegression;
import com.telvizo.snp.misc.FitType;
import com.telvizo.snp.misc.SNPConfig;
import com.telvizo.snp.misc.SNPUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * One instance carries one sample through histogram, peak labelling and fitting. The fields below
 * are filled in that order, and later methods read them without recomputing, so the supported
 * order is to compute once and then query.
 */
public class PloidyCNAssignerCancer implements IAssigner, Serializable {
	private static final long serialVersionUID = 11523265L;
	private static Logger objLogger = Logger.getLogger(PloidyCNAssignerCancer.class.getName()); 
	/**
	 * Stored and returned through setMaleSample and getMaleSample.
	 */
	private boolean isMaleSample=false;
	/**
	 * The current peak set with per-peak CNs, heights, bases and widths. assignCNtoPeaks, perturb,
	 * updatePeaks and getPeaksFromGaussians can each replace it with a newly built object, so a
	 * peaks object read earlier can differ from the current one.
	 */
	private CombinedPeaks peaks;
    /**
     * Histogram bin positions on the log2 scale, filled by ComputeForAutosomes; the peak indices
     * in peaks point into this array.
     */
    private float[] xpeaks = null;
    /**
     * Histogram heights for xpeaks. They are first divided to unit area and then replaced by the
     * peak finder's own y array; the two arrays must stay the same length, which setxPeaks checks.
     */
    private float[] ypeaks = null;
    /**
     * Set after the first histogram build. ComputeForAutosomes does nothing while it is true, and
     * the xpeaks and ypeaks getters throw until it is set.
     */
    private boolean isComputed = false;
    /**
     * Set by compute only after assignCNtoPeaks returns. getPeakCNs throws while it is false,
     * which also blocks assignCNforAutosomes until compute has finished.
     */
    private boolean arePeaksAssignedCN = false;
    public PloidyCNAssignerCancer() {
		super();
	}

	/**
	 * Fitted mixture components, one per peak after updatePeaks, in the same base order as the
	 * peaks. getPeaksFromGaussians replaces the array with the kept and renormalised components.
	 */
	private GaussParams[] gaussians = null;
    /**
     * Iteration cap that fit hands to GaussFit.
     */
    private int maxIteration = 1000000;
    private float cloneFrac = -1;
    /**
     * Compared in equals.
     */
    public boolean useallChr = true;
    private int totalProbes = 0;
    /**
     * Base of the tallest peak recorded by the first labelling pass, or the base of a peak
     * inserted later; the one-argument getPeak2correction returns it.
     */
    private float peak2correction = 0;
    /**
     * Kept from the constructor and compared in equals.
     */
    private float minAneuploidFraction  = 0.5f;
    /**
     * Ploidy values handed in through setPloidy.
     */
    private float[] forcePloidy=null;
    /**
     * Slope linking CN steps to the linear-scale ratio: one CN step moves 2^logratio by netLRslope
     * / 2. updatePeaks overwrites it with the slope stored on the final peaks, and several
     * assignment methods read it as a fallback or base slope.
     */
    public float netLRslope = 0.93562984f;
   
	/**
	 * Starting slope for each labelling pass. Unlike netLRslope, nothing in this class reassigns
	 * it, so every pass starts from this value.
	 */
	float defaultSlope = 0.93562984f;
    /**
     * Tells assignCNtoPeaks whether peak2correction was already taken. The first pass records the
     * correction and sets this flag; later passes set the correction to zero.
     */
    private boolean isShifted = false;


	public boolean isHyperdiploidy() {
		return hyperdiploidy;
	}

	public void setHyperdiploidy(boolean hyperdiploidy) {
		this.hyperdiploidy = hyperdiploidy;
	}

	/**
	 * The clone limit that shapes peak labelling comes from the compute call. This constructor
	 * sets the iteration cap and the aneuploid fraction and clears the progress flags.
	 */
	public PloidyCNAssignerCancer(float cloneLimit, int maxIteration, float minAneuploidFraction) {
        super();
        this.isComputed = false;
        this.arePeaksAssignedCN = false;
        this.maxIteration = maxIteration;
        this.minAneuploidFraction=minAneuploidFraction;
        isShifted = false;
        isMaleSample =false;
        peak2correction=0.0f;
    }

    /**
     * Runs the whole peak pipeline. It records the probe count, which assignCNforAberrations later
     * uses as the denominator of region weights, builds the histogram and peaks, then labels and
     * fits them. The CN flag is set only after assignCNtoPeaks returns, so an exception leaves
     * getPeakCNs refusing to answer.
     */
    @Override
    public void compute( float[] values, int step, int window, float cloneLimit) throws Exception {
    	totalProbes = values.length;
        ComputeForAutosomes( values, step, window);
	    assignCNtoPeaks(cloneLimit);
	    arePeaksAssignedCN = true;
    }
    
    /**
     * Same pipeline as compute, but returns this instance so the call can be chained.
     */
    public PloidyCNAssignerCancer compute(float[] values, int step, int window, float cloneLimit,boolean isLogged) throws Exception {
    	totalProbes = values.length;
    	ComputeForAutosomes( values, step, window);
	    assignCNtoPeaks(cloneLimit);
	    arePeaksAssignedCN = true;
	    return this;
    }

    /**
     * returns the peaks object
     */
    @Override
    public CombinedPeaks getPeaks(){
    	return peaks;
    }
    /**
     * Setting true zeroes peak2correction at once. Because assignCNtoPeaks records a correction
     * only while isShifted is false, a later labelling pass also keeps it at zero.
     */
    public void setShifted(boolean shifted) {
    	if(shifted) peak2correction=0;
        isShifted = shifted;
    }
    @Override
    public void setPloidy(float[] ploidy){
    	forcePloidy=ploidy;
    }
    
    /**
     * Stored for assignCNforRegions(List, int), which turns it into the length scale PSI; setDLRS
     * writes the same field.
     */
    private float dlrs=0;
    @Override
    public void setDLR(float dlr){
    	this.dlrs=dlr;
    }

    @Override
    public GaussParams[] getGaussians() {
        return gaussians;
    }

    @Override
    public void setGaussians(GaussParams[] gaussians) {
        this.gaussians = gaussians;
    }
    @Override
    public void setPeaks(CombinedPeaks peaks) {
        this.peaks = peaks;
    }
    /**
     * Probe count of the regions that share the longest region's CN. assignCNforRegions(List, int)
     * writes it; it starts at 1.
     */
    private int noOfProbesInPeak2=1;
    /**
     * Virtual diploid fits kept for callers through the get and set pair further down.
     */
    private GaussParams[] virtualDiploid=null;
    private GaussParams[] nonDipSnpFits=null;
    /**
     * When true, assignCNforRegions picks its reference peak by height instead of by CN 2, and
     * getPeak2correction returns the tallest peak's base.
     */
    private boolean isVirtualDiploid=false;
   
    /**
     * Plot data stored and returned through setSnpPlotMap and getSnpPlotMap.
     */
    private HashMap<String, Object> snpPlotMap=null;

    
    /**
     * Uses the existing peaks to assign CNs and returns a matrix of probability estimates.
     * 
     * @param values
     *            - input values for which the CN needs to be assigned.
     * @return A matrix. Each row corresponds to an input value and each column to a CN. The last two columns hold
     *         the index and the value of the most probable CN.
     */
    @Override
    public float[][] assignCNforAutosomes(float[] values) throws Exception{
    	// Builds one gaussian slot per CN from 0 to ceil(max CN) + 1. Missing slots are placed on
    	// the linear slope around CN 2 and weighted by the histogram area the fitted components
    	// leave unexplained; then each value is turned into posterior probabilities over the
    	// slots. getPeakCNs throws unless compute has assigned CNs.
    	float[] oldCN=getPeakCNs();
		// maxCN is the largest peak CN; with a single peak that lone CN is used directly.
		float maxCN = oldCN[0];
		if(oldCN.length > 1)
		maxCN = FinderUtils.max(oldCN);
		List zeroidx = FinderUtils.findIndices(oldCN, 0f, FinderUtils.CompareCondition.Greater);
		// oneii counts the CNs up to and including the last positive one, and the copy keeps
		// those. With CNs [1, 2, 3] the positive indices are [0, 1, 2], so oneii is 3 and the
		// copy holds [1, 2, 3].
		int oneii = (Integer)zeroidx.get(zeroidx.size() - 1) + 1;
		if(oneii == 0)oneii =1;
		float[] oldCN_gt0 = new float[oneii];
		System.arraycopy(oldCN, 0, oldCN_gt0, 0, oldCN_gt0.length);
		// ceil turns the largest CN into an integer slot bound; a largest CN of 2.4 gives 3.
		int maxcnCeil = (int)Math.ceil(maxCN);

    	// Columns 0 to maxcnCeil + 1 hold CN probabilities, and the last two receive the index and
    	// value of the best CN. A largest CN of 3 gives 5 CN columns plus 2, so 7 columns.
    	int nCols = maxcnCeil + 4;
        float resultArr[][] = new float[values.length][nCols];
        // Every cell starts at -1. That value survives for values exactly equal to 0, since the
        // probability loop below leaves them out.
        for (int i = 0; i < resultArr.length; i++) {
            resultArr[i] = new float[nCols];
            for (int j = 0; j < nCols; j++) {
                resultArr[i][j] = -1;
            }
        }
        // constFits1 is indexed by CN, so slot 2 is the CN 2 component; slots with no peak stay
        // null until they are filled below.
        GaussParams[] constFits1 = new GaussParams[maxcnCeil + 2];
		float tCoeff = 0;
		List<Float> cnSigma1 = new ArrayList<Float>();
		List<Float> cnMean1 = new ArrayList<Float>();
		List<Float> cncoeff1 = new ArrayList<Float>();

		// Parallel lists indexed by CN, where a sigma of 0 marks a CN that has no fitted component
		// yet.
		for (int i = 0; i < maxcnCeil + 2; i++) {

			cnMean1.add(0.0f);
			cnSigma1.add(0.0f);
			cncoeff1.add(0.0f);
		}
		// Only the first oneii gaussians are read, and gaussians[kk] is paired with the kk-th peak
		// CN. updatePeaks sorts both the peaks and the gaussians by base, which keeps that
		// pairing.
		for (int kk = 0; kk < oneii; kk++) {
			int icnn = (int) oldCN_gt0[kk];
			// The slots hold copies of the instance's gaussians, so the setCoeff calls further
			// down leave the fitted coefficients in gaussians unchanged.
			constFits1[icnn] = new GaussParams(gaussians[kk].getMean(), gaussians[kk].getSigma(), gaussians[kk].getCoeff());
			tCoeff += gaussians[kk].getCoeff();
			cnSigma1.set(icnn, gaussians[kk].getSigma());
			cnMean1.set(icnn, gaussians[kk].getMean());
			cncoeff1.set(icnn, gaussians[kk].getCoeff());
		}

		// The inner slots drop CN 0 and the top slot. The top slot is one above the largest CN,
		// and the loop above never fills it.
		List<Float> sigmaInner;
		if (cnSigma1.size() > 1) {
			sigmaInner = cnSigma1.subList(1, cnSigma1.size() - 1);
		} else {
			sigmaInner = cnSigma1;
		}

		// indices (shifted by one) of the CNs that have a fitted sigma
		List cnsxzeroIdx = FinderUtils.scalarAddInt(FinderUtils.findIndices(sigmaInner, 0.0f,
				FinderUtils.CompareCondition.NotEqual), 1f);

		// nMean and nSigma keep the extrapolated CN 2 values; nMean is also appended to cnMean1
		// further down when the lists are too short.
		float nMean = 0, nSigma = 0;
		float newslope;
		// Slot 2 is the CN 2 component from which every interpolated CN is measured.
		GaussParams newGaussian3 = constFits1[2];
		// With more than two fitted inner CNs, the slope comes from the means of the first two
		// fitted CNs on the linear scale, relative to the CN 2 mean: twice their difference per
		// CN. CN 1 at -0.9 and CN 2 at 0 give 2 * (1 - 0.536) = 0.93. Otherwise netLRslope is used.
		if (cnsxzeroIdx != null && cnsxzeroIdx.size() > 2) {
			newslope = (float) (2.0 * (Math.pow(2.0, cnMean1.get((Integer) cnsxzeroIdx.get(1)) - cnMean1.get(2))
					- Math.pow(2.0, cnMean1.get((Integer) cnsxzeroIdx.get(0)) - cnMean1.get(2)))
					/ ((Integer) cnsxzeroIdx.get(1) - (Integer) cnsxzeroIdx.get(0)));

			// Without a CN 2 fit, its mean is extrapolated from the lowest fitted CN k as
			// log2(2^mean_k + (3 - k) * slope / 2). With k = 1, mean -1 and slope 0.93 this is
			// log2(0.5 + 0.93) = 0.52. The new component takes its sigma from the CN 0 slot and
			// coefficient 1.
			if (newGaussian3 == null || newGaussian3.getSigma() == 0) {

				// extrapolated mean
				try {
					nMean = FinderUtils.log2(Math.abs(Math.pow(2.0, cnMean1.get((Integer) cnsxzeroIdx.get(0)))
							+ (3 - (Integer) cnsxzeroIdx.get(0)) * newslope / 2.0F));
					nSigma = cnSigma1.get((Integer) cnsxzeroIdx.get(0));
				} catch (Exception e) {

					nMean = cnMean1.get(0);
					nSigma = cnSigma1.get(0);
					System.out.println(" fit lsit  out of range");
				}

				newGaussian3 = new GaussParams(nMean, cnSigma1.get(0), 1.0F);
				constFits1[2] = newGaussian3;
			}
			// Repeats the extrapolation when the component just built still has zero sigma, which
			// happens when the CN 0 slot had no fit.
			if (newGaussian3 == null || newGaussian3.getSigma() == 0) {
				if (cnsxzeroIdx != null && cnsxzeroIdx.size() > 0) {
					// extrapolated mean
					try {
						nMean = FinderUtils.log2(Math.abs(Math.pow(2.0, cnMean1.get((Integer) cnsxzeroIdx.get(0)))
								+ (3 - (Integer) cnsxzeroIdx.get(0)) * newslope / 2.0F));
						nSigma = cnSigma1.get((Integer) cnsxzeroIdx.get(0));
					} catch (Exception e) {

						nMean = cnMean1.get(0);
						nSigma = cnSigma1.get(0);
						System.out.println(" fit is  out of range");
					}
				}
				newGaussian3 = new GaussParams(nMean, cnSigma1.get(0), 1.0F);
				constFits1[2] = newGaussian3;

			}
		}

		else
			{
			// With two or fewer fitted inner CNs there are too few points for a slope, so
			// netLRslope is used and only the CN 2 extrapolation runs.
			newslope = netLRslope;
			if (newGaussian3 == null || newGaussian3.getSigma() == 0) {
				if (cnsxzeroIdx != null && cnsxzeroIdx.size() > 0) {
					// extrapolated mean
					try {
						nMean = FinderUtils.log2(Math.abs(Math.pow(2.0, cnMean1.get((Integer) cnsxzeroIdx.get(0)))
								+ (3 - (Integer) cnsxzeroIdx.get(0)) * newslope / 2.0F));
						nSigma = cnSigma1.get((Integer) cnsxzeroIdx.get(0));
					} catch (Exception e) {

						nMean = cnMean1.get(0);
						nSigma = cnSigma1.get(0);
					}
				}
				newGaussian3 = new GaussParams(nMean, cnSigma1.get(0), 1.0F);
				constFits1[2] = newGaussian3;

			}
		}
		

		// The slope used for the interpolation is stored on peaks, where assignCNforAberrations
		// reads it back through getBestSlope.
		peaks.setBestSlope(newslope);
		// Makes the lists reach index 2 so that the CN 2 mean can be read by the interpolation
		// below.
		if (cnSigma1.size() <= 2) {
			cnSigma1.add(cnSigma1.get(0));
			cnMean1.add(nMean);
		}

		// These copies drop the CN 0 slot, so index i in them maps to CN i + 1; the +1 shift on
		// the next line turns the indices back into CN numbers.
		List<Float> cnMean2 = new ArrayList<Float>();
		List<Float> cnSigma2 = new ArrayList<Float>();
		for (int i = 1; i < cnMean1.size(); i++) {
			cnMean2.add(cnMean1.get(i));
			cnSigma2.add(cnSigma1.get(i));
		}
		List sigmaidx = FinderUtils.scalarAddInt(FinderUtils.findIndices(cnSigma2, 0.0f, FinderUtils.CompareCondition.Equal), 1f);

		/*****
		 * interpolate the missing CNs from the CN 2 gaussian and the slope
		 */
		for (int zerositr = 0; zerositr < sigmaidx.size(); zerositr++) {
			// A missing CN c gets mean log2(|2^mean2 + (c - 2) * slope / 2|). With a CN 2 mean of
			// 0 and slope 0.9, CN 4 lands at log2(1.9) = 0.93 and CN 1 at log2(0.55) = -0.86.
			float meantz = FinderUtils.log2(Math.abs(Math.pow(2.0, newGaussian3.getMean())
					+ ((Integer) sigmaidx.get(zerositr) - 2) * newslope / 2.0F));
			float sigtz = newGaussian3.getSigma();

			try {
				// The interpolated component gets coefficient 0, which marks it for the residual
				// weighting below. When its CN lies past the end of constFits1, the array store
				// throws and the mean and sigma are appended to the lists instead.
				constFits1[(Integer) sigmaidx.get(zerositr)] = new GaussParams(meantz, cnSigma1.get(2), 0);
				cnMean1.set((Integer) sigmaidx.get(zerositr), meantz);
				cnSigma1.set((Integer) sigmaidx.get(zerositr), sigtz);
			} catch (Exception e) {
				cnMean1.add(meantz);
				cnSigma1.add(sigtz);
			}
		}
		
		// A CN 0 without a fit is placed half a slope below CN 1 on the linear scale, floored at
		// 0.125 (log2 of -3). A CN 1 mean of -0.9 gives 0.536 - 0.465 = 0.071, so the floor
		// applies. Its sigma is the larger of twice the CN 1 sigma and 0.3 of the gap between the
		// CN 1 and CN 2 means.
		if (constFits1[0] == null || constFits1[0].getSigma() == 0) {
			float nullmean, nullsigma;
			if (cnSigma1.size() > 2 && constFits1.length > 2 && cnMean1.size() > 2) {
				nullmean = FinderUtils.log2(Math.max(0.125, Math.pow(2.0, cnMean1.get(1)) - newslope / 2.0F));
				nullsigma = (float) Math.max(2.0F * cnSigma1.get(1), 0.3 * (cnMean1.get(2) - cnMean1.get(1)));
			} else {
				nullmean = newGaussian3.getMean();
				nullsigma = newGaussian3.getSigma();
			}
			constFits1[0] = new GaussParams(nullmean, nullsigma, 0);
			cnMean1.set(0, nullmean);
			cnSigma1.set(0, nullsigma);
		}
		List PDFlst = null;
		try {
			// The sorted copy is needed only for the interquartile range; values itself goes to
			// getXYforPdf unsorted.
			int n0 = values.length;
			float nData[] = new float[n0];
			System.arraycopy(values, 0, nData, 0, n0);
			Arrays.sort(nData);
			// IQR / (2 * sqrt(2) * erfinv(0.5)), about IQR / 1.349, is the normal-equivalent
			// sigma. 2 / sigma, clamped to 8..12, is the second argument of getXYforPdf; a sigma
			// of 0.2 gives 10.
			PDFlst = FinderUtils.getXYforPdf(values,
					(int) Math.min(12.0F,
					Math.max(8.0F,
					2.0F / (float) (FinderUtils.calcIQR(nData, 25.0F)
					/ (2.0 * Math.sqrt(2.0) * ErrorFunction.errorFunctionInverse(0.5))))));
		} catch (Exception ex) {
			// PDFlst is assigned only when getXYforPdf returns, so when that call throws the list
			// is still null and control reaches the fallback below.
			if (PDFlst != null && PDFlst.size() != 0) {
				ex.printStackTrace();
				throw ex;
			}
			// In the fallback every cell, including the index and value columns, is set to 2, so
			// each value reads as CN 2.
			for(int i=0;i<resultArr.length;i++){
				for(int j=0;j<resultArr[i].length;j++){
					resultArr[i][j]=2.0f;
				}
			}
			return resultArr;
		}
		float[] modCoeff_XI = (float[]) PDFlst.get(0);
		float[] modCoeff_YI = (float[]) PDFlst.get(1);
		// areabin is the median bin width; it turns summed histogram heights into area.
		float areabin = FinderUtils.calcMedian(FinderUtils.diff(modCoeff_XI, 1));

		List<Float> CoeffH1_Buffer = new ArrayList<Float>();
		// Slots that are still null are filled from the nearest lower slot. Slot 0 was made
		// non-null above, so the walk down always stops. A filled slot holds the same object as
		// its source, so a later setCoeff on either one changes both.
		for (int i = 0; i < constFits1.length; i++) {
			// missing fits are taken from the nearest lower CN
			int ires = i;
			while (constFits1[ires] == null)
				ires = ires - 1;
			constFits1[i] = constFits1[ires];
			float newNU = constFits1[i].getMean();
			float newSD = constFits1[i].getSigma();
			// Coefficients collected by CN: fitted ones keep their value and interpolated ones are
			// 0.
			CoeffH1_Buffer.add(constFits1[i].getCoeff());
			
			for (int kki = 0; kki < modCoeff_YI.length; kki++) {
				// Removes each fit's curve, with its own sigma and scaled by its coefficient, from
				// the histogram. This leaves a residual for the CNs without a coefficient.
				modCoeff_YI[kki] -= constFits1[i].getCoeff()
							* (float) Gaussian.normpdf(modCoeff_XI[kki], newNU, newSD);
			}
		}

		// weights of the CNs without a fitted coefficient come from the residual area
		List zeroCoeffs = FinderUtils.findIndices(CoeffH1_Buffer, 0.0f, FinderUtils.CompareCondition.Equal);
		// Each CN with a zero coefficient takes the span of bins between the midpoints to its
		// neighbours. With means -1 and 0 for CN 1 and CN 2, the span of CN 2 starts at the first
		// bin above -0.5.
		for (int i = 0; i < zeroCoeffs.size(); i++) {
			int icn = (Integer) zeroCoeffs.get(i);
			int lo;
			// CN 0 has no lower neighbour, so its span starts at bin 1.
			if (icn == 0) {
				lo = 1;
			} else {
				lo = FinderUtils.findIndexFirst(modCoeff_XI,
						0.5F * (constFits1[icn - 1].getMean() + constFits1[icn].getMean()),
						FinderUtils.CompareCondition.Greater);
			}
			// With no bin above the lower midpoint the span is empty, so the CN gets no residual
			// weight.
			if (lo == -1) {
				lo = modCoeff_XI.length;
			}
			int hi;
			// The top CN's span runs to the last bin.
			if (icn == constFits1.length - 1) {
				hi = modCoeff_XI.length - 1;
			} else {
				List below = FinderUtils.findIndices(modCoeff_XI,
						0.5F * (constFits1[icn + 1].getMean() + constFits1[icn].getMean()),
						FinderUtils.CompareCondition.Lesser);
				if (below.size() > 0) {
					hi = (Integer) below.get(below.size() - 1);
				} else {
					// When no bin lies below the upper midpoint, the span shrinks to the single
					// bin lo.
					hi = lo;
				}
			}
			float[] residual = new float[hi - lo + 1];
			System.arraycopy(modCoeff_YI, lo, residual, 0, residual.length);
			// The absolute residual area over the span becomes the CN's raw weight.
			CoeffH1_Buffer.set(icn, Math.abs(areabin * FinderUtils.sum(residual)));
		}
		// All weights are divided by their total so they sum to 1; raw weights 0.6, 1.0 and 0.4
		// become 0.3, 0.5 and 0.2.
		float coeffSum = FinderUtils.sum(CoeffH1_Buffer);
		for (int i = 0; i < CoeffH1_Buffer.size(); i++) {
			Float c = CoeffH1_Buffer.get(i);
			if (c == null) {
				c = 0.0f;
			}
			CoeffH1_Buffer.set(i, c / coeffSum);
		}

		// CoeffH1 is the mixture density at each value without CN 0, and totalCoeffH1 adds the CN
		// 0 term; totalCoeffH1 is the denominator of the posteriors.
		float[] CoeffH1 = new float[values.length];
		float[] totalCoeffH1 = new float[values.length];
		float newN0 = CoeffH1_Buffer.get(0);
		float newN = constFits1[0].getMean();
		float newSig = constFits1[0].getSigma();
		// The loop starts at CN 1; the CN 0 term is added separately below with its normalised
		// weight newN0.
		for (int i = 1; i < constFits1.length; i++) {
			float mu = constFits1[i].getMean();
			float sig = constFits1[i].getSigma();
			constFits1[i].setCoeff(CoeffH1_Buffer.get(i));
			for (int kki = 0; kki < CoeffH1.length; kki++) {
				// A zero sigma is replaced by 1 so that normpdf gets a usable width.
				if (sig == 0)
					sig = 1;
				CoeffH1[kki] = (float) (CoeffH1[kki] + constFits1[i].getCoeff()
							* Gaussian.normpdf(values[kki], mu, sig));
			}
		}
		for (int i = 0; i < CoeffH1.length; i++) {
			if (newSig == 0)
				newSig = 1;

			totalCoeffH1[i] = (float) (CoeffH1[i] + newN0 * Gaussian.normpdf(values[i], newN, newSig));
		}

		// Values exactly equal to 0 are left out, so their rows keep the initial -1 unless a later
		// branch writes them.
		List finiteprobs = FinderUtils.findIndices(values, 0.0f, FinderUtils.CompareCondition.NotEqual);

		for (int kk = 0; kk < finiteprobs.size(); kk++) {
			int ken = (Integer) finiteprobs.get(kk);

			for (int i = 0; i < constFits1.length; i++) {
				float newNU = constFits1[i].getMean();
				float newsigMA = constFits1[i].getSigma();
				float pi = constFits1[i].getCoeff();
				// Column i gets pi_i * N(value; mean_i, sigma_i) divided by the total density,
				// which is the posterior of CN i.
				resultArr[ken][i] = (float) (pi * Gaussian.normpdf(values[ken], newNU, newsigMA)) / totalCoeffH1[ken];

			}

		}
		// The threshold is one over the count of nonzero values; 10000 such values give 0.0001.
		float minCNlimit = 1f / finiteprobs.size();

		// Values whose density without CN 0 falls below that threshold are poorly explained by the
		// mixture, so their rows are rebuilt from the CN means instead.
		List Inulls = FinderUtils.findIndices(CoeffH1, minCNlimit, FinderUtils.CompareCondition.Lesser);
		boolean hasNull = false;
		if (Inulls.size() > 0)
			hasNull = true;
		if (hasNull) {
			/*****
			 * values poorly explained by the fits are assigned by interpolation between the CN means
			 */
			for (int i = 0; i < Inulls.size(); i++) {
				// The CN columns of those rows are cleared first. The two trailing columns are not
				// touched here; assignTopCNtoProbes overwrites them.
				float[] zeros = new float[constFits1.length];
				System.arraycopy(zeros, 0, resultArr[(Integer) Inulls.get(i)], 0, zeros.length);
			}
			// Poorly explained values below the CN 1 mean become CN 0 with probability 1.
			List InullVals = FinderUtils.getValueAtIndices(Inulls, FinderUtils.findIndices(FinderUtils
					.getValueAtIndices(values, Inulls), constFits1[1].getMean(), FinderUtils.CompareCondition.Lesser));
			for (int ii = 0; ii < InullVals.size(); ii++) {
				float[] nulldat = new float[constFits1.length];
				nulldat[0] = 1f;
				System.arraycopy(nulldat, 0, resultArr[(Integer) InullVals.get(ii)], 0, nulldat.length);
			}

			// Values between two adjacent CN means split their weight linearly. With means -1 and
			// 0, a value of -0.25 gives 0.25 to the lower CN and 0.75 to the upper one.
			for (int ii = 0; ii < cnMean1.size() - 1; ii++) {
				List intermProbs = FinderUtils.getValueAtIndices(Inulls, FinderUtils.findIndices(FinderUtils
						.getValueAtIndices(values, Inulls), cnMean1.get(ii), FinderUtils.CompareCondition.GreaterEqualTo,
						cnMean1.get(ii + 1), FinderUtils.CompareCondition.Lesser, FinderUtils.JoinCondition.AND));
				for (int ki = 0; ki < intermProbs.size(); ki++) {
					int knull = (Integer) intermProbs.get(ki);
					resultArr[knull][ii] = Math.abs((cnMean1.get(ii + 1) - values[knull])
							/ (cnMean1.get(ii + 1) - cnMean1.get(ii)));
					resultArr[knull][ii + 1] = Math.abs((cnMean1.get(ii) - values[knull])
							/ (cnMean1.get(ii + 1) - cnMean1.get(ii)));
				}
			}
			// Poorly explained values at or above the top mean go wholly to the top CN column.
			List InullVals2 = FinderUtils.getValueAtIndices(Inulls, FinderUtils.findIndices(FinderUtils
					.getValueAtIndices(values, Inulls), cnMean1.get(cnMean1.size() - 1),
					FinderUtils.CompareCondition.GreaterEqualTo));
			for (int ii = 0; ii < InullVals2.size(); ii++) {
				resultArr[(Integer) InullVals2.get(ii)][maxcnCeil + 1] = 1f;
			}

		}
		// Counts non-null slots. After the fill loop above every slot is non-null, so this equals
		// the slot count and exceeds 2 whenever the largest CN is at least 1.
		int llim = 0;
		for (int i = 0; i < constFits1.length; i++) {
			if (constFits1[i] != null)
				llim++;
		}
		if (llim > 2) {
			// For well explained values above the midpoint of the CN 1 and CN 2 means, CN 0 is
			// ruled out and the remaining CN columns are rescaled to sum to 1. A row whose
			// remaining sum is 0 is set to all zeros.
			List containedLevels = FinderUtils.findIndices(CoeffH1, minCNlimit, FinderUtils.CompareCondition.GreaterEqualTo);
			if (containedLevels != null && containedLevels.size() > 0) {
				/*****
				 * values above the midpoint of CN 1 and CN 2 cannot be CN 0
				 */
				List normalValues = FinderUtils.getValueAtIndices(containedLevels, FinderUtils.findIndices(FinderUtils
						.getValueAtIndices(values, containedLevels), 0.5F * (cnMean1.get(1) + cnMean1.get(2)),
						FinderUtils.CompareCondition.Greater));
				for (int ii = 0; ii < normalValues.size(); ii++) {
					int knORM = (Integer) normalValues.get(ii);
					resultArr[knORM][0] = 0f;
					float rowsum = 0;
					for (int k = 1; k < maxcnCeil + 2; k++) {
						rowsum += resultArr[knORM][k];

					}
					for (int k = 1; k < maxcnCeil + 2; k++) {
						if (rowsum != 0)
							resultArr[knORM][k] = resultArr[knORM][k] / rowsum;
						else
							resultArr[knORM][k] = 0;
					}

				}

			}

		}

		// Writes the best CN index and its probability into the last two columns of each row.
		assignTopCNtoProbes(resultArr);
		return resultArr;

    }

    /**
     * Pseudo-autosomal values use the same mixture as autosomes.
     */
    @Override
    public float[][] assignCNforPsuedoAutosomals(float[] values)
			throws Exception {
		return assignCNforAutosomes(values);
	}

    /**
     * Aberration values are assigned with the autosomal mixture.
     */
    @Override
    public float[][] assignCNforAberrations(float[] values, float[] psi) throws Exception {
		return assignCNforAutosomes(values);
	}
	private boolean hyperdiploidy;
	private boolean ishyperploidCloneAdjusted =false;

    /**
     * Assigns each region a CN from its recentred mean by fitting a line of linear-scale peak
     * means against CN, capped at 10 and then 6. When the rounded CN is not a known peak CN, it
     * adds a mixture level for it and takes the expected CN under the extended mixture. Levels
     * added for one region stay in muS, sigS, coeffS and cnS for all later regions. An exception
     * in one region is printed and the loop moves on; regions are changed in place and the same
     * list is returned.
     */
    @Override
    public List<Interval> assignCNforAberrations(List<Interval> regions, int reference) throws Exception {
    	try {
			// SNP_RESET_CN, default false, forces regions to CN 2 below.
			boolean resetAberrantCN = SNPConfig.getProperty("SNP_RESET_CN", false);
			float bestSlope = peaks.getBestSlope();
			float b = peaks.getIntercept();
			// CN_2 records each processed region's value in order. index2 advances only for
			// processed regions, so after a skipped region its positions no longer match region
			// indices.
			float[] CN_2 = new float[regions.size()];
			boolean isSlopePositive = bestSlope > 0.0;
			int index2 = 0;
			List<Float> muS = new ArrayList<Float>();
			List<Float> sigS = new ArrayList<Float>();
			List<Float> coeffS = new ArrayList<Float>();
			List<Float> cnS = new ArrayList<Float>();
			// Working copies of the fitted mixture, which grow as regions add levels.
			for (int i = 0; i < gaussians.length; i++) {
				muS.add(gaussians[i].getMean());
				sigS.add(gaussians[i].getSigma());
				coeffS.add(gaussians[i].getCoeff());
				cnS.add(peaks.getCN().get(i));

			}
			int basecn2Index = FinderUtils.findIndexFirst(peaks.getCN(), 2.0F,
					FinderUtils.CompareCondition.Equal);
			// Peaks with CN 0 are left out of the line fits.
			List operMapToCN = FinderUtils.findIndices(peaks.getCN(), 0f, FinderUtils.CompareCondition.NotEqual);
			List uniqueCNs = FinderUtils.getValueAtIndices(peaks.getCN(), operMapToCN);
			List uniquexPeaks = FinderUtils.getValueAtIndices(peaks.getBase(), operMapToCN);

			for (int i = 0; i < regions.size(); i++) {
				try{
					Interval rgn = regions.get(i);
					
					// Regions whose cn is -1, NaN, infinite or negative are skipped and keep their
					// cn.
					if (rgn.cn == -1 || Float.isInfinite(rgn.cn) || Float.isNaN(rgn.cn) || rgn.cn < 0) {
						continue;
					}
				// Regions with cn -1 were already skipped, so when the flag is set the first test
				// holds for every remaining region and sets it to 2.
				if (resetAberrantCN) {
					if (rgn.cn != -1) {

						rgn.cn = 2;
						CN_2[index2] = 2;
						index2++;
						continue;
					}
					if (rgn.recentermean == 0) {
						CN_2[index2] = 2;
						rgn.cn = 2;
						index2++;
						continue;
					}
					if (!rgn.isAberrant) {
						CN_2[index2] = 2;
						rgn.cn = 2;
						index2++;
						continue;
					}
				}

				// Regions where endInd - begInd is at most 3, that is at most four probes, are set
				// to CN 2.
				if (rgn.endInd - rgn.begInd <= 3) {
					CN_2[index2] = 2;
					rgn.cn = 2;
					index2++;
				} else {
				if (isSlopePositive) {
					// Default line: linear ratio 1 at CN 2 with slope netLRslope, used when fewer
					// than two positive CNs exist.
					float d = netLRslope;
					List nonZeroPosition = FinderUtils.findIndices(uniqueCNs, 0f, FinderUtils.CompareCondition.NotEqual);
					List positiveCNs = FinderUtils.getValueAtIndices(uniqueCNs, nonZeroPosition);
					List positiveMeans = FinderUtils.getValueAtIndices(uniquexPeaks, nonZeroPosition);

					float[] b2 = new float[] { 1.0f, d };
					// With three or more positive CNs, a robust regression of 2^mean against CN /
					// 2 - 1 gives the intercept b2[0] and the slope b2[1]. Both lists are sorted
					// separately before the fit.
					if (positiveCNs.size() > 2) {
						List nonnullcns = FinderUtils.scalarSubtract(FinderUtils
								.scalarMultiply(positiveCNs, Float.valueOf(0.5f)), Float.valueOf(1.0f));
						List nonzeromeans = FinderUtils.pow(2.0f, positiveMeans);
						Collections.sort(nonnullcns);
						Collections.sort(nonzeromeans);
						float[] p1 = CGHUtil.arrayListToFloatArray(nonnullcns);
						float[] m1 = CGHUtil.arrayListToFloatArray(nonzeromeans);
						RobustRegression af1 = new RobustRegression();
						try {
							af1.doRegression(p1, m1, 0.1f, 3, 4.685f, 1);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						float[] p11 = af1.getParameters();
						b2[0] = p11[0];
						b2[1] = p11[1];

					} else if (positiveCNs.size() > 1) {
						// With two positive CNs, the slope is twice the linear-scale gap per CN
						// step and the intercept is the linear mean of the CN 2 peak. Without a CN
						// 2 peak, get(0) throws and the catch skips the region.
						b2[1] = (float) (2.0 * (Math.pow(2.0, (Float) positiveMeans.get(1))
								- Math.pow(2.0, (Float) positiveMeans.get(0)))
								/ ((Float) positiveCNs.get(1) - (Float) positiveCNs.get(0)));
						b2[0] = (float) Math.pow(2.0, (Float) FinderUtils.getValueAtIndices(positiveMeans,
								FinderUtils.findIndices(positiveCNs, 2f, FinderUtils.CompareCondition.Equal)).get(0));
					}
					// Inverting the line gives CN0 = 2 * (2^recentermean - b0) / b1 + 2. With b0 =
					// 1, b1 = 0.93 and recentermean 0.585 (linear 1.5), CN0 = 2 * 0.5 / 0.93 + 2 =
					// 3.08. mean is log2 of the line at CN0, which equals recentermean.
					float CN0 = 2.0f * ((float) Math.pow(2.0, rgn.recentermean) - b2[0]) / b2[1] + 2.0f;
					float mean = FinderUtils.log2(b2[1] * (CN0 / 2.0f - 1.0f) + b2[0]);
					// Estimates above 10 are set to 10 with no further checks.
					if (CN0 > 10.0) {
						CN_2[index2] = 10;
						rgn.cn = 10;
						index2++;
						continue;
					}
					// The region's own point joins the peak points, and the line is fitted again
					// when there are enough points.
					positiveCNs.add(CN0);
					positiveMeans.add((float) Math.pow(2.0, rgn.recentermean));

					if (positiveCNs.size() > 2) {
						// adjust slope again
						List nonnullcns = FinderUtils.scalarSubtract(FinderUtils
								.scalarMultiply(positiveCNs, Float.valueOf(0.5f)), Float.valueOf(1.0f));
						List nonzeromeans = FinderUtils.pow(2.0f, positiveMeans);
						Collections.sort(nonnullcns);
						Collections.sort(nonzeromeans);
						float[] p1 = CGHUtil.arrayListToFloatArray(nonnullcns);
						float[] m1 = CGHUtil.arrayListToFloatArray(nonzeromeans);
						RobustRegression af1 = new RobustRegression();
						af1.doRegression(p1, m1, 0.1f, 3, 4.685f, 1);
						float[] p11 = af1.getParameters();
						b2[0] = p11[0];
						b2[1] = p11[1];
						CN0 = 2.0f * ((float) Math.pow(2.0, rgn.recentermean) - b2[0]) / b2[1] + 2.0f;
						mean = FinderUtils.log2(b2[1] * (CN0 / 2.0f - 1.0f) + b2[0]);
					}

					// After the refit, estimates above 6 are set to 6.
					if (CN0 > 6.0f) {
						CN_2[index2] = 6;
						rgn.cn = 6;
						index2++;
						continue;
					}
					// When the rounded estimate matches an existing peak CN, the region takes that
					// CN directly, while CN_2 keeps the unrounded estimate.
					List cnIdxs = FinderUtils.findIndices(peaks.getCN(), (float) Math.round(CN0),
							FinderUtils.CompareCondition.Equal);

					// The new level defaults to the CN 2 sigma and a weight equal to the region's
					// share of all probes; 500 probes out of 50000 give 0.01.
					float sig = sigS.get(basecn2Index);
					float wt = (float) Math.abs(rgn.endInd - rgn.begInd + 1) / totalProbes;
					if (cnIdxs != null && !cnIdxs.isEmpty()) {
						CN_2[index2] = CN0;
						rgn.cn = peaks.getCN().get((Integer) cnIdxs.get(0));
						index2++;
						continue;
					}
					// If a peak with the CN one below exists, the new level borrows its sigma and
					// weight.
					List newCNlevels = FinderUtils.findIndices(cnS, (float) (Math.round(CN0) - 1),
							FinderUtils.CompareCondition.Equal);
					if (newCNlevels != null && !newCNlevels.isEmpty()) {
						sig = sigS.get((Integer) newCNlevels.get(0));
						wt = coeffS.get((Integer) newCNlevels.get(0));
					}

					// Starting estimate from the region's raw mean and the peaks' slope and
					// intercept, floored at -0.5; the expected CN below replaces it.
					float recentermean = Math.max(2.0f * ((float) Math.pow(2.0, rgn.mean) - b) / bestSlope + 2.0f, -0.5f);

					// The CN of the appended level is limited to 3.
					if (Math.round(CN0) > 3.0) {
						CN0 = 3f;
					}

					/*****
					 * add the new level to the mixture and take the expected CN
					 */
					muS.add(mean);
					sigS.add(sig);
					coeffS.add(wt);
					cnS.add((float) Math.round(CN0));

					// pnofneg is the mixture density at the region's recentred mean, and taus
					// holds each level's normalised posterior weight.
					float pnofneg = 0;
					float wt_1 = 0;
					float wgh = FinderUtils.sum(coeffS);
					for (int igBB = 0; igBB < muS.size(); igBB++) {
						pnofneg += (float) (coeffS.get(igBB) / wgh * Gaussian.normpdf(rgn.recentermean,
								muS.get(igBB), sigS.get(igBB)));
					}
					float[] taus = new float[muS.size()];
					for (int igBB = 0; igBB < taus.length; igBB++) {
						taus[igBB] = (float) (coeffS.get(igBB) / wgh * Gaussian
								.normpdf(rgn.recentermean, muS.get(igBB),
										sigS.get(igBB)))
								/ pnofneg;
					}
					// The expected CN is the posterior-weighted mean of the level CNs. If the
					// weights do not sum to 1 within 0.001, the rounded estimate is used instead.
					if ((Math.round(muS.size())) > 1) {
						float cn = 0;
						for (int ikk = 0; ikk < muS.size(); ikk++) {
							float wti = taus[ikk];
							cn += cnS.get(ikk) * wti;
							wt_1 += wti;
						}
						if (Math.abs(wt_1 - 1.0) < 0.001) {
							recentermean = Math.max(Math.abs(cn) / Math.abs(wt_1), 0.0f);
							if (recentermean > 3.5) {
								objLogger.debug("bummer");
							}
						} else {
							recentermean = Math.round(CN0);
						}
					}

					// The region's CN is the rounded expected value.
					CN_2[index2] = Math.round(recentermean);
					rgn.cn = Math.round(recentermean);
					// contains compares boxed floats by exact equality, so this test depends on
					// exact float values.
					if (!uniqueCNs.contains(recentermean) && uniquexPeaks.contains(mean)) {
						uniqueCNs.add((float) Math.round(recentermean));
						uniquexPeaks.add(mean);
					}
					index2++;

				} else {
					// A slope that is not positive leaves every remaining region at CN 2.
					CN_2[index2] = 2;
					rgn.cn=CN_2[index2];
					index2++;
				}
				if(rgn.cn<0)
				{
					objLogger.debug(rgn.cn);
				}
				}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return regions;
    	
	}

    /**
     * Gives each region a CN by nearest CN mean, then refines it to an expected CN under a mixture
     * whose sigmas widen for short regions. Regions the mixture explains poorly are set by
     * interpolation between CN means or, outside that range, by the linear slope. Regions are
     * changed in place and returned; any exception is printed and the list is returned as it
     * stands.
     */
    @Override
    public List<Interval> assignCNforRegions(List<Interval> regions, int reference) throws Exception {
    	try {
			SNPConfig.getProperty("SNP_RESET_CN", false);
			// bestSlope = 2 - 2^(1 - netLRslope); a netLRslope of 0.9356 gives 2 - 1.046 = 0.954.
			float bestSlope = (float) (2.0 - Math.pow(2.0, 1.0F - netLRslope));
			List cnx = peaks.getCN();
			GaussParams[] gs = FinderUtils.makeCopy(gaussians);
			// PSI = min(100, floor((dlrs / 0.025)^2)) is the probe count at or above which a
			// region's sigma is not widened; dlrs 0.2 gives 64 and dlrs 0.3 gives 100.
			float PSI = Math.min(100, (int) Math.floor(dlrs / 0.025 * (dlrs / 0.025)));
			// Slots cover CN 1 to oneii, with oneii at most 10; a largest peak CN of 4 gives 5
			// slots.
			int oneii = Math.min(10, FinderUtils.Max(cnx).intValue() + 1);
			// Only peaks whose CN is below oneii feed the slots.
			List oneix = FinderUtils.findIndices(cnx, (float) oneii, FinderUtils.CompareCondition.Lesser);
			List subcnx = FinderUtils.getValueAtIndices(cnx, oneix);
			List gausl = FinderUtils.getValueAtIndices(gs, oneix);
			// Slot k holds CN k + 1; a placeholder with sigma 0 marks a CN that no peak fills.
			GaussParams[] gaussSubset = new GaussParams[oneii];
			for (int fi = 0; fi < gaussSubset.length; fi++) {
				gaussSubset[fi] = new GaussParams(0,0,0);
			}
			float logMec_n0 = 0;
			float sigMAHat0 = 0;
			float f0 = 0;
			float[] fcn = new float[oneii];
			// mapindex is the first peak with this CN, so repeated CNs all map to that peak. CN 0
			// peaks are skipped because they have no slot.
			for (float cnm : (List<Float>) subcnx) {
				int cni = (int) cnm;
				int mapindex = (Integer) FinderUtils.findIndices(subcnx, cnm, FinderUtils.CompareCondition.Equal)
						.get(0);
				if (cni < 1.0f) continue;
				gaussSubset[cni - 1] = (GaussParams) gausl.get(mapindex);
				// In virtual diploid mode the reference starts as the first peak and is replaced
				// by any later peak taller than the first; the last such peak wins.
				if(isVirtualDiploid){
					/*****
					 * use the first peak, or a later peak that is higher than the first one
					 */
					if (mapindex == 0) {
					logMec_n0 = ((GaussParams) gausl.get(mapindex)).getMean();
					sigMAHat0 = ((GaussParams) gausl.get(mapindex)).getSigma();
					f0 = ((GaussParams) gausl.get(mapindex)).getCoeff();
					} 
					if (mapindex > 0 && peaks.getHeights().get(mapindex) > peaks.getHeights().get(0)) {
						logMec_n0 = ((GaussParams) gausl.get(mapindex)).getMean();
						sigMAHat0 = ((GaussParams) gausl.get(mapindex)).getSigma();
						f0 = ((GaussParams) gausl.get(mapindex)).getCoeff();
					}
				}
				// Otherwise the CN 2 peak is the reference for placing missing CNs and for f0.
				if(!isVirtualDiploid){
				if (cnm == 2) {
					logMec_n0 = ((GaussParams) gausl.get(mapindex)).getMean();
					sigMAHat0 = ((GaussParams) gausl.get(mapindex)).getSigma();
					f0 = ((GaussParams) gausl.get(mapindex)).getCoeff();
				}
				}
				// Fitted weight of each CN. Missing CNs stay 0 and are weighted by probe counts
				// below.
				fcn[cni - 1] = ((GaussParams) gausl.get(mapindex)).getCoeff();
			}
			// A missing slot fi is placed at log2(2^ref + bestSlope / 2 * (fi - 1)), that is (CN -
			// 2) slope halves from the reference. With ref 0 and slope 0.954, slot 3 (CN 4) gets
			// log2(1.954) = 0.97. In virtual diploid mode with bestPloidy 3 the offset is fi - 2,
			// which puts the reference at CN 3.
			for (int fi = 0; fi < gaussSubset.length; fi++) {
				if (gaussSubset[fi].getSigma() == 0) {
					float nullmean = 0;
					if(isVirtualDiploid && bestPloidy==3) {
						nullmean = FinderUtils.log2(Math.pow(2.0, logMec_n0) + bestSlope / 2.0f * (fi - 2));
					}else{						
				     nullmean = FinderUtils.log2(Math.pow(2.0, logMec_n0) + bestSlope / 2.0f * (fi - 1));
					}
					gaussSubset[fi] = new GaussParams(nullmean, sigMAHat0, 0);
				}
			}
			float[] donor_CN0 = new float[regions.size()];
			Interval chr = regions.get(0);
			// chr starts as the first region with a length bar of 1, since endInd - endInd + 1 is
			// 1. The loop then keeps the first region that reaches each new greatest length.
			int maxlen = chr.endInd - chr.endInd + 1;
			for (int i = 0; i < donor_CN0.length; i++) {
				Interval rgn = regions.get(i);
				int len = rgn.endInd - rgn.begInd + 1;
				if (!Float.isNaN(rgn.recentermean) && !Float.isInfinite(rgn.recentermean)) {
					// nearest CN mean
					float res[] = new float[oneii];
					for (int j = 0; j < oneii; j++) {
						res[j] = Math.abs(rgn.recentermean - gaussSubset[j].getMean());
					}
					// Nearest slot by absolute distance, taking the first index at the minimum
					// distance.
					int cnIndex = FinderUtils.findIndices(res, FinderUtils.min(res, true),
							FinderUtils.CompareCondition.Equal).get(0);

					donor_CN0[i] = cnIndex + 1.0f;
					rgn.cn = cnIndex + 1;
				} else {
					// Regions with a NaN or infinite mean get -1.
					donor_CN0[i] = -1;
					rgn.cn = -1;
				}
				if (len > maxlen) {
					chr = rgn;
					maxlen = len;
				}
			}

			/*****
			 * probe count of the regions with the CN of the longest region
			 */
			List testAutical = FinderUtils.findIndices(donor_CN0, chr.cn, FinderUtils.CompareCondition.Equal);
			float nprobes2 = 0;
			for (Integer pnk : (List<Integer>) testAutical) {
				Interval rgn2 = regions.get(pnk);
				nprobes2 += (float) (rgn2.endInd - rgn2.begInd + 1);
			}
			setNumberOfProbesInPeak2((int) nprobes2);

			// A CN with no fitted weight but with regions gets f0 * its probes / nprobes2; f0 of
			// 0.6 with 500 probes against 5000 gives 0.06.
			for (int w = 0; w < oneii; w++) {
				if (fcn[w] == 0.0) {
					List si = FinderUtils.findIndices(donor_CN0, w + 1, FinderUtils.CompareCondition.Equal);
					if (si != null && si.size() != 0) {
						float nprobes_3 = 0;
						for (Integer pnk : (List<Integer>) si) {
							Interval rgn2 = regions.get(pnk);
							nprobes_3 += (float) (rgn2.endInd - rgn2.begInd + 1);
						}
						fcn[w] = f0 * nprobes_3 / nprobes2;
					}
				}
			}
			float j = FinderUtils.sum(fcn);
			// The weights are divided by their sum only when at least one of them is 1 or more.
			testAutical = FinderUtils.findIndices(fcn, 1.0f, FinderUtils.CompareCondition.GreaterEqualTo);
			if (testAutical != null && testAutical.size() > 0) {
				fcn = FinderUtils.scalarDivide(fcn, j);
			}
			
			
			for (int w = 0; w < gaussSubset.length; w++) {
				gaussSubset[w].setCoeff(fcn[w]);
			}

			// For each region, CoeffH1 is the mixture density at its recentred mean, and
			// tempCoeffH1 holds each slot's unnormalised responsibility.
			float[] CoeffH1 = new float[regions.size()];
			float[][] tempCoeffH1 = new float[CoeffH1.length][oneii];
			
			for (int i = 0; i < CoeffH1.length; i++) {
				tempCoeffH1[i] = new float[oneii];
				Interval rgn = regions.get(i);
				int len = rgn.endInd - rgn.begInd + 1;
				// Eta_n = sqrt(PSI / min(PSI, len)) widens each sigma for regions shorter than PSI
				// probes. PSI 64 with 16 probes gives 2, and 64 probes or more give 1; a length of
				// 0 keeps 1.
				float Eta_n = 1.0f;
				if (len != 0) {
					Eta_n = (float) Math.sqrt(PSI / Math.min(PSI, len));
				}
				float coeffSum0 = FinderUtils.sum(fcn);
				for (int kk = 0; kk < oneii; kk++) {
					CoeffH1[i] += fcn[kk] / coeffSum0 * (float) Gaussian.normpdf(rgn.recentermean, gaussSubset[kk]
							.getMean(), gaussSubset[kk].getSigma());
				}
				// The density is floored at 1 / nprobes2 so the divisions below stay bounded.
				if (CoeffH1[i] < 1.0f / nprobes2) {
					CoeffH1[i] = 1.0f / nprobes2;
				}
				float EZ1 = 0, EZ1_n = 0;
				for (int kk = 0; kk < oneii; kk++) {
					// Responsibilities use the widened sigma but are divided by the density at the
					// plain sigma, so they need not sum to 1; dividing EZ1_n by EZ1 normalises
					// them.
					tempCoeffH1[i][kk] = fcn[kk] / coeffSum0 * (float) (Gaussian.normpdf(rgn.recentermean,
							gaussSubset[kk].getMean(), Eta_n * gaussSubset[kk].getSigma()) / CoeffH1[i]);
					EZ1_n += tempCoeffH1[i][kk] * (kk + 1);
					EZ1 += tempCoeffH1[i][kk];

				}
				// Expected CN = sum (k + 1) * t_k / sum t_k, so weights of 0.75 on CN 2 and 0.25
				// on CN 3 give 2.25. A zero or NaN total gives -1, which the next check turns into
				// NaN.
				float expectedCN;
				if (EZ1 != 0 && ! Float.isNaN(EZ1)) {
					expectedCN = EZ1_n / EZ1;
				} else expectedCN = -1;
				rgn.cn = expectedCN;
				if (Float.isNaN(expectedCN) || expectedCN < 0)
					rgn.cn = Float.NaN;
				regions.set(i, rgn);
			}
			SNPUtil.findExpectationValue(tempCoeffH1, CGHUtil.arrayListToFloatArray(subcnx));
			// Regions with a density below 3 / nprobes2 are reset: inside the range of slot means
			// by linear-scale interpolation, outside it by the slope line.
			List PSIBFFH = FinderUtils.findIndices(CoeffH1, 3.0f / nprobes2, FinderUtils.CompareCondition.Lesser);
			for (Integer PSIBHi: (List<Integer>)PSIBFFH) {
				Interval regS = regions.get(PSIBHi);
				float mui1i = regS.recentermean;
				if (!Float.isNaN(mui1i) && !Float.isInfinite(mui1i)) {
					float klB;
					if (!(mui1i > gaussSubset[gaussSubset.length - 1].getMean()) && !(mui1i < gaussSubset[0].getMean())) {
						// interpolate between the neighbouring CN means
						int Jrm = 0;
						// Jrm stops at the first slot whose mean is not below the value, and klB =
						// Jrm + the value's fraction of the linear gap from slot Jrm - 1. With
						// means -1, 0 and 0.585 for CN 1 to 3 and a value of 0.32, Jrm is 2 and
						// klB = 2 + (1.248 - 1) / (1.5 - 1) = 2.50. A value equal to the first
						// mean gives 2.
						while (gaussSubset[Jrm].getMean() < mui1i ) {
							Jrm = Jrm + 1;
							if(Jrm > gaussSubset.length-1) break;
						}
						if (Jrm > 0)
						klB = (float) Jrm + (float) ((Math.pow(2.0, mui1i)- Math.pow(2.0, gaussSubset[Jrm-1].getMean()))/(
								Math.pow(2.0,gaussSubset[Jrm].getMean())-Math.pow(2.0, gaussSubset[Jrm-1].getMean())));
						else klB=2;
					} else {
						// Outside the slot range, klB = max(0, 2 * (2^value - 1) / bestSlope + 2).
						// A value of 1.5 with slope 0.954 gives 2 * 1.83 / 0.954 + 2 = 5.83.
						klB = Math.max(0.0f, (float) (2.0 * ((Math.pow(2.0, mui1i) - 1.0) / bestSlope) + 2.0));
					}
					regS.cn = klB;
					if (Float.isNaN(klB) || klB < 0) {
						System.out.println("NaN"+PSIBHi);
						regS.cn = Float.NaN;
					}
					regions.set(PSIBHi, regS);
					continue;
				}
				// A poorly explained region with a NaN or infinite mean is set to CN 2 on the same
				// object.
				regS.cn = 2.0f;
			}
			return regions;
		} catch (Exception ex) {
			ex.printStackTrace();
			return regions;
		}
	}
    
    /**
     * Variant for named chromosomes. Only regions not named chrX or chrY are assigned, using the
     * slope and dlr passed in with CN 2 as the reference. Sex chromosome regions follow the
     * autosomal ones in the result with their cn unchanged, so the order differs from the input.
     * On any exception the input list is returned.
     */
    public List<Interval> assignCNforRegions(List<Interval> regions, float slope, String[] RegNames, float dlr) throws Exception {	
    	List<Interval> autical= new ArrayList<Interval>();
    	try {
			SNPConfig.getProperty("SNP_RESET_CN", false);
			List cnx = peaks.getCN();
			GaussParams[] gs = FinderUtils.makeCopy(gaussians);
			// Same length scale as PSI in the two-argument form, computed from dlr.
			float PSIBP = Math.min(100, (int) Math.floor(dlr / 0.025 * (dlr / 0.025)));
			int oneii = Math.min(10, FinderUtils.Max(cnx).intValue() + 1);
			List oneix = FinderUtils.findIndices(cnx, (float) oneii, FinderUtils.CompareCondition.Lesser);
			List subcnx = FinderUtils.getValueAtIndices(cnx, oneix);
			List gausl = FinderUtils.getValueAtIndices(gs, oneix);
			GaussParams[] gaussSubset = new GaussParams[oneii];
			for (int fi = 0; fi < gaussSubset.length; fi++) {
				gaussSubset[fi] = new GaussParams(0,0,0);
			}
			float logMec_n0 = 0;
			float sigMAHat0 = 0;
			float f0 = 0;
			float[] fcn = new float[oneii];
			for (float cnm : (List<Float>) subcnx) {
				int cni = (int) cnm;
				int mapindex = (Integer) FinderUtils.findIndices(subcnx, cnm, FinderUtils.CompareCondition.Equal)
						.get(0);
				if (cni < 1.0f) continue;
				gaussSubset[cni - 1] = (GaussParams) gausl.get(mapindex);
				if (cnm == 2) {
					logMec_n0 = ((GaussParams) gausl.get(mapindex)).getMean();
					sigMAHat0 = ((GaussParams) gausl.get(mapindex)).getSigma();
					f0 = ((GaussParams) gausl.get(mapindex)).getCoeff();
				}
				fcn[cni - 1] = ((GaussParams) gausl.get(mapindex)).getCoeff();
			}
			for (int fi = 0; fi < gaussSubset.length; fi++) {
				if (gaussSubset[fi].getSigma() == 0) {
					// Missing CNs are placed (CN - 2) halves of the given slope from the CN 2
					// mean.
					float nullmean = FinderUtils.log2(Math.pow(2.0, logMec_n0) + slope / 2.0f * (fi - 1));
					gaussSubset[fi] = new GaussParams(nullmean, sigMAHat0, 0);
				}
			}
			// split the regions into autosomal and sex chromosome regions
			List<Interval> autosomal = new ArrayList<Interval>();
			List<Interval> sexRegions = new ArrayList<Interval>();
			// RegNames is indexed by each region's chr field, and the names are compared ignoring
			// case.
			for (Interval rgn : regions) {
				if (!RegNames[rgn.chr].equalsIgnoreCase("chrX") && !RegNames[rgn.chr].equalsIgnoreCase("chrY")) {
					autosomal.add(rgn);
					continue;
				}
				sexRegions.add(rgn);
			}
			float[] donor_CN0 = new float[autosomal.size()];
			// With no autosomal regions this get throws, and the catch returns the input list.
			Interval chr = autosomal.get(0);
			int maxlen = chr.endInd - chr.endInd + 1;
			for (int i = 0; i < donor_CN0.length; i++) {
				Interval rgn = autosomal.get(i);
				int len = rgn.endInd - rgn.begInd + 1;
				if (!Float.isNaN(rgn.recentermean) && !Float.isInfinite(rgn.recentermean)) {
					// nearest CN mean
					float res[] = new float[oneii];
					for (int j = 0; j < oneii; j++) {
						res[j] = Math.abs(rgn.recentermean - gaussSubset[j].getMean());
					}
					int cnIndex = FinderUtils.findIndices(res, FinderUtils.min(res, true),
							FinderUtils.CompareCondition.Equal).get(0);

					donor_CN0[i] = cnIndex + 1.0f;
					rgn.cn = cnIndex + 1;
				} else {
					donor_CN0[i] = -1;
					rgn.cn = -1;
				}
				if (len > maxlen) {
					chr = rgn;
					maxlen = len;
				}
			}
			
			
			// The probe count is taken over regions with CN 2, unless the longest region's name is
			// chrX, in which case its CN is used.
			float cnCHRX = 2;
			if (RegNames[chr.chr].equalsIgnoreCase("chrX")) cnCHRX = chr.cn;

			List testAutical = FinderUtils.findIndices(donor_CN0, cnCHRX, FinderUtils.CompareCondition.Equal);
			float nprobes2 = 0;
			for (Integer pnk : (List<Integer>) testAutical) {
				Interval rgn2 = autosomal.get(pnk);
				nprobes2 += (float) (rgn2.endInd - rgn2.begInd + 1);
			}

			for (int w = 0; w < oneii; w++) {
				if (fcn[w] == 0.0) {
					List si = FinderUtils.findIndices(donor_CN0, w + 1, FinderUtils.CompareCondition.Equal);
					if (si != null && si.size() != 0) {
						float nprobes_3 = 0;
						for (Integer pnk : (List<Integer>) si) {
							Interval rgn2 = autosomal.get(pnk);
							nprobes_3 += (float) (rgn2.endInd - rgn2.begInd + 1);
						}
						fcn[w] = f0 * nprobes_3 / nprobes2;
						System.out.println(fcn[w]);
					}
				}
			}
			float j = FinderUtils.sum(fcn);
			testAutical = FinderUtils.findIndices(fcn, 1.0f, FinderUtils.CompareCondition.GreaterEqualTo);
			if (testAutical != null && testAutical.size() > 0) {
				fcn = FinderUtils.scalarDivide(fcn, j);
			}
			for (int w = 0; w < gaussSubset.length; w++) {
				gaussSubset[w].setCoeff(fcn[w]);
			}

			float[] CoeffH1 = new float[autosomal.size()];
			float[][] tempCoeffH1 = new float[CoeffH1.length][oneii];
			
			
			for (int i = 0; i < CoeffH1.length; i++) {
				tempCoeffH1[i] = new float[oneii];
				Interval rgn = autosomal.get(i);
				int len = rgn.endInd - rgn.begInd + 1;
				float Eta_n = 1.0f;
				if (len != 0) {
					Eta_n = (float) Math.sqrt(PSIBP / Math.min(PSIBP, len));
				}
				float coeffSum0 = FinderUtils.sum(fcn);
				for (int kk = 0; kk < oneii; kk++) {
					CoeffH1[i] += fcn[kk] / coeffSum0 * (float) Gaussian.normpdf(rgn.recentermean, gaussSubset[kk]
							.getMean(), gaussSubset[kk].getSigma());
				}
				if (CoeffH1[i] < 1.0f / nprobes2) {
					CoeffH1[i] = 1.0f / nprobes2;
				}
				float EZ1 = 0, EZ1_n = 0;
				for (int kk = 0; kk < oneii; kk++) {
					tempCoeffH1[i][kk] = fcn[kk] / coeffSum0 * (float) (Gaussian.normpdf(rgn.recentermean,
							gaussSubset[kk].getMean(), Eta_n * gaussSubset[kk].getSigma()) / CoeffH1[i]);
					EZ1_n += tempCoeffH1[i][kk] * (kk + 1);
					EZ1 += tempCoeffH1[i][kk];

				}
				float expectedCN;
				if (EZ1 != 0 && ! Float.isNaN(EZ1)) {
					expectedCN = EZ1_n / EZ1;
				} else expectedCN = -1;
				rgn.cn = expectedCN;
				// Unlike the two-argument form, a -1 or NaN expected CN is kept as it is here.
				if (Float.isNaN(expectedCN)) 
					System.out.println("NaN");
				autosomal.set(i, rgn);
			}
			SNPUtil.findExpectationValue(tempCoeffH1, CGHUtil.arrayListToFloatArray(subcnx));

			List PSIBFFH = FinderUtils.findIndices(CoeffH1, 3.0f / nprobes2, FinderUtils.CompareCondition.Lesser);
			for (Integer PSIBHi: (List<Integer>)PSIBFFH) {
				Interval regS = autosomal.get(PSIBHi);
				float mui1i = regS.recentermean;
				if (!Float.isNaN(mui1i) && !Float.isInfinite(mui1i)) {
					float klB;
					if (!(mui1i > gaussSubset[gaussSubset.length - 1].getMean()) && !(mui1i < gaussSubset[0].getMean())) {
						// interpolate between the neighbouring CN means
						int Jrm = 0;
						while (gaussSubset[Jrm].getMean() < mui1i ) {
							Jrm = Jrm + 1;
							if(Jrm > gaussSubset.length-1) break;
						}
						if (Jrm > 0)
						klB = (float) Jrm + (float) ((Math.pow(2.0, mui1i)- Math.pow(2.0, gaussSubset[Jrm-1].getMean()))/(
								Math.pow(2.0,gaussSubset[Jrm].getMean())-Math.pow(2.0, gaussSubset[Jrm-1].getMean())));
						else klB=2;
					} else {
						// Outside the slot range the line uses the slope argument rather than a
						// derived slope.
						klB = Math.max(0.0f, (float) (2.0 * ((Math.pow(2.0, mui1i) - 1.0) / slope) + 2.0));
					}
					regS.cn = klB;
					autosomal.set(PSIBHi, regS);
					continue;
				}
				regS.cn = 2.0f;
			}
			// Autosomal regions come first, then sex chromosome regions, each group in input
			// order.
			autical.addAll(autosomal);
			autical.addAll(sexRegions);
			return autical;
		} catch (Exception ex) {
			ex.printStackTrace();
			return regions;
		}
	}

	/**
	 * Takes the largest cell of each row, including the two trailing columns, and the first index
	 * that holds it. A row still all -1 gets index 0 and value -1.
	 */
	private void assignTopCNtoProbes(float[][] resultArr) {
		for (int i = 0; i < resultArr.length; i++) {
			float[] row = resultArr[i];
			float maxVal = FinderUtils.max(row);
			List maxIndices = FinderUtils.findIndices(row, maxVal, FinderUtils.CompareCondition.Equal);
			int index = (Integer) maxIndices.get(0);
			// The best value goes into the last column and its index into the one before it.
			resultArr[i][resultArr[i].length - 1] = maxVal;
			resultArr[i][resultArr[i].length - 2] = index;
		}
	}

	@Override
	public float getCloneFraction() {
        return cloneFrac;
    }

	@Override
    public boolean arePeaksAssignedCN() {
        return arePeaksAssignedCN;
    }

    /**
     * @param values
     * @param step
     * @param window
     * @throws java.lang.Exception
     */
    private void ComputeForAutosomes(float[] values, int step, int window) throws Exception {
        // The histogram is built only on the first call per instance; later calls keep the earlier
        // histogram and peaks even when the values differ.
        if (!isComputed) {
            int n = values.length;
            float[] valuesCopy = new float[n];
            System.arraycopy(values, 0, valuesCopy, 0, n);
            Arrays.sort(valuesCopy);

            // Same bin rule as in assignCNforAutosomes: 2 divided by the IQR-based sigma, clamped
            // to 8..12.
            List PDFlst = FinderUtils.getXYforPdf(values,
                    (int) Math.min(12.0F,
                    Math.max(8.0F,
                    2.0F / (float) (FinderUtils.calcIQR(valuesCopy, 25.0F)
                    / (2.0 * Math.sqrt(2.0) * ErrorFunction.errorFunctionInverse(0.5))))));
            xpeaks = (float[]) PDFlst.get(0);
            ypeaks = (float[]) PDFlst.get(1);

            float areabin = FinderUtils.calcMedian(FinderUtils.diff(xpeaks, 1));

            // Heights are divided by sum * bin width so the histogram has unit area; a sum of 50
            // with bin width 0.02 is already 1 and stays unchanged. An area of 0 skips the
            // division.
            float totalArea = FinderUtils.sum(ypeaks) * areabin;
            if (totalArea != 0)
                ypeaks = FinderUtils.scalarDivide(ypeaks, totalArea);
            // The noise level of the normalised heights and the step size set the peak finder's
            // sensitivity, and window is passed to Find.
            float noise = FinderUtils.noise(ypeaks);
            PeakFinder peakFinder = new PeakFinder(xpeaks, ypeaks, true, noise,  step);
            peaks = peakFinder.Find(window);
            // ypeaks takes the finder's y array after the search, and later steps read heights
            // from it.
            ypeaks = peakFinder.getY();
            isComputed = true;
        }
    }
    
    @Override
    public float[] getPeakCNs() throws Exception {
        // Reads the CNs on the current peaks object, which later steps may have replaced.
        if (arePeaksAssignedCN) {
            return CGHUtil.arrayListToFloatArray(peaks.getCN());
        } else {
            throw new Exception("CNs not computed");
        }
    }

    @Override
    public float[] getxPeaks() throws Exception {
        if (isComputed) {
            return xpeaks;
        } else {
            throw new Exception("peaks not computed");
        }
    }

    public void setxPeaks(float[] xPeaks) throws Exception {
        // The new positions must match ypeaks in length; otherwise an exception is thrown and
        // xpeaks is unchanged.
        if (xPeaks.length == ypeaks.length) {
            xpeaks = xPeaks;
        } else {
            throw new Exception("invalid length for xpeaks");
        }

    }

    @Override
    public float[] getyPeaks() throws Exception {
        if (isComputed) {
            return ypeaks;
        } else {
            throw new Exception("peaks not computed");
        }
    }

    /**
     * @param cloneLimit
     * @return the CN of each peak
     */
	private float[] assignCNtoPeaks(float cloneLimit) throws Exception {
		// Labels the tallest peak CN 2 and the others by their distance from it, and picks a slope
		// from a CN 1 peak or a strong peak to the right. It then relabels all peaks from that
		// slope, checks hyperdiploid patterns, refines with perturb, may insert a peak, and hands
		// the labels to updatePeaks for fitting.
		objLogger.debug("Clonelimit:"+cloneLimit);
		float newslope = defaultSlope;
		// Log-ratio bounds of a subclonal step. With slope 0.9356 and cloneLimit 0.5,
		// minCNLoglimit = log2(0.766) = -0.385 and maxCNLimit = log2(1.234) = 0.303, so
		// rangeCNLimit is 0.688.
		float minCNLoglimit = FinderUtils.log2((2.0f - newslope * cloneLimit) / 2.0f);
		float maxCNLimit = FinderUtils.log2((2.0f + newslope * cloneLimit) / 2.0f);
		float rangeCNLimit = maxCNLimit - minCNLoglimit;
		// Peaks at or below 2% of the tallest height do not set the slope.
		float concentrateFactor = 0.02f;
		List xpeak = peaks.getIndices();
		// Heights are read from ypeaks at the peak indices and written back, so they match the
		// current histogram.
		List yPeak = FinderUtils.getValueAtIndices(ypeaks, xpeak);
		peaks.setHeights(yPeak);
		int indexOfHighest = peaks.getIndexOfHighest();
		int mAXImumcountindex = (Integer) xpeak.get(indexOfHighest);
		// Only the first pass records the tallest peak's base as peak2correction.
		if (!isShifted) {
			peak2correction = peaks.getBaseForIndex(indexOfHighest);
			isShifted = true;
		}else{
			peak2correction=0;
		}
		// Position of the tallest peak in the peak list.
		int xMAXIMumcountindex = (Integer) FinderUtils.findIndices(xpeak,
				((Integer) xpeak.get(indexOfHighest)).intValue(), FinderUtils.CompareCondition.Equal).get(0);

		float[] allCNs = new float[xpeak.size()];
		/*****
		 * the highest peak is taken as CN 2; peaks to its left are classified by their distance to it
		 */
		allCNs[indexOfHighest] = 2.0f;
		// Peaks left of the tallest are labelled by offset: more than 1 below it is CN 0, below
		// minCNLoglimit is CN 1, otherwise CN 2. With the bounds above, offsets of -1.2, -0.6 and
		// -0.2 give 0, 1 and 2.
		for (int p = 0; p < indexOfHighest; p++) {
			float xdat_P = xpeaks[(Integer) xpeak.get(p)];
			if ((xdat_P - xpeaks[mAXImumcountindex]) < -1.0f) allCNs[p] = 0;
			else
				if ((xdat_P - xpeaks[mAXImumcountindex]) < minCNLoglimit) {
					allCNs[p] = 1;
					if((xdat_P - xpeaks[mAXImumcountindex]) > rangeCNLimit) allCNs[p]=0;
				} else
					allCNs[p] = 2.0f;
		}

		// CN 0 is looked for only when no CN 1 peak exists.
		boolean hasOne = false;

		boolean hasZero = false;
		for (int kji = 0; kji < allCNs.length; kji++) {
			if (allCNs[kji] == 1.0f) {
				hasOne = true;
				break;
			}
		}
		if (!hasOne) {
			for (int kji = 0; kji < indexOfHighest; kji++) {
				if (allCNs[kji] == 0.0f) {
					hasZero = true;
					break;
				}
			}
		}

		List yPeaksInit = peaks.getHeights();
		List cnOne = new ArrayList();
		List obPOne = new ArrayList();
		List candidatesFromLeft = new ArrayList();
		List indicesOFCandidates = new ArrayList();
		List outliersMax = new ArrayList();
		boolean rightOfGeneGaussian= false;
		// Collects the heights of CN 1 peaks, a CN 0 peak only when it is the first peak, and
		// right-side peaks beyond maxCNLimit taller than 2% of the tallest. A right-side peak past
		// rangeCNLimit also sets rightOfGeneGaussian.
		for (int zii = 0; zii < allCNs.length; zii++) {
			if (allCNs[zii] == 1.0f) {
				cnOne.add(yPeaksInit.get(zii));
				obPOne.add(xpeak.get(zii));
			}
			if (allCNs[zii] == 0.0f && zii == 0) {
				candidatesFromLeft.add(yPeaksInit.get(zii));
				indicesOFCandidates.add(xpeak.get(zii));
			}

			int xax = (Integer) xpeak.get(zii);
			int axx = (Integer) FinderUtils.findIndices(xpeak, xax, FinderUtils.CompareCondition.Equal).get(0);
			if ((xpeaks[xax] - xpeaks[mAXImumcountindex]) > maxCNLimit
					&& (Float) yPeaksInit.get(axx) > concentrateFactor * (Float) yPeaksInit.get(xMAXIMumcountindex)) {
				outliersMax.add(xax);
				if((xpeaks[xax] - xpeaks[mAXImumcountindex])>rangeCNLimit)
					rightOfGeneGaussian = true;
			}
		}
		float thirdsize = 0;
		int indexOfOutLierPeak = 0;
		// The tallest CN 1 peak is found by its height value, so the first peak with that height
		// is used.
		if (hasOne) {
			thirdsize = FinderUtils.max_Float(cnOne);
			indexOfOutLierPeak = (Integer) FinderUtils.findIndices(yPeaksInit, thirdsize, FinderUtils.CompareCondition.Equal).get(0);
			allCNs[indexOfOutLierPeak] = 1;
		}else if (hasZero)
		{
			thirdsize = FinderUtils.max_Float(candidatesFromLeft);
			allCNs[(Integer) FinderUtils.findIndices(yPeaksInit, thirdsize, FinderUtils.CompareCondition.Equal).get(0)] = 0;
		}

		// A CN 1 peak above 2% height sets slope = 2 * (2^x2 - 2^x1); x2 = 0 and x1 = -0.6 give 2
		// * (1 - 0.66) = 0.68.
		if (hasOne && (thirdsize > concentrateFactor * (Float) yPeaksInit.get(xMAXIMumcountindex))) {
			newslope = (float) (2.0 * (Math.pow(2.0, xpeaks[mAXImumcountindex]) - Math.pow(2.0, xpeaks[(Integer) xpeak
					.get(indexOfOutLierPeak)])));
		} else if (outliersMax.size() != 0) {
			int p = (Integer) outliersMax.get(0);
			int indexOfLocal = (Integer) FinderUtils.findIndices(xpeak, p, FinderUtils.CompareCondition.Equal).get(0);
			double xDifference2max = Math.pow(2.0, xpeaks[p]) - Math.pow(2.0, xpeaks[mAXImumcountindex]);
			System.out.println(xDifference2max + "  " + allCNs[indexOfLocal]);
			allCNs[indexOfLocal] = (float) Math.ceil(2.0 * (1.0 + xDifference2max));
			if(!rightOfGeneGaussian){
				newslope = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) xpeak.get(indexOfLocal)]) - Math.pow(2.0,
						xpeaks[(Integer) xpeak.get(indexOfHighest)]));
			}else
				newslope = (float) (Math.pow(2.0, xpeaks[(Integer) xpeak.get(indexOfLocal)]) - Math.pow(2.0,
						xpeaks[(Integer) xpeak.get(indexOfHighest)]));
		}
		// A slope in [0.1, 1] relabels every peak as round(2 * (1 + (2^x - 2^x2) / slope)); slope
		// 0.68 and x = -0.6 give round(2 * 0.5) = 1.
		if(newslope<=1f && newslope>=0.1){
			for(int i=0;i<allCNs.length;i++){
				allCNs[i] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) xpeak.get(i)])
						- Math.pow(2.0, xpeaks[(Integer) xpeak.get(indexOfHighest)])) / newslope));
			}
		}
		float[] thirdCNs;
		// With a positive slope and several peaks, the peaks right of the tallest are relabelled
		// from the slope before the hyperdiploid checks.
		if (newslope > 0f && allCNs.length > 1) {
			/*****
			 * reassign CNs for the peaks above the maximum peak
			 */
			for (int mkl = indexOfHighest + 1; mkl < allCNs.length; mkl++) {
				int p = (Integer) xpeak.get(mkl);
				allCNs[mkl] = Math.round(2.0 * (1.0 + (Math.pow(2.0, xpeaks[p]) - Math.pow(2.0,
						xpeaks[mAXImumcountindex])) / newslope));
			}
			hyperdiploidy = false;
			// Hyperdiploid patterns are two peaks whose second CN is twice the first, or three
			// peaks [a, 2a, at least 2a + 2]. The three-peak case is halved, so [2, 4, 6] becomes
			// [1, 2, 3]. A failed three-peak test falls through to default and clears the flag.
			switch (allCNs.length) {
			case 0:
				break;
			case 1:
				if (allCNs[0] == 4.0) {
					hyperdiploidy = true;
					rightOfGeneGaussian = true;
					allCNs[0] = 2.0f;
				}
				break;
			case 2:
				if (allCNs[1] / allCNs[0] == 2.0f) {
					hyperdiploidy = true;
				}
				break;
			case 3:
				if (allCNs[1] / allCNs[0] == 2.0f && allCNs[2] - allCNs[1] >= 2.0f) {
					hyperdiploidy = true;
					allCNs = FinderUtils.scalarDivide(allCNs, 2.0f);
					setIshyperploidCloneAdjusted(true);
					break;
				}
			default:
				hyperdiploidy = false;
				break;
			}
			thirdCNs = perturb( allCNs, newslope, xMAXIMumcountindex,
					 mAXImumcountindex,rightOfGeneGaussian,cloneLimit);
			
		} else if (newslope > 0) {
			List outliers = new ArrayList();
			for (int lp = 0; lp < xpeak.size(); lp++) {
				outliers.add(lp);
			}
			hyperdiploidy = false;
			switch (allCNs.length) {
			case 0:
				break;
			case 1:
				if (allCNs[0] == 4.0) {
					hyperdiploidy = true;
					rightOfGeneGaussian = true;
					allCNs[0] = 2.0f;
				}
				break;
			case 2:
				if (allCNs[1] / allCNs[0] == 2.0f) {
					hyperdiploidy = true;
				}
				break;
			case 3:
				if (allCNs[1] / allCNs[0] == 2.0f && allCNs[2] - allCNs[1] >= 2.0f) {
					hyperdiploidy = true;
					allCNs = FinderUtils.scalarDivide(allCNs, 2.0f);
					setIshyperploidCloneAdjusted(true);
					break;
				}
			default:
				hyperdiploidy = false;
				break;
			}
			thirdCNs = perturb(
                    allCNs, newslope, xMAXIMumcountindex,  mAXImumcountindex,rightOfGeneGaussian,cloneLimit);
		}
		else{
			// When the slope is not positive, the tallest peak labelled 2 becomes the reference
			// for perturb; if no peak is labelled 2, get(0) throws.
			List xpeakmaxheight1 = new ArrayList();
			List zidxs = new ArrayList();
			List zidxs1 = FinderUtils.findIndices(allCNs, 2f, FinderUtils.CompareCondition.Equal);
			for (int kl = 0; kl < zidxs1.size(); kl++) {
				zidxs.add(zidxs1.get(kl));
				xpeakmaxheight1.add(xpeak.get((Integer) zidxs1.get(kl)));
			}
			System.out.println(mAXImumcountindex);
			int peakzidxs = (Integer) zidxs1.get(0);
			peakzidxs = (Integer) xpeakmaxheight1.get(0);
			int zidxMAx = (Integer) FinderUtils.findIndices(yPeaksInit,FinderUtils.max_Float(FinderUtils.getValueAtIndices(yPeaksInit, zidxs1)), FinderUtils.CompareCondition.Equal).get(0);
			int xIndexM = (Integer) xpeak.get(zidxMAx);
			hyperdiploidy = false;
			switch (allCNs.length) {
			case 0:
				break;
			case 1:
				if (allCNs[0] == 4.0) {
					hyperdiploidy = true;
					rightOfGeneGaussian = true;
					allCNs[0] = 2.0f;
				}
				break;
			case 2:
				// In this branch a two-peak doubling is halved too, and the three-peak test needs
				// a gap of exactly 2.
				if (allCNs[1] / allCNs[0] == 2.0f) {
					hyperdiploidy = true;
					allCNs = FinderUtils.scalarDivide(allCNs, 2.0f);
				}
				break;
			case 3:
				if (allCNs[1] / allCNs[0] == 2.0f && allCNs[2] - allCNs[1] == 2.0f) {
					hyperdiploidy = true;
					allCNs = FinderUtils.scalarDivide(allCNs, 2.0f);
					break;
				}
			default:
				hyperdiploidy = false;
				break;
			}
			thirdCNs = perturb(allCNs, newslope, xIndexM,zidxMAx,rightOfGeneGaussian,cloneLimit);
		}
		// The chosen slope is stored on the peaks before any insertion or fit.
		peaks.setBestSlope(newslope);

		// maximumCN is the first peak's CN, floored at 0.
		float maximumCN = Math.max(0.0f, thirdCNs[0]);
		List pkHEights = peaks.getHeights();
		float maxHeight = FinderUtils.max_Float(pkHEights);
		List pkIndices = peaks.getIndices();
		int hglAbsMax = peaks.getIndexOfHighest();
		List pkbases = peaks.getBase();

		// a skipped CN between the first two peaks is inserted as a new peak
		if(skippedCN && maximumCN < 2.0f) {

			List zeroIdx = FinderUtils.findIndices(thirdCNs, 2f, FinderUtils.CompareCondition.Equal);
			if (zeroIdx.size() > 0) {
				float zeroPos = (Integer) zeroIdx.get(0);
			}
			// When perturb returned three CNs for two peaks, a middle peak is inserted. m_1 is the
			// base gap per CN, so bases -0.5 and 0.5 with CNs 1 and 3 give 0.5. The first bin
			// position and the first height at or above m_1 become the new peak.
			if ((thirdCNs.length == 3) && (pkIndices.size() == 2)) {
				float m_1 = ((Float) pkbases.get(1) - (Float) pkbases.get(0)) / (thirdCNs[2] - thirdCNs[0]);
				List pkXIdxs = FinderUtils.find(xpeaks, m_1, FinderUtils.CompareCondition.GreaterEqualTo);
				List pkYIdxs = FinderUtils.find(ypeaks, m_1, FinderUtils.CompareCondition.GreaterEqualTo);
				float pkBL = 0, pkVal = 0;
				if (pkXIdxs.size() > 0)
					pkBL = (Float) pkXIdxs.get(0);
				if (pkYIdxs.size() > 0)
					pkVal = (Float) pkYIdxs.get(0);

				int maxBL = FinderUtils.findIndexFirst(xpeaks, pkBL, FinderUtils.CompareCondition.Equal);
				List bLCopy = new ArrayList();
				List yCopy = new ArrayList();
				List WidthCopy = new ArrayList();
				List xPCopy = new ArrayList();
				List xP = peaks.getWidth();

				bLCopy.add(pkbases.get(0));
				bLCopy.add(pkBL);
				bLCopy.add(pkbases.get(1));
				yCopy.add(pkHEights.get(0));
				yCopy.add(pkVal);
				yCopy.add(pkHEights.get(1));
				// the width of the new peak is taken from the first peak
				WidthCopy.add(xP.get(0));
				WidthCopy.add(xP.get(0));
				WidthCopy.add(xP.get(1));
				xPCopy.add(pkIndices.get(0));
				xPCopy.add(maxBL);
				xPCopy.add(pkIndices.get(1));
				// The inserted peak's position becomes peak2correction.
				peak2correction = pkBL;
				Peaks newPeaks=new Peaks(xPCopy, yCopy, bLCopy);

				newPeaks.setWidths(WidthCopy);
				newPeaks.setCN(thirdCNs);
				newPeaks.setBestSlope(newslope);
				CombinedPeaks finalPeakCopy=new CombinedPeaks(newPeaks);
				finalPeakCopy.setCN(thirdCNs);
				// peaks is replaced, and the height and index lists are read again from the new
				// object.
				peaks =finalPeakCopy;
				pkHEights = peaks.getHeights();
				pkIndices = peaks.getIndices();
			}
		}

		int peak2 = (Integer) pkIndices.get(hglAbsMax);
		int absPeak2 = (Integer) FinderUtils.findIndices(pkIndices, peak2, FinderUtils.CompareCondition.Equal).get(0);

		/*****
		 * the second peak higher than 0.6 of the maximum limits the range for the homozygous peaks
		 */
		List goodHeightIdx = FinderUtils.findIndices(pkHEights, 0.6f * maxHeight, FinderUtils.CompareCondition.Greater);
		int gHeightIdx = (Integer) goodHeightIdx.get(0);
		if (goodHeightIdx.size() > 1)
			gHeightIdx = (Integer) goodHeightIdx.get(1);
		// Peaks up to that bound that are taller than 0.2 of the maximum supply their CNs, and the
		// last unique one becomes homozygousCN. Heights 0.3, 1 and 0.5 with CNs 1, 2 and 3 are
		// bounded at index 1 and keep CNs 1 and 2.
		List first = pkHEights.subList(0, gHeightIdx + 1);
		List hmozygousregions = new ArrayList();
		List minPeak = FinderUtils.findIndices(first, 0.2f * maxHeight, FinderUtils.CompareCondition.Greater);
		if (!minPeak.isEmpty()) {
			hmozygousregions = FinderUtils.getValueAtIndices(thirdCNs, minPeak);
		}
		float homozygousCN = 0;

		if (!hmozygousregions.isEmpty()) {
			List hMCN = FinderUtils.unique(hmozygousregions);
			homozygousCN = (Float) hMCN.get(0);
			if (hMCN.size() > 1)
				homozygousCN = (Float) hMCN.get(hMCN.size() - 1);
		}
		
		// cnLimit caps the CNs considered below: with homozygousCN 2, a bound CN of 2 and
		// maximumCN 1, it is min(2, 2, 3) = 2.
		int cnLimit;
		if (homozygousCN < 0) {
			cnLimit = Math.max((int) Math.max(thirdCNs[gHeightIdx], homozygousCN), 2 + (int) maximumCN);
		}else{
			cnLimit = Math.min((int) Math.min(thirdCNs[gHeightIdx], homozygousCN), (int) (2.0f + maximumCN));
		}
		// cn0Pos holds the CNs at or below cnLimit; the loop then writes a fitted slope into each
		// of its slots.
		List cn0Pos = FinderUtils.find(thirdCNs, cnLimit, FinderUtils.CompareCondition.LesserEqualTo);

		cn0Pos = FinderUtils.find(thirdCNs, cnLimit, FinderUtils.CompareCondition.LesserEqualTo);

		float[] cnEach = thirdCNs;
        for (int kJKOl = 0; kJKOl < cn0Pos.size(); kJKOl++) {
        	float gj = thirdCNs[kJKOl];
        	float valgj = xpeaks[(Integer) pkIndices.get(kJKOl)];
        	// xaxis recentres the CNs so that peak kJKOl maps to 0; with that peak at CN 1, CN 3
        	// maps to (3 + 1) / 2 - 1 = 1.
        	float[] xaxis = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(FinderUtils.scalarSubtract(thirdCNs, gj - 2.0f), 2.0f), 1.0f);
        	List peakVals = FinderUtils.getValueAtIndices(xpeaks, peaks.getIndices());
        	// More CNs than peak positions means perturb added a CN, so a peak is inserted before
        	// the first one at the tallest bin between minlimit and the first base. The inserted
        	// peak takes thirdCNs[0], and each older peak keeps the CN at its own old index.
        	if(peakVals.size()< xaxis.length){
        		// add a peak below the first one at the highest point in the homozygous range
	        	float newMinimum = peaks.getBase().get(0);
        		
        		float minlimit = FinderUtils.log2((2.0 - newslope * cloneLimit) / 2.0);
        		float maxlimit = FinderUtils.log2((1.0 + newslope * cloneLimit) / 2.0);
        		List rangeLimit = FinderUtils.findIndices(xpeaks, newMinimum, FinderUtils.CompareCondition.Lesser, minlimit,
        				FinderUtils.CompareCondition.GreaterEqualTo, FinderUtils.JoinCondition.AND);
        		float[] homeozygous = FinderUtils.getfloatArrayAtIndices(ypeaks, rangeLimit);
        		float[] xpoints = FinderUtils.getfloatArrayAtIndices(xpeaks, rangeLimit);
        		float yMax = FinderUtils.max(homeozygous);
        		int yMaxIndex = FinderUtils.findIndexFirst(ypeaks, yMax, FinderUtils.CompareCondition.GreaterEqualTo);
        		float newMean = xpeaks[yMaxIndex];

        		peakVals.add(0,newMean);
        		List xPeakCopy = new ArrayList();
        		List yPeakCopy = new ArrayList();
        		List Widths = new ArrayList();
        		List bases=new ArrayList();
        		List cns=new ArrayList();
        		for (int kk=0; kk<thirdCNs.length; kk++) {
        			if (kk==0) {
        				cns.add(thirdCNs[kk]);       				
        				xPeakCopy.add(yMaxIndex);
                		yPeakCopy.add(yMax);
                		Widths.add(peaks.getWidth().get(0));
                		bases.add(newMean);
        			}
        			else {
        				cns.add(thirdCNs[kk-1]);
        				xPeakCopy.add(peaks.getIndices().get(kk-1));
                		yPeakCopy.add(peaks.getHeights().get(kk-1));
                		Widths.add(peaks.getWidth().get(kk-1));
                		bases.add(peaks.getBase().get(kk-1));
        			}

        		}

        		Peaks peaks1=new Peaks(xPeakCopy, yPeakCopy, bases, Widths);
        		peaks1.setCN(cns);
        		
        		peaks = new CombinedPeaks(peaks1);
        		
	        	}
        	// Linear-scale offsets of every peak from peak kJKOl. With more than one point the
        	// robust regression's slope parameter is stored, otherwise netLRslope.
        	float[] newxpeaks = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(FinderUtils.floatArrayListToArray(peakVals), valgj));
        	if(xaxis.length >1){
	    		RobustRegression af1 = new RobustRegression();
	    		af1.doRegression(xaxis, newxpeaks, 0.1f, 3, 4.685f, 1);
	    		cn0Pos.set(kJKOl, af1.getParameters()[1]);
        	}else
        		cn0Pos.set(kJKOl, netLRslope);
        }
		objLogger.debug("updating peaks");
		// updatePeaks gets the current index list twice plus the labels; it fits the gaussians and
		// returns the final CNs.
		return updatePeaks(hglAbsMax, peaks.getIndices(), peaks.getIndices(),
				cnEach);

	}

	/**
	 * Simpler labelling pass with the same CN 0, 1 and 2 thresholds and slope choice as
	 * assignCNtoPeaks. It has no rangeCNLimit test, no CN 0 fallback, no hyperdiploid checks and
	 * no peak insertion inside the slope loop, and it always calls perturb with isHyperploid
	 * false.
	 */
	private float[] oldassignCNtoPeaks(  float cloneLimit) throws Exception {
		objLogger.debug("Clonelimit:"+cloneLimit);
		float newslope = defaultSlope;
		float minCNLoglimit = FinderUtils.log2((2.0f - newslope * cloneLimit) / 2.0f);
		float maxCNLimit = FinderUtils.log2((2.0f + newslope * cloneLimit) / 2.0f);
		float concentrateFactor = 0.02f;
		List xpeak = peaks.getIndices();
		List yPeak = FinderUtils.getValueAtIndices(ypeaks, xpeak);
		peaks.setHeights(yPeak);
		int indexOfHighest = peaks.getIndexOfHighest();
		int mAXImumcountindex = (Integer) xpeak.get(indexOfHighest);
		if (!isShifted) {
			peak2correction = peaks.getBaseForIndex(indexOfHighest);
			isShifted = true;
		}else{
			peak2correction=0;
		}
		int xMAXIMumcountindex = (Integer) FinderUtils.findIndices(xpeak,
				((Integer) xpeak.get(indexOfHighest)).intValue(), FinderUtils.CompareCondition.Equal).get(0);

		float[] allCNs = new float[xpeak.size()];
		allCNs[indexOfHighest] = 2.0f;
		for (int p = 0; p < indexOfHighest; p++) {
			float xdat_P = xpeaks[(Integer) xpeak.get(p)];
			if ((xdat_P - xpeaks[mAXImumcountindex]) < -1.0f) allCNs[p] = 0;
			else
				if ((xdat_P - xpeaks[mAXImumcountindex]) < minCNLoglimit) {
					allCNs[p] = 1;
				} else
					allCNs[p] = 2.0f;
		}

		boolean hasOne = false;
		int oneIndex = 0;
		for (int kji = 0; kji < allCNs.length; kji++) {
			if (allCNs[kji] == 1.0f) {
				hasOne = true;
				oneIndex = kji;
				break;
			}
		}
		List yPeaksInit = peaks.getHeights();
		List cnOne = new ArrayList();
		List obPOne = new ArrayList();
		List outliersMax = new ArrayList();
		for (int zii = 0; zii < allCNs.length; zii++) {
			if (allCNs[zii] == 1.0f) {
				cnOne.add(yPeaksInit.get(zii));
				obPOne.add(xpeak.get(zii));
			}

			int xax = (Integer) xpeak.get(zii);
			int axx = (Integer) FinderUtils.findIndices(xpeak, xax, FinderUtils.CompareCondition.Equal).get(0);
			if ((xpeaks[xax] - xpeaks[mAXImumcountindex]) > maxCNLimit
					&& (Float) yPeaksInit.get(axx) > concentrateFactor * (Float) yPeaksInit.get(xMAXIMumcountindex)) {
				outliersMax.add(xax);
			}
		}
		float thirdsize = 0;
		if (hasOne) {
			thirdsize = FinderUtils.max_Float(cnOne);
			oneIndex = (Integer) FinderUtils.findIndices(yPeaksInit, thirdsize, FinderUtils.CompareCondition.Equal).get(0);
			allCNs[oneIndex] = 1;
		}

		if (hasOne && (thirdsize > concentrateFactor * (Float) yPeaksInit.get(xMAXIMumcountindex))) {
			newslope = (float) (2.0 * (Math.pow(2.0, xpeaks[mAXImumcountindex]) - Math.pow(2.0, xpeaks[(Integer) xpeak
					.get(oneIndex)])));
		} else if (outliersMax.size() != 0) {
			int p = (Integer) outliersMax.get(0);
			int indexOfLocal = (Integer) FinderUtils.findIndices(xpeak, p, FinderUtils.CompareCondition.Equal).get(0);
			double xDifference2max = Math.pow(2.0, xpeaks[p]) - Math.pow(2.0, xpeaks[mAXImumcountindex]);
			System.out.println(xDifference2max + "  " + allCNs[indexOfLocal]);
			allCNs[indexOfLocal] = (float) Math.ceil(2.0 * (1.0 + xDifference2max));
			newslope = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) xpeak.get(indexOfLocal)]) - Math.pow(2.0,
					xpeaks[(Integer) xpeak.get(indexOfHighest)]));
		}
		// Same relabelling rule as the main pass: round(2 * (1 + linear offset / slope)).
		if(newslope<=1f && newslope>=0.1){
			for(int i=0;i<allCNs.length;i++){
				allCNs[i] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) xpeak.get(i)])
						- Math.pow(2.0, xpeaks[(Integer) xpeak.get(indexOfHighest)])) / newslope));
			}
		}
		float[] thirdCNs;
		if (newslope > 0f && allCNs.length > 1) {
			for (int mkl = indexOfHighest + 1; mkl < allCNs.length; mkl++) {
				int p = (Integer) xpeak.get(mkl);
				allCNs[mkl] = Math.round(2.0 * (1.0 + (Math.pow(2.0, xpeaks[p]) - Math.pow(2.0,
						xpeaks[mAXImumcountindex])) / newslope));
			}
			thirdCNs = perturb( allCNs, newslope, xMAXIMumcountindex,
					 mAXImumcountindex,false,cloneLimit);
			
		} else if (newslope > 0) {
			List outliers = new ArrayList();
			for (int lp = 0; lp < xpeak.size(); lp++) {
				outliers.add(lp);
			}
			thirdCNs = perturb(
                    allCNs, newslope, xMAXIMumcountindex,  mAXImumcountindex,false,cloneLimit);
		}
		else{
			List xpeakmaxheight1 = new ArrayList();
			List zidxs = new ArrayList();
			List zidxs1 = FinderUtils.findIndices(allCNs, 2f, FinderUtils.CompareCondition.Equal);
			for (int kl = 0; kl < zidxs1.size(); kl++) {
				zidxs.add(zidxs1.get(kl));
				xpeakmaxheight1.add(xpeak.get((Integer) zidxs1.get(kl)));
			}
			System.out.println(mAXImumcountindex);
			int peakzidxs = (Integer) zidxs1.get(0);
			peakzidxs = (Integer) xpeakmaxheight1.get(0);
			int zidxMAx = (Integer) FinderUtils.findIndices(yPeaksInit,FinderUtils.max_Float(FinderUtils.getValueAtIndices(yPeaksInit, zidxs1)), FinderUtils.CompareCondition.Equal).get(0);
			thirdCNs = perturb(allCNs, newslope, (Integer) xpeak.get(zidxMAx),zidxMAx,false,cloneLimit);
		}
		peaks.setBestSlope(newslope);

		float maximumCN = Math.max(0.0f, thirdCNs[0]);
		List pkHEights = peaks.getHeights();
		float maxHeight = FinderUtils.max_Float(pkHEights);
		List pkIndices = peaks.getIndices();
		int hglAbsMax = peaks.getIndexOfHighest();
		List pkbases = peaks.getBase();

		// Same three-CN, two-peak insertion as in the main pass.
		if(skippedCN && maximumCN < 2.0f) {

			List zeroIdx = FinderUtils.findIndices(thirdCNs, 2f, FinderUtils.CompareCondition.Equal);
			if (zeroIdx.size() > 0) {
				float zeroPos = (Integer) zeroIdx.get(0);
			}
			if ((thirdCNs.length == 3) && (pkIndices.size() == 2)) {
				float m_1 = ((Float) pkbases.get(1) - (Float) pkbases.get(0)) / (thirdCNs[2] - thirdCNs[0]);
				List pkXIdxs = FinderUtils.find(xpeaks, m_1, FinderUtils.CompareCondition.GreaterEqualTo);
				List pkYIdxs = FinderUtils.find(ypeaks, m_1, FinderUtils.CompareCondition.GreaterEqualTo);
				float pkBL = 0, pkVal = 0;
				if (pkXIdxs.size() > 0)
					pkBL = (Float) pkXIdxs.get(0);
				if (pkYIdxs.size() > 0)
					pkVal = (Float) pkYIdxs.get(0);

				int maxBL = FinderUtils.findIndexFirst(xpeaks, pkBL, FinderUtils.CompareCondition.Equal);
				List bLCopy = new ArrayList();
				List yCopy = new ArrayList();
				List WidthCopy = new ArrayList();
				List xPCopy = new ArrayList();
				List xP = peaks.getWidth();

				bLCopy.add(pkbases.get(0));
				bLCopy.add(pkBL);
				bLCopy.add(pkbases.get(1));
				yCopy.add(pkHEights.get(0));
				yCopy.add(pkVal);
				yCopy.add(pkHEights.get(1));
				WidthCopy.add(xP.get(0));
				WidthCopy.add(xP.get(0));
				WidthCopy.add(xP.get(1));
				xPCopy.add(pkIndices.get(0));
				xPCopy.add(maxBL);
				xPCopy.add(pkIndices.get(1));
				peak2correction = pkBL;
				Peaks newPeaks=new Peaks(xPCopy, yCopy, bLCopy);

				newPeaks.setWidths(WidthCopy);
				newPeaks.setCN(thirdCNs);
				newPeaks.setBestSlope(newslope);
				CombinedPeaks finalPeakCopy=new CombinedPeaks(newPeaks);
				finalPeakCopy.setCN(thirdCNs);
				peaks =finalPeakCopy;
				pkHEights = peaks.getHeights();
				pkIndices = peaks.getIndices();
			}
		}

		int peak2 = (Integer) pkIndices.get(hglAbsMax);
		int absPeak2 = (Integer) FinderUtils.findIndices(pkIndices, peak2, FinderUtils.CompareCondition.Equal).get(0);

		List goodHeightIdx = FinderUtils.findIndices(pkHEights, 0.6f * maxHeight, FinderUtils.CompareCondition.Greater);
		int gHeightIdx = (Integer) goodHeightIdx.get(0);
		if (goodHeightIdx.size() > 1)
			gHeightIdx = (Integer) goodHeightIdx.get(1);
		List first = pkHEights.subList(0, gHeightIdx + 1);
		List hmozygousregions = new ArrayList();
		List minPeak = FinderUtils.findIndices(first, 0.2f * maxHeight, FinderUtils.CompareCondition.Greater);
		if (!minPeak.isEmpty()) {
			hmozygousregions = FinderUtils.getValueAtIndices(thirdCNs, minPeak);
		}
		float homozygousCN = 0;

		if (!hmozygousregions.isEmpty()) {
			List hMCN = FinderUtils.unique(hmozygousregions);
			homozygousCN = (Float) hMCN.get(0);
			if (hMCN.size() > 1)
				homozygousCN = (Float) hMCN.get(hMCN.size() - 1);
		}
		
		int cnLimit;
		if (homozygousCN < 0) {
			cnLimit = Math.max((int) Math.max(thirdCNs[gHeightIdx], homozygousCN), 2 + (int) maximumCN);
		}else{
			cnLimit = Math.min((int) Math.min(thirdCNs[gHeightIdx], homozygousCN), (int) (2.0f + maximumCN));
		}
		List cn0Pos = FinderUtils.find(thirdCNs, cnLimit, FinderUtils.CompareCondition.LesserEqualTo);

		cn0Pos = FinderUtils.find(thirdCNs, cnLimit, FinderUtils.CompareCondition.LesserEqualTo);

		float[] cnEach = thirdCNs;
        for (int kJKOl = 0; kJKOl < cn0Pos.size(); kJKOl++) {
        	float gj = thirdCNs[kJKOl];
        	float valgj = xpeaks[(Integer) pkIndices.get(kJKOl)];
        	float[] xaxis = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(FinderUtils.scalarSubtract(thirdCNs, gj - 2.0f), 2.0f), 1.0f);
        	// Offsets are taken from the current peak positions only, with no inserted peak.
        	float[] newxpeaks = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(FinderUtils.floatArrayListToArray(
        			FinderUtils.getValueAtIndices(xpeaks, peaks.getIndices())), valgj));
        	if(xaxis.length >1){
	        	RobustRegression af1 = new RobustRegression();
	    		af1.doRegression(xaxis, newxpeaks, 0.1f, 3, 4.685f, 1);
	    		cn0Pos.set(kJKOl, af1.getParameters()[1]);
        	}else
        		cn0Pos.set(kJKOl, netLRslope);
        }
		objLogger.debug("updating peaks");
		return updatePeaks(hglAbsMax, peaks.getIndices(), peaks.getIndices(),
				cnEach);

	}
	/**
	 * Removes trailing CN 0 peaks, fits the gaussians and rebuilds the peaks from them.
	 * @param hglAbsMax
	 * @param xpeak
	 * @param maxheight
	 * @param cnEach
	 * @throws Exception
	 * @return CN for all peaks
	 */
	private float[] updatePeaks(int hglAbsMax, List<Integer> xpeak,
			List<Integer> maxheight, float[] cnEach) throws Exception {

		// Trailing CN 0 peaks are removed from the end of the lists one by one, stopping at the
		// first nonzero CN, and the first entry is never removed. If the CN list is empty, cnEach
		// supplies the labels.
		List pkHEights = peaks.getHeights();
		List pkbases = peaks.getBase();
		List pkwidths = peaks.getWidth();
		List cnListAll = peaks.getCN();
		for (int y = cnListAll.size() - 1; y > 0; y--) {
			float kn = (Float) cnListAll.get(y);
			if (kn != 0)
				break;
			else {
				cnListAll.remove(y);
				pkwidths.remove(y);
				pkbases.remove(y);
				pkHEights.remove(y);
				xpeak.remove(y);
			}
		}
		if (cnListAll.isEmpty())
			{
			peaks.setCN(cnEach);
			}
		// Sorting by base comes before the fit so the starting means follow the peak order.
		peaks.sortPeaksBybase();
		int indexOfHighest = peaks.getIndexOfHighest();
		System.out.println("fitting");
		// One gaussian per peak is fitted from the sorted bases.
		gaussians = fit(indexOfHighest, maxIteration);
		float[] cnlist1 = new float[cnListAll.size()];
		for (int cnList1i = 0; cnList1i < cnListAll.size(); cnList1i++) {
			cnlist1[cnList1i] = (Float) cnListAll.get(cnList1i);
		}
		// The CN labels are set again and the gaussians sorted by base, so the k-th gaussian
		// matches the k-th peak.
		peaks.setCN(cnlist1);
		gaussians = peaks.sortPeaksByBase(gaussians);
		cnListAll = peaks.getCN();
		float[] cnValues = new float[cnListAll.size()];
		peaks.getBase();
		for (int cnListI = 0; cnListI < cnValues.length; cnListI++) {
			cnValues[cnListI] = (Float) cnListAll.get(cnListI);
		}
		peaks.setCN(cnValues);
		gaussians = peaks.sortPeaksByBase(gaussians);
		cnValues = new float[cnListAll.size()];
		for (int cnListI = 0; cnListI < cnValues.length; cnListI++) {
			cnValues[cnListI] = (Float) cnListAll.get(cnListI);
		}
		// Weak gaussians are dropped and the peaks rebuilt from those kept, which also replaces
		// the gaussians field.
		peaks = getPeaksFromGaussians(peaks,gaussians);

		peaks.getIndexOfHighest();
		cnValues = CGHUtil.arrayListToFloatArray(peaks.getCN());
        // netLRslope takes the slope stored on the rebuilt peaks.
        netLRslope=Float.NaN;
        netLRslope = peaks.getBestSlope();

		return cnValues;

	}
	 
	
	/**
	 * Rebuilds the peaks from fitted gaussians. Coefficients are normalised in place on fits,
	 * those below 0.0001 of the largest are dropped, and each kept gaussian takes the base, width,
	 * height, CN and index of the peak whose base is nearest its mean. Two gaussians nearest the
	 * same peak both map to it. The kept coefficients are normalised again and stored as the
	 * gaussians field.
	 */
	private CombinedPeaks getPeaksFromGaussians(CombinedPeaks peaks,
			GaussParams[] fits) throws Exception {
		List bl = peaks.getBase();
		List index = peaks.getIndices();
		List pkwidths = peaks.getWidth();
		List pkHEights = peaks.getHeights();
		List cnlist = peaks.getCN();

		List basearray = new ArrayList();
		List heightarray = new ArrayList();
		List widtharray = new ArrayList();
		List cnarray = new ArrayList();
		List indexarray = new ArrayList();
		List viableGaussians = new ArrayList();
		List peakHeights1 = new ArrayList();

		float totalCoeff = 0;
		for (int i=0; i < fits.length; i++) {
			peakHeights1.add(fits[i].getCoeff());
			totalCoeff +=fits[i].getCoeff();
		}
		for (int i=0;i < fits.length; i++) {
			peakHeights1.set(i, (Float)peakHeights1.get(i)/totalCoeff);
			fits[i].setCoeff((Float)peakHeights1.get(i));
		}
		// Coefficients 0.6, 0.39995 and 0.00005 give a tolerance of 0.00006, so the last one is
		// dropped.
		float tol = 0.0001f * FinderUtils.max_Float(peakHeights1);
		/*****
		 * gaussians with coefficients below this are bad fits and are discarded.
		 */
		for (GaussParams gaussian : fits) {
			if (gaussian.getCoeff() < tol) continue;
			viableGaussians.add(gaussian);
			float mean=gaussian.getMean();
			FinderUtils.findIndices(bl, mean,
					FinderUtils.CompareCondition.GreaterEqualTo);
			float[] blfl = new float[bl.size()];
			// distance between each peak base and this mean
			for (int iAdTnk = 0; iAdTnk < blfl.length; iAdTnk++) {
				blfl[iAdTnk] = Math.abs((Float) bl.get(iAdTnk) - mean);
			}
			// The first peak at the minimum distance from the mean is the one used.
			int indexNear = FinderUtils.findIndices(blfl,
					FinderUtils.min(blfl), FinderUtils.CompareCondition.Equal)
					.get(0);

			basearray.add(bl.get(indexNear));
			widtharray.add(pkwidths.get(indexNear));
			heightarray.add(pkHEights.get(indexNear));
			cnarray.add(cnlist.get(indexNear));
			indexarray.add(index.get(indexNear));
		}
		Peaks peak1 = new Peaks(indexarray, heightarray,basearray, widtharray	);
		peak1.setCN(cnarray);
		// The slope comes from the peaks field, which the parameter of the same name shadows.
		peak1.setBestSlope(this.peaks.getBestSlope());
		CombinedPeaks finalPeaks = new CombinedPeaks(peak1);
		finalPeaks.setBestSlope(peak1.getBestSlope());
		GaussParams[] mappedGaussians = new GaussParams[viableGaussians.size()];
		float totalPeakH=0;
		for (int i = 0; i < mappedGaussians.length; i++) {
			mappedGaussians[i] = (GaussParams)viableGaussians.get(i);
			totalPeakH+=mappedGaussians[i].getCoeff();
		}
		for(int i=0; i<mappedGaussians.length; i++) {
			mappedGaussians[i].setCoeff(mappedGaussians[i].getCoeff()/totalPeakH);
		}
		finalPeaks.setGaussians(mappedGaussians);
		
		finalPeaks.setCN(cnarray);
		gaussians = mappedGaussians;
		return finalPeaks;
	}
	
	@Override
	public float getNetLRSlope(){
		return netLRslope;
		
	}

	/**
     * @param indexOfHighest
     * @param iterations
     * @return Gaussians
     * @throws java.lang.Exception
     */
	private GaussParams[] fit(int indexOfHighest, int iterations) throws Exception {
		// The component count equals the number of peaks, and the peak bases are the starting
		// means.
		GaussParams[] gaussParam = new GaussParams[peaks.numPeaks()];
		List mu_array = new ArrayList();
		for(int i=0; i< peaks.getBase().size();i++){
			mu_array.add(peaks.getBase().get(i));
		}
		// The fit type defaults to CGH. OVERRIDE_FITTYPE together with SET_FITTYPE_SNP forces SNP.
		// With the override but without that flag, a workspace condition whose ascn flag is false
		// switches to SNP when there are more than 16 CNs or adjacent CNs differ by more than 1.
		FitType fitype=FitType.CGH;
		if(SNPConfig.getProperty("OVERRIDE_FITTYPE", false)){
			if(SNPConfig.getProperty("SET_FITTYPE_SNP", false)){
				fitype = FitType.SNP;
			}else{
		try {
			ExperimentalConditionCGH expCondition = (ExperimentalConditionCGH) (Object) WorkSpace
					.getInstance().getExperimentalCondition();
			if (expCondition != null && !expCondition.getAscnFlag()){
 			List cns = peaks.getCN();
			if (cns.size() > 16) {
				fitype = FitType.SNP;
			}else if (cns.size() > 1) {
				for (int z=cns.size() - 1; z>0; z--) {
					float diffZ = Math.abs((Float) cns.get(z) - (Float) cns.get(z-1));
					if (diffZ > 1) {
						fitype = FitType.SNP;
						break;
					}
				}
			}
			}
		} catch (Exception e) {
			// A failing workspace lookup is printed and the fit type chosen so far is kept.
			e.printStackTrace();
		}
			}
		}

		GaussFit gFit = new GaussFit(iterations);
		// The noise of ypeaks is given to the fitter, which fits the histogram from the starting
		// means.
		gFit.setNoise(FinderUtils.noise(ypeaks));
		return gFit.fit(xpeaks, ypeaks, mu_array.size(), mu_array,fitype, true);
	}

	/**
	 * Like perturb, with the same CN 2 de-duplication and trial relabellings, but it returns early
	 * for a non-positive slope or a single peak and sets skippedCN when the slope exceeds 1. When
	 * the CN 2 peak is one of the last two, it may return an array one longer than CNs, filled
	 * only when two peaks show a wide gap.
	 */
	public float[] oldperturb(float[] CNs, float sigma, int xInd, int yoon) throws Exception {
		List homCNs = FinderUtils.findIndices(CNs, 2.0f, FinderUtils.CompareCondition.Equal);

		if (homCNs == null || homCNs.size() == 0) {
			throw new Exception("No Copy Number 2 Peak found");
		}

		if (homCNs.size() > 1) {
			// keep only the highest (or widest, if nearly as high) CN 2 peak
			List hcnHghts = FinderUtils.getValueAtIndices(peaks.getHeights(), homCNs);
			int J_HCN = FinderUtils.indexOfMax(hcnHghts);
			int n0 = (Integer)homCNs.get(J_HCN);
			int Ncn2 = FinderUtils.indexOfMax(FinderUtils.getValueAtIndices(peaks.getWidth(),
					homCNs));
			if (Ncn2 != J_HCN
					&& (Float) hcnHghts.get(Ncn2) >= 0.9 * (Float) hcnHghts.get(J_HCN)) {
				n0 = (Integer)homCNs.get(Ncn2);
			}
			List vds = FinderUtils
					.getIntValueAtIndices(homCNs, FinderUtils.findIndices(homCNs, n0,
							FinderUtils.CompareCondition.NotEqual));
			
			List xPeakCopy = new ArrayList();
			List yPeakCopy = new ArrayList();
			List Widths = new ArrayList();
			List bases=new ArrayList();
			List cns=new ArrayList();
			
			for (int kk=0; kk<CNs.length; kk++) {
				if (!vds.contains(kk)) {
					cns.add(CNs[kk]);       				
	        		xPeakCopy.add(peaks.getIndices().get(kk));
	        		yPeakCopy.add(peaks.getHeights().get(kk));
	        		Widths.add(peaks.getWidth().get(kk));
	        		bases.add(peaks.getBase().get(kk));
				}
        	}

    		Peaks peaks1= new Peaks(xPeakCopy, yPeakCopy, bases, Widths );
    		peaks1.setCN(cns);
    		
    		peaks = new CombinedPeaks(peaks1);
    		CNs = CGHUtil.arrayListToFloatArray(cns);
    		xInd = FinderUtils.indexOfMax(yPeakCopy);
		}

		if (sigma <= 0.0f || CNs.length <= 1)
			return CNs;
		if (sigma > 1.0) {
			// skippedCN stays set on the instance and makes both labelling passes try to insert a
			// peak.
			skippedCN = true;
		}
		float jj;
		objLogger.debug("perturbing down");
		float[] tphi = new float[CNs.length];
		float[] fcnI2 = new float[CNs.length];
		for (int j1 = 0; j1 < tphi.length; j1++) {
			tphi[j1] = CNs[j1];
			fcnI2[j1] = CNs[j1];
		}

		if (!isComputed || xpeaks == null || ypeaks == null) {
			throw new Exception(" Peaks not computed yet, please compute before calling");
		}
		float[] mi = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
		float base = peaks.getBase().get(xInd);
		float[] zi = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
				FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base));
		RobustRegression af = new RobustRegression();
		float[] res1 = af.doRegression(mi, zi, 0.1f, 3, 4.685f, 1);
		if (res1 == null || res1.length != zi.length) {
			throw new Exception("Regression failed!!");
		}
		float sigma2 = af.getErrorEstimates()[2];
		List peaksx = peaks.getIndices();

		if (xInd > 0) {
			if (fcnI2[xInd - 1] == 1.0f && xInd > 1) {
				jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])
						- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd - 1)]));
				if (jj <= 1.0f && jj >= 0.1) {
					for (int k = 0; k < CNs.length; k++) {
						CNs[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
								- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
					}
					float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
					float base2 = xpeaks[(Integer) peaksx.get(xInd)];
					float[] zi2 = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
							FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base2));
					RobustRegression af2 = new RobustRegression();
					float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
					if (res2 == null || res2.length != zi2.length) {
						throw new Exception("Regression failed!!");
					}
					if (af2.getErrorEstimates()[2] < sigma2) {
						System.arraycopy(CNs, 0, tphi, 0, tphi.length);
					}
				}
			}
			if (fcnI2[xInd - 1] == 2.0f) {
				jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])
						- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd - 1)]));
				if (jj >= 0.1) {
					for (int k = 0; k < CNs.length; k++) {
						CNs[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
								- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
					}
					float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
					float base2 = xpeaks[(Integer) peaksx.get(xInd)];
					float[] zi2 = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
							FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base2));
					RobustRegression af2 = new RobustRegression();
					float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
					if (res2 == null || res2.length != zi2.length) {
						throw new Exception("Regression failed!!");
					}
					if (af2.getErrorEstimates()[2] < sigma2) {
						System.arraycopy(CNs, 0, tphi, 0, tphi.length);
					}
				}
			}
		}
		if (xInd < peaksx.size() - 2) {
			if (fcnI2[xInd + 1] == 3.0 && xInd < peaksx.size() - 2) {
				jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd + 2)])
						- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)]));
				if (jj <= 1.0f && jj >= 0.1) {
					for (int k = 0; k < CNs.length; k++) {
						CNs[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
								- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
					}
					float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
					float base2 = xpeaks[(Integer) peaksx.get(xInd)];
					float[] zi2 = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
							FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base2));
					RobustRegression af2 = new RobustRegression();
					float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
					if (res2 == null || res2.length != zi2.length) {
						throw new Exception("Regression failed!!");
					}
					if (af2.getErrorEstimates()[2] < sigma2) {
						System.arraycopy(CNs, 0, tphi, 0, tphi.length);
					}
				}
			}
			if (fcnI2[xInd + 1] == 3.0 && xInd < peaksx.size() - 1) {
				jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd + 1)])
						- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)]));
				if (jj <= 1.0f && jj >= 0.1) {
					for (int k = 0; k < CNs.length; k++) {
						CNs[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
								- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
					}
					float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
					float base2 = xpeaks[(Integer) peaksx.get(xInd)];
					float[] zi2 = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
							FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base2));
					RobustRegression af2 = new RobustRegression();
					float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
					if (res2 == null || res2.length != zi2.length) {
						throw new Exception("Regression failed!!");
					}
					if (af2.getErrorEstimates()[2] < sigma2) {
						System.arraycopy(CNs, 0, tphi, 0, tphi.length);
					}
				}
			}
			if (fcnI2[xInd + 1] == 2.0f) {
				jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd + 1)])
						- Math.pow(2.0, xpeaks[xInd]));
				if (jj >= 0.1) {
					for (int k = 0; k < CNs.length; k++) {
						CNs[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
								- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
					}
					float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
					float base2 = xpeaks[(Integer) peaksx.get(xInd)];
					float[] zi2 = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
							FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base2));
					RobustRegression af2 = new RobustRegression();
					float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
					if (res2 == null || res2.length != zi2.length) {
						throw new Exception("Regression failed!!");
					}
					if (af2.getErrorEstimates()[2] < sigma2) {
						System.arraycopy(CNs, 0, tphi, 0, tphi.length);
					}
				}
			}
		} else {
			// A peak below CN 2 is tried as CN 1: labels become round(1 + offset / jj), where jj
			// is the linear gap to the next peak.
			if (fcnI2[xInd] < 2.0f && xInd < peaksx.size() - 1) {
				// the original peak was below CN 2, try it as CN 1
				jj = (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd + 1)])
						- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)]));
				if (jj <= 1.0f && jj >= 0.1) {
					for (int k = 0; k < CNs.length; k++) {
						CNs[k] = Math.round(1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
								- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj);
					}
					float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
					float base2 = xpeaks[(Integer) peaksx.get(xInd)];
					float[] zi2 = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
							FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base2));
					RobustRegression af2 = new RobustRegression();
					float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
					if (res2 == null || res2.length != zi2.length) {
						throw new Exception("Regression failed!!");
					}
					float sigma3 = af2.getErrorEstimates()[2];
					if (sigma3 <= sigma2) {
						System.arraycopy(CNs, 0, tphi, 0, tphi.length);
						System.out.println("hap");
					} else if (sigma3 == sigma2 && CNs[xInd] == 1.0f) {
						System.arraycopy(CNs, 0, tphi, 0, tphi.length);
					}
				}
			}
			float[] extended = new float[CNs.length + 1];
			if (fcnI2[xInd + 1] == 2.0f) {
				jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd + 1)])
						- Math.pow(2.0, xpeaks[xInd]));
				if (jj >= 0.1) {
					for (int k = xInd + 1; k < CNs.length; k++) {
						CNs[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
								- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
					}
					float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
					float base2 = xpeaks[(Integer) peaksx.get(xInd)];
					float[] zi2 = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
							FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base2));
					RobustRegression af2 = new RobustRegression();
					float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
					if (res2 == null || res2.length != zi2.length) {
						throw new Exception("Regression failed!!");
					}
					if (af2.getErrorEstimates()[2] < sigma2) {
						System.arraycopy(CNs, 0, tphi, 0, tphi.length);
					}
					// gap is twice the next peak's linear ratio minus this peak's ratio. Above
					// netLRslope with two peaks it builds [CN0, 2, CN1 + 1], provided the first CN
					// is not 2 and the second is at least 2.
					double gap = 2.0 * Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd + 1)])
							- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)]);
					// a gap wider than the slope means a CN was skipped
					if (CNs.length == 2 && gap > netLRslope) {
						if (CNs[0] != 2.0f && CNs[1] >= 2.0f) {
							extended[0] = CNs[0];
							extended[1] = 2.0f;
							extended[2] = CNs[1] + 1.0f;
						}
						skippedCN = true;
					}
					// extended keeps zeros unless that case filled it, and it is returned either
					// way.
					return extended;
				}
			} else if (fcnI2[xInd] == 2.0f) {
				jj = (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd + 1)])
						- Math.pow(2.0, xpeaks[xInd]));
				if (jj > 0.1) {
					for (int k = xInd; k < CNs.length; k++) {
						double d = 2.0 * Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
								- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)]);
						// The step is the offset over jj, halved when jj exceeds 1.
						float step = (float) d / jj;
						if (jj > 1.0f) {
							step = (float) d / (2.0f * jj);
						}
						CNs[k] = Math.round(1.0f + step);
					}
					float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
					float base2 = xpeaks[(Integer) peaksx.get(xInd)];
					float[] zi2 = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
							FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base2));
					RobustRegression af2 = new RobustRegression();
					float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
					if (res2 == null || res2.length != zi2.length) {
						throw new Exception("Regression failed!!");
					}
					if (af2.getErrorEstimates()[2] < sigma2) {
						System.arraycopy(CNs, 0, tphi, 0, tphi.length);
					}
					double gap = 2.0 * Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd + 1)])
							- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)]);
					if (CNs.length == 2 && gap > netLRslope) {
						if (CNs[0] != 2.0f && CNs[1] >= 2.0f) {
							extended[0] = CNs[0];
							extended[1] = 2.0f;
							extended[2] = CNs[1] + 1.0f;
						}
						skippedCN = true;
					}
					return extended;
				}
			}
		}
		System.arraycopy(tphi, 0, CNs, 0, CNs.length);
		return tphi;
	}

	/**
	 * Tries alternative CN assignments around the CN 2 peak and keeps the one with the smaller regression error.
	 * 
	 * @param CNs
	 * @param sigma
	 * @param xInd
	 * @param yoon
	 * @param isHyperploid
	 * @param cloneFrac
	 * @return the CN of each peak
	 * @throws java.lang.Exception
	 */
	public float[] perturb(float[] CNs, float sigma, int xInd, int yoon,boolean isHyperploid, float cloneFrac)
			throws Exception {
		
		// CN 2 is the anchor for every trial, so at least one peak labelled 2 is required;
		// otherwise this throws.
		List homCNs = FinderUtils.findIndices(CNs, 2.0f, FinderUtils.CompareCondition.Equal);

		if (homCNs == null || homCNs.size() == 0) {
			throw new Exception("No Copy Number 2 Peak found");
		}

		// With several CN 2 peaks only one is kept: the tallest, unless the widest reaches 0.9 of
		// its height. Heights 1.0 and 0.95 with the second one widest keep the second. The others
		// are removed from peaks, and xInd becomes the tallest remaining peak.
		if (homCNs.size() > 1) {
			// keep only the highest (or widest, if nearly as high) CN 2 peak
			List hcnHghts = FinderUtils.getValueAtIndices(peaks.getHeights(), homCNs);
			int J_HCN = FinderUtils.indexOfMax(hcnHghts);
			int n0 = (Integer)homCNs.get(J_HCN);
			int Ncn2 = FinderUtils.indexOfMax(FinderUtils.getValueAtIndices(peaks.getWidth(),
					homCNs));
			if (Ncn2 != J_HCN
					&& (Float) hcnHghts.get(Ncn2) >= 0.9 * (Float) hcnHghts.get(J_HCN)) {
				n0 = (Integer)homCNs.get(Ncn2);
			}
			List vds = FinderUtils
					.getIntValueAtIndices(homCNs, FinderUtils.findIndices(homCNs, n0,
							FinderUtils.CompareCondition.NotEqual));
			
			List xPeakCopy = new ArrayList();
			List yPeakCopy = new ArrayList();
			List Widths = new ArrayList();
			List bases=new ArrayList();
			List cns=new ArrayList();
			
			for (int kk=0; kk<CNs.length; kk++) {
				if (!vds.contains(kk)) {
					cns.add(CNs[kk]);       				
	        		xPeakCopy.add(peaks.getIndices().get(kk));
	        		yPeakCopy.add(peaks.getHeights().get(kk));
	        		Widths.add(peaks.getWidth().get(kk));
	        		bases.add(peaks.getBase().get(kk));
				}
        	}
			 

    		Peaks peaks1= new Peaks(xPeakCopy, yPeakCopy, bases, Widths );
    		peaks1.setCN(cns);
    		
    		peaks = new CombinedPeaks(peaks1);
    		CNs = CGHUtil.arrayListToFloatArray(cns);
    		xInd = FinderUtils.indexOfMax(yPeakCopy);
		}

		// With three or more peaks, a baseline robust fit of 2^(x - base) against CN / 2 - 1 gives
		// the error sigma2. Each relabelling below is kept in tphi only if its own error is below
		// that baseline, and a later trial that also beats it replaces an earlier one. fcnI2 keeps
		// the original labels for the tests, and each trial recomputes every label from positions.
		if (sigma > 0.0f && CNs.length > 2) {
			float jj;
			objLogger.debug("perturbing down");
			float[] tphi = new float[CNs.length];
			float[] fcnI2 = new float[CNs.length];
			for (int j1 = 0; j1 < tphi.length; j1++) {
				tphi[j1] = CNs[j1];
				fcnI2[j1] = CNs[j1];
			}

			if (!isComputed || xpeaks == null || ypeaks == null) {
				throw new Exception(" Peaks not computed yet, please compute before calling");
			}
			float[] mi = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
			float base = peaks.getBase().get(xInd);
			float[] zi = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
					FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base));
			RobustRegression af = new RobustRegression();
			float[] res1 = af.doRegression(mi, zi, 0.1f, 3, 4.685f, 1);
			if (res1 == null || res1.length != zi.length) {
				throw new Exception("Regression failed!!");
			}
			float sigma2 = af.getErrorEstimates()[2];
			List peaksx = peaks.getIndices();

			if (xInd > 0) {
				// Left neighbour labelled 1 with another peak further left: jj is twice the linear
				// gap between the CN 2 peak and that neighbour, and the trial runs only for jj in
				// [0.1, 1].
				if (fcnI2[xInd - 1] == 1.0f && xInd > 1) {
					jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])
							- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd - 1)]));
					if (jj <= 1.0f && jj >= 0.1) {
						for (int k = 0; k < CNs.length; k++) {
							CNs[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
									- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
						}
						float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
						float base2 = xpeaks[(Integer) peaksx.get(xInd)];
						float[] zi2 = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
								FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base2));
						RobustRegression af2 = new RobustRegression();
						float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
						if (res2 == null || res2.length != zi2.length) {
							throw new Exception("Regression failed!!");
						}
						if (af2.getErrorEstimates()[2] < sigma2) {
							System.arraycopy(CNs, 0, tphi, 0, tphi.length);
						}
					}
				}

				// Left neighbour also labelled 2: the slope comes from the same gap, with only the
				// lower bound 0.1.
				if (fcnI2[xInd - 1] == 2.0f) {
					jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])
							- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd - 1)]));
					if (jj >= 0.1) {
						for (int k = 0; k < CNs.length; k++) {
							CNs[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
									- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
						}
						float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
						float base2 = xpeaks[(Integer) peaksx.get(xInd)];
						float[] zi2 = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
								FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base2));
						RobustRegression af2 = new RobustRegression();
						float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
						if (res2 == null || res2.length != zi2.length) {
							throw new Exception("Regression failed!!");
						}
						if (af2.getErrorEstimates()[2] < sigma2) {
							System.arraycopy(CNs, 0, tphi, 0, tphi.length);
						}
					}
				}

			}

			if (xInd < peaksx.size() - 1) {

				// Right neighbour labelled 3: jj comes from the peak two places to the right,
				// which then rounds to exactly 3, since a gap d gives jj = 2d and round(2 * (1 + d
				// / 2d)) = 3.
				if (fcnI2[xInd + 1] == 3.0 && xInd < peaksx.size() - 2) {
					jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd + 2)])
							- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)]));
					if (jj <= 1.0f && jj >= 0.1) {
						for (int k = 0; k < CNs.length; k++) {
							CNs[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
									- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
						}
						float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
						float base2 = xpeaks[(Integer) peaksx.get(xInd)];
						float[] zi2 = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
								FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base2));
						RobustRegression af2 = new RobustRegression();
						float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
						if (res2 == null || res2.length != zi2.length) {
							throw new Exception("Regression failed!!");
						}
						if (af2.getErrorEstimates()[2] < sigma2) {
							System.arraycopy(CNs, 0, tphi, 0, tphi.length);
						}
					}
				}
				// Right neighbour also labelled 2: jj comes from the gap to it, with only the
				// lower bound.
				if (fcnI2[xInd + 1] == 2.0f) {
					jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd + 1)])
							- Math.pow(2.0, xpeaks[xInd]));
					if (jj >= 0.1) {
						for (int k = 0; k < CNs.length; k++) {
							CNs[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
									- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
						}
						float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(CNs, 2.0f), 1.0f);
						float base2 = xpeaks[(Integer) peaksx.get(xInd)];
						float[] zi2 = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(
								FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices()), base2));
						RobustRegression af2 = new RobustRegression();
						float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
						if (res2 == null || res2.length != zi2.length) {
							throw new Exception("Regression failed!!");
						}
						if (af2.getErrorEstimates()[2] < sigma2) {
							System.arraycopy(CNs, 0, tphi, 0, tphi.length);
						}
					}
				}
			}
			// update the original with the optimal fit.
			System.arraycopy(tphi, 0, CNs, 0, CNs.length);
			return tphi;
		}

		// Hyperploid case with at most two peaks. One slot is added, placed at the tallest bin
		// below the first base or in the band between minlimit and maxlimit, and trial
		// relabellings are judged against a baseline fit on the extended arrays.
		if (sigma > 0.0f && isHyperploid) {
			// hyperploid case: insert an extra peak and test the shifted assignment
			int firstCN2 = FinderUtils.findIndexFirst(CNs, 2.0f, FinderUtils.CompareCondition.Equal);
			float[] tphi = new float[CNs.length + 1];
			float[] fcnI2 = new float[CNs.length + 1];
			float newMinimum = peaks.getBase().get(0);
			// With slope 0.93 and cloneFrac 0.5, minlimit = log2(1.535 / 2) = -0.38 and maxlimit =
			// log2(1.465 / 2) = -0.45, so the band is searched from the smaller bound to the
			// larger one.
			float minlimit = FinderUtils.log2((2.0 - sigma * cloneFrac) / 2.0);
			float maxlimit = FinderUtils.log2((1.0 + sigma * cloneFrac) / 2.0);
			List rangeLimit = FinderUtils.findIndices(xpeaks, newMinimum, FinderUtils.CompareCondition.Lesser, minlimit,
					FinderUtils.CompareCondition.GreaterEqualTo, FinderUtils.JoinCondition.AND);
			// lowIdx is the first bin that reaches the tallest height between minlimit and the
			// first peak base, or 0 when no bin lies there.
			int lowIdx = 0;
			if (!rangeLimit.isEmpty()) {
				float yMax = FinderUtils.max(FinderUtils.getfloatArrayAtIndices(ypeaks, rangeLimit));
				lowIdx = FinderUtils.findIndexFirst(ypeaks, yMax, FinderUtils.CompareCondition.GreaterEqualTo);
			}
			List midRange;
			if (maxlimit < minlimit) {
				midRange = FinderUtils.findIndices(xpeaks, maxlimit, FinderUtils.CompareCondition.GreaterEqualTo, minlimit,
						FinderUtils.CompareCondition.LesserEqualTo, FinderUtils.JoinCondition.AND);
			} else {
				midRange = FinderUtils.findIndices(xpeaks, minlimit, FinderUtils.CompareCondition.GreaterEqualTo, maxlimit,
						FinderUtils.CompareCondition.LesserEqualTo, FinderUtils.JoinCondition.AND);
			}
			// An empty band falls back to the low range, and midIdx defaults to xInd + 1.
			if (midRange.isEmpty()) {
				midRange = rangeLimit;
			}
			int midIdx = xInd + 1;
			if (!midRange.isEmpty()) {
				float yMax = FinderUtils.max(FinderUtils.getfloatArrayAtIndices(ypeaks, midRange));
				midIdx = FinderUtils.findIndexFirst(ypeaks, yMax, FinderUtils.CompareCondition.GreaterEqualTo);
			}
			float base = peaks.getBase().get(xInd);
			float[] peakX = FinderUtils.getfloatArrayAtIndices(xpeaks, peaks.getIndices());
			float[] newX = new float[peakX.length + 1];
			int shiftedInd = xInd;
			// When the first peak is CN 2, a CN 1 slot at lowIdx goes in front and the rest shift
			// right by one; shiftedInd moves with them unless lowIdx is 0.
			if (firstCN2 == 0) {
				for (int k = 0; k < tphi.length; k++) {
					if (k == 0) {
						tphi[0] = 1.0f;
						fcnI2[0] = 1.0f;
						newX[0] = xpeaks[lowIdx];
						if (lowIdx != 0) {
							shiftedInd = xInd + 1;
						}
					} else {
						tphi[k] = CNs[k - 1];
						fcnI2[k] = CNs[k - 1];
						newX[k] = peakX[k - 1];
					}
				}
			} else {
				// Otherwise each peak before the first CN 2 whose next CN is more than 1 higher is
				// raised by 1 and moved to midIdx. Slots from firstCN2 onward are not written here
				// and stay 0.
				for (int k = 0; k < firstCN2; k++) {
					if (CNs[k + 1] - CNs[k] > 1.0f) {
						tphi[k] = CNs[k] + 1.0f;
						fcnI2[k] = CNs[k] + 1.0f;
						newX[k] = xpeaks[midIdx];
						shiftedInd++;
					} else {
						tphi[k] = CNs[k];
						fcnI2[k] = CNs[k];
						newX[k] = peakX[k];
					}
				}
			}
			if (!isComputed || xpeaks == null || ypeaks == null) {
				throw new Exception(" Peaks not computed yet, please compute before calling");
			}
			// Baseline fit on the extended labels and positions, measured from the CN 2 peak's
			// base.
			float[] mi = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(tphi, 2.0f), 1.0f);
			float[] zi = FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(newX, base));
			RobustRegression af = new RobustRegression();
			float[] res1 = af.doRegression(mi, zi, 0.1f, 3, 4.685f, 1);
			if (res1 == null || res1.length != newX.length) {
				throw new Exception("Regression failed!!");
			}
			float sigma2 = af.getErrorEstimates()[2];
			// accepted is the last relabelling with a smaller error than this baseline; a relabelling
			// tried below is kept only when its error is smaller, otherwise tphi returns to accepted.
			float[] accepted = tphi.clone();
			List peaksx = peaks.getIndices();
			float jj;
			if (shiftedInd > 0) {
				if (fcnI2[shiftedInd - 1] == 1.0f && shiftedInd >= 1) {
					jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])
							- Math.pow(2.0, xpeaks[lowIdx]));
					if (jj <= 1.0f && jj >= 0.1) {
						for (int k = 0; k < tphi.length; k++) {
							tphi[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[midIdx])
									- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
						}
						float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(tphi, 2.0f), 1.0f);
						float[] zi2 = FinderUtils.pow(2.0f,
								FinderUtils.scalarSubtract(newX, xpeaks[(Integer) peaksx.get(xInd)]));
						RobustRegression af2 = new RobustRegression();
						float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
						if (res2 == null || res2.length != zi2.length) {
							throw new Exception("Regression failed!!");
						}
						if (af2.getErrorEstimates()[2] < sigma2) {
							accepted = tphi.clone();
						}
						System.arraycopy(accepted, 0, tphi, 0, tphi.length);
					}
				}
				if (fcnI2[shiftedInd - 1] == 2.0f) {
					jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])
							- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd - 1)]));
					if (jj >= 0.1) {
						for (int k = 0; k < tphi.length; k++) {
							tphi[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
									- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
						}
						float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(tphi, 2.0f), 1.0f);
						float[] zi2 = FinderUtils.pow(2.0f,
								FinderUtils.scalarSubtract(newX, xpeaks[(Integer) peaksx.get(xInd)]));
						RobustRegression af2 = new RobustRegression();
						float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
						if (res2 == null || res2.length != zi2.length) {
							throw new Exception("Regression failed!!");
						}
						if (af2.getErrorEstimates()[2] < sigma2) {
							accepted = tphi.clone();
						}
						System.arraycopy(accepted, 0, tphi, 0, tphi.length);
					}
				}
			}
			if (xInd < peaksx.size() - 1) {
				if (fcnI2[xInd + 1] == 3.0 && xInd < peaksx.size() - 2) {
					jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd + 2)])
							- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)]));
					if (jj <= 1.0f && jj >= 0.1) {
						for (int k = 0; k < tphi.length; k++) {
							tphi[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
									- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
						}
						float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(tphi, 2.0f), 1.0f);
						float[] zi2 = FinderUtils.pow(2.0f,
								FinderUtils.scalarSubtract(newX, xpeaks[(Integer) peaksx.get(xInd)]));
						RobustRegression af2 = new RobustRegression();
						float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
						if (res2 == null || res2.length != zi2.length) {
							throw new Exception("Regression failed!!");
						}
						if (af2.getErrorEstimates()[2] < sigma2) {
							accepted = tphi.clone();
						}
						System.arraycopy(accepted, 0, tphi, 0, tphi.length);
					}
				}
				// When the extended slot right of shiftedInd is labelled 2 and the CN 2 peak sits
				// at lowIdx, the labels after the first slot are returned at once in CNs.
				if (fcnI2[shiftedInd + 1] == 2.0f) {
					if (xInd == lowIdx) {
						System.arraycopy(tphi, 1, CNs, 0, CNs.length);
						System.arraycopy(tphi, 0, fcnI2, 0, CNs.length);
						return CNs;
					}
					jj = 2.0f * (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])
							- Math.pow(2.0, xpeaks[lowIdx]));
					if (jj >= 0.1) {
						for (int k = 0; k < tphi.length; k++) {
							tphi[k] = Math.round(2.0f * (1.0f + (float) (Math.pow(2.0, xpeaks[(Integer) peaksx.get(k)])
									- Math.pow(2.0, xpeaks[(Integer) peaksx.get(xInd)])) / jj));
						}
						float[] mi2 = FinderUtils.scalarSubtract(FinderUtils.scalarDivide(tphi, 2.0f), 1.0f);
						float[] zi2 = FinderUtils.pow(2.0f,
								FinderUtils.scalarSubtract(newX, xpeaks[(Integer) peaksx.get(xInd)]));
						RobustRegression af2 = new RobustRegression();
						float[] res2 = af2.doRegression(mi2, zi2, 0.1f, 3, 4.685f, 1);
						if (res2 == null || res2.length != zi2.length) {
							throw new Exception("Regression failed!!");
						}
						if (af2.getErrorEstimates()[2] < sigma2) {
							accepted = tphi.clone();
						}
						System.arraycopy(accepted, 0, tphi, 0, tphi.length);
					}
				}
			}
			float[] result = new float[tphi.length];
			System.arraycopy(tphi, 0, result, 0, result.length);
			System.arraycopy(tphi, 0, fcnI2, 0, result.length);
			// Returns the extended labels, one longer than the input.
			return tphi;
		}
		// All other cases return the labels unchanged, apart from any CN 2 de-duplication above.
		return CNs;
	}

	/**
	 * Two instances are equal when netLRslope, maxIteration, minAneuploidFraction and useallChr
	 * all match; fitted peaks and gaussians are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
        if (obj == null) {    
            return false;    
       } else{
            if (obj instanceof PloidyCNAssignerCancer) {    
            	 PloidyCNAssignerCancer other = (PloidyCNAssignerCancer) obj;  
                int result = (this.netLRslope == other.netLRslope && this.maxIteration == other.maxIteration && this.minAneuploidFraction == other.minAneuploidFraction && this.useallChr == other.useallChr) ? 0 : -1;    
                if (result == 0) {    
                    return true;    
               }    
                else{
                    return false;   
               }    
           }    
            return false;    
       }    
    } 

	@Override
	public float[] getXpeaks() {
		return xpeaks;
	}

	@Override
	public float[] getYpeaks() {
		return ypeaks;
	}
	
	@Override
	public boolean getMaleSample() {
		return isMaleSample ;
	}
	
	@Override
	public void setMaleSample(boolean isMaleSample) {
		this.isMaleSample = isMaleSample ;
	}
 
	/**
	 * In virtual diploid mode this returns the base of the tallest peak, the first one when
	 * heights tie. Otherwise it returns the base of the last peak labelled 2, and throws when no
	 * peak is labelled 2.
	 */
	@Override
    public float getPeak2correction() throws Exception {
    	CombinedPeaks peaks = getPeaks();
    	if(isVirtualDiploid){
    		float maxHeight=0;
    		int maxIndex=-1;
    		List peakHeights=peaks.getHeights();
    		for(int i=0;i<peaks.numPeaks();i++){
    			if((Float)peakHeights.get(i) >maxHeight) {
    				maxHeight=(Float)peakHeights.get(i);
    				maxIndex=i;
    			}
    		}
    		return peaks.getBaseForIndex(maxIndex);
    	}
    	
    	else{
    		List cnss = peaks.getCN();
    		boolean found = false;
    		int indx = -1;
    		for (int i = 0; i < cnss.size(); i++) {
    			float cns1 = (Float) cnss.get(i);
    			if (cns1 == 2) {
    				indx = i;
    				found = true;
    			}
    		}
    		if (found && indx != -1) {
    			return peaks.getBase().get(indx);
    		} else {
    			throw new Exception(" No CN =2 peak found");
    		}
    	}
    }

	/**
	 * Returns the stored correction without looking at the peaks.
	 */
	public float getPeak2correction(boolean b) throws Exception {
		return peak2correction;
	}

	/**
	 * Base of the first peak labelled 2.
	 */
	public float getPeak2correction(boolean b, boolean isAuto) throws Exception {
		CombinedPeaks peaks = getPeaks();
		int indx = FinderUtils.findIndexFirst(peaks.getCN(), 2.0f, FinderUtils.CompareCondition.Equal);
		return peaks.getBase().get(indx);
	}

	@Override
	public float getRefCorrect(){
		return 0.0f;
	}

	public void setDLRS(float dlrs) {
		this.dlrs= dlrs;
	}
	public float getDLRS() {
		return this.dlrs;
	}
	
	/**
	 * Packs the histogram, the fitted mixture curve and the peak positions into a map as [x, y]
	 * rows. An exception is printed and whatever is already in the map is returned; any other
	 * throwable returns it silently.
	 */
	public HashMap<String, Object> diagnose() {
		HashMap<String, Object> map=new HashMap<String, Object>();
		
		try {
		try {
		float[][]  cghDist = new float[xpeaks.length][2];
		for (int i = 0; i < xpeaks.length; i++) {
			float[] m = new float[2];
			m[0]=xpeaks[i];
			m[1]=ypeaks[i];
			cghDist[i] = m;
		}
		
		map.put("CGH_DISTRIBUTION", cghDist);
		
		float minX = FinderUtils.min(xpeaks);
		float step = 0.001f * (FinderUtils.max(xpeaks) - minX);
		float[] steps = new float[1000];
		steps[0]=minX;
		
		for(int i=1;i<steps.length;i++)
			steps[i]=steps[i-1]+step;
		float sumSq=0.0f;
			
		// RMS sums the squared differences between each gaussian on its own and the histogram over
		// all gaussians, divides by the bin count, and is only logged.
		for (int i = 0; i < gaussians.length; i++)
		{
			float coeff=gaussians[i].getCoeff();
			float mu=gaussians[i].getMean();
			float sigma=gaussians[i].getSigma();
			for(int j=0;j<xpeaks.length;j++){
				float d = (float) (coeff*Gaussian.normpdf(xpeaks[j], mu, sigma)) - ypeaks[j];
				sumSq+=d*d;
			}
			
		}
		float rms=(float) Math.sqrt(sumSq/xpeaks.length);
		objLogger.debug("RMS "+ rms);

		float[][]  cghFits= new float[xpeaks.length][2];
		
		for (int i = 0; i < xpeaks.length; i++) {
			float y=0;
			float f1=0;
			// The mixture curve is divided by the total coefficient, so it is unchanged when the
			// coefficients sum to 1.
			for (int j = 0; j < gaussians.length; j++)
			{
				float coeff=gaussians[j].getCoeff();
				f1 +=coeff;
				float mu=gaussians[j].getMean();
				float sigma=gaussians[j].getSigma();
				y +=(float) (coeff*Gaussian.normpdf(xpeaks[i], mu, sigma));
			}
			float[] m = new float[2];
			m[0]=xpeaks[i];
			m[1]=y/f1;
			cghFits[i] = m;
			
		}
		map.put("CGH_FITS", cghFits);
		
		List PeakHeights= peaks.getHeights();
		List Peakbases= peaks.getBase();
		int ng=peaks.numPeaks();
		float[][] CghPeaks = new float[ng][2];
		for (int i = 0; i < ng; i++)
		{
			float[] m = new float[2];
			m[0] = (Float) Peakbases.get(i);
			m[1] = (Float)PeakHeights.get(i);
			CghPeaks[i] = m;
		}
		map.put("CGH_PEAKS", CghPeaks);
		return map;
		} catch (Exception ex) {
			ex.printStackTrace();
			return map;
		}
		} catch (Throwable t) {
			return map;
		}
	}
	
	public boolean isShifted(){
		return this.isShifted;
	}
	/**
	 * Derives the slope again from peak i's label in bc_2 and relabels every peak around it; the
	 * slope and the new labels are stored on peaks.
	 */
	public float determineSlope(int i, float[] bc_2) throws Exception {
	    
		float bslope = peaks.getBestSlope();
	
			// The CN list is deep-copied so the peaks object keeps its labels until setCN at the
			// end.
			List lst = (List) CGHUtil.deepCopy(peaks.getCN());
			
	    	if(gaussians.length>2)
			{
			
				RobustRegression af=new RobustRegression();
				float base=peaks.getBaseForIndex(i);  				  				
				List baseCN = peaks.getBase();
				int bn0= 0;
				// bn0 skips leading zero labels; an all-zero bc_2 runs the index past the end and
				// throws.
				while(bc_2[bn0]== 0){
					 bn0 = bn0 + 1;
				 }
				 float[] mi1 = new float[bc_2.length - bn0];
				 float[]  zi1 = new float[bc_2.length - bn0];
					 for (int j = 0; j < mi1.length; j++) {
						 mi1[j] =  bc_2[j + bn0];
						 zi1[j] = (Float)baseCN.get(j + bn0);
					 }
	
					 float[] mi11 =  FinderUtils.scalarSubtract(
	                 FinderUtils.scalarDivide( mi1 , 2f), 1.0f);
					 // With two or more points the robust slope is used; a single point leaves 0,
					 // which triggers the end-to-end slope.
					 if (zi1.length > 1) { 
						 af.doRegression(mi11 , FinderUtils.pow(2.0f, FinderUtils.scalarSubtract(zi1, base)), 0.1f, 3, 
								 4.685f, 1);
	                 bslope = af.getParameters()[1]; 			
					 }else {bslope = 0f;
					 }
			
			if(bslope==0){
				float mu17 = gaussians[gaussians.length-1].getMean();
				float mu18 = gaussians[0].getMean();
				
				// End-to-end slope: (2^(mu_last + 1) - 2^(mu_first + 1)) / (CN_last - CN_first);
				// means 0.585 and -1 with CNs 3 and 1 give (3 - 1) / 2 = 1.
				bslope=(float)((Math.pow(2.0,mu17+1.0f)-Math.pow(2.0,mu18+1.0f))/ ((Float)lst.get(lst.size()-1)-(Float)lst.get(0)));
			}
			
			}else if(gaussians.length >1 )
	    	{
				
				float mu17 = gaussians[gaussians.length-1].getMean();
				float mu18 = gaussians[0].getMean();
				
				bslope=(float)((Math.pow(2.0,mu17+1.0f)-Math.pow(2.0,mu18+1.0f))/ ((Float)lst.get(lst.size()-1)-(Float)lst.get(0)));
				
			}
			  // Peak i takes bc_2[i]. Peaks to the left get round(CN_i - 2 * linear gap / slope)
			  // and peaks to the right get round(CN_i + 2 * gap / slope), so slope 1, CN_i 2 and a
			  // right peak 0.585 above a base of 0 give 2 + 2 * 0.5 = 3.
			  lst.set(i, bc_2[i]);
			  float base=peaks.getBaseForIndex(i);
			  
			  for (int j=0 ;j<i;j++)
			  {
			  float base2 = peaks.getBaseForIndex(j);
			  double xDifference2max = Math.pow(2.0, base) - Math.pow(2.0, base2); 
			  lst.set(j, (float)Math.round((Float)lst.get(i)-2.0f*(float)(xDifference2max/bslope)));
			  
			  }
		      
			  for (int j=i+1 ;j<peaks.getBase().size();j++)
				  {
				  double xDifference2max = Math.pow(2.0, peaks.getBaseForIndex(j)) - Math.pow(2.0, base); 
				  lst.set(j, (float)Math.round((Float)lst.get(i)+2.0f*(float)(xDifference2max/bslope)));
				  
				  }
			  
	    	peaks.setBestSlope(bslope);
	    	peaks.setCN(lst);
	
		return bslope;
		
	}
	
	@Override
	public void setNumberOfProbesInPeak2(int noOfProbesInPeak2) {
		// The count is also printed and logged at debug level.
		this.noOfProbesInPeak2 = noOfProbesInPeak2;
		objLogger.debug("set Cn peak2 probe count = "+noOfProbesInPeak2);
		System.out.println ("set Cn peak2 probe count = "+noOfProbesInPeak2);
	}
	@Override
	public int getNumberOfProbesInPeak2() {
		return noOfProbesInPeak2;
	}
	public GaussParams[] getVirtualDiploid() {
		return virtualDiploid;
	}
	public void setVirtualDipParams(GaussParams[] virtualDiploid) {
		this.virtualDiploid = virtualDiploid;
	}

	public boolean isVirtualDiploid() {
		return isVirtualDiploid;
	}

	public void setVirtualDiploid(boolean isVrDip) {
		this.isVirtualDiploid = isVrDip;
	}


	private int bestPloidy=2;
	/**
	 * Returns the CN of the first tallest peak and stores it for the virtual diploid placement in
	 * assignCNforRegions; it falls back to 2 when no tallest peak is found.
	 */
	public int getBestPloidy(){
		List cn=peaks.getCN();
		Float maxHeight=FinderUtils.Max(peaks.getHeights());
		List maxip=FinderUtils.findIndices(peaks.getHeights(), maxHeight.floatValue(), FinderUtils.CompareCondition.Equal);
		if(!maxip.isEmpty()){
			bestPloidy= ((Float)cn.get((Integer)maxip.get(0))).intValue() ;
			return bestPloidy;
		}else
			bestPloidy=2;
		return bestPloidy;
	}
	
	public void setBestPloidy(int ploidy){
		bestPloidy=ploidy;
	}

	/**
	 * The tallest peak's CN wins whenever one is found; the ploidy argument is used only when none
	 * is.
	 */
	public void setBestPloidy(int ploidy, boolean isUser) {
		List cn=peaks.getCN();
		Float maxHeight=FinderUtils.Max(peaks.getHeights());
		List maxip=FinderUtils.findIndices(peaks.getHeights(), maxHeight.floatValue(), FinderUtils.CompareCondition.Equal);
		if(!maxip.isEmpty())
			bestPloidy= ((Float)cn.get((Integer)maxip.get(0))).intValue() ;
		else 
			bestPloidy=ploidy;
		
	}
	public GaussParams[] getNonDipSnpFits() {
		return nonDipSnpFits;
	}
	
	public void setNonDipSnpFits(GaussParams[] gaussians) {
		nonDipSnpFits= gaussians;
	}

	public HashMap<String, Object> getSnpPlotMap() {
		return snpPlotMap;
	}

	public void setSnpPlotMap(HashMap<String, Object> Dist) {
		snpPlotMap = Dist;
		
	}
	public boolean isIshyperploidCloneAdjusted() {
		return ishyperploidCloneAdjusted;
	}
	public void setIshyperploidCloneAdjusted(boolean ishyperploidAdjusted) {
		this.ishyperploidCloneAdjusted = ishyperploidAdjusted;
	}
	/**
	 * Set by oldperturb when a CN step looks skipped, and read by both labelling passes to insert
	 * a middle peak; nothing in this class sets it back to false.
	 */
	public boolean skippedCN=false;

}
