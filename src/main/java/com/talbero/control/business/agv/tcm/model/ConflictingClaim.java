/*
 * Holds a claim's name, status and type, all set in the constructor and returned by the IClaim
 * getters.
 */
package com.talbero.control.business.agv.tcm.model;

import org.jetbrains.annotations.NotNull;

public class ConflictingClaim implements IClaim {

    private String _cheName;
    private ClaimStatusEnum _status;
    private ClaimTypeEnum _type;

    public ConflictingClaim(@NotNull String inCheName, @NotNull ClaimStatusEnum inStaus, @NotNull ClaimTypeEnum inType) {
        _cheName = inCheName;
        _status = inStaus;
        _type = inType;
    }

    @Override
    public String getCheShortName() {
        return _cheName;
    }

    @Override
    public ClaimStatusEnum getClaimStatus() {
        return _status;
    }

    @Override
    public ClaimTypeEnum getClaimType() {
        return _type;
    }

    @Override
    public String toString() {
        // Joins the three values with no separators; TransferClaimsValidator passes this string as
        // the violation's parameter.
        return _cheName + _status + _type;
    }
}
