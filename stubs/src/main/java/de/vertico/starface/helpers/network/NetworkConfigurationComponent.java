// Stand-in for the PBX: its network settings.
package de.vertico.starface.helpers.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkConfigurationComponent {

	public String getLocalIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
