package com.talbero.control.business.ash.reader;

import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Excludes the moves whose transfer type is not valid.
 */
public interface IMoveTransferTypeValidationComponent {
	/** Excludes the moves with invalid transfer type. */
	void excludeMovesWithInvalidTransferType(@NotNull AhtProblemSnapshot inSnapshot);
}
