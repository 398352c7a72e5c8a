// Stand-in for the PBX: its IP blacklist.
package de.starface.core.component.security;

public class SecurityComponent {

	public void addToBlacklist(IpEntryBean entry) {
		System.out.println("IP blacklisted: " + entry);
	}
}
