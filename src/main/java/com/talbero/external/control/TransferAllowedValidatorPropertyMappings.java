/*
 * Defines the keys of the property map passed to unit transfer validators, the OCR event types
 * that may appear under OCR_EVENT_TYPE, and the class each key's value is expected to have.
 */
package com.talbero.external.control;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Collection;

public class TransferAllowedValidatorPropertyMappings {

    public enum TransferAllowedValidatorPropKey {
        WORK_ASSIGNMENT,
        UNIT_REF_ID,
        OCR_EVENT_TYPE,
        UNIT_FACILITY_VISIT,
        MEASURED_WEIGHT_KG,
        LIFT_MODE,
        CONTAINER_LENGTH,
        VISIT_ID,
        ACTUAL_SPREADER_ORIENTATION;

    }

    public enum OcrEvent {
        UNIT_CAPTURE_IMAGE, UNIT_CAPTURE_IDENTIFY, UNIT_CAPTURE_MISIDENTIFY, UNIT_CAPTURE_UPDATE
    }

    /**
     * Returns the expected value class for a key. WORK_ASSIGNMENT, UNIT_REF_ID, VISIT_ID,
     * UNIT_FACILITY_VISIT and MEASURED_WEIGHT_KG have specific classes, while the other four keys
     * fall through to Serializable. A null key throws NullPointerException, as any switch on a
     * null enum does.
     */
    public static Class getExpectedTypeForPropertyKey(TransferAllowedValidatorPropKey inUnitCaptureAllowedValidationPropertyKey) {
        switch (inUnitCaptureAllowedValidationPropertyKey) {
            case WORK_ASSIGNMENT:
                return WorkAssignment.class;
            case UNIT_REF_ID:
                return String.class;
            case VISIT_ID:
                return Collection.class;
            case UNIT_FACILITY_VISIT:
                return UnitFacilityVisit.class;
            case MEASURED_WEIGHT_KG:
                return Double.class;

            default:
                return Serializable.class;
        }
    }

}
