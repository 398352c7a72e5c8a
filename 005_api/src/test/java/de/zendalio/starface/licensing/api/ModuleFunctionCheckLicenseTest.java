/*
 * Runs ModuleFunctionCheckLicense through Console.run with a hardware id set, then checks the log
 * and result lines for a rejected key.
 */
package de.zendalio.starface.licensing.api;

import de.vertico.starface.module.core.runtime.Console;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ModuleFunctionCheckLicenseTest {

	@Test
	void aWellFormedKeyThatIsNotValidIsRejectedWithTheEnvironment() throws Exception {
		// Sixty-four lowercase k characters give the well-formed shape, so the key passes as
		// well-formed but still has to be rejected.
		String key = new String(new char[64]).replace('\0', 'k');
		String log = Console.run("pbx.hardwareId=hw-test", ModuleFunctionCheckLicense.class.getName(), "moduleLicenseKey=" + key);
		assertTrue(log.contains("[ERROR] Security - "), log);
		assertTrue(log.contains(" [✘] Module is NOT licensed! Please check the validity of your license key."));
		assertTrue(log.contains(" Hardware ID: hw-test\n"));
		assertTrue(log.contains(" [✘] Module License Key: " + key + "\n"));
		assertTrue(log.endsWith("licensed = false\ndetailedInformation = {}\n"));
	}
}
