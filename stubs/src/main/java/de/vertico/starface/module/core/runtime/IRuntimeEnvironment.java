// Stand-in for the PBX: what the module runtime hands a function.
package de.vertico.starface.module.core.runtime;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.events.StarfaceEventService;

import java.util.Map;

import org.apache.commons.logging.Log;

public interface IRuntimeEnvironment {

	StarfaceComponentProvider provider();

	Log getLog();

	Map<Object, Object> getScope(VariableScope scope);

	InvocationInfo getInvocationInfo();

	StarfaceEventService getEventService();
}
