package com.talbero.control.business.agv.tcm.model;

/**
 * A claim on a transfer point: the CHE that holds it, its status and its type.
 */
public interface IClaim {
    /** @return the che short name */
    String getCheShortName();

    /** @return the claim status */
    ClaimStatusEnum getClaimStatus();

    /** @return the claim type */
    ClaimTypeEnum getClaimType();
}
