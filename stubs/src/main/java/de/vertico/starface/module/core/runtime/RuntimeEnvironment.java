// Stand-in for the PBX: the runtime environment its module runtime hands each function.
package de.vertico.starface.module.core.runtime;

import de.starface.callhandling.callmodel.Call;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.events.StarfaceEventService;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleInstance;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

/**
 * One environment serves every function of a run: the same component provider, module scope and
 * module instance. AGI functions run in the call of the channel pbx.channel.
 */
public class RuntimeEnvironment implements IAGIRuntimeEnvironment {

	private final Map<Object, Object> moduleScope = new HashMap<>();
	private final ModuleInstance moduleInstance = new ModuleInstance(moduleName());
	private final SimpleLog log = new SimpleLog(moduleName()) {
		@Override
		protected void write(StringBuffer buffer) {
			System.out.println(buffer);
		}
	};

	public RuntimeEnvironment() {
		log.setLevel(SimpleLog.LOG_LEVEL_DEBUG);
	}

	private static String moduleName() {
		return System.getProperty("pbx.moduleName", "Security");
	}

	@Override
	public StarfaceComponentProvider provider() {
		return StarfaceComponentProvider.getInstance();
	}

	@Override
	public Log getLog() {
		return log;
	}

	@Override
	public Map<Object, Object> getScope(VariableScope scope) {
		return moduleScope;
	}

	/** The module from pbx.moduleId, pbx.moduleName and pbx.moduleVersion. */
	@Override
	public InvocationInfo getInvocationInfo() {
		Module module = new Module(System.getProperty("pbx.moduleId", "security"), moduleName(),
				Long.getLong("pbx.moduleVersion", 1L));
		return new InvocationInfo(module, moduleInstance);
	}

	@Override
	public StarfaceEventService getEventService() {
		return provider().fetch(StarfaceEventService.class);
	}

	@Override
	public String getCallerChannelName() {
		return System.getProperty("pbx.channel");
	}

	@Override
	public Call getModelCall() {
		return new Call(getCallerChannelName());
	}
}
