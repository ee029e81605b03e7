/*
 * Checks that AscLTSchedulerServiceAgent.resetPendingAssignment clears the pending assignments of
 * every crane named by the given workers. The controller and the workers are dynamic proxies that
 * answer only the methods named in their maps. The world model holds one crane, ASC1, with one
 * pending assignment.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.simulation.automation.model.AutomationModelBuilder;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Resetting the pending assignments of the cranes that a solve covered.
 */
public class AscLTSchedulerServiceAgentTest {

    @Test
    public void resetDrainsEveryCraneEvenAfterAWorkerWithNoCrane() {
        final SimChe asc = new SimChe("ASC1");
        asc.getPendingAssignments().add(new SimAssignment(asc,
                Collections.<SimInstruction>singletonList(new SimWork(new SimUnit("U1")))));
        final Object model = new AutomationModelBuilder().addChe(asc).buildWorldModel();
        final AscLTSchedulerServiceAgent scheduler = new AscLTSchedulerServiceAgent();
        scheduler.setController(stub(ISimulationController.class, Map.of("getWorldModel", model)));
        final IndexSet<IAscWorker> workers = new IndexSet<>();
        // ASC9 has no crane in the model and comes first in the set, so the reset must carry on
        // past it to reach ASC1.
        workers.add(stub(IAscWorker.class, Map.of("getGkey", "W9", "getNameKey", "ASC9")));
        workers.add(stub(IAscWorker.class, Map.of("getGkey", "W1", "getNameKey", "ASC1")));

        scheduler.resetPendingAssignment(workers);

        assertTrue(asc.getPendingAssignments().isEmpty());
    }

    /** An interface whose named methods answer the given values; every other method answers null. */
    private static <T> T stub(final Class<T> inType, final Map<String, Object> inAnswers) {
        // Methods not in the map answer null. A proxy that returns null for a primitive return
        // type throws NullPointerException, so every primitive-returning method the code calls
        // must be in the map. Map.of also rejects null values and duplicate keys.
        return inType.cast(Proxy.newProxyInstance(inType.getClassLoader(), new Class<?>[] {inType},
                (proxy, method, args) -> inAnswers.get(method.getName())));
    }
}
