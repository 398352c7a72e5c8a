// Stand-in for the PBX: its module component, whose name the licence report logs under.
package de.vertico.starface.gui.component;

public class ModuleComponent {
}
