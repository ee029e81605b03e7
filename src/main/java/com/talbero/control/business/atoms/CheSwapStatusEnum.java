/*
 * Defines five fixed status values, NEW, REQUESTED, ACCEPTED, COMPLETE and ABORTED, as singleton
 * instances of an AtomizedEnum subclass. Each instance is built through the protected constructor
 * from its key and two resource keys. The static accessors pass this class to inherited
 * AtomizedEnum helpers, so each lookup or listing is limited to this type. getMappingClassName
 * links the type to a persistence class by its fully qualified name.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CheSwapStatusEnum extends AtomizedEnum {

    /**
     * Each constant's key equals its field name, and its resource keys follow the pattern
     * atom.CheSwapStatusEnum.<KEY>.description and .code. The three trailing empty strings leave
     * background color, foreground color and icon path blank.
     */
    public static final CheSwapStatusEnum NEW = new CheSwapStatusEnum("NEW",
                                 "atom.CheSwapStatusEnum.NEW.description",
                                 "atom.CheSwapStatusEnum.NEW.code",
                                 "", "", "");
    public static final CheSwapStatusEnum REQUESTED = new CheSwapStatusEnum("REQUESTED",
                                 "atom.CheSwapStatusEnum.REQUESTED.description",
                                 "atom.CheSwapStatusEnum.REQUESTED.code",
                                 "", "", "");
    public static final CheSwapStatusEnum ACCEPTED = new CheSwapStatusEnum("ACCEPTED",
                                 "atom.CheSwapStatusEnum.ACCEPTED.description",
                                 "atom.CheSwapStatusEnum.ACCEPTED.code",
                                 "", "", "");
    public static final CheSwapStatusEnum COMPLETE = new CheSwapStatusEnum("COMPLETE",
                                 "atom.CheSwapStatusEnum.COMPLETE.description",
                                 "atom.CheSwapStatusEnum.COMPLETE.code",
                                 "", "", "");
    public static final CheSwapStatusEnum ABORTED = new CheSwapStatusEnum("ABORTED",
                                 "atom.CheSwapStatusEnum.ABORTED.description",
                                 "atom.CheSwapStatusEnum.ABORTED.code",
                                 "", "", "");


    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    public static CheSwapStatusEnum getEnum(String inName) {
        // The inherited lookup is typed to the base class, so its result is cast here. inName is
        // passed on unchanged, with this class as the type to search.
        return (CheSwapStatusEnum) getEnum(CheSwapStatusEnum.class, inName);
    }

    public static Map getEnumMap() {
        return getEnumMap(CheSwapStatusEnum.class);
    }

    public static List getEnumList() {
        return getEnumList(CheSwapStatusEnum.class);
    }

    public static Collection getList() {
        // Returns exactly what getEnumList returns, only widened to Collection.
        return getEnumList(CheSwapStatusEnum.class);
    }

    public static Iterator iterator() {
        return iterator(CheSwapStatusEnum.class);
    }

    protected CheSwapStatusEnum(String inKey,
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
        // The name is given as a string rather than a class literal, so this class compiles
        // without the persistence class on its classpath.
        return "com.talbero.control.persistence.atoms.UserTypeCheSwapStatusEnum";
    }

}
