package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

import org.jetbrains.annotations.NotNull;

/**
 * View model describing a work queue, sent to the client as a compressed list of field values.
 */
public class WorkQueueViewModel extends StringCompressibleModel {

    private final long _gkey;
    private final long _powGkey;
    private final String _name;
    private final String _currentVesselVisitId;
    private final String _type;
    /**
     * Boxed so moves remaining can be null, as it is for the placeholder queue.
     */
    private final Integer _movesRemaining;
    private final boolean _alert;
    private final boolean _isCurrent;

    public WorkQueueViewModel(long inGkey, @NotNull String inName, @NotNull String inType, Integer inMovesRemaining, boolean inAlert, long inPowGkey,
                              boolean inIsCurrent, String inCurrentVesselVisitId) {
        _gkey = inGkey;
        _name = inName;
        _type = inType;
        _movesRemaining = inMovesRemaining;
        _alert = inAlert;
        _powGkey = inPowGkey;
        _isCurrent = inIsCurrent;
        _currentVesselVisitId = inCurrentVesselVisitId;
        // The list order is not the constructor's argument order: gkey, powGkey, name, visit id,
        // type, moves, alert, isCurrent. Readers decode by position, so keep this order even if
        // parameters move.
        _compressibleModelFieldValues = Lists.newArrayList(_gkey, _powGkey, _name, _currentVesselVisitId, _type, _movesRemaining, _alert, _isCurrent);
    }

    public static WorkQueueViewModel create(long inGkey, @NotNull String inName, @NotNull String inType, Integer inMovesRemaining, boolean inAlert,
                                            long inPowGkey, boolean inIsCurrent, String inCurrentVesselVisitId) {
        return new WorkQueueViewModel(inGkey, inName, inType, inMovesRemaining, inAlert, inPowGkey, inIsCurrent, inCurrentVesselVisitId);
    }

    /**
     * Create a fake WQ to be used as a placeholder. Its gkey is 0 when current and -1 otherwise.
     *
     * @param inIsCurrent - Whether or not this WQ should be said to be current
     * @param inPowGkey - PowGkey of the placeholder
     * @return Fake work queue
     */
    public static WorkQueueViewModel createEmptyWorkQueue(boolean inIsCurrent, long inPowGkey) {
        // The placeholder has empty name, type and visit id and null moves remaining. Its gkey of
        // 0 or -1 tells a current placeholder from a non-current one.
        return new WorkQueueViewModel(inIsCurrent ? 0 : -1, "", "", null, false, inPowGkey, inIsCurrent, "");
    }

}
