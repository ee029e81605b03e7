package com.talbero.inventory.business.moves.movetime;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's data access of push-rate time calculation: only what this module calls. */
public interface IPushrateTimeDbHelper {

    /** @return the points of work whose push-rate times are calculated */
    List<PointOfWork> getPowsForPushRateCalculation();

    /** @return the point-of-work pkey of each work queue of the shifts with the pkeys */
    Map<Long, Long> getWqPowMapInShift(List<Long> inShiftPkeys);

    /** @return the work instructions of the points of work for the push-rate model */
    List<WorkInstruction> getWisForPushRateModel(List<PointOfWork> inPows);
}
