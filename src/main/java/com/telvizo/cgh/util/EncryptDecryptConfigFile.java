/*
 * Every call to decryptPropertiesFile throws an IOException naming the path and returns nothing,
 * so a caller must catch it and use its own defaults.
 */
package com.telvizo.cgh.util;

import java.io.IOException;
import java.util.Properties;

/**
 * Reads encrypted configuration files. The encryption is not part of this program, so no file can
 * be decoded: every read fails and the callers fall back to their defaults.
 */
public class EncryptDecryptConfigFile {

	public static Properties decryptPropertiesFile(String path) throws IOException {
		throw new IOException("Cannot decrypt " + path);
	}
}
