package com.talbero.control.business.model;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IAscMoveRequestDataProvider;
import com.talbero.control.business.api.IAscMoveValidationResult;
import com.talbero.control.business.api.IAscMoveValidator;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.dispatch.CandidateUtrForOutboundAscMoveFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Each check returns pass or fail, an audit message naming the first condition that failed and, on
 * pass, the last known position to use as destination.
 */
public class AscMoveValidator implements IAscMoveValidator {
	@Override
	public IAscMoveValidationResult isCoupledUtrInTransferZoneToCollect(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		return isCoupledUtrInTransferZoneToCollect(new AscMoveRequestDataProvider(inWorkInstruction));
	}

	@Override
	public IAscMoveValidationResult isChassisInTransferZoneToCollect(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		return isChassisInTransferZoneToCollect(new AscMoveRequestDataProvider(inWorkInstruction));
	}

	/**
	 * Returns true and passed last known position of the UTR that is
	 *  1. on the ITV work assignment of the work instruction and at row to collect the container.
	 *  2. found in the transfer zone of the stowage block.
	 * @param inAscMoveRequestData the ASC Move data provider
	 * @return true if the utr is found within the allowed limit for the transfer zone.
	 */
	@Override
	public IAscMoveValidationResult isCoupledUtrInTransferZoneToCollect(@NotNull IAscMoveRequestDataProvider inAscMoveRequestData) throws BizViolation {
		// Checks run in order and return at the first failure, so each audit message names one
		// reason only.
		WorkInstruction wi = inAscMoveRequestData.getWorkInstruction();
		WorkAssignment utrWa = wi.getWiItvWorkAssignment();
		if (utrWa == null) {
			String auditMessage = String.format("(%s) not dispatched to ITV; itvWorkAssignment is null", wi);
			return new AscMoveValidationResult(false, auditMessage);
		}
		Che utr = utrWa.getWorkassignmentChe();
		if (utr == null) {
			String auditMessage = String.format("che on (%s) is null", utrWa);
			return new AscMoveValidationResult(false, auditMessage);
		}
		CheJobStepStateEnum utrJobStepState = utr.getCheJobStepStateEnum();
		// Only a UTR that has reached the row to collect the container qualifies; any other job
		// step state, including null, fails.
		if (!CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(utrJobStepState)) {
			String auditMessage = String.format("Job step state of (%s) is not (%s), jobStepState= (%s)",
					utr, CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey(), utrJobStepState);
			return new AscMoveValidationResult(false, auditMessage);
		}
		LocPosition utrLastKnownPosition = utr.getCheLastKnownLocPos();
		// The bin is required because the block of the UTR is derived from it below.
		if (utrLastKnownPosition == null || utrLastKnownPosition.getPosBin() == null) {
			String auditMessage = String.format("(%s) last known position (%s) is null or has no bin ", utr, utrLastKnownPosition);
			return new AscMoveValidationResult(false, auditMessage);
		}
		if (!inAscMoveRequestData.isPositionInTransferZoneOfStowageBlock(utrLastKnownPosition)) {
			String auditMessage = String.format("(%s) last known position (%s) is not in the block ", utr, utrLastKnownPosition);
			return new AscMoveValidationResult(false, auditMessage);
		}

		//Coupled dispatched UTR in transfer zone case.
		WorkInstruction ascWi = null;
		// When the previous work instruction is still incomplete, the candidate search runs
		// against it instead of this one.
		if (wi.getPreviousWorkInstruction() != null && !wi.getPreviousWorkInstruction().isWiMoveComplete()) {
			ascWi = wi.getPreviousWorkInstruction();
		} else {
			ascWi = wi;
		}

		AbstractBin utrBin = utrLastKnownPosition.getPosBin();
		StackBlock utrBlock = utrBin != null ? AscSchedulerUtils.getOwningBlock(utrBin) : null;
		// In a transtainer transfer zone block the UTR must also be among the candidates found for
		// the move; in other blocks the transfer-zone check alone is enough to pass.
		if (ascWi != null && utrBlock != null && utrBlock.isTranstainerTransferZoneBlock()) {
			return findDispatchedUtrForTranstainerBlock(ascWi, utrWa, utr, utrLastKnownPosition);
		}

		String auditMessage = String.format("(%s) was found in the transfer zone position (%s)", utr, utrLastKnownPosition);
		return new AscMoveValidationResult(true, utrLastKnownPosition, auditMessage);
	}

	/**
	 * Returns true and passed last known position of the Chassis
	 * if the chassis assigned to the work instruction is found in the transfer zone of the stowage block
	 * and can be married to the container in the ASC Move.
	 *
	 * @param inAscMoveRequestData the ASC move data
	 * @return true and passed last known position of the Chassis if the chassis is found within the allowed limit for the transfer zone and can be married to the container in the ASC Move.
	 */
	@Override
	public IAscMoveValidationResult isChassisInTransferZoneToCollect(@NotNull IAscMoveRequestDataProvider inAscMoveRequestData) throws BizViolation {
		WorkInstruction wi = inAscMoveRequestData.getWorkInstruction();
		String wiAssignedChassis = wi.getWiAssignedChassId();
		// A chassis must be assigned by id; null or empty fails before any lookup.
		if (wiAssignedChassis == null || StringUtils.isEmpty(wiAssignedChassis)) {
			String auditMessage = String.format("(%s) has no assigned chassis", wi);
			return new AscMoveValidationResult(false, auditMessage);
		}
		UnitManager um = (UnitManager) Roastery.getBean("unitManager");
		// The lookup is by unit digits and only an active visit counts.
		UnitFacilityVisit chsUfv = um.findActiveUfvForUnitDigits(wiAssignedChassis);
		if (chsUfv == null) {
			String auditMessage = String.format("chassis ufv is null, wiAssignedChassis= (%s)", wiAssignedChassis);
			return new AscMoveValidationResult(false, auditMessage);
		}
		LocPosition chsUfvLastKnownPos = chsUfv.getUfvLastKnownPosition();
		if (chsUfvLastKnownPos == null) {
			String auditMessage = String.format("(%s) last known position is null", chsUfv);
			return new AscMoveValidationResult(false, auditMessage);
		}

		//check if chassis within exchange lane close enough.
		if (!inAscMoveRequestData.isPositionInTransferZoneOfStowageBlock(chsUfvLastKnownPos)) {
			String auditMessage = String.format("(%s) is not in exchange lane, last known position (%s) ", chsUfv, chsUfvLastKnownPos);
			return new AscMoveValidationResult(false, auditMessage);
		}

		//check if chassis can marry the container.
		if (!ControlUtils.canChassisMarryToContainer(wi.getWiUfv(), chsUfv)) {
			String auditMessage = String.format("Chassis (%s) cannot be married to container (%s)", chsUfv, wi);
			return new AscMoveValidationResult(false, auditMessage);
		}
		String auditMessage = String.format("Chassis (%s) is in exchange lane and marry is allowed", chsUfv);
		return new AscMoveValidationResult(true, chsUfvLastKnownPos, auditMessage);
	}

	/**
	 * Passes only when inUtr is among the ches the finder returns for inWi in ATROWTOCOLLECTCNTR;
	 * a null or empty candidate list fails with its own message.
	 */
	private IAscMoveValidationResult findDispatchedUtrForTranstainerBlock(@NotNull WorkInstruction inWi, @NotNull WorkAssignment inUtrWa,
	                                                                      @NotNull Che inUtr, @NotNull LocPosition inUtrLastKnownPosition) {
		// Candidate che must be in ATROWTOCOLLECTCNTR state.
		List<Che> candidateChes = new CandidateUtrForOutboundAscMoveFinder(inWi, new CheJobStepStateEnum[]{CheJobStepStateEnum.ATROWTOCOLLECTCNTR})
				.findValidItvParkedAtTransferPointForMove();

		if (candidateChes != null && !candidateChes.isEmpty()) {
			Che utrCheAtAllowableTp = null;
			for (Che che : candidateChes) {
				if (che != null && che.equals(inUtr)
				    ) {
					utrCheAtAllowableTp = che;
				}
			}
			if (utrCheAtAllowableTp == null) {
				String auditMessage = String.format("No UTR che found within ASCDRT allowable limit for (%s)", inUtrWa);
				return new AscMoveValidationResult(false, auditMessage);
			} else {
				String auditMessage = String.format("(%s) was found in the transfer zone position (%s)", inUtr, inUtrLastKnownPosition);
				return new AscMoveValidationResult(true, inUtrLastKnownPosition, auditMessage);
			}
		} else {
			String auditMessage = String.format("No candidate ches found within ASCDRT allowable limit for (%s)", inUtrWa);
			return new AscMoveValidationResult(false, auditMessage);
		}
	}

	/**
	 * Value object for result of ASC Move validation
	 */
	protected static class AscMoveValidationResult implements IAscMoveValidationResult {

		private final boolean _isTrue;
		private final LocPosition _locPosition;
		private final String _auditMessage;

		/**
		 * Constructor without destination LocPosition
		 *
		 * @param inIsTrue        true if validation passed; false otherwise.
		 * @param inAuditMessage  reason for the result
		 */
		protected AscMoveValidationResult(boolean inIsTrue, String inAuditMessage) {
			_isTrue = inIsTrue;
			_locPosition = null;
			_auditMessage = inAuditMessage;
		}

		/**
		 * Constructor with destination LocPosition
		 *
		 * @param inIsTrue        true if validation passed; false otherwise.
		 * @param inLocPosition   destination LocPosition of the ASC move
		 * @param inAuditMessage  reason for the result
		 */
		protected AscMoveValidationResult(boolean inIsTrue, LocPosition inLocPosition, String inAuditMessage) {
			_isTrue = inIsTrue;
			_locPosition = inLocPosition;
			_auditMessage = inAuditMessage;
		}

		@Override
		public boolean isTrue() {
			return _isTrue;
		}

		@Override
		public String getAuditMessage() {
			return _auditMessage;
		}

		@Override
		public LocPosition getDestinationForOutboundMove() {
			// A failed result never exposes a destination, even if a position was passed in.
			if (_isTrue) {
				return _locPosition;
			} else {
				return null;
			}
		}
	}
}
