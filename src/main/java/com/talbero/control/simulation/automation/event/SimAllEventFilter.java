/*
 * Event filter that accepts every simulation event, for callers that need a filter but no
 * selection.
 */
package com.talbero.control.simulation.automation.event;

import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationEventFilter;

public class SimAllEventFilter implements ISimulationEventFilter {
    @Override
    public boolean filter(SimulationEvent inEvent) {
        // all events pass this filter
        return true;
    }
}
