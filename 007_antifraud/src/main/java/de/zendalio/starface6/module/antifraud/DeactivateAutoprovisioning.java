/*
 * Turns off phone autoprovisioning. It takes no inputs: execute fetches the autoprovisioning
 * component from the runtime provider, logs, and sets the enabled flag to false.
 */
package de.zendalio.starface6.module.antifraud;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.phonesetup.autoprov.Autoprovisioning;

@Function(

		name = "DeactivateAutoprovisioning",

		rookieFunction = true,

		description = ""

		)
public class DeactivateAutoprovisioning implements IBaseExecutable {

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		Autoprovisioning ap = context.provider().fetch(Autoprovisioning.class);
		// The message is logged before the change, so it is recorded even if the setter throws.
		context.getLog().info("Deactivating Autoprovisioning");
		ap.setAutoprovEnabled(false);
	}

}
