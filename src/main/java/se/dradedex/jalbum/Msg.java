/*
 * Looks up localized text by key in the texts/texts bundle, and returns a marker instead of
 * failing when a key is missing; reloadBundle swaps in a freshly loaded bundle at runtime.
 */
package se.dradedex.jalbum;

import java.util.MissingResourceException;

import se.dradedex.util.SmartResourceBundle;

public class Msg {
	// Language file
	static final String BUNDLE_NAME = "texts/texts";

	// Bundle
	private static SmartResourceBundle RESOURCE_BUNDLE = SmartResourceBundle.getBundle(BUNDLE_NAME);

	// Constructor
	private Msg() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped in exclamation marks, so abort becomes !abort!.
			return '!' + key + '!';
		}
	}
	public static void reloadBundle() {
		RESOURCE_BUNDLE = SmartResourceBundle.getBundle(BUNDLE_NAME);

	}
}
