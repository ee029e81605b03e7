package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's WaDispatchTypeEnum atoms: only the values and members this module uses. */
public class WaDispatchTypeEnum extends AtomizedEnum {

    /** The AUTO atom. */
    public static final WaDispatchTypeEnum AUTO = new WaDispatchTypeEnum("AUTO", "atom.WaDispatchTypeEnum.AUTO.description", "atom.WaDispatchTypeEnum.AUTO.code", "", "", "");
    /** The ECS atom. */
    public static final WaDispatchTypeEnum ECS = new WaDispatchTypeEnum("ECS", "atom.WaDispatchTypeEnum.ECS.description", "atom.WaDispatchTypeEnum.ECS.code", "", "", "");
    /** The MANUAL atom. */
    public static final WaDispatchTypeEnum MANUAL = new WaDispatchTypeEnum("MANUAL", "atom.WaDispatchTypeEnum.MANUAL.description", "atom.WaDispatchTypeEnum.MANUAL.code", "", "", "");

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
    protected WaDispatchTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
