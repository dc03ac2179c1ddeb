/*
 * A single-constant enum, so Gaussian is the only selectable density.
 */
package com.telvizo.snp.misc;

/**
 * The density function of the components of a fitted mixture.
 */
public enum FunctionType {
	Gaussian
}
