/*
 * Grand model variant of the preposition finder. Existing prepositions are loaded from the ASC
 * move entity provider by purpose and ongoing move gkeys. New candidates are derived from accepted
 * outbound work-instruction moves whose estimated move time lies inside the preposition time
 * frame. Each new preposition is added to the shared candidate collection in the EXCLUDED state,
 * with optional properties that link it to the outbound move it precedes. Units already handled by
 * the imminent scheduler or already holding an accepted preposition are reported as ineligible,
 * and read-only entities are not updated.
 */
package com.talbero.control.portal.optimization.asc.reader.gm;

import com.google.common.base.Predicates;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.BasicCandidateMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AscPrepositionFinderComponent;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class GrandModelPrepositionComponent extends AscPrepositionFinderComponent {

  @Override
  protected void findExistingPrepositionsInDatabase() {
    final IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
    final Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();
    // Entries are appended, so anything already in _existingPrepositions stays.
    _existingPrepositions.addAll(moveEntityProvider.filterMovesForPurpose(WaMovePurposeEnum.PREPOSITION, ongoingMoveGkeys));
  }

  @Override
  protected AscMove createAscMove() {
    return getContext().getAscMoveEntityProvider().createAscMove();
  }

  @Override
  protected List<ICandidateMove> findCandidatePrepositionsFromWorkInstructions() {
    final Date startTime = getPrepositionTimeFrameStart();
    final Date endTime = getPrepositionTimeFrameEnd();
    List<ICandidateMove> moves = new LinkedList<>();

    // Only accepted moves that have a work instruction are scanned; all other moves are skipped
    // without logging.
    for (ICandidateMove outboundMove : _candidateMoves.filter(Predicates.and(CandidateMoveState.ACCEPTED, ICandidateMove.HAS_WORK_INSTRUCTION))) {
      WorkInstruction wi = outboundMove.getWorkInstruction();
      Date wiEmt = wi.getWiEstimatedMoveTime();
      UnitFacilityVisit ufv = wi.getWiUfv();
      if (!AscMove.isOutbound(outboundMove.getAscMoveEntity().getAscmovePurpose())) {
        LOGGER.debug(outboundMove.getDisplayName() + " is not outbound, preposition will not be created");
        continue;
      }
      if (wiEmt == null) {
        LOGGER.debug(outboundMove.getDisplayName() + " has null wiEmt, preposition will not be created");
        continue;
      }
      // The window is inclusive at both ends because only strictly-after and strictly-before
      // values are rejected. Example: with a window of 08:00 to 12:00, a wiEmt of 12:00 is kept
      // and 12:01 is dropped.
      if (wiEmt.after(endTime) || wiEmt.before(startTime)) {
        LOGGER.debug(outboundMove.getDisplayName() + " has wiEmt outside of the preposition time frame, preposition will not be created");
        continue;
      }
      // The entity lookup is keyed by the unit visit gkey, not by the work instruction.
      final AscMove ascMove = findOrCreateAscMove(ufv.getUfvGkey());
      // Created as EXCLUDED. The properties set below record the estimated move time, move kind,
      // unit visit, start waypoint, related work instruction and the outbound move itself.
      BasicCandidateMove prepositionMove = new BasicCandidateMove(ascMove, "preposition for wiGkey=" + wi.getWiGkey(), CandidateMoveState.EXCLUDED);
      prepositionMove.setOptionalProperty("PREPOSITION_ESTIMATED_MOVE_TIME", wiEmt);
      prepositionMove.setOptionalProperty("PREPOSITION_MOVE_KIND", wi.getWiMoveKind());
      prepositionMove.setOptionalProperty("PREPOSITION_UFV", ufv);
      prepositionMove.setOptionalProperty("PREPOSITION_START_WAYPOINT", outboundMove.getStartWaypoint());
      prepositionMove.setOptionalProperty("PREPOSITION_RELATED_WI_GKEY", wi.getWiGkey());
      prepositionMove.setOptionalProperty("PREPOSITION_FOLLOWING_MOVE", outboundMove);
      // Added both to the shared _candidateMoves and to the returned list, so later components see
      // it whatever the caller does with the list.
      _candidateMoves.addCandidateMove(prepositionMove);
      moves.add(prepositionMove);
    }
    return moves;
  }

  @Override
  protected Set<Serializable> findUfvGkeysNotEligibleForPreposition() {
    Set<Serializable> ufvGkeys = new HashSet<>();

    // Either check adds the same unit visit gkey, so a unit is ineligible if any accepted move for
    // it is imminent-managed or already a preposition, and the Set keeps one entry per unit.
    for (ICandidateMove m : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
      if (m.getAscMoveEntity().isManagedByImminentDispatchScheduler()) {
        ufvGkeys.add(m.getUfv().getUfvGkey());
      }
      if (WaMovePurposeEnum.PREPOSITION.equals(m.getAscMoveEntity().getAscmovePurpose())) {
        ufvGkeys.add(m.getUfv().getUfvGkey());
      }
    }

    return ufvGkeys;
  }

  @Override
  protected void updateAscMoveFields(ICandidateMove inMove) {
    // As in housekeeping, read-only entities keep their stored fields and only writable ones are
    // updated by the parent.
    if (!inMove.isAscMoveReadOnly()) {
      super.updateAscMoveFields(inMove);
    }
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(GrandModelPrepositionComponent.class);
}
