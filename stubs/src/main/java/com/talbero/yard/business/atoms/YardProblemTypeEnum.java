package com.talbero.yard.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's YardProblemTypeEnum atoms (yard problem type): only the values and members this module uses. */
public class YardProblemTypeEnum extends AtomizedEnum {

    /** The INTRA_BLOCK_DECKER atom. */
    public static final YardProblemTypeEnum INTRA_BLOCK_DECKER = new YardProblemTypeEnum("INTRA_BLOCK_DECKER", "atom.YardProblemTypeEnum.INTRA_BLOCK_DECKER.description", "atom.YardProblemTypeEnum.INTRA_BLOCK_DECKER.code", "", "", "");
    /** The REHANDLE_DECKER atom. */
    public static final YardProblemTypeEnum REHANDLE_DECKER = new YardProblemTypeEnum("REHANDLE_DECKER", "atom.YardProblemTypeEnum.REHANDLE_DECKER.description", "atom.YardProblemTypeEnum.REHANDLE_DECKER.code", "", "", "");

    /** Creates an atom of this type. */
    protected YardProblemTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }

    /** @return the id of the problem type (its key) */
    public String getId() {
        return getKey();
    }
}
