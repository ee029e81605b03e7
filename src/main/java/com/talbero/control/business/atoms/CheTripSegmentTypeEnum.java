/*
 * Defines six segment type values, START, EXIT_FROM, ENTRY_THROUGH, EXIT_THROUGH, ENTRY_TO and
 * FINISH, as static singleton instances of an AtomizedEnum subclass. Each one passes its key and
 * two resource keys up to AtomizedEnum through a protected constructor. Because the constructor is
 * protected, code in other packages can add values only through a subclass. The static accessors
 * pass CheTripSegmentTypeEnum.class to the inherited helpers, so each lookup or listing covers
 * this type's values, and getMappingClassName names the persistence class for the type.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CheTripSegmentTypeEnum extends AtomizedEnum {

    /**
     * The three empty strings at the end leave the colors and icon path of every value unset. Only
     * the key and the two atom.CheTripSegmentTypeEnum.<KEY> resource keys differ between
     * constants.
     */
    public static final CheTripSegmentTypeEnum START = new CheTripSegmentTypeEnum("START",
                                 "atom.CheTripSegmentTypeEnum.START.description",
                                 "atom.CheTripSegmentTypeEnum.START.code",
                                 "", "", "");
    public static final CheTripSegmentTypeEnum EXIT_FROM = new CheTripSegmentTypeEnum("EXIT_FROM",
                                 "atom.CheTripSegmentTypeEnum.EXIT_FROM.description",
                                 "atom.CheTripSegmentTypeEnum.EXIT_FROM.code",
                                 "", "", "");
    public static final CheTripSegmentTypeEnum ENTRY_THROUGH = new CheTripSegmentTypeEnum("ENTRY_THROUGH",
                                 "atom.CheTripSegmentTypeEnum.ENTRY_THROUGH.description",
                                 "atom.CheTripSegmentTypeEnum.ENTRY_THROUGH.code",
                                 "", "", "");
    public static final CheTripSegmentTypeEnum EXIT_THROUGH = new CheTripSegmentTypeEnum("EXIT_THROUGH",
                                 "atom.CheTripSegmentTypeEnum.EXIT_THROUGH.description",
                                 "atom.CheTripSegmentTypeEnum.EXIT_THROUGH.code",
                                 "", "", "");
    public static final CheTripSegmentTypeEnum ENTRY_TO = new CheTripSegmentTypeEnum("ENTRY_TO",
                                 "atom.CheTripSegmentTypeEnum.ENTRY_TO.description",
                                 "atom.CheTripSegmentTypeEnum.ENTRY_TO.code",
                                 "", "", "");
    public static final CheTripSegmentTypeEnum FINISH = new CheTripSegmentTypeEnum("FINISH",
                                 "atom.CheTripSegmentTypeEnum.FINISH.description",
                                 "atom.CheTripSegmentTypeEnum.FINISH.code",
                                 "", "", "");


    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    public static CheTripSegmentTypeEnum getEnum(String inName) {
        // The cast is needed because the inherited lookup is declared on the base type. It holds
        // as long as that lookup returns a value of this class or null.
        return (CheTripSegmentTypeEnum) getEnum(CheTripSegmentTypeEnum.class, inName);
    }

    public static Map getEnumMap() {
        return getEnumMap(CheTripSegmentTypeEnum.class);
    }

    public static List getEnumList() {
        return getEnumList(CheTripSegmentTypeEnum.class);
    }

    public static Collection getList() {
        // Makes the same call as getEnumList, kept under a Collection return type.
        return getEnumList(CheTripSegmentTypeEnum.class);
    }

    public static Iterator iterator() {
        return iterator(CheTripSegmentTypeEnum.class);
    }

    protected CheTripSegmentTypeEnum(String inKey,
                                       String inDescriptionResKey,
                                       String inCodeResKey,
                                       String inBackgroundColor,
                                       String inForegroundColor,
                                       String inIconIdPath) {
        // All six arguments are forwarded unchanged and in the same order to AtomizedEnum.
        super(inKey, inDescriptionResKey, inCodeResKey,
              inBackgroundColor,
              inForegroundColor,
              inIconIdPath);
    }

    public String getMappingClassName() {
        // The name is kept as a string, so the compiler will not catch a rename or move of the
        // persistence class here.
        return "com.talbero.control.persistence.atoms.UserTypeCheTripSegmentTypeEnum";
    }

}
