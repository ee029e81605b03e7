/*
 * Refines the inherited coupled-UTR-in-transfer-zone check for the dispatcher. It runs the base
 * check first, and when that passes it also fails the move if the UTR's attached trailer cannot be
 * married to the work instruction's container.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IAscMoveRequestDataProvider;
import com.talbero.control.business.api.IAscMoveValidationResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.jetbrains.annotations.NotNull;

public class DispatcherAscMoveValidator extends AscMoveValidator {

	/**
	 * Wraps the work instruction in a request data provider so that both entry points share the
	 * overload below.
	 */
	public IAscMoveValidationResult isCoupledUtrInTransferZoneToCollect(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		return isCoupledUtrInTransferZoneToCollect(new AscMoveRequestDataProvider(inWorkInstruction));
	}

	public IAscMoveValidationResult isCoupledUtrInTransferZoneToCollect(@NotNull IAscMoveRequestDataProvider inAscMoveRequestData) throws BizViolation {
		IAscMoveValidationResult result = super.isCoupledUtrInTransferZoneToCollect(inAscMoveRequestData);

		// Only a positive base result is refined, and a negative one is returned unchanged. The
		// chain from instruction to work assignment to CHE assumes each link is present.
		if (result.isTrue()) {
			WorkInstruction wi = inAscMoveRequestData.getWorkInstruction();
			WorkAssignment utrWa = wi.getWiItvWorkAssignment();
			final Che utr = utrWa.getWorkassignmentChe();
			final String chsId = utr.getCheAttachedChassisId();
			if (!ControlUtils.canTrailerMarryContainer(utr, wi.getWiUfv())) {
				// The audit text embeds the attached chassis id and the instruction's toString,
				// for example "Chassis (X) cannot be married to container (...)".
				final String auditMessage = String.format("Chassis (%s) cannot be married to container (%s)", chsId, wi);
				return new AscMoveValidationResult(false, auditMessage);
			}
		}
		return result;
	}

}
