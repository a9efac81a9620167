/*
 * Looks up UI strings by key in a resource bundle that is loaded once when the class is first
 * used.
 */
package com.zenlabex.exi.editor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Resources {
	private static final String BUNDLE_NAME = "com.zenlabex.exi.editor.resources"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Resources() {
	}

	public static String get(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in '!', e.g. "!EXIEditor.1!", instead of
			// throwing.
			return '!' + key + '!';
		}
	}
}
