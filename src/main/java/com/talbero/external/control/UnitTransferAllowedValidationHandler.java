/*
 * Runs the unit transfer validator extension. getCodeExtension looks the extension up by the name
 * UnitTransferAllowedValidator, and safeInvoke passes the context's properties to it and records
 * the boolean answer in the response.
 */
package com.talbero.external.control;

import com.talbero.extension.handler.business.AbstractExtensionHandler;
import com.talbero.extension.invocation.dynamiccode.IExtension;

import org.jetbrains.annotations.NotNull;

/**
 * Handles external calls for calls for whether Transfer Allowed Validator can validate or not for corresponding interceptor
 */
public class UnitTransferAllowedValidationHandler extends AbstractExtensionHandler<UnitTransferAllowedExtensionContext,
        EUnitTransferAllowedValidator, UnitTransferAllowedExtensionResponse> implements IUnitTransferAllowedValidationHandler {

    public static final String UNIT_TRANSFER_ALLOWED_ = "UnitTransferAllowedValidator";

    @Override
    protected void safeInvoke(UnitTransferAllowedExtensionContext inContext, EUnitTransferAllowedValidator inInterceptor,
                              UnitTransferAllowedExtensionResponse inResponse) {
        // The primitive result is boxed into Boolean and unboxed again by the package-private
        // setter, which this handler can call because it shares the response's package.
        Boolean isAllowed = inInterceptor.validateUnitTransferAllowed(inContext.getProperties());
        inResponse.setIsUnitTransferAllowed(isAllowed);
    }

    @Override
    @NotNull
    protected UnitTransferAllowedExtensionResponse createExtensionResponse() {
        // A new response starts with the transfer flag false, the default of its primitive field,
        // until safeInvoke sets it.
        return new UnitTransferAllowedExtensionResponse();
    }

    @Override
    protected IExtension getCodeExtension(UnitTransferAllowedExtensionContext inContext, UnitTransferAllowedExtensionResponse inResponse) {
        return findExtensionByName(inContext, UNIT_TRANSFER_ALLOWED_, inResponse);
    }
}
