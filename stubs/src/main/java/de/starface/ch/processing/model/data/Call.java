// Stand-in for the PBX: a call of its call model.
package de.starface.ch.processing.model.data;

import java.util.List;

public class Call {

	private final String id;
	private final CallLeg caller;
	private final List<CallLeg> called;

	public Call(String id, CallLeg caller, List<CallLeg> called) {
		this.id = id;
		this.caller = caller;
		this.called = called;
	}

	public String getId() {
		return id;
	}

	public CallLeg getCaller() {
		return caller;
	}

	public List<CallLeg> getCalled() {
		return called;
	}
}
