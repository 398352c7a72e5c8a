// Stand-in for the PBX: reads the active calls from the setting pbx.calls for both call models.
package de.starface.ch.processing.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PbxCalls {

	private PbxCalls() {
	}

	/**
	 * One entry per call of "callerChannel>calledChannel,calledChannel;...": the caller's channel
	 * name first, then the called channels; "" is a leg with no channel.
	 */
	public static List<List<String>> read() {
		List<List<String>> calls = new ArrayList<>();
		for (String call : System.getProperty("pbx.calls", "").split(";")) {
			if (call.trim().isEmpty()) {
				continue;
			}
			String[] callerAndCalled = call.split(">", 2);
			List<String> channels = new ArrayList<>();
			channels.add(callerAndCalled[0].trim());
			if (callerAndCalled.length > 1) {
				Arrays.stream(callerAndCalled[1].split(",")).map(String::trim).forEach(channels::add);
			}
			calls.add(channels);
		}
		return calls;
	}
}
