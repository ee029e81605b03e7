package com.talbero.control.business;

import com.talbero.external.control.TransferAllowedValidatorPropertyMappings;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Decides from the OCR event type in the given properties whether a unit transfer is allowed.
 */
public class UnitTransferAllowedCheck {

    /**
     * Holds the caller's map by reference, so later changes to that map affect the result.
     */
    private Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> _properties;

    public UnitTransferAllowedCheck(@NotNull Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties) {
        _properties = inProperties;
    }

    /**
     *
     * @return true if the OCR event type is a unit capture identify, image or update event
     */
    public boolean validateUnitTransferAllowed() {

        // Returns false when the OCR event type is capture identify, image or update. It returns
        // true for any other value, and also when the map has no event type entry.
        return !(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY.equals(_properties.get(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.OCR_EVENT_TYPE))
                || TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IMAGE.equals(_properties.get(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.OCR_EVENT_TYPE))
                || TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_UPDATE.equals(_properties.get(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.OCR_EVENT_TYPE)));

    }
}
