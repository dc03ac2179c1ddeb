/*
 * Turns a listed record's stored aberration calls for one chromosome into MSTInterval objects. It
 * finds the record in the record list kept in the WorkSpace and copies each AberrantInterval field
 * by field.
 */
package com.telvizo.cgh.stacked.data;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.liteMultiSampleTriage.model.MSTInterval;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.labs.cgh.analysis.AberrantInterval;

import java.util.ArrayList;
import java.util.List;

/**
 * The intervals the records view shows for a record.
 */
public class IntervalDataUtil {

	/**
	 * The aberrations called on one chromosome of the record (the top-level ones of its aberration
	 * result), as intervals of the chromosome's probes; null when the record is not listed or has
	 * no aberration result.
	 * 
	 * @param chrIndex
	 *            the 0-based index of the chromosome in the record's chromosome names
	 */
	public static List<MSTInterval> getAberrantIntervalsWithoutSupressed(String recordId, int chrIndex) {
		// The workspace entry is cast unchecked to a list of Record; a missing entry gives null.
		List<Record> records = (List<Record>) WorkSpace.getInstance().get(CytoWorkspaceKeys.CURRENT_RECORD_LIST);
		if (records == null) {
			return null;
		}
		for (Record record : records) {
			// Only the first record with this id is used.
			if (record.getRecordId().equals(recordId)) {
				AberrationResult result = record.getAberrationResult();
				if (result == null) {
					return null;
				}
				List<MSTInterval> intervals = new ArrayList<MSTInterval>();
				// chrIndex picks the chromosome name from the record's names, so an index outside
				// that array throws ArrayIndexOutOfBoundsException.
				for (AberrantInterval aberration : result.getAberrantIntervals(record.getChrNames()[chrIndex])) {
					MSTInterval interval = new MSTInterval();
					// chr holds the index the caller passed, not a number parsed from the
					// chromosome name.
					interval.chr = chrIndex;
					interval.begIndex = aberration.begInd;
					interval.endIndex = aberration.endInd;
					interval.start = aberration.begPos;
					interval.stop = aberration.endPos;
					interval.noOfNonNanProbes = aberration.numOfNonNaNProbes;
					intervals.add(interval);
				}
				// A record with a result but no calls on this chromosome gives an empty list, not
				// null.
				return intervals;
			}
		}
		// Reached when no listed record has this id.
		return null;
	}
}
