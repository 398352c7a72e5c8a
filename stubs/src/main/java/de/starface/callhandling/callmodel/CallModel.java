// Stand-in for the PBX: its older call model, with the active calls read from pbx.calls.
package de.starface.callhandling.callmodel;

import de.starface.ch.processing.model.PbxCalls;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CallModel {

	public Map<UUID, Call> getCurrentCalls() {
		Map<UUID, Call> calls = new LinkedHashMap<>();
		for (List<String> channels : PbxCalls.read()) {
			Call call = new Call(channels.get(0));
			channels.subList(1, channels.size()).forEach(call::addCalled);
			calls.put(call.getCallUuid(), call);
		}
		return calls;
	}
}
