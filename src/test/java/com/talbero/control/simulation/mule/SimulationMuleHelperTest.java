/*
 * Checks that runAscSchedulerBlocks followed by getCompletionEvent returns every block's event,
 * even when the replies arrive during dispatch. A mock ESB client is registered in the portal bean
 * factory. It answers each notification at once by calling completeAscSchedulerSingleBlock with
 * the payload's key and a completion event built from the block's snapshot model.
 */
package com.talbero.control.simulation.mule;

import com.talbero.control.esb.MockEsbClient;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import static org.junit.Assert.assertEquals;

/**
 * A batch of blocks sent to remote solvers collects every block's completion event.
 */
public class SimulationMuleHelperTest {

    @Test
    public void repliesArrivingDuringDispatchAreAllReturned() {
        final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory();
        // a solver that replies at once, before the next block is sent and before the caller waits
        factory.registerSingleton("esbClient", new MockEsbClient() {
            @Override
            public void dispatchNotification(EsbConfigurationTypeEnum inEsbContext, String inDestination, Object inPayload, Map inMsgProperties) {
                final SimulationMuleInput input = (SimulationMuleInput) inPayload;
                // The snapshot model travels inside the solve context under
                // OPTIONAL_SNAPSHOT_PROPERTY, which is the key that context() sets.
                final IAscModel model = (IAscModel) input.getSolveContext().getProperty("OPTIONAL_SNAPSHOT_PROPERTY");
                SimulationMuleHelper.getInstance().completeAscSchedulerSingleBlock(input.getKey(), new AscSolveCompletionEvent(model, null));
            }
        });
        try {
            final SimulationMuleHelper helper = SimulationMuleHelper.getInstance();
            // The two blocks, A1 and B1, mean two dispatches and so two replies under the returned
            // key.
            final Serializable key = helper.runAscSchedulerBlocks(7L, Arrays.asList(context("A1"), context("B1")));
            final Map<Serializable, ISolveCompletionEvent> events = helper.getCompletionEvent(key);
            assertEquals(2, events.size());
        } finally {
            // Destroying the singleton keeps the mock from reaching later code that uses the same
            // bean factory.
            factory.destroySingleton("esbClient");
        }
    }

    private static ISolveContext context(final String inBlockName) {
        // The model proxy answers the block name and a new Date on each getSnapshotTime call;
        // every other method answers null.
        final IAscModel model = (IAscModel) Proxy.newProxyInstance(IAscModel.class.getClassLoader(), new Class<?>[]{IAscModel.class},
                (inProxy, inMethod, inArgs) -> "getBlockName".equals(inMethod.getName()) ? inBlockName
                        : "getSnapshotTime".equals(inMethod.getName()) ? new Date() : null);
        final AscSchedulerSolveContext context = new AscSchedulerSolveContext();
        context.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", model);
        return context;
    }
}
