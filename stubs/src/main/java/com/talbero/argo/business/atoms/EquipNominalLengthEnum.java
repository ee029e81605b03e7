package com.talbero.argo.business.atoms;

import com.talbero.framework.business.atoms.LengthUnitEnum;
import com.talbero.framework.util.AtomizedEnum;
import com.talbero.framework.util.unit.LengthUnit;

/** Stand-in for the host platform's EquipNominalLengthEnum atoms: only the values and members this module uses. */
public class EquipNominalLengthEnum extends AtomizedEnum {

    /** The NOM05 atom. */
    public static final EquipNominalLengthEnum NOM05 = new EquipNominalLengthEnum("NOM05", 5.0);
    /** The NOM10 atom. */
    public static final EquipNominalLengthEnum NOM10 = new EquipNominalLengthEnum("NOM10", 10.0);
    /** The NOM20 atom. */
    public static final EquipNominalLengthEnum NOM20 = new EquipNominalLengthEnum("NOM20", 20.0);
    /** The NOM40 atom. */
    public static final EquipNominalLengthEnum NOM40 = new EquipNominalLengthEnum("NOM40", 40.0);
    /** The NOM45 atom. */
    public static final EquipNominalLengthEnum NOM45 = new EquipNominalLengthEnum("NOM45", 45.0);
    /** The NOM60 atom. */
    public static final EquipNominalLengthEnum NOM60 = new EquipNominalLengthEnum("NOM60", 60.0);

    private static final double MM_PER_FOOT = 304.8;

    private final double _feet;

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static EquipNominalLengthEnum getEnum(final String inName) {
        return (EquipNominalLengthEnum) getEnum(EquipNominalLengthEnum.class, inName);
    }

    /**
     * This nominal size in the given unit.
     *
     * @param inUnit the unit
     * @return the size in that unit
     */
    public double getValueInUnits(final LengthUnitEnum inUnit) {
        if (inUnit == LengthUnitEnum.FEET) {
            return _feet;
        }
        if (inUnit == LengthUnitEnum.METERS) {
            return _feet * MM_PER_FOOT / 1000.0;
        }
        if (inUnit == LengthUnitEnum.CENTIMETERS) {
            return _feet * MM_PER_FOOT / 10.0;
        }
        if (inUnit == LengthUnitEnum.MILLIMETERS) {
            return _feet * MM_PER_FOOT;
        }
        throw new IllegalArgumentException("Unsupported length unit: " + inUnit);
    }

    /**
     * This nominal size in the given unit.
     *
     * @param inUnit the unit
     * @return the size in that unit
     */
    public double getValueInUnits(final LengthUnit inUnit) {
        if (inUnit == LengthUnit.CENTIMETERS) {
            return _feet * MM_PER_FOOT / 10.0;
        }
        if (inUnit == LengthUnit.MILLIMETERS) {
            return _feet * MM_PER_FOOT;
        }
        throw new IllegalArgumentException("Unsupported length unit: " + inUnit);
    }

    private EquipNominalLengthEnum(final String inKey, final double inFeet) {
        super(inKey, "atom.EquipNominalLengthEnum." + inKey + ".description", "atom.EquipNominalLengthEnum." + inKey + ".code", "", "", "");
        _feet = inFeet;
    }
}
