package com.talbero.yard.business.stow2.validator;

import com.talbero.inventory.business.TimeFrame;
import com.talbero.yard.business.layout.IBinCoordinateProvider;

/** Stand-in for the host platform's yard stow validator used by schedulers: only what this module calls. */
public interface ISchedulerYardStowValidator {

    /** @return this validator, with a request for the unit facility visit in the stack at the tier */
    ISchedulerYardStowValidator addRequestForUfv(Long inUfvGkey, Long inStackGkey, int inTier);

    /** @return the request moved to a valid tier of the same stack */
    IYardStowRequest findValidPositionInSameStack(IYardStowRequest inRequest);

    /** @return the outcome of the single request */
    IYardStowRequest runValidation();

    /** @return the outcomes of all requests */
    IYardStowResults runValidations();

    /** Sets the coordinate provider used to place requests. */
    void setCoordinateProvider(IBinCoordinateProvider inProvider);

    /** Sets the time frame of the inventory the validation reads. */
    void setTimeFrame(TimeFrame inTimeFrame);
}
