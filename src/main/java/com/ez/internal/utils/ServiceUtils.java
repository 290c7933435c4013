package com.ez.internal.utils;

import java.util.ServiceLoader;

/**
 * Finds the services that the client program provides.
 */
public class ServiceUtils {

	/**
	 * @return the first implementation of the type that ServiceLoader finds, or null when there is
	 *         none
	 */
	public static <T> T getService(Class<T> type) {
		// Loads through the thread's context class loader; a broken provider throws
		// ServiceConfigurationError.
		return ServiceLoader.load(type).findFirst().orElse(null);
	}
}
