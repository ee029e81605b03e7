/*
 * Keeps the ASC move list and the snapshot model of each block for the simulation, in a
 * ConcurrentHashMap filled from the constructor's map. populateInitialMoveList must run once per
 * block before anything else. It stores CheAssignments under SimParams.MOVE_LIST_GKEY, the block's
 * snapshot in the "snapshotMap" TreeMap under the block name, the block's solve context, and the
 * first scheduler run time. runScheduler asks scheduleEvent whether to solve now and whether to
 * queue another run. It then solves every block locally or remotely and replaces the move list
 * with the result. removeMove removes a finished move from the list, the worker, the unit and the
 * block snapshot.
 */
package com.talbero.control.simulation.asc;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.combined.SimAscAgvCombinedUtility;
import com.talbero.control.simulation.combined.SimEventType;
import com.talbero.control.simulation.combined.SimUnit;
import com.talbero.control.simulation.mule.SimulationMuleHelper;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SimMoveListModelAgent extends AbstractSimulationAgent implements IModelHolder {

	private static final Logger LOGGER = Logger.getLogger(SimMoveListModelAgent.class);


	public SimMoveListModelAgent(String inId, String inModelId, Map<Serializable, Object> inModelData) {
		super(inId);
		_modelId = inModelId;
		// ConcurrentHashMap rejects null keys and values, so a null value in the input map, or
		// setModelObject(key, null), throws NullPointerException.
		_modelData = new ConcurrentHashMap<Serializable, Object>();
		_modelData.putAll(inModelData);
	}

	@Override
	public String getModelId() {
		return _modelId;
	}

	@Override
	public Map<Serializable, Object> getModelData() {
		// Callers get a read-only view; all writes must go through setModelObject.
		return Collections.unmodifiableMap(_modelData);
	}

	public Collection<Object> getData() {
		// Unlike getModelData, this is the map's live values view with no wrapper.
		return _modelData.values();
	}

	@Override
	public Object getModelObject(@NotNull final Serializable inKey) {
		return _modelData.get(inKey);
	}

	@Override
	public void setModelObject(@NotNull final Serializable inKey, final Object inValue) {
		_modelData.put(inKey, inValue);
	}

	/**
	 * Creates ASC MoveList from the ASC Snapshot Model.
	 * Imminent moves are added to the ASC they are assigned to.
	 * Call this method before running the first scheduler.
	 *
	 * @param inModel  ASC Snapshot Model,
	 */
	public void populateInitialMoveList(IAscModel inModel, ISolveContext inSolveContext) {
		// An existing list is reused, so calling this once per block appends each block's workers
		// to the same move list.
		List<CheAssignment> cheAssignments = (List<CheAssignment>) getModelObject(SimParams.MOVE_LIST_GKEY);


		if (cheAssignments == null) { //If Solution is not created yet initialize

			cheAssignments = new ArrayList<CheAssignment>();
		}

		// Builds one CheAssignment per worker, holding only the imminent moves already assigned to
		// that worker, each with an empty LocPosition.
		for (IAscWorker worker : inModel.getWorkers()) {
			Serializable cheGkey = worker.getGkey();
			CheAssignment cheAssignment = new CheAssignment();

			cheAssignment.setCheGKey(cheGkey);

			for (IAscMove ascMove : inModel.getMoves()) {
				if (ControlAscTimeHorizonEnum.IMMINENT.equals(ascMove.getTimeHorizon())) {
					if (worker.equals(ascMove.getAssignedWorker())) {
						CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(ascMove.getMoveGkey(), new LocPosition());
						cheAssignment.addCheUnitAssignment(cheUnitAssignment);
					}
				}
			}
			cheAssignments.add(cheAssignment);
		}

		setModelObject(SimParams.MOVE_LIST_GKEY, cheAssignments);

		// The TreeMap orders blocks by name; runScheduler takes the base time for its follow-up
		// runs from the first entry.
		NavigableMap<Serializable, IAscModel> modelMap = (NavigableMap<Serializable, IAscModel>) getModelObject("snapshotMap");
		if (modelMap == null) {
			modelMap = new TreeMap<Serializable, IAscModel>();
		}
		modelMap.put(inModel.getBlockName(), inModel);
		setModelObject("snapshotMap", modelMap);
		// Key is the interface name plus block name, e.g. block "B1" gives
		// "com.talbero.optimization.portal.ISolveContextB1". runScheduler reads it back the same
		// way.
		setModelObject(ISolveContext.class.getName() + inModel.getBlockName(), inSolveContext);

		setModelObject("snapshotDate", inModel.getSnapshotTime());

		// The first scheduler run is due 180 s after the snapshot time T, that is at T+180 s.
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.setTime(inModel.getSnapshotTime());
		aCalendar.add(Calendar.SECOND, 180);
		setModelObject("NEXT_SCHEDULER_RUN_TIME", aCalendar.getTime());
	}


	/**
	 * Removes the move from the move list and from the snapshot models of all blocks
	 *
	 * @param inGkey
	 * @param inMoveGkey
	 * @param inWorldModel
	 */
	public void removeMove(@NotNull Serializable inGkey, @NotNull Serializable inMoveGkey, ISimulationWorldModel inWorldModel) {

		// The move list must be present; without it the method returns before touching any
		// snapshot.
		List<CheAssignment> cheAssignments = (List<CheAssignment>) _modelData.get(SimParams.MOVE_LIST_GKEY);
		if (cheAssignments == null)
			return;
		LOGGER.debug("Removing move " + inMoveGkey);
		// The break stops iterating right after the removal, so at most one entry per
		// CheAssignment is removed and the loop never steps over the list it has just modified.
		for (CheAssignment cheAssignment : cheAssignments) {
			List<CheUnitAssignment> cheUnitAssignments = cheAssignment.getCheUnitAssignmentList();
			for (CheUnitAssignment cheUnitAssignment : cheUnitAssignments) {
				if (inMoveGkey.equals(cheUnitAssignment.getUyvGkey())) {
					cheUnitAssignments.remove(cheUnitAssignment);
					LOGGER.debug("Move " + inMoveGkey + " removed from assignment");
					break;
				}
			}
		}

		_modelData.put(SimParams.MOVE_LIST_GKEY, cheAssignments);

		//Remove the move from Snapshotmodel of all blocks
		IAscUnit ascUnit = null;

		// snapshotMap must already exist, so populateInitialMoveList has to have run.
		Map<Serializable, IAscModel> modelMap = (Map<Serializable, IAscModel>) getModelObject("snapshotMap");
		for (IAscModel model : modelMap.values()) {
			IAscWorker ascWorker = model.getWorkers().getByKey(inGkey);
			if (ascWorker == null) {
				continue;//AscGkey based lookup, will return null everytime except true block. So we need to loop over the entire map.
			}
			//Match simASC LAstMove GKey to StartMove


			Map<Serializable, Object> ascMap = (Map<Serializable, Object>) inWorldModel.get("ASCsModelAgent");
			// The ASC's last move gkey is set to this move, so later lookups can match what it
			// just finished.
			SimAsc simAsc = (SimAsc) ascMap.get(ascWorker.getGkey());
			simAsc.setLastMoveGkey(inMoveGkey);

			// The move must exist in the same block model where the worker was found; it is
			// unassigned at its own end time.
			IAscMove ascMove = model.getMoves().getByKey(inMoveGkey);
			ascWorker.getMutator().unassignMove(ascMove, ascMove.getEndTime());
			LOGGER.debug("Move " + inMoveGkey + " removed from che " + ascWorker.getGkey());

		  	// The unit is looked up in the inventory agent's map, and its move is removed only if
		  	// it is a SimUnit.
		  	ascUnit = ascMove.getUnit();
			Map<Serializable, Object> invModelRaw = (Map) inWorldModel.get("InventoryModelAgent");
			Object unit = invModelRaw.get(ascUnit.getUnitId());
			if (unit instanceof SimUnit) {
				((SimUnit)unit).removeMove(ascMove);
			}


			// The log line is written only when the move was actually in the model's collection.
			if (model.getMoves().remove(ascMove)) {
				LOGGER.debug("Move " + inMoveGkey + " removed from model " + model.getBlockName());
			}
			modelMap.put(model.getBlockName(), model);


		}
		setModelObject("snapshotMap", modelMap);
	}


	/**
	 * Based on what was triggered, check to see if a scheduler is necessary
	 *
	 * @param inModelMap
	 * @param inEvent
	 * @return whether the scheduler is needed now and whether its next run is to be scheduled
	 */
	public boolean[] scheduleEvent(NavigableMap<Serializable, IAscModel> inModelMap, SimulationEvent inEvent, ISimulationWorldModel inWorldModel) {
		// Both flags start false and can only be switched on, except at the end, where [1] is
		// cleared.
		boolean runScheduler[] = new boolean[2];
		runScheduler[0] = false;
		runScheduler[1] = false;//[0]: run now, [1]: schedule the next run
		// A pending ASC dispatch from the AGV side needs an immediate solve and a follow-up.
		if (SimAscAgvCombinedUtility.getInstance().dispatchAscMoveFromAgv(inWorldModel)) {
			runScheduler[0] = true;
			runScheduler[1] = true;
		}
		// For each block, count starts at the number of imminent moves that are not housekeeping.
		for (IAscModel model : inModelMap.values()) {
			int count = 0;
			for (IAscMove ascMove : model.getMoves()) {//already scheduled
				if (ControlAscTimeHorizonEnum.IMMINENT.equals(ascMove.getTimeHorizon())) {
					runScheduler[0] = true;
					runScheduler[1] = true;
					if (!WaMovePurposeEnum.HOUSEKEEPING.equals(ascMove.getMovePurpose())) {
						count++;
					}
				}
			}

			// Interchange times are built from the block's snapshot time plus the event time in
			// seconds.
			Calendar aCalendar = Calendar.getInstance();
			aCalendar.setTime(model.getSnapshotTime());
			aCalendar.add(Calendar.SECOND, Long.valueOf(inEvent.getEventTime()).intValue());
			for (IAscMove ascMove : model.getMoves()) {
				if (!ascMove.isAssigned() && !ControlAscTimeHorizonEnum.IMMINENT.equals(ascMove.getTimeHorizon())) {//Unassigned non-imminent move, make it imminent, set the time and trigger scheduler
					// Unassigned non-imminent moves get interchange times 60 s apart. With snapshot
					// plus event time T, the first gets T+60 and the second T+120. Once the limit
					// or the AGV condition fails, both flags are set and the rest of that block is
					// skipped.
					if (count < 7 && (WaMovePurposeEnum.HOUSEKEEPING.equals(ascMove.getMovePurpose()) || !SimAscAgvCombinedUtility.getInstance().isAGVinWorldModel(inWorldModel))) {


						// Promotion happens only while count is under 7, and only for housekeeping
						// moves or when the world has no AGV.
						runScheduler[0] = true;
						BasicAscMove basicAscMove = (BasicAscMove) ascMove;
						basicAscMove.setTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);

						// Each promoted move adds 60 s to the same calendar, which gives the
						// staggered interchange times.
						aCalendar.add(Calendar.SECOND, 60);
						Date interchanageTime = aCalendar.getTime();
						basicAscMove.setTransportInterchangeTime(interchanageTime);

						LOGGER.debug("Setting Move " + ascMove.getGkey() + " to Imminent for block " + model.getBlockName());
					} else {
						// Reaching the limit, or a non-housekeeping move while AGVs are present,
						// requests both runs and ends this block's loop.
						runScheduler[0] = true;
						runScheduler[1] = true;
						break;
					}
				}

				// count grows for every move visited, not just promoted ones. With three imminent
				// non-housekeeping moves listed first, count is already 6 when the fourth move is
				// reached; that move is promoted, and the fifth hits the limit.
				count++;
			}

		}
		// An event that already carries a next-run time never queues another follow-up.
		if (inEvent.getAttribute("NEXT_SCHEDULER_RUN_TIME") != null) {
			runScheduler[1] = false;
		}
		return runScheduler;
	}


	/**
	 * Run scheduler and update MoveList Model (this one being only "control entry" to move list)
	 */
	public List<SimulationEvent> runScheduler(@NotNull SimulationEvent inEvent, @NotNull ISimulationWorldModel inWorldModel) {

		List<SimulationEvent> simulationEvents = new ArrayList<SimulationEvent>();

		// When a solve runs, this list replaces the whole stored move list.
		List<CheAssignment> cheAssignments = new ArrayList<CheAssignment>();


		List<ISolveContext> solveContexts = new ArrayList<ISolveContext>();//Create Solve Context list for multiple solve to be sent to server at once

		// snapshotMap must be present and non-empty, because firstEntry() below is dereferenced
		// directly.
		NavigableMap<Serializable, IAscModel> modelMap = (NavigableMap<Serializable, IAscModel>) getModelObject("snapshotMap");

		boolean[] runScheduler = scheduleEvent(modelMap, inEvent, inWorldModel);
		boolean runSchedulerNow = runScheduler[0];
		boolean runSchedulerLater = runScheduler[1];
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.setTime(modelMap.firstEntry().getValue().getSnapshotTime());
		if (runSchedulerLater) {
			// For example, event time 300 queues ASC_RUN_SCHEDULER at 480, and the stored next-run
			// time becomes the first block's snapshot time plus 480 s.
			aCalendar.add(Calendar.SECOND, (int) (inEvent.getEventTime() + 180L));
			simulationEvents.add(new SimulationEvent(inEvent.getEventTime() + 180L, SimEventType.ASC_RUN_SCHEDULER.name()));//call again after 180 seconds
			setModelObject("NEXT_SCHEDULER_RUN_TIME", aCalendar.getTime());
		} else if (inEvent.getAttribute("NEXT_SCHEDULER_RUN_TIME") == null) {
			// Without a follow-up or an incoming next-run time, the next run is pushed two years
			// past the snapshot. If the event carries that attribute, the stored time is left
			// unchanged.
			aCalendar.add(Calendar.YEAR, 2);
			setModelObject("NEXT_SCHEDULER_RUN_TIME", aCalendar.getTime());
		}
		if (runSchedulerNow) {
			for (IAscModel model : modelMap.values()) {
				LOGGER.debug("Refreshing Move List " + model .getBlockName());
				// Each idle worker gets an ASC_FIND_NEXT_DISPATCH event one second after this
				// event.
				for (IAscWorker ascWorker : model.getWorkers()) {
					if (!ascWorker.isBusy()) {
						Map<String, Object> attribute = new HashMap<String, Object>();
						attribute.put("ASCGkey", ascWorker.getGkey());
						simulationEvents.add(new SimulationEvent(inEvent.getEventTime() + 1, SimEventType.ASC_FIND_NEXT_DISPATCH.name(), attribute));
					}
				}
				// The solve context must have been stored by populateInitialMoveList under the
				// interface name plus this block name.
				AscSchedulerSolveContext solveContext = (AscSchedulerSolveContext) getModelObject(ISolveContext.class.getName() + model.getBlockName());
				aCalendar = Calendar.getInstance();
				aCalendar.setTime(model.getSnapshotTime());
				aCalendar.add(Calendar.SECOND, Long.valueOf(inEvent.getEventTime()).intValue());
				// The snapshot date advances by the event time, so the solver sees the current
				// simulated time.
				model.setOptionalProperty("snapshotDate", aCalendar.getTime());
				solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", processModel(model));
				solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");
				// In remote mode the contexts are collected and sent together after the loop. In
				// local mode each block is solved now, and any error is logged, so that block adds
				// no assignments.
				if (SimulationMuleHelper.getInstance().isSolveRemotely()) {
					solveContexts.add(solveContext);
				} else {
					try {
						ISolveStatusEvent statsuEvent = SimulationTestUtils.runScheduler(solveContext);
						// An unsuccessful solve adds nothing for the block.
						if (statsuEvent.isSuccess()) {
							AscSolveCompletionEvent event = (AscSolveCompletionEvent) statsuEvent.getCompletionEvent();
							List<CheAssignment> blockAssignments = SimulationTestUtils.getCheAssignment(model, event);
							cheAssignments.addAll(blockAssignments);
						}
					} catch (Throwable throwable) {
						LOGGER.error(throwable.getMessage(), throwable);
					}
				}
			}
			if (!solveContexts.isEmpty()) {
				LOGGER.debug("Sending solve Context");
				// All blocks are sent in one call, and the results come back keyed by block name.
				Serializable mapKey = SimulationMuleHelper.getInstance().runAscSchedulerBlocks(inEvent.getEventTime(), solveContexts);
				Map<Serializable, ISolveCompletionEvent> solutionEventMap = SimulationMuleHelper.getInstance().getCompletionEvent(mapKey);
				for (IAscModel model : modelMap.values()) {
					AscSolveCompletionEvent event = (AscSolveCompletionEvent) solutionEventMap.get(model.getBlockName());
					List<CheAssignment> blockAssignments = SimulationTestUtils.getCheAssignment(model, event);
					cheAssignments.addAll(blockAssignments);
				}
			}
			// The stored list is replaced even when some blocks failed, so their workers drop out
			// of the move list.
			setModelObject(SimParams.MOVE_LIST_GKEY, cheAssignments);
		}


		return simulationEvents;
	}

	/**
	 * Gives nextImminentJobs the result of copySerializableObject instead of the stored model, and
	 * the solver receives its return value as the optional snapshot property.
	 */
	private IAscModel processModel(IAscModel inModel) {
		IAscModel model = AscSnapshotTestUtils.copySerializableObject(inModel);
		return SimulationTestUtils.nextImminentJobs(model);
	}

	private String _modelId;
	/**
	 * A ConcurrentHashMap created in the constructor; it never holds the caller's map.
	 */
	private Map<Serializable, Object> _modelData;

}
