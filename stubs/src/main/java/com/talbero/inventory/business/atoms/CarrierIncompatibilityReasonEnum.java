package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's carrier incompatibility reason enum: only what this module calls. */
public class CarrierIncompatibilityReasonEnum extends AtomizedEnum {

    /** The NONE atom. */
    public static final CarrierIncompatibilityReasonEnum NONE = new CarrierIncompatibilityReasonEnum("NONE");
    /** The PIN_MISMATCHED atom. */
    public static final CarrierIncompatibilityReasonEnum PIN_MISMATCHED = new CarrierIncompatibilityReasonEnum("PIN_MISMATCHED");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected CarrierIncompatibilityReasonEnum(final String inKey) {
        super(inKey, "atom.CarrierIncompatibilityReasonEnum." + inKey + ".description", "atom.CarrierIncompatibilityReasonEnum." + inKey + ".code", "", "", "");
    }
}
