/*
 * Builds excluded candidate moves from preposition ASC moves that are still ongoing.
 * findExistingPrepositionsInDatabase fills the shared _existingPrepositions list with ongoing
 * moves whose purpose is PREPOSITION. The two finder methods then split that list on whether a
 * related work instruction gkey is set. Moves without one are built from their unit facility visit
 * and its delivery appointment; moves with one are built from that work instruction. Each result
 * is registered in _candidateMoves and also returned, and the finders see nothing until the list
 * has been filled.
 */
package com.talbero.control.portal.optimization.asc.reader.st;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.BasicCandidateMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AscPrepositionFinderComponent;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ShortTermPrepositionComponent extends AscPrepositionFinderComponent {

	@Override
	protected void findExistingPrepositionsInDatabase() {
		IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
		Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();
		// Only ongoing moves with the PREPOSITION purpose are kept, and addAll appends to whatever
		// the list already holds rather than replacing it.
		_existingPrepositions.addAll(moveEntityProvider.filterMovesForPurpose(WaMovePurposeEnum.PREPOSITION, ongoingMoveGkeys));
	}

	@Override
	protected List<ICandidateMove> findCandidatePrepositionsFromRoadMoves() {
		List<ICandidateMove> moves = new LinkedList<ICandidateMove>();

		// The list is copied out of the filter view, and this filter is the exact complement of
		// the one in the WI finder, so each existing preposition is handled by exactly one of the
		// two finders.
		List<AscMove> roadPrepositions = Lists.newArrayList(Iterables.filter(_existingPrepositions, Predicates.not(HAS_RELATED_WI_GKEY)));
		for (AscMove m : roadPrepositions) {
			Serializable ufvGkey = m.getUfvGkey();
			// A missing UFV row is skipped with a debug message, so one stale preposition does not
			// stop the rest of the pass.
			UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
			if (ufv == null) {
				LOGGER.debug("preposition move is ignored, cannot locate ufv [gkey=" + ufvGkey + "]");
				continue;
			}

			Date appointmentTime = ufv.getUfvDlvTimeAppntmnt();
			// A null appointment time also skips the move, because the estimated move time of a
			// road preposition comes only from that appointment.
			if (appointmentTime == null) {
				// Without an appointment time the move is no longer a candidate move
				LOGGER.debug("preposition no longer has an appointment time: " + ufv);
				continue;
			}

			IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(ufv.getUfvLastKnownPosition());
			// The candidate is bound to the ASC move found or created for the UFV gkey, not to the
			// loop's move m directly.
			AscMove ascMove = findOrCreateAscMove(ufv.getUfvGkey());

			// Road prepositions start EXCLUDED, always carry the Receival move kind and the
			// appointment time, and record a null related WI gkey.
			BasicCandidateMove prepositionMove = new BasicCandidateMove(ascMove, "preposition for road move " + ufv, CandidateMoveState.EXCLUDED);
			prepositionMove.setOptionalProperty("PREPOSITION_ESTIMATED_MOVE_TIME", appointmentTime);
			prepositionMove.setOptionalProperty("PREPOSITION_MOVE_KIND", WiMoveKindEnum.Receival);
			prepositionMove.setOptionalProperty("PREPOSITION_UFV", ufv);
			prepositionMove.setOptionalProperty("PREPOSITION_START_WAYPOINT", startWaypoint);
			prepositionMove.setOptionalProperty("PREPOSITION_RELATED_WI_GKEY", null);
			_candidateMoves.addCandidateMove(prepositionMove);
			moves.add(prepositionMove);
		}
		return moves;
	}

	@Override
	protected List<ICandidateMove> findCandidatePrepositionsFromWorkInstructions() {
		List<ICandidateMove> moves = new LinkedList<ICandidateMove>();

		// Only prepositions that reference a work instruction; the road finder takes all the
		// others.
		List<AscMove> wiPrepositions = Lists.newArrayList(Iterables.filter(_existingPrepositions, HAS_RELATED_WI_GKEY));
		for (AscMove m : wiPrepositions) {
			Serializable relatedWiGkey = m.getAscmoveRelatedWiGkey();
			WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, relatedWiGkey);
			if (wi == null) {
				LOGGER.debug("preposition move is ignored, cannot locate work instruction [gkey=" + relatedWiGkey + "]");
				continue;
			}

			// The unit comes from the work instruction rather than from the preposition's own UFV
			// gkey.
			UnitFacilityVisit ufv = wi.getWiUfv();
			if (ufv == null) {
				LOGGER.debug("preposition move is ignored, cannot locate ufv for wi: " + wi);
				continue;
			}

			IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(ufv.getUfvLastKnownPosition());
			AscMove ascMove = findOrCreateAscMove(ufv.getUfvGkey());

			BasicCandidateMove prepositionMove = new BasicCandidateMove(ascMove, "preposition for wiGkey=" + wi.getWiGkey(), CandidateMoveState.EXCLUDED);
			// Unlike road prepositions, both the time and the move kind come from the work
			// instruction, and its gkey is recorded as the related WI gkey.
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
	protected AscMove createAscMove() {
		return getContext().getAscMoveEntityProvider().createAscMove();
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	// -- Fields

	private static final Logger LOGGER = Logger.getLogger(ShortTermPrepositionComponent.class);

	/**
	 * Decides which finder owns a preposition: true sends it to the work-instruction path, false
	 * sends it to the UFV appointment path.
	 */
	private static final Predicate<AscMove> HAS_RELATED_WI_GKEY = new Predicate<AscMove>() {
		@Override
		public boolean apply(AscMove inAscMove) {
			return inAscMove.getAscmoveRelatedWiGkey() != null;
		}
	};
}
