package com.talbero.road.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's GateTaskTimingEnum atoms: only the values and members this module uses. */
public class GateTaskTimingEnum extends AtomizedEnum {

    /** The ON_ARRIVAL atom. */
    public static final GateTaskTimingEnum ON_ARRIVAL = new GateTaskTimingEnum("ON_ARRIVAL");
    /** The ON_SUBMIT atom. */
    public static final GateTaskTimingEnum ON_SUBMIT = new GateTaskTimingEnum("ON_SUBMIT");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static GateTaskTimingEnum getEnum(final String inName) {
        return (GateTaskTimingEnum) getEnum(GateTaskTimingEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected GateTaskTimingEnum(final String inKey) {
        super(inKey, "atom.GateTaskTimingEnum." + inKey + ".description", "atom.GateTaskTimingEnum." + inKey + ".code", "", "", "");
    }
}
