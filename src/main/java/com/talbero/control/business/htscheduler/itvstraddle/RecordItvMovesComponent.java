package com.talbero.control.business.htscheduler.itvstraddle;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.control.business.htscheduler.AbstractHtSchedulerSolutionHandlerComponent;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.control.portal.IAhtMoveTransientCache;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Runs only when configured for straddle carriers. It turns each assigned job into a persisted
 * SCHEDULED ItvMove, plus a linked twin move when a companion work instruction exists.
 */
public class RecordItvMovesComponent extends AbstractHtSchedulerSolutionHandlerComponent {

  public RecordItvMovesComponent() {

  }

  @Override
  protected boolean shouldRun() {

    return isConfiguredForStraddle();
  }


  /**
   * Logic is that, it creates ITV moves based on the jobs assigned. If this is a twin move, we add the companion move as well.
   */
  @Override
  protected void doProcessSolution() {

    createItvMoves();
  }


  /**
   * Creates corresponding ItvMoves based on jobs.
   */
  protected void createItvMoves() {

    for (IWorkerJobAssignment workerJobAssignment : getAssignments()) {
      // Unassigned entries produce no move. The returned move is ignored here, so a failed
      // creation just leaves that job without one.
      if (workerJobAssignment.isJobAssigned()) {
        this.createScheduledItvMove(workerJobAssignment);
      }
    }
  }

  /**
   * To create an ItvMove(if companion exists then create twin move as well) at schedule time
   * @param inWorkerJobAssignment current assignment for which the move needs to be created
   */
  protected ItvMove createScheduledItvMove(@NotNull IWorkerJobAssignment inWorkerJobAssignment) {
    // Any exception is logged and yields null, so one bad assignment does not stop the loop in
    // createItvMoves.
    try {
      // The move gkey must be a Long; any other type throws ClassCastException, which the catch
      // below handles.
      WorkInstruction wi = getWi((Long) inWorkerJobAssignment.getMove().getGkey());
      WorkInstruction twinWi = resolveTwinCompanionMove(inWorkerJobAssignment.getMove());
      ItvMove move = createItvMove(inWorkerJobAssignment, wi);
      ItvMove twinItvMove = null;
      if (twinWi != null) {
        // The twin gets the same straddle, start time and pool as the primary move. Both are saved
        // by createItvMove before they are linked here.
        twinItvMove = createItvMove(inWorkerJobAssignment, twinWi);
        move.updateTwinMove(twinItvMove, ControlItvMoveTwinCarryTypeEnum.TWIN_COLLECT_TWIN_CARRY);
        setDispatchOrder(move, twinItvMove);
      }
      return move;
    } catch (Exception e) {
      LOGGER.warn("Error while creating ITV move for: " + inWorkerJobAssignment, e);
    }
    return null;
  }

  /**
   * To create an ItvMove for the assignment for given WI
   * @param inWorkerJobAssignment current assignment for which the move needs to be created
   * @param inWi Work instruction to be added to the move
   */
  protected ItvMove createItvMove(@NotNull IWorkerJobAssignment inWorkerJobAssignment,
                                  @NotNull WorkInstruction inWi) {

    // The WI gkey stored on the move is the cache entry's move gkey, not inWi's directly. A cache
    // miss throws NullPointerException here, which surfaces as the logged warning.
    IAhtMove ahtMove = getAhtMoveCache().getMove(inWi.getWiGkey());
    Long wiGkey = (Long) ahtMove.getMoveGkey();
    Long powGkey = getModel().resolvePowForWi(wiGkey);
    Che straddle = getChe((Long) inWorkerJobAssignment.getWorker().getGkey());
    IQcPowOccupancyStatus qcStatus = getModel().getPowStatus(powGkey);
    IHtCandidateMove candidateMove = getModel().getMove(wiGkey);
    LocPosition wiFromPosition = inWi.getWiFromPosition();
    LocPosition wiToPosition = inWi.getWiToPosition();
    // The twin carry type always starts as NONE; updateTwinMove changes it for twins only after
    // this move has been saved.
    ItvMove move = new ItvMove(
        wiGkey,
        straddle.getCheGkey(),
        straddle.getCheShortName(),
        (Long) getModel().getChePoolGkey(),
        inWorkerJobAssignment.getStartTime(),
        getThreadYard(),
        WaMovePurposeEnum.UNKNOWN,
        ControlItvMoveStatusEnum.SCHEDULED,
        wiToPosition == null ? null : wiToPosition.getPosName(),
        ControlItvMoveTwinCarryTypeEnum.NONE,
        1);
    move.setItvmoveWiGkey(wiGkey);
    move.setItvmoveWiSequence(inWi.getWiSequence());
    // The candidate is looked up by the cache's gkey. If the model has no candidate for it, this
    // line throws.
    move.setItvmoveWiPushRateTime(candidateMove.getMoveTime());
    move.setItvmoveUfvGkey(inWi.getWiUfv().getUfvGkey());
    move.setItvmoveContainerId(candidateMove.getPrimaryEqId());
    move.setItvmoveWorkQueueGkey(inWi.getWiWorkQueue().getWqGkey());
    move.setItvmoveWorkQueueName(inWi.getWiWorkQueue().getWqName());
    // A POW without an occupancy status leaves the QC name null.
    move.setItvmoveQcName(qcStatus == null ? null : qcStatus.getQcName());
    move.setItvmoveSnapshotTime(getModel().getSnapshotTime());
    // A null position gives null fields, but a non-null position is assumed to have a bin.
    move.setItvmoveOriginPosBinGkey(wiFromPosition == null ? null : wiFromPosition.getPosBin().getAbnGkey());
    move.setItvmoveOriginPosName(wiFromPosition == null ? null : wiFromPosition.getPosName());
    move.setItvmoveDestPosBinGkey(wiToPosition == null ? null : wiToPosition.getPosBin().getAbnGkey());
    // Synchronous transfer is never set by this component; both flags are always false.
    move.setItvmoveIsSynchronousTransferAtOrigin(false);
    move.setItvmoveIsSynchronousTransferAtDest(false);
    move.setItvmoveOriginTransferLocation(ahtMove.getStartWaypoint().getTransferLocationEnum());
    move.setItvmoveDestTransferLocation(ahtMove.getEndWaypoint().getTransferLocationEnum());
    move.setItvmoveYard(getThreadYard());
    save(move);
    return move;
  }

  /**
   * Updates the move order, first one being the one with lower WI sequence
   * @param inItvMove move to update
   * @param inTwinItvMove twin of the move passed in the first parameter
   */
  protected void setDispatchOrder(@NotNull ItvMove inItvMove,
                                  @NotNull ItvMove inTwinItvMove) {
    // The lower WI sequence is dispatched first. Sequences 50 and 51 give the move 1 and the twin
    // 2. With equal sequences the twin gets 1 and the move gets 2.
    inTwinItvMove.setItvmoveDispatchOrder(inItvMove.getItvmoveWiSequence() < inTwinItvMove.getItvmoveWiSequence() ? 2 : 1);
    inItvMove.setItvmoveDispatchOrder(inItvMove.getItvmoveWiSequence() < inTwinItvMove.getItvmoveWiSequence() ? 1 : 2);
  }

  /**
   * Persists the move
   * @param inItvMove move to save
   */
  protected void save(@NotNull ItvMove inItvMove) {
    Roastery.getHibernateApi().save(inItvMove);
  }

  /**
   * Gets the yard where this is running
   * @return Current yard
   */
  protected Yard getThreadYard() {
    return ContextHelper.getThreadYard();
  }

  /**
   * Gets the WI from db based on given gkey
   * @param inWiGkey gkey of the work instruction
   * @return Instance of {@link WorkInstruction}
   */
  protected WorkInstruction getWi(@NotNull Long inWiGkey) {

    return WorkInstruction.hydrate(inWiGkey);
  }

  /**
   * Gets the {@link Che} from db based on given gkey
   * @param inCheGkey gkey of the che
   * @return Instance of {@link Che}
   */
  protected Che getChe(@NotNull Long inCheGkey) {

    return Che.hydrate(inCheGkey);
  }

  /**
   * for unit test, so that you can mock the model
   * @return Model object for this instance.
   */
  @Override
  public IHtSchedulerModel getModel() {
    return super.getModel();
  }

  /**
   * for unit test, so that you can mock the cache
   * @return this instance's Ahtmove cache
   */
  @Override
  protected IAhtMoveTransientCache getAhtMoveCache() {
    return super.getAhtMoveCache();
  }

  /**
   * for unit test, so that you can mock the behaviour
   * @param inMove move whose twin companion is resolved
   * @return work instruction of the twin companion, if any
   */
  @Override
  protected WorkInstruction resolveTwinCompanionMove(@NotNull IAhtMove inMove) {
    return super.resolveTwinCompanionMove(inMove);
  }


  protected static final Logger LOGGER = Logger.getLogger(RecordItvMovesComponent.class);



}
