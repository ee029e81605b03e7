package com.talbero.control.business.agv.tcm.dp;

import com.talbero.control.business.agv.tcm.model.IClaim;

/**
 * One check for a claim that conflicts with a transfer.
 */
public interface IClaimComponent {
    /** @return whether the claim exist */
    boolean doesClaimExist();

    /** @return the claim */
    IClaim getClaim();
}
