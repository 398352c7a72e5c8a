// Stand-in for the PBX: its translated messages, from messages.properties beside this class.
package de.vertico.starface.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class Message {

	private Message() {
	}

	public static String getMessage(Locale locale, String key, Object[] arguments) {
		String pattern = ResourceBundle.getBundle("de.vertico.starface.util.messages", locale).getString(key);
		return new MessageFormat(pattern, locale).format(arguments);
	}
}
