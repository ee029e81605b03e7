/*
 * Builds short-term candidate moves from the preposition moves already recorded in
 * _existingPrepositions, splitting them by whether they carry a related work instruction key.
 * Moves without that key are treated as road prepositions: their time is the unit visit's delivery
 * appointment and their move kind is Receival. Moves with the key take both values from the loaded
 * work instruction. Each path loads its entity through HibernateApi and skips the move when a
 * lookup returns null. Otherwise it creates an EXCLUDED candidate, syncs it with its AscMove, sets
 * the same five PREPOSITION_* optional properties, registers it in _candidateMoves and returns it
 * in its list.
 */
package com.talbero.control.business.asc.reader.st;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscPrepositionFinderComponent;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ShortTermPrepositionComponent
    extends AscPrepositionFinderComponent {

  @Override
  protected List<ICandidateMove> findCandidatePrepositionsFromRoadMoves() {
    LOGGER.debug("entering findCandidatePrepositionsFromRoadMoves");
    List<ICandidateMove> moves = new LinkedList<ICandidateMove>();
    // Predicates.not over HAS_RELATED_WI_GKEY selects the moves whose related work instruction key
    // is null, the exact complement of the set used for work-instruction prepositions, so each
    // existing preposition goes down one path only.
    List<AscMove> roadPrepositions = Lists.newArrayList(Iterables.filter(_existingPrepositions, Predicates.not(HAS_RELATED_WI_GKEY)));
    for (AscMove m : roadPrepositions) {
      Serializable ufvGkey = m.getUfvGkey();
      UnitFacilityVisit ufv = (UnitFacilityVisit)HibernateApi.getInstance().get(UnitFacilityVisit.class,
                                                                                ufvGkey);
      // A missing unit visit drops only this move; the loop continues with the rest.
      if (ufv == null) {
        LOGGER.debug("preposition move is ignored, cannot locate ufv [gkey=" + ufvGkey + "]");
        continue;
      }
      Date appointmentTime = ufv.getUfvDlvTimeAppntmnt();
      // Without an appointment there is no estimated move time, so the move is not turned into a
      // candidate.
      if (appointmentTime == null) {
        LOGGER.debug("preposition no longer has an appointment time: " + ufv);
        continue;
      }
      // The start waypoint is the unit's last known position.
      IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(ufv.getUfvLastKnownPosition());

      // Candidates start in the EXCLUDED state, and nothing in this method changes that state.
      ICandidateMove prepositionMove = getContext().getCandidateMoveFactory().createCandidateMove(m,
                                                                                                  "preposition for road move " + ufv,
                                                                                                  CandidateMoveState.EXCLUDED);
      syncCandidateMoveWithAscMove(prepositionMove, m);
      prepositionMove.setOptionalProperty("PREPOSITION_ESTIMATED_MOVE_TIME", appointmentTime);
      prepositionMove.setOptionalProperty("PREPOSITION_MOVE_KIND", WiMoveKindEnum.Receival);
      prepositionMove.setOptionalProperty("PREPOSITION_UFV", ufv);
      prepositionMove.setOptionalProperty("PREPOSITION_START_WAYPOINT", startWaypoint);
      // The related key is set explicitly to null so road candidates carry the same property set
      // as work-instruction candidates.
      prepositionMove.setOptionalProperty("PREPOSITION_RELATED_WI_GKEY", null);
      // The candidate is registered in the shared _candidateMoves collection as well as returned
      // in the result list.
      _candidateMoves.addCandidateMove(prepositionMove);

      moves.add(prepositionMove);
    }
    return moves;
  }

  @Override
  protected List<ICandidateMove> findCandidatePrepositionsFromWorkInstructions() {
    LOGGER.debug("entering findCandidatePrepositionsFromWorkInstructions");
    List<ICandidateMove> moves = new LinkedList<ICandidateMove>();
    List<AscMove> wiPrepositions = Lists.newArrayList(Iterables.filter(_existingPrepositions, HAS_RELATED_WI_GKEY));
    for (AscMove m : wiPrepositions) {
      Serializable relatedWiGkey = m.getAscmoveRelatedWiGkey();
      WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class,
                                                                           relatedWiGkey);
      // A work instruction key that no longer resolves skips only this move.
      if (wi == null) {
        LOGGER.debug("preposition move is ignored, cannot locate work instruction [gkey=" + relatedWiGkey + "]");
        continue;
      }
      UnitFacilityVisit ufv = wi.getWiUfv();
      if (ufv == null) {
        LOGGER.debug("preposition move is ignored, cannot locate ufv for wi: " + wi);
        continue;
      }
      IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(ufv.getUfvLastKnownPosition());
      ICandidateMove prepositionMove = getContext().getCandidateMoveFactory().createCandidateMove(m,
                                                                                                  "preposition for wi: " + wi,
                                                                                                  CandidateMoveState.EXCLUDED);
      syncCandidateMoveWithAscMove(prepositionMove, m);
      // Timing and move kind come from the work instruction here, not from an appointment, so a
      // null estimated time is passed through unchanged.
      prepositionMove.setOptionalProperty("PREPOSITION_ESTIMATED_MOVE_TIME", wi.getWiEstimatedMoveTime());
      prepositionMove.setOptionalProperty("PREPOSITION_MOVE_KIND", wi.getWiMoveKind());
      prepositionMove.setOptionalProperty("PREPOSITION_UFV", ufv);
      prepositionMove.setOptionalProperty("PREPOSITION_START_WAYPOINT", startWaypoint);
      prepositionMove.setOptionalProperty("PREPOSITION_RELATED_WI_GKEY", wi.getWiGkey());
      _candidateMoves.addCandidateMove(prepositionMove);

      moves.add(prepositionMove);
    }
    return moves;
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(ShortTermPrepositionComponent.class);

  /**
   * Splits the existing prepositions: it is true when the move names a related work instruction.
   */
  private static final Predicate<AscMove> HAS_RELATED_WI_GKEY = new Predicate<AscMove>() {
    @Override
    public boolean apply(AscMove inAscMove) {
      return inAscMove.getAscmoveRelatedWiGkey() != null;
    }
  };

}
