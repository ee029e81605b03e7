/*
 * Defines six move status values as singleton instances of an AtomizedEnum subclass:
 * DEFERRED_MOVE_NOT_IMMINENT, DEFERRED_SCHEDULE_TO_BUSY, SCHEDULED, DISPATCH_REQUESTED, DISPATCHED
 * and DISPATCH_FAILED. The code here encodes no order or transitions between them. It only builds
 * each value from its key and two resource keys and exposes the set through static accessors,
 * which call inherited AtomizedEnum helpers with this class as the type. getMappingClassName names
 * the persistence class for the type.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ControlItvMoveStatusEnum extends AtomizedEnum {

    /**
     * For every constant here, the key, the field name and the <KEY> part of both
     * atom.ControlItvMoveStatusEnum resource keys are the same string. The trailing empty strings
     * leave the colors and icon path unset.
     */
    public static final ControlItvMoveStatusEnum DEFERRED_MOVE_NOT_IMMINENT = new ControlItvMoveStatusEnum("DEFERRED_MOVE_NOT_IMMINENT",
                                 "atom.ControlItvMoveStatusEnum.DEFERRED_MOVE_NOT_IMMINENT.description",
                                 "atom.ControlItvMoveStatusEnum.DEFERRED_MOVE_NOT_IMMINENT.code",
                                 "", "", "");
    public static final ControlItvMoveStatusEnum DEFERRED_SCHEDULE_TO_BUSY = new ControlItvMoveStatusEnum("DEFERRED_SCHEDULE_TO_BUSY",
                                 "atom.ControlItvMoveStatusEnum.DEFERRED_SCHEDULE_TO_BUSY.description",
                                 "atom.ControlItvMoveStatusEnum.DEFERRED_SCHEDULE_TO_BUSY.code",
                                 "", "", "");
    public static final ControlItvMoveStatusEnum SCHEDULED = new ControlItvMoveStatusEnum("SCHEDULED",
                                 "atom.ControlItvMoveStatusEnum.SCHEDULED.description",
                                 "atom.ControlItvMoveStatusEnum.SCHEDULED.code",
                                 "", "", "");
    public static final ControlItvMoveStatusEnum DISPATCH_REQUESTED = new ControlItvMoveStatusEnum("DISPATCH_REQUESTED",
                                 "atom.ControlItvMoveStatusEnum.DISPATCH_REQUESTED.description",
                                 "atom.ControlItvMoveStatusEnum.DISPATCH_REQUESTED.code",
                                 "", "", "");
    public static final ControlItvMoveStatusEnum DISPATCHED = new ControlItvMoveStatusEnum("DISPATCHED",
                                 "atom.ControlItvMoveStatusEnum.DISPATCHED.description",
                                 "atom.ControlItvMoveStatusEnum.DISPATCHED.code",
                                 "", "", "");
    public static final ControlItvMoveStatusEnum DISPATCH_FAILED = new ControlItvMoveStatusEnum("DISPATCH_FAILED",
                                 "atom.ControlItvMoveStatusEnum.DISPATCH_FAILED.description",
                                 "atom.ControlItvMoveStatusEnum.DISPATCH_FAILED.code",
                                 "", "", "");


    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    public static ControlItvMoveStatusEnum getEnum(String inName) {
        // inName goes through unchanged with this class as the search type, and the base-type
        // result is cast back.
        return (ControlItvMoveStatusEnum) getEnum(ControlItvMoveStatusEnum.class, inName);
    }

    public static Map getEnumMap() {
        return getEnumMap(ControlItvMoveStatusEnum.class);
    }

    public static List getEnumList() {
        // Returns a raw List, so elements come back as Object and callers must cast them.
        return getEnumList(ControlItvMoveStatusEnum.class);
    }

    public static Collection getList() {
        // Makes the same call as getEnumList, returned as a Collection.
        return getEnumList(ControlItvMoveStatusEnum.class);
    }

    public static Iterator iterator() {
        return iterator(ControlItvMoveStatusEnum.class);
    }

    protected ControlItvMoveStatusEnum(String inKey,
                                       String inDescriptionResKey,
                                       String inCodeResKey,
                                       String inBackgroundColor,
                                       String inForegroundColor,
                                       String inIconIdPath) {
        // All six arguments go to AtomizedEnum unchanged and in the same order.
        super(inKey, inDescriptionResKey, inCodeResKey,
              inBackgroundColor,
              inForegroundColor,
              inIconIdPath);
    }

    public String getMappingClassName() {
        // The name is a string, so the compiler does not check that the named persistence class
        // exists.
        return "com.talbero.control.persistence.atoms.UserTypeControlItvMoveStatusEnum";
    }

}
