package com.talbero.control.portal.optimization.agv.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.testharness.JobStepConfigurationFixture;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;
import java.util.Date;

import org.junit.Test;

/**
 * Test suite for scheduling twin discharge moves on AGVs.
 *
 */

public class HtSchedulerTwinDischargeMoveSaTestSuite extends BaseN4Test implements HtSchedulerMixin{

    /**
     * Fixtures supply the AGV, crane inventory and job step configuration. No yard fixture is
     * listed because the crane inventory model already builds the yard.
     */
    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(
                CheFixture.INSTANCE,
                CraneInventoryFixture.INSTANCE,
                JobStepConfigurationFixture.INSTANCE
        );
    }

    @Test
    /**
     * Twin discharge moves are scheduled in an agv that originates from the current location of the first discharge moves's
     * ASC, then both the move will go to its destination and return back to the ASC block to pick the second twin
     * discharge move and will transport to its destination.
     */
     public void testTwinDischargeMove() throws BizViolation {
        // The default dual trolley model is used, so both 20 foot discharges come from the same
        // crane and go to the same ASC block.
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
        YardModel yardModel = modelBuilder.getYardModel();
        CheBuilder agv = modelBuilder.getCheModel().createAgv()
                                         .withPool("AGV_POOL");
        QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20();
        QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20();

        // Create twin as soon as we know of both items
        dischargeMove1.twinWith(dischargeMove2);

        //Yard fixture  should not run as it is already covered in CraneInventoryModelFixture
        harness().writeModels(modelBuilder);
        // Models are written first, then the yard is laid out, and only then is the scheduler run
        // for the crane's point of work, so both twin work instructions exist when scheduling
        // starts.
        layoutYard();
        runHtSchedulerForPow(modelBuilder.getPowGkey());

        // One AGV must carry both twins. The job step result is checked against both work
        // instruction gkeys, first twin first.
        assertTwinsScheduled(dischargeMove1.getWiGkey(), dischargeMove2.getWiGkey(), agv.getCheGkey());
        assertWaJsmResult(ImmutableList.of(dischargeMove1.getWiGkey(), dischargeMove2.getWiGkey()));

    }

    @Test
    /**
     * Twin discharge moves are scheduled in an agv that originates from the current location of the first twin discharge move's
     * chassis, then the move will go to its destination and return back to the ASC block to pick the second twin
     * discharge move and will then transport it to its destination.
     */
    public void testTwinDischargeToDiffBlock() throws BizViolation {
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withDualTrolleyAndMultipleAscBlocks();
        YardModel yardModel = modelBuilder.getYardModel();
        CheBuilder agv = modelBuilder.getCheModel().createAgv()
                                     .withPool("AGV_POOL");
        // The destinations are in separate blocks, A1 and A2. Unlike the load case across blocks,
        // both twins are still expected on one AGV in a single assignment.
        QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20().withDestinationYardPosition(yardModel.coordinate("A1",1,1,1));
        QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20().withDestinationYardPosition(yardModel.coordinate("A2",1,1,1));

        // Create twin as soon as we know of both items
        dischargeMove1.twinWith(dischargeMove2);

        //Yard fixture  should not run as it is already covered in CraneInventoryModelFixture
        harness().writeModels(modelBuilder);
        layoutYard();
        runHtSchedulerForPow(modelBuilder.getPowGkey());

        // The twins share one assignment even though the AGV must call at two blocks.
        assertTwinsScheduled(dischargeMove1.getWiGkey(), dischargeMove2.getWiGkey(), agv.getCheGkey());
        assertWaJsmResult(ImmutableList.of(dischargeMove1.getWiGkey(), dischargeMove2.getWiGkey()));
    }

    @Test
    /**
     * Twin discharge moves are scheduled in an agv that originates from the current location of the first twin discharge move's
     * Qc Platform, then the move will go to its destination and return back to the quay crane platform to pick the second twin
     * discharge move and transport it to its destination.
     */
    public void testTwinDischargeFromQcPlatform() throws BizViolation {
        final QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
        YardModel yardModel = modelBuilder.getYardModel();
        CheBuilder agv = modelBuilder.getCheModel().createAgv()
                                     .withPool("AGV_POOL");
        QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20();
        QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20();

        // Create twin as soon as we know of both items
        dischargeMove1.twinWith(dischargeMove2);

        //Yard fixture  should not run as it is already covered in CraneInventoryModelFixture
        harness().writeModels(modelBuilder);
        layoutYard();
        // Inside one session, both units are placed on the QC platform block before scheduling, so
        // the AGV starts from the platform and not from a yard stack.
        session().openAndRun(() -> {
            WorkInstruction dschMv1 = WorkInstruction.hydrate(dischargeMove1.getWiGkey());
            WorkInstruction dschMv2 = WorkInstruction.hydrate(dischargeMove2.getWiGkey());
            // Row 1, columns 1 and 2 of block QCPF give two neighbouring platform bins, one for
            // each twin.
            Long binGkey1 = (Long) YardStack.getStackGkeyByRowAndColumn(modelBuilder.block("QCPF").getBlockGkey(), (long) 1, (long) 1);
            Long binGkey2 = (Long) YardStack.getStackGkeyByRowAndColumn(modelBuilder.block("QCPF").getBlockGkey(), (long) 1, (long) 2);
            AbstractBin bin1 = getEntity(AbstractBin.class, binGkey1);
            AbstractBin bin2 = getEntity(AbstractBin.class, binGkey2);
            // The 20 foot basic length matches the length of the discharge moves. The current time
            // stamps the position update.
            dschMv1.getWiUfv().updateLastKnownPosition(LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                    bin1, "", EquipBasicLengthEnum.BASIC20, null), new Date());

            dschMv2.getWiUfv().updateLastKnownPosition(LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                    bin2, "", EquipBasicLengthEnum.BASIC20, null), new Date());
        });
        // The scheduler runs after the session has closed, so it reads the platform positions set
        // above.
        runHtSchedulerForPow(modelBuilder.getPowGkey());

        assertTwinsScheduled(dischargeMove1.getWiGkey(), dischargeMove2.getWiGkey(), agv.getCheGkey());
        assertWaJsmResult(ImmutableList.of(dischargeMove1.getWiGkey(), dischargeMove2.getWiGkey()));
    }
}
