package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's PowPushRateStrategyTypeEnum atoms: only the values and members this module uses. */
public class PowPushRateStrategyTypeEnum extends AtomizedEnum {

    /** The INTERBLOCK atom. */
    public static final PowPushRateStrategyTypeEnum INTERBLOCK = new PowPushRateStrategyTypeEnum("INTERBLOCK", "atom.PowPushRateStrategyTypeEnum.INTERBLOCK.description", "atom.PowPushRateStrategyTypeEnum.INTERBLOCK.code", "", "", "");
    /** The INTRABLOCK atom. */
    public static final PowPushRateStrategyTypeEnum INTRABLOCK = new PowPushRateStrategyTypeEnum("INTRABLOCK", "atom.PowPushRateStrategyTypeEnum.INTRABLOCK.description", "atom.PowPushRateStrategyTypeEnum.INTRABLOCK.code", "", "", "");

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
    protected PowPushRateStrategyTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
