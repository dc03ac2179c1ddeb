/*
 * Integer keys under which values are kept in and read from the WorkSpace. A key is only a number,
 * so two constants that share a value would read and write the same entry.
 */
package com.telvizo.cgh.ui;

/**
 * Keys of the values kept in the WorkSpace.
 */
public interface CytoWorkspaceKeys {
	/** The workflow's aberration results (an AberrationResults). */
	int ABERRATION_RESULTS = 502;
	/** Whether the last record check-out succeeded (a Boolean). */
	int IS_RECORD_CHECKED_OUT = 21177;
	/**
	 * The block from 31800 to 31817 runs without gaps; a new key must use a number that no other
	 * constant uses.
	 */
	int F1_CURRENT_SELECTED_PANEL = 31800;
	int LAST_F1_CURRENT_SELECTED_PANEL = 31801;
	/**
	 * IntervalDataUtil reads this entry as a List of Record.
	 */
	int CURRENT_RECORD_LIST = 31802;
	int COMMON_DEFAULT_SETTINGS = 31803;
	int SAMPLE_OUTPUT_DIR_USE_SAMPLE_ATTRS = 31804;
	int SAMPLE_OUTPUT_DIR_SAMPLE_ATTRS = 31805;
	int ABERRATION_ID_FOR_REMOVE = 31806;
	int CALL_LOH_ACROSS_PQ_ARM = 31807;
	int DIPLOID_CORRECTION_FOR_MANUAL_STEP = 31808;
	/** Set true when a workflow asks to be rerun with changed peaks. */
	int IS_MANUAL_REASSIGN_WORKFLOW = 31752;
	/** The changed-peak list that a manual-fit rerun applies. */
	int CYTO_CHANGE_PEAK_LIST_INFO = 31753;
	/** The step name a manual-fit rerun starts from ("DiploidCentralization", "AberrationAlgo"). */
	int MANUAL_REASSIGN_CALL_STEP = 31754;
	int MANUAL_FIT_CALLED = 31809;
	int MANUAL_REASSIGN_RECORD = 31810;
	int MANUAL_WF_HISTORY_LOG = 31811;
	int MICROARRAY_FOR_RERUN_JOB = 31812;
	int OPEN_CGH_SNP_FIT_FROM_SAMPLE_REVIEW = 31813;
	int RERUN_JOB = 31814;
	int RERUN_JOB_NAME = 31815;
	int RERUN_RECORD_ID = 31816;
	int WORKFLOW_JOB_DESC = 31817;
}
