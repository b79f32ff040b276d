package com.dalnonex.common.misc;

import java.util.Collection;

/**
 * Casts that the compiler cannot check, kept in one place.
 */
public final class UncheckedCast
{
	private UncheckedCast()
	{
	}

	@SuppressWarnings("unchecked")
	public static <T> Collection<T> collection(Collection<?> collection)
	{
		return (Collection<T>) collection;
	}
}
