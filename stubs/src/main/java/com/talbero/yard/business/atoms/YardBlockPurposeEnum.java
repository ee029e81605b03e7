package com.talbero.yard.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's YardBlockPurposeEnum atoms (yard block purpose): only the values and members this module uses. */
public class YardBlockPurposeEnum extends AtomizedEnum {

    /** The APRN atom. */
    public static final YardBlockPurposeEnum APRN = new YardBlockPurposeEnum("APRN", "atom.YardBlockPurposeEnum.APRN.description", "atom.YardBlockPurposeEnum.APRN.code", "", "", "");
    /** The BLCK atom. */
    public static final YardBlockPurposeEnum BLCK = new YardBlockPurposeEnum("BLCK", "atom.YardBlockPurposeEnum.BLCK.description", "atom.YardBlockPurposeEnum.BLCK.code", "", "", "");
    /** The COMM atom. */
    public static final YardBlockPurposeEnum COMM = new YardBlockPurposeEnum("COMM", "atom.YardBlockPurposeEnum.COMM.description", "atom.YardBlockPurposeEnum.COMM.code", "", "", "");
    /** The EQPC atom. */
    public static final YardBlockPurposeEnum EQPC = new YardBlockPurposeEnum("EQPC", "atom.YardBlockPurposeEnum.EQPC.description", "atom.YardBlockPurposeEnum.EQPC.code", "", "", "");
    /** The FDEC atom. */
    public static final YardBlockPurposeEnum FDEC = new YardBlockPurposeEnum("FDEC", "atom.YardBlockPurposeEnum.FDEC.description", "atom.YardBlockPurposeEnum.FDEC.code", "", "", "");
    /** The TIPC atom. */
    public static final YardBlockPurposeEnum TIPC = new YardBlockPurposeEnum("TIPC", "atom.YardBlockPurposeEnum.TIPC.description", "atom.YardBlockPurposeEnum.TIPC.code", "", "", "");
    /** The TRCK atom. */
    public static final YardBlockPurposeEnum TRCK = new YardBlockPurposeEnum("TRCK", "atom.YardBlockPurposeEnum.TRCK.description", "atom.YardBlockPurposeEnum.TRCK.code", "", "", "");

    /** Creates an atom of this type. */
    protected YardBlockPurposeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
