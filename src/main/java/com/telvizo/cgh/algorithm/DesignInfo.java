/*
 * Wraps an imported design to locate centromeres: getCentomereStartStopIndexes counts the
 * chromosome's probe starts against the centromere bounds of the design's genome build, while the
 * static getCentomereStartStopPosition returns the bounds from the workspace's build.
 */
package com.telvizo.cgh.algorithm;

import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.dal.entity.GenomeBuild;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Where the centromeres lie on a design's chromosomes, from the design's genome build.
 */
public class DesignInfo {
	private static Logger objLogger = Logger.getLogger(DesignInfo.class.getName());

	private final Design design;

	private DesignInfo(Design design) {
		this.design = design;
	}

	/** The information of an imported design; null when no design has this id. */
	public static DesignInfo getDesignInfo(String designIdentifier) {
		Design design = WorkSpace.getInstance().getDesigns().getDesignById(designIdentifier);
		return design == null ? null : new DesignInfo(design);
	}

	/**
	 * Where the centromere lies among the chromosome's probes (in the replicated layout with
	 * replicateOn): {index of the first probe at or after the centromere start, index of the first
	 * probe after the centromere stop}. Probes before the first index lie on the p arm, those from
	 * the second on the q arm. When the build has no centromere for the chromosome both are the
	 * probe count.
	 */
	public int[] getCentomereStartStopIndexes(String chrName, boolean replicateOn) {
		ArrayList starts = design.getDesignData(Design.START, chrName, replicateOn);
		// Long.MAX_VALUE as the default makes every probe count toward both indexes when the build
		// lookup fails, giving the probe count twice.
		long centStart = Long.MAX_VALUE;
		long centStop = Long.MAX_VALUE;
		try {
			GenomeBuild chr = GenomeBuild.getGenomeBuild(design.getGenomeBuild(), chrName);
			centStart = chr.getCentStart();
			centStop = chr.getCentStop();
		} catch (CGHException | IncompleteImportException e) {
			objLogger.warn("No centromere for " + chrName + " of design " + design.getId() + ": " + e.getMessage());
		}
		int[] indexes = new int[2];
		// The loop counts rather than searches, so the counts equal the indexes described only
		// when the starts ascend. Example: starts [100, 200, 300, 400] with centromere 150 to 250:
		// 100 counts for both and 200 only for the second, giving {1, 2}.
		for (Object start : starts) {
			// Each start must be an Integer; any other type throws ClassCastException.
			int position = ((Integer) start).intValue();
			if (position < centStart) {
				indexes[0]++;
			}
			if (position <= centStop) {
				indexes[1]++;
			}
		}
		return indexes;
	}

	/** {centromere start, centromere stop} of the chromosome in the workspace's genome build. */
	public static int[] getCentomereStartStopPosition(String chrName) throws CGHException, IncompleteImportException {
		GenomeBuild chr = GenomeBuild.getGenomeBuild(WorkSpace.getInstance().getBuidName(), chrName);
		// The long bounds are narrowed to int.
		return new int[] { (int) chr.getCentStart(), (int) chr.getCentStop() };
	}
}
