/*
 * Tests AshCheProviderComponent against data written by the test harness. Each test writes
 * shuttles, opens a session, runs the component for the shuttle's pool through
 * invokeCheProviderComponent, and checks the che list the scheduler model ends with. The first
 * test expects an idle shuttle to be returned. The second pre-dispatches a quay crane load move to
 * a shuttle in an earlier session and expects the shuttle to be filtered out.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.control.business.ash.harness.AshPrioritySchedulerMixin;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.business.qc.craneinventory.BaseCraneInventoryTest;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheModel;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class CheProviderSaTestSuite extends BaseCraneInventoryTest implements AshPrioritySchedulerMixin, QuayCraneMixin {

    private static final Logger LOGGER = Logger.getLogger(CheProviderSaTestSuite.class);

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }


    @Test
    public void testIdleShuttleIsEligibleForScheduling() {
        CheModel model = new CheModel();
        final CheBuilder cheBuilder = model.createAsh().withPool("ASH_POOL");
        // The model is written before the session opens, so the Che row exists when the component
        // queries.
        harness().writeModel(model);

        session().openAndRun(() -> {
            Che che = (Che) getEntity(Che.class, cheBuilder.getCheGkey());
            // The pool gkey comes from the stored Che, so the query runs against the pool actually
            // assigned by withPool.
            final IAshPrioritySchedulerModel schedulerModel = invokeCheProviderComponent(che.getChePool().getPoolGkey());
            final List<Che> ches = schedulerModel.getCheList();

            Assert.assertTrue("No shuttle found", !ches.isEmpty());
            // Only the first entry is compared; the written model holds just this one shuttle, so
            // the check does not depend on result order.
            Assert.assertEquals("Shuttle must be eligible for scheduling", cheBuilder.getCheName(), ches.get(0).getCheShortName());
        });
    }

    @Test
    public void testShuttleWithPendingWaNotEligible() {
        final QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
        final YardModel yardModel = builder.getYardModel();

        final CheBuilder ash1 =
                builder.getCheModel()
                       .createAsh()
                       .withPool("SHUTTLE");

        // The load move's current yard position gives the work instruction a source for
        // pre-dispatch.
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = builder.createLoadMove()
                                                                              .withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
        harness().writeModel(builder);

        // Pre-dispatch runs in its own openAndRun block, ahead of the block that queries.
        session().openAndRun(() -> {
            final WorkAssignment wa = preDispatch(loadMove1.getWiGkey(), ash1.getCheGkey());
            Assert.assertNotNull(wa);
        });

        session().openAndRun(() -> {
            final Che che = (Che) getEntity(Che.class, ash1.getCheGkey());
            final IAshPrioritySchedulerModel schedulerModel = invokeCheProviderComponent(che.getChePool().getPoolGkey());
            final List<Che> ches = schedulerModel.getCheList();

            // The work assignment created by preDispatch must make the shuttle fail one of the
            // component's query filters.
            Assert.assertTrue("No shuttles must be eligible for scheduling", ches.isEmpty());
        });
    }

    /**
     * Builds a fresh scheduler model for the pool, runs a new component on it, and returns that
     * same model so the caller can read getCheList.
     */
    private IAshPrioritySchedulerModel invokeCheProviderComponent(@NotNull Serializable inChePoolGkey) {
        final IAshPrioritySchedulerModel model = initSchedulerModel(inChePoolGkey);

        final AshCheProviderComponent cheProviderComponent = new AshCheProviderComponent();
        invokeDataProviderComponent(cheProviderComponent, model);

        return model;
    }
}
