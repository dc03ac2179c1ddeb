/*
 * Answers whether an array's absolute copy-number model can be reused. It walks from the
 * aberration result to its SNP result and on to that result's copy-number assigner. It returns
 * true only when the SNP result's id ends with the aberration result's id and the assigner reports
 * copy numbers on its peaks.
 */
package com.telvizo.snp.copynumber.workflow;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.algorithm.SNPResult;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.snp.copynumber.IAssigner;

import org.apache.log4j.Logger;

/**
 * Helpers of the absolute copy-number steps.
 */
public class AbsoluteCNUtil {
	private static Logger objLogger = Logger.getLogger(AbsoluteCNUtil.class.getName());

	/**
	 * True when the array's absolute copy-number model is already computed: the aberration
	 * result's SNP result belongs to it ("SNP#" + its id) and holds a copy-number assigner whose
	 * peaks have their copy numbers (as left by an earlier run, or by the SNP copy-number step
	 * when it asks for a rerun with changed peaks).
	 */
	public static boolean isAbsCNcomputationDoneForArray(IMicroArray array, AberrationResult aberrationResult) {
		// A null aberration result gives false before the array is ever read.
		SNPResult snpResult = aberrationResult == null ? null : aberrationResult.getSnpResult();
		// A SNP result whose id does not end with this result's id counts as not done, so no
		// assigner is taken from it.
		if (snpResult == null || !snpResult.getResultId().endsWith(aberrationResult.getResultId())) {
			return false;
		}
		IAssigner assigner = snpResult.getCNAssigner();
		// A missing assigner is treated as not computed rather than as an error.
		boolean done = assigner != null && assigner.arePeaksAssignedCN();
		objLogger.debug("absolute CN model of array " + array.getName() + (done ? " is computed" : " is not computed"));
		return done;
	}
}
