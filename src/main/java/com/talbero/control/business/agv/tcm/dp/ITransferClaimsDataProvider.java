package com.talbero.control.business.agv.tcm.dp;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.agv.tcm.model.ITransferClaimsModel;
import com.talbero.control.business.dispatch.CompositeValidatorContext;
import com.talbero.inventory.business.moves.WorkInstruction;

/**
 * Builds the transfer claims model of a dispatch.
 */
public interface ITransferClaimsDataProvider {
    /** Builds the transfer claims model. */
    ITransferClaimsModel buildTransferClaimsModel(CompositeValidatorContext inValidatorContext, Che inChe, WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment);
}
