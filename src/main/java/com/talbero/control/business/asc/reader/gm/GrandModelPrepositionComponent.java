/*
 * Supplies the grand-model rules the base preposition finder calls, all over the shared
 * _candidateMoves collection and the preposition time frame. Road prepositions come from units in
 * the main stowage block whose delivery appointment falls inside the frame, minus units that
 * already have a work-instruction move. Further prepositions are built from accepted outbound
 * moves whose work instruction's estimated move time lies in the frame; each is registered back
 * into _candidateMoves with the following move's data attached. Units being moved by the imminent
 * dispatch scheduler or already holding a preposition are reported as ineligible. Decking ranges
 * are narrowed to where the workers' CHE zones overlap, and field updates are skipped for
 * read-only AscMoves.
 */
package com.talbero.control.business.asc.reader.gm;

import com.google.common.base.Predicates;
import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscPrepositionFinderComponent;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardBinInventoryQueryManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class GrandModelPrepositionComponent extends AscPrepositionFinderComponent {

  @Override
  protected Collection<UnitFacilityVisit> queryForGateAppointmentUfvs() {
    Date startTime = getPrepositionTimeFrameStart();
    Date endTime = getPrepositionTimeFrameEnd();

    // Both bounds are strict (gt/lt), so an appointment exactly at the frame start or end is not
    // returned.
    DomainQuery dq = YardBinInventoryQueryManager.getUfvsInYardBinsDq(Arrays.<Serializable>asList(_mainStowageBlock.getAbnGkey()));
    dq.addDqPredicate(PredicateFactory.gt(InventoryField.UFV_DLV_TIME_APPNTMNT, startTime));
    dq.addDqPredicate(PredicateFactory.lt(InventoryField.UFV_DLV_TIME_APPNTMNT, endTime));

    // Copying into a HashSet lets the loop below drop units by equality; a unit with several
    // work-instruction moves is removed once, and later remove calls just return false.
    Set<UnitFacilityVisit> ufvs = Sets.newHashSet((List<UnitFacilityVisit>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq));

    for (ICandidateMove m : _candidateMoves.filter(ICandidateMove.HAS_WORK_INSTRUCTION)) {
      final UnitFacilityVisit ufv = m.getUfv();
      if (ufvs.remove(ufv)) {
        LOGGER.debug("ufv not eligible for road preposition because a work instruction exists: " + ufv);
      }
    }

    return ufvs;
  }

  @Override
  protected List<ICandidateMove> findCandidatePrepositionsFromWorkInstructions() {
    Date startTime = getPrepositionTimeFrameStart();
    Date endTime = getPrepositionTimeFrameEnd();
    List<ICandidateMove> moves = new LinkedList<ICandidateMove>();

    for (ICandidateMove move : _candidateMoves.filter(Predicates.and(CandidateMoveState.ACCEPTED, ICandidateMove.HAS_WORK_INSTRUCTION))) {
      // Only outbound moves get a preposition; other purposes are skipped without an audit
      // message.
      if (!AscMove.isOutbound(move.getMovePurpose())) {
        continue;
      }

      WorkInstruction wi = move.getWorkInstruction();
      Date wiEmt = move.getWiEstimatedMoveTime();
      UnitFacilityVisit ufv = wi.getWiUfv();

      // checking to make sure wi has emt
      if (wiEmt == null) {
        move.addAuditMessage("has null wiEmt, preposition will not be created");
        continue;
      }

      // checking to make sure wi has emt in preposition time frame
      if (wiEmt.after(endTime) || wiEmt.before(startTime)) {
        move.addAuditMessage("has wiEmt outside of the preposition time frame, preposition will not be created: " + wiEmt);
        continue;
      }

      // The preposition starts EXCLUDED and is registered in _candidateMoves before
      // findAndSetExistingAscMove runs on it.
      ICandidateMove prepositionMove = createCandidateMove(ufv, "preposition for wi: " + wi, CandidateMoveState.EXCLUDED);
      _candidateMoves.addCandidateMove(prepositionMove);

      findAndSetExistingAscMove(prepositionMove);
      // These optional properties carry the following move's data on the preposition: its
      // estimated time, move kind, unit, start waypoint and WI gkey, plus the following move
      // itself.
      prepositionMove.setOptionalProperty("PREPOSITION_ESTIMATED_MOVE_TIME", wiEmt);
      prepositionMove.setOptionalProperty("PREPOSITION_MOVE_KIND", wi.getWiMoveKind());
      prepositionMove.setOptionalProperty("PREPOSITION_UFV", ufv);
      prepositionMove.setOptionalProperty("PREPOSITION_START_WAYPOINT", move.getStartWaypoint());
      prepositionMove.setOptionalProperty("PREPOSITION_RELATED_WI_GKEY", wi.getWiGkey());
      prepositionMove.setOptionalProperty("PREPOSITION_FOLLOWING_MOVE", move); // the move following this preposition
      moves.add(prepositionMove);
    }

    return moves;
  }

  @Override
  protected Set<Serializable> findUfvGkeysNotEligibleForPreposition() {
    // 1. filter for ufvs not eligible because lt currently moving them in idr
    // 2. filter for ufvs not eligible because there is already a preposition move
    Set<Serializable> ufvGkeys = new HashSet<Serializable>();
    // Either condition alone makes the unit ineligible; the set keeps each gkey once even when
    // several moves or both conditions hit the same unit.
    for (ICandidateMove m : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
      if (m.hasAscMoveEntity() && m.getAscMoveEntity().isManagedByImminentDispatchScheduler()) {
        ufvGkeys.add(m.getUfv().getUfvGkey());
      }

      if (WaMovePurposeEnum.PREPOSITION.equals(m.getMovePurpose())) {
        ufvGkeys.add(m.getUfv().getUfvGkey());
      }
    }

    return ufvGkeys;
  }

  @Override
  protected void updateMoveFields(ICandidateMove inMove) {
    // Read-only AscMoves keep their current fields; only writable ones get the inherited update.
    if (!inMove.isAscMoveReadOnly()) {
      super.updateMoveFields(inMove);
    }
  }

  /**
   * Creates an intersection of the default decking range and the intersection of the worker CHE zones.
   * Returns null if either range is missing.
   */
  @Override
  protected IAscBlockRange findDeckingRange(ICandidateMove inMove, IAscWaypoint inMostLikelyTransferPoint) {
    IAscBlockRange range = super.findDefaultDeckingRange(inMove, inMostLikelyTransferPoint);
    // The CHE zone intersection comes from the shared _layout and _workers, not from the move or
    // the transfer point.
    IAscBlockRange cheZoneIntersection = AscSchedulerUtils.findCheZoneIntersectionMaybeNull(_layout, _workers);

    return range != null && cheZoneIntersection != null ?
      cheZoneIntersection.createIntersectionMaybeNull(range) :
      null;

  }
  
  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(GrandModelPrepositionComponent.class);

}
