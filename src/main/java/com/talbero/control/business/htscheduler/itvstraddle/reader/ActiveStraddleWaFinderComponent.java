package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.business.htscheduler.reader.AbstractHtSchedulerDataProviderComponent;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.framework.util.time.CodeTimer;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * ITV Straddle Scheduler - A component that gets all active CHE moves FOR Straddles
 */
public class ActiveStraddleWaFinderComponent extends AbstractHtSchedulerDataProviderComponent {

    @Override
    protected void doRun() {
        fetchActiveStraddleWorkAssignments();
    }

    @Override
    protected boolean shouldRun() {
        // Skips the database fetch when the model has no CHEs, so nothing is added to the
        // ongoing-move map on that pass.
        return !getCheList().isEmpty();
    }

    /**
     * Gets the active straddle work assignments map by calling the data accessor. It is then added to the model, and
     * the data is logged.
     */
    protected void fetchActiveStraddleWorkAssignments() {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

        Map<Long, Long> cheWaMap = getDataAccessor().fetchAllActiveStraddleWorkAssignments();
        // The map is keyed by CHE gkey with the active WA gkey as value, matching the labels in
        // the debug log below.
        getModel().addOngoingMoveWaMap(cheWaMap);

        logActiveStraddleWaData(cheWaMap);

        ct.reportInterval("fetchActiveStraddleWorkAssignments");
    }

    /**
     * Logs the active straddle Work Assignment map data.
     */
    protected void logActiveStraddleWaData(@NotNull final Map<Long, Long> inCheWaMap) {
        // Returns unless debug logging is on and the map has entries, so the string is never built
        // when it would not be logged.
        if (!(LOGGER.isDebugEnabled() && !inCheWaMap.isEmpty())) {
            return;
        }

        // Get Wa status for debug logs
        StringBuilder cheWaLogger = new StringBuilder("Active Straddle WA info...");
        for (Map.Entry<Long, Long> entry : inCheWaMap.entrySet()) {
            cheWaLogger.append("\n")
                    .append("Che gkey:").append(entry.getKey())
                    .append(", Active Wa Gkey:").append(entry.getValue());
        }
        LOGGER.debug(cheWaLogger);
    }

    private static final Logger LOGGER = Logger.getLogger(ActiveStraddleWaFinderComponent.class);

    @Override
    protected IHtSchedulerDataAccessor getDataAccessor() {
        return super.getDataAccessor();
    }

    @Override
    protected IHtSchedulerModel getModel() {
        return super.getModel();
    }

    /**
     * The test suite mocks this method by name, so renaming it breaks the mock builder there.
     */
    protected List<IHtChe> getCheList() {
        return getModel().getCheList();
    }
}
