/*
 * Candidate move for CARMG that finds the UTR work instruction tied to its work instruction, and
 * that instruction's estimated move time. Both results are cached as optional properties, so
 * repeat calls skip the lookup. getWiEstimatedMoveTime goes through getRelatedUtrWi, so its first
 * call fills both caches. The constructors only hand their arguments to the base class.
 */
package com.talbero.control.business.asc.candidate.carmg;

import com.google.common.base.MoreObjects;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.candidate.BasicCandidateMove;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.Date;

public class CarmgCandidateMove extends BasicCandidateMove {

	public CarmgCandidateMove(AscMove inAscMove, String inCreationReason, CandidateMoveState inInitState) {
		super(inAscMove, inCreationReason, inInitState);
	}

	public CarmgCandidateMove(WorkInstruction inWorkInstruction, String inCreationReason) {
		super(inWorkInstruction, inCreationReason);
	}

	public CarmgCandidateMove(WorkInstruction inWorkInstruction, String inCreationReason, CandidateMoveState inInitState) {
		super(inWorkInstruction, inCreationReason, inInitState);
	}
	
	public CarmgCandidateMove(UnitFacilityVisit inUfv, String inCreationReason, CandidateMoveState inInitState) {
		super(inUfv, inCreationReason, inInitState);
	}

	public CarmgCandidateMove(String inCreationReason, CandidateMoveState inInitState) {
		super(inCreationReason, inInitState);
	}

	/**
	 * Get WorkInstruction for the move. If WI is UTR, return the WI. Else return null;
	 *
	 * @return Related UTR WorkInstruction
	 */
	@Override
	public WorkInstruction getRelatedUtrWi() {
		if (_workInstruction == null) {
			return null;
		}

		// A stored WorkInstruction is the cached answer. Any other stored value marks an earlier
		// lookup that found none, so null is returned without recomputing.
		Object property = getOptionalProperty("RELATED_UTR_WI");
		if (property != null) {
			if (property instanceof WorkInstruction) {
				return (WorkInstruction) property;
			} else {
				return null;
			}
		}

		WorkInstruction utrWi = null;

		if (isWiOutbound()) { //WiCategory.EXPORT
			// For an outbound WI ending in the transfer zone, the UTR leg is the following
			// instruction, which may be null.
			if (isWiDestinationInTransferZone()) {
				utrWi = _workInstruction.getNextWorkInstruction();
			} else {
				utrWi = _workInstruction;
			}
		} else if (isWiInbound() && // WiCategory.IMPORT
						ControlUtils.isUtrWorkInstruction(_workInstruction)) {
			utrWi = _workInstruction;
		}

		// Boolean.TRUE stands in for a null result. firstNonNull needs a non-null fallback, and
		// the marker lets the next call tell a lookup that found nothing from one not yet made.
		setOptionalProperty("RELATED_UTR_WI", MoreObjects.firstNonNull(utrWi, Boolean.TRUE));
		return utrWi;
	}

	/**
	 * Get estimated move time of the related UTR work instruction.
	 *
	 * The value is cached as an optional property once found.
	 *
	 * @return Date
	 */
	@Override
	public Date getWiEstimatedMoveTime() {
		Date wiEmt = (Date) getOptionalProperty("WI_ESTIMATED_MOVE_TIME");
		WorkInstruction utrWi = getRelatedUtrWi();

		// A cached time is returned even when no UTR WI is found.
		if (wiEmt == null && utrWi != null) {
			wiEmt = utrWi.getWiEstimatedMoveTime();
			setOptionalProperty("WI_ESTIMATED_MOVE_TIME", wiEmt);
		}
		return wiEmt;
	}

}
