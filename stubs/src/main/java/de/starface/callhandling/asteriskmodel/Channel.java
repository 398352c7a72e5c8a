// Stand-in for the PBX: an Asterisk channel of its older call model.
package de.starface.callhandling.asteriskmodel;

public class Channel {

	private final String name;

	public Channel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
