package de.zendalio.starface.licensing.api;

import de.vertico.starface.module.core.runtime.ModuleRuntime;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ModuleFunctionCheckLicenseTest {

	@Test
	void aWellFormedKeyThatIsNotValidIsRejectedWithTheEnvironment() throws Exception {
		String key = new String(new char[64]).replace('\0', 'k');
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			new ModuleRuntime().run("pbx.hardwareId=hw-test", ModuleFunctionCheckLicense.class.getName(), "moduleLicenseKey=" + key);
		} finally {
			System.setOut(console);
		}
		String log = out.toString("UTF-8");
		assertTrue(log.contains("[ERROR] Security - "), log);
		assertTrue(log.contains(" [✘] Module is NOT licensed! Please check the validity of your license key."));
		assertTrue(log.contains(" Hardware ID: hw-test\n"));
		assertTrue(log.contains(" [✘] Module License Key: " + key + "\n"));
		assertTrue(log.endsWith("licensed = false\ndetailedInformation = {}\n"));
	}
}
