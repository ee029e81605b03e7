package com.talbero.argo.business.atoms;

import com.talbero.framework.business.atoms.LengthUnitEnum;
import com.talbero.framework.util.AtomizedEnum;
import com.talbero.framework.util.unit.LengthUnit;

/** Stand-in for the host platform's EquipNominalHeightEnum atoms: only the values and members this module uses. */
public class EquipNominalHeightEnum extends AtomizedEnum {

    /** The NOM21 atom. */
    public static final EquipNominalHeightEnum NOM21 = new EquipNominalHeightEnum("NOM21", 2.0 + 1.0 / 12.0);
    /** The NOM80 atom. */
    public static final EquipNominalHeightEnum NOM80 = new EquipNominalHeightEnum("NOM80", 8.0 + 0.0 / 12.0);
    /** The NOM86 atom. */
    public static final EquipNominalHeightEnum NOM86 = new EquipNominalHeightEnum("NOM86", 8.0 + 6.0 / 12.0);
    /** The NOM90 atom. */
    public static final EquipNominalHeightEnum NOM90 = new EquipNominalHeightEnum("NOM90", 9.0 + 0.0 / 12.0);
    /** The NOM91 atom. */
    public static final EquipNominalHeightEnum NOM91 = new EquipNominalHeightEnum("NOM91", 9.0 + 1.0 / 12.0);
    /** The NOM96 atom. */
    public static final EquipNominalHeightEnum NOM96 = new EquipNominalHeightEnum("NOM96", 9.0 + 6.0 / 12.0);
    /** The NOM10 atom. */
    public static final EquipNominalHeightEnum NOM10 = new EquipNominalHeightEnum("NOM10", 10.0);
    /** The NOM102 atom. */
    public static final EquipNominalHeightEnum NOM102 = new EquipNominalHeightEnum("NOM102", 10.0 + 2.0 / 12.0);
    /** The NOM106 atom. */
    public static final EquipNominalHeightEnum NOM106 = new EquipNominalHeightEnum("NOM106", 10.0 + 6.0 / 12.0);
    /** The NOM114 atom. */
    public static final EquipNominalHeightEnum NOM114 = new EquipNominalHeightEnum("NOM114", 11.0 + 4.0 / 12.0);
    /** The NOM116 atom. */
    public static final EquipNominalHeightEnum NOM116 = new EquipNominalHeightEnum("NOM116", 11.0 + 6.0 / 12.0);
    /** The NOM130 atom. */
    public static final EquipNominalHeightEnum NOM130 = new EquipNominalHeightEnum("NOM130", 13.0 + 0.0 / 12.0);

    private static final double MM_PER_FOOT = 304.8;

    private final double _feet;

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static EquipNominalHeightEnum getEnum(final String inName) {
        return (EquipNominalHeightEnum) getEnum(EquipNominalHeightEnum.class, inName);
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

    private EquipNominalHeightEnum(final String inKey, final double inFeet) {
        super(inKey, "atom.EquipNominalHeightEnum." + inKey + ".description", "atom.EquipNominalHeightEnum." + inKey + ".code", "", "", "");
        _feet = inFeet;
    }
}
