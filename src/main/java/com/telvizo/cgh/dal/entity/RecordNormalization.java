package com.telvizo.cgh.dal.entity;

import java.io.Serializable;

/**
 * How a record's array data is normalized when read: whether replicate probes are combined, the
 * GC correction fitted for it (the coefficients of the GC percent polynomial, lowest power first,
 * and the GC window size they were fitted on), and the diploid centralization correction (a log
 * ratio shift added to every log ratio; 0 when none is applied).
 */
public class RecordNormalization implements Serializable {
	private static final long serialVersionUID = 1L;

	private final boolean replicateOn;
	private float[] gcParamsBetaValues;
	private String gcWindowSize;
	private float diploidCentralizationCorrection;

	public RecordNormalization(boolean replicateOn) {
		this.replicateOn = replicateOn;
	}

	public boolean isReplicateOn() {
		return replicateOn;
	}

	public float[] getGcParamsBetaValues() {
		return gcParamsBetaValues;
	}

	public void setGcParamsBetaValues(float[] gcParamsBetaValues) {
		this.gcParamsBetaValues = gcParamsBetaValues;
	}

	public String getGCWindowSize() {
		return gcWindowSize;
	}

	public void setGCWindowSize(String gcWindowSize) {
		this.gcWindowSize = gcWindowSize;
	}

	public float getDiploidCentralizationCorrection() {
		return diploidCentralizationCorrection;
	}

	public void setDiploidCentralizationCorrection(float diploidCentralizationCorrection) {
		this.diploidCentralizationCorrection = diploidCentralizationCorrection;
	}
}
