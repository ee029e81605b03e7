package com.talbero.rail.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's TrainDirectionEnum atoms: only the values and members this module uses. */
public class TrainDirectionEnum extends AtomizedEnum {

    /** The INBOUND atom. */
    public static final TrainDirectionEnum INBOUND = new TrainDirectionEnum("INBOUND");
    /** The OUTBOUND atom. */
    public static final TrainDirectionEnum OUTBOUND = new TrainDirectionEnum("OUTBOUND");
    /** The THROUGH atom. */
    public static final TrainDirectionEnum THROUGH = new TrainDirectionEnum("THROUGH");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static TrainDirectionEnum getEnum(final String inName) {
        return (TrainDirectionEnum) getEnum(TrainDirectionEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected TrainDirectionEnum(final String inKey) {
        super(inKey, "atom.TrainDirectionEnum." + inKey + ".description", "atom.TrainDirectionEnum." + inKey + ".code", "", "", "");
    }
}
