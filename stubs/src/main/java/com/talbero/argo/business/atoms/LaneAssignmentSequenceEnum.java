package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.List;

/** Stand-in for the host platform's LaneAssignmentSequenceEnum atoms: only the values and members this module uses. */
public class LaneAssignmentSequenceEnum extends AtomizedEnum {

    /** The ASC atom. */
    public static final LaneAssignmentSequenceEnum ASC = new LaneAssignmentSequenceEnum("ASC", "atom.LaneAssignmentSequenceEnum.ASC.description", "atom.LaneAssignmentSequenceEnum.ASC.code", "", "", "");

    /**
     * All atoms of this type in the order they are declared.
     *
     * @return the atoms
     */
    @SuppressWarnings("unchecked")
    public static List<LaneAssignmentSequenceEnum> getEnumList() {
        return (List<LaneAssignmentSequenceEnum>) getEnumList(LaneAssignmentSequenceEnum.class);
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
    protected LaneAssignmentSequenceEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
