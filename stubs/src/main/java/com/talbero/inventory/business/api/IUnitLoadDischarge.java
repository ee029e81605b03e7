package com.talbero.inventory.business.api;

import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.LoadDischargeTransactionInfo;

/** Stand-in for the host platform's unit load and discharge service: only what this module calls. */
public interface IUnitLoadDischarge {

    /** Discharges the units of the transaction. */
    void dischargeUnit(LoadDischargeTransactionInfo inInfo) throws BizViolation;
}
