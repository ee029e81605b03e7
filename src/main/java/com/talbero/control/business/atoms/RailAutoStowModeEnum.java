/*
 * Defines three rail auto stow mode values, UNKNOWN, RAILCAR and TRACK, as AtomizedEnum constants
 * whose resource keys follow the atom.RailAutoStowModeEnum.<key> pattern. The static methods hand
 * this class literal to the inherited lookups to fetch one value by name or all of them as a map,
 * list or iterator. getMappingClassName supplies the matching persistence user-type class name.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents the auto stow mode used for rails.
 */
public class RailAutoStowModeEnum extends AtomizedEnum {
    /**
     * Protected, so outside code cannot add values; every constant here passes empty strings for
     * colours and icon path.
     */
    protected RailAutoStowModeEnum(String inKey, String inDescriptionResKey, String inCodeResKey, String inBackgroundColor, String inForegroundColor, String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }

    /**
     * The key string, the resource key segment and the field name are identical for each constant
     * and should stay so when values are added.
     */
    public static final RailAutoStowModeEnum UNKNOWN = new RailAutoStowModeEnum("UNKNOWN", "atom.RailAutoStowModeEnum.UNKNOWN.description", "atom.RailAutoStowModeEnum.UNKNOWN.code", "", "", "");
    public static final RailAutoStowModeEnum RAILCAR = new RailAutoStowModeEnum("RAILCAR", "atom.RailAutoStowModeEnum.RAILCAR.description", "atom.RailAutoStowModeEnum.RAILCAR.code", "", "", "");
    public static final RailAutoStowModeEnum TRACK = new RailAutoStowModeEnum("TRACK", "atom.RailAutoStowModeEnum.TRACK.description", "atom.RailAutoStowModeEnum.TRACK.code", "", "", "");

    /**
     * Casts the AtomizedEnum returned by the inherited lookup to this type.
     */
    public static RailAutoStowModeEnum getEnum(String inName) {
        return (RailAutoStowModeEnum) getEnum(RailAutoStowModeEnum.class, inName);
    }

    public static  Map getEnumMap() {
        return getEnumMap(RailAutoStowModeEnum.class);
    }

    public static List getEnumList() {
        return getEnumList(RailAutoStowModeEnum.class);
    }

    public static Collection getList() {
        return getEnumList(RailAutoStowModeEnum.class);
    }

    public static Iterator iterator() {
        return iterator(RailAutoStowModeEnum.class); }

    /**
     * Given as a plain string, so the compiler does not check that this class exists.
     */
    public String getMappingClassName() {
        return "com.talbero.control.persistence.atoms.UserTypeRailAutoStowModeEnum";
    }
}
