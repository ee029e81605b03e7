package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's CaPlanStatusEnum atoms: only the values and members this module uses. */
public class CaPlanStatusEnum extends AtomizedEnum {

    /** The CLERK_STARTED atom. */
    public static final CaPlanStatusEnum CLERK_STARTED = new CaPlanStatusEnum("CLERK_STARTED", "atom.CaPlanStatusEnum.CLERK_STARTED.description", "atom.CaPlanStatusEnum.CLERK_STARTED.code", "", "", "");
    /** The CLERK_STOPPED atom. */
    public static final CaPlanStatusEnum CLERK_STOPPED = new CaPlanStatusEnum("CLERK_STOPPED", "atom.CaPlanStatusEnum.CLERK_STOPPED.description", "atom.CaPlanStatusEnum.CLERK_STOPPED.code", "", "", "");
    /** The PRE_PLANNED atom. */
    public static final CaPlanStatusEnum PRE_PLANNED = new CaPlanStatusEnum("PRE_PLANNED", "atom.CaPlanStatusEnum.PRE_PLANNED.description", "atom.CaPlanStatusEnum.PRE_PLANNED.code", "", "", "");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     * @param inDescriptionResKey the resource key of its description
     * @param inCodeResKey the resource key of its code
     * @param inBackgroundColor its background colour
     * @param inForegroundColor its foreground colour
     * @param inIconIdPath the path of its icon
     */
    protected CaPlanStatusEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
