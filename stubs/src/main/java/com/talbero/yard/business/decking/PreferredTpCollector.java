package com.talbero.yard.business.decking;

import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's collector of preferred transfer points: only what this module calls. */
public class PreferredTpCollector {

    /** Why a transfer point is preferred. */
    public enum PreferredTpReason {
        /** An AGV stands at the transfer point. */
        AGV_AT_TP,
        /** A planned move goes to the transfer point. */
        PLAN_TO_TP
    }

    private final QueueServerClass _transferType;
    private final Map<AbstractBin, PreferredTpReason> _preferred = new LinkedHashMap<>();

    /** Creates a collector for the transfer type. */
    public PreferredTpCollector(final QueueServerClass inTransferType) {
        _transferType = inTransferType;
    }

    /** Adds the transfer point for the reason, unless it is null or already collected. */
    public void attemptAddTpLane(final YardStack inTp, final PreferredTpReason inReason) {
        if (inTp != null) {
            _preferred.putIfAbsent(inTp, inReason);
        }
    }

    /** @return the collected transfer points, in the order they were added */
    public List<AbstractBin> getPreferredTpList() {
        return new ArrayList<>(_preferred.keySet());
    }
}
