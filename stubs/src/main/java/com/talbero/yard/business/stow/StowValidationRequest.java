package com.talbero.yard.business.stow;

import com.talbero.framework.util.BizViolation;

import java.io.Serializable;

/** Stand-in for the host platform's stow validation request (may this unit go to this bin and tier): only what this module calls. It keeps the request and the validator's answer. */
public class StowValidationRequest {

    private Serializable _svrUfvGkey;
    private final Serializable _svrBinGkey;
    private final Long _svrTier;
    private StowUnit _svrUnit;
    private boolean _svrFailOnFirstError;
    private boolean _svrSkipReeferValidation;
    private BizViolation _violationsChain;
    private boolean _positionSuitable;
    private boolean _onlyFloatingError;

    /** Creates the request for the bin and tier. */
    public StowValidationRequest(final Serializable inBinGkey, final Long inTier) {
        _svrBinGkey = inBinGkey;
        _svrTier = inTier;
    }

    /** Creates the request for the unit facility visit, the bin and tier. */
    public StowValidationRequest(final Serializable inUfvGkey, final Serializable inBinGkey, final Long inTier) {
        this(inBinGkey, inTier);
        _svrUfvGkey = inUfvGkey;
    }

    /** @return the key of the bin */
    public Serializable getSvrBinGkey() {
        return _svrBinGkey;
    }

    /** Sets the unit to stow. */
    public void setSvrUnit(final StowUnit inUnit) {
        _svrUnit = inUnit;
    }

    /** Sets whether validation stops at the first error. */
    public void setSvrFailOnFirstError(final boolean inValue) {
        _svrFailOnFirstError = inValue;
    }

    /** Sets whether reefer validation is skipped. */
    public void setSvrSkipReeferValidation(final boolean inValue) {
        _svrSkipReeferValidation = inValue;
    }

    /** @return whether the position suits the unit */
    public boolean isPositionSuitable() {
        return _positionSuitable;
    }

    /** @return the violations found, or null */
    public BizViolation getViolationsChain() {
        return _violationsChain;
    }

    /** @return whether the only error found is that the unit would float */
    public boolean hasOnlyFloatingError() {
        return _onlyFloatingError;
    }
}
