package com.talbero.external.control;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Extension that decides whether a unit may be transferred, from the properties of the transfer.
 */
public interface EUnitTransferAllowedValidator {

    /**
     * @param inProperties the properties of the transfer
     * @return whether the transfer is allowed
     */
    boolean validateUnitTransferAllowed(@NotNull Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties);
}
