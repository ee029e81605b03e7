package com.talbero.road.business.model;

import com.talbero.framework.util.time.TimeUtils;
import com.talbero.road.business.api.RoadManager;
import com.talbero.road.business.atoms.TranStatusEnum;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's road manager implementation, on the stored road entities: only what this module calls. */
public class RoadManagerPea implements RoadManager {

    private static final long MILLIS_PER_MINUTE = 60_000L;

    @Override
    public void autoCloseTruckVisits(final long inAgeMinutes) {
        long latestCreation = TimeUtils.getCurrentTimeMillis() - inAgeMinutes * MILLIS_PER_MINUTE;
        for (TruckVisitDetails visit : TruckVisitDetails.findTVActive()) {
            if (visit.getTvdtlsCreated() == null || visit.getTvdtlsCreated().getTime() <= latestCreation) {
                visit.setTvdtlsStatus(TruckVisitStatusEnum.COMPLETE);
            }
        }
    }

    @Override
    public void cancelTruckTransaction(@NotNull final TruckTransaction inTransaction) {
        inTransaction.setTranStatus(TranStatusEnum.CANCEL);
    }

    @NotNull
    @Override
    public Gate findOrCreateGate(@NotNull final String inGateId) {
        return Gate.findOrCreateGateById(inGateId, inGateId, null);
    }
}
