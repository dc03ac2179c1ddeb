package com.telvizo.snp.misc;

import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.EncryptDecryptConfigFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Parses snpConfig.properties for resource related information
 *
 */
public class SNPConfig {
	private static Properties snpProperties;
	private static boolean readOnce;
	
	private static Logger objLogger = Logger.getLogger(SNPConfig.class.getName());
	
	public final static String LOH_DEFAULT_VALUE = "LOH.THRESHOLD_DEFAULT_VALUE";
	public final static String LOH_MIN_VALUE = "LOH.THRESHOLD_MIN_VALUE";
	public final static String LOH_MAX_VALUE = "LOH.THRESHOLD_MAX_VALUE";

	public final static  String ASCN_DEFAULT_VALUE = "ASCN.THRESHOLD_DEFAULT_VALUE";
	public final static String ASCN_MIN_VALUE = "ASCN.THRESHOLD_MIN_VALUE";
	public final static String ASCN_MAX_VALUE = "ASCN.THRESHOLD_MAX_VALUE";
	

	/**
	 * Static initialization block
	 */
	static {
		snpProperties = null;
		readOnce = false;
	}

	/**
	 * Reads and decrypts the snp config file and related 
	 * information is stored as  Property objects
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void readConfigFile() throws FileNotFoundException, IOException {
		// readOnce is set before the read, so a missing or unreadable file is tried only once and
		// later calls fall back to defaults without retrying.
		readOnce = true;
		
		// The file path comes from the SNP_CONFIG property and defaults to
		// config/SnpConfig.properties.
		String propFile = CGHUtil.getProperty("SNP_CONFIG", "config/SnpConfig.properties");
		snpProperties = EncryptDecryptConfigFile.decryptPropertiesFile(propFile);
	}

	/**
	 * Gets the property.
	 * @param propertyName the preference name
	 * @return the res value
	 */
	public static String getProperty(String propertyName) {
		// Loading happens on the first call, and the result is null whenever the file could not be
		// loaded or the key is absent.
		if ((snpProperties == null) && !readOnce) {
			try {
				readConfigFile();
			} catch (FileNotFoundException fnfe) {
				objLogger.error("Could not find snpConfig file, so will use default values. : "+fnfe.getMessage());
			} catch (IOException ioe) {
				objLogger.error("Could not read snpConfig file, so will use default values. : "+ioe.getMessage());
			}
		}
		
		if (snpProperties != null) {
			return snpProperties.getProperty(propertyName);
		}
		
		return null;
	}
	
	/**
	 * Gets the property.
	 * @param propertyName the preference name
	 * @param defValue the default value
	 * @return the res value
	 */
	public static String getProperty(String propertyName, String defValue) {
		Object res = getProperty(propertyName);
		
		if (res == null) {
			return defValue;
		}
		
		return res.toString();
	}

	/**
	 * Gets the property.
	 *
	 * @param propertyName the preference name
	 * @param defValue the default value
	 * @return the resource value
	 */
	public static boolean getProperty(String propertyName, boolean defValue) {
		String s = getProperty(propertyName);
		if (s == null) {
			return defValue;
		}
		s = s.trim();
		// After trimming, only "true" or "false" in any letter case is accepted; any other text
		// returns the default.
		if (s.compareToIgnoreCase("true") == 0) {
			return true;
		} else if (s.compareToIgnoreCase("false") == 0) {
			return false;
		}
		return defValue;
	}

	/**
	 * Gets the property.
	 *
	 * @param propertyName the preference name
	 * @param defValue the default value
	 * @return the resource value
	 */
	public static float getProperty(String propertyName, float defValue) {
		String s = getProperty(propertyName);
		if (s == null) {
			return defValue;
		}
		// An unparsable value throws NumberFormatException here instead of returning the default.
		return Float.parseFloat(s);
	}
	
	/**
	 * Gets the property.
	 * @param propertyName the preference name
	 * @param defValue the default value
	 * @return the res value
	 */
	public static int getProperty(String propertyName, int defValue) {
		String s = getProperty(propertyName);
		if (s == null) {
			return defValue;
		}
		int res = -1;
		try {
			// Unparsable text, including text with surrounding spaces, falls back to the default.
			res = Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			res = defValue;
		}
		
		return res;
	}
	
	/**
	 * Gets the property.
	 * @param propertyName the preference name
	 * @param defValue the default value
	 * @return the resource value
	 */
	public static double getProperty(String propertyName, double defValue) {
		String s = getProperty(propertyName);
		if (s == null) {
			return defValue;
		}
		// As with the float variant, an unparsable value throws NumberFormatException.
		return Double.parseDouble(s);
	}

}
