// Stand-in for the PBX: its module runtime, run from the command line (stubs/run).
package de.vertico.starface.module.core.runtime;

import de.starface.bo.events.NewFaxListEntryEvent;
import de.starface.integration.uci.java.v30.types.FaxListEntry;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the steps it is given in order: "name=value" before the first function sets a setting;
 * a class name runs that function, with the "name=value" steps after it as its inputs, and
 * prints its outputs; "fax ID CALLED CALLER" publishes a received fax. All steps share one
 * runtime environment.
 */
public class ModuleRuntime {

	private RuntimeEnvironment environment;

	public static void main(String[] args) throws Exception {
		new ModuleRuntime().run(args);
	}

	public void run(String... steps) throws Exception {
		Object function = null;
		for (int i = 0; i < steps.length; i++) {
			String step = steps[i];
			if (step.equals("fax")) {
				execute(function);
				function = null;
				receiveFax(steps[++i], steps[++i], steps[++i]);
			} else if (!step.contains("=")) {
				execute(function);
				function = Class.forName(step).getDeclaredConstructor().newInstance();
			} else if (function == null) {
				String[] setting = step.split("=", 2);
				System.setProperty(setting[0], setting[1]);
			} else {
				setInput(function, step.split("=", 2));
			}
		}
		execute(function);
	}

	/** Made at the first function or fax, after the settings, which it reads. */
	private RuntimeEnvironment environment() {
		if (environment == null) {
			environment = new RuntimeEnvironment();
		}
		return environment;
	}

	private static void setInput(Object function, String[] input) throws ReflectiveOperationException {
		Field field = function.getClass().getField(input[0]);
		if (!field.isAnnotationPresent(InputVar.class)) {
			throw new IllegalArgumentException(input[0] + " is not an input of " + function.getClass().getName());
		}
		if (field.getType() == boolean.class) {
			field.setBoolean(function, Boolean.parseBoolean(input[1]));
		} else if (field.getType() == Map.class) {
			Map<String, String> map = new LinkedHashMap<>();
			for (String entry : input[1].split(",")) {
				String[] keyAndValue = entry.split("=", 2);
				map.put(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
			}
			field.set(function, map);
		} else {
			field.set(function, input[1]);
		}
	}

	private void execute(Object function) throws Exception {
		if (function == null) {
			return;
		}
		System.out.println("Executing " + function.getClass().getName());
		try {
			if (function instanceof IAGIJavaExecutable) {
				((IAGIJavaExecutable) function).execute(environment());
			} else {
				((IBaseExecutable) function).execute(environment());
			}
		} catch (Exception e) {
			environment().getLog().error(function.getClass().getName() + " failed", e);
			return;
		}
		for (Field field : function.getClass().getFields()) {
			if (field.isAnnotationPresent(OutputVar.class)) {
				System.out.println(field.getName() + " = " + field.get(function));
			}
		}
	}

	private void receiveFax(String id, String calledNumber, String callerNumber) {
		System.out.println("Fax " + id + " received for " + calledNumber + " from " + callerNumber);
		FaxListEntry fax = new FaxListEntry(true, id, calledNumber, callerNumber, new Date());
		environment().getEventService().publish(new NewFaxListEntryEvent(fax, 0));
	}
}
