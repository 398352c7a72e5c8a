/*
 * Checks CheckModuleLicense with keys built by chars. The check helper makes a checker for one key
 * through CheckModuleLicenseFactory.defaultInstance, captures the log of its execute call and
 * requires it to end unlicensed. It keeps the checker in a field so a test can read
 * getDetailedInformation afterwards.
 */
package de.zendalio.starface.licensing.impl;

import de.vertico.starface.module.core.runtime.Console;
import de.vertico.starface.module.core.runtime.RuntimeEnvironment;
import de.vertico.starface.module.core.runtime.VariableScope;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Every key here is one that is not valid: the checks say why. */
class CheckModuleLicenseTest {

	private final RuntimeEnvironment environment = new RuntimeEnvironment();
	private CheckModuleLicense checker;

	private String check(String key) throws Exception {
		checker = CheckModuleLicenseFactory.defaultInstance(key, true, true, true);
		String log = Console.capture(() -> checker.execute(environment));
		assertFalse(checker.isLicensed());
		return log;
	}

	/**
	 * A new char array holds only '\0', so replace yields n copies of c: chars('k', 3) is kkk.
	 */
	private static String chars(char c, int n) {
		return new String(new char[n]).replace('\0', c);
	}

	@Test
	void anEmptyKeyAsksForOneNamingTheModuleAndServerKey() throws Exception {
		String log = check("  ");
		assertTrue(log.contains("[INFO] Security - "), log);
		assertTrue(log.contains("Please enter a valid module license key to enable Security.\n Y"));
		assertTrue(log.contains("server license key is: \n"));
	}

	@Test
	void theSyntaxAndLengthCheckRejectsMalformedKeys() throws Exception {
		assertTrue(check("abc").contains("INVALID LICENSE KEY\n* Please check your module license key!"));
		assertTrue(check("abc").contains("Your key should have a length of 64 characters! Instead it has 3 characters."));
		String upperCase = check(chars('K', 64));
		assertTrue(upperCase.contains("INVALID LICENSE KEY") && !upperCase.contains("should have a length"));
		// Two 64-character keys joined by a colon should make 64 + 1 + 64 = 129 characters; the
		// second key here is one short, so the total is 128.
		assertTrue(check(chars('k', 64) + ":" + chars('k', 63)).contains("should have a length of 129 characters! Instead it has 128"));
	}

	@Test
	void theExpiryDateRejectsAnExpiredKeyAndEachKeyIsListed() throws Exception {
		// Eight date digits in yyyyMMdd order and a '$' take nine characters, so 55 more make 64.
		String expired = "20200101$" + chars('e', 55);
		String later = "20991231$" + chars('f', 55);
		String log = check(expired + ":" + later);
		assertTrue(log.contains(" [✘] Module License Key: " + expired + "\n  ├── License Type: No restrictions / Full functionality\n"
				+ "  ├── License Expiration Date: 2020-01-01 † (EXPIRED)\n"), log);
		assertTrue(log.contains(" [✘] Module License Key: " + later + "\n"));
		assertTrue(log.contains("  ├── License Expiration Date: 2099-12-31\n"));
		// The flag is false while the 2099 key is checked beside the expired one, and true once
		// the expired key is checked alone.
		assertEquals("false", checker.getDetailedInformation().get("LICENSE_EXPIRED"));
		check(expired);
		assertEquals("true", checker.getDetailedInformation().get("LICENSE_EXPIRED"));
	}

	@Test
	void aUserCountBelowTheInstalledUsersRejectsTheKey() throws Exception {
		System.setProperty("pbx.maxUsers", "5");
		try {
			// The two characters after '$' are read as hex: 03 is 3 users, below the 5 set in
			// pbx.maxUsers, while 0a is 10.
			assertTrue(check(chars('u', 61) + "$03").contains("License Max. Users: 3 (Limit exceeded. License invalid for installed user count)"));
			String enough = check(chars('u', 61) + "$0a");
			assertTrue(enough.contains("License Max. Users: 10\n"), enough);
		} finally {
			System.clearProperty("pbx.maxUsers");
		}
	}

	@Test
	void demoKeysAndSeparatorsAreDetected() throws Exception {
		// Sixty d characters and $/0f make 64, and the checker must report this key as a demo.
		String log = check(chars('d', 60) + "$/0f");
		assertTrue(log.contains("License Type: Demo (restrictions applied)"), log);
		assertEquals("true", checker.getDetailedInformation().get("LICENSE_DEMO_MODE"));
		// In these expectations the separator sits just before the last two characters: '$' there
		// gives ALL_USERS and '/' gives UCC_USERS, while a '$' further in gives null.
		assertEquals(Separator.ALL_USERS, Separator.hasSeparator("abc$0f"));
		assertEquals(Separator.UCC_USERS, Separator.hasSeparator(chars('x', 61) + "/0f"));
		assertNull(Separator.hasSeparator("ab$cdefgh"));
	}

	@Test
	void aFailedCheckLeavesNoValidKeyInTheModuleScope() throws Exception {
		check(chars('k', 64));
		assertFalse(environment.getScope(VariableScope.Module).containsKey("validLicenseKey"));
		assertFalse(environment.getScope(VariableScope.Module).containsKey("licenseVerificationTimestamp"));
	}
}
