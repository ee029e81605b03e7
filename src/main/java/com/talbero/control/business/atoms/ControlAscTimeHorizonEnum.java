/*
 * Defines three time horizon values, IMMINENT, CANDIDATE and FAR_AHEAD, as singleton instances of
 * an AtomizedEnum subclass, each carrying its key plus description and code resource keys. The
 * static accessors delegate to inherited AtomizedEnum helpers with this class as the type.
 * getMappingClassName names the matching persistence class.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ControlAscTimeHorizonEnum extends AtomizedEnum {

    /**
     * The trailing empty strings leave background color, foreground color and icon path blank for
     * all three values.
     */
    public static final ControlAscTimeHorizonEnum IMMINENT = new ControlAscTimeHorizonEnum("IMMINENT",
                                 "atom.ControlAscTimeHorizonEnum.IMMINENT.description",
                                 "atom.ControlAscTimeHorizonEnum.IMMINENT.code",
                                 "", "", "");
    public static final ControlAscTimeHorizonEnum CANDIDATE = new ControlAscTimeHorizonEnum("CANDIDATE",
                                 "atom.ControlAscTimeHorizonEnum.CANDIDATE.description",
                                 "atom.ControlAscTimeHorizonEnum.CANDIDATE.code",
                                 "", "", "");
    public static final ControlAscTimeHorizonEnum FAR_AHEAD = new ControlAscTimeHorizonEnum("FAR_AHEAD",
                                 "atom.ControlAscTimeHorizonEnum.FAR_AHEAD.description",
                                 "atom.ControlAscTimeHorizonEnum.FAR_AHEAD.code",
                                 "", "", "");


    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    public static ControlAscTimeHorizonEnum getEnum(String inName) {
        // The inherited lookup receives this class and inName unchanged, and its base-type result
        // is cast back to this type.
        return (ControlAscTimeHorizonEnum) getEnum(ControlAscTimeHorizonEnum.class, inName);
    }

    public static Map getEnumMap() {
        return getEnumMap(ControlAscTimeHorizonEnum.class);
    }

    public static List getEnumList() {
        return getEnumList(ControlAscTimeHorizonEnum.class);
    }

    public static Collection getList() {
        // Makes the same call as getEnumList; only the declared return type is wider.
        return getEnumList(ControlAscTimeHorizonEnum.class);
    }

    public static Iterator iterator() {
        return iterator(ControlAscTimeHorizonEnum.class);
    }

    protected ControlAscTimeHorizonEnum(String inKey,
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
        // Kept as a string, so the persistence class is not needed to compile this one.
        return "com.talbero.control.persistence.atoms.UserTypeControlAscTimeHorizonEnum";
    }

}
