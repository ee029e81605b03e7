/*
 * Declares the two status atoms of a crane instruction, PLANNED and COMPLETE, as static constants
 * built once when the class is initialised, with resource keys of the form
 * atom.CraneInstructionStatusEnum.<KEY>.description and .code. The static lookups forward to the
 * inherited AtomizedEnum helpers with this class's literal. No code here checks the move from one
 * status to the other.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Status atoms of a crane instruction: PLANNED until the crane has done it, then COMPLETE.
 */
public class CraneInstructionStatusEnum extends AtomizedEnum {

    /** The PLANNED atom. */
    public static final CraneInstructionStatusEnum PLANNED = new CraneInstructionStatusEnum("PLANNED",
                                 "atom.CraneInstructionStatusEnum.PLANNED.description",
                                 "atom.CraneInstructionStatusEnum.PLANNED.code",
                                 "", "", "");
    /** The COMPLETE atom. */
    public static final CraneInstructionStatusEnum COMPLETE = new CraneInstructionStatusEnum("COMPLETE",
                                 "atom.CraneInstructionStatusEnum.COMPLETE.description",
                                 "atom.CraneInstructionStatusEnum.COMPLETE.code",
                                 "", "", "");

    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    /** @return the atom of this type with the given key, or null */
    public static CraneInstructionStatusEnum getEnum(final String inName) {
        // Resolves to the inherited two-argument helper because the argument count differs; a null
        // result passes through the cast unchanged.
        return (CraneInstructionStatusEnum) getEnum(CraneInstructionStatusEnum.class, inName);
    }

    /** @return the atoms of this type by key */
    public static Map getEnumMap() {
        // Raw Map, so the values come back as Object and need a cast to this type.
        return getEnumMap(CraneInstructionStatusEnum.class);
    }

    /** @return the atoms of this type */
    public static List getEnumList() {
        // Raw List from the inherited helper; the elements must be cast to
        // CraneInstructionStatusEnum.
        return getEnumList(CraneInstructionStatusEnum.class);
    }

    /** @return the atoms of this type */
    public static Collection getList() {
        // Same helper and argument as getEnumList(), so both return the same result, typed here as
        // a Collection.
        return getEnumList(CraneInstructionStatusEnum.class);
    }

    /** @return an iterator over the atoms of this type */
    public static Iterator iterator() {
        // Raw Iterator from the inherited helper; it yields Object.
        return iterator(CraneInstructionStatusEnum.class);
    }

    /** Creates an atom of this type. */
    protected CraneInstructionStatusEnum(final String inKey,
                 final String inDescriptionResKey,
                 final String inCodeResKey,
                 final String inBackgroundColor,
                 final String inForegroundColor,
                 final String inIconIdPath) {
        // Passes every argument straight to the base; this class keeps no instance state.
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
