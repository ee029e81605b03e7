package com.talbero.framework.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's LengthUnitEnum atoms: the constants this module uses. */
public class LengthUnitEnum extends AtomizedEnum {

    /** The CENTIMETERS atom. */
    public static final LengthUnitEnum CENTIMETERS = new LengthUnitEnum("CENTIMETERS", "atom.LengthUnitEnum.CENTIMETERS.description", "atom.LengthUnitEnum.CENTIMETERS.code", "", "", "");
    /** The MILLIMETERS atom. */
    public static final LengthUnitEnum MILLIMETERS = new LengthUnitEnum("MILLIMETERS", "atom.LengthUnitEnum.MILLIMETERS.description", "atom.LengthUnitEnum.MILLIMETERS.code", "", "", "");
    /** The METERS atom. */
    public static final LengthUnitEnum METERS = new LengthUnitEnum("METERS", "atom.LengthUnitEnum.METERS.description", "atom.LengthUnitEnum.METERS.code", "", "", "");
    /** The FEET atom. */
    public static final LengthUnitEnum FEET = new LengthUnitEnum("FEET", "atom.LengthUnitEnum.FEET.description", "atom.LengthUnitEnum.FEET.code", "", "", "");

    /** Creates an atom with its name and resource keys. */
    protected LengthUnitEnum(final String inName, final String inDescriptionKey, final String inCodeKey, final String inShortDescriptionKey,
                 final String inColor, final String inBackgroundColor) {
        super(inName, inDescriptionKey, inCodeKey, inShortDescriptionKey, inColor, inBackgroundColor);
    }
}
