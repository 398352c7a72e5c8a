// Stand-in for the PBX: the language of its web interface.
package de.vertico.starface.filters;

import java.util.Locale;

public final class i18nFilter {

	private i18nFilter() {
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}
}
