/*
 * Checks that AppCustomize's UID check and its camera access-point SSID check agree: every sample
 * in VALID must pass both, and every sample in INVALID, the empty string included, must fail both.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppCustomizeTest {
	private static final String[] VALID = { "ABCDEFG-123456789012-ABCDEF", "ABCD-123456789012-ABCDEF-X",
			"ZGCS_123456_789" };
	private static final String[] INVALID = { "ABC-123456789012-ABCDEFGHIJ", "ABCDEFG-12345678901-ABCDEFG",
			"ABCDEFG-123456789012-ABCDE", "ABCDEFG_123456789012_ABCDEF", "ABCDE-123456789012-ABCDEF",
			"ZGCX_123456_789", "ZGCS_1234567890", "ZGCS_123456_7890", "" };

	@Test
	public void uidAndApSsidFollowOneRule() {
		AppCustomize app = AppCustomize.getInstance();
		for (String s : VALID) {
			// The sample itself is the assertion message, so a failure names the string that broke
			// the rule.
			assertTrue(s, app.isValidUid(s));
			assertTrue(s, AppCustomize.isCamApSsid(s));
		}
		for (String s : INVALID) {
			assertFalse(s, app.isValidUid(s));
			assertFalse(s, AppCustomize.isCamApSsid(s));
		}
	}
}
