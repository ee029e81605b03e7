/*
 * Defines the abort-type atom with two constants, ABORT_EXECUTION and ABORT_ON_DOOR_DIRECTION, on
 * top of AtomizedEnum, whose static helpers do the lookups keyed by this class.
 * getMappingClassName names the persistence user type used for this atom.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ControlAbortTypeEnum extends AtomizedEnum {


    /**
     * Each constant passes its key plus resource keys for its description and code; the colour and
     * icon arguments are empty strings.
     */
    public static final ControlAbortTypeEnum ABORT_EXECUTION = new ControlAbortTypeEnum("ABORT_EXECUTION", "atom.ControlAbortTypeEnum.ABORT_EXECUTION.description","atom.ControlAbortTypeEnum.ABORT_EXECUTION.code", "",  "", "");
    public static final ControlAbortTypeEnum ABORT_ON_DOOR_DIRECTION = new ControlAbortTypeEnum("ABORT_ON_DOOR_DIRECTION", "atom.ControlAbortTypeEnum.ABORT_ON_DOOR_DIRECTION.description","atom.ControlAbortTypeEnum.ABORT_ON_DOOR_DIRECTION.code", "",  "", "");

    public static ControlAbortTypeEnum getEnum(String inName) {
        return (ControlAbortTypeEnum)getEnum(ControlAbortTypeEnum.class, inName);
    }

    public static Map getEnumMap() {
        return getEnumMap(ControlAbortTypeEnum.class);
    }

    public static List getEnumList() {
        return getEnumList(ControlAbortTypeEnum.class);
    }

    /**
     * Returns the same result as getEnumList, typed as a Collection.
     */
    public static Collection getList() {
        return getEnumList(ControlAbortTypeEnum.class);
    }


    public static Iterator iterator() {
        return iterator(ControlAbortTypeEnum.class);
    }


    /**
     * The constructor is protected, so instances come only from the constants here or from
     * subclasses.
     */
    protected ControlAbortTypeEnum(String inKey, String inDescriptionResKey, String inCodeResKey, String inBackgroundColor, String inForegroundColor, String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }

    public String getMappingClassName() {
        return "com.talbero.control.persistence.atoms.UserTypeControlAbortTypeEnum";
    }



}
