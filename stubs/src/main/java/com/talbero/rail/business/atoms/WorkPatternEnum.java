package com.talbero.rail.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's WorkPatternEnum atoms: only the values and members this module uses. */
public class WorkPatternEnum extends AtomizedEnum {

    /** The NSBSNT atom. */
    public static final WorkPatternEnum NSBSNT = new WorkPatternEnum("NSBSNT");
    /** The NSBT atom. */
    public static final WorkPatternEnum NSBT = new WorkPatternEnum("NSBT");
    /** The SNBNST atom. */
    public static final WorkPatternEnum SNBNST = new WorkPatternEnum("SNBNST");
    /** The SNBT atom. */
    public static final WorkPatternEnum SNBT = new WorkPatternEnum("SNBT");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static WorkPatternEnum getEnum(final String inName) {
        return (WorkPatternEnum) getEnum(WorkPatternEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected WorkPatternEnum(final String inKey) {
        super(inKey, "atom.WorkPatternEnum." + inKey + ".description", "atom.WorkPatternEnum." + inKey + ".code", "", "", "");
    }
}
