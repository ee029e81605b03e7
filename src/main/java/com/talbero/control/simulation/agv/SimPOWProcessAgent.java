/*
 * Steps a simulated quay crane through its job-step cycle by turning a POW's current job-step
 * state into the next scheduled SimulationEvent. getNextEvent covers crane-timed steps: it finds
 * the SimPOW named by the event's POWGkey and declines steps that must wait for an AGV. It then
 * builds the dispatch attributes and delays the event by getEventDuration. pushNextEvent is the
 * AGV-side trigger: when an AGV completes a put on a LOAD or a fetch on a DSCH for the POW's
 * active move, and the POW awaits the matching crane step, it schedules that step one time unit
 * later. Both paths read their state from the SimPOW in the world model.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.simulation.combined.SimAscAgvCombinedUtility;
import com.talbero.control.simulation.combined.SimEventType;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimPOWProcessAgent
		extends AbstractSimulationAgent {

	public SimPOWProcessAgent(String inId) {
		super(inId);
	}
	/**
	 * Returns null when the POW is unknown, has no active queue, or its next step is left to
	 * pushNextEvent because it waits on an AGV.
	 */
	@Nullable
	public SimulationEvent getNextEvent(@NotNull ISimulationWorldModel inWorldModel, SimulationEvent inEvent) {
		SimulationEvent event = null;
		Map<Serializable, SimPOW> powModel = (Map<Serializable, SimPOW>)inWorldModel.get("POWsModelAgent");
		final SimPOW simPow = powModel.get((Serializable)inEvent.getAttribute("POWGkey"));
		if (simPow == null) {
			LOGGER.error("Couldn't find POW for job event: " + inEvent);
			return null;
		}

		if (simPow.getActiveQueue() == null) {
			return null;
		}

		String nextEventType = simPow.getJobStepState();
		// AGV-managed steps are not scheduled here; pushNextEvent fires them when the AGV
		// completes its part.
		if(isAGVManagedEvent(simPow, nextEventType, inWorldModel)) {
			LOGGER.info("QC has arrived for container transfer with the active move[ "+ simPow.getActiveMove().getNameKey() + " and is awaiting to reach state: "+ nextEventType);
			return null;
		}
		Map<String, Object> nextDispatch = new HashMap<String, Object>();
		// By default the next event inherits every attribute of the incoming one; the branches
		// below rebuild them for specific steps.
		nextDispatch.putAll(inEvent.getAttributes());
		// For a dispatch, AgvUnit names the active move on the first scheduled event, otherwise
		// the second move in the queue. With one queued move and a single zone queue no dispatch
		// is issued. With one move and several zone queues the event goes out without AgvUnit.
		if (SimEventType.QC_DISPATCH.name().equals(nextEventType)) {
			if (simPow.getActiveQueue() == null) {
				return null;
			} else {
				nextDispatch.clear();
				nextDispatch.put("POWGkey", simPow.getPOWGkey());
				nextDispatch.put("AhtMove", simPow.getActiveMove().getGkey());
				if (inEvent.getEventType().equals(SimEventType.QC_SCHEDULE_FIRST_EVENT.name())) {
					nextDispatch.put("AgvUnit", simPow.getActiveMove().getNameKey()); //for now dispatch AGV for active move
				} else if (simPow.getActiveQueue().getMoveQueue().size() > 1) {
					nextDispatch.put("AgvUnit", simPow.getActiveQueue().getMoveQueue().get(1).getNameKey());
				} else if (simPow.getAgvZone().getAgvZoneQueueMap().size() == 1){
					return null;
				}

			}
		} else if (SimEventType.QC_UNLADEN_CYCLE_COMPLETE.name().equals(nextEventType)) {
			nextDispatch.clear();
			nextDispatch.put("POWGkey", simPow.getPOWGkey());
			nextDispatch.put("AgvUnit", simPow.getActiveMove().getNameKey());
			nextDispatch.put("AhtMove", simPow.getActiveMove().getGkey());
		}

		// The event fires at the current time plus the step duration computed from the POW and the
		// step type.
		long duration = getEventDuration(inEvent.getEventTime(), simPow, nextEventType, inWorldModel, inEvent);
		event = new SimulationEvent(inEvent.getEventTime() + duration, nextEventType, nextDispatch);
		LOGGER.debug("Proceeding to the next event[" + nextEventType + "] for POW[" + simPow.getNameKey() + "] doing the move [" + simPow.getActiveMove().getNameKey() + "] at time: " + inEvent.getEventTime() + " with duration: " + duration);
		return event;
	}

	@Nullable
	public SimulationEvent pushNextEvent(@NotNull ISimulationWorldModel inWorldModel, SimulationEvent inEvent) {


		Serializable agvGkey = (Serializable)inEvent.getAttribute("AgvGkey");
		Serializable unitId = (Serializable)inEvent.getAttribute("AgvUnit");

		IAhtMove move = null;
		// The move is found from the event's AgvUnit through the ASC utility; no unit or no
		// matching move yields null.
		if (unitId != null) {
			move = (IAhtMove) SimAscAgvCombinedUtility.getInstance().findMoveFromUnit(inWorldModel, unitId, IAhtMove.class.getName());
		}
		if (move == null) {
			LOGGER.error("getNextAGVRelatedEvent: could not find agvMove for unitId:" + unitId);
			return null;
		}

		// Here the POW is derived from the move rather than from an event attribute.
		SimPOW pow = SimAscAgvCombinedUtility.getPowForAgvMove(inWorldModel, move);

		IAhtMove activeMove = pow.getActiveMove();
		if (!move.equals(activeMove)) {
			// not the POW's active move, nothing to trigger
			return null;
		}

		String nextEvent = getNextQCEvent(inEvent.getEventType(), move.getMoveKind());
		String expectedEvent = pow.getJobStepState();
		// Fires only when the AGV completion maps to exactly the step the POW expects. For
		// example, AGV_PUT_COMPLETE on a LOAD maps to QC_FETCH_COMPLETE and is scheduled only if
		// getJobStepState() returns that name.
		if (nextEvent!= null && nextEvent.equals(expectedEvent)) {
			Map<String, Object> nextDispatch = new HashMap<String, Object>();
			nextDispatch.put("POWGkey", pow.getPOWGkey());
			nextDispatch.put("AgvUnit", pow.getActiveMove().getNameKey());
			nextDispatch.put("AhtMove", pow.getActiveMove().getGkey());
			LOGGER.debug("AGV arrival is triggering transition["+nextEvent+ "] for POW[" + pow.getPOWGkey()+"] and move[" + unitId + "]");
			long duration = 1;
			SimulationEvent event = new SimulationEvent(inEvent.getEventTime() + duration, nextEvent, nextDispatch);
			LOGGER.debug("Proceeding to the next event[" + nextEvent + "] for POW[" + pow.getNameKey() + "] doing the move [" + unitId + "] at time: " + inEvent.getEventTime() + " with duration: " + duration);
			return event;
		}

		return null;

	}

	/**
	 * Maps an AGV put on a LOAD to the crane's fetch completion, and an AGV fetch on a DSCH to the
	 * crane's put completion. Every other pair gives null.
	 */
	public String getNextQCEvent(String inAgvEventName, IMoveKind inMoveKind) {
		String nextStep = null;
		if (SimEventType.AGV_PUT_COMPLETE.name().equals(inAgvEventName) && "LOAD".equals(inMoveKind.getNameKey())) {
			nextStep = SimEventType.QC_FETCH_COMPLETE.name();
		}

		if (SimEventType.AGV_FETCH_COMPLETE.name().equals(inAgvEventName) && "DSCH".equals(inMoveKind.getNameKey())) {
			nextStep = SimEventType.QC_PUT_COMPLETE.name();
		}
		return nextStep;
	}


	/**
	 * True means the crane step must wait for an AGV. Only QC_FETCH_COMPLETE on a LOAD or
	 * QC_PUT_COMPLETE on a DSCH can qualify. With no AGV assigned these two always wait. With an
	 * AGV they wait unless its first assigned move is this move and its current job step is the
	 * matching AGV completion.
	 */
	boolean isAGVManagedEvent(@NotNull SimPOW inSimPOW, String inEventName, @NotNull ISimulationWorldModel inWorldModel) {
		boolean result = false;
		LOGGER.debug("Checking QC event " + inEventName + " is managed by AGV");
		SimPOW simPow = inSimPOW;
		IAhtMove move = simPow.getActiveMove();
		if (move == null) {
			LOGGER.error("Couldn't find active POW move for POW " + simPow.getNameKey());
			return false;
		}

		IAhtWorker agvWorker = SimAscAgvCombinedUtility.getInstance().findAgvWorkerForAgvMove(inWorldModel, move);
		if (agvWorker == null) {
			// the move may not be associated with an AGV yet
			LOGGER.debug("Couldn't find assigned AGV worker for move[ " + move.getNameKey() + "] - possibly unassigned to an AGV");
			if (SimEventType.QC_FETCH_COMPLETE.name().equals(inEventName) && "LOAD".equals(move.getMoveKind().getNameKey())) {
				// should be agv managed
				return true;
			}

			if (SimEventType.QC_PUT_COMPLETE.name().equals(inEventName) && "DSCH".equals(move.getMoveKind().getNameKey())) {
				// should be agv managed
				return true;
			}

			return false;
		}

		// Converts the AGV worker's job step into a SimEventType by name; valueOf throws
		// IllegalArgumentException if the adapter's name is not a constant.
		SimEventType agvEvent = SimEventType.valueOf(AhtJobStepTypeAdapter.getAdapter(agvWorker.getJobStepType()).getJobStepEventName());

		if (SimEventType.QC_FETCH_COMPLETE.name().equals(inEventName) && "LOAD".equals(move.getMoveKind().getNameKey())) {
			// should be agv managed
			if (!agvWorker.getAssignedMoves().get(0).equals(move) || !SimEventType.AGV_PUT_COMPLETE.equals(agvEvent)) {
				result = true;
			}
		}

		if (SimEventType.QC_PUT_COMPLETE.name().equals(inEventName) && "DSCH".equals(move.getMoveKind().getNameKey())) {
			// should be agv managed
			if (!agvWorker.getAssignedMoves().get(0).equals(move) || !SimEventType.AGV_FETCH_COMPLETE.equals(agvEvent)) {
				result = true;
			}
		}
		LOGGER.debug("Result of checking " + inEventName + " = " + result);
		return result;
	}

	//get the estimated duration for certain event types
	long getEventDuration(long inEventTime, @NotNull SimPOW inSimPOW, String inEventName, @NotNull ISimulationWorldModel inWorldModel, SimulationEvent inLastEvent) {
		// valueOf throws IllegalArgumentException for a name that is not a SimEventType.
		SimEventType event = SimEventType.valueOf(inEventName);
		long pushrate;
		switch (event)
		{
			// Picks the next move as getNextEvent does. The estimated crane time in milliseconds
			// is measured from the snapshot time, minus the current simulation time, giving
			// seconds of at least 1. For example, an estimate 600000 ms after the snapshot at
			// event time 120 gives (600000 − 120000) / 1000 = 480. Without an estimate the delay
			// is 100.
			case QC_DISPATCH:
			{
				IAhtMove nextMove = null;
				if (inLastEvent.getEventType().equals(SimEventType.QC_SCHEDULE_FIRST_EVENT.name())) {
					nextMove = inSimPOW.getActiveMove();
				} else if (inSimPOW.getActiveQueue().getMoveQueue().size() > 1) {
					nextMove = inSimPOW.getActiveQueue().getMoveQueue().get(1);
				}
				if (nextMove != null && nextMove.getEstimatedCraneMoveTime() != null) {
					SimAGVSchedulerSnapshot simSnapshot = (SimAGVSchedulerSnapshot) ((Map) inWorldModel.get("AGVSnapshotModelAgent")).get(SimAGVParams.AGV_SNAPSHOT_GKEY);
					// seconds from now until the estimated crane move time, relative to the snapshot time
					return Math.max(1, (nextMove.getEstimatedCraneMoveTime().getTime() - inEventTime * 1000 - ((AhtProblemSnapshot) simSnapshot.getAgvSnapshot()).getSnapshotTime().getTime()) / 1000);
				}
				return 100;
			}
			// During a move-kind transition the step is immediate. Otherwise it takes half the
			// cycle implied by the push rate minus 10, with integer division. Push rate 30 gives
			// 1800 / 30 − 10 = 50, push rate 200 gives 9 − 10, clamped to 0, and a rate of 0 or
			// less gives 10000.
			case QC_UNLADEN_CYCLE_COMPLETE:
				if (inSimPOW.isInMoveKindTransition()) {
					return 1;
				}
				pushrate = inSimPOW.getActiveQueue().getPushRate();
				if (pushrate > 0) {
					return Math.max(0, (3600 / 2) / pushrate - 10);
				} else {
					return 10000;
				}
			// Same formula as the unladen half with one more unit subtracted, so push rate 30
			// gives 49.
			case QC_LADEN_CYCLE_COMPLETE:
				pushrate = inSimPOW.getActiveQueue().getPushRate();
				if (pushrate > 0) {
					return Math.max(0, (3600 / 2) / pushrate - 10 - 1);
				} else {
					return 10000;
				}

			// Crane fetch and put completions take a fixed 10.
			case QC_FETCH_COMPLETE:
				return 10;

			case QC_PUT_COMPLETE:
				return 10;


			// Any other step follows after 1.
			default:
				return 1;
		}

	}

	private static final Logger LOGGER = Logger.getLogger(SimPOWProcessAgent.class);

}
