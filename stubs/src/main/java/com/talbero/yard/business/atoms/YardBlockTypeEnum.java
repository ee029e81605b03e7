package com.talbero.yard.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's YardBlockTypeEnum atoms (yard block type): only the values and members this module uses. */
public class YardBlockTypeEnum extends AtomizedEnum {

    /** The ASC atom. */
    public static final YardBlockTypeEnum ASC = new YardBlockTypeEnum("ASC", "atom.YardBlockTypeEnum.ASC.description", "atom.YardBlockTypeEnum.ASC.code", "", "", "");
    /** The BUFFER_HEAP atom. */
    public static final YardBlockTypeEnum BUFFER_HEAP = new YardBlockTypeEnum("BUFFER_HEAP", "atom.YardBlockTypeEnum.BUFFER_HEAP.description", "atom.YardBlockTypeEnum.BUFFER_HEAP.code", "", "", "");
    /** The BUFFER_PARALLEL atom. */
    public static final YardBlockTypeEnum BUFFER_PARALLEL = new YardBlockTypeEnum("BUFFER_PARALLEL", "atom.YardBlockTypeEnum.BUFFER_PARALLEL.description", "atom.YardBlockTypeEnum.BUFFER_PARALLEL.code", "", "", "");
    /** The FORKLIFT atom. */
    public static final YardBlockTypeEnum FORKLIFT = new YardBlockTypeEnum("FORKLIFT", "atom.YardBlockTypeEnum.FORKLIFT.description", "atom.YardBlockTypeEnum.FORKLIFT.code", "", "", "");
    /** The GRID atom. */
    public static final YardBlockTypeEnum GRID = new YardBlockTypeEnum("GRID", "atom.YardBlockTypeEnum.GRID.description", "atom.YardBlockTypeEnum.GRID.code", "", "", "");
    /** The HEAP atom. */
    public static final YardBlockTypeEnum HEAP = new YardBlockTypeEnum("HEAP", "atom.YardBlockTypeEnum.HEAP.description", "atom.YardBlockTypeEnum.HEAP.code", "", "", "");
    /** The RAIL atom. */
    public static final YardBlockTypeEnum RAIL = new YardBlockTypeEnum("RAIL", "atom.YardBlockTypeEnum.RAIL.description", "atom.YardBlockTypeEnum.RAIL.code", "", "", "");
    /** The STRADDLE atom. */
    public static final YardBlockTypeEnum STRADDLE = new YardBlockTypeEnum("STRADDLE", "atom.YardBlockTypeEnum.STRADDLE.description", "atom.YardBlockTypeEnum.STRADDLE.code", "", "", "");
    /** The TRANSFER_ZONE_STRADDLE atom. */
    public static final YardBlockTypeEnum TRANSFER_ZONE_STRADDLE = new YardBlockTypeEnum("TRANSFER_ZONE_STRADDLE", "atom.YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.description", "atom.YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.code", "", "", "");
    /** The TRANSFER_ZONE_TRANSTAINER atom. */
    public static final YardBlockTypeEnum TRANSFER_ZONE_TRANSTAINER = new YardBlockTypeEnum("TRANSFER_ZONE_TRANSTAINER", "atom.YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER.description", "atom.YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER.code", "", "", "");
    /** The TRANSFER_ZONE_WHEELED atom. */
    public static final YardBlockTypeEnum TRANSFER_ZONE_WHEELED = new YardBlockTypeEnum("TRANSFER_ZONE_WHEELED", "atom.YardBlockTypeEnum.TRANSFER_ZONE_WHEELED.description", "atom.YardBlockTypeEnum.TRANSFER_ZONE_WHEELED.code", "", "", "");
    /** The TRANSTAINER atom. */
    public static final YardBlockTypeEnum TRANSTAINER = new YardBlockTypeEnum("TRANSTAINER", "atom.YardBlockTypeEnum.TRANSTAINER.description", "atom.YardBlockTypeEnum.TRANSTAINER.code", "", "", "");
    /** The WHEELED_HEAP atom. */
    public static final YardBlockTypeEnum WHEELED_HEAP = new YardBlockTypeEnum("WHEELED_HEAP", "atom.YardBlockTypeEnum.WHEELED_HEAP.description", "atom.YardBlockTypeEnum.WHEELED_HEAP.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static YardBlockTypeEnum getEnum(final String inName) {
        return (YardBlockTypeEnum) getEnum(YardBlockTypeEnum.class, inName);
    }

    /** Creates an atom of this type. */
    protected YardBlockTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
