/*
 * Declares the four type atoms of a drive instruction, NONE, REPOSITION, SERVICING and
 * ITV_RECEIVE, as static constants created once when the class is initialised. Each uses its field
 * name as key and resource keys of the form atom.DriveInstructionTypeEnum.<KEY>.description and
 * .code. All static lookups forward to the inherited AtomizedEnum helpers, passing this class's
 * literal to select the type.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Type atoms of a drive instruction: why the vehicle drives (NONE, REPOSITION, SERVICING, ITV_RECEIVE).
 */
public class DriveInstructionTypeEnum extends AtomizedEnum {

    /** The NONE atom. */
    public static final DriveInstructionTypeEnum NONE = new DriveInstructionTypeEnum("NONE",
                                 "atom.DriveInstructionTypeEnum.NONE.description",
                                 "atom.DriveInstructionTypeEnum.NONE.code",
                                 "", "", "");
    /** The REPOSITION atom. */
    public static final DriveInstructionTypeEnum REPOSITION = new DriveInstructionTypeEnum("REPOSITION",
                                 "atom.DriveInstructionTypeEnum.REPOSITION.description",
                                 "atom.DriveInstructionTypeEnum.REPOSITION.code",
                                 "", "", "");
    /** The SERVICING atom. */
    public static final DriveInstructionTypeEnum SERVICING = new DriveInstructionTypeEnum("SERVICING",
                                 "atom.DriveInstructionTypeEnum.SERVICING.description",
                                 "atom.DriveInstructionTypeEnum.SERVICING.code",
                                 "", "", "");
    /** The ITV_RECEIVE atom. */
    public static final DriveInstructionTypeEnum ITV_RECEIVE = new DriveInstructionTypeEnum("ITV_RECEIVE",
                                 "atom.DriveInstructionTypeEnum.ITV_RECEIVE.description",
                                 "atom.DriveInstructionTypeEnum.ITV_RECEIVE.code",
                                 "", "", "");

    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    /** @return the atom of this type with the given key, or null */
    public static DriveInstructionTypeEnum getEnum(final String inName) {
        // Overload resolution picks the inherited two-argument helper, so this is no recursive
        // call; a null result passes through the cast unchanged.
        return (DriveInstructionTypeEnum) getEnum(DriveInstructionTypeEnum.class, inName);
    }

    /** @return the atoms of this type by key */
    public static Map getEnumMap() {
        // The raw Map gives its values as Object, so the caller casts them to
        // DriveInstructionTypeEnum.
        return getEnumMap(DriveInstructionTypeEnum.class);
    }

    /** @return the atoms of this type */
    public static List getEnumList() {
        // Raw List of this type's atoms; each element needs a cast.
        return getEnumList(DriveInstructionTypeEnum.class);
    }

    /** @return the atoms of this type */
    public static Collection getList() {
        // Uses the same helper and argument as getEnumList(), so getList() returns that same
        // result, typed as a Collection.
        return getEnumList(DriveInstructionTypeEnum.class);
    }

    /** @return an iterator over the atoms of this type */
    public static Iterator iterator() {
        // The raw Iterator yields Object, which the caller must cast.
        return iterator(DriveInstructionTypeEnum.class);
    }

    /** Creates an atom of this type. */
    protected DriveInstructionTypeEnum(final String inKey,
                 final String inDescriptionResKey,
                 final String inCodeResKey,
                 final String inBackgroundColor,
                 final String inForegroundColor,
                 final String inIconIdPath) {
        // Passes all six arguments to the base unchanged; the class holds no instance state of its
        // own.
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
