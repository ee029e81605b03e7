/*
 * Emulation response whose four operations all return a constant false and keep no state, so any
 * call order or repeated call gives the same result.
 */
package com.talbero.control.eci.emulation;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Dumb implementation of the emulation response contract.
 */
public class NullEciEmulationResponse implements IEciEmulationResponse
	{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean update( @NotNull Map<String, Object> inEciMessageMap )
		{
		// The message map is never read, so any map content gives the same answer.
		return false;
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean advance()
		{
		return false;
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean deliver()
		{
		return false;
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isJobTerminating()
		{
		return false;
		}
	}
