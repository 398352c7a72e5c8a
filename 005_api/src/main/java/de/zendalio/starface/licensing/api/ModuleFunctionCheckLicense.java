/*
 * Checks a module license key as a module function: execute hands the four input fields to a
 * checker built by the factory, runs it with the same runtime context, then copies its licensed
 * flag and detail map into the two output fields. Inputs must be set before execute, and outputs
 * are meaningful only after it returns. Because execute is synchronized, concurrent calls on one
 * instance cannot interleave their writes to the outputs.
 */
package de.zendalio.starface.licensing.api;

import de.zendalio.starface.licensing.impl.CheckModuleLicense;
import de.zendalio.starface.licensing.impl.CheckModuleLicenseFactory;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

@Function(visibility = Visibility.Private, rookieFunction = true, description = "Checks the given license for validity")
public class ModuleFunctionCheckLicense implements IBaseExecutable {
	@InputVar(label = "Module License Key", description = "License code as entered by the user") public String moduleLicenseKey = "";
	@InputVar(label = "Free NFR license", description = "Whether this module is licensed for NFR-Server licenses") public boolean freeNfrLicense = true;
	@InputVar(label = "Check revocation", description = "Whether to check the revocation of this module (Only do this when it's not time critical!)") public boolean checkRevocation = true;
	@InputVar(label = "Log Environment", description = "Log information about the runtime environment") public boolean logEnvironment = true;
	@OutputVar(label = "Module Licensing Status", description = "Whether this module is licensed or not") public boolean licensed = false;
	/**
	 * Stays an empty map until execute replaces the reference with the checker's map.
	 */
	@OutputVar(label = "Detailed licensing information", description = "Result-Map of detailed license evaluation") public Map<String, String> detailedInformation = new HashMap<>(5);

	private static final String RET_LICENSE_EXPIRED = "LICENSE_EXPIRED";
	private static final String RET_LICENSE_REVOKED = "LICENSE_REVOKED";
	private static final String RET_LICENSE_DEMO_MODE = "LICENSE_DEMO_MODE";

	private static final String DATE_FORMAT = "yyyyMMdd";
	/**
	 * The pattern gives eight digits in year, month, day order. DateTimeFormatter is immutable, so
	 * one shared static instance works across calls.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT);

	private static final String MULTIPLE_LICENSE_SEPARATOR = ":";
	private static final int LICENSE_LENGTH = 64;
	private static final int UNLIMITED_USERS = Integer.MAX_VALUE;

	/**
	 * Accepts one or more entries, each optionally followed by ':'. An entry is an optional
	 * eight-digit prefix with '$', then 51 to 64 lowercase letters or digits, an optional '$', and
	 * an optional marker character followed by two hex digits.
	 */
	private static final String MODULE_LICENSE_REGEXP = "^((([\\d]{8}\\$)?([a-z0-9]{51,64})(\\$)?([\\$\\/&\\|\\+#\\\\][a-f0-9]{2})?):?)+$";
	/**
	 * Four groups of five letters or digits, each optionally followed by a hyphen or whitespace,
	 * such as "ABCDE-12345-FGHIJ-67890".
	 */
	private static final String SERVER_LICENSE_REGEXP = "^([0-9a-zA-Z]{5}[-\\s]?){4}$";

	private static final byte[] LICENSE_REVOKED = new byte[] { 0x01, 0x00, 0x00, 0x00 };
	private static final byte[] UPDATE_AVAILABLE = new byte[] { 0x00, 0x00, 0x00, 0x01 };
	private static final byte[] FORCE_UPDATE = new byte[] { 0x00, 0x00, 0x00, 0x02 };
	private static final byte[] LICENSE_VALID = new byte[] { 0x00, 0x00, 0x00, 0x04 };

	private static final String LOG_SEPARATOR = "\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";

	@Override
	public synchronized void execute(IRuntimeEnvironment context) {
		// A new checker is built on every call, so no result from an earlier run carries over.
		CheckModuleLicense checkModuleLicense = CheckModuleLicenseFactory.defaultInstance(moduleLicenseKey, freeNfrLicense, checkRevocation, logEnvironment);
		checkModuleLicense.execute(context);

		licensed = checkModuleLicense.isLicensed();
		// Replaces the map reference rather than merging, so keys from a previous call are
		// dropped.
		detailedInformation = checkModuleLicense.getDetailedInformation();
	}
}
