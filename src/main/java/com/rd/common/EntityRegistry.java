package com.rd.common;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The data types that the message screens keep (contact profiles); a screen registers the types
 * it reads before it loads them. Registering a type again changes nothing.
 */
public final class EntityRegistry {

	private static final Set<Class<?>> types = new LinkedHashSet<Class<?>>();

	private EntityRegistry() {
	}

	public static synchronized void register(Class<?> type) {
		types.add(type);
	}
}
