package com.talbero.control.business.agv;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.optimization.agv.model.AgvJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAgvFinder;
import com.talbero.control.portal.optimization.agv.model.IAgvModel;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the AGV workers of one pool and attaches to each the registered moves of its incomplete
 * work assignments. It also answers worker and move lookups by key. The maps are never cleared, so
 * entries from an earlier call stay when an instance is reused.
 */
public class AgvWorkerProvider implements IAgvWorkerProvider, IAgvFinder {

    public AgvWorkerProvider() {
        _registeredMoves = new HashMap<Serializable, IAgvMove>();
        _registeredWorkers = new HashMap<Serializable, IAgvWorker>();
    }

    @Override
    public Collection<IAgvWorker> provideAgvWorkers(@NotNull IAgvModel inAgvModel) throws BizViolation {
        // Must be set before initWorkers, which lists the CHEs of this pool.
        _agvPoolKey = inAgvModel.getAgvPoolKey();
        initWorkers(); //Initialize the AGV Workers
        // Only AgvMove instances are registered; any other move type is never found by key or
        // attached to a worker.
        for (IAgvMove move : inAgvModel.getMoves().getCollection()) { //register the moves
            if (move instanceof AgvMove) {
                _registeredMoves.put(move.getGkey(), move);
            }
        }

        // Runs after the moves are registered because the attaching steps look moves up by gkey.
        addMovesToWorkers(); //Register the moves with the relevant AGV worker

        // Workers found in limbo were already removed from the map by addMovesToWorkers.
        Collection<IAgvWorker> result = new ArrayList<IAgvWorker>();
        result.addAll(_registeredWorkers.values());
        return result;
    }

    /**
     * Read-only view backed by the map, so it reflects later additions and removals.
     */
    public Collection<IAgvWorker> getRegisteredWorkers() {
        return Collections.unmodifiableCollection(_registeredWorkers.values());
    }

    private void initWorkers() throws BizViolation {
        List<Che> ches = getAgvSchedulerDbHelper().listChes(_agvPoolKey, CheKindEnum.AGV);
        for (Che agv : ches) {
            IAgvWorker worker =  AgvModelHelper.createAgvWorker(agv);
            _registeredWorkers.put(worker.getGkey(), worker);
        }
    }

    /**
     * Does nothing for a worker already IDLE. Otherwise it sets IDLE and starts at the end time of
     * the last job step projection, or now if there is none.
     */
    private void resetWorker(IAgvWorker inWorker, WorkAssignment inWorkAssignment) {
        //Reset the AGV worker that will execute this work assignment

        if (!"IDLE".equals(inWorker.getJobStepType().getNameKey())) {
            inWorker.setJobStepType(AgvJobStepType.IDLE);
            // Queried with the step type just set, so IDLE.
            List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(inWorkAssignment.getWorkassignmentGkey(), inWorker.getJobStepType().getEnum());
            if (!jsps.isEmpty()) {
                inWorker.setStartTime(jsps.get(jsps.size()-1).getEndTime());
            } else {
                inWorker.setStartTime(new Date());
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Reset the AGV worker[" + inWorker.getNameKey() + "] to be: " + inWorker);
            }
        }
    }

    /**
     * An ITV delivery assignment takes precedence. Otherwise the loop has no break, so the last
     * matching dispatched WI supplies the assignment. Returns null when neither matches.
     */
    @Nullable
    private WorkAssignment findActiveWorkAssignment(IAgvWorker inWorker) throws BizViolation {

        Che che = (Che) getHibernateAPI().get(Che.class, inWorker.getGkey());

         WorkAssignment wa = null;

        //See if there is an ITV delivery job
        wa = getControlFinder().findFirstPendingWorkAssignmentForChe(che, WaMovePurposeEnum.ITV_DELIVER);

        if (wa == null) {
            //Only try and find a work instruction if we did not find a job.
            List<WorkInstruction> dispatchedWis = findActiveWorkInstruction(inWorker);

            //See if there is an active work instruction
            for (WorkInstruction wi : dispatchedWis) {
                // WIs without a registered move are ignored.
                IAgvMove move = _registeredMoves.get(wi.getWiGkey());
                if (move != null && wi.getWiEcStateItvDispatch() &&
                        wi.getWiItvWorkAssignment() != null) {
                    wa = wi.getWiItvWorkAssignment();
                }
            }
        }
        return wa;
    }

    private List<WorkInstruction> findActiveWorkInstruction(IAgvWorker inWorker) {
        Che che = (Che) getHibernateAPI().get(Che.class, inWorker.getGkey());

        return getControlFinder().findWisDispatchedToItvOrChe(che,
                Arrays.asList(WiMoveStageEnum.PLANNED,
                        WiMoveStageEnum.CARRY_READY,
                        WiMoveStageEnum.CARRY_UNDERWAY,
                        WiMoveStageEnum.FETCH_UNDERWAY));
    }

    /**
     * A null assignment is ignored. If the assignment's CHE has no registered worker, it is only
     * logged.
     */
    private void addPendingMoveToWorker(WorkAssignment inWorkAssignment) throws BizViolation {
        if (inWorkAssignment == null) return;

        Che che = inWorkAssignment.getWorkassignmentChe();
        IAgvWorker worker = _registeredWorkers.get(che.getPrimaryKey());

        if (worker != null) {
            Serializable jobGKey = inWorkAssignment.getPrimaryKey();

            List<WorkInstruction> workInstructions = getControlFinder().
                    findWorkInstructionsForWorkAssignment(inWorkAssignment);

            for (WorkInstruction wi : workInstructions) {
                //Add any moves from work instructions
                IAgvMove move = _registeredMoves.get(wi.getWiGkey());
                // Skips WIs with no registered move and moves the worker already holds, so no move
                // is assigned twice.
                if ( ! (move == null || worker.getAssignedMoves().contains(move)) ) {
                    WorkInstruction twin = getControlFinder().findScheduledTwinCarryCompanion(wi);
                    // Twins are paired only when the assignment has exactly one WI. The lower ITV
                    // dispatch order goes first; if either order is null, the WI's own move goes
                    // first.
                    if (twin != null && workInstructions.size() == 1) {
                        IAgvMove twinMove = _registeredMoves.get(twin.getWiGkey());
                        if (twinMove != null) {
                            if (wi.getWiItvDispatchOrder() != null
                                    && twin.getWiItvDispatchOrder() != null
                                    && wi.getWiItvDispatchOrder() > twin.getWiItvDispatchOrder()) {
                                //The twin is dispatched first, so add it first
                                worker.addNextAssignedMove(twinMove);
                                worker.addNextAssignedMove(move);
                            } else {
                                //Add the original move from the WI
                                worker.addNextAssignedMove(move);
                                //then add the twin move
                                worker.addNextAssignedMove(twinMove);
                            }

                            move.setJobGKey(jobGKey);
                            twinMove.setJobGKey(jobGKey);
                            // With a single WI this ends the loop; the code below runs only when
                            // there is no registered twin.
                            break;
                        }
                    }

                    move.setJobGKey(jobGKey);
                    worker.addNextAssignedMove(move);
                }
            }

            // Example: one WI and one assigned move gives 1 <= 1, so the worker is reset. A twin
            // pair gives 2 > 1, so it is not.
            if (worker.getAssignedMoves().size() <= workInstructions.size()) {
                // If the worker does not have a job step assignment in place for this job,
                // we need to reset the worker.
                resetWorker(worker, inWorkAssignment);
            }

            //See if the DI we are processing is in this work assignment:
            DriveInstruction driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(inWorkAssignment);
            if( driveInstruction != null) {
                // Drive instruction moves are registered under the drive instruction's primary
                // key.
                IAgvMove move = _registeredMoves.get(driveInstruction.getPrimaryKey());
                if (move != null) {
                    move.setJobGKey(jobGKey);
                    worker.addNextAssignedMove(move);
                    // Reset only when the drive instruction move is the worker's only assigned
                    // move.
                    if (worker.getAssignedMoves().size() == 1) {
                        // If the worker does not have a job step assignment in place for this job,
                        // we need to reset the worker.
                        resetWorker(worker, inWorkAssignment);
                    }
                    //If we included the driveInstruction then we should leave the WA alone.
                    return;
                }
            }
        } else {
            LOGGER.warn("Could not find the AGV worker[" + che.getCheShortName() + "]: ignoring the WA[" + inWorkAssignment.describeWa());
        }
    }

    private void addMovesToWorkers() throws BizViolation {
        Serializable[] cheKeys = new Serializable[_registeredWorkers.size()];
        cheKeys = _registeredWorkers.keySet().toArray(cheKeys);
        Collection<IAgvWorker> workersInLimbo = new ArrayList<IAgvWorker>();
        List<WorkAssignment> pendingDispatchWAs = new ArrayList<WorkAssignment>();
        List<WorkAssignment> activeWAs = new ArrayList<WorkAssignment>();
        List<WorkAssignment> pendingWAs = new ArrayList<WorkAssignment>();

        List<WorkAssignment> relevantWas = getAgvSchedulerDbHelper().findIncompleteWorkAssignments(cheKeys);

        // Sorts assignments into active, pending rejection and pending dispatch. The order is
        // active first, then transient workers, then pending rejection, then pending dispatch.
        for (WorkAssignment wa : relevantWas) {
            //break up the WAs so on the 2nd pass we can get the real work to evaluate.
            if (WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum())) {
                pendingDispatchWAs.add(wa);
            } else if (WaStatusEnum.PENDING_REJECTION.equals(wa.getWorkassignmentStatusEnum())) {
                //these are processed after the active ones
                pendingWAs.add(wa);
            } else {
                activeWAs.add(wa);
            }
        }

        //Put the pending dispatch WAs at the end so they are handled last.
        pendingWAs.addAll(pendingDispatchWAs);

        // Add the processed work assignments to the worker.
        //First add all the WAs that need to be done to clear the AGV to do other jobs
        for (WorkAssignment wa : activeWAs) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found " + wa.describeWa());
            }
            // A failed active assignment puts the worker in limbo, and the later passes skip it.
            if (!AgvModelHelper.processWorkerAssignment(wa,this)) {
                 IAgvWorker worker = _registeredWorkers.get(wa.getWorkassignmentChe().getPrimaryKey());
                LOGGER.warn("Discovered AGV worker in limbo: " + worker);
                workersInLimbo.add(worker);
            }
        }

        //Then add the AGVs that are in a transient state
        for (IAgvWorker worker : _registeredWorkers.values()) {
            // Every worker not already in limbo gets the transient-state check.
            if (!workersInLimbo.contains(worker) && !AgvModelHelper.processWorkerIfInTransientState(worker.getGkey(), this)) {
                LOGGER.warn("Discovered AGV worker in limbo: " + worker);
                workersInLimbo.add(worker);
            }
        }

        // Now finally add the jobs that we have not yet started, but have work to do.
        for (WorkAssignment wa : pendingWAs) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found " + wa.describeWa());
            }
            IAgvWorker worker = _registeredWorkers.get(wa.getWorkassignmentChe().getPrimaryKey());
            // The limbo check runs first, so processWorkerAssignment is never called for a worker
            // already in limbo.
            if (!workersInLimbo.contains(worker) && !AgvModelHelper.processWorkerAssignment(wa, this)) {
                LOGGER.warn("Discovered AGV worker in limbo: " + worker);
                workersInLimbo.add(worker);
            }
        }

        // The workers in limbo should not be processed.
        for (IAgvWorker worker : workersInLimbo) {
            // Removed only after all passes. Removing while iterating over the map's values would
            // throw ConcurrentModificationException.
            _registeredWorkers.remove(worker.getGkey());
        }
    }

    /**
     * The bean is looked up on every call; nothing is cached here.
     */
    private static IControlFinder getControlFinder() {
        return (IControlFinder)Roastery.getBean("controlFinder");
    }

    private static IAgvSchedulerDbHelper getAgvSchedulerDbHelper(){
        return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
    }

    private static HibernateApi getHibernateAPI() {
        return HibernateApi.getInstance();
    }

    @Override
    @Nullable
    public IAgvWorker findWorker(@NotNull Serializable inWorkerKey) {
        // Null for an unknown key or for a worker removed as being in limbo.
        return _registeredWorkers.get(inWorkerKey);
    }

    @Override
    @Nullable
    public IAgvMove findMove(@NotNull Serializable inMoveKey) {
        return _registeredMoves.get(inMoveKey);
    }

    private Map<Serializable, IAgvMove> _registeredMoves;
    private Map<Serializable, IAgvWorker> _registeredWorkers;
    private Serializable _agvPoolKey;

    private static final Logger LOGGER = Logger.getLogger(AgvWorkerProvider.class);

}
