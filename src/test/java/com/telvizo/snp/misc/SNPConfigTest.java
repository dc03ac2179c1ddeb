package com.telvizo.snp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SNPConfigTest {

	@Test
	public void answersDefaultsWhenTheEncryptedFileCannotBeRead() {
		assertNull(SNPConfig.getProperty(SNPConfig.LOH_DEFAULT_VALUE));
		assertEquals(0.35f, SNPConfig.getProperty(SNPConfig.LOH_DEFAULT_VALUE, 0.35f), 0f);
		assertEquals(7, SNPConfig.getProperty(SNPConfig.ASCN_MAX_VALUE, 7));
		assertEquals(true, SNPConfig.getProperty("ANY_FLAG", true));
		assertEquals("x", SNPConfig.getProperty("ANY_TEXT", "x"));
	}
}
