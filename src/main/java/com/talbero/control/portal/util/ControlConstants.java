/*
 * Holds the attribute names under which point of work, work queue and carrier visit details pass
 * between control's UI commands and table managers; the gkey attributes carry Long values.
 */
package com.talbero.control.portal.util;

/**
 * Names of the attributes that control's UI commands and table managers hand to one another.
 */
public final class ControlConstants {

    /** Attribute holding the gkey (Long) of a point of work. */
    public static final String POW_GKEY = "powGkey";

    /** Attribute holding the name of a point of work. */
    public static final String POW_NAME = "powName";

    /** Attribute holding the gkey (Long) of a work queue. */
    public static final String WQ_GKEY = "wqGkey";

    /** Attribute holding the name of a work queue. */
    public static final String WQ_NAME = "wqName";

    /** Attribute holding the id of a carrier visit. */
    public static final String CARRIER_VISIT_ID = "carrierVisitId";

    /**
     * Private so the class is never instantiated; it only holds constants.
     */
    private ControlConstants() {
    }
}
