// Stand-in for the PBX: looks up calls for module functions.
package de.starface.bo.callhandling.actions;

import de.starface.ch.processing.bo.api.pojo.data.PojoCall;

public class ModuleBusinessObject {

	/** The call of the given channel, whose caller is the channel's peer. */
	public PojoCall getPojoCallByChannelName(String channelName) {
		return new PojoCall(channelName.replaceFirst("-[^-]*$", ""));
	}
}
