// Stand-in for the PBX: the types of a function's variables.
package de.vertico.starface.module.core.model;

public enum VariableType {
	STRING, BOOLEAN, MAP
}
