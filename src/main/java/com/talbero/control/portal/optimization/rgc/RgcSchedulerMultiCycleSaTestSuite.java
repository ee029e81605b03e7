/*
 * Drives the RGC scheduler through repeated solve cycles that mimic a rolling horizon, with
 * problem data read from an Excel workbook. readExcelFile fills the shared parameter fields and
 * pattern maps. Each test then builds a snapshot, a solve context and calculators, and loops:
 * activateAnyWorkQueues adds the work queues due in this iteration, executeOneIteration prunes and
 * reinserts held moves, runs the scheduler and emulates dispatch, then the counter advances and
 * CHE ranges are refreshed. Dispatched moves and their units are deleted from the model that is
 * fed back in as PREPOPULATED_SNAPSHOT. readExcelFile must run before initializeProblemData,
 * because the counts it sets size everything that follows.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMoveKind;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMoveKind;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.IRgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcBinBackedWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcRailcarWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.portal.Tuple;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.util.excel.CellRangeIterator;
import com.talbero.util.excel.ExcelHandler;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * General test case setup for the RGC_Scheduler_SA Tests
 */
public class RgcSchedulerMultiCycleSaTestSuite extends RgcSchedulerMultiCycleSaTestCase
{
	public RgcSchedulerMultiCycleSaTestSuite(@NotNull String inTestName) throws Exception
	{
		super(inTestName);
		// LOGGER is static, so raising it to DEBUG here applies to every instance of this class
		// and stays in effect afterwards.
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * Workbook opened by readExcelFile; readSheet switches its active sheet, so sheets are read
	 * one at a time in the order readExcelFile names them.
	 */
	private ExcelHandler _handler;
	//Problem Parameters
	int _numDispatchIterations;
	/**
	 * Worker count; worker rows in the sheets are looked up as RGC0 to RGC(n-1) by _cheZones setup
	 * and updateCheRangesIfNecessary.
	 */
	int _numWorkers;
	int _numWQs;
	/**
	 * Held in centimetres: the sheet value is multiplied by 30.48, the feet-to-centimetre factor.
	 */
	double _railCarLength;
	/**
	 * Railcar slots per track, and also the number of per-railcar cells read from each Track Setup
	 * and Sequencing row.
	 */
	int _numRailCarsPerTrack;
	int _numTracks;
	/**
	 * Current iteration, starting at 1. It indexes the dispatch and locking lists, so their index
	 * 0 is never used. It is matched against work-queue activation iterations and CHE range keys,
	 * and compared with _maxIterations to stop.
	 */
	int _runCounter = 1;
	/**
	 * Number of entries read per worker row in DispatchPattern and Locking Pattern, and the last
	 * iteration run before shouldTerminate stops the loop.
	 */
	int _maxIterations;
	/**
	 * Number of iteration:start:end cells read from each Che Range row.
	 */
	int _numCheRangeAdjustments;

	/**
	 * Vertical spacing unit: tracks sit at y = 3 * _rowSpacing * (track - 1) and the transfer zone
	 * at y = 3 * _rowSpacing * (_numTracks + 1).
	 */
	double _rowSpacing = 100;
	/**
	 * Index in each _wqMap list where the per-railcar move flags begin, after the six header
	 * values stored by readExcelFile.
	 */
	int _offset = 6;
	int _sequencingPatternColOffset = 1;
	/**
	 * Iteration in which executeOneIteration enables rebalancing; Integer.MAX_VALUE means no
	 * iteration matches until the sheet sets a value.
	 */
	int _rebalanceIteration = Integer.MAX_VALUE;

	/**
	 * Moves put on hold by setMoveHolds, grouped by the worker they were assigned to. An entry is
	 * dropped once its move's hold is released, and the remaining ones are pushed back into the
	 * schedule in each iteration.
	 */
	Map<IRgcWorker, Set<IRgcMove>> _heldMoves = new HashMap<>();

	/**
	 * Standard deviation of the Gaussian jitter added to transfer-zone x positions; resetGlobals
	 * and readExcelFile both leave it at 0, so no jitter is applied.
	 */
	double _std = 0;
	/**
	 * Worker name to the number of moves dispatched in each iteration, indexed by _runCounter.
	 */
	Map<String, ArrayList<Integer>> _dispatchPattern = new HashMap<>();
	/**
	 * Work-queue order to one "a:b" string per railcar: a is the WI sequence of the railcar's
	 * first move, and b that of its second move when it has two.
	 */
	Map<Integer, ArrayList<String >> _sequencingPattern = new HashMap<>();
	/**
	 * Worker name to the number of leading scheduled moves flagged to be locked in each iteration,
	 * indexed by _runCounter.
	 */
	Map<String, ArrayList<Integer>> _lockingPattern = new HashMap<>();
	/**
	 * Worker name to a map from iteration to a (start, end) CHE range; the iteration-0 entry seeds
	 * _cheZones.
	 */
	Map<String, Map<Integer, Tuple<Double, Double>>> _cheRanges = new HashMap<>();
	/**
	 * Current [start, end] per worker index; updateCheRangesIfNecessary rewrites it and it is
	 * passed to setCheRangesForTest.
	 */
	double[][] _cheZones;
	/**
	 * Shared id generator for units, moves, railcars, dummy bins and work-queue gkeys, so all of
	 * these draw from one increasing sequence.
	 */
	AtomicInteger _atomicInteger = new AtomicInteger();

	/**
	 * Work-queue order to its Track Setup row: level, track, activation iteration, rounded
	 * centroid offset, work-queue order, type (0 LOAD, 1 otherwise), then one move flag per
	 * railcar starting at _offset.
	 */
	Map<Integer, ArrayList> _wqMap = new HashMap<>();

	private static final Logger LOGGER = Logger.getLogger(RgcSchedulerMultiCycleSaTestSuite.class);
	private static final String RGC_SCHEDULER_SEQ_CONFIG_PROVIDER = "test/extension/groovy/RgcSchedulerWiSequenceConfigProvider.groovy";
	private static final String RGC_SCHEDULER_SEQ_SOLVE_STRATEGY = "extension/system/rgc/RgcSchedulerSolveStrategy.groovy";

	/**
	 * Selects the sheet, steps past its first cell and calls endOfRow, so each caller's loop
	 * begins at the following row; every caller likewise calls endOfRow after consuming a row.
	 */
	private CellRangeIterator readSheet(String inSheet) throws Exception {
		_handler.activateSheet(inSheet);
		CellRangeIterator it = _handler.readSheet();
		if(it != null) {
			it.next(); // Skip the value at index 0
		}
		assert it != null;
		it.endOfRow();
		return it;
	}

	/**
	 * Returns every line of the text file in order, or null after logging if reading fails; in
	 * manualTestRgcSchedulerStrategyRepeatedly the null leads to an exception that its catch block
	 * logs.
	 */
	List<String> readFile(String inFilename) {
		List<String> records = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(inFilename))) {
			String line;
			while ((line = reader.readLine()) != null) {
				records.add(line);
			}
			reader.close();
			return records;
		} catch (IOException e) {
			LOGGER.error("Exception occurred trying to read " + inFilename);
			LOGGER.error(e.getMessage());
			return null;
		}
	}

	/**
	 * The sheets are read in a fixed order because later ones depend on earlier values. Problem
	 * Parameters sets _numRailCarsPerTrack, _maxIterations, _numCheRangeAdjustments and
	 * _numWorkers, which fix how many cells the later sheets read per row and how many workers
	 * _cheZones holds.
	 */
	public void readExcelFile(String inFilepath) throws Exception {
		//Preview to confirm data
		String[] stringArray = inFilepath.split("/");
		// Logs the workbook's file name without its folder or .xlsx extension; for example,
		// testData/rgcData/X.xlsx gives X.
		LOGGER.debug("RgcSchedulerTestName: " + stringArray[stringArray.length-1].split("\\.xlsx")[0]);
		_handler = ExcelHandler.open(inFilepath);
		String sheet;
		CellRangeIterator it;

		sheet = "Problem Parameters";
		it = readSheet(sheet);
		// Each row overwrites the parameter fields, so when there are several rows only the last
		// one takes effect.
		while (it.hasNext()) {
			_numDispatchIterations = it.nextInt();
			_numWorkers = it.nextInt();
			_numWQs = it.nextInt();
			// Example: a 40-foot railcar gives 40 * 30.48 = 1219.2.
			_railCarLength = it.nextDouble() * 30.48;
			_numRailCarsPerTrack = it.nextInt();
			_numTracks = it.nextInt();
			_maxIterations = it.nextInt();
			_rebalanceIteration= it.nextInt();
			_numCheRangeAdjustments = it.nextInt();
			_std = 0;

			LOGGER.debug("numDispatchIterations " + _numDispatchIterations);
			LOGGER.debug("numWorkers " + _numWorkers);
			LOGGER.debug("numWQs " + _numWQs);
			LOGGER.debug("railCarLength " + _railCarLength);
			LOGGER.debug("numRailCarsPerTrack " + _numRailCarsPerTrack);
			LOGGER.debug("maxIterations " + _maxIterations);
			LOGGER.debug("rebalanceIteration " + _rebalanceIteration);
			LOGGER.debug("numCheRangeAdjustments " + _numCheRangeAdjustments);

			it.endOfRow();
		}

		sheet = "Track Setup";
		ArrayList<Integer> movesPerRailCar = new ArrayList<>();
		CellRangeIterator it1 = readSheet(sheet);
		while (it1.hasNext()) {
			movesPerRailCar = new ArrayList<>();
			int level = it1.nextInt();
			int track = it1.nextInt();
			int activationIteration = it1.nextInt();
			double centroidOffset = it1.nextDouble();
			int wqOrder = it1.nextInt();
			// matches needs the whole text to be LOAD, so any other type text is stored as 1 and
			// later treated as a discharge queue.
			int wqType = it1.nextString().matches("LOAD") ? 0 : 1;

			movesPerRailCar.add(level);
			movesPerRailCar.add(track);
			movesPerRailCar.add(activationIteration);
			// The offset is rounded because the row is kept as a list of integers; for example,
			// 60.96 becomes 61.
			movesPerRailCar.add((int) Math.round(centroidOffset));
			movesPerRailCar.add(wqOrder);
			movesPerRailCar.add(wqType);

			LOGGER.debug("Level " + level);
			LOGGER.debug("Track " + track);
			LOGGER.debug("Activation Iteration " + activationIteration);
			LOGGER.debug("Centroid offset " + centroidOffset);
			LOGGER.debug("WorkQueueOrder " + wqOrder);
			LOGGER.debug("WorkQueueType " + ((wqType == 0) ? "LOAD" : "DSCH"));

			// Reads one move flag per railcar; generateRailCarsAndMoves creates one move for 1,
			// two for 2 and none for any other value.
			for (int i = 0; i < _numRailCarsPerTrack; i++) {
				movesPerRailCar.add(it1.nextInt());
			}

			// Keyed by work-queue order, so when two rows share an order only the later one is
			// kept.
			_wqMap.put(wqOrder, movesPerRailCar);
			it1.endOfRow();
		}

		sheet = "DispatchPattern";
		ArrayList<Integer> dispatchPattern = new ArrayList<Integer>();
		CellRangeIterator it2 = readSheet(sheet);
		while (it2.hasNext()) {
			dispatchPattern = new ArrayList<Integer>();
			String rgcName = it2.nextString();

			// Each worker row holds _maxIterations counts; getMovesToDispatch reads them by
			// _runCounter.
			for (int i = 0; i < _maxIterations; i++) {
				dispatchPattern.add(it2.nextInt());
			}
			_dispatchPattern.put(rgcName, dispatchPattern);
			it2.endOfRow();
		}

		sheet = "Sequencing";
		ArrayList<String> sequencingPattern = new ArrayList<String>();
		CellRangeIterator it3 = readSheet(sheet);
		while (it3.hasNext()) {
			sequencingPattern = new ArrayList<String>();
			int wqOrder = it3.nextInt();
			LOGGER.debug("WQ Order " + wqOrder);

			for (int i = 0; i < _numRailCarsPerTrack; i++) {
				// Each cell is a string such as 3:4; for a railcar with one move only the part
				// before the colon is used.
				sequencingPattern.add(it3.nextString());
			}

			_sequencingPattern.put(wqOrder, sequencingPattern);
			it3.endOfRow();
		}

		sheet = "Che Range";
		Map<Integer, Tuple<Double, Double>> cheRange = new HashMap<>();
		CellRangeIterator it4 = readSheet(sheet);
		while (it4.hasNext()) {
			cheRange = new HashMap<>();
			String rgcName = it4.nextString();

			for (int i = 0; i < _numCheRangeAdjustments; i++) {
				// Each cell has the form iteration:start:end; for example, 0:0:1500 gives
				// iteration 0 the range 0 to 1500. A cell without three numeric parts throws.
				String cheRangeEntry = it4.nextString();
				String[] tokens = cheRangeEntry.split(":");
				int iteration = Integer.parseInt(tokens[0]);
				double startRange = Double.parseDouble(tokens[1]);
				double endRange = Double.parseDouble(tokens[2]);
				Tuple<Double, Double> cheRangeTuple = Tuple.create(startRange, endRange);
				cheRange.put(iteration, cheRangeTuple);
			}
			_cheRanges.put(rgcName, cheRange);
			it4.endOfRow();
		}

		// Seeds each worker's zone from its iteration-0 entry, so every row from RGC0 to RGC(n-1)
		// must contain iteration 0; otherwise the lookup returns null and this throws.
		_cheZones = new double[_numWorkers][2];
		for (int i = 0; i < _numWorkers; i++) {
			_cheZones[i][0] = _cheRanges.get("RGC" + i).get(0).getFirst();
			_cheZones[i][1] = _cheRanges.get("RGC" + i).get(0).getSecond();
		}

		sheet = "Locking Pattern";
		ArrayList<Integer> lockingPattern = new ArrayList<Integer>();
		CellRangeIterator it5 = readSheet(sheet);
		while (it5.hasNext()) {
			lockingPattern = new ArrayList<Integer>();
			String rgcName = it5.nextString();

			// Like the dispatch rows, each worker row holds _maxIterations counts, which
			// getMovesToLock reads by _runCounter.
			for (int i = 0; i < _maxIterations; i++) {
				lockingPattern.add(it5.nextInt());
			}
			_lockingPattern.put(rgcName, lockingPattern);
			it5.endOfRow();
		}

	}

	/**
	 * Returns the indices 0 to n-1, where n is this worker's DispatchPattern entry for the current
	 * _runCounter. The worker's name key is appended to "RGC", so key 1 reads row RGC1. Example:
	 * row RGC1 = 0, 2, 1, 3 with _runCounter 3 gives n = 3 and indices 0, 1, 2. Once _runCounter
	 * reaches the length of RGC0's list, an empty list is returned and nothing is dispatched.
	 */
	public List<Integer> getMovesToDispatch(List<IRgcMove> inSequencedMoveList, long inNumberOfMoves, String inWorkerName) {
		List<Integer> moveIndices = new ArrayList<>();
		if(_runCounter < _dispatchPattern.get("RGC0").size()) {

			int numMoves = _dispatchPattern.get("RGC" + inWorkerName).get(_runCounter);

			for (int i = 0; i < numMoves; i++) {
				moveIndices.add(i);
			}
		}
		return moveIndices;
	}

	/**
	 * Works the same way as getMovesToDispatch but reads the Locking Pattern sheet; indices may
	 * run past the sequenced list, and executeDispatchPolicy skips those.
	 */
	public List<Integer> getMovesToLock(List<IRgcMove> inSequencedMoveList, long inNumberOfMoves, String inWorkerName) {
		List<Integer> moveIndices = new ArrayList<>();

		if (_runCounter < _lockingPattern.get("RGC0").size()) {
			int numMoves = _lockingPattern.get("RGC" + inWorkerName).get(_runCounter);

			for (int i = 0; i < numMoves; i++) {
				moveIndices.add(i);
			}
		}
		return moveIndices;
	}

	/**
	 * Remove completed moves and update the worker's assigned moves
	 * @param inRgcProblemSnapshot
	 * @param inRgcStatus
	 */
	//Loop through rgcStatusList and mock up behavior of RGCWorker
	public void executeDispatchPolicy(RgcProblemSnapshot inRgcProblemSnapshot, RgcStatus inRgcStatus ) {
		//Get the worker's sequenced scheduled moves and emulate the dispatch policy
		List<IRgcMove> sequencedMoveList = inRgcStatus.getSequencedMoveList();

		// With nothing sequenced, the worker keeps no moves and no locking or dispatch is
		// attempted.
		if(sequencedMoveList.isEmpty()) {
			inRgcStatus.getWorker().getAssignedMoves().clear();
		} else {
			// Locking is applied before dispatch, so a leading move can be flagged and then
			// removed in the same call.
			List<Integer> movesToLock = getMovesToLock(sequencedMoveList, Math.round(2), inRgcStatus.getWorker().getNameKey());
			//Lock the appropriate moves
			for(Integer moveIdxToLock: movesToLock) {
				// Indices past the end of the sequence are ignored, so a pattern count larger than
				// the schedule simply handles all of it.
				if(moveIdxToLock < sequencedMoveList.size()) {
					IRgcMove moveToLock = sequencedMoveList.get(moveIdxToLock);
					LOGGER.debug("Locking move: " + moveToLock + " unit: " + moveToLock.getUnit()); 

					inRgcProblemSnapshot.getModel();
					// The move is looked up by name key in the snapshot, so the flag is set on the
					// snapshot's own object rather than on the instance held by the status.
					IRgcMove lockedMove = inRgcProblemSnapshot.getRgcMoves().findByNameKey(moveToLock.getNameKey());
					//Only lock the moves required.
					lockedMove.getMutator().setInMoveStageToBeLocked(true);
				}
			}
			//Dispatch the appropriate moves
			List<Integer> moveIdxsToDispatch = getMovesToDispatch(sequencedMoveList, Math.round(2), inRgcStatus.getWorker().getNameKey());

			// Collects the dispatched moves so that updateWorkers can leave them out when it
			// rebuilds the worker's list.
			List<IRgcMove> movesToDispatch = new ArrayList<>();
			IRgcModel inModel = inRgcProblemSnapshot.getModel();

			for(Integer moveIdxToDispatch: moveIdxsToDispatch) {
				if (moveIdxToDispatch < sequencedMoveList.size()) {
					IRgcMove moveToComplete = sequencedMoveList.get(moveIdxToDispatch);
					movesToDispatch.add(moveToComplete);

					LOGGER.debug("Completing move," + moveToComplete.getNameKey() + "," + inRgcStatus.getId() + "," + _runCounter + "," + moveToComplete.getWqOrder() + "," + moveToComplete.getWiSequence());
					//Remove the move and then remove the finished units
					IRgcMove removeMove = inRgcProblemSnapshot.getRgcMoves().findByNameKey(moveToComplete.getNameKey());

					//Remove move and unit
					inModel.getRgcMoves().remove(removeMove);
					// Deleting both the move and its unit takes the work out of the next solve,
					// which is how completion is emulated; shouldTerminate ends the run once the
					// scheduler's original model has no moves left.
					inModel.getUnits().remove(removeMove.getUnit());
				}
			}
			// Called after all removals, so the rebuilt assignment excludes every move dispatched
			// in this call.
			updateWorkers(inRgcStatus, inModel, movesToDispatch);
		}
	}

	/**
	 * Applies the dispatch emulation for each worker status in the completion event. It then
	 * stores the snapshot's model, now without the dispatched moves and units, under
	 * PREPOPULATED_SNAPSHOT so the next runRgcScheduler call starts from it.
	 */
	public void updateMoves(RgcSchedulerSolveContext inSolveContext, RgcProblemSnapshot inRgcProblemSnapshot, RgcSchedulerSolveCompletionEvent inCompletionEvent) {
		List<RgcStatus> rgcStatusList = inCompletionEvent.getRgcStatusList();
		//Remove completed moves and update workers
		for(RgcStatus rgcStatus: rgcStatusList ) {
			executeDispatchPolicy(inRgcProblemSnapshot, rgcStatus);
		}

		IRgcModel inModel = inRgcProblemSnapshot.getModel();
		IRgcModel updatedModel = inRgcProblemSnapshot.getModel();

		// The same model is reused as input for the next loop through
		updatedModel = inModel;

		inSolveContext.setProperty("PREPOPULATED_SNAPSHOT", updatedModel);
	}

	/**
	 * Update the worker's assigned moves
	 * @param inRgcStatus
	 * @param inMovesToRemove
	 */
	public void updateWorkers(RgcStatus inRgcStatus, IRgcModel inModel, List<IRgcMove> inMovesToRemove) {
		// Rebuilds the model's entry for this worker from the status's sequenced list, keeping the
		// scheduled order and skipping moves in inMovesToRemove. Example: sequence A, B, C with A
		// dispatched leaves B, C. If the model has no worker with this name key, the status's own
		// worker object is added and used.
		IRgcWorker worker = inRgcStatus.getWorker();

		IRgcWorker assignedWorker = inModel.getAssignedWorkers().findByNameKey(worker.getNameKey());
		if(assignedWorker!=null) {
			//Clear this worker's assignment for this current dispatch iteration and reinsert the moves that the assigned worker did not dispatch
			//i.e moves not included to be dispatched
			assignedWorker.getAssignedMoves().clear();
		} else {
			inModel.getAssignedWorkers().add(worker);
			worker.getAssignedMoves().clear();
			assignedWorker = worker;
		}

		for (IRgcMove move : inRgcStatus.getSequencedMoveList()) {
			//If it's the get moves to dispatch don't add it back
			if (!inMovesToRemove.contains(move)) {
				assignedWorker.getAssignedMoves().add(move);
			}
		}
	}

	/**
	 * A flag for knowing when to terminate the loop
	 * @param inCompletionEvent
	 * @return
	 */
	public boolean shouldTerminate (RgcSchedulerSolveCompletionEvent inCompletionEvent, int inRunCounter) {
		// Stops when the last solve's original model had no moves, or when inRunCounter exceeds
		// _maxIterations. On the first pass the event is null, so only the counter is checked.
		// Example: _maxIterations 5 runs iterations 1 to 5 and stops at 6.
		if((inCompletionEvent != null && inCompletionEvent.getOriginalModel().getRgcMoves().isEmpty()) || inRunCounter > _maxIterations) {
			LOGGER.debug("Test Complete");
			return true;
		}
		return false;
	}

	/**
	 * Creates the railcars and moves of every work queue whose activation iteration (list index 2)
	 * equals _runCounter, passing its order (index 4) as the key into _wqMap and
	 * _sequencingPattern. Because _runCounter starts at 1, a queue with activation iteration 0 or
	 * less is never created. Called before each solve, so new work appears in the same iteration.
	 */
	public void activateAnyWorkQueues(RgcSchedulerSolveContext inSolveContext, RgcProblemSnapshot inRgcProblemSnapshot) {
		//On the specific run counter, create workqueue's for the specified worker
		for (Map.Entry<Integer, ArrayList> entry : _wqMap.entrySet()) {
			if (_runCounter > 0 && (Integer) entry.getValue().get(2) == _runCounter) {
				//Create the workqueue
				LOGGER.debug("Activating WQ " + _runCounter);
				generateRailCarsAndMoves(inRgcProblemSnapshot.getModel(), (int) entry.getValue().get(4));
			}
		}
	}

	/**
	 * The steps run in a set order. Holds are pruned before held moves are reinserted, so a
	 * released move is not pushed back. The scheduler then runs on the context's prepopulated
	 * snapshot, and dispatch is emulated only after success is asserted. Rebalancing is on only in
	 * _rebalanceIteration and off in every other iteration.
	 */
	RgcSchedulerSolveCompletionEvent executeOneIteration(RgcSchedulerSolveContext inSolveContext, RgcProblemSnapshot inSnapshot) throws Exception
	{
		//Execute rebalance within this test
		if(_rebalanceIteration == _runCounter) {
			LOGGER.debug("Forcing scheduler to rebalance in iteration " + _runCounter + "!!!");
			inSnapshot.setIsRebalanceEnabled(true);
		} else {
			inSnapshot.setIsRebalanceEnabled(false);
		}

		updateMoveHoldsIfNecessary(inSnapshot);
		reinsertHoldMovesAndUpdateWorkers(inSnapshot);
		ISolveStatusEvent statusEvent = runRgcScheduler(inSolveContext);
		// The cast requires the solve strategy to complete with an
		// RgcSchedulerSolveCompletionEvent.
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		updateMoves(inSolveContext, inSnapshot, completionEvent);
		return completionEvent;
	}

	/**
	 * Drops from _heldMoves every move whose hold has been released, using the iterator's remove
	 * so the set can shrink while it is walked; a worker whose set becomes empty keeps its empty
	 * entry.
	 */
	public void updateMoveHoldsIfNecessary(RgcProblemSnapshot inProblemSnapshot) {
		for(Map.Entry<IRgcWorker, Set<IRgcMove>> entrySet : _heldMoves.entrySet()) {
			Iterator<IRgcMove> iterator = entrySet.getValue().iterator();
			while(iterator.hasNext()) {
				IRgcMove move = iterator.next();
				if(!move.isMoveOnHold()) {
					LOGGER.debug("Removing " + move.getNameKey() + " since the move no longer has a hold");
					iterator.remove();
				}
			}
		}
	}

	/**
	 * For each worker in the snapshot that has recorded holds, any held move missing from its
	 * schedule is appended and pointed back at that worker, because the scheduler's new assignment
	 * may leave held moves out. _heldMoves is keyed by worker object, so a worker matches only if
	 * it equals the key that setMoveHolds stored.
	 */
	public void reinsertHoldMovesAndUpdateWorkers(RgcProblemSnapshot inSnapshot) {
		for(IRgcWorker worker : inSnapshot.getAssignedWorkers()) {
			if(_heldMoves.get(worker) != null) {
				for(IRgcMove heldMove : _heldMoves.get(worker)) {
					if(!worker.getAssignedMoves().contains(heldMove)) {
						//The held move is not part of the new schedule generated from the scheduler and we need to add it back in.
						worker.getAssignedMoves().add(heldMove);
						heldMove.getMutator().setAssignedWorker(worker);
						// Only the move that triggers this block gets the current time. Moves
						// appended by the inner loop below keep their earlier estimated time, and
						// later outer passes skip them because they are already present.
						heldMove.getMutator().setEstimatedMoveTime(ArgoUtils.timeNow());

						if(_heldMoves.get(worker) != null && !_heldMoves.get(worker).isEmpty()) {
							// The worker is looked up again by name key and added to the snapshot
							// if absent; then every remaining held move of that worker is appended
							// in one pass.
							IRgcWorker assignedWorker = inSnapshot.getAssignedWorkers().findByNameKey(worker.getNameKey());
							if(assignedWorker == null) {
								inSnapshot.getAssignedWorkers().add(worker);
								assignedWorker = worker;
							}
							for(IRgcMove move : _heldMoves.get(worker)) {
								if(!assignedWorker.getAssignedMoves().contains(move)) {
									LOGGER.debug("Adding " + move + " with a hold back to " + worker.getNameKey());
									assignedWorker.getAssignedMoves().add(move);
									move.getMutator().setAssignedWorker(assignedWorker);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Run an arbitrary number of iterations for the Rgc_Scheduler_SA_Test.
	 * The number of iterations is meant to mimic a rolling horizon.
	 *
	 * @throws Exception
	 */

	public void manualTestRgcSchedulerStrategyRepeatedly() throws Exception
	{
		// Clears state from any earlier run before the workbook is read, because readExcelFile
		// adds to the maps rather than replacing them.
		resetGlobals();

		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		try {
			String directory = "C:/Users/testuser/Documents/RGC Scheduler WI Following Tests/";
			String inputFileName = "RgcInputDirectorySetting.txt";
			// The first line of the settings file names the workbook to load; a failed read or
			// load is only logged, and the run continues with whatever fields were already set.
			List<String> filePath = readFile(directory+inputFileName);

			readExcelFile(filePath.get(0).toString());
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		solveContext.setProperty("SOLVE_STRATEGY", RGC_SCHEDULER_SEQ_SOLVE_STRATEGY);
		solveContext.setProperty("CONFIG_PROVIDER", RGC_SCHEDULER_SEQ_CONFIG_PROVIDER);
		// The override wraps the scheduler's configuration provider; its output path and 10 cm
		// bounding-box width apply once it is set on the context below.
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.
				getRgcSchedulerConfigProvider(RGC_SCHEDULER_SEQ_CONFIG_PROVIDER));
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10.0);
		model.getModelMutator().setIsRebalanceEnabled(false);

		solveContext.setConfigProviderOverride(configOverride);

		// Must follow readExcelFile, because the track and worker counts it uses come from the
		// Problem Parameters sheet.
		initializeProblemData(model, _rowSpacing, configOverride);

		// Builds per-worker CHE ranges from the iteration-0 zones and installs the calculators
		// that use them; updateCheRangesIfNecessary repeats this after every iteration.
		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, _cheZones);
		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
		// The first solve reads this snapshot; updateMoves later replaces the property with the
		// snapshot's model.
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		RgcSchedulerSolveCompletionEvent completionEvent = null;

		// Each pass adds newly active work queues, solves, emulates dispatch, and then advances
		// the counter before refreshing CHE ranges, so a range keyed to iteration k takes effect
		// in solve k.
		while(shouldTerminate(completionEvent, _runCounter) == false) {
			activateAnyWorkQueues(solveContext, problemSnapshot);

			LOGGER.info("Iteration#: " + _runCounter);

			completionEvent = executeOneIteration(solveContext, problemSnapshot);

			_runCounter += 1;
			updateCheRangesIfNecessary(solveContext,  model);
		}
	}

	/**
	 * Restores the counter to 1 and replaces every map and the id generator, so ids start again at
	 * 0; the scalar parameters and _cheZones are not touched here and are set again by
	 * readExcelFile.
	 */
	public void resetGlobals() {
		_runCounter = 1;
		_std = 0;
		_dispatchPattern = new HashMap<>();
		_sequencingPattern = new HashMap<>();
		_lockingPattern = new HashMap<>();
		_cheRanges = new HashMap<>();
		_atomicInteger = new AtomicInteger();
		_heldMoves = new HashMap<>();
		_wqMap = new HashMap<>();
	}

	/**
	 * Puts every move on hold with its chassis flagged in the rail transfer zone after iteration
	 * 1, and releases the holds after iteration 2. It checks that worker index 1 has one scheduled
	 * move in every iteration except iteration 2, where it must have none. The flags change after
	 * the counter is incremented and before the next solve, so holds set when the counter becomes
	 * 2 apply to solve 2, and the release at 3 applies to solve 3.
	 */
	public void testRgcSchedulerStrategyRepeatedlyHoldsTest1() throws Exception
	{
		resetGlobals();
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		try {
			String directory = "testData/rgcData/";
			String inputFileName = "RgcLockedMovesSetupTestHolds1.xlsx";

			readExcelFile(directory + inputFileName);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		solveContext.setProperty("SOLVE_STRATEGY", RGC_SCHEDULER_SEQ_SOLVE_STRATEGY);
		solveContext.setProperty("CONFIG_PROVIDER", RGC_SCHEDULER_SEQ_CONFIG_PROVIDER);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.
				getRgcSchedulerConfigProvider(RGC_SCHEDULER_SEQ_CONFIG_PROVIDER));
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10.0);
		model.getModelMutator().setIsRebalanceEnabled(false);

		solveContext.setConfigProviderOverride(configOverride);

		initializeProblemData(model, _rowSpacing, configOverride);

		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, _cheZones);
		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		RgcSchedulerSolveCompletionEvent completionEvent = null;

		while(shouldTerminate(completionEvent, _runCounter) == false) {
			activateAnyWorkQueues(solveContext, problemSnapshot);
			LOGGER.info("Iteration#: " + _runCounter);

			completionEvent = executeOneIteration(solveContext, problemSnapshot);

			//Assert check to force a move to be included or excluded
			if(_runCounter != 2) {
				// Checked against the counter before it is incremented, that is, against the
				// iteration that just ran.
				assertEquals("Expected the move to be included", 1, completionEvent.getResultsModel().getAssignedWorkers().getByIndex(1).getAssignedMoves().size());
			} else {
				assertEquals("Expected the move to be included", 0, completionEvent.getResultsModel().getAssignedWorkers().getByIndex(1).getAssignedMoves().size());
			}

			_runCounter += 1;

			if(_runCounter == 2) {
				//This set of moves should be excluded in the schedule because of hold 1
				for(IRgcMove move : problemSnapshot.getRgcMoves()) {
					move.getMutator().setChassisInRailTz(true);
					move.getMutator().setMoveHoldState(true);
				}
			}

			if(_runCounter == 3) {
				//This set of moves should be excluded in the schedule because of hold 2, but the test makes it so it's visible
				for(IRgcMove move : problemSnapshot.getRgcMoves()) {
					move.getMutator().setChassisInRailTz(true);
					move.getMutator().setMoveHoldState(false);
				}
			}

			updateCheRangesIfNecessary(solveContext, model);
		}
	}


	/**
	 * Follows the same schedule of holds and checks as the first hold test, but the transfer-zone
	 * condition is set on each move's unit instead of its chassis, and the release also clears
	 * each move's estimated move time.
	 */
	public void testRgcSchedulerStrategyRepeatedlyHoldsTest2() throws Exception
	{
		resetGlobals();
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		try {
			String directory = "testData/rgcData/";
			String inputFileName = "RgcLockedMovesSetupTestHolds2.xlsx";

			readExcelFile(directory + inputFileName);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		solveContext.setProperty("SOLVE_STRATEGY", RGC_SCHEDULER_SEQ_SOLVE_STRATEGY);
		solveContext.setProperty("CONFIG_PROVIDER", RGC_SCHEDULER_SEQ_CONFIG_PROVIDER);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.
				getRgcSchedulerConfigProvider(RGC_SCHEDULER_SEQ_CONFIG_PROVIDER));
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10.0);
		model.getModelMutator().setIsRebalanceEnabled(false);

		solveContext.setConfigProviderOverride(configOverride);

		initializeProblemData(model, _rowSpacing, configOverride);

		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, _cheZones);
		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		RgcSchedulerSolveCompletionEvent completionEvent = null;

		while(shouldTerminate(completionEvent, _runCounter) == false) {
			activateAnyWorkQueues(solveContext, problemSnapshot);
			LOGGER.info("Iteration#: " + _runCounter);

			completionEvent = executeOneIteration(solveContext, problemSnapshot);

			//Assert check to force a move to be included or excluded
			if(_runCounter != 2) {
				assertEquals("Expected the move to be included", 1, completionEvent.getResultsModel().getAssignedWorkers().getByIndex(1).getAssignedMoves().size());
			} else {
				assertEquals("Expected the move to be included", 0, completionEvent.getResultsModel().getAssignedWorkers().getByIndex(1).getAssignedMoves().size());
			}

			_runCounter += 1;

			if(_runCounter == 2) {
				//This set of moves should be excluded in the schedule because of hold 1
				for(IRgcMove move : problemSnapshot.getRgcMoves()) {
					move.getUnit().getMutator().setUnitInTransferZone();
					move.getMutator().setMoveHoldState(true);
				}
			}

			if(_runCounter == 3) {
				//This set of moves should be excluded in the schedule because of hold 2, but the test makes it so it's visible
				for(IRgcMove move : problemSnapshot.getRgcMoves()) {
					move.getMutator().setEstimatedMoveTime(null);
					move.getUnit().getMutator().setUnitInTransferZone();
					move.getMutator().setMoveHoldState(false);
				}
			}

			updateCheRangesIfNecessary(solveContext, model);
		}
	}

	/**
	 * Holds every move after iteration 2 through setMoveHolds, which also records the moves in
	 * _heldMoves so they are reinserted into later schedules. After iteration 4, one held move of
	 * worker index 1 gets its unit placed in the transfer zone. After iteration 5, that worker's
	 * first held move loses its estimated time and its hold, so the next iteration prunes it from
	 * _heldMoves.
	 */
	public void testRgcSchedulerStrategyRepeatedlyHoldsTest3() throws Exception
	{
		resetGlobals();
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		try {
			String directory = "testData/rgcData/";
			String inputFileName = "RgcLockedMovesSetupTestHolds3.xlsx";

			readExcelFile(directory + inputFileName);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		solveContext.setProperty("SOLVE_STRATEGY", RGC_SCHEDULER_SEQ_SOLVE_STRATEGY);
		solveContext.setProperty("CONFIG_PROVIDER", RGC_SCHEDULER_SEQ_CONFIG_PROVIDER);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.
				getRgcSchedulerConfigProvider(RGC_SCHEDULER_SEQ_CONFIG_PROVIDER));
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10.0);
		model.getModelMutator().setIsRebalanceEnabled(false);

		solveContext.setConfigProviderOverride(configOverride);

		initializeProblemData(model, _rowSpacing, configOverride);

		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, _cheZones);
		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		RgcSchedulerSolveCompletionEvent completionEvent = null;

		while(shouldTerminate(completionEvent, _runCounter) == false) {
			activateAnyWorkQueues(solveContext, problemSnapshot);
			LOGGER.info("Iteration#: " + _runCounter);

			completionEvent = executeOneIteration(solveContext, problemSnapshot);

			IRgcWorker rgc0 = completionEvent.getResultsModel().getAssignedWorkers().getByIndex(1);

			// Only iterations 2, 4, 5 and 6 are checked, using move counts on worker indexes 1 and
			// 2 for the solve that just ran.
			switch(_runCounter) {
				case 2:
					assertEquals("Expected RGC0 to have 1 move", 1, rgc0.getAssignedMoves().size());
					break;
				case 4:
					assertEquals("Expect RGC0 to have 10 moves scheduled", 10, rgc0.getAssignedMoves().size());
					assertEquals("Expect RGC2 to have 3 moves scheduled", 3, completionEvent.getResultsModel().getAssignedWorkers().getByIndex(2).getAssignedMoves().size());
					break;
				case 5:
					assertEquals("Expect RGC0 to have 9 moves scheduled", 9, rgc0.getAssignedMoves().size());
					assertEquals("Expect RGC2 to have 3 moves scheduled", 3, completionEvent.getResultsModel().getAssignedWorkers().getByIndex(2).getAssignedMoves().size());
					break;
				case 6:
					assertEquals("Expect RGC0 to have 6 moves scheduled", 6, rgc0.getAssignedMoves().size());
					assertEquals("Expect RGC1 to have 7 moves scheduled", 7, completionEvent.getResultsModel().getAssignedWorkers().getByIndex(2).getAssignedMoves().size());
			}

			// Here the flags are changed before the increment, unlike in the first two hold tests,
			// but still after the solve, so they take effect in the next iteration.
			if(_runCounter == 2) {
				//This set of moves should be excluded in the schedule because of hold 1
				setMoveHolds(problemSnapshot, false);
			} else if(_runCounter == 4) {
				if(_heldMoves.get(problemSnapshot.getAssignedWorkers().getByIndex(1)) != null) {
					// The set is a HashSet, so which held move comes first depends on its
					// iteration order.
					Iterator iterator = _heldMoves.get(problemSnapshot.getAssignedWorkers().getByIndex(1)).iterator();
					if(iterator.hasNext()) {
						IRgcMove heldMove = (IRgcMove) iterator.next();
						heldMove.getUnit().getMutator().setUnitInTransferZone();
					}
				}
			} else if(_runCounter == 5) {
				//This set of moves should be excluded in the schedule because of hold 2, but the test makes it so it's visible
				IRgcWorker assignedWorker = problemSnapshot.getAssignedWorkers().getByIndex(1);
				if(_heldMoves.get(assignedWorker) != null) {
					Iterator iterator = _heldMoves.get(assignedWorker).iterator();
					if(iterator.hasNext()) {
						IRgcMove heldMove = (IRgcMove) iterator.next();
						heldMove.getMutator().setEstimatedMoveTime(null);
						heldMove.getMutator().setMoveHoldState(false);
					}
				}
			}
			_runCounter += 1;
			updateCheRangesIfNecessary(solveContext, model);
		}
	}

	/**
	 * Follows the third hold test, except that after iteration 4 the held move's chassis is
	 * flagged in the rail transfer zone instead of its unit, the release after iteration 5 keeps
	 * the estimated move time, and iteration 7 is checked as well.
	 */
	public void testRgcSchedulerStrategyRepeatedlyHoldsTest4() throws Exception
	{
		resetGlobals();
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		try {
			String directory = "testData/rgcData/";
			String inputFileName = "RgcLockedMovesSetupTestHolds4.xlsx";

			readExcelFile(directory + inputFileName);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		solveContext.setProperty("SOLVE_STRATEGY", RGC_SCHEDULER_SEQ_SOLVE_STRATEGY);
		solveContext.setProperty("CONFIG_PROVIDER", RGC_SCHEDULER_SEQ_CONFIG_PROVIDER);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.
				getRgcSchedulerConfigProvider(RGC_SCHEDULER_SEQ_CONFIG_PROVIDER));
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10.0);
		model.getModelMutator().setIsRebalanceEnabled(false);

		solveContext.setConfigProviderOverride(configOverride);

		initializeProblemData(model, _rowSpacing, configOverride);

		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, _cheZones);
		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		RgcSchedulerSolveCompletionEvent completionEvent = null;

		while(shouldTerminate(completionEvent, _runCounter) == false) {
			activateAnyWorkQueues(solveContext, problemSnapshot);
			LOGGER.info("Iteration#: " + _runCounter);

			completionEvent = executeOneIteration(solveContext, problemSnapshot);

			IRgcWorker rgc0 = completionEvent.getResultsModel().getAssignedWorkers().getByIndex(1);

			switch(_runCounter) {
				case 2:
					assertEquals("Expected RGC0 to have 1 move", 1, rgc0.getAssignedMoves().size());
					break;
				case 4:
					assertEquals("Expect RGC0 to have 10 moves scheduled", 10, rgc0.getAssignedMoves().size());
					assertEquals("Expect RGC2 to have 3 moves scheduled", 3, completionEvent.getResultsModel().getAssignedWorkers().getByIndex(2).getAssignedMoves().size());
					break;
				case 5:
					assertEquals("Expect RGC0 to have 9 moves scheduled", 9, rgc0.getAssignedMoves().size());
					assertEquals("Expect RGC2 to have 3 moves scheduled", 3, completionEvent.getResultsModel().getAssignedWorkers().getByIndex(2).getAssignedMoves().size());
					break;
				case 6:
					assertEquals("Expect RGC0 to have 6 moves scheduled", 10, rgc0.getAssignedMoves().size());
					assertEquals("Expect RGC1 to have 7 moves scheduled", 3, completionEvent.getResultsModel().getAssignedWorkers().getByIndex(2).getAssignedMoves().size());
					break;
				case 7:
					assertEquals("Expect RGC0 to have 6 moves scheduled", 6, rgc0.getAssignedMoves().size());
					assertEquals("Expect RGC1 to have 7 moves scheduled", 7, completionEvent.getResultsModel().getAssignedWorkers().getByIndex(2).getAssignedMoves().size());
					break;
			}

			if(_runCounter == 2) {
				//This set of moves should be excluded in the schedule because of hold 1
				setMoveHolds(problemSnapshot, false);
			} else if(_runCounter == 4) {
				if(_heldMoves.get(problemSnapshot.getAssignedWorkers().getByIndex(1)) != null) {
					Iterator iterator = _heldMoves.get(problemSnapshot.getAssignedWorkers().getByIndex(1)).iterator();
					if(iterator.hasNext()) {
						IRgcMove heldMove = (IRgcMove) iterator.next();
						LOGGER.debug("Setting held move chassis as arrived in the TZ for " + heldMove.getNameKey());
						heldMove.getMutator().setChassisInRailTz(true);
					}
				}
			} else if(_runCounter == 5) {
				//This set of moves should be excluded in the schedule because of hold 2, but the test makes it so it's visible
				IRgcWorker assignedWorker = problemSnapshot.getAssignedWorkers().getByIndex(1);
				if(_heldMoves.get(assignedWorker) != null) {
					Iterator iterator = _heldMoves.get(assignedWorker).iterator();
					if(iterator.hasNext()) {
						IRgcMove heldMove = (IRgcMove) iterator.next();
						LOGGER.debug("Releasing held move for " + heldMove.getNameKey());
						heldMove.getMutator().setMoveHoldState(false);
					}
				}
			}
			_runCounter += 1;
			updateCheRangesIfNecessary(solveContext, model);
		}
	}

	/**
	 * Puts every move in the snapshot on hold and records it in _heldMoves under its current
	 * assigned worker, creating that worker's set on first use. When inSetUnitOrChassisInTz is
	 * true, outbound moves also get their chassis flagged and inbound moves get their unit placed
	 * in the transfer zone. Every move needs an assigned worker, because the log line reads its
	 * name key.
	 */
	public void setMoveHolds(RgcProblemSnapshot inProblemSnapshot, boolean inSetUnitOrChassisInTz) {
		for(IRgcMove move : inProblemSnapshot.getRgcMoves()) {
			if(move.isOutboundMove() && inSetUnitOrChassisInTz) {
				//Represents the chassis is in the tz
				move.getMutator().setChassisInRailTz(true);
			} else if(move.isInboundMove() && inSetUnitOrChassisInTz) {
				//Represents the unit is in the tz
				move.getUnit().getMutator().setUnitInTransferZone();
			}
			move.getMutator().setMoveHoldState(true);
			IRgcWorker assignedWorker = move.getAssignedWorker();

			LOGGER.debug("Adding held move " + move.getNameKey() + " to worker " + assignedWorker.getNameKey());
			if(_heldMoves.get(assignedWorker) != null) {
				_heldMoves.get(assignedWorker).add(move);
			} else {
				Set<IRgcMove> moveSet = new HashSet<>();
				moveSet.add(move);
				_heldMoves.put(assignedWorker, moveSet);
			}
		}
	}

	/**
	 * When RGC0's ranges include the current _runCounter, every worker's zone is replaced by its
	 * entry for that iteration, so each worker row needs that key too. Example: a cell 3:500:1500
	 * in row RGC1 gives worker 1 the zone 500 to 1500 from the third solve on. Ranges and
	 * calculators are rebuilt on every call, and the cast requires the model passed in to be an
	 * RgcProblemSnapshot.
	 */
	public void updateCheRangesIfNecessary(RgcSchedulerSolveContext inSolveContext, IRgcModel inModel) {
		if(_cheRanges.get("RGC0").containsKey(_runCounter)) {
			for(int i = 0; i < _numWorkers; i++) {
				_cheZones[i][0] = _cheRanges.get("RGC" + i).get(_runCounter).getFirst();
				_cheZones[i][1] = _cheRanges.get("RGC" + i).get(_runCounter).getSecond();
				LOGGER.debug("Updating the che ranges in iteration: "+_runCounter+" to "+_cheZones[i][0]+"-"+_cheZones[i][1] + " for RGC" + i);
			}
		}

		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(inModel, _cheZones);
		setCalculators(inModel, (RgcProblemSnapshot) inModel, inSolveContext.getConfigProviderOverride(), cheRangesForTest);
	}



	/**
	 * Setup data
	 * @param inModel
	 * @param inRowSpacing
	 * @param inConfigOverride
	 */
	protected void initializeProblemData(IRgcModel inModel,
										 double inRowSpacing,
										 RgcTestConfigurationProvider inConfigOverride)
	{
		// Sets up the model, lays out _numTracks tracks, and then creates _numWorkers workers with
		// an empty assigned-move list; every entry of the start-position array is left null.
		setUpModel(inModel);

		List<IRgcMove> assignedMoves = new ArrayList<>();
		assignTrainsToTracks(_numTracks, inModel, inRowSpacing, _atomicInteger);

		Coordinate[] coordinates = new Coordinate[_numWorkers];
		CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
		createWorkers(_numWorkers, inConfigOverride, startPositions, assignedMoves, inModel);
	}

	/**
	 * Creates one unit and one move, then wires the waypoints by type. Discharge moves (RDSC) go
	 * from the railcar platform to a transfer-zone point with no bin. Load moves (RLOD) go from a
	 * dummy bin at the transfer-zone point to the railcar platform. BOTTOM types use tier 1 and
	 * TOP types tier 2, and LOADTOP, like any type not matched earlier, takes the last branch. The
	 * move is marked INCLUDED and added to both the railcar and the model.
	 */
	@Override
	public IRgcMove createMove(IRgcModel inModel,
							   RgcMoveType inRgcMoveType,
							   IRgcRailcar inRgcRailcar,
							   AtomicInteger inAtomicInteger,
							   Coordinate inTrackCoord,
							   Coordinate inTzCoord,
							   long inPlatformId) {

		IRgcUnit rgcUnit = createUnit(inModel, inAtomicInteger);

		// The unit is created first, so the move id is drawn after whatever the unit took from the
		// counter; load moves also draw a further value for their dummy bin's gkey.
		IRgcMove theMove = new RgcMove(rgcUnit, Long.valueOf(inAtomicInteger.getAndIncrement()));
		theMove.getMutator().setRailcar(inRgcRailcar);

		IRgcWaypoint startWaypoint;
		IRgcWaypoint endWaypoint;

		if (inRgcMoveType == RgcMoveType.DISCHARGEBOTTOM) {
			IRgcMoveKind moveKind = new RgcMoveKind("RDSC");
			theMove.getMutator().setRgcMoveKind(moveKind);

			startWaypoint = new RgcRailcarWaypoint(inRgcRailcar.getRailcarId());
			endWaypoint = new RgcBinBackedWaypoint(null, _geometryFactory.createPoint(inTzCoord));
			((RgcRailcarWaypoint) startWaypoint).setPlatFormId(inPlatformId);
			((RgcRailcarWaypoint) startWaypoint).setCentroid(_geometryFactory.createPoint(inTrackCoord));
			((RgcRailcarWaypoint) startWaypoint).setTier(1);
		} else if (inRgcMoveType == RgcMoveType.DISCHARGETOP) {
			IRgcMoveKind moveKind = new RgcMoveKind("RDSC");
			theMove.getMutator().setRgcMoveKind(moveKind);

			startWaypoint = new RgcRailcarWaypoint(inRgcRailcar.getRailcarId());
			endWaypoint = new RgcBinBackedWaypoint(null, _geometryFactory.createPoint(inTzCoord));
			((RgcRailcarWaypoint) startWaypoint).setPlatFormId(inPlatformId);
			((RgcRailcarWaypoint) startWaypoint).setCentroid(_geometryFactory.createPoint(inTrackCoord));
			((RgcRailcarWaypoint) startWaypoint).setTier(2);
		} else if (inRgcMoveType == RgcMoveType.LOADBOTTOM) {
			IRgcMoveKind moveKind = new RgcMoveKind("RLOD");
			theMove.getMutator().setRgcMoveKind(moveKind);

			endWaypoint = new RgcRailcarWaypoint(inRgcRailcar.getRailcarId());
			BasicRgcSchedulerNoDbSaTestCase.DummyAbstractBin dummyAbstractBin = new BasicRgcSchedulerNoDbSaTestCase.DummyAbstractBin();
			dummyAbstractBin.updateAbnGkey((long) inAtomicInteger.getAndIncrement());
			startWaypoint = new RgcBinBackedWaypoint(dummyAbstractBin, _geometryFactory.createPoint(inTzCoord));
			((RgcRailcarWaypoint) endWaypoint).setPlatFormId(inPlatformId);
			((RgcRailcarWaypoint) endWaypoint).setCentroid(_geometryFactory.createPoint(inTrackCoord));
			((RgcRailcarWaypoint) endWaypoint).setTier(1);
		} else {
			IRgcMoveKind moveKind = new RgcMoveKind("RLOD");
			theMove.getMutator().setRgcMoveKind(moveKind);
			endWaypoint = new RgcRailcarWaypoint(inRgcRailcar.getRailcarId());
			BasicRgcSchedulerNoDbSaTestCase.DummyAbstractBin dummyAbstractBin = new BasicRgcSchedulerNoDbSaTestCase.DummyAbstractBin();
			dummyAbstractBin.updateAbnGkey((long) inAtomicInteger.getAndIncrement());
			startWaypoint = new RgcBinBackedWaypoint(dummyAbstractBin, _geometryFactory.createPoint(inTzCoord));
			((RgcRailcarWaypoint) endWaypoint).setPlatFormId(inPlatformId);
			((RgcRailcarWaypoint) endWaypoint).setCentroid(_geometryFactory.createPoint(inTrackCoord));
			((RgcRailcarWaypoint) endWaypoint).setTier(2);
		}

		theMove.getMutator().setStartWaypoint(startWaypoint);
		theMove.getMutator().setEndWaypoint(endWaypoint);
		theMove.getMutator().setMoveState("INCLUDED");

		inRgcRailcar.getMoves().add(theMove);
		inModel.getRgcMoves().add(theMove);
		theMove.getMutator().setRailcar(inRgcRailcar);
		return theMove;
	}

	/**
	 * Builds the railcars and moves of the work queue with order inWqSequence from its _wqMap row
	 * and its Sequencing strings. Every move of the queue shares one activation time, one gkey
	 * drawn from the shared counter, the queue's order and type, and a name made of "WQ_" plus the
	 * order as a double, for example WQ_3.0.
	 */
	public void generateRailCarsAndMoves(IRgcModel inModel, int inWqSequence) {
		//Use workQueueIndexes to generate workQueues for the track
		Date activationTime = ArgoUtils.timeNow();
		//Lookup WQ data
		ArrayList<Integer> wq = _wqMap.get(inWqSequence);
		Integer workQueueGkey = _atomicInteger.getAndIncrement();

		//Create railcars, moves and TPs
		ArrayList<String> sequencingPattern = _sequencingPattern.get(inWqSequence);

		WqTypeEnum wqTypeEnum = wq.get(5) == 0 ? WqTypeEnum.LOAD : WqTypeEnum.DISCH;

		double wqOrder = wq.get(4);
		int wiSeq = 0;

		int trainIdx = wq.get(1);
		int moveTypeSpecifier = wq.get(0);
		RgcMoveType moveType;

		// The level value picks the move type: 1 is discharge top, 2 discharge bottom, 3 load
		// bottom, and any other value load top.
		if (moveTypeSpecifier == 1) {
			moveType = RgcMoveType.DISCHARGETOP;
		} else if (moveTypeSpecifier == 2) {
			moveType = RgcMoveType.DISCHARGEBOTTOM;
		} else if (moveTypeSpecifier == 3) {
			moveType = RgcMoveType.LOADBOTTOM;
		} else {
			moveType = RgcMoveType.LOADTOP;
		}

		// Railcar positions start at the track's centroid offset and grow by one railcar length at
		// each step. Example: offset 61 and length 1219.2 put railcar 0 at 1280.2 and railcar 1 at
		// 2499.4.
		double parkingOffset = wq.get(3); //60.96 = 2 feet
		double priorRailcarDist = parkingOffset;
		double interRailCarSpacing = 0;

		for (int i = 0; i < _numRailCarsPerTrack; i++) {
			String[] sequencePair = sequencingPattern.get(i).split(":");

			// Seeded afresh for each railcar, so the Gaussian draw is the same every time; with
			// _std at 0, the transfer-zone x equals the railcar distance.
			Random randomGenerator = new Random(1234);
			double currentRailcarDist = priorRailcarDist + _railCarLength;

			// The extra gap at every fifth railcar from index 6 onward adds interRailCarSpacing,
			// which is 0 here, so the positions stay evenly spaced.
			if (i % 5 == 1 && i > 1) {
				currentRailcarDist = currentRailcarDist + interRailCarSpacing;
			}
			priorRailcarDist = currentRailcarDist;

			LOGGER.debug("Railcar distance: " + currentRailcarDist);

			// Transfer-zone points lie one band beyond the last track. With _rowSpacing 100 and 2
			// tracks, y = 100 * 3 * 3 = 900, while track 1 sits at 0 and track 2 at 300.
			Coordinate inTzCoord = new Coordinate((currentRailcarDist + (randomGenerator.nextGaussian() * _std)), _rowSpacing * 3 * (_numTracks + 1));
			Coordinate inTrackCoord;

			IRgcRailcar theRailCar;

			// The first queue on an empty track creates railcars at the computed points. A track
			// that already has railcars reuses its i-th railcar and that railcar's platform-1
			// centroid, so later queues on the track place their moves on the same railcars.
			if(inModel.getRailTracks().getByIndex(trainIdx - 1).getRailcars().isEmpty()) {
				inTrackCoord = new Coordinate(currentRailcarDist, _rowSpacing * 3 * (trainIdx - 1));
				theRailCar = createRailcar(inModel, trainIdx - 1, trainIdx - 1, _atomicInteger, inTrackCoord);
			} else {
				theRailCar = inModel.getRailTracks().getByIndex(trainIdx - 1).getRailcars().get(i);
				inTrackCoord = theRailCar.getPlatformCentroidMap().get(1l).getCoordinate();
			}

			// Flag 1 creates one move at the railcar centroid with the first sequence value. Flag
			// 2 creates two moves 304.8 cm (ten feet) either side of the railcar distance, with
			// the first and second sequence values. Any other flag creates no move.
			if (wq.get(_offset + i) == 1) {
				IRgcMove theMove = createMove(inModel, moveType, theRailCar, _atomicInteger, inTrackCoord, inTzCoord, 1l);

				wiSeq = Integer.parseInt(sequencePair[0]);

				LOGGER.debug("WI SEQ " + wiSeq);
				theMove.getMutator().setWiSequence((long) wiSeq);
				theMove.getMutator().setWqOrder(wqOrder);
				theMove.getMutator().setWqName("WQ_" + wqOrder);
				theMove.getMutator().setWqType(wqTypeEnum);
				theMove.getMutator().setWqLastActivationTime(activationTime);
				theMove.getMutator().setWqGkey((long) workQueueGkey);
			} else if (wq.get(_offset + i) == 2) {
				double tenFootOffset = 304.8;

				//First TP at inTrackCoord - 10ft
				wiSeq = Integer.parseInt(sequencePair[0]);
				Coordinate inTrackCoordA = new Coordinate((currentRailcarDist - tenFootOffset), _rowSpacing * 3 * (trainIdx - 1));
				IRgcMove theMove = createMove(inModel, moveType, theRailCar, _atomicInteger, inTrackCoordA, inTzCoord, 1l);

				theMove.getMutator().setWiSequence((long) wiSeq);
				theMove.getMutator().setWqOrder(wqOrder);
				theMove.getMutator().setWqName("WQ_" + wqOrder);
				theMove.getMutator().setWqType(wqTypeEnum);
				theMove.getMutator().setWqLastActivationTime(activationTime);
				theMove.getMutator().setWqGkey((long) workQueueGkey);

				//Second TP at inTrackCoord + 10ft
				Coordinate inTrackCoordB = new Coordinate((currentRailcarDist + tenFootOffset), _rowSpacing * 3 * (trainIdx - 1));
				theMove = createMove(inModel, moveType, theRailCar, _atomicInteger, inTrackCoordB, inTzCoord, 1l);
				wiSeq = Integer.parseInt(sequencePair[1]);
				theMove.getMutator().setWiSequence((long) wiSeq);
				theMove.getMutator().setWqOrder(wqOrder);
				theMove.getMutator().setWqName("WQ_" + wqOrder);
				theMove.getMutator().setWqType(wqTypeEnum);
				theMove.getMutator().setWqLastActivationTime(activationTime);
				theMove.getMutator().setWqGkey((long) workQueueGkey);
			}
		}
	}



}
