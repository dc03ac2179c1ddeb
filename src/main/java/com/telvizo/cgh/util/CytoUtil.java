package com.telvizo.cgh.util;

import java.io.File;
import java.io.IOException;

/**
 * Helpers of the cytogenetics part of the program.
 */
public class CytoUtil {

	/**
	 * The canonical form of a path (resolved against parent when one is given); isDirectory tells
	 * whether the path names a folder. Nothing is created.
	 */
	public static File getCanonicalizedFile(Object parent, String path, boolean isDirectory) {
		File file = parent == null ? new File(path) : new File(parent.toString(), path);
		try {
			file = file.getCanonicalFile();
		} catch (IOException e) {
			file = file.getAbsoluteFile();
		}
		return file;
	}
}
