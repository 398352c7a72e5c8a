// Stand-in for the PBX: the module a function belongs to.
package de.vertico.starface.module.core.model;

public class Module {

	private final String id;
	private final String name;
	private final long version;

	public Module(String id, String name, long version) {
		this.id = id;
		this.name = name;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getVersion() {
		return version;
	}
}
