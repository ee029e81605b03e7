/*
 * Supplies the settings the rail move predispatcher reads: two per-work-queue caps on how many
 * load and cross-track moves it splits at the rail transfer zone, three switches choosing what a
 * transfer queue split depends on, and two options with defaults.
 */
package com.talbero.control.business.rail;

import com.talbero.optimization.portal.api.IConfigurationProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Configuration of the rail move predispatcher: how many moves of a work queue it splits at the rail transfer zone
 * and what a transfer queue split depends on.
 */
public interface IRailMovePredispatcherConfigurationProvider extends IConfigurationProvider {

	/** @return the maximum number of load moves per work queue to split at the rail transfer zone */
	int getMaxLoadMovesPerWqToSplitAtRailTz();

	/** @return the maximum number of cross track moves per work queue to split at the rail transfer zone */
	int getMaxCrossTrackMovesPerWqToSplitAtRailTz();

	/** @return whether a transfer queue split depends on the side */
	boolean isTransferQueueSplitSideDependent();

	/** @return whether a transfer queue split depends on the move kind */
	boolean isTransferQueueSplitMoveKindDependent();

	/** @return whether a transfer queue split depends on the train visit */
	boolean isTransferQueueSplitTrainVisitDependent();

	/**
	 * @return the yard position name taken as the origin of a unit whose origin is still to be determined; empty (the
	 * default) for none
	 */
	@NotNull
	default String getDefaultOriginYardPosNameForTbdu() {
		// Implementers that don't override this never supply a fallback origin yard position for
		// such units.
		return "";
	}

	/** @return whether discharges are planned to EC after a split; by default not */
	default boolean mustPlanDischargesToEcAfterSplit() {
		// Without an override the answer is fixed at false, whatever the other settings say.
		return false;
	}
}
