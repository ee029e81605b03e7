package com.talbero.inventory.business.moves.movetime;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for the host platform's data access of push-rate time calculation; the queries run on the host database. */
public class PushrateTimeDbHelper implements IPushrateTimeDbHelper {

    /** The stages in which a vessel load is still active for the ITVs (the stages this module's finders count as ITV-active). */
    public static final Set<WiMoveStageEnum> ITV_LOAD_ACTIVE_MOVE_STAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(WiMoveStageEnum.NONE,
            WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY)));

    /** The stages in which a vessel discharge is still active for the ITVs (the stages this module's finders count as ITV-active). */
    public static final Set<WiMoveStageEnum> ITV_DISCHARGE_ACTIVE_MOVE_STAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(WiMoveStageEnum.NONE,
            WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY)));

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
