// Stand-in for the PBX: its licence store. It holds no server licence, and no setting gives it one.
package de.starface.license.manager;

import de.starface.license.manager.jpa.v3.License;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LicenseComponent {

	public License getServerLicense() {
		return null;
	}

	/** pbx.hardwareId, by default this machine's host name. */
	public String getHardwareId() {
		String hardwareId = System.getProperty("pbx.hardwareId");
		if (hardwareId != null) {
			return hardwareId;
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/** The installed users, pbx.maxUsers (default 0). */
	public int getMaxUsers() {
		return Integer.getInteger("pbx.maxUsers", 0);
	}

	public boolean hasCloudServerLicense() {
		return false;
	}
}
