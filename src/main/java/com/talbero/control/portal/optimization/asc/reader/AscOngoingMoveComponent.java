/*
 * Turns the work that each online ASC worker is already doing at snapshot time into an accepted
 * candidate move, and sets every online worker's starting time, job step state and waypoint for
 * scheduling. beforeProcess caches the workers, block cache data, candidate collection, snapshot
 * time and waypoint factory from the context; doRun then walks the workers. For a worker whose CHE
 * has a current work assignment with an active, in-block work instruction, a candidate is created,
 * tied to a reused or new AscMove entity, given a finish time, filled in, saved and accepted, and
 * the worker is set to start where and when that move ends. State passes between these steps
 * through the candidate's optional property bag, so the call order in doRun must be kept.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.ControlUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.BasicCandidateMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscBinModelWaypointFactory;
import com.talbero.control.portal.optimization.asc.util.IAscBlockCache;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class AscOngoingMoveComponent extends AbstractAscModelReaderComponent {

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        _registeredWorkers = inContext.getModel().getWorkers();
        IAscBlockCache blockCache = (IAscBlockCache) inContext.getOptionalProperty("ASC_BLOCK_CACHE");
        // The main stowage block's gkey is used both to look up existing ASC moves and as the
        // block stamped on each ongoing move, so lookup and save stay consistent.
        _mainStowageBlock = blockCache.getMainStowageBlock();
        _ascBlocks = blockCache.getAllBlocks();
        _yard = blockCache.getYard();
        _candidateMoves = inContext.getCandidateMoves();
        _snapshotTime = inContext.getModel().getSnapshotTime();
        _waypointFactory = (AscBinModelWaypointFactory) inContext.getOptionalProperty("WAYPOINT_FACTORY");
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // Offline workers are skipped entirely: they get no ongoing move and their start time,
        // state and waypoint are left untouched.
        for (IAscWorker worker : _registeredWorkers) {
            if (!ControlUtils.getOnlineCheStatusEnums().contains(worker.getCheStatusEnum())) {
                continue;
            }

            Che che = (Che) HibernateApi.getInstance().get(Che.class, worker.getGkey());
            assertNotNull("cannot locate che for worker: " + worker, che);

            // Returns null when the CHE has no current work assignment, no active work
            // instruction, or one whose origin or destination lies outside every ASC block.
            ICandidateMove ongoingMove = createCandidateForOngoingMove(che);
            if (ongoingMove != null) {
                // The entity must be attached first, the finish time stored next, and only then
                // are the fields filled, because updateAscMoveFieldsForOngoingMove and
                // setupWorkerWithOngoingMove read the finish time from the property bag.
                findOrCreateOngoingAscMove(ongoingMove);
                findOngoingMoveFinishTime(ongoingMove);
                updateAscMoveFieldsForOngoingMove(ongoingMove);
                acceptCandidateMove(ongoingMove);
                // Marking the move ongoing exempts it from the same-stack blocking rule applied
                // when accepted moves are validated.
                ongoingMove.setOngoingMove();
                setupWorkerWithOngoingMove(worker, ongoingMove);
            } else {
                setupWorkerWithoutOngoingMove(worker);
            }
        }
    }


    /**
     * Figures out the ongoing-move's finish time - this information is saved in the move candidate optional
     * properties bag, and used to set information on the worker and move objects in other methods.
     */
    protected void findOngoingMoveFinishTime(ICandidateMove inMove) {
        // try to extract from job-step-projection
        Date moveFinishTime = findEstimatedMoveFinishTimeFromProjections(inMove);

        // sanity check! if the finish time is missing or before snapshot-time, reset to default
        if (moveFinishTime == null || moveFinishTime.before(_snapshotTime)) {
            // Example: if the last projection ends before the snapshot time, or no projection
            // exists, the finish time becomes AscSchedulerUtils.getAbsoluteTime(10, snapshot
            // time), so the stored value is never null and never before the snapshot.
            moveFinishTime = getDefaultFinishTimeForUnknownCases();
            LOGGER.warn("estimated move finish time was invalid, using default instead: " + moveFinishTime);
        }
        inMove.setOptionalProperty(ONGOING_MOVE_FINISH_TIME, moveFinishTime);
    }

    /**
     * The worker becomes available for new work only at the ongoing move's finish time and from
     * its end waypoint; requires the finish time and CHE properties to be set on the move.
     */
    protected void setupWorkerWithOngoingMove(IAscWorker inWorker, ICandidateMove inMove) {
        // set finish time as end-time for worker's ongoing move
        Date moveFinishTime = (Date) inMove.getOptionalProperty(ONGOING_MOVE_FINISH_TIME);
        LOGGER.debug("setting worker start time [" + inWorker.getNameKey() + "][start time=" + moveFinishTime + "]");
        inWorker.getMutator().setStartTime(moveFinishTime);

        // update job-step-state based on CHE job step state
        Che che = (Che) inMove.getOptionalProperty(ONGOING_MOVE_CHE);
        CheJobStepStateEnum jobStepState = che.getCheJobStepStateEnum();
        // A CHE reported IDLE while it has an ongoing move is treated as EMPTYTOROW, so the worker
        // is not presented to scheduling as idle.
        if (CheJobStepStateEnum.IDLE.equals(jobStepState)) {
            jobStepState = CheJobStepStateEnum.EMPTYTOROW;
        }
        inWorker.getMutator().setJobStepStateEnum(jobStepState);

        // set the worker's next step's starting point as ongoing-move's end point
        inWorker.getMutator().setStartWaypoint(inMove.getEndWaypoint());
    }

    /**
     * A worker without ongoing work is free immediately: it starts at the snapshot time, idle,
     * from its last known waypoint.
     */
    protected void setupWorkerWithoutOngoingMove(IAscWorker inWorker) {
        // if no candidate move for ongoing work, then just steal data from worker but make it ready to take a new job
        inWorker.getMutator().setStartTime(_snapshotTime);
        inWorker.getMutator().setJobStepStateEnum(CheJobStepStateEnum.IDLE);
        inWorker.getMutator().setStartWaypoint(inWorker.getLastKnownWaypoint());
    }


    /**
     * Ongoing moves are automatically included in the schedule, mark that state on the move object and persist to DB.
     */
    protected void acceptCandidateMove(ICandidateMove inMove) {
        // Waypoints are refreshed before the entity is saved and before the move is accepted, so a
        // new AscMove entity is first persisted here.
        inMove.updateWaypoints();
        HibernateApi.getInstance().save(inMove.getAscMoveEntity());
        inMove.setStateAccepted("ongoing moves are automatically accepted");
    }


    /**
     * Reads the work assignment and CHE stored by createCandidateForOngoingMove and the finish
     * time stored by findOngoingMoveFinishTime. Block, work instruction, horizon, positions,
     * purpose, transfer type and crane are overwritten on every run, while start and end times are
     * set only when still null, so a reused move keeps the times it already had.
     */
    protected void updateAscMoveFieldsForOngoingMove(ICandidateMove inMove) {
        WorkInstruction wi = inMove.getWorkInstruction();
        WorkAssignment ongoingWa = (WorkAssignment) inMove.getOptionalProperty(ONGOING_MOVE_WORK_ASSIGNMENT);

        AscMove ascMove = inMove.getAscMoveEntity();

        ascMove.setAscmoveYard(_yard);
        ascMove.setAscmoveBlockGkey(_mainStowageBlock.getAbnGkey());
        ascMove.setAscmoveWorkInstructionGkey(wi.getWiGkey());
        ascMove.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);

        LocPosition fromPosition = inMove.getWiFromPositionCached();
        ascMove.setAscmoveOriginYardStackGkey(fromPosition.getPosBin().getAbnGkey());
        ascMove.setAscmoveOriginTier(fromPosition.getPosTier());

        LocPosition toPosition = inMove.getWiToPositionCached();
        ascMove.setAscmoveDestYardStackGkey(toPosition.getPosBin().getAbnGkey());
        ascMove.setAscmoveDestTier(toPosition.getPosTier());

        WaMovePurposeEnum movePurpose = ongoingWa.getWorkassignmentMovePurposeEnum();
        ascMove.setAscmovePurpose(movePurpose);

        ControlHorizTransferTypeEnum transferType = calculateTransferType(fromPosition, toPosition, movePurpose, null);
        ascMove.setAscmoveTransferType(transferType);
        // The interchange time is set to the snapshot time only when the computed transfer type is
        // something other than NO_TRANSFER.
        if (!ControlHorizTransferTypeEnum.NO_TRANSFER.equals(transferType)) {
            ascMove.setAscmoveInterchangeTime(_snapshotTime);
        }

        Che che = (Che) inMove.getOptionalProperty(ONGOING_MOVE_CHE);
        ascMove.setAssignedCrane(che.getCheGkey(), 1L);

        ascMove.setAscmoveWorkAssignmentGkey(ongoingWa.getWorkassignmentGkey());

        if (ascMove.getAscmoveStartTime() == null) {
            ascMove.setAscmoveStartTime(new Date(_snapshotTime.getTime()));
        }

        if (ascMove.getAscmoveEndTime() == null) {
            Date finishTime = (Date) inMove.getOptionalProperty(ONGOING_MOVE_FINISH_TIME);
            ascMove.setAscmoveEndTime(finishTime);
        }
    }

    /**
     * Only the fully valid path adds a candidate to the shared collection; it starts as INCLUDED
     * and becomes accepted later in doRun. The work instruction, work assignment and CHE are
     * stored as optional properties for the later steps.
     */
    @Nullable
    protected ICandidateMove createCandidateForOngoingMove(Che inChe) {
        WorkAssignment ascWa = AscSchedulerUtils.findCurrentWorkAssignmentForChe(inChe);
        if (ascWa != null) {
            LOGGER.debug("Che " + inChe.getCheShortName() + " current WA has status " + ascWa.getWorkassignmentStatusEnum());
            IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
            WorkInstruction workInstruction = controlManager.findActiveWorkInstructionForWorkAssignment(ascWa);
            if (workInstruction == null) {
                LOGGER.warn("failed to find work instruction attached to " + ascWa + ", che " + inChe.getCheShortName() + " will not have ongoing move");
                return null;
            } else if (!isValidOngoingWorkInstruction(workInstruction)) {
                LOGGER.error("work instruction for ongoing move failed validity checks: " + workInstruction);
                return null;
            } else {
                LOGGER.debug("located current work assignment for che: " + inChe + ", " + ascWa);
                BasicCandidateMove candidateMove = new BasicCandidateMove(workInstruction, "ongoing move", CandidateMoveState.INCLUDED);
                _candidateMoves.addCandidateMove(candidateMove);
                candidateMove.setOptionalProperty(ONGOING_MOVE_WORK_INSTRUCTION, workInstruction);
                candidateMove.setOptionalProperty(ONGOING_MOVE_WORK_ASSIGNMENT, ascWa);
                candidateMove.setOptionalProperty(ONGOING_MOVE_CHE, inChe);
                candidateMove.setOptionalProperty("ONGOING_MOVE_CHE_GKEY", inChe.getCheGkey());
                return candidateMove;
            }
        }

        LOGGER.debug("no current work assignment found for che: " + inChe);
        return null;
    }

    /**
     * Both ends of the work instruction must fall within one of the ASC blocks; the destination is
     * checked first, and the first failing end is logged and rejects the instruction.
     */
    protected boolean isValidOngoingWorkInstruction(WorkInstruction inWi) {
        // check destination is within block
        boolean isWiDestinationInBlock = AscSchedulerUtils.isPositionInBlock(inWi.getWiToPosition(), _ascBlocks);
        if (!isWiDestinationInBlock) {
            LOGGER.warn("filtering out ongoing work instruction because destination is not in block: " + inWi);
            return false;
        }
        boolean isWiOriginInBlock = AscSchedulerUtils.isPositionInBlock(inWi.getWiFromPosition(), _ascBlocks);
        if (!isWiOriginInBlock) {
            LOGGER.warn("filtering out ongoing work instruction because origin is not in block: " + inWi);
            return false;
        }
        return true;
    }


    /**
     * Looks up AscMove entities matching both the main stowage block gkey and the work instruction
     * gkey. When several match, the first returned is reused and a warning is logged; when none
     * match, a new unsaved AscMove is attached and later saved by acceptCandidateMove.
     */
    protected void findOrCreateOngoingAscMove(ICandidateMove inOngoingMove) {
        WorkInstruction wi = inOngoingMove.getWorkInstruction();

        // reuse an existing ASC move for this work instruction, otherwise create a new one
        DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _mainStowageBlock.getAbnGkey()));
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, wi.getWiGkey()));
        List<AscMove> moves = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        AscMove ascMoveEntity;
        if (!moves.isEmpty()) {
            ascMoveEntity = moves.get(0);
            if (moves.size() > 1) {
                LOGGER.warn("multiple asc moves found matching work instruction: " + wi);
            }
        } else {
            ascMoveEntity = new AscMove();
        }
        inOngoingMove.setAscMoveEntity(ascMoveEntity);
    }

    /**
     * Fallback finish time computed from the snapshot time; used whenever no valid projected
     * finish time exists.
     */
    protected Date getDefaultFinishTimeForUnknownCases() {
        return AscSchedulerUtils.getAbsoluteTime(10, _snapshotTime);
    }

    /**
     * Uses the end time of the last projection in the list returned for the ongoing work
     * assignment; for example, with three projected job steps the third step's end time is the
     * move's finish time. Returns null when no projections exist or that last end time is null.
     */
    @Nullable
    protected Date findEstimatedMoveFinishTimeFromProjections(ICandidateMove inMove) {
        Date moveFinishTime;
        WorkAssignment wa = (WorkAssignment) inMove.getOptionalProperty(ONGOING_MOVE_WORK_ASSIGNMENT);
        List<JobStepProjection> projections = JobStepProjection.findAllProjections(wa.getWorkassignmentGkey());
        if (projections != null && !projections.isEmpty()) {
            JobStepProjection lastStep = projections.get(projections.size() - 1);
            moveFinishTime = lastStep.getEndTime();
            if (moveFinishTime == null) {
                LOGGER.error("job step projection has a null Date: " + lastStep);
                return null;
            }
        } else {
            LOGGER.warn("cannot locate job step projections for ongoing work assignment: " + wa);
            return null;
        }
        return moveFinishTime;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(AscOngoingMoveComponent.class);

    /**
     * Workers from the model; doRun iterates them and writes start state through their mutators.
     */
    protected IndexSet<IAscWorker> _registeredWorkers;
    protected StackBlock _mainStowageBlock;
    protected List<StackBlock> _ascBlocks;
    protected ICandidateMoveCollection _candidateMoves;
    protected Yard _yard;
    /**
     * Reference time for default finish times, start times of new moves, interchange times and
     * workers without ongoing work.
     */
    protected Date _snapshotTime;
    protected AscBinModelWaypointFactory _waypointFactory;

    /**
     * Keys into each ongoing candidate's optional property bag, written by
     * createCandidateForOngoingMove and findOngoingMoveFinishTime and read by the later steps.
     */
    private static final String ONGOING_MOVE_WORK_INSTRUCTION = "ONGOING_MOVE_WORK_INSTRUCTION";
    private static final String ONGOING_MOVE_WORK_ASSIGNMENT = "ONGOING_MOVE_WORK_ASSIGNMENT";
    private static final String ONGOING_MOVE_CHE = "ONGOING_MOVE_CHE";
    protected final static String ONGOING_MOVE_FINISH_TIME = "ONGOING_MOVE_FINISH_TIME";

}
