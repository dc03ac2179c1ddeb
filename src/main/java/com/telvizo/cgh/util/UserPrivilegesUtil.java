/*
 * Answers privilege checks from a comma-separated setting instead of a signed-in account.
 */
package com.telvizo.cgh.util;

import java.util.Arrays;

/**
 * The privileges of the signed-in user. The program has no sign-in: the current user holds the
 * privileges the setting USER_PRIVILEGES lists (comma separated).
 */
public class UserPrivilegesUtil {

	/** True when the current user holds the privilege, e.g. "Workflow Submission". */
	public static boolean isCurrentUserHasPrvlg(String privilegeName) {
		// Without the setting, the user holds exactly these two privileges.
		String privileges = CGHUtil.getProperty("USER_PRIVILEGES", "Workflow Submission,Checkin/Checkout Records");
		// Whitespace around commas is dropped. The match is exact and case-sensitive, so "workflow
		// submission" does not match.
		return Arrays.asList(privileges.split("\\s*,\\s*")).contains(privilegeName);
	}
}
