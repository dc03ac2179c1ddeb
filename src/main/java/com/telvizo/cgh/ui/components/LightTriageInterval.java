/*
 * A mutable holder of base-pair positions with public fields and no logic.
 */
package com.telvizo.cgh.ui.components;

/**
 * A light interval of the triage view: its base-pair bounds and how far they may be stretched, up
 * to the neighbouring probes.
 */
public class LightTriageInterval {
	public int begPos;
	public int endPos;
	public int maxStart;
	public int maxStop;
}
