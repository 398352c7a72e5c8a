/*
 * Runs CheckModuleLicense6 and CheckModuleLicense63 on codes that are not valid, setting their
 * seed, code and flag fields directly, and checks that each ends unlicensed.
 */
package de.zendalio.starface6.module.core.helper;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.RuntimeEnvironment;
import de.vertico.starface.module.core.runtime.VariableScope;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** The codes here are not valid: the checks say so and remember nothing. */
class CheckModuleLicenseTest {

	private final RuntimeEnvironment environment = new RuntimeEnvironment();

	@Test
	void checkModuleLicense6RejectsACodeThatIsNotValid() throws Exception {
		CheckModuleLicense6 check = new CheckModuleLicense6();
		check.seed = "seed";
		// The code has spaces on both sides, so even a trimmed code must still be rejected.
		check.licenseCode = " 0123456789abcdef ";
		run(check);
		assertFalse(check.licensed);
	}

	@Test
	void checkModuleLicense63RejectsACodeThatIsNotValid() throws Exception {
		CheckModuleLicense63 check = new CheckModuleLicense63();
		check.seed = "seed";
		check.licenseCode = "0123456789abcdef";
		check.freeNfrLicense = true;
		run(check);
		assertFalse(check.licensed);
	}

	/**
	 * The shared helper also requires that the Module scope holds no validLicenseKey afterwards.
	 */
	private void run(IBaseExecutable check) throws Exception {
		check.execute(environment);
		assertFalse(environment.getScope(VariableScope.Module).containsKey("validLicenseKey"));
	}
}
