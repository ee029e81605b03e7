package com.talbero.yard.business.stow2.validator;

import com.talbero.yard.business.stow2.rules.AutomatedYardCraneDispatchRule;

/** Stand-in for the host platform's yard stow validator used by dispatch: only what this module calls. */
public interface IDispatchYardStowValidator {

    /** @return this validator, with a request for the unit facility visit in the stack at the tier */
    IDispatchYardStowValidator addRequestForUfv(Long inUfvGkey, Long inStackGkey, Long inTier);

    /** @return this validator, without the rule of the given class */
    IDispatchYardStowValidator removeRule(Class<?> inRuleClass);

    /** @return this validator, running the given rule only */
    IDispatchYardStowValidator useSingleRule(AutomatedYardCraneDispatchRule inRule);

    /** @return the outcome of the single request */
    IYardStowRequest runValidation();

    /** @return the outcomes of all requests */
    IYardStowResults runValidations();

    /** @return the request moved to a valid tier of the same stack */
    IYardStowRequest findValidPositionInSameStack(IYardStowRequest inRequest);
}
