package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.List;

/** Stand-in for the host platform's WiMoveStageEnum atoms: only the values and members this module uses. */
public class WiMoveStageEnum extends AtomizedEnum {

    /** The NONE atom. */
    public static final WiMoveStageEnum NONE = new WiMoveStageEnum("NONE", "atom.WiMoveStageEnum.NONE.description", "atom.WiMoveStageEnum.NONE.code", "", "", "");
    /** The PLANNED atom. */
    public static final WiMoveStageEnum PLANNED = new WiMoveStageEnum("PLANNED", "atom.WiMoveStageEnum.PLANNED.description", "atom.WiMoveStageEnum.PLANNED.code", "", "", "");
    /** The FETCH_UNDERWAY atom. */
    public static final WiMoveStageEnum FETCH_UNDERWAY = new WiMoveStageEnum("FETCH_UNDERWAY", "atom.WiMoveStageEnum.FETCH_UNDERWAY.description", "atom.WiMoveStageEnum.FETCH_UNDERWAY.code", "", "", "");
    /** The CARRY_READY atom. */
    public static final WiMoveStageEnum CARRY_READY = new WiMoveStageEnum("CARRY_READY", "atom.WiMoveStageEnum.CARRY_READY.description", "atom.WiMoveStageEnum.CARRY_READY.code", "", "", "");
    /** The CARRY_UNDERWAY atom. */
    public static final WiMoveStageEnum CARRY_UNDERWAY = new WiMoveStageEnum("CARRY_UNDERWAY", "atom.WiMoveStageEnum.CARRY_UNDERWAY.description", "atom.WiMoveStageEnum.CARRY_UNDERWAY.code", "", "", "");
    /** The CARRY_COMPLETE atom. */
    public static final WiMoveStageEnum CARRY_COMPLETE = new WiMoveStageEnum("CARRY_COMPLETE", "atom.WiMoveStageEnum.CARRY_COMPLETE.description", "atom.WiMoveStageEnum.CARRY_COMPLETE.code", "", "", "");
    /** The PUT_UNDERWAY atom. */
    public static final WiMoveStageEnum PUT_UNDERWAY = new WiMoveStageEnum("PUT_UNDERWAY", "atom.WiMoveStageEnum.PUT_UNDERWAY.description", "atom.WiMoveStageEnum.PUT_UNDERWAY.code", "", "", "");
    /** The PUT_COMPLETE atom. */
    public static final WiMoveStageEnum PUT_COMPLETE = new WiMoveStageEnum("PUT_COMPLETE", "atom.WiMoveStageEnum.PUT_COMPLETE.description", "atom.WiMoveStageEnum.PUT_COMPLETE.code", "", "", "");
    /** The COMPLETE atom. */
    public static final WiMoveStageEnum COMPLETE = new WiMoveStageEnum("COMPLETE", "atom.WiMoveStageEnum.COMPLETE.description", "atom.WiMoveStageEnum.COMPLETE.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static WiMoveStageEnum getEnum(final String inName) {
        return (WiMoveStageEnum) getEnum(WiMoveStageEnum.class, inName);
    }

    /**
     * All atoms of this type in the order they are declared (the order of the stages).
     *
     * @return the atoms
     */
    public static List getEnumList() {
        return getEnumList(WiMoveStageEnum.class);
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
    protected WiMoveStageEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
