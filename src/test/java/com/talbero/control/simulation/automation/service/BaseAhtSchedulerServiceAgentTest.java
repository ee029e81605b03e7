/*
 * Checks how AgvSchedulerServiceAgent.createAssignmentsFromEvent turns a KEEP control action into
 * a start time on the matching pending assignment. The controller, event, action, worker and move
 * are all proxies. The action is tied to the assignment by the worker's name key AGV1 and by a
 * move job key equal to the assignment id. The controller supplies the world model, the clock and
 * the job step agent.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.control.simulation.automation.model.AutomationModelBuilder;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The dispatch time that a scheduler's KEEP action gives a pending assignment.
 */
public class BaseAhtSchedulerServiceAgentTest {

    @Test
    public void keepActionStartsAtTheSchedulerEstimate() {
        final SimChe agv = new SimChe("AGV1");
        final SimAssignment assignment = new SimAssignment(agv,
                Collections.<SimInstruction>singletonList(new SimWork(new SimUnit("U1"))));
        agv.getPendingAssignments().add(assignment);
        // The start time is in milliseconds, so the offsets below are written as start plus a
        // number of milliseconds.
        final Date start = new Date(1_000_000_000_000L);
        final Object model = new AutomationModelBuilder().addChe(agv).buildWorldModel();
        final AhtJobStepServiceAgent jobSteps = new AhtJobStepServiceAgent();
        // 100 s into the simulation, the scheduler keeps the move for 300 s after the start
        final ISimulationController controller = stub(ISimulationController.class, Map.of(
                "getWorldModel", model, "getSimulationStartTime", start, "getSimulationTime", 100L,
                "getSimulationRelativeTime", new Date(start.getTime() + 100_000L), "getAgent", jobSteps));
        // The action is assigned, underway and KEEP, and its estimated start is 300,000 ms after
        // the simulation start.
        final IAhtControlAction keep = stub(IAhtControlAction.class, Map.of(
                "isAssigned", true, "isUnderway", true, "getControlCommandType", ControlCommandType.KEEP,
                "getWorker", stub(IAhtWorker.class, Map.of("getNameKey", "AGV1")),
                "getMove", stub(IAhtMove.class, Map.of("getJobGKey", assignment.getId())),
                "getEstimatedStartTime", new Date(start.getTime() + 300_000L)));
        final AgvSchedulerServiceAgent scheduler = new AgvSchedulerServiceAgent();
        scheduler.setController(controller);

        scheduler.createAssignmentsFromEvent(stub(IAgvSchedulerSolveCompletionEvent.class,
                Map.of("getControlActions", Collections.singletonList(keep))));

        // The expected 300 is (start + 300,000 - start) / 1000, counted in seconds from the
        // simulation start. It is not the 200 s that remain after the current time of 100 s.
        assertEquals(Long.valueOf(300L), assignment.getStartTime());
    }

    /** An interface whose named methods answer the given values; every other method answers null. */
    private static <T> T stub(final Class<T> inType, final Map<String, Object> inAnswers) {
        // The same proxy stub as above: a lookup by method name, null for anything else, which
        // fails for unmapped primitive results.
        return inType.cast(Proxy.newProxyInstance(inType.getClassLoader(), new Class<?>[] {inType},
                (proxy, method, args) -> inAnswers.get(method.getName())));
    }
}
