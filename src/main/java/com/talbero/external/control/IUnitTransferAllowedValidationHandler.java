package com.talbero.external.control;

import com.talbero.extension.handler.ICodeExtensionHandler;

/**
 * Invokes the installed unit transfer allowed validator extension.
 */
public interface IUnitTransferAllowedValidationHandler
        extends ICodeExtensionHandler<UnitTransferAllowedExtensionContext, EUnitTransferAllowedValidator, UnitTransferAllowedExtensionResponse> {
}
