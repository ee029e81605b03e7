/*
 * Checks whether a CHE may be given a work instruction by loading CHE and work instruction facts
 * into a rule session and returning the first violation, or null when there is none. The resource
 * group name picks a mode: the laden group checks only instructions already being carried, and the
 * unladen group checks only those that are not. When the rules pass, the instruction's position is
 * added to the shared transfer point map in the context, so later checks in the same composite run
 * can see it.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.rules.AbstractStatelessRuleValidator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.CheFact;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.portal.ICheFact;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.inventory.util.position.SavedValuePositionable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * DispatchValidatorImpl - Has methods and functions to call DispatchValidation
 */
public class DispatchValidatorImpl extends AbstractStatelessRuleValidator implements IDispatchValidator {

    @Override
    public BizViolation validateDispatch(CompositeValidatorContext inValidatorContext, final Che inChe, WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment) {
        // In laden mode, an instruction that is not being carried is passed without running the
        // rules. A null instruction still goes through the rules.
        if (_laden_dispatch_validation.equals(getResources().getResourceGroupName())) {
            if (inWorkInstruction != null && !inWorkInstruction.isBeingCarried()) {
                return null;
            }
        } else if (_unladen_dispatch_validation.equals(getResources().getResourceGroupName())) {
            // In unladen mode it is the other way round: an instruction that is being carried
            // skips the rules.
            if (inWorkInstruction != null && inWorkInstruction.isBeingCarried()) {
                return null;
            }
        }
        ICheFact cheFact = new CheFact(inChe);
        IWorkInstructionFact wiFact = new WorkInstructionFact(inWorkInstruction, inWorkAssignment);
        BizViolation bv = validateDispatch(cheFact, wiFact);
        // Only an instruction that passed is added to the transfer point map. Its slot and value
        // object are saved with it so it can be checked against the other instructions at the same
        // position.
        if (bv == null && inWorkInstruction != null) {
            IPositionable wiPositionable = new SavedValuePositionable(IPositionable.PositionType.WORK_INSTRUCTION,
                    inWorkInstruction.getPrimaryKey(), inWorkInstruction.getWiPosition().getPosSlot(), inWorkInstruction.getValueObject());
            LocPosition position = CompositeValidatorUtils.getPositionToEvaluate(inWorkInstruction.getWiUyv(), inWorkInstruction.getWiGkey());
            List<IPositionable> positionables = new ArrayList<>();
            positionables.add(wiPositionable);
            inValidatorContext.appendOrCreateTransferPointMap(position, positionables);
        }
        return bv;
    }

    public BizViolation validateDispatch(final Che inChe, final WorkInstruction inWorkInstruction) {
        // Uses a new context for a single check. Positions it records are not shared, and no work
        // assignment is passed to the instruction fact.
        CompositeValidatorContext context = new CompositeValidatorContext();
        return validateDispatch(context, inChe, inWorkInstruction, null);
    }

    public BizViolation validateDispatch(final ICheFact inCheFact, final IWorkInstructionFact inWorkInstructionFact) {
        // The facts are inserted first, because validate() runs the rules against the facts
        // currently in the session.
        insertFacts(Arrays.asList((Object) inCheFact, inWorkInstructionFact));
        return validate();
    }

    protected Logger getLogger() {
        return LOGGER;
    }


    /**
     * Resource group names that switch on the laden and unladen modes. Any other group name runs
     * the rules for every instruction.
     */
    private final String _laden_dispatch_validation = "LADEN_DISPATCH_VALIDATION";
    private final String _unladen_dispatch_validation = "UNLADEN_DISPATCH_VALIDATION";
    private static final Logger LOGGER = Logger.getLogger(DispatchValidatorImpl.class);
}
