package com.talbero.control.portal.optimization.rgc;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.spatial.util.JTSUtils;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Abstract base for RGC scheduler solve strategies. Che zone limits and move positions are
 * distances along the solver model's anchor line string, in centimetres. setupProblem must run
 * first, because the coverage and zone methods read the calculators and config provider that it
 * assigns.
 */
public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {

	protected IRgcSchedulerConfigurationProvider _configProvider;
	protected IRgcSchedulerSolverModel _solverModel;
	protected IRgcSchedulerFeasibleMoveView _feasibleMoveView;

	protected boolean[] _assignableRow;
	protected Serializable[] _lockedRgcForRow; // gkey of RGC

    private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);

	protected final List<RgcStatus> _rgcList  = new ArrayList<RgcStatus>();

	protected IRgcMoveTimeCalculator<IRgcWorker, IRgcMove> _moveTimeCalculator;
	protected IRailAlignmentCalculator _railAlignmentCalculator;
	protected IRgcResultsModelCalculator _resultsModelCalculator;
	protected IRgcCheZoneCalculator _cheZoneCalculator;
	protected IRgcPositionCalculator _positionCalculator;
	protected Map<IRgcWorker, List<Double>> _cheZoneMap;
	protected List<ArrayList<ArrayList<RgcCompositeMoveData>>> _firstLastMovePerRow;

	/**
	 * Map of Rgc worker to list of eligible Moves that the worker can serve
	 */
	final Map<IRgcWorker, ArrayList<IRgcMove>> _mapOfEligibleMovesPerWorker = new HashMap<IRgcWorker, ArrayList<IRgcMove>>();

	/**
	 * Holds the inbound moves whose units are already in the transfer zone
	 */
	protected final Set<IRgcMove> _loadMovesCurrentlyInTransferZone = new HashSet<IRgcMove>();

	/**
	 * For calculating collision-free routes.
	 */
	protected RgcCollisionFreePathGenerator _rgcCollisionFreePathGenerator;

	/**
	 * Locked moves per RGC gkey
	 */
	protected final Map<Serializable, ArrayList<IRgcMove>> _emtSortedLockedMoveList = new HashMap<Serializable, ArrayList<IRgcMove>>();

	/**
	 * Whether dual cycling is enabled for high priority moves
	 */
	protected boolean _useHighPriorityDualCycleMoves;

	/**
	 * Count of non-priority TCT moves per RGC
	 */
	protected int[] _tctNonPriorityMoveCount;

    /**
     * Whether this solve is a WI sequence solve
     */
    protected boolean _isWiSequenceSolve;

    /**
     * Whether this solve is a user rebalance
     */
    protected boolean _isRebalanceSolve;


    /**
	 * Artificially extends the che zones where necessary so that they cover the remaining moves on the platforms within them
	 */
	protected void extendCheZonesIfNecessary() {
        LOGGER.debug("*** Checking if che zone extending is necessary to cover moves");

		List<RgcStatus> activeRgcList = getActiveRgcList();

		for (IRgcRailcar railcar : getRgcModel().getRailCars()) {
			// For each railcar, get mapping of platform to geometry and platform to zone location
			Map<Long, Geometry> platformTpCentroidMap = railcar.getPlatformToTpGeometryMap();
			Map<Long, Point> platformCentroidMap = railcar.getPlatformCentroidMap();

			// A railcar whose platform maps are empty is skipped entirely.
			if (platformCentroidMap.isEmpty() || platformTpCentroidMap.isEmpty()) {
				//If either map is empty, log the issue and continue
				LOGGER.debug("PlatformTPCentroidMap or PlatformCentroidMap is null for railcar: " + railcar.getRailcarId()
						+ " probably due to spotting issues");

				continue;
			}

			// for each platform on railcar
			Set<Long> setOfPlatformIds = platformTpCentroidMap.keySet();
			if(setOfPlatformIds.isEmpty()){
				continue;
			}

			for (Long platformId : setOfPlatformIds) {
				Geometry platformPolygon = platformTpCentroidMap.get(platformId);
				if(platformPolygon == null){
					continue;
				}
				Point platformCentroid = platformPolygon.getCentroid();

				// Platforms with no moves are skipped, whether the list is null or empty.
				List<IRgcMove> listOfMovesOnPlatform = _railAlignmentCalculator.getMovesForRailCarPlatformId(railcar.getRailcarId(), platformId);
				if (listOfMovesOnPlatform == null || listOfMovesOnPlatform.isEmpty()) {
					continue;
				}

				boolean platformCovered = false;

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Platform " + platformId + " on railcar " + railcar.getRailcarId() + " centroid location on track: "
							+ JTSUtils.getDistanceAlongLineString(_solverModel.getAnchorLineString(), platformCentroid));
				}

				// Loop through the RGCs that are still available
				for (RgcStatus rgc : activeRgcList) {
					// If the platform is in this Rgc's original che zone proceed
					if (rgc.isWithinOriginalCheZone(JTSUtils.getDistanceAlongLineString(_solverModel.getAnchorLineString(), platformCentroid))) {

						int countCoveredMoves = 0;

						for (IRgcMove theMove : listOfMovesOnPlatform) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Considering move " + theMove);
							}
							RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(theMove);

							double onTrainDist = 0, inTzDist = 0;

							// Check that the move corresponds to one of the twins in the composite move
							if (compositeMoveData.getFirstMove() == theMove) {
								onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
								inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
							} else {
								if (compositeMoveData.getSecondMove() == theMove) {
									onTrainDist = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
									inTzDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
								} else {
									LOGGER.debug("No match to the move in the move matrix");
									// The move is in neither twin slot of its composite, so the
									// rest of this platform is skipped for this RGC.
									break;
								}
							}

							LOGGER.debug("On train distance is " + onTrainDist + ", TZ distance is " + inTzDist);

							// With zone extending disabled, a move passes only if its TZ position
							// is already inside the original zone. The first move that fails stops
							// the check of this platform for this RGC.
							if (_configProvider.isZoneExtendingEnabled() || rgc.isWithinOriginalCheZone(inTzDist)) {

								double extensionDistanceMin = Math.min(inTzDist, onTrainDist);
								double extensionDistanceMax = Math.max(inTzDist, onTrainDist);

								LOGGER.debug("extensionDistanceMin is " + extensionDistanceMin + ", extensionDistanceMax is " + extensionDistanceMax);

								// If we will be in a position to extend the che zone
								if (checkFeasibilityInSubsequentRgcs(rgc, extensionDistanceMax) && checkFeasibilityInPriorRgcs(rgc, extensionDistanceMin)) {

									if (extensionDistanceMin < rgc.getCheZoneStartDistanceAlongTrack()) {
										if (rgc.startCheZoneExtendible()) {
											LOGGER.debug("Artificially extending the start che range for " + rgc.getLoggingLabel() + " to " + extensionDistanceMin
													+ " to cover the remaining moves on the platform and the moves decked to far away TZ locations");
											// Scaling pulls the start just below the move so a
											// comparison at the boundary still includes it. For
											// example, 50000 * 0.999999 = 49999.95. This only
											// moves the limit downward for a positive distance.
											rgc.setCheZoneStartDistanceAlongTrack(extensionDistanceMin * 0.999999);
										}
									}

									if (extensionDistanceMax > rgc.getCheZoneEndDistanceAlongTrack()) {
										if (rgc.endCheZoneExtendible()) {
											LOGGER.debug("Artificially extending the end che range for " + rgc.getLoggingLabel() + " to " + extensionDistanceMax
													+ " to cover the remaining moves on the platform and the moves decked to far away TZ locations");
											// Scaling pushes the end just past the move. For
											// example, 80000 * 1.000001 = 80000.08.
											rgc.setCheZoneEndDistanceAlongTrack(extensionDistanceMax * 1.000001);
										}
									}
								} else {
									break;
								}

							} else {
								LOGGER.debug("TZ distance is outside of the original che zone");
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the start and end rows of each active RGC's che zone from the first and last moves in each row
	 */
	protected void setCheZoneStartEndRows() {
		// Uses the first and last moves per row from setupProblem, so it must run after it.
		for (RgcStatus rgc : getActiveRgcList()) {
			rgc.setCheZoneStartEndRow(_firstLastMovePerRow);
		}
	}

	/**
	 * If a platform cannot be covered by any RGCs the solver will not be able to give us a feasible schedule. For this reason, we explicitly deal with this situation
	 * by removing all moves on that platform. We can then solve for the remaining moves in the rest of the matrix
	 */
	protected void checkPlatformCoverage() {
        LOGGER.debug("*** Checking platform coverage");

		List<RgcStatus> activeRgcList = getActiveRgcList();

		for (IRgcRailcar railcar : getRgcModel().getRailCars()) {
			// For each railcar, get the mapping of platform to geometry and platform to center location
			Map<Long, Geometry> platformTpGeometryMap = railcar.getPlatformToTpGeometryMap();
			Map<Long, Point> platformCentroidMap = railcar.getPlatformCentroidMap();

			if (platformCentroidMap.isEmpty() || platformTpGeometryMap.isEmpty()) {
				// If either map is empty, log the issue and continue
				LOGGER.debug("platformTpGeometryMap or PlatformCentroidMap is null for railcar: " + railcar.getRailcarId()
						+ " probably due to spotting issues");

				continue;
			}

			// for each Platform
			for (Map.Entry<Long, Geometry> platformEntry : platformTpGeometryMap.entrySet()) {
				Geometry platformTpPolygon = platformEntry.getValue();
				if(platformTpPolygon == null){
					continue;
				}

				Long platformId = platformEntry.getKey();
				Point platformTpCentroid = platformTpPolygon.getCentroid();

				List<IRgcMove> listOfMovesOnPlatform = _railAlignmentCalculator.getMovesForRailCarPlatformId(railcar.getRailcarId(), platformId);

				if (listOfMovesOnPlatform == null || listOfMovesOnPlatform.isEmpty()) {
					continue;
				}

				boolean platformCovered = false;

				// Loop through the RGCs that are still available
				for (RgcStatus rgc : activeRgcList) {
					// If the platform is in this Rgc's che zone proceed
					if (rgc.isWithinCheZone(JTSUtils.getDistanceAlongLineString(_solverModel.getAnchorLineString(), platformTpCentroid))) {

						int countCoveredMoves = 0;

						for (IRgcMove theMove : listOfMovesOnPlatform) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Considering move " + theMove);
							}
							RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(theMove);

							double onTrainDist, inTzDist;

							// Check that the move corresponds to one of the twins in the composite move
							if (compositeMoveData.getFirstMove() == theMove) {

								onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
								inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();

							} else {
								if (compositeMoveData.getSecondMove() == theMove) {
									onTrainDist = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
									inTzDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
								} else {
									LOGGER.debug("No match to the move: " + theMove + " in the move matrix");
									// The move is in neither twin slot, so the remaining moves on
									// the platform are not counted for this RGC. That leaves the
									// platform uncovered by it.
									break;
								}
							}

							LOGGER.debug("On train distance is " + onTrainDist + ", TZ distance is " + inTzDist);

							// Now check if the move is within che zone or not
							if (rgc.isWithinCheZone(onTrainDist) && rgc.isWithinCheZone(inTzDist)) {
								LOGGER.debug("Move covered");
								countCoveredMoves++;
							} else {
								LOGGER.debug("Move not covered");
							}
						}

						// An RGC is eligible for the platform only when both the on-train and TZ
						// positions of every move are inside its zone.
						if (countCoveredMoves == listOfMovesOnPlatform.size()) {
							platformCovered = true;
							addToMapOfEligibleWorkersPerPlatform(railcar.getRailcarId(), platformId, rgc.getWorker());
						} else {
							// Partial coverage counts as covered only when zone extending is
							// disabled. With extending enabled, every move must be covered.
							if (countCoveredMoves > 0 && !_configProvider.isZoneExtendingEnabled()) {
								LOGGER.debug("Not all moves on platform are covered");
								platformCovered = true;
							}
						}

						// Add to map as we go
						if (platformCovered) {
							addToMapOfEligibleWorkersPerPlatform(railcar.getRailcarId(), platformId, rgc.getWorker());
						}
					}
				}

				//If we are here then we have a missing proper Rgc for this platform
				if (!platformCovered) {
					LOGGER.debug("Platform: " + platformId + " on RailCar: " + railcar + " is not covered by any Rgc");
					clearMovesOnPlatform(listOfMovesOnPlatform);
				}
			}
		}
	}

	protected void clearMovesOnPlatform(List<IRgcMove> inMoveListOnPlatform) {

		for (IRgcMove move : inMoveListOnPlatform) {
			clearMoveOnPlatform(move);
		}
	}

	protected void clearMoveOnPlatform(IRgcMove inMove) {

		RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(inMove);

		double onTrainDist, inTzDist;
		// Any move that is not the first is treated as the second, with no check.
		if (inMove == compositeMoveData.getFirstMove()) {
			onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
			inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
		} else {
			onTrainDist = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
			inTzDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
		}

		LOGGER.debug("Skipping move [" + inMove.getNameKey() + "] due to the platform not coverable by any rgcs. On train distance: " + onTrainDist + " In Tz distance: "
				+ inTzDist);

		// Setting available work to zero is how a move is removed from scheduling.
		compositeMoveData.setAvailableWork(0);
	}

	/**
	 * @return true if the available work of any move not covered by an RGC was cleared
	 */
	protected boolean checkMoveCoverage() {
        LOGGER.debug("*** Checking move coverage");
		boolean debugEnabled = LOGGER.isDebugEnabled();
		boolean movesWereDropped = false;

		List<RgcStatus> activeRgcList = getActiveRgcList();

		//Iterate over the entire CompositeMove Grid
		for(RgcCompositeMoveData compositeMoveData : _solverModel.getMoveMatrix().getAllCompositeMoves()) {
			boolean gapDetected = false;
			
			if(!compositeMoveData.isSchedulable()) {
				continue;
			}

			int rowIdx = compositeMoveData.getRowIndex();
			int colIdx = compositeMoveData.getColIdx();
			RgcMoveType moveType = compositeMoveData.getMoveType();

			// get the first move on Train distances
			double onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
			double inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();

			if(debugEnabled) {
				LOGGER.debug("=== " + compositeMoveData.getMoves().get(0).getNameKey() + " onTrainDist: " + onTrainDist + " inTzDist: " + inTzDist + " rowIdx: " + rowIdx + " colIdx: " + colIdx + " moveType: " + moveType.name());
			}

			boolean moveIsCovered = false;

			// Loop through all the RGCs
			for(RgcStatus rgc : activeRgcList) {
				if(debugEnabled) {
					LOGGER.debug(rgc.getLoggingLabel());
				}

				// The gap flag set on the previous pass ends the search here.
				if(gapDetected) {
					break;
				}

				// If the move is outside this RGC's che zone, keep looking at the next RGC unless a gap is detected
				if(!rgc.isWithinCheZone(onTrainDist) || !rgc.isWithinCheZone(inTzDist)) {
					// The move lies outside this zone, but the zone ends beyond both of its
					// positions. Once that happens, no further RGC is tried for this move.
					if(rgc.getCheZoneEndDistanceAlongTrack() > onTrainDist && rgc.getCheZoneEndDistanceAlongTrack() > inTzDist) {
						gapDetected = true;

						if(debugEnabled) {
							LOGGER.debug("Gap detected for " + rgc.getLoggingLabel());
						}
					} else {
						continue; // keep looking for an RGC
					}
				} else {
					// The move is within the current RGC range
					if(compositeMoveData.isTwin() && compositeMoveData.getMoves().size() > 1) {
						double onTrainDistTwin = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
						double inTzDistTwin = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();

						// The twin is logged only until some RGC covers the move.
						if(debugEnabled && !moveIsCovered) {
							LOGGER.debug("Twin move " + compositeMoveData.getMoves().get(1).getNameKey() + " onTrainDist: " + onTrainDistTwin + " inTzDist: " + inTzDistTwin + " rowIdx: " + rowIdx + " colIdx: " + colIdx + " moveType: " + moveType.name());
						}

						if(rgc.isWithinCheZone(onTrainDistTwin) && rgc.isWithinCheZone(inTzDistTwin)) {
							moveIsCovered = true;

							if(debugEnabled) {
								LOGGER.debug("Move covered with " + rgc.getLoggingLabel());
							}

							// The loop does not stop after a match. A move covered by several RGCs
							// is added to the eligible list of each of them.
							if(_mapOfEligibleMovesPerWorker.containsKey(rgc.getWorker())) {
								ArrayList<IRgcMove> currentMoves = _mapOfEligibleMovesPerWorker.get(rgc.getWorker());
								currentMoves.add(compositeMoveData.getFirstMove());
								currentMoves.add(compositeMoveData.getSecondMove());
							} else {
								ArrayList<IRgcMove> newMoves = new ArrayList<IRgcMove>();
								newMoves.add(compositeMoveData.getFirstMove());
								newMoves.add(compositeMoveData.getSecondMove());
								_mapOfEligibleMovesPerWorker.put(rgc.getWorker(), newMoves);
							}

							// Inbound moves whose unit is already in the transfer zone are
							// collected in a set, so matches from several RGCs collapse to one
							// entry.
							if(compositeMoveData.getFirstMove().isInboundMove() && compositeMoveData.getFirstMove().getUnit().isUnitInTransferZone()) {
								if(debugEnabled) {
									LOGGER.debug("Adding move [" + compositeMoveData.getFirstMove().getNameKey() + "] to the set of load moves already in the transfer zone");
								}
								_loadMovesCurrentlyInTransferZone.add(compositeMoveData.getFirstMove());
							}

							if(compositeMoveData.getSecondMove().isInboundMove() && compositeMoveData.getSecondMove().getUnit().isUnitInTransferZone()) {
								if(debugEnabled) {
									LOGGER.debug("Adding move [" + compositeMoveData.getSecondMove().getNameKey() + "] to the set of load moves already in the transfer zone");
								}
								_loadMovesCurrentlyInTransferZone.add(compositeMoveData.getSecondMove());
							}
						}
					} else {
						moveIsCovered = true;

						if(debugEnabled) {
							LOGGER.debug("Move covered with " + rgc.getLoggingLabel());
						}

						if(_mapOfEligibleMovesPerWorker.containsKey(rgc.getWorker())) {
							List<IRgcMove> currentMoves = _mapOfEligibleMovesPerWorker.get(rgc.getWorker());
							currentMoves.add(compositeMoveData.getFirstMove());
						} else {
							ArrayList<IRgcMove> newMoves = new ArrayList<IRgcMove>();
							newMoves.add(compositeMoveData.getFirstMove());
							_mapOfEligibleMovesPerWorker.put(rgc.getWorker(), newMoves);
						}

						if(compositeMoveData.getFirstMove().isInboundMove() && compositeMoveData.getFirstMove().getUnit().isUnitInTransferZone()) {
							if(debugEnabled) {
								LOGGER.debug("Adding move [" + compositeMoveData.getFirstMove().getNameKey() + "] to the set of load moves already in the transfer zone");
							}
							_loadMovesCurrentlyInTransferZone.add(compositeMoveData.getFirstMove());
						}
					}
				}
			}

			if(!moveIsCovered) {
				// Work that was already zero does not count as dropped. A repeat run over cleared
				// moves returns false.
				if(compositeMoveData.getAvailableWork() != 0) {
					movesWereDropped = true;
					compositeMoveData.setAvailableWork(0);
				}

				if(debugEnabled) {
					LOGGER.debug("No RGCs have che ranges covering move: " + compositeMoveData.getFirstMove() + " or its twin, skipping");
				}
			}
		}

		return movesWereDropped;
	}

	/**
	 * Initialises the solver state from the solver model.
	 *
	 * @return false if there is nothing to schedule
	 */
	protected boolean setupProblem() {

		// These early exits return before any field is assigned, so callers must not use the
		// solver state when false is returned.
		if(_solverModel.getNumMoves() == 0) {
			populateResultsModel(null, null);
			return false;
		}

		// If the move matrix has no rows then there is no point in continuing
		if(_solverModel.getNumActiveRows() == 0) {
			LOGGER.debug("Rail Alignment Calculator returned null work matrix.");
			populateResultsModel(null, null);
			return false;
		}

		// The config provider must be set before the flags below are read from it.
		_configProvider = _solverModel.getConfigProvider();

		_feasibleMoveView = new RgcSchedulerFeasibleMoveView(_solverModel.getMoveMatrix());

		_moveTimeCalculator = _solverModel.getMoveTimeCalculator();

		_railAlignmentCalculator = _solverModel.getRailAlignmentCalculator();

		_cheZoneCalculator = _solverModel.getCheZoneCalculator();

		_positionCalculator = _solverModel.getPositionCalculator();

		_cheZoneMap = _cheZoneCalculator.getCheZoneMap();

		_resultsModelCalculator = _solverModel.getResultsModelCalculator();

		_useHighPriorityDualCycleMoves = _configProvider.isDualCyclingForHighPriorityMovesEnabled();

		_isWiSequenceSolve = _configProvider.isWiSequencingEnabled();

		_isRebalanceSolve = isManualRebalance();

		// setCheZoneStartEndRows reads this value, so it must run after setup.
		_firstLastMovePerRow = _railAlignmentCalculator.getFirstAndLastMoveInRow();

		// Compute the span of moves along the track
		_solverModel.getSpanOfMovesInCentimeters();

		// One counter per RGC, indexed by RGC position. All counters start at zero.
		_tctNonPriorityMoveCount = new int[_solverModel.getNumRgcs()];

		LOGGER.info("Minimum Separation Distance: " + _configProvider.getMinSeparationDistanceInCentimeters());

		LOGGER.info("Number of virtual bays: " + _solverModel.getNumActiveRows());
		LOGGER.info("Number of tracks: " + _solverModel.getNumTracks());

		// One entry per active row. Every row starts assignable with no locked RGC.
		_assignableRow = new boolean[_solverModel.getNumActiveRows()];
		_lockedRgcForRow = new Serializable[_solverModel.getNumActiveRows()];

		for(int i = 0; i < _solverModel.getNumActiveRows(); i++) {
			_assignableRow[i] = true;
		}

		for(int i = 0; i < _solverModel.getNumActiveRows(); i++) {
			_lockedRgcForRow[i] = null;
		}

		// Every RGC already in _rgcList gets an empty locked-move list, keyed by its worker gkey.
		// RGCs added later get no entry from here.
		for(RgcStatus rgcStatus : _rgcList) {
			ArrayList<IRgcMove> emptyList = new ArrayList<IRgcMove>();
			_emtSortedLockedMoveList.put(rgcStatus.getWorker().getGkey(), emptyList);
		}

		// This is built from the same move matrix as the feasible move view.
		_rgcCollisionFreePathGenerator = new RgcCollisionFreePathGenerator(_solverModel.getMoveMatrix());

		return true;
	}

}
