package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's eq damage severity enum: only what this module calls. */
public class EqDamageSeverityEnum extends AtomizedEnum {

    /** The MAJOR atom. */
    public static final EqDamageSeverityEnum MAJOR = new EqDamageSeverityEnum("MAJOR");
    /** The MINOR atom. */
    public static final EqDamageSeverityEnum MINOR = new EqDamageSeverityEnum("MINOR");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected EqDamageSeverityEnum(final String inKey) {
        super(inKey, "atom.EqDamageSeverityEnum." + inKey + ".description", "atom.EqDamageSeverityEnum." + inKey + ".code", "", "", "");
    }
}
