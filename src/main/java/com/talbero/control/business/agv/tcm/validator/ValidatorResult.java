/*
 * Pairs the violation that TransferClaimsValidator returned with the conflicting claim that caused
 * it; both are set once by the constructor.
 */
package com.talbero.control.business.agv.tcm.validator;

import com.talbero.control.business.agv.tcm.model.IClaim;
import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class to hold result of TCM Validator.
 */
public class ValidatorResult {

    private BizViolation _violation;
    private IClaim _claim;

    public ValidatorResult(@NotNull BizViolation inViolation, @NotNull IClaim inClaim) {
        _violation = inViolation;
        _claim = inClaim;
    }

    @Nullable
    public BizViolation getViolation() {
        return _violation;
    }

    @Nullable
    public IClaim getConflictingClaim() {
        return _claim;
    }
}
