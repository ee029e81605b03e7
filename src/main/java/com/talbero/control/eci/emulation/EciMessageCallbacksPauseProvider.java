/*
 * Adapts EciMessageCallbacks to IPauseProvider so that each pause fires the callbacks whose
 * filters match the given response message.
 */
package com.talbero.control.eci.emulation;

import com.talbero.control.util.IPauseProvider;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Pause provider which fires the matching {@link EciMessageCallbacks} for each ECI response message.
 */
public class EciMessageCallbacksPauseProvider implements IPauseProvider {

	public EciMessageCallbacksPauseProvider( @NotNull final EciMessageCallbacks inEciMessageCallbacks ) {

		_eciMessageCallbacks = inEciMessageCallbacks;
	}

	@Override
	public void pause( @NotNull final Map<String, Object> inEciResponseMessageMap ) {

		// fireCallbacks runs the callbacks synchronously, so pause returns only after all of them
		// have finished.
		_eciMessageCallbacks.fireCallbacks( inEciResponseMessageMap );
	}

	///////////////////////////////////////////////////////////////////////////
	private final EciMessageCallbacks _eciMessageCallbacks;
}
