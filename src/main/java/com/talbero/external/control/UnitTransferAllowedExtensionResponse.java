package com.talbero.external.control;

import com.talbero.extension.handler.AbstractExtensionResponse;

/**
 *
 * Response for Unit Transfer Allowed Validator will determine
 * whether transferring unit variable should be true  or false
 *
 */
public class UnitTransferAllowedExtensionResponse extends AbstractExtensionResponse {

    private boolean _isUnitTransferAllowed;

    public boolean isUnitTransferAllowed() {
        return _isUnitTransferAllowed;
    }

    /**
     * Package-private, so only code in this package sets it. A null argument throws
     * NullPointerException on unboxing, and an unset response reads false.
     */
    void setIsUnitTransferAllowed(Boolean inIsUnitTransferAllowed) {
        this._isUnitTransferAllowed = inIsUnitTransferAllowed;
    }
}
