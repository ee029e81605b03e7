package com.talbero.control.business.rail;

import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.api.ISolveStrategy;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Solve strategy of the rail move predispatcher: it picks the work instructions of a track plan to deck at the rail
 * transfer zone and splits them there.
 */
public interface IRailMovePredispatcherSolveStrategy extends ISolveStrategy {

	/**
	 * Splits a work instruction at a stack and tier of the rail transfer zone and marks the split.
	 *
	 * @param inWi the work instruction to split
	 * @param inTzStack the transfer zone stack to split at (a yard stack bin)
	 * @param inTzTier the tier of the stack
	 * @return the new work instruction
	 */
	WorkInstruction splitAndMarkWiAtRailTz(WorkInstruction inWi, AbstractBin inTzStack, Long inTzTier);

	/**
	 * @param inTrackPlanGkey the gkey of the track plan
	 * @param inMaxLoadMovesPerWq the maximum number of load moves per work queue to split at the rail transfer zone
	 * @param inMaxCrossTrackMovesPerWq the maximum number of cross track moves per work queue to split there
	 * @return the work instructions of the track plan to deck at the rail transfer zone
	 */
	List<WorkInstruction> listRailTzDeckingCandidateWis(Long inTrackPlanGkey, int inMaxLoadMovesPerWq,
														int inMaxCrossTrackMovesPerWq);

	/**
	 * @param inTrackPlanGkey the gkey of the track plan
	 * @param inDefaultOriginYardPosNameForTbdu the yard position name taken as the origin of a unit whose origin is still
	 *                                          to be determined
	 * @param inMaxLoadMovesPerWq the maximum number of load moves per work queue to split at the rail transfer zone
	 * @param inMaxCrossTrackMovesPerWq the maximum number of cross track moves per work queue to split there
	 * @return the work instructions of the track plan to deck at the rail transfer zone
	 */
	List<WorkInstruction> listRailTzDeckingCandidateWis(Long inTrackPlanGkey, String inDefaultOriginYardPosNameForTbdu,
														int inMaxLoadMovesPerWq, int inMaxCrossTrackMovesPerWq);

	/**
	 * @param inTrackPlanGkey the gkey of the track plan
	 * @return one transfer zone for each side of the track
	 */
	List<AbstractBin> getRepresentativeTzsOnSeparateTrackSides(Long inTrackPlanGkey);

	/**
	 * @param inWi the work instruction
	 * @param inTrackPlanGkey the gkey of the track plan
	 * @param inRepresentativeCrossTrackTzs one transfer zone for each side of the track
	 * @param inOutReason gets the reason why the work instruction is not eligible
	 * @return whether the work instruction may be decked at the rail transfer zone
	 */
	boolean isWiEligibleForRailTzDecking(@NotNull WorkInstruction inWi, Long inTrackPlanGkey,
										 List<AbstractBin> inRepresentativeCrossTrackTzs, StringBuilder inOutReason);

	/**
	 * @param inWi the work instruction
	 * @param inTrackPlanGkey the gkey of the track plan
	 * @param inDefaultOriginYardPosNameForTbdu the yard position name taken as the origin of a unit whose origin is still
	 *                                          to be determined
	 * @param inRepresentativeCrossTrackTzs one transfer zone for each side of the track
	 * @param inOutReason gets the reason why the work instruction is not eligible
	 * @return whether the work instruction may be decked at the rail transfer zone
	 */
	boolean isWiEligibleForRailTzDecking(@NotNull WorkInstruction inWi, Long inTrackPlanGkey,
										 String inDefaultOriginYardPosNameForTbdu,
										 List<AbstractBin> inRepresentativeCrossTrackTzs, StringBuilder inOutReason);
}
