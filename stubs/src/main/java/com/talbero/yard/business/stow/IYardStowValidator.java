package com.talbero.yard.business.stow;

import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.List;

/** Stand-in for the host platform's yard stow validator: only what this module calls. */
public interface IYardStowValidator {

    /** Validates the requests, recording each answer in its request. */
    void validateContainerAndPositionSuitability(List<StowValidationRequest> inRequests, TimeFrame inTimeFrame);

    /** @return the violations of stowing the unit facility visit in the slot, or null */
    BizViolation validateYardStow(UnitFacilityVisit inUfv, String inSlot, TimeFrame inTimeFrame);
}
