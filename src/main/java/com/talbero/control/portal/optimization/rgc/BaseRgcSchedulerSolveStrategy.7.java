package com.talbero.control.portal.optimization.rgc;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.external.optimization.AbstractSolveStrategy;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Shared steps for RGC scheduling strategies: rounding work-zone boundaries to platforms, checking
 * that each active RGC's allowable distance range is non-empty, and measuring where a zone starts
 * and ends along the track.
 */
public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {
	private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);

	protected IRgcSchedulerSolverModel _solverModel;

	/**
	 * Walks the active RGCs in list order and treats each RGC with the next one as a pair sharing
	 * a boundary in every column. The outer start of the first RGC and the outer end of the last
	 * RGC have no neighbour, so they are rounded separately.
	 */
	protected void roundToPlatforms() {
		LOGGER.info("*** Rounding to platforms");

		List<RgcStatus> activeRgcList = getActiveRgcList();

		for (int activeRgcIdx = 0; activeRgcIdx < activeRgcList.size(); activeRgcIdx++) {
			RgcStatus theRgc = activeRgcList.get(activeRgcIdx);
			RgcStatus adjacentRgc = null;
			if (activeRgcIdx <= activeRgcList.size() - 2) {
				adjacentRgc = activeRgcList.get(activeRgcIdx + 1);
			}

			// Just looking in the boundaries of the start/end of theRgc to find the moves at the start/end of the zone
			// then search from the boundary allowable rows to find the closest to end/start of zone
			for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
				String railCarIdEnd = null;
				String railCarIdStart = null;
				Long platformIdEnd = null;
				Long platformIdStart = null;
				RgcCompositeMoveData endCompositeMove = null;
				RgcCompositeMoveData startCompositeMove = null;
				if (adjacentRgc != null) {
					endCompositeMove = findLastMoveInColumn(colIdx, theRgc.getStartRowBoundaryIndices().get(colIdx), theRgc.getEndRowBoundaryIndices().get(colIdx), _solverModel.getMoveMatrix());
					startCompositeMove = findFirstMoveInColumn(colIdx, adjacentRgc.getStartRowBoundaryIndices().get(colIdx), adjacentRgc.getEndRowBoundaryIndices().get(colIdx), _solverModel.getMoveMatrix());

					railCarIdEnd = findBoundaryRailCarId(endCompositeMove, false);
					platformIdEnd = findBoundaryPlatformId(endCompositeMove, false);
					railCarIdStart = findBoundaryRailCarId(startCompositeMove, true);
					platformIdStart = findBoundaryPlatformId(startCompositeMove, true);

					// When either side has no schedulable move in this column, there is no
					// platform on one side of the boundary and the column is left as is.
					if (railCarIdEnd == null || railCarIdStart == null || platformIdEnd == null || platformIdStart == null) {
						// Do nothing - no boundary to round in this column
					} else if (!railCarIdEnd.equals(railCarIdStart) || !platformIdEnd.equals(platformIdStart)) {
						LOGGER.trace("No conflicts on boundary platform: " + platformIdStart.toString() + " on railcar: " + railCarIdStart);
						// Different railcar or platform on each side, so each RGC rounds its own
						// side without reference to the other.
						resolvePlatformAllocation(railCarIdEnd, platformIdEnd, colIdx, theRgc, null);
						resolvePlatformAllocation(railCarIdStart, platformIdStart, colIdx, null, adjacentRgc);
					} else if (railCarIdEnd.equals(railCarIdStart) && platformIdEnd.equals(platformIdStart)) {
						LOGGER.debug("Resolving conflicts on platform: " + platformIdStart.toString() + " on railcar: " + railCarIdStart);
						// Both sides end on the same platform of the same railcar, so one call is
						// given both RGCs to settle which one gets it.
						resolvePlatformAllocation(railCarIdEnd, platformIdEnd, colIdx, theRgc, adjacentRgc);
					}

					// If this is the second to last active rgc, then also compute boundary for last rgc
					if (activeRgcIdx == activeRgcList.size() - 2) {
						endCompositeMove = findLastMoveInColumn(colIdx, adjacentRgc.getStartRowBoundaryIndices().get(colIdx), adjacentRgc.getEndRowBoundaryIndices().get(colIdx), _solverModel.getMoveMatrix());
						String railCarIdEnd0 = findBoundaryRailCarId(endCompositeMove, false);
						Long platformIdEnd0 = findBoundaryPlatformId(endCompositeMove, false);
						if (railCarIdEnd0 == null || platformIdEnd0 == null) {
							LOGGER.trace("No moves were found when searching backwards from the end of the work zone to the start in colIdx: " + colIdx + ". Could not round end boundary for " + adjacentRgc.getLoggingLabel());
						} else {
							resolvePlatformAllocation(railCarIdEnd0, platformIdEnd0, colIdx, adjacentRgc, null);
						}
					}
				}

				// For the first active RGC (or only RGC) in the set, need to round the start boundary
				if (activeRgcIdx == 0) {
					startCompositeMove = findFirstMoveInColumn(colIdx, theRgc.getStartRowBoundaryIndices().get(colIdx), theRgc.getEndRowBoundaryIndices().get(colIdx), _solverModel.getMoveMatrix());
					String railCarIdStart0 = findBoundaryRailCarId(startCompositeMove, true);
					Long platformIdStart0 = findBoundaryPlatformId(startCompositeMove, true);
					if (railCarIdStart0 == null || platformIdStart0 == null) {
						LOGGER.trace("No moves were found when searching forward from the start of the work zone to the end in colIdx: " + colIdx + ". Could not round start boundary for " + theRgc.getLoggingLabel());
					} else {
						resolvePlatformAllocation(railCarIdStart0, platformIdStart0, colIdx, null, theRgc);
					}

					// If this is the only RGC in the set, also round the end boundary
					if (activeRgcList.size() == 1) {
						endCompositeMove = findLastMoveInColumn(colIdx, theRgc.getStartRowBoundaryIndices().get(colIdx), theRgc.getEndRowBoundaryIndices().get(colIdx), _solverModel.getMoveMatrix());
						String railCarIdEnd0 = findBoundaryRailCarId(endCompositeMove, false);
						Long platformIdEnd0 = findBoundaryPlatformId(endCompositeMove, false);
						if (railCarIdEnd0 == null || platformIdEnd0 == null) {
							LOGGER.trace("No moves were found when searching backwards from the end of the work zone to the start in colIdx: " + colIdx + ". Could not round end boundary for " + theRgc.getLoggingLabel());
						} else {
							resolvePlatformAllocation(railCarIdEnd0, platformIdEnd0, colIdx, theRgc, null);
						}
					}

				}
			}

			// A column counts here when its end row lies before row 0 or its start row lies at or
			// past the last active row. Only when every column counts on the same side is the zone
			// treated as empty.
			int countOfNonValidStartCols = 0;
			int countOfNotValidEndCols = 0;
			for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
				if (theRgc.getEndRowBoundaryIndices().get(colIdx) < 0) {
					countOfNonValidStartCols++;
				}
				if (theRgc.getStartRowBoundaryIndices().get(colIdx) >= _solverModel.getNumActiveRows()) {
					countOfNotValidEndCols++;
				}
			}
			if (countOfNonValidStartCols == _solverModel.getNumTracks() || countOfNotValidEndCols == _solverModel.getNumTracks()) {
				LOGGER.debug("Deactivating " + theRgc.getLoggingLabel() + " due to all work rounded away");
				theRgc.suspend();
				clearLockedMovesOfDeactivatedRgc(theRgc);
			}

			// If still active, recompute the distances corresponding to the start & end of the work zone after rounding (rounding can move the start/end a few meters ahead of/beyond the ideal start/end)
			if (theRgc.isAvailable()) {
				double maxDistance = determineWorkZoneExtremumDistance(false, theRgc);
				theRgc.setWorkZoneEndDistanceAlongAnchorLineString(maxDistance);
			}
			// Recomputed only after theRgc's rounding, because that rounding can move the shared
			// boundary.
			if (adjacentRgc != null && adjacentRgc.isAvailable()) {
				// The adjacent rgc's start distance is recomputed even if it is deactivated in the next iteration of the loop
				double minDistance = determineWorkZoneExtremumDistance(true, adjacentRgc);
				adjacentRgc.setWorkZoneStartDistanceAlongAnchorLineString(minDistance);
			}

		}

	}

	@Nullable
	protected RgcCompositeMoveData findLastMoveInColumn(int inColIdx, int inStartRow, int inEndRow, IRgcSchedulerMoveMatrix inMoveMatrix) {
		RgcCompositeMoveData endCompositeMove = null;
		int maxRow = -Integer.MAX_VALUE;
		for (int row = inEndRow; row >= inStartRow; row--) {
			for (RgcCompositeMoveData compositeMoveData : inMoveMatrix.getCompositeMovesInCell(row, inColIdx).values()) {
				if (compositeMoveData != null && compositeMoveData.isSchedulable() && row > maxRow) {
					endCompositeMove = compositeMoveData;
					maxRow = row;
					break;
				}
			}
			if (endCompositeMove != null) {
				return endCompositeMove;
			}
		}
		return endCompositeMove;

	}

	@Nullable
	protected RgcCompositeMoveData findFirstMoveInColumn(int inColIdx, int inStartRow, int inEndRow, IRgcSchedulerMoveMatrix inMoveMatrix) {
		RgcCompositeMoveData startCompositeMove = null;
		int minRow = Integer.MAX_VALUE;
		for (int row = inStartRow; row <= inEndRow; row++) {
			for (RgcCompositeMoveData compositeMoveData : inMoveMatrix.getCompositeMovesInCell(row, inColIdx).values()) {
				if (compositeMoveData != null && compositeMoveData.isSchedulable() && row < minRow) {
					startCompositeMove = compositeMoveData;
					minRow = row;
					break;
				}
			}
			if (startCompositeMove != null) {
				return startCompositeMove;
			}
		}
		return startCompositeMove;
	}


	@Nullable
	protected String findBoundaryRailCarId(RgcCompositeMoveData inCompositeMove, boolean inIsStart) {
		if (inCompositeMove == null) {
			return null;
		}

		// A start boundary is judged by the composite's first move and an end boundary by its
		// second. The waypoint side for both comes from whether the first move is outbound.
		IRgcMove move = inIsStart ? inCompositeMove.getFirstMove() : inCompositeMove.getSecondMove();
		return inCompositeMove.getFirstMove().isOutboundMove() ? move.getStartWaypoint().getRailCarId() : move.getEndWaypoint().getRailCarId();

	}

	@Nullable
	protected Long findBoundaryPlatformId(RgcCompositeMoveData inCompositeMove, boolean inIsStart) {
		if (inCompositeMove == null) {
			return null;
		}

		IRgcMove move = inIsStart ? inCompositeMove.getFirstMove() : inCompositeMove.getSecondMove();
		return inCompositeMove.getFirstMove().isOutboundMove() ? move.getStartWaypoint().getPlatformId() : move.getEndWaypoint().getPlatformId();
	}


	// Find the minimum necessary starting distance for each active RGC, and the maximum allowable ending distance for exiting the TZ for each active RGC.
	// For an (unsuspended) gantry to be feasible, this allowable start distance must not exceed the allowable end distance
	protected boolean isProblemFeasible() {
		List<RgcStatus> activeRgcList = getActiveRgcList();

		double[] startWorkDistance = new double[activeRgcList.size()];
		double[] endWorkDistance = new double[activeRgcList.size()];

		double priorStartDistance = 0.0;
		double subsequentEndDistance = 0.0;

		for (int i = 0; i < activeRgcList.size(); i++) {
			RgcStatus rgc = activeRgcList.get(i);
			startWorkDistance[i] = computeMinimumAllowableStartDistance(rgc, priorStartDistance);
			priorStartDistance = startWorkDistance[i];
		}

		for (int i = activeRgcList.size() - 1; i >= 0; i--) {
			RgcStatus rgc = activeRgcList.get(i);
			endWorkDistance[i] = computeMaximumAllowableEndDistance(rgc, subsequentEndDistance);
			subsequentEndDistance = endWorkDistance[i];
		}


		for (int i = 0; i < activeRgcList.size(); i++) {
			RgcStatus rgc = activeRgcList.get(i);
			LOGGER.info("=== Computed feasible ranges for " + rgc.getLoggingLabel() + ": [" + startWorkDistance[i] + ", " + endWorkDistance[i] + "]");
			if (startWorkDistance[i] > endWorkDistance[i]) {
				// RGCs earlier in the list have already had their ranges written when this
				// returns.
				return false;
			}
			rgc.setMinimumAllowableStartDistanceInCM(startWorkDistance[i]);
			rgc.setMaxAllowableEndDistanceInCM(endWorkDistance[i]);
			rgc.setOriginalCheZoneStartDistanceAlongTrack(startWorkDistance[i]);
			rgc.setOriginalCheZoneEndDistanceAlongTrack(endWorkDistance[i]);
		}

		return true;
	}

	// Finds the smallest (or largest) distance along the track of the schedulable moves on the work zone's start (or end) boundary rows
	protected double determineWorkZoneExtremumDistance(boolean inDetermineMin, RgcStatus inRgc) {
		Map<Integer, Integer> extremeRowBoundaryIndices = inDetermineMin ? inRgc.getStartRowBoundaryIndices() : inRgc.getEndRowBoundaryIndices();
		int extremeRow = inDetermineMin ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
		double extremeDistance = inDetermineMin ? Double.MAX_VALUE : -Double.MAX_VALUE;

		for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
			int rowIdx = extremeRowBoundaryIndices.get(colIdx);
			if (rowIdx < _solverModel.getNumActiveRows() && rowIdx >= 0) {
				if (inDetermineMin ? rowIdx <= extremeRow : rowIdx >= extremeRow) {
					extremeRow = rowIdx;
					int extremeCol = colIdx;
					for (RgcCompositeMoveData compositeMoveData : _solverModel.getMoveMatrix().getCompositeMovesInCell(rowIdx, colIdx).values()) {
						if (!compositeMoveData.isSchedulable()) {
							continue;
						}
						if (inDetermineMin ? extremeDistance > compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters() : extremeDistance < compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters()) {
							if (inDetermineMin) {
								extremeDistance = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
							} else {
								extremeDistance = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
							}
						}
						if (inDetermineMin ? extremeDistance > compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters() : extremeDistance < compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters()) {
							if (inDetermineMin) {
								extremeDistance = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
							} else {
								extremeDistance = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
							}
						}
					}
				}
			}
		}

		return extremeDistance;
	}

}
