/*
 * Computes the end time of each CHE's ongoing move and adds the resulting CHE-to-end-time map to
 * the scheduler model. It runs only when schedule-to-busy is enabled and the model has ready CHEs,
 * ongoing move WAs and ready WIs. doRun goes through getCheToOngoingMoveCompletionTimeMap, which
 * first gets WA-to-end-time from the data accessor. The query uses the model's ongoing WA gkeys,
 * two end job step states and the model snapshot time, and each entry is then re-keyed by CHE.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class OngoingMoveCompletionTimeComponent extends AbstractHtSchedulerDataProviderComponent {

    @Override
    protected void doRun() {
        addCheToOngoingMoveCompletionTimeMapToModel();
    }

    @Override
    protected boolean shouldRun() {
        return isScheduleToBusyEnabled() &&
               !getModel().getChesReadyForScheduling().isEmpty() &&
               !getModel().getOngoingMoveWaMap().isEmpty() &&
               !getModel().getWiReadyForScheduling().isEmpty();
    }

    protected void addCheToOngoingMoveCompletionTimeMapToModel() {
        getModel().addCheToOngoingMoveCompletionTimeMap(getCheToOngoingMoveCompletionTimeMap());
    }


    protected Map<Long, Long> getCheToOngoingMoveCompletionTimeMap() {

        final ImmutableMap<Long, Long> waGkeyToEndTimeMap = getWaToOngoingMoveCompletionTimeMap();

        // invert the CHE -> WA map so each WA can be traced back to its CHE
        final Map<Long, Serializable> waGkeyToCheGkeyMap = getModel().getOngoingMoveWaMap()
                                                             .entrySet()
                                                             .stream()
                                                             .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        Map<Long, Long> cheOngoingMoveEndTimeMap = new HashMap<>();

        for(Map.Entry<Long, Long> entry: waGkeyToEndTimeMap.entrySet()) {
            // For example, an ongoing map {CHE 5 → WA 50} with accessor result {50 → 900} gives {5
            // → 900}, and a WA the accessor omits adds no entry. The inversion above throws
            // IllegalStateException if two CHEs share one WA gkey, and this cast needs the CHE
            // keys to be Long.
            Long cheGkey = (Long) waGkeyToCheGkeyMap.get(entry.getKey());
            cheOngoingMoveEndTimeMap.put(cheGkey, entry.getValue());
        }

        return cheOngoingMoveEndTimeMap;
    }

    protected ImmutableMap<Long, Long> getWaToOngoingMoveCompletionTimeMap() {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

        final ImmutableMap<Long, Long> waOngoingMoveEndTimeMap =
                getDataAccessor().getWaGkeyToOngoingMoveEndTimeMap(
                        getActiveDeliverWaGkeys(),
                        getEndJobSteps(),
                        getSnapshotTime());

        ct.reportInterval("getWaToOngoingMoveEndTimeMap");
        return waOngoingMoveEndTimeMap;
    }

    protected Collection<Long> getActiveDeliverWaGkeys() {
        // Passes the map's values collection, so every WA gkey in the ongoing move map is queried,
        // duplicates included.
        return getModel().getOngoingMoveWaMap().values();
    }

    @Override
    protected Date getSnapshotTime()
    {
        return getModel().getSnapshotTime();
    }

    protected List<CheJobStepStateEnum> getEndJobSteps() {
        return ImmutableList.of(CheJobStepStateEnum.ATROWTODROPCNTR, CheJobStepStateEnum.ATSHIPTODROPCNTR);
    }


    private static final Logger LOGGER = Logger.getLogger(OngoingMoveCompletionTimeComponent.class);
}
