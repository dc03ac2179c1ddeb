/*
 * Finds aberrant intervals per chromosome with a step-gram analyzer, then subtracts each
 * qualifying interval's level from the log ratios to give residuals. The inherited data must be
 * set, and calculateAberrations must run before any residual method, because it runs the analysis
 * and allocates the per-chromosome residual cache that every later method reads. Residual arrays
 * are copied lazily from the data's log ratios on first access. Interval subtraction then edits
 * the cached arrays, so results build up across calls until calculateAberrations resets the cache.
 */
package com.telvizo.snp.gcCorrection;

import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.RecordNormalization;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.cgh.util.MathUtil;
import com.telvizo.cgh.workflow.steps.AberrationStep;
import com.telvizo.labs.cgh.BadDesignException;
import com.telvizo.labs.cgh.Interval;
import com.telvizo.labs.cgh.Operation;
import com.telvizo.labs.cgh.analysis.AberrantInterval;
import com.telvizo.labs.cgh.analysis.AnalysisException;
import com.telvizo.labs.cgh.analysis.StepGramAnalyzer;
import com.telvizo.labs.cgh.stats.Stats;
import com.telvizo.snp.misc.SNPConfig;

import java.util.ArrayList;
import java.util.List;

public class Residual extends Operation
{
	private int iter = 10;
	/**
	 * Default taken from SNPConfig; the constructor replaces it with its argument.
	 */
	private float alphaThresh = SNPConfig.getProperty("GC.alphaThreshold", 0.001f);
	private StepGramAnalyzer sgAnalyzer = null;
	/**
	 * Intervals whose absolute level is at or below this value are not subtracted.
	 */
	private float aberrThresh = SNPConfig.getProperty("GC.AberrationFilterHeight", 0.3f);
    /**
     * One residual array per chromosome, indexed by chromosome number. It is null until
     * calculateAberrations runs, and each entry is null until first read.
     */
    private float[][] chrResidualAllChrs = null;
	
	public Residual(int iter, float alphaThresh, float aberrThresh)
    {
		this.alphaThresh = alphaThresh;
		this.iter = iter;
		this.aberrThresh = aberrThresh;
		
		sgAnalyzer = new StepGramAnalyzer();
        // If setArg throws IllegalAccessException, the trace is printed and construction finishes
        // with only the arguments set before the failure.
        try {
            sgAnalyzer.setArg(0, 6f);
            sgAnalyzer.setArg(1, true);
            sgAnalyzer.setArg(2, true);
            sgAnalyzer.setArg(3, 0f);
            sgAnalyzer.setMaxNestingFilter(AberrationStep.DEFAULT_NESTING_FILTER);
            sgAnalyzer.setArg(5,false);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
	
	public void setResultId(String resultId)
	{
	    this.sgAnalyzer.set_resultID(resultId);
	}
	
	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public String getLongName()
	{
		return null;
	}
	
	public boolean calculateAberrations(int chr) throws AnalysisException 
    {	    
        try {
            if (_data == null) {
                throw new AnalysisException("CGH data not provided");
            }
            sgAnalyzer.setData(_data);
            // Reallocating the cache here discards residuals from any earlier run.
            chrResidualAllChrs = new float[_data.getNumOfChromosomes()][];
            return sgAnalyzer.analyze();
        } catch (AnalysisException e) {
            throw e;
        }
    }
	
	/**
	 * Calculate residual for all chromosomes
	 * @param filterWindow
	 * @throws AnalysisException
	 * @throws BadDesignException
	 */
	private void calculateResidual(int filterWindow) throws AnalysisException, BadDesignException
	{
		// The filtered intervals come from the analysis run by calculateAberrations. The residual
		// array for each chromosome is fetched from the cache, which is filled on first use.
		int numChromosomes=_data.getNumOfChromosomes();
		for(int ci=0;ci<numChromosomes;ci++)
		{
		    AberrantInterval[] intervals = getValidIntervals(getIntervals(filterWindow, ci));
		    // For all residual distribution of data this is filtering done for the intervals otherwise should be applied to all intervals
		    
			float[] residual=getDataLogRatioResiduals(ci);
			
			// The subtraction also changes the cached array in place, so a second call subtracts
			// the means again. For example, a value of 0.5 in an interval with mean 0.4 becomes
			// 0.1, then -0.3.
			chrResidualAllChrs[ci] = updateChrResidualData(ci, residual, intervals);
			
		}
	}
    
    /**
     * Calculate residual for all chromosomes
     * @param filterWindow
     * @throws AnalysisException
     * @throws BadDesignException
     */
    private void calculateResidual(int filterWindow, IMicroArray ma) throws AnalysisException, BadDesignException
    {
        int numChromosomes=_data.getNumOfChromosomes();
        for(int ci=0;ci<numChromosomes;ci++)
        {
             
            // Unlike the one-argument version, interval levels are replaced by medians of the
            // array's own log ratios before filtering.
            AberrantInterval[] intervals = getValidIntervals(getIntervals(filterWindow, ci), ma);
            // For all residual distribution of data this is filtering done for the intervals otherwise should be applied to all intervals
            
            float[] residual=getDataLogRatioResiduals(ci);
            
            chrResidualAllChrs[ci] = updateChrResidualData(ci, residual, intervals);
            
        }
    }
	
	/**
	 * The deep copy keeps residual edits from changing the log ratios held by the data object.
	 */
	private float[] getDataLogRatioResiduals(int chr) {
	    if (chrResidualAllChrs[chr] == null) {
	        float[] dataLogLatio = null;
            try {
                dataLogLatio = _data.getDataLogRatio(chr, 0);
            } catch (BadDesignException e) {
                e.printStackTrace();
            }
            chrResidualAllChrs[chr] = (float[]) CGHUtil.deepCopy(dataLogLatio);
	    }
        return chrResidualAllChrs[chr];
    }

    /**
     * Only intervals on this chromosome are applied, over begInd..endInd inclusive. Indices past
     * the array end are skipped. The passed array is changed in place and a deep copy is returned.
     * An exception stops the loop with earlier subtractions kept.
     */
    private float[] updateChrResidualData(int chr, float[] residual, Interval[] intervals) {
        try {
            for(Interval interval: intervals)
            {
                if(interval.chr==chr)
                {
                    for (int i=interval.begInd;i<=interval.endInd;i++)
                    {
                        if (i < residual.length)
                        {
                            residual[i]-=interval.mean;
                        }
                    }
                }       
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
         return (float[]) CGHUtil.deepCopy(residual);
    }
    
    /**
     * The argument is used as the analyzer's filter window.
     */
    public float[] getResidualData(int iter) throws AnalysisException, BadDesignException {
        calculateResidual(iter);
        return getDataLogRatioResidualsAllChrs();
    }

    public float[] getResidualData(int iter, IMicroArray ma) throws AnalysisException, BadDesignException {
        calculateResidual(iter, ma);
        return getDataLogRatioResidualsAllChrs();
    }


    /**
     * Get data log ratio residuals across all the chromosomes.
     */
    public float[] getDataLogRatioResidualsAllChrs()
    {
        // Chromosome residuals are joined in index order into one array. Entries not yet cached
        // are copied from the raw log ratios first.
        float[][] d=new float[this.chrResidualAllChrs.length][];
       
        for(int ci=0;ci<d.length;ci++)
        {
            d[ci]=getDataLogRatioResiduals(ci);
        }
        float[] data=Stats.concatenate(d);
        return data;
    }
    
    private float estimateAlpha()
    {
        try
        {
            return Stats.calcAlphaByMedian(getDataLogRatioResidualsAllChrs(), 10);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any failure, including a cache not yet allocated, gives NaN.
            return Float.NaN;
        }
    }
 
    public AberrantInterval[] getIntervals(int filterWindow,int chr) throws AnalysisException
    {
    	return sgAnalyzer.getIntervals(filterWindow, chr);
    }
    
    private AberrantInterval[] getValidIntervals(AberrantInterval[] aberrs)
    {
        ArrayList<AberrantInterval> res = new ArrayList<AberrantInterval>();
        if (aberrs != null) {
            for (int i = 0; i < aberrs.length; i++) {
                // Worked example with threshold 0.3: a mean of -0.35 is kept and a mean of 0.2 is
                // dropped. A null input yields an empty array.
                if (Math.abs(aberrs[i].mean) > aberrThresh) {
                    res.add(aberrs[i]);
                }
            }
        }
        return res.toArray(new AberrantInterval[0]);
    }

    private AberrantInterval[] getValidIntervals(AberrantInterval[] aberrs, IMicroArray ma)
    {
        ArrayList<AberrantInterval> res = new ArrayList<AberrantInterval>();
        if (aberrs != null && aberrs.length != 0) {
            
            RecordNormalization rn = CytoUtil.getRecordNormalizationForMicroArray();
            
            try {
                // The log ratios are fetched once, for the chromosome of the first interval, and
                // then used for every interval in the array.
                float[] dArr = ma.getLogRatios(ma.getDesign().getChrNames()[aberrs[0].chr], true, true, rn);
                for (int i = 0; i < aberrs.length; i++) {
                    // Inclusive range length; a zero length means endInd is one less than begInd.
                    float[] tmpArr = new float[aberrs[i].endInd - aberrs[i].begInd + 1];
                    if (tmpArr.length == 0) {
                        continue;
                    }
                    try {
                        // If the copy fails, tmpArr keeps zeros in the uncopied positions and the
                        // median is still taken from it.
                        System.arraycopy(dArr, aberrs[i].begInd, tmpArr, 0, tmpArr.length);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    float median = MathUtil.calcMedianfloatArray(tmpArr, true);
                    // Overwrites the level on the analyzer's interval object itself, so later
                    // readers of these intervals see the median.
                    aberrs[i].mean = median;
                    if (Math.abs(aberrs[i].mean) > aberrThresh) {
                        res.add(aberrs[i]);
                    }
                }
            } catch (CGHException e) {
                // On these exceptions, the intervals collected so far are returned.
                e.printStackTrace();
            } catch (IncompleteImportException e) {
                e.printStackTrace();
            }
        } else {
            return new AberrantInterval[0];
        }
        return res.toArray(new AberrantInterval[0]);
    }
    
    /**
     * Joins the unfiltered intervals of every chromosome in index order; chromosomes with no
     * intervals add nothing.
     */
    public AberrantInterval[] getAllintervals(int filterWindow) throws AnalysisException
    {
        int numChromosomes = _data.getNumOfChromosomes();
        List<AberrantInterval> l = new ArrayList<AberrantInterval>();
        for(int ci=0;ci<numChromosomes;ci++)
        {
            AberrantInterval[] intervals = getIntervals(filterWindow, ci);
            if(intervals != null)
            {
                for (int i = 0;i < intervals.length;i++) {
                    l.add(intervals[i]);
                }
            }
        }
        return l.toArray(new AberrantInterval[]{});
    }
    
    private float[] residualLogRatio(float[] dataLogRatio,AberrantInterval[] intervals)
    {
    	// Positions outside every interval stay 0 rather than taking the raw log ratio.
    	float[] residual=new float[dataLogRatio.length];
    	for(int ii=0;ii<intervals.length;ii++)
    	{
    		AberrantInterval iv=intervals[ii];
    		for(int j=iv.begInd;j<=iv.endInd;j++)
    		{
    			residual[j]=dataLogRatio[j]-iv.mean;
    		}
    	}
    	return residual;
    }
}
