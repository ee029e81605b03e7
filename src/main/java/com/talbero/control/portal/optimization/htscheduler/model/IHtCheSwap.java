package com.talbero.control.portal.optimization.htscheduler.model;

/**
 * A swap of work assignments between two CHEs for a work instruction.
 */
public interface IHtCheSwap {

    /**
     * Returns the from CHE old WA gkey.
     */
    Long getFromCheOldWaGkey();

    /**
     * Returns the from CHE new WA gkey.
     */
    Long getFromCheNewWaGkey();

    /**
     * Returns the to CHE old WA gkey.
     */
    Long getToCheOldWaGkey();

    /**
     * Returns the to CHE new WA gkey.
     */
    Long getToCheNewWaGkey();

    /**
     * Returns the related WI gkey.
     */
    Long getRelatedWiGkey();

}
