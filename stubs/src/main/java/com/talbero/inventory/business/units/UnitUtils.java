package com.talbero.inventory.business.units;

import com.talbero.framework.business.atoms.LengthUnitEnum;

/** Stand-in for the host platform's unit helpers: only what this module calls. */
public final class UnitUtils {

    private UnitUtils() {
    }

    /** @return the length in the first unit expressed in the second */
    public static Double convertTo(final double inValue, final LengthUnitEnum inFrom, final LengthUnitEnum inTo) {
        return inValue * metres(inFrom) / metres(inTo);
    }

    private static double metres(final LengthUnitEnum inUnit) {
        if (LengthUnitEnum.MILLIMETERS.equals(inUnit)) {
            return 0.001;
        }
        if (LengthUnitEnum.CENTIMETERS.equals(inUnit)) {
            return 0.01;
        }
        if (LengthUnitEnum.FEET.equals(inUnit)) {
            return 0.3048;
        }
        return 1.0;
    }

    /** @return whether the unit of the equipment record has damages */
    public static boolean getUnitRepairedDamageStatus(final UnitEquipment inUe) {
        return inUe.getUeUnit() != null && inUe.getUeUnit().isUnitDamaged();
    }
}
