/*
 * Settles the final yard slot for accepted ASC candidate moves that end in the main stowage block.
 * It works in three phases that must run in order. First, the accepted moves are sorted into a set
 * to validate and a set to refine. Next, the ones to validate are checked in one batch with the
 * scheduler yard stow validator; failures are either moved to a valid tier in the same stack or
 * passed on for refinement. Last, the intrablock decker is asked for a new slot for each move to
 * refine, either a single slot, a twin slot or a proximity slot. The five sets declared at the end
 * of the class carry moves between the phases.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.stow2.model.IStowStack;
import com.talbero.yard.business.stow2.model.IStowUnit;
import com.talbero.yard.business.stow2.validator.ISchedulerYardStowValidator;
import com.talbero.yard.business.stow2.validator.IYardStowRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscMoveRefinementComponent extends AscDeckingComponent {

  /**
   * Must run before doRun, because it fills the candidate move collection, the main stowage block
   * and the waypoint factory, and the later phases read all three.
   */
  @Override
  protected void beforeProcess(IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    _candidateMoves = inContext.getCandidateMoves();
    _mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
    _waypointFactory = (AscBinModelWaypointFactory) inContext.getOptionalProperty("WAYPOINT_FACTORY");
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  /**
   * The call order matters: the first step fills _movesToValidate and _movesToRefine, validation
   * can add more moves to _movesToRefine, and refinement reads the result. The model is stored
   * here first because canBothWorkersReachStartWaypoint and getCombinedCheZoneMaybeNull read
   * _ascModel.
   */
  @SuppressWarnings("unused")
  @Override
  public void doRun(IAscModelReaderContext inContext) throws BizViolation {
    _ascModel = inContext.getModel();
    findValidationsAndRefinements();
    doValidations();
    doRefinements();
  }

  protected void findValidationsAndRefinements() {
    // Only accepted moves are looked at. A move passes the first filter only if it has a work
    // instruction, is a rehandle or is a PREPOSITION move, and only if it is not ongoing.
    // Rehandles that pass this filter are still skipped further down, but they get an audit
    // message.
    for (ICandidateMove candidateMove : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
      if (!(candidateMove.hasWorkInstruction() || candidateMove.isRehandle()
          || WaMovePurposeEnum.PREPOSITION.equals(candidateMove.getMovePurpose())) || candidateMove.isOngoingMove()) {
        continue;
      }
      // A move that follows another move of the same unit is left alone, because its start is tied
      // to the end of the preceding move, and that move can be refined itself.
      ICandidateMove previousMove = candidateMove.getPrecedingMoveForSameUnit();
      if (previousMove != null) {
        candidateMove.addAuditMessage("Skipping refinement of move because there is a preceding move");
        continue;
      }
      if (candidateMove.isRehandle()) {
        candidateMove.addAuditMessage("Skipping refinement of move because of rehandle");
        continue;
      }
      // End points that are not fully defined and lie outside the main stowage block are skipped.
      // Fully defined end points inside the block go to validation, and fully defined ones outside
      // it get no treatment at all.
      if (!candidateMove.getEndWaypoint().isFullyDefined()) {
        if (!candidateMove.getEndWaypoint().isInMainStowageBlock()) {
          LOGGER.debug(String.format("Skipping refinement of %s whose endpoint is not fully defined & is not in main stowage block" , candidateMove));
          continue;
        }
        candidateMove.addAuditMessage("end point is not fully defined " + candidateMove.getEndWaypoint());
        // When the end point names a single stack but leaves the tier open, a tier is filled in
        // straight away from the lowest empty tier in the IMMINENT time frame. Any BizViolation,
        // whether or not it is the expected no-empty-tier key, sends the move to refinement.
        if (isMovePlannedToStackWithNoTier(candidateMove)) {
          Serializable stackGkey = candidateMove.getEndWaypoint().getBinGkey();
          assertNotNull("stack gkey cannot be null", stackGkey);
          candidateMove.addAuditMessage("picking highest unoccupied tier for " + candidateMove);
          try {
            long lowestEmptyTier = AscSchedulerUtils.findLowestEmptyTier(stackGkey, TimeFrame.IMMINENT);
            updateEndPoint(candidateMove, stackGkey, (int) lowestEmptyTier);
          } catch (BizViolation bv) {
            _movesToRefine.add(candidateMove);
            if (ControlPropertyKeys.YARD_STACK_HAS_NO_EMPTY_TIER.equals(bv.getMessageKey())) {
              candidateMove.addAuditMessage("yard stack has no empty tier, move will be refined");
            } else {
              LOGGER.warn("unexpected BizViolation while finding lowest empty tier: " + bv + " for " + candidateMove);
            }
          }
        } else {
          candidateMove.addAuditMessage(prependClassName("move needs refinement, end waypoint does not refer to a specific stack"));
          _movesToRefine.add(candidateMove);
        }
      } else { // is fully defined
        if (candidateMove.getEndWaypoint().isInMainStowageBlock()) {
          _movesToValidate.add(candidateMove);
        }
      }
    }
  }

  /**
   * Builds a waypoint for the given stack and tier, then applies it, which also updates any linked
   * succeeding move. It then queues the move for stow validation. When doValidations calls this,
   * the move is already in _movesToValidate, so the add does not change the set while that set is
   * being iterated.
   */
  private void updateEndPoint(@NotNull ICandidateMove inICandidateMove, Serializable inStackGkey, int inLowestEmptyTier) {
    IAscWaypoint endWaypoint = _waypointFactory.createWaypointForBinGkey(inStackGkey, inLowestEmptyTier);
    applyWaypoint(inICandidateMove, endWaypoint);
    _movesToValidate.add(inICandidateMove);
  }

  /*
   * Assigns the new waypoint to the input move and also sets it as the start waypoint
   * of the accepted succeeding move on the same unit.
   */
  private void applyWaypoint(@NotNull ICandidateMove inICandidateMove, @NotNull IAscWaypoint inEndWaypoint) {
    inICandidateMove.setEndWaypoint(inEndWaypoint);
    // also change subsequent move if there is one, since moves are linked together
    ICandidateMove succeedingMove = inICandidateMove.getSucceedingMoveForSameUnit();
    if ((succeedingMove != null) && (succeedingMove.isAccepted())) {
      succeedingMove.setStartWaypoint(inEndWaypoint);
    }
  }

  /**
   * Runs all pending stow checks in a single validator batch against the CURRENT time frame, so
   * one validator run covers every move.
   */
  protected void doValidations() {
    if (_movesToValidate.isEmpty()) {
      LOGGER.debug("no moves require validation");
      return;
    }
    markTime();
    ISchedulerYardStowValidator yardStowValidator = (ISchedulerYardStowValidator) PortalApplicationContext
        .getBean("schedulerYardStowValidator");
    yardStowValidator.setTimeFrame(TimeFrame.CURRENT);
    // Each request carries the unit's ufv gkey, the end bin gkey cast to Long and the end tier
    // index. The validator's result list is later paired with the moves by position.
    _movesToValidate.forEach(candidateMove -> {
      IAscWaypoint endWaypoint = candidateMove.getEndWaypoint();
      yardStowValidator.addRequestForUfv(candidateMove.getUfvGkey(), (Long) endWaypoint.getBinGkey(),
          endWaypoint.getCoordinates().getTierIndex());
    });
    reportTime(Level.TRACE, "created " + _movesToValidate.size() + " stowage validation requests");
    markTime();
    List<IYardStowRequest> yardStowRequests = yardStowValidator.runValidations().getYardStowRequests();
    reportTime(Level.TRACE, "finished stow validation for " + _movesToValidate.size() + " requests");
    // Requests and moves are paired by walking both sequences together. _movesToValidate is
    // iterated a second time, in the same order as when the requests were added, and the loop
    // stops when either sequence runs out.
    Iterator<IYardStowRequest> yardStowRequestIterator = yardStowRequests.iterator();
    Iterator<ICandidateMove> moveIterator = _movesToValidate.iterator();
    while (yardStowRequestIterator.hasNext() && moveIterator.hasNext()) {
      ICandidateMove candidateMove = moveIterator.next();
      IYardStowRequest yardStowRequest = yardStowRequestIterator.next();
      if (yardStowRequest.isFailure()) {
        candidateMove.addAuditMessage("stow validation has failed: " + yardStowRequest);
        // A failed request gets a second try within the same stack. The corrected tier is accepted
        // only if the validator succeeds and every unit below that tier has the same stacking
        // factor. Otherwise the move goes to refinement.
        IYardStowRequest correctedYardStowRequest = yardStowValidator.findValidPositionInSameStack(yardStowRequest);
        if (correctedYardStowRequest.isSuccess() && isStackingFactorSameAsOtherUnitsInStack(
            correctedYardStowRequest.getStowStack(), correctedYardStowRequest.getStowUnit(),
            correctedYardStowRequest.getTier())) {
          LOGGER.debug(String.format("Yard stow request %s refined from tier %d to %d on the same stack ",
              yardStowRequest, yardStowRequest.getTier(), correctedYardStowRequest.getTier()));
          Serializable stackGkey = candidateMove.getEndWaypoint().getBinGkey();
          // With no bin gkey the move is left as it is: it is neither corrected nor added to
          // _movesToRefine.
          if (stackGkey == null) {
            LOGGER.error(String.format("Abandon drop floating because %s has an invalid bin GKey",
                candidateMove));
            continue;
          }
          updateEndPoint(candidateMove, stackGkey, correctedYardStowRequest.getTier());
          _movesCorrectedToSameStack.add(candidateMove);
        } else {
          _movesToRefine.add(candidateMove);
        }
      }
    }
    // moves that are corrected to the same stack may no longer be twin feasible with the twin companion
    for (ICandidateMove move : _movesCorrectedToSameStack) {
      ICandidateMove twinLiftCompanionMove = move.getTwinLiftCompanion();
      if (twinLiftCompanionMove != null) {
        int moveTier = move.getEndWaypoint().getCoordinates().getTierIndex();
        int twinMoveTier = twinLiftCompanionMove.getEndWaypoint().getCoordinates().getTierIndex();
        if (moveTier != twinMoveTier) {
          LOGGER.debug("Adding move: " + move + " to list of moves to refine as after correcting move's endway point "
              + "to same stack, the destination is no longer twin feasible with twin move: " + twinLiftCompanionMove);
          _movesToRefine.add(move);
        }
      }
    }
  }

  protected void doRefinements() throws BizViolation {
    if (_movesToRefine.isEmpty()) {
      LOGGER.debug("no moves require refinement");
      return;
    }
    // For each move the steps are: choose a decking range, exclude stacks, get a slot, and then
    // either defer the move or apply the slot. A null range blocks the move, while a failed
    // decking only defers it.
    for (ICandidateMove candidateMove : _movesToRefine) {
      boolean skipReeferValidation = getSkipReeferValidationForRefinement(candidateMove);
      boolean isTwinLiftAscMove = candidateMove.getTwinLiftCompanion() != null;
      ICandidateMove twinMove = isTwinLiftAscMove ? candidateMove.getTwinLiftCompanion() : null;

      IAscBlockRange rangeForRefinement = getDeckingRangeForRefinement(candidateMove);
      if (rangeForRefinement == null) {
        String reason = "no available refinement range - check che zone coverage for move origin";
        candidateMove.setStateBlocked(reason, candidateMove.getStartWaypoint());
        recordServiceEventsForSchedulerErrors(candidateMove.getEntityForServiceEvent(), reason);
        continue;
      }
      candidateMove.addAuditMessage("move should be refined, decking to " + rangeForRefinement);
      // The decker is told to avoid the stack the unit starts in, when that stack is in the main
      // stowage block, and the stack where the unit's next move ends.
      List<Serializable> excludedStacks = new ArrayList<>(1);
      if (candidateMove.getStartWaypoint().isInMainStowageBlock()) {
        excludedStacks.add(candidateMove.getStartWaypoint().getBinGkey());
      }
      if (candidateMove.getSucceedingMoveForSameUnit() != null) {
        excludedStacks.add(candidateMove.getSucceedingMoveForSameUnit().getEndWaypoint().getBinGkey());
      }
      markTime();

      ChosenSlot chosenSlot = null;
      ChosenSlot twinSlot = null;
      // A move that starts in a cantilever transfer zone always uses proximity decking and never
      // tries twin decking.
      if (shouldInvokeProximityDeckingStrategy(candidateMove)) {
        chosenSlot = getProximityDeckingSolution(candidateMove, rangeForRefinement, excludedStacks);
      } else {
        // Example with twins A and B, either of which may come first because the set is a HashSet.
        // If twin decking A succeeds, A goes into _twinDeckedMoves and B's end point is set from
        // twinSlot below. When B comes up later it is skipped. If twin decking fails, A goes into
        // _twinDeckingFailedMoves and both A and B fall back to single decking.
        if (isTwinLiftAscMove && !_twinDeckedMoves.contains(twinMove)) {
          if (!isMoveOrTwinMoveFailedTwinDecking(candidateMove)) {
            chosenSlot = getTwinDeckingSolution(candidateMove, rangeForRefinement, excludedStacks, skipReeferValidation);
            if (ControlUtils.isFailToDeck(chosenSlot)) {
              _twinDeckingFailedMoves.add(candidateMove);
              LOGGER.info("Unable to find twin feasible slots for twin decking "
                      + " moves: " + candidateMove + " and " + twinMove);
            } else {
              _twinDeckedMoves.add(candidateMove);
              twinSlot = chosenSlot.getChosenTwinSlot();
              LOGGER.info("Found twin feasible slots for twin lift moves: " + candidateMove
                      + " and " + twinMove + " to slots: " + chosenSlot + " and " + twinSlot);
            }
          }
        } else if (isTwinLiftAscMove){
          LOGGER.debug("Candidate move: " + candidateMove + " twin decked along with twin move: " + twinMove +
                  ", hence not attempting to refine move again.");
          continue;
        }
        // Single decking runs for moves without a twin and for twins where either side has failed
        // twin decking. For a fresh twin attempt that succeeded, the condition is false and the
        // twin slot is kept.
        if (!isTwinLiftAscMove || isMoveOrTwinMoveFailedTwinDecking(candidateMove)) {
          chosenSlot = getSingleDeckingSolution(candidateMove, rangeForRefinement, excludedStacks, skipReeferValidation);
        }
      }
      reportTime(Level.TRACE, "intra block decker reports chosen slot: " + chosenSlot);
      if (ControlUtils.isFailToDeck(chosenSlot) && !skipReeferValidation && candidateMove.isUfvReefer()) {
        // second chance for reefers: retry within the che zone overlap, skipping reefer validation
        skipReeferValidation = true;
        // The retry uses the CHE zone overlap instead of the original range. If the overlap is
        // null, the first failed slot stays and the move is deferred below.
        rangeForRefinement = getCheZoneOverlapMaybeNull();
        if (rangeForRefinement != null) {
          markTime();
          chosenSlot = getSingleDeckingSolution(candidateMove, rangeForRefinement, excludedStacks, skipReeferValidation);
          reportTime(Level.TRACE, "intra block decker (2nd call) reports chosen slot: " + chosenSlot);
        }
      }
      if (ControlUtils.isFailToDeck(chosenSlot)) {
        // The deferral message shows the move's start and end positions. The same text is recorded
        // as a scheduler service event on the unit.
        UserMessage message = BasicUserMessage.create(ControlPropertyKeys.INTRABLOCK_DECKER_FAILED_TO_DECK,
            new Object[] { candidateMove.getStartPosition(), candidateMove.getEndPosition() });
        String blockedMessage = ControlUtils.getMessage(message);
        recordServiceEventsForSchedulerErrors(candidateMove.getUfv(), blockedMessage);
        candidateMove.setStateDeferred(blockedMessage, candidateMove.getStartWaypoint());
        continue;
      } else {
        // When the decker picks the stack the move already ends in, the tier is recomputed as the
        // lowest empty tier in the CURRENT time frame. A BizViolation from that lookup leaves this
        // method, and the remaining moves in the loop are not refined.
        if (chosenSlot.getStackKey().equals(candidateMove.getEndWaypoint().getBinGkey())) {
          long refinedTier = AscSchedulerUtils.findLowestEmptyTier(chosenSlot.getStackKey(), TimeFrame.CURRENT);
          if (chosenSlot.getTier() != refinedTier) {
            chosenSlot.setScTier(refinedTier);
          }
        }
      }
      refineMoveEndwayPoint(candidateMove, chosenSlot);
      // If twin decking solution was chosen, then modify twin move's endway point to match the twin slot.
      if (twinMove != null && twinSlot != null) {
        refineMoveEndwayPoint(twinMove, twinSlot);
      }
    }
  }

  /**
   * True when the end coordinates cover one bay and one cell but several tiers, meaning a whole
   * stack with no tier chosen.
   */
  protected boolean isMovePlannedToStackWithNoTier(@NotNull ICandidateMove inCandidateMove) {
    IAscCoordinates c = inCandidateMove.getEndWaypoint().getCoordinates();
    return c.spansMultipleTiers() && !c.spansMultipleBays() && !c.spansMultipleCells();
  }

  /**
   * False when there is no CHE zone overlap. Otherwise it checks the start waypoint's coordinates
   * against the overlap.
   */
  protected boolean moveStartsInCheZoneIntersection(@NotNull ICandidateMove inCandidateMove) {
    IAscBlockRange cheZoneOverlap = getCheZoneOverlapMaybeNull();
    return ((cheZoneOverlap != null) && cheZoneOverlap.contains(inCandidateMove.getStartWaypoint().getCoordinates()));
  }

  /**
   * Returns the first range that is not a transfer zone, taken from the first worker that can
   * reach the move's start. It returns null when no worker qualifies, and the caller then blocks
   * the move.
   */
  protected IAscBlockRange getStowageRangeInCheZoneOfMoveOrigin(@NotNull ICandidateMove inCandidateMove) {
    IAscWaypoint startWaypoint = inCandidateMove.getStartWaypoint();
    for (IAscWorker worker : getContext().getModel().getWorkers()) {
      if (worker.isAccessible(startWaypoint)) {
        for (IAscBlockRange r : worker.getRanges()) {
          if (!r.isTransferZone()) {
            return r;
          }
        }
      }
    }
    return null;
  }

  /**
   * Split moves of the three SPLIT purposes skip reefer validation when they are decked.
   */
  protected boolean getSkipReeferValidationForRefinement(ICandidateMove inCandidateMove) {
    WaMovePurposeEnum movePurpose = inCandidateMove.getMovePurpose();
    return WaMovePurposeEnum.SPLIT_INTRASTACK.equals(movePurpose) ||
            WaMovePurposeEnum.SPLIT_TRANSFER_IN.equals(movePurpose) ||
            WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(movePurpose);
  }

  /**
   * Cases are checked in order: first part of a split move gives the CHE zone overlap; a start
   * inside the overlap gives the whole stowage block; a TRANSFER_IN from a cantilever transfer
   * zone with exactly two workers that can both reach the start gives the combined CHE zone;
   * anything else gives the origin worker's stowage range.
   */
  protected IAscBlockRange getDeckingRangeForRefinement(ICandidateMove inCandidateMove) {
    if (isFirstPartOfSplitMove(inCandidateMove)) {
      return getCheZoneOverlapMaybeNull();
    } else if (moveStartsInCheZoneIntersection(inCandidateMove)) {
      return getContext().getModel().getASCLayout().getStowageBlock();
    } else if (WaMovePurposeEnum.TRANSFER_IN.equals(inCandidateMove.getMovePurpose())
        && shouldInvokeProximityDeckingStrategy(inCandidateMove)
        && getContext().getModel().getWorkers().size() == 2 && canBothWorkersReachStartWaypoint(inCandidateMove.getStartWaypoint())) {
      return getCombinedCheZoneMaybeNull();
    } else {
      return getStowageRangeInCheZoneOfMoveOrigin(inCandidateMove);
    }
  }

  protected boolean shouldInvokeProximityDeckingStrategy(ICandidateMove inCandidateNove) {
    return inCandidateNove.getStartWaypoint().getCoordinates().isCantileverTransferZone();
  }

  /**
   * A move counts as the first part of a split only if it has one of the SPLIT purposes and also
   * carries a SUCCEEDING_CANDIDATE_MOVE property.
   */
  protected boolean isFirstPartOfSplitMove(@NotNull ICandidateMove inCandidateMove) {
    WaMovePurposeEnum movePurpose = inCandidateMove.getMovePurpose();
    if (WaMovePurposeEnum.SPLIT_INTRASTACK.equals(movePurpose) ||
        WaMovePurposeEnum.SPLIT_TRANSFER_IN.equals(movePurpose) || WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(movePurpose)) {
      ICandidateMove succeedingCandidateMove = (ICandidateMove) inCandidateMove
          .getOptionalProperty("SUCCEEDING_CANDIDATE_MOVE");

      if (succeedingCandidateMove != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks every worker in the model, not just two. It returns true when there are no workers;
   * getDeckingRangeForRefinement calls it only when there are exactly two.
   */
  protected boolean canBothWorkersReachStartWaypoint(@NotNull IAscWaypoint inStartWaypoint) {
    IndexSet<IAscWorker> workers = _ascModel.getWorkers();
    boolean canReach = true;
    for (IAscWorker worker : workers) {
      if (!worker.isAccessible(inStartWaypoint)) {
        canReach = false;
        break;
      }
    }
    return canReach;
  }

  /**
   * Needs at least two workers, because it reads list positions 0 and 1. If only one worker is
   * available, that worker's range is returned as it is. If neither is available, the result is
   * null.
   */
  protected IAscBlockRange getCombinedCheZoneMaybeNull() {
    List<IAscWorker> workers = new ArrayList<>(_ascModel.getWorkers().getCollection());
    IAscWorker worker1 = workers.get(0);
    IAscWorker worker2 = workers.get(1);

    if(worker1 == worker2) {
      return null;
    }
    IAscBlockRange r1 = worker1.getRangeOverStowageBlock();
    IAscBlockRange r2 = worker2.getRangeOverStowageBlock();

    if (!worker1.isAscWorkerAvailable() && !worker2.isAscWorkerAvailable()) {
      return null;
    }
    if (!worker1.isAscWorkerAvailable()) {
      return r2;
    }
    if (!worker2.isAscWorkerAvailable()) {
      return r1;
    }
    // The ranges are merged only when both are non-null and belong to the same block. Different
    // block names end up returning null, and if one range is null the other is returned.
    if (r1 != null && r2 != null) {
      if (r1.getBlockName().equals(r2.getBlockName())) {
        // The combined range spans from the lowest first index to the highest last index of both workers' ranges.
        int minBayIndex = Math.min(r1.getFirstBayIndex(), r2.getFirstBayIndex());
        int maxBayIndex = Math.max(r1.getLastBayIndex(), r2.getLastBayIndex());
        int minCellIndex = Math.min(r1.getFirstCellIndex(), r2.getFirstCellIndex());
        int maxCellIndex = Math.max(r1.getLastCellIndex(), r2.getLastCellIndex());
        int minTierIndex = Math.min(r1.getFirstTierIndex(), r2.getFirstTierIndex());
        int maxTierIndex = Math.max(r1.getLastTierIndex(), r2.getLastTierIndex());
        if (maxBayIndex >= minBayIndex && maxCellIndex >= minCellIndex && maxTierIndex >= minTierIndex) {
          return new BasicAscBlockRange(r1.getBlockName(), minBayIndex, maxBayIndex,
              minCellIndex, maxCellIndex, minTierIndex, maxTierIndex, r1.getTzAssociation());
        } else {
          return null;
        }
      }
    } else {
      if (r1 != null) {
        return r1;
      } else if (r2 != null) {
        return r2;
      }
    }
    return null;
  }

  /**
   * The stacking factors of units on tiers from the stack's min tier up to, but not including,
   * inTierLimit are compared with the moving unit's. For example, with min tier 1 and a limit of
   * 3, tiers 1 and 2 are checked. If the moving unit has no factor, the check passes. A unit below
   * with a null factor fails it, because equals(null) is false.
   */
  protected boolean isStackingFactorSameAsOtherUnitsInStack(@NotNull IStowStack inStowStack, @NotNull IStowUnit inStowUnit, int inTierLimit){
    String ufvStackingFactor = inStowUnit.getUfvStackingFactor();
    if(ufvStackingFactor == null){
      LOGGER.warn("Stacking factor is NULL for " + inStowUnit.getIdentifierKey() + ", please ensure N4FACT privilege is enabled in XPS-Client and running");
      return true;
    }
    for (int iTier = inStowStack.getMinTier(); iTier < inTierLimit; iTier++) {
      Collection<IStowUnit> units = inStowStack.getOccupantsAtTier(iTier);
      for (IStowUnit unit : units) {
        String unitSF = unit.getUfvStackingFactor();
        if(unitSF == null){
          LOGGER.warn("Stacking factor is NULL for " + unit.getIdentifierKey() + ", please ensure N4FACT privilege is enabled in XPS-Client and running");
        }
        if(!ufvStackingFactor.equals(unitSF)){
          LOGGER.info(inStowUnit.getIdentifierKey() + " cannot be refined to stack " + inStowStack.getBinName() + ", as the stacking factor differs from " + unit.getIdentifierKey());
          return false;
        }
      }
    }
    return true;
  }

  @SuppressWarnings("unused")
  public int getRefinedMoveCount() {
    return _movesToRefine.size();
  }

  @Nullable
  protected ChosenSlot getProximityDeckingSolution(@NotNull ICandidateMove inMove,
      @NotNull IAscBlockRange inRangeForRefinement, @NotNull List<Serializable> inExcludedStacks) throws BizViolation {
    // Asks the control manager about this single unit, limited to the range's bays and cells and
    // excluding the given stacks. Tier bounds from the range are not passed. The first slot
    // returned for the unit is used, and null is returned when the map or the list is null or
    // empty.
    List<Serializable> ufvKeyList = Lists.newArrayList(new Serializable[] { inMove.getUfvGkey() });
    IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
    Map<Serializable, List<ChosenSlot>> cSlotMap = controlManager.findProximityIntraBlockDeckingSolution(ufvKeyList,
        _mainStowageBlock.getPrimaryKey(), inRangeForRefinement.getFirstBayIndex(),
        inRangeForRefinement.getLastBayIndex(), inRangeForRefinement.getFirstCellIndex(),
        inRangeForRefinement.getLastCellIndex(), inExcludedStacks, Collections.emptyList(), TimeFrame.IMMINENT, -1.0,
        false, null, true);
    List<ChosenSlot> slots = (cSlotMap != null)
        ? cSlotMap.get(inMove.getUfvGkey())
        : null;
    return (slots != null && !slots.isEmpty())
        ? slots.get(0)
        : null;
  }

  protected ChosenSlot getSingleDeckingSolution(@NotNull ICandidateMove inMove,
      @NotNull IAscBlockRange inRangeForRefinement, @NotNull List<Serializable> inExcludedStacks,
      boolean inSkipReeferValidation) {
    return getDeckingSolution(inMove, inRangeForRefinement, inExcludedStacks, inSkipReeferValidation, false);
  }

  protected ChosenSlot getTwinDeckingSolution(@NotNull ICandidateMove inMove,
      @NotNull IAscBlockRange inRangeForRefinement, @NotNull List<Serializable> inExcludedStacks,
      boolean inSkipReeferValidation) {
    return getDeckingSolution(inMove, inRangeForRefinement, inExcludedStacks, inSkipReeferValidation, true);
  }

  /**
   * Single and twin decking both end up here. They differ only in the twin flag passed to the
   * shared decking call, which always uses the main stowage block's primary key.
   */
  protected ChosenSlot getDeckingSolution(@NotNull ICandidateMove inMove,
                                          @NotNull IAscBlockRange inRangeForRefinement, @NotNull List<Serializable> inExcludedStacks,
                                          boolean inSkipReeferValidation, boolean inIsTwinDecking) {
    return findIntraBlockDeckingSolution(inMove, inRangeForRefinement, _mainStowageBlock.getPrimaryKey(), inExcludedStacks,
        inSkipReeferValidation, true, inIsTwinDecking);
  }

  /**
   * False for a move with no twin. Otherwise it is true when either twin has already failed twin
   * decking, so a failed pair is never tried again as a twin.
   */
  protected boolean isMoveOrTwinMoveFailedTwinDecking(@NotNull ICandidateMove inMove) {
    ICandidateMove twinMove = inMove.getTwinLiftCompanion();
    if (twinMove == null) {
      return false;
    }
    return _twinDeckingFailedMoves.contains(inMove) || _twinDeckingFailedMoves.contains(twinMove);
  }

  /**
   * Builds a waypoint from the slot and applies it, which also resets the start of an accepted
   * succeeding move. The slot is then tagged as an intrablock refinement and stored on the move.
   */
  protected void refineMoveEndwayPoint(@NotNull ICandidateMove inCandidateMove, @NotNull ChosenSlot inChosenSlot) {
    IAscWaypoint endWaypoint = createWaypointForValidSlot(inChosenSlot);
    applyWaypoint(inCandidateMove, endWaypoint);
    inChosenSlot.setDeckingType(DeckingTypeEnum.INTRABLOCK_REFINEMENT);
    inCandidateMove.setSnapshotDeckingChosenSlot(inChosenSlot);
  }

  /**
   * Moves whose fully defined end in the main stowage block must pass stow validation.
   * updateEndPoint adds to it as well.
   */
  protected final Set<ICandidateMove> _movesToValidate = new HashSet<>();
  /**
   * Filled by the first two phases and read by doRefinements. Its size is what getRefinedMoveCount
   * reports.
   */
  protected final Set<ICandidateMove> _movesToRefine = new HashSet<>();
  /**
   * Moves that won a twin decking solution. Their companions are skipped later in doRefinements.
   */
  protected final Set<ICandidateMove> _twinDeckedMoves = new HashSet<>();
  /**
   * Moves whose twin decking attempt failed. Both twins then fall back to single decking.
   */
  protected final Set<ICandidateMove> _twinDeckingFailedMoves = new HashSet<>();
  /**
   * Moves moved to another tier in the same stack during validation. They are checked again
   * afterwards for a tier mismatch with their twin.
   */
  protected final Set<ICandidateMove> _movesCorrectedToSameStack = new HashSet<>();
  private AscBinModelWaypointFactory _waypointFactory;
  private StackBlock _mainStowageBlock;
  private ICandidateMoveCollection _candidateMoves;
  private static final Logger LOGGER = Logger.getLogger(AscMoveRefinementComponent.class);

}
