// Stand-in for the PBX: one leg of a call of its older call model.
package de.starface.callhandling.callmodel;

import de.starface.callhandling.asteriskmodel.Channel;

public class CallLeg {

	private final Channel channel;

	public CallLeg(String channelName) {
		this.channel = channelName.isEmpty() ? null : new Channel(channelName);
	}

	public Channel getChannel() {
		return channel;
	}

	/** The channel name less its last "-suffix": "SIP/1001-0000002a" gives "SIP/1001". */
	public String getPeerName() {
		return channel == null ? null : channel.getName().replaceFirst("-[^-]*$", "");
	}
}
