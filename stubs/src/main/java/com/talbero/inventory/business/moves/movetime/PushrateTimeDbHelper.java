package com.talbero.inventory.business.moves.movetime;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's data access of push-rate time calculation; the queries run on the host database. */
public class PushrateTimeDbHelper implements IPushrateTimeDbHelper {

    /** Not available: the strategy is the host's rule. */
    public static boolean shouldUseInterleavingStrategy(final PointOfWork inPow) {
        throw new UnsupportedOperationException("the push-rate strategy needs the host platform");
    }

    @Override
    public List<PointOfWork> getPowsForPushRateCalculation() {
        throw new UnsupportedOperationException("the push-rate points of work need the host database");
    }

    @Override
    public Map<Long, Long> getWqPowMapInShift(final List<Long> inShiftPkeys) {
        throw new UnsupportedOperationException("the shifts' work queues need the host database");
    }

    @Override
    public List<WorkInstruction> getWisForPushRateModel(final List<PointOfWork> inPows) {
        throw new UnsupportedOperationException("the push-rate work instructions need the host database");
    }
}
