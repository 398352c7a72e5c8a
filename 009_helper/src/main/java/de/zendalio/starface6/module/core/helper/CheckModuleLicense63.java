/*
 * Decides whether a module license code is accepted and writes the answer to the licensed output.
 * execute first reuses a code cached in the module scope, then accepts NFR server licenses when
 * allowed, and otherwise hashes the seed with the hardware id or the server license key via
 * isValidKey. A code that matches a hash is cached in the module scope shared by later runs, so
 * the next call with the same code skips the hash.
 */
package de.zendalio.starface6.module.core.helper;

import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.jpa.v3.License;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.VariableScope;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

@Function(visibility = Visibility.Private, rookieFunction = true, description = "Checks the given license for validity")
public class CheckModuleLicense63 implements IBaseExecutable {

	// Input Vars

	@InputVar(label = "Seed", description = "Module dependant seed")
	public String seed = "";

	@InputVar(label = "License Code", description = "License code as entered by the user")
	public String licenseCode = "";

	@InputVar(label = "Free NFR license", description = "Whether this module is licensed for NFR-Server licenses")
	public boolean freeNfrLicense = false;

	// Output Vars

	@OutputVar(label = "Module Licensed", description = "Whether this module is licensed or not")
	public boolean licensed;

	// Methods

	@Override
	public synchronized void execute(IRuntimeEnvironment context) throws Exception {
		Map<Object, Object> moduleScope = context.getScope(VariableScope.Module);
		// Caching
		Object lckey = moduleScope.get("validLicenseKey");
		// A cache hit needs an exact match, and the cached value is the trimmed code, so input
		// with surrounding spaces falls through to the full check.
		if ((lckey instanceof String) && this.licenseCode.equals(lckey)) {
			this.licensed = true;
			return;
		}

		LicenseComponent component = (LicenseComponent) context.provider().fetch(LicenseComponent.class);
		License parent = component.getServerLicense();
		if (this.freeNfrLicense && (parent != null)
				&& parent.getProductName().contains("NFR")) {
			this.licensed = true;
			return;
		}
		// With no server license the loop and the second key check are skipped, leaving only the
		// hardware id.
		List<License> license = (parent != null) ? parent.getChildren() : Collections.<License>emptyList();
		for (License lic : license) {
			// Child licenses get the same NFR test as the server license, so any NFR child grants
			// the license when freeNfrLicense is set.
			if (this.freeNfrLicense && lic.getProductName().contains("NFR")) {
				this.licensed = true;
				return;
			}
		}

		this.licenseCode = this.licenseCode.trim();
		if ((this.isValidKey(this.licenseCode, component.getHardwareId()))
				|| ((parent != null) && this.isValidKey(this.licenseCode,
						parent.getLicenseKey().replaceAll("-", "").toLowerCase()))) {
			// Only a code that passed a hash check is cached; NFR results are not stored and are
			// rechecked on each run.
			moduleScope.put("validLicenseKey", this.licenseCode);
			this.licensed = true;
			return;
		}

		this.licensed = false;

	}

	private boolean isValidKey(String codeFromUser, String hostkey) {
		try {
			MessageDigest SHA256 = MessageDigest.getInstance("SHA-256");
			int hklen = hostkey.length();
			// integer division: both halves split at the same index
			int hklen1 = (int) Math.floor(hklen / 2);
			int hklen2 = (int) Math.ceil(hklen / 2);
			String key1 = hostkey.substring(0, hklen1);
			// For a 10-character host key both indices are 5, so key1 takes characters 0 to 4 and
			// key2 takes characters 5 to 8; the last character is not part of the hashed text.
			String key2 = hostkey.substring(hklen2, hklen - 1);
			key1 = this.seed + key1 + this.seed + key2 + this.seed;
			// getBytes uses the platform default charset.
			byte[] keyb = key1.getBytes();
			SHA256.update(keyb);
			byte[] key = SHA256.digest();
			// The digest is compared as lowercase hex, 64 characters for SHA-256.
			key1 = new String(Hex.encodeHex(key));

			// A code with colons is split into several candidates, and any one equal to the digest
			// is accepted.
			if (codeFromUser.contains(":")) {
				if (Arrays.asList(codeFromUser.split(":")).contains(key1)) {
					return true;
				}
			} else if (key1.equals(codeFromUser)) {
				return true;
			}
		} catch (NoSuchAlgorithmException ex) {
			// no SHA-256 available: treat as invalid
		}
		return false;
	}

}
