/*
 * Defines eight move type values, DISCHARGE, LOAD, PREPOSITION, RECEIVAL, DELIVERY, HOUSEKEEPING,
 * REHANDLE and YARD, as static singleton instances of an AtomizedEnum subclass. Each value is
 * built from its key and the resource keys for its description and code, with colors and icon left
 * empty. The public static accessors differ only in the form of their result. Each delegates to an
 * inherited AtomizedEnum helper with this class as the type argument. getMappingClassName ties the
 * type to a persistence class by name.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ControlAscMoveTypeEnum extends AtomizedEnum {

    /**
     * As with every constant here, the key repeats the field name and both resource keys embed it,
     * as in atom.ControlAscMoveTypeEnum.DISCHARGE.code. A new value written the same way keeps
     * that pattern.
     */
    public static final ControlAscMoveTypeEnum DISCHARGE = new ControlAscMoveTypeEnum("DISCHARGE",
                                 "atom.ControlAscMoveTypeEnum.DISCHARGE.description",
                                 "atom.ControlAscMoveTypeEnum.DISCHARGE.code",
                                 "", "", "");
    public static final ControlAscMoveTypeEnum LOAD = new ControlAscMoveTypeEnum("LOAD",
                                 "atom.ControlAscMoveTypeEnum.LOAD.description",
                                 "atom.ControlAscMoveTypeEnum.LOAD.code",
                                 "", "", "");
    public static final ControlAscMoveTypeEnum PREPOSITION = new ControlAscMoveTypeEnum("PREPOSITION",
                                 "atom.ControlAscMoveTypeEnum.PREPOSITION.description",
                                 "atom.ControlAscMoveTypeEnum.PREPOSITION.code",
                                 "", "", "");
    public static final ControlAscMoveTypeEnum RECEIVAL = new ControlAscMoveTypeEnum("RECEIVAL",
                                 "atom.ControlAscMoveTypeEnum.RECEIVAL.description",
                                 "atom.ControlAscMoveTypeEnum.RECEIVAL.code",
                                 "", "", "");
    public static final ControlAscMoveTypeEnum DELIVERY = new ControlAscMoveTypeEnum("DELIVERY",
                                 "atom.ControlAscMoveTypeEnum.DELIVERY.description",
                                 "atom.ControlAscMoveTypeEnum.DELIVERY.code",
                                 "", "", "");
    public static final ControlAscMoveTypeEnum HOUSEKEEPING = new ControlAscMoveTypeEnum("HOUSEKEEPING",
                                 "atom.ControlAscMoveTypeEnum.HOUSEKEEPING.description",
                                 "atom.ControlAscMoveTypeEnum.HOUSEKEEPING.code",
                                 "", "", "");
    public static final ControlAscMoveTypeEnum REHANDLE = new ControlAscMoveTypeEnum("REHANDLE",
                                 "atom.ControlAscMoveTypeEnum.REHANDLE.description",
                                 "atom.ControlAscMoveTypeEnum.REHANDLE.code",
                                 "", "", "");
    public static final ControlAscMoveTypeEnum YARD = new ControlAscMoveTypeEnum("YARD",
                                 "atom.ControlAscMoveTypeEnum.YARD.description",
                                 "atom.ControlAscMoveTypeEnum.YARD.code",
                                 "", "", "");

    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    public static ControlAscMoveTypeEnum getEnum(String inName) {
        // The helper is given the class literal so the search covers this type's values. Its
        // result is cast from the base type.
        return (ControlAscMoveTypeEnum) getEnum(ControlAscMoveTypeEnum.class, inName);
    }

    public static Map getEnumMap() {
        // Returns whatever map the inherited helper builds for this class. The raw Map type
        // carries no key or value types, so callers must cast what they read from it.
        return getEnumMap(ControlAscMoveTypeEnum.class);
    }

    public static List getEnumList() {
        return getEnumList(ControlAscMoveTypeEnum.class);
    }

    public static Collection getList() {
        // getList and getEnumList make the identical call with the identical class literal.
        return getEnumList(ControlAscMoveTypeEnum.class);
    }

    public static Iterator iterator() {
        return iterator(ControlAscMoveTypeEnum.class);
    }

    /**
     * The constructor is protected, so code outside this package gets values only from these
     * constants or from a subclass.
     */
    protected ControlAscMoveTypeEnum(String inKey,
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
        // A plain string naming the persistence class, which nothing checks at compile time.
        return "com.talbero.control.persistence.atoms.UserTypeControlAscMoveTypeEnum";
    }

}
