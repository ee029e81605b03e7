/*
 * Loads active ASC work data for the model's unit list and adds both results to the model. Inbound
 * entries arrive as a collection of value holders, and outbound work assignments arrive as a map
 * from Long to work assignment. Each fetch returns early on an empty unit list, so no query is
 * made and nothing is added.
 */
package com.talbero.control.business.htscheduler.reader;

import com.talbero.control.portal.optimization.htscheduler.model.IWorkAssignment;
import com.talbero.framework.util.ValueHolder;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscWaWiFinderComponent extends AbstractHtSchedulerDataProviderComponent {

    private static final Logger LOGGER = Logger.getLogger(AscWaWiFinderComponent.class);

    public AscWaWiFinderComponent() {
    }

    @Override
    protected void doRun() {
        fetchActiveAscInboundWiData();
        fetchActiveAscOutboundWaData();
    }

    @Override
    protected boolean shouldRun() {
        // The whole component is skipped when no CHE is ready for scheduling, even if units exist.
        return !getModel().getChesReadyForScheduling().isEmpty();
    }

    protected void fetchActiveAscInboundWiData() {
        Collection<Long> ufvGkeys = getModel().getUfvList();
        if (ufvGkeys.isEmpty()) {
            return;
        }
        getModel().addActiveAscInboundWiCollection(getAscInboundWa(ufvGkeys));
    }

    protected void fetchActiveAscOutboundWaData() {
        Collection<Long> ufvGkeys = getModel().getUfvList();
        if (ufvGkeys.isEmpty()) {
            return;
        }
        getModel().addActiveAscOutboundWaMap(getAscOutboundWa(ufvGkeys));
    }

    /**
     * These protected hooks let a subclass replace the query while the model update stays the
     * same.
     */
    protected Collection<ValueHolder> getAscInboundWa(@NotNull Collection<Long> inUfvGkeys) {
        return getDataAccessor().getActiveAscInboundWaForUnits(inUfvGkeys);
    }

    protected Map<Long, IWorkAssignment> getAscOutboundWa(@NotNull Collection<Long> inUfvGkeys) {
        return getDataAccessor().getActiveAscOutboundWaForUnits(inUfvGkeys);
    }
}
