package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's wi suspend state enum: only what this module calls. */
public class WiSuspendStateEnum extends AtomizedEnum {

    /** The BYPASS atom. */
    public static final WiSuspendStateEnum BYPASS = new WiSuspendStateEnum("BYPASS");
    /** The CANCEL_REQUEST atom. */
    public static final WiSuspendStateEnum CANCEL_REQUEST = new WiSuspendStateEnum("CANCEL_REQUEST");
    /** The NONE atom. */
    public static final WiSuspendStateEnum NONE = new WiSuspendStateEnum("NONE");
    /** The SUSPEND atom. */
    public static final WiSuspendStateEnum SUSPEND = new WiSuspendStateEnum("SUSPEND");
    /** The SYSTEM_BYPASS atom. */
    public static final WiSuspendStateEnum SYSTEM_BYPASS = new WiSuspendStateEnum("SYSTEM_BYPASS");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected WiSuspendStateEnum(final String inKey) {
        super(inKey, "atom.WiSuspendStateEnum." + inKey + ".description", "atom.WiSuspendStateEnum." + inKey + ".code", "", "", "");
    }

    /** @return the atom with the given key, or null */
    public static WiSuspendStateEnum getEnum(final String inKey) {
        return (WiSuspendStateEnum) getEnum(WiSuspendStateEnum.class, inKey);
    }
}
