package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's FreightKindEnum atoms: only the values and members this module uses. */
public class FreightKindEnum extends AtomizedEnum {

    /** The BBK atom. */
    public static final FreightKindEnum BBK = new FreightKindEnum("BBK", "atom.FreightKindEnum.BBK.description", "atom.FreightKindEnum.BBK.code", "", "", "");
    /** The FCL atom. */
    public static final FreightKindEnum FCL = new FreightKindEnum("FCL", "atom.FreightKindEnum.FCL.description", "atom.FreightKindEnum.FCL.code", "", "", "");
    /** The MTY atom. */
    public static final FreightKindEnum MTY = new FreightKindEnum("MTY", "atom.FreightKindEnum.MTY.description", "atom.FreightKindEnum.MTY.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static FreightKindEnum getEnum(final String inName) {
        return (FreightKindEnum) getEnum(FreightKindEnum.class, inName);
    }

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
    protected FreightKindEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
