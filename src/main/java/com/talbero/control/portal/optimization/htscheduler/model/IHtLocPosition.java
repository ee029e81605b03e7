package com.talbero.control.portal.optimization.htscheduler.model;

import com.talbero.argo.business.atoms.LocTypeEnum;

/**
 * A position of a unit as the HT scheduler sees it: location type, location and bins.
 */
public interface IHtLocPosition {

    /**
     * Returns the location type enum.
     */
    LocTypeEnum getLocTypeEnum();

    /**
     * Returns the position location gkey.
     */
    Long getPosLocGkey();

    /**
     * Returns the position bin gkey.
     */
    Long getPosBinGkey();

    /**
     * Returns the position block bin gkey.
     */
    Long getPosBlockBinGkey();

    /**
     * Returns the waterside transfer point flag.
     */
    boolean isWatersideTransferPoint();

    /**
     * Returns the backreach flag.
     */
    boolean isBackreach();

}
