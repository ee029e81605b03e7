/*
 * Chains dispatch validators into one. Each validator in the list runs in list order against the
 * same context, CHE, work instruction and work assignment. The first BizViolation returned ends
 * the loop and becomes the result, so a null result means every validator allowed the dispatch.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import org.apache.log4j.Logger;

public class CompositeDispatchValidator implements IDispatchValidator {
    private static final Logger LOGGER = Logger.getLogger(CompositeDispatchValidator.class);

    /**
     * Held as given and not copied; its order decides which violation is reported when several
     * validators would object.
     */
    private List<IDispatchValidator> _compositeDispatchValidatorList;

    public CompositeDispatchValidator(List<IDispatchValidator> inICompositeDispatchValidators) {
        _compositeDispatchValidatorList = inICompositeDispatchValidators;
    }

    @Override
    public BizViolation validateDispatch(
            CompositeValidatorContext inValidatorContext,
            Che inChe,
            WorkInstruction inWorkInstruction,
            WorkAssignment inWorkAssignment
    ) {
        BizViolation bv = null;
        // An empty list leaves bv null and allows the dispatch; with [A, B], if A returns a
        // violation, B never runs.
        for (IDispatchValidator validator : _compositeDispatchValidatorList) {
            LOGGER.debug("Executing composite dispatch validator [" + validator.getClass() + "]");
            bv = validator.validateDispatch(inValidatorContext, inChe,inWorkInstruction, inWorkAssignment);
            if (null != bv) {
                LOGGER.debug("Composite dispatch validator [" + validator.getClass() + "]..had BizViolation [" +
                        bv.getMessage() + "]");
                break;
            }
        }
    return bv;
    }

    /**
     * Returns the constructor's list itself, so changes made through it alter the chain.
     */
    public List<IDispatchValidator> getCompositeDispatchValidatorList() {
        return _compositeDispatchValidatorList;
    }
}
