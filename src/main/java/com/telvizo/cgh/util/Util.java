package com.telvizo.cgh.util;

/**
 * Facts about the platform the program runs on, and the kinds of data values.
 */
public class Util {
	/** True when the program runs on macOS. */
	public static final boolean isMacOS = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

	/** The kind of a data value. */
	public enum DATATYPE {
		/** A plain ratio (not a logarithm). */
		ratio
	}
}
