package com.talbero.control.business.dispatch.cancel;

/**
 * Determines whether an ASC dispatch must be cancelled.
 */
public interface IAscDispatchCancellationEvaluator {
	/** Determines if asc dispatch cancel required. */
	AscDispatchCancellationResponse determineIfAscDispatchCancelRequired();
}
