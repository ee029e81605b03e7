/*
 * Integration tests that write a one-lane model with one crane and one intrastack move to the
 * database, rebuild the live data cache, then start a problem solver loaded from the database and
 * assert it reports success. The sequencer test passes the lane name through a solve context and
 * waits with no time limit. The dispatcher test also assigns the move to the crane, writes the RTG
 * move entity, and uses a test dispatch config. It waits up to 20 seconds and always cancels the
 * client.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class RtgProblemSolutionSaTestSuite extends BaseN4Test implements RtgMixin {
     @Test
     public void testSequencerProblemSolution() throws Exception {
         final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
         builder.createCrane().coveringEntireLane();
         builder.createIntrastackMove()
                 .from(builder.coordinate("A1", 1, 1, 1))
                 .to(builder.coordinate("A1", 5, 1, 1));

         harness().writeModel(builder);
         // Rebuilt after writing the model so the solver reads the new crane and move.
         rebuildLiveDataCache();

         RtgSequencerSolveContext context = new RtgSequencerSolveContext();
         // The solver finds its lane through this context property.
         context.setProperty("LANE_NAME", builder.getLaneName());
         IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(harness().getUserForYard(), ControlProblemTypeEnum.RTG_SEQUENCER.getName(), context).buildClientAndStart();
         // get() without a timeout blocks until the solve ends.
         ISolveStatusEvent e = (ISolveStatusEvent)client.get();
         Assert.assertTrue("Expecting Success", e.isSuccess());
    }


     @Test
     public void testDispatcherProblemSolution() throws Exception {
        final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1))
                .assignTo(builder.lastCrane())
                .writeRtgMoveEntity();

        harness().writeModel(builder);
        rebuildLiveDataCache();


        IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(harness().getUserForYard(), ControlProblemTypeEnum.RTG_DISPATCHER.getName())
                .setConfigProvider(RtgTestUtils.getRtgDispatchConfigForTests())
                .buildClientAndStart();
        try {
            // Throws if no result arrives within 20 seconds, which fails the test; the finally
            // block then cancels the solver either way.
            ISolveStatusEvent e = (ISolveStatusEvent) client.get(20, TimeUnit.SECONDS);
            Assert.assertTrue("Expecting Success", e.isSuccess());
        } finally {
            client.cancel(true);
        }
    }
}
