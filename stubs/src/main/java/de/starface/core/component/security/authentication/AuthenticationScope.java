// Stand-in for the PBX: the services an IP blacklist entry applies to.
package de.starface.core.component.security.authentication;

public enum AuthenticationScope {
	SIP
}
