/*
 * Equipment state from EcChe, extended with a wait-for-crane string and the list of target jobs
 * for that equipment. Both are set once and returned as stored.
 */
package com.talbero.control.portal.ec;

import com.talbero.argo.business.atoms.CheKindEnum;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EcJobList extends EcChe implements IEcJobList {

    private String _waitForCrane;

    private List<IEcTargetJob> _jobList;

    public EcJobList(@NotNull final String inCheId,
                     @NotNull final String inChePool,
                     @NotNull final String inCheLastPosRefID,
                     @NotNull final String inCheLastPos,
                     final Long inDisplayMsgId,
                     final String inDisplayMsg,
                     @NotNull CheKindEnum inCheEquipType,
                     final String inWaitForCrane,
                     @NotNull List<IEcTargetJob> inJobList) {
        super(inCheId, inChePool, inCheLastPosRefID, inCheLastPos, inDisplayMsgId, inDisplayMsg, inCheEquipType);
        _waitForCrane = inWaitForCrane;
        // The caller's list is kept by reference, not copied, so later changes to it show through
        // getJobs.
        _jobList = inJobList;
    }

    @NotNull
    @Override
    public String getWaitForCrane() {
        return _waitForCrane;
    }

    @NotNull
    @Override
    public List<IEcTargetJob> getJobs() {
        return _jobList;
    }
}
