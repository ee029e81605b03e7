/*
 * For each accepted candidate move that is not ongoing, the snapshot move's target time is set
 * from its transport interchange time, or from its intrastack deadline when that is absent. A
 * lateness penalty offset is then set, but only when a target time was found. The offset is a base
 * value looked up by move category in the configured lateness offsets, plus _secondTwinOffset when
 * a twin partner is found in the same stowage-block bay. Road moves find partners through a
 * database query on the same truck visit. UTR-related moves follow the twin companion links
 * instead. beforeProcess must run before doRun so that _latenessOffsets is loaded.
 */
package com.talbero.control.business.asc.reader.carmg;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CarmgTargetTimeComponent extends AbstractAscModelReaderComponent {
	private static final Logger LOGGER = Logger.getLogger(CarmgTargetTimeComponent.class);
	/**
	 * These statuses decide whether a partner's work assignment counts as current or completed,
	 * both in the UTR check and in the road partner query.
	 */
	private static final List<WaStatusEnum> CURRENT_OR_COMPLETED_WA_STATUS =
			ImmutableList.of(
					WaStatusEnum.UNKNOWN,
					WaStatusEnum.SENDING,
					WaStatusEnum.SENT,
					WaStatusEnum.ACCEPTED,
					WaStatusEnum.PENDING_COMPLETION,
					WaStatusEnum.COMPLETED);

	/**
	 * The map is keyed by move category name key. A category with no entry gets a base offset of
	 * 0.
	 */
	protected Map<String, Number> _latenessOffsets;
	/**
	 * This value is added to the base offset when a second twin is found. The setter returns this,
	 * so the call can be chained.
	 */
	protected int _secondTwinOffset = 200;

	@Override
	protected void beforeProcess(IAscModelReaderContext inContext) {
		_latenessOffsets = inContext.getConfigProvider().getLatenessOffsets();
		super.beforeProcess(inContext);
	}

	@Override
	protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
		for (ICandidateMove move : inContext.getCandidateMoves().filter(
				Predicates.and(CandidateMoveState.ACCEPTED, Predicates.not(ICandidateMove.ONGOING)))) {
			// A move with neither an interchange time nor a deadline keeps its existing target
			// time and lateness offset untouched.
			if (setTargetTime(move)) {
				setLatenessOffset(move);
			}
		}
	}

	public CarmgTargetTimeComponent setSecondTwinOffset(int inOffset) {
		_secondTwinOffset = inOffset;
		return this;
	}

	protected boolean setTargetTime(ICandidateMove inMove) {
		Date targetTime = getTargetTimeMaybeNull(inMove);
		if (targetTime != null) {
			inMove.getSnapshotMove().getMutator().setTargetTime(targetTime);
			return true;
		}
		return false;
	}

	protected Date getTargetTimeMaybeNull(ICandidateMove inMove) {
		IAscMove myMove = inMove.getSnapshotMove();
		Date targetTime = myMove.getTransportInterchangeTime();
		if (targetTime == null) {
			targetTime = myMove.getIntrastackDeadline();
		}
		return targetTime;
	}

	protected void setLatenessOffset(ICandidateMove inMove) {
		// Example: a category offset of 50 plus a found second twin with the default 200 gives a
		// penalty offset of 250.
		int offset = getBaseOffset(inMove);
		offset += getOffsetForSecondTwin(inMove);
		IAscMove myMove = inMove.getSnapshotMove();
		myMove.getMutator().setLatenessPenaltyOffset(offset);
	}

	/**
	 * Offsets the lateness penalty if we determine a twin move is on the same block.
	 */
	protected int getOffsetForSecondTwin(ICandidateMove inMove) {
		return isSecondTwinAtThisBlock(inMove) ? _secondTwinOffset : 0;
	}

	/**
	 * Determines if the other twin is in the same block and the same row,
	 * and if the other twin is scheduled on the transfer zone.
	 */
	protected boolean isSecondTwinAtThisBlock(ICandidateMove inMove) {
		// Road moves are checked before UTR moves, so a road move never reaches the UTR companion
		// logic.
		if (inMove.isTransportTypeRoad()) {
			return isSecondTwinRoad(inMove);
		}
		if (inMove.isUtrRelatedMove()) {
			return isSecondTwinUtr(inMove);
		}
		return false;
	}

	protected boolean isSecondTwinUtr(ICandidateMove inMove) {
		WorkInstruction utrWi = inMove.getRelatedUtrWi();
		if (utrWi == null) {
			inMove.addAuditMessage(Level.WARN, "cannot find utr wi");
			return false;
		}
		/*
			Inbound -- if preWi is null, then we are the carry twin, and it is assumed that the other twin must wait.
					-- if preWi is not in transfer zone, then we are not doing a sequential twin load/offload
			Outbound -- if wiCompanion is in TZ, then we are a lift twin, so the other companion will do the carry
					 -- if preWi is not in TZ, then we are not the lift twin, so there is nothing to do on this block.
		 */
		WorkInstruction carryTwin = utrWi.getTwinCompanion();
		if (carryTwin == null) {
			return false;
		}
		// For outbound moves the lift twin is the companion's previous work instruction; for
		// inbound moves it is the companion itself. A move that is neither inbound nor outbound
		// leaves it null and is rejected.
		WorkInstruction liftTwin = null;
		// check for outbound conditions
		if (inMove.isWiOutbound()) {
			// check that the previous move has a companion in the transfer zone
			liftTwin = carryTwin.getPreviousWorkInstruction();
		}
		else if (inMove.isWiInbound()) {
			liftTwin = carryTwin;
		}
		if (liftTwin == null) {
			inMove.addAuditMessage("no liftTwin is available given carryTwin=" + carryTwin);
			return false;
		}
		// An outbound lift twin counts only if its previous work instruction ends in the transfer
		// zone.
		if (inMove.isWiOutbound() && !liftTwin.getWiToPosition().isTransferZone()) {
			inMove.addAuditMessage("previous work instruction is not part of this twin outbound move: " + liftTwin);
			return false;
		}
		inMove.addAuditMessage("found liftTwin=" + liftTwin.describeWi());
		WorkAssignment yardCraneWa = liftTwin.getWiCheWorkAssignment();
		if (yardCraneWa == null) {
			inMove.addAuditMessage("wiCheWorkAssignment is null for " + liftTwin);
			return false;
		}
		WaStatusEnum waStatus = yardCraneWa.getWorkassignmentStatusEnum();
		if (!CURRENT_OR_COMPLETED_WA_STATUS.contains(waStatus)) {
			inMove.addAuditMessage("liftTwin not eligible: " + waStatus.getName());
			return false;
		}
		int candidateMoveBayIndex = getBayIndexInStowageBlock(inMove);
		// Inbound moves compare the partner's destination bay and outbound moves its origin bay.
		// The partner's bay must equal the candidate's bay index in the stowage block.
		LocPosition stowPosition = inMove.isWiInbound() ? liftTwin.getWiToPosition() : liftTwin.getWiFromPosition();
		OptionalInt bayIndex = getBayIndexForPositionInStowageBlock(stowPosition);
		if (!bayIndex.isPresent()) {
			inMove.addAuditMessage("no bay index for partner at: " + stowPosition);
			return false;
		}
		if (bayIndex.getAsInt() != candidateMoveBayIndex) {
			inMove.addAuditMessage("partner twin is in a different row: " + stowPosition);
			return false;
		}
		inMove.addAuditMessage("isSecondTwin=true, partner: " + liftTwin);
		return true;
	}

	protected boolean isSecondTwinRoad(ICandidateMove inMove) {
		// The first partner in the same bay makes the move a second twin. Partners with no bay
		// index or a different bay are audited and skipped.
		List<WorkInstruction> partners = getPartnerRoadWis(inMove);
		if (partners.isEmpty()) {
			return false;
		}
		int candidateMoveBayIndex = getBayIndexInStowageBlock(inMove);
		for (WorkInstruction otherWi : partners) {
			LocPosition stowPosition = inMove.isWiInbound() ? otherWi.getWiToPosition() : otherWi.getWiFromPosition();
			OptionalInt bayIndex = getBayIndexForPositionInStowageBlock(stowPosition);
			if (!bayIndex.isPresent()) {
				inMove.addAuditMessage("no bay index for partner at: " + stowPosition);
				continue;
			}
			if (bayIndex.getAsInt() != candidateMoveBayIndex) {
				inMove.addAuditMessage("partner twin is in a different row: " + otherWi);
				continue;
			}
			inMove.addAuditMessage("isSecondTwin=true, partner: " + otherWi);
			return true;
		}
		return false;
	}

	/**
	 * Finds other wis with the same tv and move kind whose che work assignment is current or completed.
	 */
	protected List<WorkInstruction> getPartnerRoadWis(ICandidateMove inMove) {
		WorkInstruction wi = inMove.getWorkInstruction();
		Long tvGkey = wi.getWiTvGkey();
		// Without a truck visit key no partners can be queried, so an empty list is returned with
		// a warning audit.
		if (tvGkey == null) {
			inMove.addAuditMessage(Level.WARN, "cannot find truck visit gkey");
			return Collections.emptyList();
		}
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
		dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_TV_GKEY, tvGkey));
		dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, wi.getWiMoveKind()));
		// The candidate's own work instruction is excluded, so it can never be its own partner.
		dq.addDqPredicate(PredicateFactory.ne(MovesField.WI_GKEY, wi.getWiGkey()));
		dq.addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, CURRENT_OR_COMPLETED_WA_STATUS));
		@SuppressWarnings("unchecked")
		List<WorkInstruction> partners = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		if (!partners.isEmpty()) {
			inMove.addAuditMessage("partners: " + partners);
		}
		return partners;
	}

	protected int getBaseOffset(ICandidateMove inMove) {
		IAscMove myMove = inMove.getSnapshotMove();
		// The category's name key selects the entry. A null entry yields 0, and any other Number
		// is truncated by intValue.
		Number value = _latenessOffsets.get(myMove.getMoveCategory().getNameKey());
		return value == null ? 0 : value.intValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}
}
