// Stand-in for the PBX: an Asterisk channel of its call model.
package de.starface.ch.processing.model.data.endpoints;

public class Channel {

	private final String name;

	public Channel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
