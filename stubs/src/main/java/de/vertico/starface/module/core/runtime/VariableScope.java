// Stand-in for the PBX: the scopes of a module's variables.
package de.vertico.starface.module.core.runtime;

public enum VariableScope {
	Module
}
