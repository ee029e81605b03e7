package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's ufv transit state enum: only what this module calls. */
public class UfvTransitStateEnum extends AtomizedEnum {

    /** The S20_INBOUND atom. */
    public static final UfvTransitStateEnum S20_INBOUND = new UfvTransitStateEnum("S20_INBOUND");
    /** The S30_ECIN atom. */
    public static final UfvTransitStateEnum S30_ECIN = new UfvTransitStateEnum("S30_ECIN");
    /** The S40_YARD atom. */
    public static final UfvTransitStateEnum S40_YARD = new UfvTransitStateEnum("S40_YARD");
    /** The S60_LOADED atom. */
    public static final UfvTransitStateEnum S60_LOADED = new UfvTransitStateEnum("S60_LOADED");
    /** The S70_DEPARTED atom. */
    public static final UfvTransitStateEnum S70_DEPARTED = new UfvTransitStateEnum("S70_DEPARTED");
    /** The S99_RETIRED atom. */
    public static final UfvTransitStateEnum S99_RETIRED = new UfvTransitStateEnum("S99_RETIRED");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected UfvTransitStateEnum(final String inKey) {
        super(inKey, "atom.UfvTransitStateEnum." + inKey + ".description", "atom.UfvTransitStateEnum." + inKey + ".code", "", "", "");
    }
}
