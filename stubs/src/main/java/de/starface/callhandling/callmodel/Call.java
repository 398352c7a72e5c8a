// Stand-in for the PBX: a call of its older call model.
package de.starface.callhandling.callmodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Call {

	private final UUID callUuid = UUID.randomUUID();
	private final CallLeg caller;
	private final Map<UUID, CallLeg> allCallLegs = new LinkedHashMap<>();

	/** A call from the given channel; an empty name gives a caller leg with no channel. */
	public Call(String callerChannelName) {
		caller = new CallLeg(callerChannelName);
		allCallLegs.put(UUID.randomUUID(), caller);
	}

	public void addCalled(String channelName) {
		allCallLegs.put(UUID.randomUUID(), new CallLeg(channelName));
	}

	public UUID getCallUuid() {
		return callUuid;
	}

	public CallLeg getCaller() {
		return caller;
	}

	public Map<UUID, CallLeg> getAllCallLegs() {
		return allCallLegs;
	}
}
