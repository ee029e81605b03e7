package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Iterator;

/** Stand-in for the host platform's CheKindEnum atoms: only the values and members this module uses. */
public class CheKindEnum extends AtomizedEnum {

    /** The AGV atom. */
    public static final CheKindEnum AGV = new CheKindEnum("AGV", "atom.CheKindEnum.AGV.description", "atom.CheKindEnum.AGV.code", "", "", "");
    /** The ASC atom. */
    public static final CheKindEnum ASC = new CheKindEnum("ASC", "atom.CheKindEnum.ASC.description", "atom.CheKindEnum.ASC.code", "", "", "");
    /** The ASH atom. */
    public static final CheKindEnum ASH = new CheKindEnum("ASH", "atom.CheKindEnum.ASH.description", "atom.CheKindEnum.ASH.code", "", "", "");
    /** The FLT atom. */
    public static final CheKindEnum FLT = new CheKindEnum("FLT", "atom.CheKindEnum.FLT.description", "atom.CheKindEnum.FLT.code", "", "", "");
    /** The ITV atom. */
    public static final CheKindEnum ITV = new CheKindEnum("ITV", "atom.CheKindEnum.ITV.description", "atom.CheKindEnum.ITV.code", "", "", "");
    /** The QC atom. */
    public static final CheKindEnum QC = new CheKindEnum("QC", "atom.CheKindEnum.QC.description", "atom.CheKindEnum.QC.code", "", "", "");
    /** The RMG atom. */
    public static final CheKindEnum RMG = new CheKindEnum("RMG", "atom.CheKindEnum.RMG.description", "atom.CheKindEnum.RMG.code", "", "", "");
    /** The RST atom. */
    public static final CheKindEnum RST = new CheKindEnum("RST", "atom.CheKindEnum.RST.description", "atom.CheKindEnum.RST.code", "", "", "");
    /** The RTG atom. */
    public static final CheKindEnum RTG = new CheKindEnum("RTG", "atom.CheKindEnum.RTG.description", "atom.CheKindEnum.RTG.code", "", "", "");
    /** The SC atom. */
    public static final CheKindEnum SC = new CheKindEnum("SC", "atom.CheKindEnum.SC.description", "atom.CheKindEnum.SC.code", "", "", "");
    /** The TT atom. */
    public static final CheKindEnum TT = new CheKindEnum("TT", "atom.CheKindEnum.TT.description", "atom.CheKindEnum.TT.code", "", "", "");
    /** The UNKN atom. */
    public static final CheKindEnum UNKN = new CheKindEnum("UNKN", "atom.CheKindEnum.UNKN.description", "atom.CheKindEnum.UNKN.code", "", "", "");
    /** The WSV atom. */
    public static final CheKindEnum WSV = new CheKindEnum("WSV", "atom.CheKindEnum.WSV.description", "atom.CheKindEnum.WSV.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static CheKindEnum getEnum(final String inName) {
        return (CheKindEnum) getEnum(CheKindEnum.class, inName);
    }

    /**
     * Iterates over all atoms of this type.
     *
     * @return the iterator
     */
    public static Iterator iterator() {
        return iterator(CheKindEnum.class);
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
    protected CheKindEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
