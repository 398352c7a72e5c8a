/*
 * Runs CheckModuleLicense63 through the check helper on codes that are not valid, alone or joined
 * by a colon.
 */
package de.zendalio.starface6.module.core.helper;

import de.vertico.starface.module.core.runtime.RuntimeEnvironment;
import de.vertico.starface.module.core.runtime.VariableScope;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** The codes here are not valid: the check says so and remembers nothing. */
class CheckModuleLicense63Test {

	private final RuntimeEnvironment environment = new RuntimeEnvironment();

	@Test
	void rejectsACodeThatIsNotValid() throws Exception {
		assertFalse(check("0123456789abcdef"));
	}

	@Test
	void rejectsSeveralCodesJoinedByAColonWhenNoneIsValid() throws Exception {
		assertFalse(check("0123456789abcdef:fedcba9876543210"));
	}

	/**
	 * Each call builds a new check with the same seed and freeNfrLicense set, requires that the
	 * Module scope gains no validLicenseKey, and returns the licensed flag for the test to assert.
	 */
	private boolean check(String licenseCode) throws Exception {
		CheckModuleLicense63 check = new CheckModuleLicense63();
		check.seed = "seed";
		check.licenseCode = licenseCode;
		check.freeNfrLicense = true;
		check.execute(environment);
		assertFalse(environment.getScope(VariableScope.Module).containsKey("validLicenseKey"));
		return check.licensed;
	}
}
