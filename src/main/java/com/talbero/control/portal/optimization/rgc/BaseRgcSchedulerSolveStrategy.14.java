package com.talbero.control.portal.optimization.rgc;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.BizFailure;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.vividsolutions.jts.geom.GeometryFactory;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {

	protected IRgcSchedulerConfigurationProvider _configProvider;
	protected IRgcSchedulerSolverModel _solverModel;

	/**
	 * Returns true if rebalancing should be done. Rebalancing should be done if the assigned work to any rgc is less than RebalanceWorkThreshold % of the total assigned work This is meant
	 * to deal with cases where some engineer is not able to accomplish any move
	 *
	 * @return true if rebalancing is required
	 */
	protected boolean rebalancingIsRequired() {
		if (!_configProvider.isThresholdRebalancingEnabled()) {
			return false;
		}

		double threshold = _configProvider.getRebalancePercentage();
		// A zero or negative percentage turns threshold rebalancing off.
		if (threshold <= 0D) {
			return false;
		}

		int totalMoves = 0;
		// Stays infinite only when no RGC added a percentage, and in that case dropLockedMoves is
		// already false.
		double minPercentage = Double.POSITIVE_INFINITY;

		for (RgcStatus rgc : _rgcList) {
			totalMoves += rgc.getSequencedMoveList().size();
		}

		// With MIN_MOVES_FACTOR 1 and three RGCs, three or fewer moves in total skips rebalancing.
		if (totalMoves <= MIN_MOVES_FACTOR * _rgcList.size()) {
			return false;
		}

		boolean dropLockedMoves = true;
		int ind = 0;
		int numActiveRgcs = 0;
		for (RgcStatus rgc : _rgcList) {
			double nMoves = rgc.getSequencedMoveList().size();
			numActiveRgcs++;

			int numberLockedMoves = countNumberOfLockedMoves(rgc.getSequencedMoveList()); //in case of previous locked moves dropping/rebalancing should be done regardless of the work percentages
			// An RGC whose locked count exceeds nMoves times LOCKED_MOVES_PERCENTAGE adds no
			// percentage and makes the whole check return false.
			if (numberLockedMoves <= nMoves * LOCKED_MOVES_PERCENTAGE) {
				// Fraction of all sequenced moves held by this RGC, e.g. 5 of 40 moves gives
				// 0.125. It is compared with the configured threshold as is, so the threshold must
				// be on the same 0..1 scale.
				double workPercentage = nMoves / totalMoves;
				// check if any of the workers has the percentage less than the threshold
				minPercentage = Math.min(minPercentage, workPercentage);
			} else {
				dropLockedMoves = false;
			}
			ind++;
		}

		LOGGER.debug("Checking min percentage for Threshold Rebalancing - min rgc percentage = " + minPercentage + " threshold = " + threshold);
		// A single RGC has nobody to hand work to, so at least two are required.
		return dropLockedMoves && (numActiveRgcs > 1) && minPercentage < threshold;
	}

	protected int countNumberOfLockedMoves(List<IRgcMove> inMoveList) {
		int count = 0;
		for (IRgcMove rgcMove : inMoveList) {
			if (rgcMove.isLocked()) {
				count++;
			}
		}
		return count;
	}

	@SuppressWarnings({"MethodWithMultipleLoops"})
	protected void clearAssignedMoves() {
		for (RgcStatus rgc : _rgcList) {
			rgc.getWorker().getAssignedMoves().clear();
		}
	}

	protected void computeUnbalancedMoveCounts() {
		for (RgcStatus rgc : _rgcList) {
			IRgcWorker rgcWorker = rgc.getWorker();
			// Records each worker's move count before rebalancing changes the lists.
			rgcWorker.getMutator().setMoveCountBeforeRebalance(rgc.getSequencedMoveList().size());
		}
	}

	protected void clearLockedMoveStatus() {

		// Both halves of a twin are unlocked; single moves only have the first.
		for (RgcCompositeMoveData compositMove : _solverModel.getMoveMatrix().getAllCompositeMoves()) {
			compositMove.getFirstMove().getMutator().setMoveIsLocked(false);
			//noinspection VariableNotUsedInsideIf
			if (compositMove.isTwin()) {
				compositMove.getSecondMove().getMutator().setMoveIsLocked(false);
			}
		}
	}

	protected void lockTopMovesForRgcs() {
		long numMovesToLock = _configProvider.getNumberofExistingMovesToLock();
		// Locking applies only to WI sequence solves with a non-zero limit.
		if (!_isWiSequenceSolve || numMovesToLock == 0) {
			return;
		}
		for (RgcStatus rgc : _rgcList) { //choose the first numMovesToLock in the list
			List<IRgcMove> moveList = getAssignedMovesForRgc(rgc);
			// The list is sorted in place, so the first entries are the earliest by queue order
			// and then by sequence.
			sortMovesBySequence(moveList);
			// For example, 10 moves with a limit of 3 locks 3, and 2 moves lock 2.
			long nMoves = Math.min(moveList.size(), numMovesToLock);
			LOGGER.debug(
					"Locking top " + nMoves +
					" moves for " + rgc.getLoggingLabel() +
					" size: " + moveList.size() +
					" Max moves to lock: " + numMovesToLock);
			for (int i = 0; i < nMoves; i++) {
				IRgcMove moveToLock = moveList.get(i);
				// Only marks the move to be locked; the locked flag itself is not set here.
				moveToLock.getMutator().setInMoveStageToBeLocked(Boolean.TRUE);
				LOGGER.debug("Locking move " + moveToLock.getNameKey() + " for " + rgc.getLoggingLabel());
			}
		}
	}

	/**
	 * Propagate the RGC using the work instruction sequence
	 *
	 * @param inResetRgcPositions: reported in the debug log only
	 */
	@SuppressWarnings("MethodWithMultipleLoops")
	protected void propagateRgcsUsingWiSequence(boolean inResetRgcPositions) {
		LOGGER.debug("*** Starting propagateRgcsUsingWiSequence - ResetRgcPosition = " + inResetRgcPositions + " currentTime = " + _currentTime);
		List<RgcStatus> activeRgcList = getActiveRgcList();//could be different than _rgcList when we are doing rebalancing

		Map<Serializable, List<IRgcMove>> sequenceSortedMoveMap = createSortedMovesBySequence(activeRgcList);
		for (RgcStatus rgc : activeRgcList) {
			// The working direction is updated before initializeRgcPosition runs; keep this order.
			if (!rgc.hasValidStartPosition()) {
				rgc.updateCurrentWorkingDirection(determineRgcWorkingDirection(rgc));
				initializeRgcPosition(rgc); //the position will be set in this method
			}
			// Propagation cannot start without a position, so this fails the solve.
			if (rgc.getCurrentPosition() == null) {
				throw BizFailure.create("Couldn't initialize position of " + rgc.getLoggingLabel());
			}

			rgc.setRemainingMovesPerTrain(_solverModel);
			LOGGER.debug(rgc.getLoggingLabel() + "  current time = " + rgc.getCurrentTime());
		}

		// Running maximum of all RGC times. Each gantry is advanced only until it passes this
		// time, so gantries progress in step instead of one finishing its whole list first.
		double currentTime = _currentTime;
		List<IRgcMove> moveList;
		//move each rgc to the next available job to follow the sequence
		int doneCounter;
		// Ends only once every active RGC is done. An RGC is marked done only when its list is
		// empty, and each call to moveToNextInSequenceMove removes one or more entries, so the
		// loop always ends.
		do {
			doneCounter = 0;
			for (RgcStatus rgc : activeRgcList) {
				if (currentTime < rgc.getCurrentTime()) {
					currentTime = rgc.getCurrentTime();
				}
				if (rgc.isDone()) {
					doneCounter++;
					continue;
				}
				//start scheduling moves for this gantry until it hits the current time
				while (rgc.getCurrentTime() <= currentTime) {
					// createSortedMovesBySequence puts a list for every active RGC, so this lookup
					// finds a list for each of them.
					moveList = sequenceSortedMoveMap.get(rgc.getWorker().getGkey());
					if (moveList.isEmpty()) {
						rgc.setDone();
						rgc.setFinishTime(rgc.getCurrentTime());
						LOGGER.debug(rgc.getLoggingLabel() + " finish Time: " + rgc.getCurrentTime());
						break;
					}
					moveToNextInSequenceMove(rgc, moveList);
				}

				if (rgc.isDone()) {
					doneCounter++;
				}
				if (currentTime < rgc.getCurrentTime()) {
					currentTime = rgc.getCurrentTime();
				}
			}
		} while (doneCounter < activeRgcList.size());
		// Keeps the latest time reached by any gantry for later steps.
		_currentTime = currentTime;
	}

	/**
	 * Gets the next move in the list and schedules it
	 * @param inRgc the gantry that does the move
	 * @param inMoveList the sequence-sorted moves of the gantry
	 * @return false if no move was left to schedule
	 */
	protected boolean moveToNextInSequenceMove(@NotNull RgcStatus inRgc, @NotNull List<IRgcMove> inMoveList) {
		IRgcMove rgcMove = null;
		RgcCompositeMoveData compositeMoveData = null;

		//removes the already scheduled moves from the beginning of the list
		//also removes moves whose holds are not released yet
		while (!inMoveList.isEmpty()) {
			rgcMove = inMoveList.get(0);
			compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(rgcMove);
			if (compositeMoveData.hasBeenScheduled()) {
				inMoveList.remove(0);
				rgcMove = null;
				compositeMoveData = null;

			} else if (rgcMove.isHeldLoadAlreadyInTz() || rgcMove.isHeldDischargeAndChassisInTz()) {//if the hold is released later
				if (_isRebalanceSolve) //mark this move as not schedulable and let another gantry do it (if any)
				{
					// A first EMT of 0.0 for this worker marks the move as not schedulable for
					// this gantry.
					compositeMoveData.setFirstEmt(0.0, inRgc.getWorker());
				}
				//skip this move for the time being
				LOGGER.debug("Skipping propagation of " + rgcMove + " due to it having a hold and unit or chassis in the rail TP");
				inMoveList.remove(0);
				rgcMove = null;
				compositeMoveData = null; // Note - this causes the gantry to move past holds that are not available. - We need to change this behavior

			} else {
				break;
			}
		}

		//no more moves to schedule
		if (compositeMoveData == null) {
			return false;
		}

		// The sequence wins over leveling off; a violation is only logged.
		if (!inRgc.isLeveledOffMove(compositeMoveData.getMoveType(), rgcMove, compositeMoveData)) {
			LOGGER.warn("Next  move in sequence[" + rgcMove.getNameKey() + "] for " + inRgc.getLoggingLabel() + " violates leveling off constraint but will be scheduled as per sequence");
		}
		LOGGER.debug("Scheduling next move in sequence[" + rgcMove.getNameKey() + "] for " + inRgc.getLoggingLabel());
		executeMove(compositeMoveData.getRowIndex(), rgcMove, inRgc, getActiveRgcList(), false); //we schedule the move even if not able to get the position
		// The scheduled move is taken off the head only after executeMove.
		inMoveList.remove(0);
		return true;
	}

	/**
	 * Creates a map of moves sorted by work instruction sequence ( wiSequence ) - goes through each composite move
	 *
	 * @param inActiveRgcs: list of active RGCs for processing
	 * @return the map of moves
	 */
	protected Map<Serializable, List<IRgcMove>> createSortedMovesBySequence(@NotNull List<RgcStatus> inActiveRgcs) {
		Map<Serializable, List<IRgcMove>> sequenceSortedMoveMap = new HashMap<Serializable, List<IRgcMove>>();
		for (RgcStatus rgc : inActiveRgcs) {
			// Every active RGC gets a list, even one with no moves, so later lookups by worker
			// gkey find an entry.
			sequenceSortedMoveMap.put(rgc.getWorker().getGkey(), new ArrayList<IRgcMove>());
		}
		for (RgcCompositeMoveData compositeMove : _solverModel.getMoveMatrix().getAllCompositeMoves()) {
			RgcStatus rgcForMove = getRgcAssignedToMove(compositeMove.getRowIndex(), compositeMove.getColIdx(), inActiveRgcs);
			// Moves outside every RGC's row boundaries, or not schedulable, are left out of all
			// lists.
			if (rgcForMove != null && compositeMove.isSchedulable()) {
				// Only the first move of a composite is listed; for a twin, its second move is not
				// added.
				sequenceSortedMoveMap.get(rgcForMove.getWorker().getGkey()).add(compositeMove.getFirstMove());
			}
		}
		for (List<IRgcMove> moveList : sequenceSortedMoveMap.values()) {
			sortMovesBySequence(moveList);
		}
		return sequenceSortedMoveMap;
	}

	protected RgcStatus getRgcAssignedToMove(int inRowIdx, int inColIdx, @NotNull List<RgcStatus> inActiveRgcs) {
		for (RgcStatus rgc : inActiveRgcs) {
			// Bounds are inclusive and read per column. The first RGC in list order whose range
			// holds the row wins, and null means no RGC covers it.
			if (
					inRowIdx >= rgc.getStartRowBoundaryIndices().get(inColIdx) &&
							inRowIdx <= rgc.getEndRowBoundaryIndices().get(inColIdx)
					) {
				return rgc;
			}
		}
		return null;
	}

	/**
	 * Sort the move list by work queue order and then by wiSequence.
	 *
	 * @param inRgcMoveList: list of moves that we want to sort
	 */
	protected void sortMovesBySequence(@NotNull List<IRgcMove> inRgcMoveList) {

		inRgcMoveList.sort(
				BaseRgcSchedulerSolveStrategy::compareMovesByWqOrderAndWiSequence
		);
	}


	protected static int compareMovesByWqOrderAndWiSequence(
			@NotNull final IRgcMove inMove1,
			@NotNull final IRgcMove inMove2
	) {

		// Queue order decides first, and wiSequence only breaks ties. Within one queue, sequences
		// 5, null and 2 sort as 2, 5, null.
		int wqCmp = compareMovesByWqOrders(inMove1, inMove2);

		if (wqCmp == 0) {

			if (inMove1.getWiSequence() != null && inMove2.getWiSequence() != null) {
				return Long.compare(inMove1.getWiSequence(), inMove2.getWiSequence());

			} else {
				return inMove1.getWiSequence() == null ?
						(inMove2.getWiSequence() == null
								? 0
								: 1) : -1;
			}
		}

		return wqCmp;
	}

	protected static int compareMovesByWqOrders(
			@NotNull final IRgcMove inMove1,
			@NotNull final IRgcMove inMove2
	) {

		// Moves of the same queue tie here before any order is read. getWqGkey of the first move
		// must not be null.
		if (inMove1.getWqGkey().equals(inMove2.getWqGkey())) {
			return 0;

		} else {

			// if either is null then that one should be last
			if (inMove1.getWqOrder() != null && inMove2.getWqOrder() != null) {

				// Lower queue order comes first.
				int wqCmp = Double.compare(inMove1.getWqOrder(), inMove2.getWqOrder());

				if (wqCmp == 0) {

					// a discharge queue goes before any other type
					final WqTypeEnum wqType1 = inMove1.getWqType();
					final WqTypeEnum wqType2 = inMove2.getWqType();

					// With the same order and type, the earlier activated queue comes first, and a
					// missing activation time goes last.
					if (wqType1.equals(wqType2)) {

						// same order AND type then the earlier activated first
						Date wqDate1 = inMove1.getWqLastActivationTime();
						Date wqDate2 = inMove2.getWqLastActivationTime();
						if (wqDate1 == null) {
							return wqDate2 == null ? 0 : 1;
						} else if (wqDate2 == null) {
							return -1; // can assume wqDate1 is not null
						} else {
							return wqDate1.compareTo(wqDate2);
						}

					} else {

						// A discharge queue goes before any other type. Two different
						// non-discharge types tie.
						if (WqTypeEnum.DISCH.equals(wqType1)) {
							return -1;
						}
						if (WqTypeEnum.DISCH.equals(wqType2)) {
							return 1;
						}
						return 0;
					}
				} else {
					return wqCmp;
				}

			} else {
				// A missing queue order goes last.
				return inMove1.getWqOrder() == null ?
						 (inMove2.getWqOrder() == null
								? 0
								: 1) : -1;
			}
		}
	}

	protected String getOutputPath() {
		return _configProvider.getOutputPath();
	}

	protected boolean isRebalanceSolve() {
		return _isRebalanceSolve;
	}

	/**
	 * See if the site is configured to do manual re-balancing.
	 *
	 * @return boolean
	 */
	protected boolean isManualRebalance() {
		// Manual rebalancing needs both the model flag and WI sequencing turned on.
		return (getRgcModel().isRebalanceEnabled() && _configProvider.isWiSequencingEnabled());
	}

	class PotentialSwap implements Comparable<PotentialSwap> {
		final double _delta;
		final int _deltaIndex;
		final double _amountOfWork;
		final int _listIndex;

		PotentialSwap(double inDelta, int inDeltaIndex, double inAmountOfWork, int inListIndex) {
			_delta = inDelta;
			_deltaIndex = inDeltaIndex;
			_amountOfWork = inAmountOfWork;
			_listIndex = inListIndex;
		}

		@Override
		public int compareTo(@NotNull PotentialSwap inPotentialSwap) { //larger amount of work first, then the smaller delta
			if (Double.compare(_amountOfWork, inPotentialSwap._amountOfWork) == 1) {
				return -1;
			} else if (Double.compare(_amountOfWork, inPotentialSwap._amountOfWork) == 0 && Double.compare(_delta, inPotentialSwap._delta) == -1) {
				return -1;
			} else if (Double.compare(_amountOfWork, inPotentialSwap._amountOfWork) == 0 && Double.compare(_delta, inPotentialSwap._delta) == 0) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public boolean equals(Object inObj) {
			if (this == inObj) {
				return true;
			}
			if (inObj == null || getClass() != inObj.getClass()) {
				return false;
			}

			PotentialSwap that = (PotentialSwap) inObj;

			if (Double.compare(that._amountOfWork, _amountOfWork) != 0) {
				return false;
			}
			if (Double.compare(that._delta, _delta) != 0) {
				return false;
			}
			if (_deltaIndex != that._deltaIndex) {
				return false;
			}
			return _listIndex == that._listIndex;
		}

		@Override
		public int hashCode() {
			long temp;
			temp = Double.doubleToLongBits(_delta);
			// Folds each double's 64 bits into an int, the same way Double.hashCode does.
			int result = (int) (temp ^ (temp >>> 32));
			result = 31 * result + _deltaIndex;
			temp = Double.doubleToLongBits(_amountOfWork);
			result = 31 * result + (int) (temp ^ (temp >>> 32));
			result = 31 * result + _listIndex;
			return result;
		}
	}

	protected IRgcModel getRgcModel() {
		return _solverModel.getRgcModel();
	}


	protected final List<ArrayList<ArrayList<Double>>> _estimatedMoveTimes = new ArrayList<ArrayList<ArrayList<Double>>>();
	protected double _currentTime = 0d; // The current global time to be simulated and the end time for the current iteration
	private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);
	protected final List<ArrayList<Double>> _workPerRow = new ArrayList<ArrayList<Double>>(); //work for the current RGC
	protected final List<ArrayList<Double>> _workPerTrack = new ArrayList<ArrayList<Double>>(); //work for the current RGC
	protected final List<RgcStatus> _rgcList = new ArrayList<RgcStatus>();


	protected static final boolean LEVELINGOFF = true;
	protected static final boolean NOGANTRYOVERMENWORKING = false;
	protected static final boolean SKIPMOVESREQUIRINGGANTRYOVERMENWORKING = false;


	protected IRgcMoveTimeCalculator<IRgcWorker, IRgcMove> _moveTimeCalculator;
	protected IRailAlignmentCalculator _railAlignmentCalculator;
	protected IRgcResultsModelCalculator _resultsModelCalculator;
	protected IRgcCheZoneCalculator _cheZoneCalculator;
	protected IRgcPositionCalculator _positionCalculator;

	/** Map of the regular worker to his last CHE zone **/
	protected Map<IRgcWorker, List<Double>> _cheZoneMap;
	protected List<ArrayList<ArrayList<RgcCompositeMoveData>>> _firstLastMovePerRow;


	// The following are set in the buildScheduleRgcMatrix() when rows are set to valid or invalid
	/**
	 * Map of eligible moves per worker (includes both regular and double cycle workers) to know what moves each transtainer can do; Uses a List instead of a Set for the values because the initialization code iterates over them in an order that needs to be maintained across iterations
	 */
	final Map<IRgcWorker, ArrayList<IRgcMove>> _mapOfEligibleMovesPerWorker = new HashMap<IRgcWorker, ArrayList<IRgcMove>>();
	/** Map of worker to eligible platforms where the Table value is the set of eligible workers */
	protected final Table<String, Long, Set<IRgcWorker>> _mapOfEligibleWorkersPerPlatform = HashBasedTable.create();
	/** Set of load moves fetched into transfer point zone from rail but not assigned to worker yet */
	protected final Set<IRgcMove> _loadMovesCurrentlyInTransferZone = new HashSet<IRgcMove>();
	/** Set of twin moves that have been fetched and are pending on second half */
	protected final Set<IRgcMove> _twinMovesNeededToBeDone = new HashSet<IRgcMove>();


	/** Set of the distances along the track where men are working. The order of the set will be used to set the boundary of the workers **/
	protected final Set<Double> _menWorkingZoneDistancesAlongTheTrack = new TreeSet<Double>();

	final GeometryFactory _geometryFactory = new GeometryFactory();


	/** For each RGC, an index of the row at which their last move was considered feasible */
	protected final Map<RgcStatus, ArrayList<Integer>> _lastFeasibleAssignment = new HashMap<RgcStatus, ArrayList<Integer>>();

	protected double[] _proposedLastKnownPositions;
	protected RgcCollisionFreePathGenerator _rgcCollisionFreePathGenerator;

	protected final Map<Serializable, IRgcMove> _latestInProgressMove = new HashMap<>();

	/** WI Sequence related variables **/
	protected final Map<Serializable, ArrayList<IRgcMove>> _emtSortedLockedMoveList = new HashMap<Serializable, ArrayList<IRgcMove>>();

	protected boolean _enforcePriority;
	protected boolean _useHighPriorityDualCycleMoves; //will be true if there are priority moves going to double cycle OR if priority enforce is set

	protected int[] _tctNonPriorityMoveCount;

	protected boolean _isWiSequenceSolve;

	protected boolean _isRebalanceSolve;

	protected static final String CSV_DELIMITER = ",";

	protected static final double EPSILON = 1E-06;

	/**
	 * Multiplied by the RGC count in rebalancingIsRequired to get the smallest total that still
	 * allows rebalancing.
	 */
	protected static final int MIN_MOVES_FACTOR = 1;
	/**
	 * Multiplied by an RGC's move count to get the locked-move limit in rebalancingIsRequired.
	 */
	protected static final double LOCKED_MOVES_PERCENTAGE = 2.0;
}
