// Stand-in for the PBX: its event bus, handed on to the eventbus library.
package de.starface.core.component.events;

import org.apache.commons.logging.Log;
import org.bushe.swing.event.ThreadSafeEventService;

public class StarfaceEventService extends ThreadSafeEventService {

	public boolean isRunning() {
		return true;
	}

	public void publishAsync(Object event, Log log) {
		new Thread(() -> {
			try {
				publish(event);
			} catch (RuntimeException e) {
				log.error("Publishing " + event + " failed", e);
			}
		}).start();
	}
}
