// Stand-in for the PBX: hands out the PBX's components, one instance per class.
package de.starface.core.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StarfaceComponentProvider {

	private static final StarfaceComponentProvider INSTANCE = new StarfaceComponentProvider();

	private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

	public static StarfaceComponentProvider getInstance() {
		return INSTANCE;
	}

	public <T> T fetch(Class<T> type) {
		return type.cast(components.computeIfAbsent(type, StarfaceComponentProvider::create));
	}

	private static Object create(Class<?> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No PBX component " + type.getName(), e);
		}
	}
}
