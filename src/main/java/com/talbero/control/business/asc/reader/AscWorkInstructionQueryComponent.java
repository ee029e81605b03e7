package com.talbero.control.business.asc.reader;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.YardUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reads WIs for the main stowage block and turns each into a candidate move. It deletes moves
 * unfit for scheduling and assigns each remaining move a sequence component.
 */
public class AscWorkInstructionQueryComponent extends AbstractAscModelReaderComponent {

  private StackBlock              _mainStowageBlock;
  private ICandidateMoveCollection _candidateMoves;

  @Override
  protected void beforeProcess(IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    _mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
    _candidateMoves = inContext.getCandidateMoves();
  }

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    // 1. Query all workInstructions planned to or working on the stowage block.
    // 2. Build candidate moves for each of these.
    _ascModel = inContext.getModel();

    Collection<WorkInstruction> workInstructions = queryWorkInstructionsForBlock();
    Collection<ICandidateMove> candidateMoves = createCandidateMoves(workInstructions);

    // The duplicate check sees every created move, including ones that the stage exclusion removes
    // next.
    deleteAllMovesForUyvWithDuplicateWiMoveNumbers(candidateMoves);
    // This runs before filterAndDelete, so excluded moves are neither filtered nor given a
    // component.
    excludeMovesWithAdvancedMoveStage(candidateMoves);

    for (ICandidateMove move : candidateMoves) {
      // 4. Filter candidate moves based on conditions (same stack, backloads).
      filterAndDelete(move, candidateMoves);

      if (!move.isDeleted()) {
        // 5. Determine the applicable sequence component.
        findAndSetComponentId(move);
      }
    }
  }

  /**
   * Moves with the same UFV and the same move number indicate data quality issue with Underwayness. Mark the candidate moves as {@link CandidateMoveState#DELETED}
   *
   * @param inCandidateMoves - candidate moves to consider
   */
  protected void deleteAllMovesForUyvWithDuplicateWiMoveNumbers(Collection<ICandidateMove> inCandidateMoves) {
    // Multimaps.index rejects null keys, so every move must have a non-null UFV and a WI here.
    Multimap<UnitFacilityVisit, ICandidateMove> groupByUyv = Multimaps.index(inCandidateMoves, ICandidateMove::getUfv);

    for (Collection<ICandidateMove> movesForUfv : groupByUyv.asMap().values()) {
      if (movesForUfv.size() <= 1) {
        continue;
      }

      // Example: move numbers 1, 2, 1 give 2 distinct values for 3 moves, so the group is deleted.
      int uniqueMoveNumbers = (int) movesForUfv
          .stream()
          .map(ICandidateMove::getWorkInstruction)
          .map(WorkInstructionHbr::getWiMoveNumber)
          .distinct().count();

      // Multiple moves with the same move number should be deleted. The could be data quality issue with underwayness.
      if (uniqueMoveNumbers < movesForUfv.size()) {
        // Every move of that UFV is deleted, including those whose number is unique.
        markMovesDeleted(movesForUfv);
      }
    }
  }

  /**
   * Mark the given collection of move delete.
   *
   * @param inMoves - move to be deleted
   */
  protected void markMovesDeleted(Collection<ICandidateMove> inMoves) {
    for (ICandidateMove m : inMoves) {
      WorkInstruction wi = m.getWorkInstruction();
      m.setStateDeleted(Level.WARN,
          m + " has move number " +  wi.getWiMoveNumber() +
              " which is the same as another wi in the move chain: " + wi.getWiMoveChain());
    }
  }

  /**
   * Remove from the collection moves with advanced move stage
   */
  protected void excludeMovesWithAdvancedMoveStage(Collection<ICandidateMove> inCandidateMoves) {
    Set<WiMoveStageEnum> unallowedWiMoveStage = Sets.newHashSet(
        WiMoveStageEnum.CARRY_COMPLETE, WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_UNDERWAY
    );

    // Moves are removed only from this local collection; they stay in _candidateMoves. UTR-related
    // moves and inbound non-gate moves at these stages are kept.
    Set<ICandidateMove> excludedMoves = inCandidateMoves
        .stream()

        // Not 'Agv Move', these moves are handled differently
        .filter(m -> !m.isUtrRelatedMove())

        // Consider only moves with WI move stage that is in the set of unallowed move stages.
        .filter(m -> unallowedWiMoveStage.contains(m.getWorkInstruction().getWiMoveStage()))

        // Exclude all 'outbound' moves and inbound gate moves. Leave inbound yard moves with advanced move stage.
        .filter(m -> m.isWiOutbound() ||
            (m.isWiInbound() && m.getWorkInstruction().isGateMove()))
        .collect(Collectors.toSet());

    // Exclude all moves that are part of the 'excludedMoves' set.
    inCandidateMoves.removeAll(excludedMoves);
  }

  /**
   * Determine the sequence component for the given move.
   *
   * @param inMove
   */
  protected void findAndSetComponentId(ICandidateMove inMove) {
    // Check order decides the component. A gate move inside the block gets ROAD, not INTRASTACK,
    // and AGV is the fallback.
    WorkInstruction wi = inMove.getWorkInstruction();

    // Avoid creating the agv component sequence for UTR related moves.
    if (inMove.isUtrRelatedMove()) {
      inMove.setComponentId("UTR_MOVE_COMPONENT_ID");
      return;
    }


    if (wi.isGateMove()) {
      inMove.setComponentId("ROAD_MOVE_COMPONENT");
      return;
    }

    if (isIntrastackMove(inMove)) {
      inMove.setComponentId("INTRASTACK_MOVE_COMPONENT_ID");
      return;
    }

    // Moves touching the Transfer Zone without a related AGV WI go to the TZ component, all others to the AGV component.
    if ((inMove.isWiDestinationInTransferZone() || inMove.isWiOriginInTransferZone()) &&
        inMove.getRelatedAgvWi() == null) {
      inMove.setComponentId("TZ_MOVE_COMPONENT");
      return;
    }

    inMove.setComponentId("AGV_MOVE_COMPONENT");
  }

  /**
   * Determine if this is a work instruction that's moving items within the stowage block.
   *
   * @param inMove work instruction
   * @return true if both the destination and the source position are within the main stowage block.
   */
  protected boolean isIntrastackMove(ICandidateMove inMove) {
    return inMove.isWiOriginInStowageBlock() && inMove.isWiDestinationInStowageBlock();
  }

  /**
   * Remove any work instructions from the model for which we cannot determine the source or destination positions.
   * Only those moves which have both a fromPos and a toPos will be considered. Also remove any moves which are
   * moving within the same yard stack or to the main stowage block, those belonging to departed units,
   * and finally, those who do not touch the block at all.
   */
  protected void filterAndDelete(ICandidateMove inMove, Collection<ICandidateMove> inCandidateMoves) {
    // Checks run in order and each deletion returns, so only the first failing reason is recorded.
    WorkInstruction wi = inMove.getWorkInstruction();

    LocPosition wiToPosition = inMove.getWiToPositionCached();
    LocPosition wiFromPosition = inMove.getWiFromPositionCached();
    if (wiToPosition == null || wiFromPosition == null) {
      deleteMove(inMove, "wi from or to position is null [ to position=" + wiToPosition + ", from position=" + wiFromPosition + "]");
      return;
    }

    // Ignore work instructions which don't touch the stowage block at all.
    if (!inMove.isWiOriginInStowageBlock() && !inMove.isWiDestinationInStowageBlock()) {
      deleteMove(inMove, "both from and to positions are not in main stowage block");

      // Mark this move, so it can be reflected in the control > workload > schedulable WI's table.
      inMove.setOptionalProperty("ASC_WORKLOAD_IMPACT", "IGNORE - Neither pos in block");
      return;
    }

    // Ignore any moves that move within the same yard stack.
    if (isSameYardStack(wiFromPosition, wiToPosition)) {
      deleteMove(inMove, "wiFromPosition and wiToPosition are the same yard stack");
      return;
    }
    if (isSamePosition(wiFromPosition, wiToPosition)) {
      deleteMove(inMove, "wiFromPosition is the same as the wiToPosition");
      return;
    }

    // Only yard positions can be treated as having the main stowage block as parent.
    if (wiToPosition.isYardPosition() && isWiPlannedToMainStowageBlock(wiToPosition, _mainStowageBlock)) {
      deleteMove(inMove, "wiToPosition is the main stowage block");
      return;
    }

    UnitFacilityVisit ufv = wi.getWiUfv();
    if (ufv == null) {
      deleteMove(inMove, "work instruction ufv is null");
      return;
    }

    // Departed units also get a service event recorded before deletion.
    if (UfvTransitStateEnum.S70_DEPARTED.equals(ufv.getUfvTransitState())) {
      String reason = "WI found for departed unit and not considering for scheduling  " + ControlUtils.describeWi(wi);
      recordServiceEventsForSchedulerErrors(ufv, reason);
      deleteMove(inMove, reason);
      return;
    }

    if (inMove.isWiInbound()) {
      // Only inbound moves are checked. An aborted or rejected assignment is tolerated while the
      // UFV is in the transfer zone.
      if (AscSchedulerUtils.isWiAssignedToAbortedOrRejectedWa(wi) && !isUfvInTransferZone(ufv)) {
        deleteMove(inMove, "The ITV WorkAssigment for this WorkInstruction is aborted or rejected");
        return;
      }
    }

  }

  /**
   * Determine if these two positions are both on the same yard stack or not.
   *
   * @param inFromPosition
   * @param inToPosition
   * @return true if both positions are on the same yard stack
   */
  protected boolean isSameYardStack(LocPosition inFromPosition, LocPosition inToPosition) {
    AbstractBin fromBin = inFromPosition.getPosBin();
    AbstractBin toBin = inToPosition.getPosBin();
    return YardUtils.isSameYardStack(fromBin, toBin);
  }

  // Checks whether both positions are the same position
  protected boolean isSamePosition(LocPosition inFromPosition, LocPosition inToPosition) {
    return inFromPosition.isSamePosition(inToPosition);
  }

  // Mark the candidate move as deleted
  protected void deleteMove(ICandidateMove inMove, String inReason) {
    inMove.setStateDeleted(inReason);
  }

  /**
   * Returns work instructions planned to or currently working on the main stowage block.
   *
   * @return work instructions associated to ASC block
   */
  protected Collection<WorkInstruction> queryWorkInstructionsForBlock() {
    markTime();

    Collection<WorkInstruction> wiSet = YardBinInventoryQueryManager.findNonBypassedWiUnderwayAndPlannedForBin(_mainStowageBlock);

    // It's possible that some ongoing work instructions that are currently underway haven't been marked as bypassed yet.
    for (ICandidateMove m : _candidateMoves
        .filter(ICandidateMove.ONGOING)) {

      // Relies on WorkInstruction equality, so only the same WI is dropped from the query result.
      if (wiSet.remove(m.getWorkInstruction())) {
        LOGGER.trace("excluding the ongoing work instruction from consideration: " + m.getWorkInstruction());
      }
    }

    filterCarryUnderwayWithAscPutChe(wiSet);

    reportTime(Level.TRACE, "queryWorkInstructionsForBlock returned " + wiSet.size() + " work instructions");
    return wiSet;
  }

  @SuppressWarnings("unchecked")
  protected void filterCarryUnderwayWithAscPutChe(Collection<WorkInstruction> inWis) {

    // When this property is absent, no WI is filtered.
    List<Long> cheIds = (List<Long>) getContext().getOptionalProperty("ALL_CHES_IN_BLOCK");
    Iterator<WorkInstruction> wiIterator = inWis.iterator();
    while (wiIterator.hasNext()) {
      WorkInstruction wi = wiIterator.next();
      // Only CARRY_UNDERWAY WIs whose put CHE is in this block and whose CHE work assignment is
      // ABORTED are removed. All others stay.
      if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wi.getWiMoveStage())) {
        Long putCheId = wi.getMvhsPutCheIndex();
        if (putCheId != null && cheIds != null && cheIds.contains(putCheId)) {
          WorkAssignment wa = wi.getWiCheWorkAssignment();
          if(wa != null && WaStatusEnum.ABORTED.equals(wa.getWorkassignmentStatusEnum())){
            LOGGER.warn(wi.getMvhsPutCheId() + " already working on " + wi.describeWi() + " (" + wi.getWiMoveStage() + ") - however it has WA status ABORTED, do not schedule");
            wiIterator.remove();
          }else{
            if(LOGGER.isTraceEnabled()){
              LOGGER.trace(wi.getMvhsPutCheId() + " already working on " + wi.describeWi() + " (" + wi.getWiMoveStage() + ") - and it does NOT have WA status ABORTED, proceed with schedule");
            }
          }
        }
      }
    }
  }

  /**
   * Create the necessary candidate move objects for each work instruction in the collection.
   */
  protected Collection<ICandidateMove> createCandidateMoves(Collection<WorkInstruction> inWorkInstructions) {
    // HashSet collapses moves that are equal, so the result can be smaller than the input.
    Set<ICandidateMove> moves = new HashSet<>(inWorkInstructions.size());
    for (WorkInstruction wi : inWorkInstructions) {
      moves.add(createCandidateMove(wi));
    }
    return moves;
  }

  protected ICandidateMove createCandidateMove(WorkInstruction inWorkInstruction) {
    // Moves start EXCLUDED and are registered in the shared collection, so later components see
    // them even if deleted.
    ICandidateMove myMove = getContext().getCandidateMoveFactory().createCandidateMove(inWorkInstruction,
        "found in AscWorkInstructionQueryComponent",
        CandidateMoveState.EXCLUDED);
    _candidateMoves.addCandidateMove(myMove);
    return myMove;
  }


  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(AscWorkInstructionQueryComponent.class);
}
