package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host platform's WiMoveKindEnum atoms: only the values and members this module uses. The keys are
 * the move kind codes that this module looks the atoms up by.
 */
public class WiMoveKindEnum extends AtomizedEnum {

    /** The Delivery atom. */
    public static final WiMoveKindEnum Delivery = new WiMoveKindEnum("DLVR", "atom.WiMoveKindEnum.Delivery.description", "atom.WiMoveKindEnum.Delivery.code", "", "", "");
    /** The Other atom. */
    public static final WiMoveKindEnum Other = new WiMoveKindEnum("OTHR", "atom.WiMoveKindEnum.Other.description", "atom.WiMoveKindEnum.Other.code", "", "", "");
    /** The RailDisch atom. */
    public static final WiMoveKindEnum RailDisch = new WiMoveKindEnum("RDSC", "atom.WiMoveKindEnum.RailDisch.description", "atom.WiMoveKindEnum.RailDisch.code", "", "", "");
    /** The RailLoad atom. */
    public static final WiMoveKindEnum RailLoad = new WiMoveKindEnum("RLOD", "atom.WiMoveKindEnum.RailLoad.description", "atom.WiMoveKindEnum.RailLoad.code", "", "", "");
    /** The Receival atom. */
    public static final WiMoveKindEnum Receival = new WiMoveKindEnum("RECV", "atom.WiMoveKindEnum.Receival.description", "atom.WiMoveKindEnum.Receival.code", "", "", "");
    /** The ShiftOnBoard atom. */
    public static final WiMoveKindEnum ShiftOnBoard = new WiMoveKindEnum("SHOB", "atom.WiMoveKindEnum.ShiftOnBoard.description", "atom.WiMoveKindEnum.ShiftOnBoard.code", "", "", "");
    /** The VeslDisch atom. */
    public static final WiMoveKindEnum VeslDisch = new WiMoveKindEnum("DSCH", "atom.WiMoveKindEnum.VeslDisch.description", "atom.WiMoveKindEnum.VeslDisch.code", "", "", "");
    /** The VeslLoad atom. */
    public static final WiMoveKindEnum VeslLoad = new WiMoveKindEnum("LOAD", "atom.WiMoveKindEnum.VeslLoad.description", "atom.WiMoveKindEnum.VeslLoad.code", "", "", "");
    /** The YardMove atom. */
    public static final WiMoveKindEnum YardMove = new WiMoveKindEnum("YARD", "atom.WiMoveKindEnum.YardMove.description", "atom.WiMoveKindEnum.YardMove.code", "", "", "");
    /** The YardShift atom. */
    public static final WiMoveKindEnum YardShift = new WiMoveKindEnum("SHFT", "atom.WiMoveKindEnum.YardShift.description", "atom.WiMoveKindEnum.YardShift.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static WiMoveKindEnum getEnum(final String inName) {
        return (WiMoveKindEnum) getEnum(WiMoveKindEnum.class, inName);
    }

    /**
     * All atoms of this type in the order they are declared.
     *
     * @return the atoms
     */
    @SuppressWarnings("unchecked")
    public static List<WiMoveKindEnum> getEnumList() {
        return (List<WiMoveKindEnum>) getEnumList(WiMoveKindEnum.class);
    }

    /**
     * All atoms of this type, as a collection.
     *
     * @return the atoms
     */
    @SuppressWarnings("unchecked")
    public static Collection<WiMoveKindEnum> getList() {
        return (Collection<WiMoveKindEnum>) getEnumList(WiMoveKindEnum.class);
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
    protected WiMoveKindEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
