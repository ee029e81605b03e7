package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's SectionLengthsAllowedEnum atoms: only the values and members this module uses. */
public class SectionLengthsAllowedEnum extends AtomizedEnum {

    /** The ALL atom. */
    public static final SectionLengthsAllowedEnum ALL = new SectionLengthsAllowedEnum("ALL", "atom.SectionLengthsAllowedEnum.ALL.description", "atom.SectionLengthsAllowedEnum.ALL.code", "", "", "");
    /** The ANY atom. */
    public static final SectionLengthsAllowedEnum ANY = new SectionLengthsAllowedEnum("ANY", "atom.SectionLengthsAllowedEnum.ANY.description", "atom.SectionLengthsAllowedEnum.ANY.code", "", "", "");
    /** The EVEN atom. */
    public static final SectionLengthsAllowedEnum EVEN = new SectionLengthsAllowedEnum("EVEN", "atom.SectionLengthsAllowedEnum.EVEN.description", "atom.SectionLengthsAllowedEnum.EVEN.code", "", "", "");
    /** The ODD atom. */
    public static final SectionLengthsAllowedEnum ODD = new SectionLengthsAllowedEnum("ODD", "atom.SectionLengthsAllowedEnum.ODD.description", "atom.SectionLengthsAllowedEnum.ODD.code", "", "", "");
    /** The ONLY_40_45 atom. */
    public static final SectionLengthsAllowedEnum ONLY_40_45 = new SectionLengthsAllowedEnum("ONLY_40_45", "atom.SectionLengthsAllowedEnum.ONLY_40_45.description", "atom.SectionLengthsAllowedEnum.ONLY_40_45.code", "", "", "");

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
    protected SectionLengthsAllowedEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
