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

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

@Function(visibility = Visibility.Private, rookieFunction = true, description = "Checks the given license for validity")
public class CheckModuleLicense63 implements IBaseExecutable {

	
	@InputVar(label = "Seed", description = "Module dependant seed")
	public String seed = "";
	
	@InputVar(label = "License Code", description = "License code as entered by the user")
	public String licenseCode = "";
	
	@InputVar(label = "Free NFR license", description = "Whether this module is licensed for NFR-Server licenses")
	public boolean freeNfrLicense = false;
	
	@OutputVar(label = "Module Licensed", description = "Whether this module is licensed or not")
	public boolean licensed;

	/**
	 * Executes the instance.
	 * 
	 * @param context
	 *            The runtime environment.
	 * @throws Exception
	 *             If any error occurs.
	 */
	public synchronized void execute(IRuntimeEnvironment context) throws Exception 
	{
		Map<Object, Object> map = context.getScope(VariableScope.Module);
		
		Object ret = map.get("validLicenseKey"); 
		// This runs before the code is trimmed, so a code with surrounding spaces skips this
		// shortcut and is checked again below. Only a code that has passed a check is ever stored
		// under this key.
		if (ret instanceof String && licenseCode.equals(ret)) {
			// if the licenseCode was already checked and found to be valid, return true;
			licensed = true;
			return;
		}
		
		LicenseComponent lc = (LicenseComponent) context.provider().fetch(LicenseComponent.class);
		License sl =  lc.getServerLicense();
		
		// if the license is allowed for NFRs and is one, then licensed.
		if (freeNfrLicense && sl != null && sl.getProductName().contains("NFR")) {
			// Nothing is stored for the NFR case, so the server license is fetched again on every
			// run.
			licensed = true;
			return;
		}
		
		// cleanup whichever code the user has entered
		licenseCode = licenseCode.trim();
		
		// licensed if the code is valid for the hardware id, or for the server license key.
		if (isValidKey(licenseCode, lc.getHardwareId()) || 
				// Test against the server license key, if a server license was found.
				(sl != null && isValidKey(licenseCode,  sl.getLicenseKey().replaceAll("-", "").toLowerCase())) ) {
			// if the licenseKey was not marked as valid before, but is valid now, store it in Module context for next run.
			map.put("validLicenseKey", licenseCode);
			// The trimmed code is stored and stays in the module scope for later runs.
			licensed = true;
		}
		else {
			// A failed check does not remove a code stored earlier.
			licensed = false;
		}		
	}
	
	
	/**
	 * installationKey is either the hardware id or the server license key with dashes stripped and
	 * lowercased, so one entered code may match through either.
	 */
	private boolean isValidKey(String licenseCode, String installationKey) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			
			int hwidlen = installationKey.length();
			String hwid1h = installationKey.substring(0, (int)Math.floor(hwidlen / 2));
			String hwid2h = installationKey.substring((int)Math.ceil(hwidlen / 2), hwidlen -1);
			
			// modulseed + subpartofhardwareid + modulseed + subpartofhardwareid + modulseed
			String licenseId = seed + hwid1h + seed + hwid2h + seed;

			byte[] b = licenseId.getBytes();
			md.update(b);
			
			String digest = new String(Hex.encodeHex(md.digest())); // hex-encoded SHA-256 digest

			// The digest is 64 lowercase hex characters and the comparison is case-sensitive, so
			// an upper-case entry never matches.
			return digest.equals(licenseCode);
			
		} catch (NoSuchAlgorithmException e) {
		}
		
		// This is reached only when SHA-256 is unavailable, and then every code is rejected.
		return false;
	}	

	
}
