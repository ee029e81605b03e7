package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;
import com.talbero.framework.util.scope.ScopeCoordinates;

/** Stand-in for the host platform's ScopeEnum atoms: only the values and members this module uses. */
public class ScopeEnum extends AtomizedEnum {

    /** The GLOBAL atom. */
    public static final ScopeEnum GLOBAL = new ScopeEnum("GLOBAL", ScopeCoordinates.GLOBAL_LEVEL);
    /** The OPERATOR atom. */
    public static final ScopeEnum OPERATOR = new ScopeEnum("OPERATOR", ScopeCoordinates.SCOPE_LEVEL_1);
    /** The COMPLEX atom. */
    public static final ScopeEnum COMPLEX = new ScopeEnum("COMPLEX", ScopeCoordinates.SCOPE_LEVEL_2);
    /** The FACILITY atom. */
    public static final ScopeEnum FACILITY = new ScopeEnum("FACILITY", ScopeCoordinates.SCOPE_LEVEL_3);
    /** The YARD atom. */
    public static final ScopeEnum YARD = new ScopeEnum("YARD", ScopeCoordinates.SCOPE_LEVEL_4);

    private final Long _scopeLevel;

    /**
     * The level of this scope; a more specific scope has a higher level.
     *
     * @return the level
     */
    public Long getScopeLevel() {
        return _scopeLevel;
    }

    private ScopeEnum(final String inKey, final Long inScopeLevel) {
        super(inKey, "atom.ScopeEnum." + inKey + ".description", "atom.ScopeEnum." + inKey + ".code", "", "", "");
        _scopeLevel = inScopeLevel;
    }
}
