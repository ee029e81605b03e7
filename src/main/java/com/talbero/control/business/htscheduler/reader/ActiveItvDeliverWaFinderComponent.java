/*
 * Loads every active ITV delivery work assignment from the data accessor and adds it to the
 * model's ongoing-move WA map, keyed by ITV gkey with the WA gkey as value. The base
 * getOngoingMoveForItv falls back to this map when the model holds no ongoing work instruction for
 * an ITV. This component therefore has to run before that lookup is used.
 */
package com.talbero.control.business.htscheduler.reader;

import com.talbero.framework.util.time.CodeTimer;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ActiveItvDeliverWaFinderComponent extends AbstractHtSchedulerDataProviderComponent {

    private static final Logger LOGGER = Logger.getLogger(ActiveItvDeliverWaFinderComponent.class);

    public ActiveItvDeliverWaFinderComponent() {
    }

    @Override
    protected void doRun() {
        fetchActiveDeliverWorkAssignments();
    }

    @Override
    protected boolean shouldRun() {
        // Skipped, with an info log from the base run, when the model's CHE list is empty.
        return !getModel().getCheList().isEmpty();
    }

    protected void fetchActiveDeliverWorkAssignments() {
        CodeTimer ct  = new CodeTimer(LOGGER, Level.DEBUG);
        Map<Long, Long> cheDeliveryWaMap = getDataAccessor().fetchAllActiveItvDeliveryWorkAssignments();
        getModel().addOngoingMoveWaMap(cheDeliveryWaMap);
        logActiveDeliverWaData(cheDeliveryWaMap);
        ct.reportInterval("fetchActiveDeliverWorkAssignments");
    }

    protected void logActiveDeliverWaData(@NotNull Map<Long, Long> inCheDeliveryWaMap) {
        if (LOGGER.isDebugEnabled() && !inCheDeliveryWaMap.isEmpty()) {
            StringBuilder cheWaLogger = new StringBuilder("Active delivery WA info...");
            for (Map.Entry<Long, Long> entry : inCheDeliveryWaMap.entrySet()) {
                cheWaLogger.append("\n").append("Itv gkey:").append(entry.getKey())
                        .append(", Delivery Wa Gkey:").append(entry.getValue());
            }
            LOGGER.debug(cheWaLogger);
        }
    }
}
