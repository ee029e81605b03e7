package com.talbero.control.business.dispatch;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

/**
 * Validates the dispatch of a work instruction to a CHE.
 */
public interface IDispatchValidator {
    /** Validates the dispatch. */
    BizViolation validateDispatch(CompositeValidatorContext inValidatorContext, Che inChe, WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment);
}
