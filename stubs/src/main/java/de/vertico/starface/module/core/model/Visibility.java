// Stand-in for the PBX: who may call a module function.
package de.vertico.starface.module.core.model;

public enum Visibility {
	Public, Private
}
