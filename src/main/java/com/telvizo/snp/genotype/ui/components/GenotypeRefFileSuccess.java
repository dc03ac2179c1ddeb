/*
 * Reads the output folder that the genotype dialog stored under workspace key 31713, opens a
 * report whose message embeds that path, and reports success.
 */
package com.telvizo.snp.genotype.ui.components;

import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.application.worker.Worker;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.util.CGHUtil;

public class GenotypeRefFileSuccess extends Worker {

	public boolean doJob() {
		WorkSpace work = WorkSpace.getInstance();
		String destinatonPathS = (String) work.get(31713);

		CGHUtil.openReport(CGHMessages.getMessage(32170), CGHMessages.getMessage(32171)
				+ destinatonPathS
				+ CGHMessages.getMessage(32172), destinatonPathS);
		return true;
	}

}
