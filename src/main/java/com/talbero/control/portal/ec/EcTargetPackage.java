/*
 * Equipment state from EcChe, extended with its target jobs, its rehandle jobs, a list of
 * available-Tts-in-area strings and a nullable dispatched-Tt-other-laden-container value.
 * Everything is fixed by the constructor except the target job list, which setTargetJobs can
 * replace afterwards.
 */
package com.talbero.control.portal.ec;

import com.talbero.argo.business.atoms.CheKindEnum;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcTargetPackage extends EcChe implements IEcTargetPackage {

    private List<IEcTargetJob> _ecTargetJobs;

    private List<String> _availableTtsInArea;

    private List<IEcRehandleJob> _ecRehandleJobs;

    /**
     * The only value the constructor allows to be null; getDispatchedTtOtherLadenContainer returns
     * it as stored.
     */
    private String _dispatchedTtOtherLadenContainer;

    public EcTargetPackage(@NotNull final String inCheId, @NotNull final String inChePool,
                           @NotNull final String inCheLastPosRefID, final String inCheLastPos, final Long inDisplayMsgId,
                           final String inDisplayMsg, @NotNull final CheKindEnum inCheEquipType,
                           @NotNull final List<IEcTargetJob> inEcTargetJobs,
                           @NotNull final List<IEcRehandleJob> inEcRehandleJobs,
                           @NotNull final List<String> inAvailableTtsInArea,
                           @Nullable final String inDispatchedTtOtherLadenContainer) {
        super(inCheId, inChePool, inCheLastPosRefID, inCheLastPos, inDisplayMsgId, inDisplayMsg, inCheEquipType);
        // All three lists are kept by reference, not copied, so later changes the caller makes
        // show through the getters.
        _ecTargetJobs = inEcTargetJobs;
        _ecRehandleJobs = inEcRehandleJobs;
        _availableTtsInArea = inAvailableTtsInArea;
        _dispatchedTtOtherLadenContainer = inDispatchedTtOtherLadenContainer;
    }

    @NotNull
    @Override
    public List<IEcTargetJob> getTargetJobs() {
        return _ecTargetJobs;
    }

    /**
     * Swaps in a new list reference; the old list is left untouched and is no longer returned.
     */
    public void setTargetJobs(List<IEcTargetJob> inTargetJobs) {
        _ecTargetJobs = inTargetJobs;
    }

    @NotNull
    @Override
    public List<IEcRehandleJob> getRehandleJobs() {
        return _ecRehandleJobs;
    }

    @NotNull
    @Override
    public List<String> getAvailableTtsInArea() {
        return _availableTtsInArea;
    }

    @Nullable
    @Override
    public String getDispatchedTtOtherLadenContainer() {
        return _dispatchedTtOtherLadenContainer;
    }

}
