/*
 * Declares the five status atoms of a lane change plan, NEW, CONFIRMED, DISPATCHED, COMPLETED and
 * CANCELED, as static constants created once when the class is initialised. Each uses its field
 * name as key and resource keys of the form atom.LaneChangePlanStatusEnum.<KEY>.description and
 * .code, with empty colour and icon strings. The static lookups forward to the inherited
 * AtomizedEnum helpers with this class's literal. No code here enforces an order between the
 * statuses.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Status atoms of a lane change plan: NEW, CONFIRMED, DISPATCHED, COMPLETED and CANCELED.
 */
public class LaneChangePlanStatusEnum extends AtomizedEnum {

    /** The NEW atom. */
    public static final LaneChangePlanStatusEnum NEW = new LaneChangePlanStatusEnum("NEW",
                                 "atom.LaneChangePlanStatusEnum.NEW.description",
                                 "atom.LaneChangePlanStatusEnum.NEW.code",
                                 "", "", "");
    /** The CONFIRMED atom. */
    public static final LaneChangePlanStatusEnum CONFIRMED = new LaneChangePlanStatusEnum("CONFIRMED",
                                 "atom.LaneChangePlanStatusEnum.CONFIRMED.description",
                                 "atom.LaneChangePlanStatusEnum.CONFIRMED.code",
                                 "", "", "");
    /** The DISPATCHED atom. */
    public static final LaneChangePlanStatusEnum DISPATCHED = new LaneChangePlanStatusEnum("DISPATCHED",
                                 "atom.LaneChangePlanStatusEnum.DISPATCHED.description",
                                 "atom.LaneChangePlanStatusEnum.DISPATCHED.code",
                                 "", "", "");
    /** The COMPLETED atom. */
    public static final LaneChangePlanStatusEnum COMPLETED = new LaneChangePlanStatusEnum("COMPLETED",
                                 "atom.LaneChangePlanStatusEnum.COMPLETED.description",
                                 "atom.LaneChangePlanStatusEnum.COMPLETED.code",
                                 "", "", "");
    /** The CANCELED atom. */
    public static final LaneChangePlanStatusEnum CANCELED = new LaneChangePlanStatusEnum("CANCELED",
                                 "atom.LaneChangePlanStatusEnum.CANCELED.description",
                                 "atom.LaneChangePlanStatusEnum.CANCELED.code",
                                 "", "", "");

    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    /** @return the atom of this type with the given key, or null */
    public static LaneChangePlanStatusEnum getEnum(final String inName) {
        // Resolves to the inherited two-argument helper rather than recursing, since the argument
        // count differs; a null result passes through the cast unchanged.
        return (LaneChangePlanStatusEnum) getEnum(LaneChangePlanStatusEnum.class, inName);
    }

    /** @return the atoms of this type by key */
    public static Map getEnumMap() {
        // The raw Map gives its values as Object, to be cast to LaneChangePlanStatusEnum.
        return getEnumMap(LaneChangePlanStatusEnum.class);
    }

    /** @return the atoms of this type */
    public static List getEnumList() {
        // Raw List from the inherited helper; the caller casts each element.
        return getEnumList(LaneChangePlanStatusEnum.class);
    }

    /** @return the atoms of this type */
    public static Collection getList() {
        // Same helper and argument as getEnumList(), so the same result, typed as a Collection.
        return getEnumList(LaneChangePlanStatusEnum.class);
    }

    /** @return an iterator over the atoms of this type */
    public static Iterator iterator() {
        // The raw Iterator yields Object.
        return iterator(LaneChangePlanStatusEnum.class);
    }

    /** Creates an atom of this type. */
    protected LaneChangePlanStatusEnum(final String inKey,
                 final String inDescriptionResKey,
                 final String inCodeResKey,
                 final String inBackgroundColor,
                 final String inForegroundColor,
                 final String inIconIdPath) {
        // Passes every argument to the base unchanged; this class keeps no instance fields.
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
