// Stand-in for the PBX: the runtime environment of a function that runs inside a call.
package de.vertico.starface.module.core.runtime;

import de.starface.callhandling.callmodel.Call;

public interface IAGIRuntimeEnvironment extends IRuntimeEnvironment {

	String getCallerChannelName();

	Call getModelCall();
}
