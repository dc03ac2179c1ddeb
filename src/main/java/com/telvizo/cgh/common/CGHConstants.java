package com.telvizo.cgh.common;

/**
 * Constant texts of the program.
 */
public class CGHConstants {

	/** The ploidy scores, in the order of the ploidy keys UND, HAP, HYPER, HYPO, M_HYPO. */
	public static final String[] PLOIDY_SCORES_LIST = { "Undetermined Ploidy Score", "Haploid Score", "Hyperdiploid Score",
			"Hypodiploid Score", "Masked Hypodiploid Score" };

	/** The average-score labels of the ploidy scores, in the order of {@link #PLOIDY_SCORES_LIST}. */
	public static final String[] ABS_PLOIDY_SCORES_LIST = { "Undetermined Average Score", "Haploid Average Score",
			"Hyperdiploid Average Score", "Hypodiploid Average Score", "Masked Hypodiploid Average Score" };

	/** The columns of the ploidy score table: the ploidy, then its score, min, max and average. */
	public static final String[] PLOIDY_TABLE_COLUMNS = { "Ploidy", "Score", "Min", "Max", "Average" };
}
