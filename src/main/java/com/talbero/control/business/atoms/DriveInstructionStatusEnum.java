/*
 * Declares the five status atoms of a drive instruction, NONE, PLANNED, UNDERWAY, COMPLETE and
 * CANCELED, as static constants built once at class initialisation. Each passes its field name as
 * key, resource keys of the form atom.DriveInstructionStatusEnum.<KEY>.description and .code, and
 * empty colour and icon strings. All lookups forward to the inherited AtomizedEnum helpers with
 * this class's literal. Nothing in the class orders the statuses or limits which one may follow
 * another.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Status atoms of a drive instruction: NONE, PLANNED, UNDERWAY, COMPLETE and CANCELED.
 */
public class DriveInstructionStatusEnum extends AtomizedEnum {

    /** The NONE atom. */
    public static final DriveInstructionStatusEnum NONE = new DriveInstructionStatusEnum("NONE",
                                 "atom.DriveInstructionStatusEnum.NONE.description",
                                 "atom.DriveInstructionStatusEnum.NONE.code",
                                 "", "", "");
    /** The PLANNED atom. */
    public static final DriveInstructionStatusEnum PLANNED = new DriveInstructionStatusEnum("PLANNED",
                                 "atom.DriveInstructionStatusEnum.PLANNED.description",
                                 "atom.DriveInstructionStatusEnum.PLANNED.code",
                                 "", "", "");
    /** The UNDERWAY atom. */
    public static final DriveInstructionStatusEnum UNDERWAY = new DriveInstructionStatusEnum("UNDERWAY",
                                 "atom.DriveInstructionStatusEnum.UNDERWAY.description",
                                 "atom.DriveInstructionStatusEnum.UNDERWAY.code",
                                 "", "", "");
    /** The COMPLETE atom. */
    public static final DriveInstructionStatusEnum COMPLETE = new DriveInstructionStatusEnum("COMPLETE",
                                 "atom.DriveInstructionStatusEnum.COMPLETE.description",
                                 "atom.DriveInstructionStatusEnum.COMPLETE.code",
                                 "", "", "");
    /** The CANCELED atom. */
    public static final DriveInstructionStatusEnum CANCELED = new DriveInstructionStatusEnum("CANCELED",
                                 "atom.DriveInstructionStatusEnum.CANCELED.description",
                                 "atom.DriveInstructionStatusEnum.CANCELED.code",
                                 "", "", "");

    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    /** @return the atom of this type with the given key, or null */
    public static DriveInstructionStatusEnum getEnum(final String inName) {
        // Resolves to the inherited two-argument getEnum, not to itself, because the argument
        // count differs; the cast narrows the result, and a null result passes through the cast
        // unchanged.
        return (DriveInstructionStatusEnum) getEnum(DriveInstructionStatusEnum.class, inName);
    }

    /** @return the atoms of this type by key */
    public static Map getEnumMap() {
        // Returns a raw Map, so a caller must cast each value back to DriveInstructionStatusEnum.
        return getEnumMap(DriveInstructionStatusEnum.class);
    }

    /** @return the atoms of this type */
    public static List getEnumList() {
        // Raw List, so each element needs a cast to this type.
        return getEnumList(DriveInstructionStatusEnum.class);
    }

    /** @return the atoms of this type */
    public static Collection getList() {
        // Calls the same inherited helper with the same argument as getEnumList(), so the two
        // methods return the same result.
        return getEnumList(DriveInstructionStatusEnum.class);
    }

    /** @return an iterator over the atoms of this type */
    public static Iterator iterator() {
        // The raw Iterator yields Object; the caller casts each element.
        return iterator(DriveInstructionStatusEnum.class);
    }

    /** Creates an atom of this type. */
    protected DriveInstructionStatusEnum(final String inKey,
                 final String inDescriptionResKey,
                 final String inCodeResKey,
                 final String inBackgroundColor,
                 final String inForegroundColor,
                 final String inIconIdPath) {
        // Forwards every argument to AtomizedEnum; there are no instance fields here, and the
        // protected access keeps new atoms to the constants above.
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
