/*
 * Declares the seven status atoms of an equipment control interface adapter, UNKNOWN, ACTIVE,
 * INACTIVE, CONNECTED, DISCONNECTED, ERROR and CONFIG_ERROR, as static constants built once at
 * class initialisation. Each passes its field name as key, resource keys of the form
 * atom.EciAdapterStatusEnum.<KEY>.description and .code, and empty strings for colours and icon.
 * The static lookups forward to the inherited AtomizedEnum helpers with this class's literal. The
 * class only declares the atoms and does not tie the activity statuses to the connection statuses
 * or to each other.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Status atoms of an equipment control interface adapter.
 */
public class EciAdapterStatusEnum extends AtomizedEnum {

    /** The UNKNOWN atom. */
    public static final EciAdapterStatusEnum UNKNOWN = new EciAdapterStatusEnum("UNKNOWN",
                                 "atom.EciAdapterStatusEnum.UNKNOWN.description",
                                 "atom.EciAdapterStatusEnum.UNKNOWN.code",
                                 "", "", "");
    /** The ACTIVE atom. */
    public static final EciAdapterStatusEnum ACTIVE = new EciAdapterStatusEnum("ACTIVE",
                                 "atom.EciAdapterStatusEnum.ACTIVE.description",
                                 "atom.EciAdapterStatusEnum.ACTIVE.code",
                                 "", "", "");
    /** The INACTIVE atom. */
    public static final EciAdapterStatusEnum INACTIVE = new EciAdapterStatusEnum("INACTIVE",
                                 "atom.EciAdapterStatusEnum.INACTIVE.description",
                                 "atom.EciAdapterStatusEnum.INACTIVE.code",
                                 "", "", "");
    /** The CONNECTED atom. */
    public static final EciAdapterStatusEnum CONNECTED = new EciAdapterStatusEnum("CONNECTED",
                                 "atom.EciAdapterStatusEnum.CONNECTED.description",
                                 "atom.EciAdapterStatusEnum.CONNECTED.code",
                                 "", "", "");
    /** The DISCONNECTED atom. */
    public static final EciAdapterStatusEnum DISCONNECTED = new EciAdapterStatusEnum("DISCONNECTED",
                                 "atom.EciAdapterStatusEnum.DISCONNECTED.description",
                                 "atom.EciAdapterStatusEnum.DISCONNECTED.code",
                                 "", "", "");
    /** The ERROR atom. */
    public static final EciAdapterStatusEnum ERROR = new EciAdapterStatusEnum("ERROR",
                                 "atom.EciAdapterStatusEnum.ERROR.description",
                                 "atom.EciAdapterStatusEnum.ERROR.code",
                                 "", "", "");
    /** The CONFIG_ERROR atom. */
    public static final EciAdapterStatusEnum CONFIG_ERROR = new EciAdapterStatusEnum("CONFIG_ERROR",
                                 "atom.EciAdapterStatusEnum.CONFIG_ERROR.description",
                                 "atom.EciAdapterStatusEnum.CONFIG_ERROR.code",
                                 "", "", "");

    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    /** @return the atom of this type with the given key, or null */
    public static EciAdapterStatusEnum getEnum(final String inName) {
        // The two-argument call binds to the inherited helper because the argument count differs,
        // so it does not recurse. The cast narrows the result to this type, and a null result
        // passes through the cast unchanged.
        return (EciAdapterStatusEnum) getEnum(EciAdapterStatusEnum.class, inName);
    }

    /** @return the atoms of this type by key */
    public static Map getEnumMap() {
        // Raw Map from the inherited helper; its values must be cast to EciAdapterStatusEnum by
        // the caller.
        return getEnumMap(EciAdapterStatusEnum.class);
    }

    /** @return the atoms of this type */
    public static List getEnumList() {
        // Raw List from the inherited helper, so each element comes back as Object.
        return getEnumList(EciAdapterStatusEnum.class);
    }

    /** @return the atoms of this type */
    public static Collection getList() {
        // Calls the same helper with the same class literal as getEnumList(), so both return the
        // same result; only the declared type, Collection, differs.
        return getEnumList(EciAdapterStatusEnum.class);
    }

    /** @return an iterator over the atoms of this type */
    public static Iterator iterator() {
        // Raw Iterator from the inherited helper; each element it yields needs a cast.
        return iterator(EciAdapterStatusEnum.class);
    }

    /** Creates an atom of this type. */
    protected EciAdapterStatusEnum(final String inKey,
                 final String inDescriptionResKey,
                 final String inCodeResKey,
                 final String inBackgroundColor,
                 final String inForegroundColor,
                 final String inIconIdPath) {
        // Forwards every argument to AtomizedEnum; being protected, it keeps atoms of this type
        // limited to the constants and any subclass.
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
