/*
 * Plain holder for the state of one piece of equipment: its id, pool, last known position and its
 * reference id, a display message with its id, and its equipment kind. All of these are set once
 * by the constructor and read through the IEcChe getters. EcJobList and EcTargetPackage extend it
 * to add their job data.
 */
package com.talbero.control.portal.ec;

import com.talbero.argo.business.atoms.CheKindEnum;

import org.jetbrains.annotations.NotNull;

public class EcChe implements IEcChe {

    private String _cheId;
    private String _chePool;
    private String _cheLastKnownPosRefId;
    private String _cheLastPos;
    private Long _displayMsgId;
    private String _displayMsg;
    private CheKindEnum _equipType;

    public EcChe(@NotNull final String inCheId,
                 @NotNull final String inChePool,
                 final String inCheLastPosRefID,
                 final String inCheLastPos,
                 final Long inDisplayMsgId,
                 final String inDisplayMsg,
                 final CheKindEnum inEquipType) {
        _cheId = inCheId;
        _chePool = inChePool;
        _equipType = inEquipType;
        _cheLastKnownPosRefId = inCheLastPosRefID;
        _cheLastPos = inCheLastPos;
        _displayMsg = inDisplayMsg;
        _displayMsgId = inDisplayMsgId;
    }

    @NotNull
    @Override
    public String getCheId() {
        return _cheId;
    }

    @NotNull
    @Override
    public String getLastPositionRefId() {
        return _cheLastKnownPosRefId;
    }

    @NotNull
    @Override
    public String getLastPosition() {
        return _cheLastPos;
    }

    @NotNull
    @Override
    public String getPool() {
        return _chePool;
    }

    @NotNull
    @Override
    public Long getDisplayMessageId() {
        return _displayMsgId;
    }

    @NotNull
    @Override
    public String getDisplayMessageDescription() {
        return _displayMsg;
    }

    @NotNull
    @Override
    public CheKindEnum getEquipmentType() {
        return _equipType;
    }
}
