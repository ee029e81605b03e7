/*
 * Schedules an AGV_RUN_SCHEDULER event at time 0 with arguments 10 and 30, then cancels every
 * pending event to read the times that were queued. The expected times are 0, 10 and 20, so time
 * 30 itself is not scheduled.
 */
package com.talbero.control.simulation.automation;

import com.talbero.optimization.portal.simulation.SimulationEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A repeating event is scheduled once per interval.
 */
public class AutomationSimulationTest {

    @Test
    public void repeatingEventIsScheduledOncePerInterval() {
        final AutomationSimulation simulation = new AutomationSimulation();
        simulation.scheduleRepeatingEvent(new SimulationEvent(0L, "AGV_RUN_SCHEDULER"), 10, 30);

        final List<Long> times = new ArrayList<>();
        // The always-true predicate cancels every pending event, and the returned events are read
        // in order, which the list equality also checks.
        for (SimulationEvent event : simulation.cancelEvent(inEvent -> true)) {
            times.add(event.getEventTime());
        }
        assertEquals(List.of(0L, 10L, 20L), times);
    }
}
