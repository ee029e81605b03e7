/*
 * Fails a dispatch when the yard stow validator reports any violation for the stacks the move
 * touches. process delegates to checkStacksForWorkInstructionConflicts, which gets the validator
 * bean, limits it to the automated yard crane rule, queues one request per relevant stack and runs
 * the validations.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.yard.business.stow2.rules.AutomatedYardCraneDispatchRule;
import com.talbero.yard.business.stow2.validator.IDispatchYardStowValidator;
import com.talbero.yard.business.stow2.validator.IYardStowRequest;
import com.talbero.yard.business.stow2.validator.IYardStowResults;

import java.util.Collection;

/**
 * Runs the origin and destination stacks of the dispatched move through the yard stow conflict checks.
 * If there are any conflicts the dispatch fails.
 */
public class RtgStackConflictCheck extends AbstractDispatchHandler {

    @Override
    public void process() {
        // the first violation found fails the dispatch
        IYardStowResults results = checkStacksForWorkInstructionConflicts();
        // Violations from every request are flattened into one stream; if none exist, the context
        // is left untouched and the dispatch is not failed.
        results.getYardStowRequests().stream().map(IYardStowRequest::getAllViolations).flatMap(Collection::stream).findFirst().ifPresent(_context::setDispatchFailed);
    }

    protected IYardStowResults checkStacksForWorkInstructionConflicts() {
        IDispatchYardStowValidator stowValidator = (IDispatchYardStowValidator) getPortalBean("dispatchYardStowValidator");
        IDispatchRequest r = _context.getDispatchRequest();

        // This call is made before any request is added, so only this rule is applied to the
        // stacks.
        stowValidator.useSingleRule(new AutomatedYardCraneDispatchRule());

        // Inbound moves skip the origin check and outbound moves skip the destination check. A
        // purpose that is neither queues both, for example origin (stack, tier) and then
        // destination (stack, tier).
        if (!AscMove.isInbound(r.getWaMovePurpose()))
            stowValidator.addRequestForUfv(r.getUfvGkey(), r.getMoveOriginStackGkey(), r.getMoveOriginTier());
        if (!AscMove.isOutbound(r.getWaMovePurpose()))
            stowValidator.addRequestForUfv(r.getUfvGkey(), r.getMoveDestinationStackGkey(), r.getMoveDestinationTier());

        return stowValidator.runValidations();
    }
}
