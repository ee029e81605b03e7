package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's SectionDoorDirectionEnum atoms: only the values and members this module uses. */
public class SectionDoorDirectionEnum extends AtomizedEnum {

    /** The ALT1 atom. */
    public static final SectionDoorDirectionEnum ALT1 = new SectionDoorDirectionEnum("ALT1", "atom.SectionDoorDirectionEnum.ALT1.description", "atom.SectionDoorDirectionEnum.ALT1.code", "", "", "");
    /** The ANY atom. */
    public static final SectionDoorDirectionEnum ANY = new SectionDoorDirectionEnum("ANY", "atom.SectionDoorDirectionEnum.ANY.description", "atom.SectionDoorDirectionEnum.ANY.code", "", "", "");
    /** The ODD atom. */
    public static final SectionDoorDirectionEnum ODD = new SectionDoorDirectionEnum("ODD", "atom.SectionDoorDirectionEnum.ODD.description", "atom.SectionDoorDirectionEnum.ODD.code", "", "", "");
    /** The OPPOSITE atom. */
    public static final SectionDoorDirectionEnum OPPOSITE = new SectionDoorDirectionEnum("OPPOSITE", "atom.SectionDoorDirectionEnum.OPPOSITE.description", "atom.SectionDoorDirectionEnum.OPPOSITE.code", "", "", "");
    /** The SAME atom. */
    public static final SectionDoorDirectionEnum SAME = new SectionDoorDirectionEnum("SAME", "atom.SectionDoorDirectionEnum.SAME.description", "atom.SectionDoorDirectionEnum.SAME.code", "", "", "");
    /** The UNKNOWN atom. */
    public static final SectionDoorDirectionEnum UNKNOWN = new SectionDoorDirectionEnum("UNKNOWN", "atom.SectionDoorDirectionEnum.UNKNOWN.description", "atom.SectionDoorDirectionEnum.UNKNOWN.code", "", "", "");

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
    protected SectionDoorDirectionEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
