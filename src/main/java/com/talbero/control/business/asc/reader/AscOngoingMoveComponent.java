package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class AscOngoingMoveComponent extends AbstractAscModelReaderComponent {

  @Override
  protected void beforeProcess(IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    _registeredWorkers = inContext.getModel().getWorkers();

    // The block cache and the waypoint factory are assumed to have been put on the context before
    // this component runs.
    IAscBlockCache blockCache = (IAscBlockCache) inContext.getOptionalProperty("ASC_BLOCK_CACHE");
    _mainStowageBlock = blockCache.getMainStowageBlock();
    _ascBlocks = blockCache.getAllBlocks();
    _yard = blockCache.getYard();

    _candidateMoves = inContext.getCandidateMoves();

    _snapshotTime = inContext.getModel().getSnapshotTime();
    _waypointFactory = (AscBinModelWaypointFactory) inContext.getOptionalProperty("WAYPOINT_FACTORY");
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    for (IAscWorker worker : _registeredWorkers) {
      // Unavailable workers get neither an ongoing move nor the no-op setup.
      if (!worker.isAscWorkerAvailable()) continue;

      Che che = (Che) HibernateApi.getInstance().get(Che.class, worker.getGkey());
      // Every available worker must map to a Che with the same gkey.
      assertNotNull("cannot locate che for worker: " + worker, che);

      // The steps below run in a fixed order. The finish time needs the work assignment stored by
      // createCandidateForOngoingMove. setupWorkerWithOngoingMove reads the finish time and the
      // end waypoint set by the earlier steps.
      ICandidateMove ongoingMove = createCandidateForOngoingMove(che);

      // if there is no ongoing move, set up the worker with a no-op
      if (ongoingMove == null) {
        setupWorkerWithoutOngoingMove(worker);
        continue;
      }

      // we have an ongoing move--set up the worker to include this move
      findOngoingAscMoveEntity(ongoingMove);
      findOngoingMoveFinishTime(ongoingMove);
      updateMoveFields(ongoingMove);
      acceptCandidateMove(ongoingMove);
      ongoingMove.setOngoingMove();
      setTransportDetailsIfAvailable(ongoingMove);
      setupWorkerWithOngoingMove(worker, ongoingMove);

    }
  }

  protected void findOngoingMoveFinishTime(ICandidateMove inMove) {
    Date moveFinishTime = findEstimatedMoveFinishTimeFromProjections(inMove);

    // estimate move finish time, or a default if it can't be found
    if (moveFinishTime == null || moveFinishTime.before(_snapshotTime)) {
      // Both fallbacks land after the snapshot, so the worker's start time never precedes the
      // snapshot: a missing or past estimate becomes +10.
      moveFinishTime = getDefaultFinishTimeForOngoingJobAlreadyComplete();
      LOGGER.debug("estimated move finish time is in the past, using " + moveFinishTime);
    }
    else if (moveFinishTime.after(AscSchedulerUtils.getAbsoluteTime(10*60, _snapshotTime))) {
      moveFinishTime = getDefaultFinishTimeForOngoingJobTooFarInFuture();
      LOGGER.warn("estimated move finish time is too far in the future; using " + moveFinishTime);
    }

    inMove.setOptionalProperty(ONGOING_MOVE_FINISH_TIME, moveFinishTime);
  }

  protected void setupWorkerWithOngoingMove(IAscWorker inWorker, ICandidateMove inMove) {
    // If there is an ongoing move, then the worker must be 'part way' through an ongoing move when the
    // model snapshot time arrives.
    Date moveFinishTime = (Date) inMove.getOptionalProperty(ONGOING_MOVE_FINISH_TIME);
    LOGGER.debug("setting worker start time [" + inWorker.getNameKey() + "][start time=" + moveFinishTime + "]");

    inWorker.getMutator().setStartTime(moveFinishTime);

    Che che = (Che) inMove.getOptionalProperty(ONGOING_MOVE_CHE);
    CheJobStepStateEnum jobStepState = che.getCheJobStepStateEnum();
    // A worker partway through a move cannot start as IDLE, so an idle state from the CHE is
    // treated as driving empty to the row.
    if (CheJobStepStateEnum.IDLE.equals(jobStepState))
      jobStepState = CheJobStepStateEnum.EMPTYTOROW;

    inWorker.getMutator().setJobStepStateEnum(jobStepState);
    // The worker starts where the ongoing move ends, not at its last known waypoint.
    inWorker.getMutator().setStartWaypoint(inMove.getEndWaypoint());
  }

  protected void setupWorkerWithoutOngoingMove(IAscWorker inWorker) {
    // With no ongoing move, the worker is idle from the snapshot time at its last known waypoint.
    inWorker.getMutator().setStartTime(_snapshotTime);
    inWorker.getMutator().setJobStepStateEnum(CheJobStepStateEnum.IDLE);
    inWorker.getMutator().setStartWaypoint(inWorker.getLastKnownWaypoint());
  }

  protected void acceptCandidateMove(ICandidateMove inMove) {
    // Ongoing moves are accepted without scoring.
    inMove.setStateAccepted("ongoing moves are automatically accepted");
  }

  protected void updateMoveFields(ICandidateMove inMove) {
    // todo move these into an 'update move' method that can be reused at other stages of the process
    WorkAssignment ongoingWa = (WorkAssignment) inMove.getOptionalProperty(ONGOING_MOVE_WORK_ASSIGNMENT);
    inMove.setTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);

    LocPosition fromPosition = inMove.getWiFromPositionCached();
    inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(fromPosition));

    LocPosition toPosition = null;
    // With a drive instruction the ongoing move runs on to a transfer point, so the end is the
    // nearest TP rather than the WI's to-position.
    if (inMove.getOptionalProperty(ONGOING_MOVE_DRIVE_INSTRUCTION) != null) {
      toPosition = findNearestTpForOutboundUtrMove(inMove);
    } else {
      toPosition = inMove.getWiToPositionCached();
    }
    inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(toPosition));

    // find and set move purpose, transfer type, and transport interchange time
    WaMovePurposeEnum movePurpose = findWaMovePurpose(inMove, ongoingWa);
    inMove.setMovePurpose(movePurpose);

    ControlHorizTransferTypeEnum transferType =
        calculateTransferType(fromPosition, toPosition, movePurpose);
    inMove.setTransferType(transferType);
    if (!ControlHorizTransferTypeEnum.NO_TRANSFER.equals(transferType)) {
      //TODO: provide an accurate transport interchange time for ongoing moves.
      inMove.setTransportInterchangeTime(_snapshotTime);
    }

    inMove
        .getSnapshotMove()
        .setOptionalProperty("ONGOING_MOVE_WA_GKEY", ongoingWa.getWorkassignmentGkey());
  }

  protected WaMovePurposeEnum findWaMovePurpose(ICandidateMove inOngoingMove, WorkAssignment inOngoingWa) {
    WaMovePurposeEnum movePurpose = inOngoingWa.getWorkassignmentMovePurposeEnum();
    // A work assignment whose purpose is not a recognized ASC purpose falls back to the purpose
    // derived from the WI.
    if (!AscMove.isRecognizedAscMovePurpose(movePurpose)) {
      movePurpose = findMovePurposeFromWi(inOngoingMove);
    }
    return movePurpose;
  }

  @Nullable
  protected ICandidateMove createCandidateForOngoingMove(Che inChe) {
    // find the current work assignment
    WorkAssignment ascWa = AscSchedulerUtils.findCurrentWorkAssignmentForChe(inChe);
    if (ascWa != null) {
      LOGGER.debug("located current work assignment for che: " + inChe + ", " + ascWa);
    }
    else {
      LOGGER.trace("no current work assignment found for che: " + inChe);
      return null;
    }

    IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
    WorkInstruction workInstruction = controlManager.findActiveWorkInstructionForWorkAssignment(ascWa);
    DriveInstruction driveInstruction = null;

    if (workInstruction == null) {
      // look for an ongoing drive instruction associated with the ongoing work assignment.
      // this is required to handle out-bound moves. in this case, the ongoing move has two components:
      // (1) work assignment for the work queue -> UTR, and (2) drive instruction for UTR -> TP.
      // therefore, the "work instruction" for the drive instruction is a manufactured object
      // that is attached to the ongoing UTR work assignment and exists only for scheduling purposes.
      driveInstruction = DriveInstruction.findBy(ascWa);
      if (driveInstruction != null) {
        LOGGER.debug("located drive instruction " + driveInstruction);

        // now we have the drive instruction for the drive to the transport
        // the related (manufactured) work instruction is the ongoing work instruction. it exists but is not
        // directly attached to any work assignment. we must fetch it from hibernate
        //
        // the WI and WA may also belong to an existing asc move. in that case, treat this as a
        // "reposition move" and use that move's WA and WI.

        Long relatedWiGkey = driveInstruction.getDiRelatedWorkInstructionGkey();
        AscMove ascMove = findAscMoveByWiGkeyMaybeNull(relatedWiGkey);
        if (ascMove != null) {
          LOGGER.debug("located existing AscMove: " + ascMove);
          WorkAssignment myWa = ascMove.getAscmoveWorkAssignment();
          WorkInstruction myWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, relatedWiGkey);
          // The reposition's WA and WI replace the current ones only when both are found.
          // Otherwise the work instruction stays null and the che gets no ongoing move below.
          if (myWi != null && myWa != null) {
            LOGGER.debug("ongoing reposition, using wa=" + myWa + ", wi=" + myWi);
            ascWa = myWa;
            workInstruction = myWi;
          }
        } else {
          LOGGER.warn("cannot find an existing AscMove for wiGkey=" + relatedWiGkey);
        }
      } else {
        LOGGER.warn("cannot find a WorkInstruction or a DriveInstruction for " + ascWa);
      }
    }

    if (workInstruction == null) {
      LOGGER.warn(
          "failed to find work instruction attached to " + ascWa + ", " + inChe + " will not have ongoing move");
      return null;
    }

    // pass the WI, not the WA. the WI has positions already defined, so we won't get a UTR -> UTR move.
    ICandidateMove candidateMove =
        getContext()
            .getCandidateMoveFactory()
            .createCandidateMove(workInstruction, "ongoing move", CandidateMoveState.INCLUDED);
    candidateMove.setModelReaderContext(getContext());

    // work instructions without a drive instruction get extra validation
    if (driveInstruction != null) {
      candidateMove.setOptionalProperty(ONGOING_MOVE_DRIVE_INSTRUCTION, driveInstruction);
    } else {
      if (!isValidOngoingWorkInstruction(candidateMove)) {
        String message =
            "ongoing candidate move fails validity checks: " + candidateMove + " wi=" + workInstruction;
        // An excluded move is marked but never added to _candidateMoves, and the worker is then
        // set up as having no ongoing move.
        candidateMove.setStateExcluded(message);
        return null;
      }
    }

    // Only moves that passed the checks above reach the collection and get the ONGOING_MOVE_*
    // properties that the later steps read.
    _candidateMoves.addCandidateMove(candidateMove);
    candidateMove.setOptionalProperty(ONGOING_MOVE_WORK_INSTRUCTION, workInstruction);
    candidateMove.setOptionalProperty(ONGOING_MOVE_WORK_ASSIGNMENT, ascWa);
    candidateMove.setOptionalProperty(ONGOING_MOVE_CHE, inChe);
    candidateMove.setOptionalProperty("ONGOING_MOVE_CHE_GKEY", inChe.getCheGkey());

    return candidateMove;
  }

  protected boolean isValidOngoingWorkInstruction(ICandidateMove inCandidateMove) {
    // The destination is checked before the origin. The first failing check decides which warning
    // is logged.
    if (!inCandidateMove.isWiDestinationInAscBlock()) {
      LOGGER.warn("filtering out ongoing work instruction because destination is not in block: " + inCandidateMove);
      return false;
    }

    if (!inCandidateMove.isWiOriginInAscBlock()) {
      LOGGER.warn("filtering out ongoing work instruction because origin is not in block: " + inCandidateMove);
      return false;
    }

    // make sure the origin and destination are not the same
    LocPosition wiFromPosition = inCandidateMove.getWiFromPositionCached();
    LocPosition wiToPosition = inCandidateMove.getWiToPositionCached();
    // A move whose from and to positions are the same is rejected.
    if (wiFromPosition.isSamePosition(wiToPosition)) {
      LOGGER.warn("ongoing move reports same from and to position " + inCandidateMove);
      return false;
    }

    return true;
  }

  protected void findOngoingAscMoveEntity(ICandidateMove inOngoingMove) {
    Long wiGkey = inOngoingMove.getWorkInstruction().getWiGkey();
    AscMove moveEntity = findAscMoveByWiGkeyMaybeNull(wiGkey);

    // if the ascmove entity cannot be found, this may cause an exception later if this wa is used in a new ascmove
    // but it will be possible to operate the worker in the meantime

    // todo: could this happen for pure repositions?
    if (moveEntity == null) {
      // A missing entity is recorded in the audit but not fatal. The entity is set to null and the
      // component id is still assigned.
      inOngoingMove.addAuditMessage(Level.WARN, "could not find an AscMove entity for the ongoing move");
    }
    inOngoingMove.setAscMoveEntity(moveEntity);
    inOngoingMove.setComponentId("ONGOING_MOVE_COMPONENT_ID");
  }

  protected AscMove findAscMoveByWiGkeyMaybeNull(Long inWiGkey) {
    // A null gkey matches nothing and returns null without scanning.
    if (inWiGkey == null) return null;

    IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
    // This is a linear scan of every visible move, and the first move with a matching WI gkey
    // wins.
    for (AscMove m : moveEntityProvider.findVisibleMoves()) {
      if (inWiGkey.equals(m.getAscmoveWorkInstructionGkey())) {
        return m;
      }
    }
    return null;
  }

  // when the job is deemed to be complete, set it to be finished a little bit in the future. this
  // gives the rest of the algorithm a little bit of time to find work for the worker before their
  // start time arrives
  protected Date getDefaultFinishTimeForOngoingJobAlreadyComplete() {
    return AscSchedulerUtils.getAbsoluteTime(10, _snapshotTime);
  }

  // use this default for finish time when the ongoing job seems to be too far in the future
  protected Date getDefaultFinishTimeForOngoingJobTooFarInFuture() {
    return AscSchedulerUtils.getAbsoluteTime(120, _snapshotTime);
  }

  @Nullable
  protected Date findEstimatedMoveFinishTimeFromProjections(ICandidateMove inMove) {
    WorkAssignment wa = (WorkAssignment) inMove.getOptionalProperty(ONGOING_MOVE_WORK_ASSIGNMENT);
    List<JobStepProjection> projections = JobStepProjection.findAllProjections(wa.getWorkassignmentGkey());

    // Null, an empty list, or a last step without a start time all yield null. The caller then
    // falls back to the +10 default.
    if (projections == null || projections.isEmpty()) {
      LOGGER.warn("cannot locate job step projections for ongoing work assignment: " + wa);
      return null;
    }

    // The start time of the last projection is taken as the move's finish, so this depends on the
    // order findAllProjections returns.
    JobStepProjection lastStep = projections.get(projections.size() - 1);
    Date moveFinishTime = lastStep.getStartTime();
    if (moveFinishTime == null) {
      LOGGER.error("job step projection has a null Date: " + lastStep);
      return null;
    }

    return moveFinishTime;
  }

  private IAscMoveManager getAscMoveManager() {
    return (IAscMoveManager) Roastery.getBean("ascMoveManager");
  }

  private static final Logger LOGGER = Logger.getLogger(AscOngoingMoveComponent.class);

  protected IndexSet<IAscWorker> _registeredWorkers;

  protected StackBlock _mainStowageBlock;
  protected List<StackBlock> _ascBlocks;
  protected ICandidateMoveCollection _candidateMoves;
  protected Yard _yard;
  protected Date _snapshotTime;
  protected AscBinModelWaypointFactory _waypointFactory;

  private static final String ONGOING_MOVE_WORK_INSTRUCTION = "ONGOING_MOVE_WORK_INSTRUCTION";
  private static final String ONGOING_MOVE_DRIVE_INSTRUCTION = "ONGOING_MOVE_DRIVE_INSTRUCTION";
  private static final String ONGOING_MOVE_WORK_ASSIGNMENT = "ONGOING_MOVE_WORK_ASSIGNMENT";
  private static final String ONGOING_MOVE_CHE = "ONGOING_MOVE_CHE";
  protected static final String ONGOING_MOVE_FINISH_TIME = "ONGOING_MOVE_FINISH_TIME";
}
