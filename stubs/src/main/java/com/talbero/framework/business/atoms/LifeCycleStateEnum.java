package com.talbero.framework.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's LifeCycleStateEnum atoms: the constants this module uses. */
public class LifeCycleStateEnum extends AtomizedEnum {

    /** The ACTIVE atom. */
    public static final LifeCycleStateEnum ACTIVE = new LifeCycleStateEnum("ACTIVE", "atom.LifeCycleStateEnum.ACTIVE.description", "atom.LifeCycleStateEnum.ACTIVE.code", "", "", "");
    /** The OBSOLETE atom. */
    public static final LifeCycleStateEnum OBSOLETE = new LifeCycleStateEnum("OBSOLETE", "atom.LifeCycleStateEnum.OBSOLETE.description", "atom.LifeCycleStateEnum.OBSOLETE.code", "", "", "");

    /** Creates an atom with its name and resource keys. */
    protected LifeCycleStateEnum(final String inName, final String inDescriptionKey, final String inCodeKey, final String inShortDescriptionKey,
                 final String inColor, final String inBackgroundColor) {
        super(inName, inDescriptionKey, inCodeKey, inShortDescriptionKey, inColor, inBackgroundColor);
    }
}
