package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's lift mode enum: only what this module calls. */
public class LiftModeEnum extends AtomizedEnum {

    /** The QUAD atom. */
    public static final LiftModeEnum QUAD = new LiftModeEnum("QUAD");
    /** The SINGLE atom. */
    public static final LiftModeEnum SINGLE = new LiftModeEnum("SINGLE");
    /** The TANDEM atom. */
    public static final LiftModeEnum TANDEM = new LiftModeEnum("TANDEM");
    /** The TWIN atom. */
    public static final LiftModeEnum TWIN = new LiftModeEnum("TWIN");
    /** The UNKNOWN atom. */
    public static final LiftModeEnum UNKNOWN = new LiftModeEnum("UNKNOWN");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected LiftModeEnum(final String inKey) {
        super(inKey, "atom.LiftModeEnum." + inKey + ".description", "atom.LiftModeEnum." + inKey + ".code", "", "", "");
    }
}
