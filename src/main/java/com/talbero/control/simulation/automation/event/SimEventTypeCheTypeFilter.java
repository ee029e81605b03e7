/*
 * Passes an event only when its type equals the configured event type and its 'che' attribute has
 * the configured CHE-type attribute set to Boolean.TRUE. A missing or non-Boolean value rejects
 * the event.
 */
package com.talbero.control.simulation.automation.event;

import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationEventFilter;

public class SimEventTypeCheTypeFilter implements ISimulationEventFilter {
    private String _eventType;
    private String _cheType;

    public SimEventTypeCheTypeFilter(String inEnventType, String inCheType) {
        _eventType = inEnventType;
        _cheType = inCheType;
    }

    @Override
    public boolean filter(SimulationEvent inEvent) {
        SimChe che = (SimChe) inEvent.getAttribute("che");
        // The type test runs first and short-circuits, so the 'che' attribute is read only for
        // events of the configured type, and those events must carry one.
        return inEvent.getEventType().equals(_eventType) &&
                Boolean.TRUE.equals(che.getAttribute(_cheType));
    }
}
