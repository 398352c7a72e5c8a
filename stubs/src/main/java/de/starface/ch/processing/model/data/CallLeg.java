// Stand-in for the PBX: one leg of a call of its call model.
package de.starface.ch.processing.model.data;

import de.starface.ch.processing.model.data.endpoints.Channel;

public class CallLeg {

	private final Channel channel;

	/** A leg of the given channel; an empty name gives a leg with no channel. */
	public CallLeg(String channelName) {
		this.channel = channelName.isEmpty() ? null : new Channel(channelName);
	}

	public Channel getChannel(boolean create) {
		return channel;
	}
}
