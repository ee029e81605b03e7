/*
 * Defines four twin carry values, NONE, TWIN_COLLECT_TWIN_CARRY, SINGLE_COLLECT_TWIN_CARRY and
 * SINGLE_COLLECT_SINGLE_CARRY, as singleton instances of an AtomizedEnum subclass. Each value is
 * constructed from its key and its description and code resource keys. The static accessors call
 * inherited AtomizedEnum helpers with this class as the type. getMappingClassName links the type
 * to its persistence class by name.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ControlItvMoveTwinCarryTypeEnum extends AtomizedEnum {

    /**
     * NONE is an ordinary value with its own key and resource keys, so it is distinct from a null
     * reference of this type.
     */
    public static final ControlItvMoveTwinCarryTypeEnum NONE = new ControlItvMoveTwinCarryTypeEnum("NONE",
                                 "atom.ControlItvMoveTwinCarryTypeEnum.NONE.description",
                                 "atom.ControlItvMoveTwinCarryTypeEnum.NONE.code",
                                 "", "", "");
    /**
     * Besides NONE, only three collect and carry pairings are defined; there is no
     * TWIN_COLLECT_SINGLE_CARRY value.
     */
    public static final ControlItvMoveTwinCarryTypeEnum TWIN_COLLECT_TWIN_CARRY = new ControlItvMoveTwinCarryTypeEnum("TWIN_COLLECT_TWIN_CARRY",
                                 "atom.ControlItvMoveTwinCarryTypeEnum.TWIN_COLLECT_TWIN_CARRY.description",
                                 "atom.ControlItvMoveTwinCarryTypeEnum.TWIN_COLLECT_TWIN_CARRY.code",
                                 "", "", "");
    public static final ControlItvMoveTwinCarryTypeEnum SINGLE_COLLECT_TWIN_CARRY = new ControlItvMoveTwinCarryTypeEnum("SINGLE_COLLECT_TWIN_CARRY",
                                 "atom.ControlItvMoveTwinCarryTypeEnum.SINGLE_COLLECT_TWIN_CARRY.description",
                                 "atom.ControlItvMoveTwinCarryTypeEnum.SINGLE_COLLECT_TWIN_CARRY.code",
                                 "", "", "");
    public static final ControlItvMoveTwinCarryTypeEnum SINGLE_COLLECT_SINGLE_CARRY = new ControlItvMoveTwinCarryTypeEnum("SINGLE_COLLECT_SINGLE_CARRY",
                                 "atom.ControlItvMoveTwinCarryTypeEnum.SINGLE_COLLECT_SINGLE_CARRY.description",
                                 "atom.ControlItvMoveTwinCarryTypeEnum.SINGLE_COLLECT_SINGLE_CARRY.code",
                                 "", "", "");


    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    public static ControlItvMoveTwinCarryTypeEnum getEnum(String inName) {
        // The cast is needed because the inherited lookup returns the base type.
        return (ControlItvMoveTwinCarryTypeEnum) getEnum(ControlItvMoveTwinCarryTypeEnum.class, inName);
    }

    public static Map getEnumMap() {
        return getEnumMap(ControlItvMoveTwinCarryTypeEnum.class);
    }

    public static List getEnumList() {
        return getEnumList(ControlItvMoveTwinCarryTypeEnum.class);
    }

    public static Collection getList() {
        // Makes the same call as getEnumList under a Collection return type.
        return getEnumList(ControlItvMoveTwinCarryTypeEnum.class);
    }

    public static Iterator iterator() {
        return iterator(ControlItvMoveTwinCarryTypeEnum.class);
    }

    /**
     * The constructor is protected, so other packages can add values only through a subclass.
     */
    protected ControlItvMoveTwinCarryTypeEnum(String inKey,
                                       String inDescriptionResKey,
                                       String inCodeResKey,
                                       String inBackgroundColor,
                                       String inForegroundColor,
                                       String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey,
              inBackgroundColor,
              inForegroundColor,
              inIconIdPath);
    }

    public String getMappingClassName() {
        // Being a plain string, the name is checked by nothing at compile time.
        return "com.talbero.control.persistence.atoms.UserTypeControlItvMoveTwinCarryTypeEnum";
    }

}
