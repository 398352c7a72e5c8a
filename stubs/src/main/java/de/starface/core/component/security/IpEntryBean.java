// Stand-in for the PBX: an entry of its IP blacklist.
package de.starface.core.component.security;

import de.starface.core.component.security.authentication.AuthenticationScope;

import java.sql.Timestamp;

public class IpEntryBean {

	private final String ip;
	private final AuthenticationScope scope;
	private final String comment;
	private final Timestamp from;
	private final Timestamp until;

	public IpEntryBean(String ip, AuthenticationScope scope, String comment, Timestamp from, Timestamp until) {
		this.ip = ip;
		this.scope = scope;
		this.comment = comment;
		this.from = from;
		this.until = until;
	}

	@Override
	public String toString() {
		return ip + " for " + scope + " (" + comment + ") from " + from + " until " + until;
	}
}
