// Stand-in for the PBX: a module function that runs inside a call (AGI).
package de.vertico.starface.module.core.runtime;

public interface IAGIJavaExecutable {

	void execute(IAGIRuntimeEnvironment context) throws Exception;
}
