package com.talbero.control.business.rail;

import com.talbero.optimization.portal.BaseSolveContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//concrete rail move predispatcher context, backed by solve context properties.
public class DefaultRailMovePredispatcherSolveContext extends BaseSolveContext implements IRailMovePredispatcherSolveContext {

	/*
	 * Creates a context for the given track plan; the key is stored as the entity key property.
	 **/
	public DefaultRailMovePredispatcherSolveContext(@NotNull Long inTrackPlanGkey) {
		// getTrackPlanGkey reads this same "EntityGkey" property name, so the two must change
		// together.
		setProperty("EntityGkey", inTrackPlanGkey);
	}

	/**
	 * Leaves the track plan key property unset.
	 */
	public DefaultRailMovePredispatcherSolveContext() {
	}

	@Override
	@Nullable
	public Long getTrackPlanGkey() {
		// A value other than a Long stored under this name fails here with a ClassCastException.
		return (Long) getProperty("EntityGkey");
	}

}
