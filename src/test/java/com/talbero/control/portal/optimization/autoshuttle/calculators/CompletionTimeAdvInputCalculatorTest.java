/*
 * Runs the completion time calculator on a snapshot with one busy worker and one Keep action type,
 * passing a planner built as a dynamic proxy. Every call to the proxy, whatever its method, takes
 * the workers from its first argument and the command type from its second. It stamps each worker
 * with the snapshot time plus 300 s for KEEP and 100 s otherwise. The matrix is then read as
 * seconds after the snapshot time.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Completion times per worker and control action type, from the planner's cancel and keep forward passes. */
public class CompletionTimeAdvInputCalculatorTest {

    /** A busy lift AGV asked for the Keep action gets the keep pass's estimate (300 s), not the cancel pass's (100 s). */
    @Test
    @SuppressWarnings("unchecked")
    public void keepActionOfLiftAgvTakesKeepPassEstimate() {
        final AhtProblemSnapshot model = new AhtProblemSnapshot();
        final AhtWorker worker = new AhtWorker(1L, "lift AGV");
        // One assigned move makes the worker busy, the case where the keep and cancel passes give
        // different estimates.
        worker.addNextAssignedMove(new AhtMove(1L, "move"));
        model.getWorkers().add(worker);
        model.getAgvControlActionTypes().add(new AhtControlActionType(Collections.singletonMap(ControlActionTypeCategory.ACTION, "Keep")));
        final IAhtJobStepPlanner planner = (IAhtJobStepPlanner) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAhtJobStepPlanner.class}, (inProxy, inMethod, inArgs) -> {
                    // The calculator's calls must pass the workers first and the command type
                    // second, or the cast below fails.
                    final int seconds = ControlCommandType.KEEP.equals(inArgs[1]) ? 300 : 100;
                    for (IAhtWorker w : (Collection<IAhtWorker>) inArgs[0]) {
                        // The estimate is written onto the worker objects themselves, where the
                        // calculator then reads it.
                        w.setEstimatedCompletionTime(new Date(model.getSnapshotTime().getTime() + seconds * 1000L));
                    }
                    // Returning null fits only planner methods declared void; a method returning a
                    // primitive would throw on null.
                    return null;
                });

        final CompletionTimeAdvInputCalculator calculator = new CompletionTimeAdvInputCalculator();
        calculator.run(model, planner, new AssertionCollector());

        // Row 0, column 0 is the only worker and the only action type. 300 s comes back exactly,
        // so the delta is 0.
        assertEquals(300.0, calculator.getDataAsDoubleMatrix()[0][0], 0.0);
    }
}
