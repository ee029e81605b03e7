/*
 * Checks the work instruction of a dispatch request and puts it in the context for later handlers.
 * Rehandle requests skip the check entirely. Otherwise the request fails if its wi gkey is null,
 * if no instruction exists for that gkey, or if the instruction's stage is not accepted; the stage
 * failure message names PLANNED and the actual stage.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.inventory.business.moves.WorkInstruction;

public class RtgDispatchWiStatusValidation extends AbstractDispatchHandler {

	@Override
	public void process() {
		IDispatchRequest request = getDispatchRequest();

		if (!isWorkInstructionRequired(request)) {
			return;
		}

		Long wiGkey = request.getWiGkey();
		if (wiGkey == null) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "rtg wi gkey is null"));
			return;
		}

		WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey);
		if (wi == null) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "work instruction not found in database, gkey: " + wiGkey));
			return;
		}

		if (!isAllowedMoveStage(wi)) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_INVALID_WI_MOVE_STAGE, WiMoveStageEnum.PLANNED.getName(), wi.getWiMoveStage().getName()));
			return;
		}
		_context.putValue(RtgKeys.RTG_WORK_INSTRUCTION, wi);

	}

   /**
    * Only PLANNED passes. Calling equals on the constant means a null stage returns false rather
    * than throwing.
    */
   protected boolean isAllowedMoveStage(WorkInstruction inWi) {
	   return WiMoveStageEnum.PLANNED.equals(inWi.getWiMoveStage());
   }

    /**
     * The purpose is compared by reference, so any other purpose, including null, requires an
     * instruction.
     */
    protected boolean isWorkInstructionRequired(IDispatchRequest inRequest) {
		// Rehandle moves are dispatched without a work instruction
	   return inRequest.getWaMovePurpose() != WaMovePurposeEnum.REHANDLE;
	}
}
