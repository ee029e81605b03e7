package com.talbero.inventory.business.units;

import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.IUnitLoadDischarge;

/** Stand-in for the host platform's unit load and discharge service; the work needs the host platform. */
public class UnitLoadDischarge implements IUnitLoadDischarge {

    @Override
    public void dischargeUnit(final LoadDischargeTransactionInfo inInfo) throws BizViolation {
        throw BizFailure.create("discharging units needs the host platform");
    }
}
