// Stand-in for the PBX: the active calls of its call model, read from pbx.calls.
package de.starface.ch.processing.model;

import de.starface.ch.processing.model.data.Call;
import de.starface.ch.processing.model.data.CallLeg;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CallContextMapper {

	public List<Call> getAllCalls() {
		List<Call> calls = new ArrayList<>();
		for (List<String> channels : PbxCalls.read()) {
			List<CallLeg> called = channels.subList(1, channels.size()).stream().map(CallLeg::new).collect(Collectors.toList());
			calls.add(new Call(String.valueOf(calls.size() + 1), new CallLeg(channels.get(0)), called));
		}
		return calls;
	}
}
