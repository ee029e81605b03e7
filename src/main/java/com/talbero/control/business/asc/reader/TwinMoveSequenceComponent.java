package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicate;
import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Links an AGV move of a first twin to the snapshot move of its twin companion
 * when the twins together exceed the weight limit for handling
 */
public class TwinMoveSequenceComponent extends AbstractAscModelReaderComponent {

  /**
   * Set in beforeProcess; doRun and resolveSnapshotMove read it, so it must be assigned before
   * either runs.
   */
  private ICandidateMoveCollection _candidateMoves;

  @Override
  protected void beforeProcess(final IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);

    _candidateMoves = inContext.getCandidateMoves();
  }

  @Override
  protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
    for (final ICandidateMove candidateMove : _candidateMoves.filter(getFilter())) {
      setSingleCarryCompanionIfTotalWeightExceedsLimit(candidateMove);
    }
  }

  /**
   * AGV Moves associated with WIs that are first twin are relevant
   *
   * @return predicate for filter
   */
  protected Predicate<ICandidateMove> getFilter() {
    return new Predicate<ICandidateMove>() {
      @Override
      public boolean apply(final ICandidateMove inMove) {

        // The AGV check comes first, so the work instruction is resolved only for AGV moves.
        return inMove.isTransportTypeAgv() && isFirstTwin(inMove);
      }
    };
  }

  /**
   * A candidate move WI is a first twin in sequence if WIs twin with value is equal to NEXT
   *
   * @param inMove AGV move
   * @return true if first twin
   */
  protected boolean isFirstTwin(final ICandidateMove inMove) {
    WorkInstruction ahtWi = resolveAhtWi(inMove);
    return ahtWi != null && TwinWithEnum.NEXT.equals(ahtWi.getWiTwinWith());
  }

  /**
   * Prefers the related AGV work instruction and falls back to the move's own; returns null only
   * when both are absent.
   */
  protected WorkInstruction resolveAhtWi(final ICandidateMove inMove) {
    WorkInstruction ahtWi = inMove.getRelatedAgvWi();
    if (ahtWi == null) {
      ahtWi = inMove.getWorkInstruction();
    }
    return ahtWi;
  }

  /**
   * If total weight of twin exceeds the limit for handling,
   * indicate that first twin's companion is the second twin
   *
   * @param inMove AGV move
   * @return true if there is a twin companion because weight was exceeded
   */
  protected boolean setSingleCarryCompanionIfTotalWeightExceedsLimit(final ICandidateMove inMove) {
    WorkInstruction ahtWi = resolveAhtWi(inMove);
    if (ahtWi == null) { // No work instruction for this move
      return false;
    }

    WorkInstruction twinCompanion = ahtWi.getTwinCompanion();
    if (twinCompanion == null) { // No dependency can be established if no twin found because... there's no twin
      return false;
    }

    UnitFacilityVisit ufv = ahtWi.getWiUfv();
    UnitFacilityVisit twinUfv = twinCompanion.getWiUfv();
    // Both units are checked together as one ASH lift; the companion is linked only when that
    // combined lift is not within the limit.
    boolean weightExceedsLimit = !InventoryControlUtils.isWeightWithinLimitForHandling(CheKindEnum.ASH, CheUnitHandlingTypeEnum.LIFT, ufv, twinUfv);
    if (weightExceedsLimit) {
      setCompanion(inMove, twinCompanion);
    }
    return weightExceedsLimit;
  }

  protected void setCompanion(final ICandidateMove inMove, final WorkInstruction inTwinWi) {
    IAscMove twinMove = resolveSnapshotMove(inTwinWi);
    if (twinMove == null) {
      LOGGER.debug("No candidate move found for Wi - " + inTwinWi.describeWi());
      return;
    }
    IAscMove move = inMove.getSnapshotMove();
    // The companion's snapshot move is stored under the key "TWIN_COMPANION", which consumers read
    // back by that name.
    move.setOptionalProperty("TWIN_COMPANION", twinMove);
  }

  protected IAscMove resolveSnapshotMove(final WorkInstruction inWi) {
    // Fast path: a candidate found by gkey is used only if it is ACCEPTED; otherwise the accepted
    // moves are scanned for one whose related AGV work instruction equals inWi.
    ICandidateMove candidateMove = _candidateMoves.findByWiGkey(inWi.getWiGkey());
    if (candidateMove != null && CandidateMoveState.ACCEPTED.equals(candidateMove.getState())) {
      return candidateMove.getSnapshotMove();
    } else {
      candidateMove = null;
      for (final ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
        WorkInstruction ahtWi = move.getRelatedAgvWi();
        if (inWi.equals(ahtWi)) {
          candidateMove = move;
          break;
        }
      }
    }
    return candidateMove != null ? candidateMove.getSnapshotMove() : null;
  }

  @Override
  public boolean isEnabled(final IAscModelReaderContext inContext) {
    // Enabled by configuration, not by any field of this component.
    return inContext.getConfigProvider().isSchedulingOverweightTwinsInSequenceEnabled();
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(TwinMoveSequenceComponent.class);
}
