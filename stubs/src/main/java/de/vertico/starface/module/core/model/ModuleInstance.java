// Stand-in for the PBX: the configured instance of a module, with its log level and disabled flag.
package de.vertico.starface.module.core.model;

import org.apache.log4j.Level;

public class ModuleInstance {

	private final String name;
	private Level logLevel = Level.DEBUG;
	private boolean disabled;

	public ModuleInstance(String name) {
		this.name = name;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
		System.out.println("Module instance " + name + ": log level set to " + logLevel);
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
		System.out.println("Module instance " + name + ": disabled = " + disabled);
	}

	public String getGUIString() {
		return name;
	}
}
