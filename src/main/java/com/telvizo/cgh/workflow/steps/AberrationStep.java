/*
 * Calls aberrations array by array. Each array's result is taken from the results, or created and
 * added. A configured StepGramAnalyzer runs on it, and its intervals, listed per chromosome index,
 * get base-pair positions from the array's design. The positioned intervals are then stored on the
 * result under the chromosome name. Each array runs in its own try block, so a failure is logged
 * and the rest still run. Results already marked calculated are skipped, and the same results
 * object is returned.
 */
package com.telvizo.cgh.workflow.steps;

import com.telvizo.cgh.algorithm.ADTypeAberrationResult;
import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArrayInfo;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.dna.result.AbstractResults;
import com.telvizo.labs.cgh.analysis.AberrantInterval;
import com.telvizo.labs.cgh.analysis.StepGramAnalyzer;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The aberration calling step ("AberrationAlgo"): finds the aberrations of each array with the
 * step-gram analyzer and keeps them, chromosome by chromosome, on the array's aberration result
 * (nested aberrations linked to their parent). An array whose aberrations are calculated already is
 * left as is.
 */
public class AberrationStep implements Step {
	private static Logger objLogger = Logger.getLogger(AberrationStep.class.getName());

	/** The default deepest nesting level of aberrations (one level of aberrations within an aberration). */
	public static final int DEFAULT_NESTING_FILTER = 1;
	/** The score an aberration must reach, in noise units. */
	private static final float DEFAULT_THRESHOLD = 6f;

	/**
	 * Returns null and does nothing; this step's work is in the overload taking arrays and
	 * results.
	 */
	public Object processStep(Object input) throws CGHException {
		return null;
	}

	/**
	 * Calls the aberrations of the arrays; an array without a result in results gets a new one.
	 * 
	 * @return the results
	 */
	@Override
	public AbstractResults processStep(MicroArrayInfo[] arrays, AbstractResults results) throws CGHException {
		for (MicroArrayInfo info : arrays) {
			IMicroArray array = info.getArray();
			// An exception here, including a wrong result type from the cast, is logged and the
			// loop moves on to the next array.
			try {
				AberrationResult result = (AberrationResult) results.getResultById(array.getId());
				// A new result is added to results before the analysis runs, so it stays there
				// even when the analysis then fails.
				if (result == null) {
					result = new ADTypeAberrationResult();
					result.setMicroArray(array);
					result.setSamples(new String[] { array.getName() });
					results.addResult(result);
				} else if (result.isAberrationCalculated) {
					objLogger.info("Aberrations already called for array: " + array.getName());
					continue;
				}
				CGHUtil.setProgressMessage("Calling aberrations of array " + array.getName());
				StepGramAnalyzer analyzer = new StepGramAnalyzer();
				// Argument 0 is the score threshold of 6 noise units. The nesting filter allows
				// aberrations one level deep within another.
				analyzer.setArg(0, DEFAULT_THRESHOLD);
				analyzer.setArg(1, true);
				analyzer.setArg(2, true);
				analyzer.setArg(3, 0f);
				analyzer.setMaxNestingFilter(DEFAULT_NESTING_FILTER);
				analyzer.setArg(5, false);
				// Data and result id must be set before analyze(), which works on them.
				analyzer.setData(result);
				analyzer.set_resultID(result.getResultId());
				analyzer.analyze();
				if (result instanceof ADTypeAberrationResult) {
					((ADTypeAberrationResult) result).setAnalyzer(analyzer, WorkSpace.getInstance().getExperimentalCondition());
				}
				Design design = array.getDesign();
				String[] chrNames = design.getChrNames();
				// The design positions are read with the same replicate setting as the result's
				// data, so the analyzer's probe indexes point into matching start and stop lists.
				boolean replicateOn = result.getRecordNormalization().isReplicateOn();
				for (int ci = 0; ci < chrNames.length; ci++) {
					// Sample index 0 is the single sample a new result is given above.
					AberrantInterval[] intervals = analyzer.getAllIntervals(0, ci);
					ArrayList starts = design.getDesignData(Design.START, chrNames[ci], replicateOn);
					ArrayList stops = design.getDesignData(Design.STOP, chrNames[ci], replicateOn);
					for (AberrantInterval interval : intervals) {
						// An interval spans from the start of its first probe to the stop of its
						// last: begInd 10 and endInd 25 take starts[10] and stops[25].
						interval.setPos((Integer) starts.get(interval.begInd), (Integer) stops.get(interval.endInd));
					}
					result.setAberrantIntervals(chrNames[ci], intervals);
				}
				objLogger.info("Aberrations called for array: " + array.getName());
			} catch (Exception e) {
				objLogger.error("Aberration calling failed for array: " + array.getName(), e);
			}
		}
		return results;
	}
}
