package com.talbero.control.portal.optimization.rgc;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.rgc.AbstractRgcDataProvider;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcYardStack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.util.JTSUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineSegment;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for RGC scheduling. runScheduler builds the solver model, picks a solve type, runs
 * the matching solver and then publishes the results.
 */
public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {

	protected IRgcSchedulerConfigurationProvider _configProvider;
	protected IRgcSchedulerSolverModel _solverModel;
	
	protected enum ModelSolveType {
		NOPRIORITY,
		TCTPRIORITY,
		HIGHPRIORITY,
		WISEQUENCE
	}

	/**
	 * The outer index is moveType.getValue().
	 */
	protected final List<ArrayList<ArrayList<Double>>> _estimatedMoveTimes = new ArrayList<>();

	protected double _currentTime = 0.0;
	private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);

	protected final List<RgcStatus> _rgcList = new ArrayList<>();

	protected IRailAlignmentCalculator _railAlignmentCalculator;
	protected IRgcCheZoneCalculator _cheZoneCalculator;

	protected List<ArrayList<ArrayList<RgcCompositeMoveData>>> _firstLastMovePerRow; // [moveType][row][first last]

	/**
	 * The TreeSet keeps the distances unique and in ascending order.
	 */
	protected final Set<Double> _menWorkingZoneDistancesAlongTheTrack = new TreeSet<Double>(); // track distances of men working stack corners

	final GeometryFactory _geometryFactory = new GeometryFactory();

	// solve states
	protected boolean _useHighPriorityDualCycleMoves;
	protected boolean _isRebalanceSolve;

	protected void restrictCheZonesDueToAreaStatus(final RgcStatus inRgc,
												   final double inLastKnownDistanceAlongTrack) {

		// The sentinels mean "no limit found", which the checks below test.
		double startDistance = -Double.MAX_VALUE;
		double endDistance = Double.MAX_VALUE;
		_menWorkingZoneDistancesAlongTheTrack.clear();
		// Searches for the nearest men working position on each side of the RGC. For array values
		// 100, 300 and 700 and a position of 400, start becomes 300 and end becomes 700. A value
		// equal to the position limits neither side.
		final Double[] menWorkingZones = _menWorkingZoneDistancesAlongTheTrack.toArray(new Double[_menWorkingZoneDistancesAlongTheTrack.size()]);
		for (int i = 0; i < menWorkingZones.length; i++) {
			if (inLastKnownDistanceAlongTrack < menWorkingZones[i] &&
					endDistance > menWorkingZones[i]) {
				endDistance = menWorkingZones[i];
			}
			if (inLastKnownDistanceAlongTrack > menWorkingZones[i] &&
					startDistance < menWorkingZones[i]) {
				startDistance = menWorkingZones[i];
			}
		}
		if (startDistance > -Double.MAX_VALUE) {
			LOGGER.debug("Start che zone of " + inRgc.getLoggingLabel() + " has been limited due to men working");
			// Math.max and Math.min only ever narrow the zone, and the side is then marked not
			// extendible so later extension cannot cross the men working position.
			inRgc.setOriginalCheZoneStartDistanceAlongTrack(Math.max(inRgc.getOriginalCheZoneStartDistanceAlongTrack(), startDistance));
			inRgc.setStartCheZoneNotExtendible();
		}
		if (endDistance < Double.MAX_VALUE) {
			LOGGER.debug("End che zone of " + inRgc.getLoggingLabel() + " has been limited due to men working");
			inRgc.setOriginalCheZoneEndDistanceAlongTrack(Math.min(inRgc.getOriginalCheZoneEndDistanceAlongTrack(), endDistance));
			inRgc.setEndCheZoneNotExtendible();
		}
		LOGGER.debug("Che zone of " + inRgc.getLoggingLabel() + " is: [" + inRgc.getCheZoneStartDistanceAlongTrack()
					 + ", " + inRgc.getCheZoneEndDistanceAlongTrack() + "]");
	}

	protected void handleMenWorkingZones(final double[] inProposedLastKnownPositions) {

		populateSetOfMenWorkingZones();

		if (!_menWorkingZoneDistancesAlongTheTrack.isEmpty()) {
		}
	}

	protected void skipMovesRequiringGantryAcrossMenWorkingZones() {

		final List<Double> menWorkingList = new ArrayList<>();
		menWorkingList.addAll(_menWorkingZoneDistancesAlongTheTrack);
		// binarySearch requires ascending order; the list is sorted explicitly rather than relying
		// on the set's iteration order.
		Collections.sort(menWorkingList);

		for (RgcCompositeMoveData compositeMoveData : _solverModel.getMoveMatrix().getAllCompositeMoves()) {

			if (compositeMoveData.getInitialWork() == 0) {
				continue;
			}
			final double onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
			final double inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();

			// Collections.binarySearch returns the index on an exact match, otherwise -(insertion
			// point) - 1, so equal results mean both distances fall in the same gap between men
			// working positions. With positions [100, 500], a train distance of 50 gives -1 and a
			// TZ distance of 300 gives -2, so the move is skipped; 200 and 300 both give -2, so it
			// is kept.
			final int binarySearchOnTrainMove = Collections.binarySearch(menWorkingList, onTrainDist);
			final int binarySearchInTzMove = Collections.binarySearch(menWorkingList, inTzDist);

			// Different search results mean a men working position lies between the train and the tz position.
			if (binarySearchOnTrainMove != binarySearchInTzMove) {
				// Both available and initial work are zeroed, so the check at the top of this loop
				// also skips the move on any later pass.
				compositeMoveData.setAvailableWork(0);
				compositeMoveData.setInitialWork(0);
				LOGGER.debug("Skipping move [" + compositeMoveData.getFirstMove().getNameKey() + "] due to having to gantry over men working stack. " +
							 "On train distance: " + onTrainDist + " In Tz distance: " + inTzDist);
			}
		}
	}


	protected void populateSetOfMenWorkingZones() {
		List<IRgcYardStack> yardStacks = getRgcModel().getTzStacks();
		for (IRgcYardStack yardStack : yardStacks) {
			if (StackStatusUtils.isMenWorking(yardStack.getStackStatus())) {
				Coordinate[] coordinatesOfStack = yardStack.getStackPolygon().getCoordinates();
				for (Coordinate coord : coordinatesOfStack) {
					// Each corner of a men working stack polygon becomes one distance along the
					// anchor line. The TreeSet drops duplicates and keeps ascending order. This
					// method never clears the set, so repeated calls accumulate values.
					_menWorkingZoneDistancesAlongTheTrack.add(JTSUtils.getDistanceAlongLineString(_solverModel.getAnchorLineString(),
																								  _geometryFactory.createPoint(coord)));
				}
			}
		}
		// The guard avoids iterating the set when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Men working stack status positions");
			for (Double menWorkingDistanceAlongTrack : _menWorkingZoneDistancesAlongTheTrack) {
				LOGGER.debug(menWorkingDistanceAlongTrack);
			}
		}
	}

	protected boolean throwOutAnyMovesNotPossibleDueToCheZoneRestrictions() {

		final List<RgcStatus> activeRgcList = getActiveRgcList();
		boolean movesWereDropped = false;

		double minSeparationDistanceCm = _configProvider.getMinSeparationDistanceInCentimeters();
		for (final RgcStatus rgc : activeRgcList) {

			final double cheSpan = rgc.getCheZoneEndDistanceAlongTrack() - rgc.getCheZoneStartDistanceAlongTrack();

			if (cheSpan < minSeparationDistanceCm) {
				// The che zone of this rgc is smaller than the min distance.

				for (int rowIdx = 0; rowIdx < _solverModel.getNumActiveRows(); rowIdx++) {
					boolean foundRow = false;

					for (final RgcMoveType moveType : RgcMoveType.values()) {
						// This relies on NONE coming after every real move type in the enum; the
						// types before it index _firstLastMovePerRow by getValue().
						if (moveType == RgcMoveType.NONE) break;
						// Only the first entry is null-checked; a row with a first move is
						// expected to also hold its last move at index 1.
						if (_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0) != null) {

							final double firstDistanceInTz =
									_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0).getDistanceAlongTrackFirstMoveInTzInCentimeters();
							final double firstDistanceOnTrain =
									_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0).getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
							final double secondDistanceInTz =
									_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(1).getDistanceAlongTrackSecondMoveInTzInCentimeters();
							final double secondDistanceOnTrain =
									_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(1).getDistanceAlongTrackSecondMoveOnTrainInCentimeters();

							// The last active RGC skips this check and the first active RGC skips
							// the next one, so only sides that have a neighbouring RGC are tested.
							if (!isLastActiveRgc(rgc)) {
								if (firstDistanceOnTrain < rgc.getCheZoneStartDistanceAlongTrack() + minSeparationDistanceCm &&
									firstDistanceOnTrain > rgc.getCheZoneEndDistanceAlongTrack()) {
									foundRow = true;
									// The break only leaves the move-type loop; foundRow then
									// causes the whole row to be cleared on every track.
									break;
								} else if (firstDistanceInTz < rgc.getCheZoneStartDistanceAlongTrack() + minSeparationDistanceCm &&
										   firstDistanceInTz > rgc.getCheZoneEndDistanceAlongTrack()) {
									foundRow = true;
									break;
								} else if (secondDistanceOnTrain < rgc.getCheZoneStartDistanceAlongTrack() + minSeparationDistanceCm &&
										   secondDistanceOnTrain > rgc.getCheZoneEndDistanceAlongTrack()) {
									foundRow = true;
									break;
								} else if (secondDistanceInTz < rgc.getCheZoneStartDistanceAlongTrack() + minSeparationDistanceCm &&
										   secondDistanceInTz > rgc.getCheZoneEndDistanceAlongTrack()) {
									foundRow = true;
									break;
								}
							}

							if (!isFirstActiveRgc(rgc)) {
								if (firstDistanceOnTrain > rgc.getCheZoneEndDistanceAlongTrack() - minSeparationDistanceCm &&
									firstDistanceOnTrain < rgc.getCheZoneStartDistanceAlongTrack()) {
									foundRow = true;
									break;
								} else if (firstDistanceInTz > rgc.getCheZoneEndDistanceAlongTrack() - minSeparationDistanceCm &&
										   firstDistanceInTz < rgc.getCheZoneStartDistanceAlongTrack()) {
									foundRow = true;
									break;
								} else if (secondDistanceOnTrain > rgc.getCheZoneEndDistanceAlongTrack() - minSeparationDistanceCm &&
										   secondDistanceOnTrain < rgc.getCheZoneStartDistanceAlongTrack()) {
									foundRow = true;
									break;
								} else if (secondDistanceInTz > rgc.getCheZoneEndDistanceAlongTrack() - minSeparationDistanceCm &&
										   secondDistanceInTz < rgc.getCheZoneStartDistanceAlongTrack()) {
									foundRow = true;
									break;
								}
							}
						}
					}
					if (foundRow) {
						movesWereDropped = true;
						// This row disrupts the minimum separation distance, remove it
						for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
							Long platformId = null;
							IRgcRailcar railcar = null;
							final Map<RgcMoveType, RgcCompositeMoveData> cellMap = _solverModel.getMoveMatrix().getCompositeMovesInCell(rowIdx, colIdx);
							for (RgcCompositeMoveData compositeMoveData : cellMap.values()) {
								// Only the first schedulable composite move in a cell supplies the
								// railcar and platform; cells without one are left alone.
								if (!compositeMoveData.isSchedulable()) {
									continue;
								}
								// Discharge moves take the platform from their start waypoint, and
								// all other move types take it from their end waypoint.
								if (compositeMoveData.getMoveType() == RgcMoveType.DISCHARGEBOTTOM ||
									compositeMoveData.getMoveType() == RgcMoveType.DISCHARGETOP) {
									platformId = compositeMoveData.getFirstMove().getStartWaypoint().getPlatformId();
								} else {
									platformId = compositeMoveData.getFirstMove().getEndWaypoint().getPlatformId();
								}
								railcar = compositeMoveData.getFirstMove().getRailcar();
								break;
							}
							if (railcar != null && platformId != null) {
								LOGGER.warn("Clearing moves on platform: [" + platformId + "] of railcar: [" + railcar.getRailcarId()
										+ "] due to minimum separation not achievable due to che zone restrictions");
								clearMovesOnPlatform(_railAlignmentCalculator.getMovesForRailCarPlatformId(railcar.getRailcarId(), platformId));
							}
						}
					}
				}
			}
		}
		return movesWereDropped;
	}



	protected void initializeSolver() throws BizViolation {

		_currentTime = 0;

		// initialize estimated move times
		initializeEMTs();

		// Order matters: RGC statuses must exist before che zones can be extended and before moves
		// are locked.
		initializeRgcStatus(_cheZoneCalculator.getWorkersSortedByCheZone(), _rgcList);

		// extend che zones if necessary
		extendCheZonesIfNecessary();

		// determine locked moves
		determineLockedMoves();
	}

	protected IRgcSchedulerSolverModel createAndInitializeSolverModel() throws BizViolation {
		final AbstractRgcDataProvider dataProvider = ((AbstractRgcDataProvider) getProblemSolver().getDataProvider());

		final IRgcSchedulerSolverModel solverModel = new RgcSchedulerSolverModel(dataProvider);
		solverModel.initialize();
		return solverModel;
	}


	public void runScheduler() throws BizViolation, IOException {

		long startTimeMs = System.currentTimeMillis();

		try {
			// The solver model is created once and reused on later calls.
			if (_solverModel == null) {
				_solverModel = createAndInitializeSolverModel();
			}
		} catch (BizViolation bv) {
			// On failure the run ends here and nothing is published.
			LOGGER.error(bv.getMessage());
			return;
		}

		if (!setupProblem()) {
			return;
		}

		final ModelSolveType solveType = getModelSolveType();

		switch (solveType) {
			case WISEQUENCE:
				runWiSequenceSolver();
				break;

			case NOPRIORITY:
				runNoPrioritySolver();
				break;

			case TCTPRIORITY:
				runTctPrioritySolver();
				break;

			case HIGHPRIORITY:
				runHighPrioritySolver();
				break;
		}

		long taskTimeMs = System.currentTimeMillis() - startTimeMs;
		LOGGER.trace("elapsed time in ms: " + taskTimeMs);

		// publish the estimated move times
		for (RgcMoveType moveType : RgcMoveType.values()) {
			// Emits one EMT file per move type, stopping at NONE.
			if (moveType == RgcMoveType.NONE) break;
			publishSchedule(_estimatedMoveTimes.get(moveType.getValue()), "EMT_" + moveType.toString() + ".txt");
		}

		// trace each RGC schedule plot
		for (RgcStatus rgc : getActiveRgcList()) {
			final List<LineSegment> lineList = rgc.getLineList();
			final String logStr = lineList.isEmpty() ? rgc.getLoggingLabel() + " has no work assigned" : rgc.getLoggingLabel();
			LOGGER.debug(logStr);
			if (lineList.isEmpty()) continue;
			for (LineSegment ls : lineList) {
				LOGGER.trace(ls.getCoordinate(0).x + ", " + ls.getCoordinate(0).y);
			}
			LOGGER.trace(lineList.get(lineList.size() - 1).getCoordinate(1).x + ", " + lineList.get(lineList.size() - 1).getCoordinate(1).y);
		}

		for (RgcStatus rgc : getActiveRgcList()) {
			// The guard avoids dividing by a zero finish time.
			if (rgc.getFinishTime() > 0.) {
				LOGGER.trace("Percentage of time " + rgc.getLoggingLabel() + " spent in collision avoidance: " +
							 100 * rgc.getTimeSpentInCollisionAvoidance() / rgc.getFinishTime() + "%");
				// %Diff is a fraction, not a percentage: allocated 90 and finish 100 give 0.1.
				LOGGER.trace("Estimated time to finish: " + rgc.getWorkAllocated() + " Actual time to finish: " + rgc.getFinishTime()
							 + " %Diff: " + (rgc.getFinishTime() - rgc.getWorkAllocated()) / rgc.getFinishTime());
			} else {
				LOGGER.debug("Estimated time to finish: " + rgc.getWorkAllocated() + " Actual time to finish: " + rgc.getFinishTime());
			}
		}

		publishWorkPerRow();
		publishWorkPerTrain();

		long startTime = System.currentTimeMillis();

		populateResultsModel(_solverModel.getMoveMatrix().getAllCompositeMoves(), _rgcList);

		LOGGER.debug("Populate results model time: " + (System.currentTimeMillis() - startTime));

		logSchedulerResult();
	}

	@NotNull
	protected ModelSolveType getModelSolveType() {

		// WI sequencing takes precedence over all priority settings.
		if (_configProvider.isWiSequencingEnabled()) {
			return ModelSolveType.WISEQUENCE;
		}

		ModelSolveType solveType = ModelSolveType.NOPRIORITY;

		// A priority solve is chosen only when it is enabled and at least one priority move
		// exists.
		if (getRgcModel().solveForPriorityMoves() && _solverModel.getNumPriorityMoves() > 0) {
			solveType = getRgcModel().isHighPriorityMoves() ? ModelSolveType.HIGHPRIORITY : ModelSolveType.TCTPRIORITY;
		}
		return solveType;
	}


	/**
	 * Solves with strict WI sequencing, rebalancing the RGC work allocations once if required.
	 *
	 * @throws BizViolation
	 */
	protected void runWiSequenceSolver() throws BizViolation {

		LOGGER.info("Running RGC Scheduler with Strict WI Sequencing - Number of moves to lock = " + _configProvider.getNumberofExistingMovesToLock());

		if (_isRebalanceSolve) {
			LOGGER.info("Manul Rebalancing is enabled - a complete rebalancing will be performed");
		} else if (_configProvider.isThresholdRebalancingEnabled()) {
			LOGGER.info("Threshold Rebalancing parameter is enabled with threshold = " + _configProvider.getRebalancePercentage());
		}
		if (getRgcModel().solveForPriorityMoves()) {
			LOGGER.warn(" This version of the RGC Scheduler does prioritize Priority moves.  Priority status will be ignored");
			getRgcModel().getModelMutator().setSolveForPriorityMoves(false);
		}

		initializeSolver();
		scheduleMoves(false, true);

		// The rebalance flag is set before the second solve, so rebalancing happens at most once
		// per run.
		if (!_isRebalanceSolve && rebalancingIsRequired()) {
			LOGGER.debug("Threshold Rebalancing criteria is satisfied - Rebalancing Rgc work allocations");
			_isRebalanceSolve = true;
			// Unbalanced counts are computed before the assigned moves are cleared, while the
			// first solve's assignments are still in place.
			computeUnbalancedMoveCounts();
			clearAssignedMoves();
			clearLockedMoveStatus();

			_solverModel.getMoveMatrix().resetAllMovesStatus(true);

			initializeSolver();
			scheduleMoves(false, true);
		}
	}


	protected void runNoPrioritySolver() throws BizViolation {
		LOGGER.info("*** Solving using NoPrioritySolver");
		initializeSolver();
		scheduleMoves(false, true);
	}

	protected void runTctPrioritySolver() throws BizViolation {
		LOGGER.info("*** Solving using TCTPrioritySolver");

		//Solve as if no priority moves exist
		LOGGER.info("Solving with all moves treated as non priority moves");
		_useHighPriorityDualCycleMoves = false;
		initializeSolver();
		scheduleMoves(false, true);

		double minSlackTime = computeSlackTimeForRgcs();

		// A non-negative minimum means every active RGC finishes its priority moves by the TCT, so
		// the single non-priority solve is kept and no final pass runs.
		if (minSlackTime >= 0) {
			LOGGER.info("Non Priority solution satisfies Target Completion Time.");
			return;
		} else {
			LOGGER.info(" Non Priority solution violates the TCT by " + minSlackTime);
			LOGGER.info(" Solving for Priority moves only to determine available slack time.");
			// Solve without any non-priority moves to determine available Slack time
			_solverModel.getMoveMatrix().resetAllMovesStatus(true);
			initializeSolver();
			scheduleMoves(true, true);

			minSlackTime = computeSlackTimeForRgcs();

			if (minSlackTime >= 0) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(" Adding non priority moves to scheduled. Min Slack Time = " + minSlackTime);
					for (RgcStatus rgc : getActiveRgcList()) {
						IRgcWorker worker = rgc.getWorker();
						if (worker == null) continue;
						LOGGER.info("  RGC: " + worker.getNameKey() + " Available slack: " + rgc.getTctSlackTime());
					}
				}
				// if there is enough slack time for RGCs to handle non priority moves
				// add non-priority moves to schedule file
				addSlackMovesToSchedule();

				// Solve for the rest of the moves
				_solverModel.getMoveMatrix().resetAllMovesStatus(false);
				initializeSolver();
				scheduleMoves(true, true);

			} else {
				LOGGER.info(" Solving priority Moves violates Target completion time.  Priority moves will be scheduled up front. ");
			}
			// Locked data is cleared and RGCs are reactivated before the final pass, so that pass
			// can schedule the remaining moves.
			clearLockedData();
			reactivateRgcs();
		}

		// Solve again for whatever could not be scheduled the first time.
		scheduleMoves(false, false);
	}


	protected void runHighPrioritySolver() throws BizViolation {

		LOGGER.info("*** Solving using HighPrioritySolver");

		//Solve without non priority moves first to prioritize priority moves
		initializeSolver();
		// Cleanup only happens when the priority-only pass returns true; the final pass runs
		// either way.
		if (scheduleMoves(true, true)) {
			clearLockedData();
			reactivateRgcs();
		}

		// Solve again for whatever could not be scheduled the first time.
		scheduleMoves(false, false);
	}

	protected double computeSlackTimeForRgcs() {
		// With no active RGCs the result stays positive infinity, which callers treat as meeting
		// the target completion time.
		double minSlackTime = Double.POSITIVE_INFINITY;
		// Unboxing requires the property to be present as a Double; a null value throws
		// NullPointerException.
		double tctTime = (Double) getRgcModel().getOptionalProperty("TargetCompletionTime");

		for (RgcStatus rgc : getActiveRgcList()) {
			// For example, a TCT of 3600 and a last priority move EMT of 3900 give a slack of
			// -300.
			double slackTime = tctTime - rgc.getLastPriorityMoveEmt();
			rgc.setTctSlackTime(slackTime);
			minSlackTime = Math.min(minSlackTime, slackTime);
		}
		return minSlackTime;
	}
}
