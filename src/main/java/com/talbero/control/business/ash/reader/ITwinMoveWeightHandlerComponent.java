package com.talbero.control.business.ash.reader;

import com.talbero.control.business.agv.IAhtTwinMoveWeightLimitHandler;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the twin move weight check over a snapshot.
 */
public interface ITwinMoveWeightHandlerComponent {
	/** Runs the twin move weight handler. */
	void runTwinMoveWeightHandler(@NotNull AhtProblemSnapshot inAhtProblemSnapshot);

	/** @return the twin move weight handler */
	IAhtTwinMoveWeightLimitHandler getTwinMoveWeightHandler();
}
