/*
 * Decides, for one ASC identified by its gkey, which move to dispatch next and when, reading the
 * world-model data kept by the move-list, work-instruction and inventory agents. findNextDispatch
 * returns a string-keyed map. On success it names the work instruction, unit, ASC and dispatch
 * time in seconds after the snapshot. Otherwise it gives a retry time just after the next
 * scheduler run, or, once that run lies more than a year past the snapshot, a result with no time
 * at all. The move-list data must hold NEXT_SCHEDULER_RUN_TIME and snapshotDate as Dates, plus
 * NumberOfASCs as a Long when the retry path is taken.
 */
package com.talbero.control.simulation.asc;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.simulation.combined.SimAscAgvCombinedUtility;
import com.talbero.control.simulation.combined.SimEventType;
import com.talbero.control.simulation.combined.SimUnit;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SimScheduleProcessAgent extends AbstractSimulationAgent {

    /**
     * Seconds in a 365-day year, 31,536,000, which fits an int; it caps how far past the snapshot
     * a retry may be scheduled.
     */
    private static final int ONE_YEAR = 60 * 60 * 24 * 365;

    public SimScheduleProcessAgent(String inId) {
        super(inId);
    }

    /**
     * Only the first CHE assignment whose CHE gkey equals inGkey and whose unit list is non-empty
     * is examined, and only its first unit assignment. The loop stops there whether or not that
     * move is dispatched.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> findNextDispatch(long inEventTime, Serializable inGkey, @NotNull ISimulationWorldModel inWorldModel) {
        LOGGER.debug("Fetching next dispatch for " + inGkey);
        long result = 0;
        Map<String, Object> nextDispatch = new HashMap<String, Object>();

        //get the MoveList from Model
        Map<Serializable, Object> simMoveListMap = (Map<Serializable, Object>) inWorldModel.get("MoveListModelAgent");
        Date schedulerNextRunTime = (Date) simMoveListMap.get("NEXT_SCHEDULER_RUN_TIME");
        Date originalSnapshotTime = (Date) simMoveListMap.get("snapshotDate");
        List<CheAssignment> cheAssignments = (List<CheAssignment>) simMoveListMap.get(SimParams.MOVE_LIST_GKEY);
        CheUnitAssignment cheUnitAssignment = null;

        if (cheAssignments != null) {
            for (CheAssignment cheAssignment : cheAssignments) {
                // Empty lists are skipped before the gkey check, so an ASC whose only assignment
                // is empty falls through to the retry path.
                if (cheAssignment.getCheUnitAssignmentList().isEmpty()) {
                    LOGGER.debug("che unit assigment is empty " + cheAssignment.getCheGKey());
                    continue;
                }
                if (!inGkey.equals(cheAssignment.getCheGKey())) {
                    continue;
                }
                cheUnitAssignment = cheAssignment.getCheUnitAssignmentList().get(0);
                Serializable moveGkey = cheUnitAssignment.getUyvGkey();
                Map<Serializable, Object> wiModelRaw = (Map<Serializable, Object>) inWorldModel.get("WIsModelAgent");
                Object objWI = wiModelRaw.get(moveGkey);

                if (objWI instanceof SimWorkInstruction) {
                    SimWorkInstruction simWI = (SimWorkInstruction) objWI;
                    IAscMove ascMove = simWI.getAscMove();
                    String unitId = ascMove.getUnit().getUnitId();
                    // The AGV side is found through the unit id: first the AGV move for the same
                    // unit, then the AGV worker holding that move. Either may be null, which
                    // blocks dispatch.
                    IAhtMove agvMove = (IAhtMove) SimAscAgvCombinedUtility.getInstance().findMoveFromUnit(inWorldModel, unitId, IAhtMove.class.getName());
                    IAhtWorker agvWorker = null;
                    if (agvMove != null) {
                        agvWorker = SimAscAgvCombinedUtility.getInstance().findAgvWorkerForAgvMove(inWorldModel, agvMove);
                    }

                    Date moveStartTime = ascMove.getStartTime();

                    /*
                    Dispatch only a move that is not in progress, starts before the next scheduler run and
                    whose AGV is busy with it as its first assigned move.
                    For a transfer-in the dispatch is deferred while the AGV is finding its next dispatch,
                    has completed unladen travel or has completed its fetch.
                    */

                    if (!ascMove.isMoveInProgress() && moveStartTime != null && moveStartTime.before(schedulerNextRunTime) && agvWorker != null && agvWorker.isBusy() && agvWorker.getAssignedMoves().get(0).equals(agvMove)) {
                        // A transfer-in is held back while the AGV's current step is
                        // find-next-dispatch, unladen-travel-complete or fetch-complete. The break
                        // leaves result at 0, so the caller gets a retry time instead.
                        if (WaMovePurposeEnum.TRANSFER_IN.equals(ascMove.getMovePurpose())) {
                            String currentAgvStep = AhtJobStepTypeAdapter.getAdapter(agvWorker.getJobStepType()).getJobStepEventName();
                            if (currentAgvStep.equals(SimEventType.AGV_FIND_NEXT_DISPATCH.name()) || currentAgvStep.equals(SimEventType.AGV_UNLADEN_TRAVEL_COMPLETE.name()) || currentAgvStep.equals(SimEventType.AGV_FETCH_COMPLETE.name())) {
                                LOGGER.debug("Cannot dispatch " + inGkey + " to unit " + unitId + " because " + agvWorker.getGkey() + " is at " + currentAgvStep);
                                break;
                            }
                        }
                        // DispatchTime is in seconds after the snapshot and is never earlier than
                        // one second after the event. For example, with the move start 300 s after
                        // the snapshot, an event at 120 gives 300 and an event at 400 gives 401.
                        result = 1;
                        //dispatch at least one second after the event time
                        nextDispatch.put("DispatchTime", Math.max(inEventTime + 1, (moveStartTime.getTime() - originalSnapshotTime.getTime()) / 1000));
                        nextDispatch.put("DispatchWI", cheUnitAssignment.getUyvGkey());
                        nextDispatch.put("DispatchUnitId", ascMove.getUnit().getUnitId());
                        nextDispatch.put("Result", "DISPATCH_FOUND");
                        nextDispatch.put("ASCGkey", inGkey);
                        LOGGER.debug("move " + cheUnitAssignment.getUyvGkey() + " dispatched to che " + inGkey);
                    }
                }
                // This break is reached for a matching CHE even when nothing was dispatched, so
                // later assignments for the same gkey are never examined.
                break;
            }
            // Null here means no non-empty assignment matched inGkey. It only logs; the retry path
            // below still runs.
            if (cheUnitAssignment == null) {
                LOGGER.debug("no dispatch found for " + inGkey);
            }

        }
        if (result == 0) {
            /*
                No dispatch found: retry one second after the next scheduler run,
                unless that run is more than a year after the snapshot.
            */
            if ((schedulerNextRunTime.getTime() - originalSnapshotTime.getTime()) / 1000 <= ONE_YEAR) {
                // For example, a next run 600 s after the snapshot gives DispatchTime 601. With
                // NumberOfASCs of 1 the result names both ASCs, otherwise only this one.
                nextDispatch.put("DispatchWI", -1);
                nextDispatch.put("DispatchUnitId", "Not_Dispatched");
                nextDispatch.put("ASCGkey", inGkey);
                nextDispatch.put("DispatchTime", (schedulerNextRunTime.getTime() - originalSnapshotTime.getTime()) / 1000 + 1);
                long nbrOfAsc = (Long) simMoveListMap.get("NumberOfASCs");

                if (nbrOfAsc == 1) {
                    nextDispatch.put("Result", "NO_WI_FOUND_FOR_BOTH_ASCS");
                } else {
                    nextDispatch.put("Result", "NO_WI_FOUND_FOR_THIS_ASC");
                }
                return nextDispatch;
            } else {
                // Past the one-year limit the result becomes -1, which returns a map with no
                // DispatchTime.
                result = -1;
            }
        }

        if (result == -1) {
            nextDispatch.put("DispatchWI", -1);
            nextDispatch.put("DispatchUnitId", "Not_Dispatched");
            nextDispatch.put("ASCGkey", inGkey);
            nextDispatch.put("Result", "NO_WI_FOUND_FOR_BOTH_ASCS");
            return nextDispatch;
        }

        // Only reached with result 1, so DispatchWI holds the move gkey rather than -1. The unit
        // id set earlier is replaced by the inventory unit's id when both the instruction and the
        // unit are found in the world model.
        Serializable dispatchWI = (Serializable) nextDispatch.get("DispatchWI");
        if (!dispatchWI.equals(-1)) {
            Object wiModelDataRaw = inWorldModel.get("WIsModelAgent");
            Object unitsDataRaw = inWorldModel.get("InventoryModelAgent");
            if (wiModelDataRaw instanceof Map && unitsDataRaw instanceof Map) {
                Map<Serializable, Object> wiModelData = (Map<Serializable, Object>) wiModelDataRaw;
                Map<Serializable, Object> unitsData = (Map<Serializable, Object>) unitsDataRaw;
                if (wiModelData.get(dispatchWI) instanceof SimWorkInstruction) {
                    SimWorkInstruction simWI = (SimWorkInstruction) wiModelData.get(dispatchWI);
                    Serializable unitId = simWI.getUnitId();
                    if (unitsData.get(unitId) instanceof SimUnit) {
                        SimUnit unit = (SimUnit) unitsData.get(unitId);
                        String strUnitId = unit.getUnitId();
                        nextDispatch.put("DispatchUnitId", strUnitId);
                    }
                }
            }
        }
        return nextDispatch;
    }

    private static final Logger LOGGER = Logger.getLogger(SimScheduleProcessAgent.class);
}
