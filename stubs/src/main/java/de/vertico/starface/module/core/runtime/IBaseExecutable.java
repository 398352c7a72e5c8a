// Stand-in for the PBX: a module function that the module runtime executes.
package de.vertico.starface.module.core.runtime;

public interface IBaseExecutable {

	void execute(IRuntimeEnvironment context) throws Exception;
}
