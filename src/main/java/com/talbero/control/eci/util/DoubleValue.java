/*
 * Holds an immutable pair of two possibly-null values of independent types, set once by the
 * constructor and read back through the two getters.
 */
package com.talbero.control.eci.util;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.Nullable;

@Immutable
public final class DoubleValue<T, U>
{
	public DoubleValue( final @Nullable T inFirst, final @Nullable U inSecond )
	{
		_first = inFirst;
		_second = inSecond;
	}

	@SuppressWarnings( "JavaDoc" )
	@Nullable
	public T getFirst()
	{
		return _first;
	}

	@SuppressWarnings( "JavaDoc" )
	@Nullable
	public U getSecond()
	{
		return _second;
	}

	@Nullable
	private final T _first;
	@Nullable
	private final U _second;
}
