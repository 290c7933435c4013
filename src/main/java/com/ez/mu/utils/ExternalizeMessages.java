package com.ez.mu.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Reads messages from the bundle "messages" in the package of a given class.
 */
public class ExternalizeMessages {

	/** Loads a bundle by its full name. */
	public interface ResourceBundleBuilder {
		ResourceBundle getBundle(String bundlePath);
	}

	/**
	 * @return the key's text, formatted with MessageFormat when arguments are given
	 */
	public static String getString(Class resourceClass, String key, Object[] messageArguments,
			ResourceBundleBuilder builder) {
		// For a class in package com.ez.x this reads bundle com.ez.x.messages; an unknown key
		// throws MissingResourceException.
		String text = builder.getBundle(resourceClass.getPackage().getName() + ".messages")
				.getString(key);
		// Null arguments return the raw text, with quotes and braces untouched.
		return messageArguments == null ? text : MessageFormat.format(text, messageArguments);
	}
}
