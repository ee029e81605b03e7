/*
 * Tests PreDispatchDriveAssignmentComponent in two styles. The scenario tests write yard, CHE,
 * logical block, crane inventory or work instruction models through the harness. They then run the
 * component, or the HT scheduler for a pool, in one session, and in a second session ask
 * controlFinder whether a PENDING_DISPATCH ITV_REPOSITION work assignment exists. The narrow tests
 * use EasyMock partial mocks that stub a few getters of the component, so that one real decision
 * method runs on crafted inputs. Every mocked test records expectations, calls replay, acts, and
 * then calls verify.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.business.htscheduler.access.HtSchedulerDbDataAccessor;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.LogicalBlockFixture;
import com.talbero.yard.testharness.LogicalBlockModel;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * This class tests the scenarios where Reposition Work assignments are created
 *
 */
public class PreDispatchDriveAssignmentComponentSaTestSuite extends BaseN4Test implements HtSchedulerMixin, HtWorkflowMixin {

    /**
     * Gives the base test the CHE, yard, crane inventory, logical block and work instruction
     * fixtures, which are the kinds of model the tests below write through harness().writeModels.
     */
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(CheFixture.INSTANCE,
                YardFixture.INSTANCE,
                CraneInventoryFixture.INSTANCE,
                LogicalBlockFixture.INSTANCE,
                WorkInstructionFixture.INSTANCE);
    }

    /**
     * Puts the AGV on a bin that the mocked data accessor reports as temporarily blocked, and
     * expects the real preDispatchRepositionAssignments to create a pending reposition assignment
     * for it.
     */
    @Test
    public void testPreDispatchRepositionAssignments() {
        YardModel yardModel = YardModelFactory.smallAscBlock();
        // Sets a stack status on block T before the models are written; the maintenance and
        // recharge test below leaves this out.
        yardModel.withStackStatus(yardModel.block("T"), 0, 'X');
        LogicalBlockModel logicalBlockModel = new LogicalBlockModel(yardModel).withAll();
        CheModel cheModel = new CheModel();
        CheBuilder agv1 = cheModel.createAgv();
        harness().writeModels(yardModel, cheModel, logicalBlockModel);
        // Gkey of the bin at T 1,1,1; it serves both as the CHE's last known bin and as the only
        // temporarily blocked bin.
        Long tpGkey = yardModel.getCoordinateGkey(yardModel.coordinate("T", 1, 1, 1));
        // The scheduler model is built directly, so the test alone decides which CHEs are ready
        // for scheduling.
        IHtSchedulerModel schedulerModel = new HtSchedulerModel(1l, new Date());
        IHtChe htChe = EasyMock.createMock(IHtChe.class);
        // anyTimes allows zero or more calls, so verify never fails on how often the component
        // reads these CHE values.
        EasyMock.expect(htChe.getCheGkey()).andReturn(agv1.getCheGkey()).anyTimes();
        EasyMock.expect(htChe.getCheShortName()).andReturn(agv1.getCheName()).anyTimes();
        EasyMock.expect(htChe.getCheLastKnownLocPosBinGkey()).andReturn(tpGkey).anyTimes();

        // A default class mock, not a nice mock: any method of the accessor without a recorded
        // expectation throws when the component calls it. The component may therefore call only
        // the three accessor methods recorded here.
        IHtSchedulerDataAccessor htDataAccessor = EasyMock.createMock(HtSchedulerDbDataAccessor.class);
        EasyMock.expect(htDataAccessor.collectTempBlockedBins(EasyMock.anyObject())).andReturn(ImmutableSet.of(tpGkey)).anyTimes();
        // populateCurrentWorkQueue returns void, so its expectation is recorded by calling it and
        // then using expectLastCall.
        htDataAccessor.populateCurrentWorkQueue(EasyMock.anyObject());
        EasyMock.expectLastCall().anyTimes();
        // An empty recharge or maintenance bin set keeps those bins out of this scenario.
        EasyMock.expect(htDataAccessor.collectRechargeOrMaintenanceBinGkeys()).andReturn(ImmutableSet.of()).anyTimes();

        // The component reaches this CHE only through the stubbed getModel below.
        schedulerModel.addChesReadyForScheduling(ImmutableList.of(htChe));
        // Partial mock: only getModel, getN4Resolver and getDataAccessor are replaced, so
        // preDispatchRepositionAssignments runs its real code against them. No constructor is
        // given to the builder, so EasyMock creates the instance without running one, and the real
        // code gets its state through these getters.
        PreDispatchDriveAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchDriveAssignmentComponent.class)
                .addMockedMethod("getModel").addMockedMethod("getN4Resolver").addMockedMethod("getDataAccessor").createMock();
        EasyMock.expect(component.getModel()).andReturn(schedulerModel).anyTimes();
        EasyMock.expect(component.getDataAccessor()).andReturn(htDataAccessor).anyTimes();
        EasyMock.expect(component.getN4Resolver()).andReturn(N4Resolver.SYSTEM).anyTimes();

        // Switches all three mocks from record to replay; the component's real methods run only
        // after this call.
        EasyMock.replay(component, htChe, htDataAccessor);

        // The component runs in its own session; the check below opens a separate session to read
        // the result back.
        session().openAndRun(() -> {
            component.preDispatchRepositionAssignments();
        });

        session().openAndRun(() -> {
            IControlFinder controlFinder = Roastery.getBean("controlFinder");
            // Looks for an assignment on the AGV's gkey that has PENDING_DISPATCH status and
            // ITV_REPOSITION purpose.
            boolean repositionWaFound = controlFinder.doesWaExistForChe(agv1.getCheGkey(), new WaStatusEnum[]{
                    WaStatusEnum.PENDING_DISPATCH}, WaMovePurposeEnum.ITV_REPOSITION);
            Assert.assertTrue(repositionWaFound);
        });

        // Every expectation here is anyTimes, so verify cannot fail on a missing call; an
        // unexpected call fails already at the point of the call.
        EasyMock.verify(component, htChe, htDataAccessor);
    }

    /**
     * Differs from the first test in three ways: there is no stack status, no bin is reported as
     * blocked, and shouldEvictItvFromCurrentPosition is stubbed to true. The reposition assignment
     * therefore has to come from the eviction decision, not from a blocked bin.
     */
    @Test
    public void testPreDispatchRepositionAssignmentsForMaintenanceRecharge() {
        // Same small ASC block as the first test, without the stack status change.
        YardModel yardModel = YardModelFactory.smallAscBlock();
        LogicalBlockModel logicalBlockModel = new LogicalBlockModel(yardModel).withAll();
        CheModel cheModel = new CheModel();
        CheBuilder agv1 = cheModel.createAgv();
        harness().writeModels(yardModel, cheModel, logicalBlockModel);
        Long tpGkey = yardModel.getCoordinateGkey(yardModel.coordinate("T", 1, 1, 1));
        IHtSchedulerModel schedulerModel = new HtSchedulerModel(1l, new Date());
        IHtChe htChe = EasyMock.createMock(IHtChe.class);
        EasyMock.expect(htChe.getCheGkey()).andReturn(agv1.getCheGkey()).anyTimes();
        EasyMock.expect(htChe.getCheShortName()).andReturn(agv1.getCheName()).anyTimes();
        EasyMock.expect(htChe.getCheLastKnownLocPosBinGkey()).andReturn(tpGkey).anyTimes();
        IHtSchedulerDataAccessor htDataAccessor = EasyMock.createMock(HtSchedulerDbDataAccessor.class);
        EasyMock.expect(htDataAccessor.collectTempBlockedBins(EasyMock.anyObject())).andReturn(ImmutableSet.of()).anyTimes();
        EasyMock.expect(htDataAccessor.collectRechargeOrMaintenanceBinGkeys()).andReturn(ImmutableSet.of()).anyTimes();

        schedulerModel.addChesReadyForScheduling(ImmutableList.of(htChe));
        PreDispatchDriveAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchDriveAssignmentComponent.class)
                .addMockedMethod("getModel").addMockedMethod("getN4Resolver").addMockedMethod("shouldEvictItvFromCurrentPosition").addMockedMethod("getDataAccessor").createMock();
        EasyMock.expect(component.getModel()).andReturn(schedulerModel).anyTimes();
        EasyMock.expect(component.getDataAccessor()).andReturn(htDataAccessor).anyTimes();
        // Recorded on the accessor after the component's expectations; EasyMock mocks that are not
        // strict ignore recording order across mocks, so only the replay call must come after it.
        htDataAccessor.populateCurrentWorkQueue(EasyMock.anyObject());
        EasyMock.expectLastCall().anyTimes();
        EasyMock.expect(component.getN4Resolver()).andReturn(N4Resolver.SYSTEM).anyTimes();
        // Returns true for any pair of arguments, so every CHE examined is treated as needing
        // eviction.
        EasyMock.expect(component.shouldEvictItvFromCurrentPosition(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(true).anyTimes();
        EasyMock.replay(component, htChe, htDataAccessor);

        session().openAndRun(() -> {
            component.preDispatchRepositionAssignments();
        });

        session().openAndRun(() -> {
            IControlFinder controlFinder = Roastery.getBean("controlFinder");
            boolean repositionWaFound = controlFinder.doesWaExistForChe(agv1.getCheGkey(), new WaStatusEnum[]{
                    WaStatusEnum.PENDING_DISPATCH}, WaMovePurposeEnum.ITV_REPOSITION);
            Assert.assertTrue(repositionWaFound);
        });

        EasyMock.verify(component, htChe, htDataAccessor);
    }

    /**
     * Nothing here is mocked: the full HT scheduler runs for the pool that owns agv1, with two
     * AGV_RAIL AGVs parked on the same waterside TZ coordinate and a rail discharge move waiting.
     * The test passes when at least one of the two AGVs gets a pending reposition assignment.
     */
    @Test
    public void testPreDispatchRepositionAssignmentsForPoolSwitchToRail() {
        WiModel wiModel = WiModelFactory.interBlockWiModelWithRacks();
        // Both AGVs get this coordinate as their last known position, so neither is placed nearer
        // the rail work than the other.
        ICoordinate watersideTZLocation = wiModel.getYard().coordinate("T1", 1, 1, 1);
        LogicalBlockModel logicalBlockModel = new LogicalBlockModel(wiModel.getYard()).withAll();

        CheBuilder agv1 = wiModel.getCheModel().createAgv().withPool("AGV_RAIL").withLastKnownPosition(watersideTZLocation);
        CheBuilder agv2 = wiModel.getCheModel().createAgv().withPool("AGV_RAIL").withLastKnownPosition(watersideTZLocation);
        // The rail discharge move runs from A1 1,1,1 to A2 1,1,1; this is the pending rail work
        // that should draw an AGV from the pool.
        wiModel.createRailDischargeMove().withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1))
                .withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));
        harness().writeModels(wiModel, logicalBlockModel);
        // Called after the models are written, as in the vessel test below.
        layoutYard();

        // The scheduler is selected through agv1's gkey, and agv2 is in the same AGV_RAIL pool, so
        // a single run covers both AGVs.
        runHtSchedulerForOwningPool(agv1.getCheGkey());

        session().openAndRun(() -> {
            IControlFinder controlFinder = Roastery.getBean("controlFinder");
            boolean repositionWaFoundForAgv1 = controlFinder.doesWaExistForChe(agv1.getCheGkey(), new WaStatusEnum[]{
                    WaStatusEnum.PENDING_DISPATCH}, WaMovePurposeEnum.ITV_REPOSITION);
            // Both AGVs are queried because the assertion does not depend on which one the
            // scheduler picks.
            boolean repositionWaFoundForAgv2 = controlFinder.doesWaExistForChe(agv2.getCheGkey(), new WaStatusEnum[]{
                    WaStatusEnum.PENDING_DISPATCH}, WaMovePurposeEnum.ITV_REPOSITION);
            // either of 2 AGV in pool needs to be repositioned to rail tz
            Assert.assertTrue(repositionWaFoundForAgv1 || repositionWaFoundForAgv2);
        });
    }

    /**
     * Sets up a single-trolley quay crane inventory, opens a range of block T to rail discharge
     * and rail load moves, and parks one AGV_POOL AGV at T 1,1,1. It then expects the scheduler
     * run for that pool to produce a pending reposition assignment for the AGV.
     */
    @Test
    public void testPreDispatchRepositionAssignmentsForPoolSwitchToVessel() {
        QuayCraneInventoryModelBuilder qcModel = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
        // The bounds are passed exactly as written; this range is the only one given extra move
        // kinds in this test.
        IBlockRange iBlockRange = new BasicBlockRange("T", 1, 5, 1, 2, 1, 1, TZBlockAssociationEnum.ROWHIGH);
        // The yard model updated with the allowed rail move kinds is the one used to build the
        // logical block model on the next line.
        YardModel yardModel = qcModel.getYardModel().withMoveKindAllowed(iBlockRange, WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
        LogicalBlockModel logicalBlockModel = new LogicalBlockModel(yardModel).withAll();
        ICoordinate landsideTzLocation = qcModel.getYardModel().coordinate("T", 1, 1, 1);
        // The AGV's last known position is set to the coordinate named landsideTzLocation, which
        // is T 1,1,1 of the crane inventory yard.
        CheBuilder agv = qcModel.getCheModel().createAgv().withPool("AGV_POOL").withLastKnownPosition(landsideTzLocation);
        harness().writeModels(qcModel, logicalBlockModel);
        layoutYard();
        // Runs after the yard layout, as in the rail test, and selects the scheduler through this
        // AGV's gkey.
        runHtSchedulerForOwningPool(agv.getCheGkey());

        session().openAndRun(() -> {
            IControlFinder controlFinder = Roastery.getBean("controlFinder");
            boolean repositionWaFound = controlFinder.doesWaExistForChe(agv.getCheGkey(), new WaStatusEnum[]{
                    WaStatusEnum.PENDING_DISPATCH}, WaMovePurposeEnum.ITV_REPOSITION);
            Assert.assertTrue(repositionWaFound);
        });
    }

    /**
     * Exit buffer case with a stale update: the parallel buffer data and the ITV's last time are
     * both 100 seconds old, and the cutoff is 30 seconds. Because 100 is more than 30, eviction is
     * expected.
     */
    @Test
    public void testShouldEvictItvFromEntryOrExitBufferForAgvExitBufferUpdatedBeforeCutoff() {
        // 100000 ms equals 100 seconds.
        Date hundredSecondsAgo = new Date(System.currentTimeMillis() - 100000l);
        Che itv = EasyMock.createMock(Che.class);
        IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);

        LocPosition pos = EasyMock.createMock(LocPosition.class);
        // Expectations without anyTimes must occur exactly once. verify therefore fails if the
        // real method reads the last known position, the last time or the bin any other number of
        // times.
        EasyMock.expect(itv.getCheLastKnownLocPos()).andReturn(pos);
        EasyMock.expect(itv.getCheShortName()).andReturn("AGV_108").anyTimes();
        EasyMock.expect(itv.getCheLastTime()).andReturn(hundredSecondsAgo);
        // A null bin makes the real method pass null to getPbLocationKey, which matches the stub
        // recorded for a null argument.
        EasyMock.expect(pos.getPosBin()).andReturn(null);

        // Only the location key lookup, the provider data and the config provider are stubbed;
        // shouldEvictItvFromEntryOrExitBuffer itself runs for real.
        PreDispatchDriveAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchDriveAssignmentComponent.class)
                .addMockedMethod("getPbLocationKey").addMockedMethod("getParallelBufferDataFromProvider").addMockedMethod("getConfigProvider").createMock();
        // Exit-type data with no QC_ID key; the work queue type map argument is null in this test.
        Map<String, Object> pbData = ImmutableMap.of("LAST_UPDATED", hundredSecondsAgo,
                "RANGE_TYPE", IParallelBufferDataProvider.ParallelBufferRangeType.EXIT);
        EasyMock.expect(component.getConfigProvider()).andReturn(configProvider).anyTimes();
        // Cutoff of 30 seconds, which the 100-second age exceeds.
        EasyMock.expect(configProvider.getItvEvictFromPbCutoffTimeInSeconds()).andReturn(30).anyTimes();
        EasyMock.expect(component.getPbLocationKey(null)).andReturn(0L);
        // anyObject matchers accept any three arguments, but without anyTimes the provider must be
        // called exactly once.
        EasyMock.expect(component.getParallelBufferDataFromProvider(EasyMock.anyObject(),
                EasyMock.anyObject(), EasyMock.anyObject())).andReturn(pbData);
        EasyMock.replay(component, pos, itv, configProvider);

        session().openAndRun(() -> {
            // The second and third arguments are null, so this exit path must not need the QC map.
            Assert.assertTrue(component.shouldEvictItvFromEntryOrExitBuffer(itv, null, null));
        });

        EasyMock.verify(component, pos, itv, configProvider);
    }

    /**
     * shouldRun depends on the model's auto truck pool flag. The same model instance is changed
     * between the two calls, and getModel returns it every time, so each call sees the current
     * flag.
     */
    @Test
    public void testShouldRun() {
        IHtSchedulerModel schedulerModel = new HtSchedulerModel(1l, new Date());


        PreDispatchDriveAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchDriveAssignmentComponent.class)
                .addMockedMethod("getModel").createMock();
        // anyTimes lets shouldRun read the model on both calls below.
        EasyMock.expect(component.getModel()).andReturn(schedulerModel).anyTimes();

        EasyMock.replay(component);
        // Repositioning is not run for Auto TP
        schedulerModel.setIsAutoTruckPool(true);
        // Flag true gives false.
        Assert.assertFalse(component.shouldRun());
        // Repositioning is run for other pools
        schedulerModel.setIsAutoTruckPool(false);
        // Flag false gives true.
        Assert.assertTrue(component.shouldRun());
        EasyMock.verify(component);
    }

    /**
     * Exit buffer with a fresh update: the data is 10 seconds old against a 100-second cutoff, so
     * 10 is less than 100 and no eviction is expected. Apart from these two numbers it matches the
     * stale exit test.
     */
    @Test
    public void testShouldEvictItvFromEntryOrExitBufferForAgvExitBufferUpdatedAfterCutoff() {
        // 10000 ms equals 10 seconds.
        Date tenSecondsAgo = new Date(System.currentTimeMillis() - 10000l);
        Che itv = EasyMock.createMock(Che.class);
        IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);
        LocPosition pos = EasyMock.createMock(LocPosition.class);
        EasyMock.expect(itv.getCheLastKnownLocPos()).andReturn(pos);
        EasyMock.expect(itv.getCheShortName()).andReturn("AGV_108").anyTimes();
        EasyMock.expect(itv.getCheLastTime()).andReturn(tenSecondsAgo);
        EasyMock.expect(pos.getPosBin()).andReturn(null);
        PreDispatchDriveAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchDriveAssignmentComponent.class)
                .addMockedMethod("getPbLocationKey").addMockedMethod("getParallelBufferDataFromProvider").addMockedMethod("getConfigProvider").createMock();
        Map<String, Object> pbData = ImmutableMap.of("LAST_UPDATED", tenSecondsAgo,
                "RANGE_TYPE", IParallelBufferDataProvider.ParallelBufferRangeType.EXIT);
        EasyMock.expect(component.getConfigProvider()).andReturn(configProvider).anyTimes();
        // Cutoff of 100 seconds, longer than the 10-second age.
        EasyMock.expect(configProvider.getItvEvictFromPbCutoffTimeInSeconds()).andReturn(100).anyTimes();
        EasyMock.expect(component.getPbLocationKey(null)).andReturn(0L);
        EasyMock.expect(component.getParallelBufferDataFromProvider(EasyMock.anyObject(),
                EasyMock.anyObject(), EasyMock.anyObject())).andReturn(pbData);
        EasyMock.replay(component, pos, itv, configProvider);

        session().openAndRun(() -> {
            // cutoff time is 100 seconds, so not picked up.
            Assert.assertFalse(component.shouldEvictItvFromEntryOrExitBuffer(itv, null, null));
        });
        EasyMock.verify(component, pos, itv, configProvider);
    }

    /**
     * Entry buffer whose QC_ID QC_101 maps to a LOAD work queue. The data is 100 seconds old
     * against a 30-second cutoff, and eviction is expected.
     */
    @Test
    public void testShouldEvictItvFromEntryOrExitBufferForLoadAgvEntryBufferUpdatedBeforeCutoff() {
        Date hundredSecondsAgo = new Date(System.currentTimeMillis() - 100000l);
        Che itv = EasyMock.createMock(Che.class);
        IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);

        LocPosition pos = EasyMock.createMock(LocPosition.class);
        EasyMock.expect(itv.getCheLastKnownLocPos()).andReturn(pos);
        EasyMock.expect(itv.getCheShortName()).andReturn("AGV_108").anyTimes();
        EasyMock.expect(itv.getCheLastTime()).andReturn(hundredSecondsAgo);
        EasyMock.expect(pos.getPosBin()).andReturn(null);
        // The method looks up the QC_ID value from the buffer data in this map to find the work
        // queue type.
        Map<String, WqTypeEnum> qcNameWqTypeMap = ImmutableMap.of("QC_101", WqTypeEnum.LOAD);
        PreDispatchDriveAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchDriveAssignmentComponent.class)
                .addMockedMethod("getPbLocationKey").addMockedMethod("getParallelBufferDataFromProvider").addMockedMethod("getConfigProvider").createMock();
        // Unlike the exit tests, entry data carries QC_ID, which links the buffer to a quay crane.
        Map<String, Object> pbData = ImmutableMap.of("LAST_UPDATED", hundredSecondsAgo, "RANGE_TYPE",
                IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, "QC_ID", "QC_101");

        EasyMock.expect(component.getConfigProvider()).andReturn(configProvider).anyTimes();
        EasyMock.expect(configProvider.getItvEvictFromPbCutoffTimeInSeconds()).andReturn(30).anyTimes();
        EasyMock.expect(component.getPbLocationKey(null)).andReturn(0L);
        EasyMock.expect(component.getParallelBufferDataFromProvider(EasyMock.anyObject(),
                EasyMock.anyObject(), EasyMock.anyObject())).andReturn(pbData);
        EasyMock.replay(component, pos, itv, configProvider);

        session().openAndRun(() -> {
            // The QC map is passed this time, and the third argument stays null.
            Assert.assertTrue(component.shouldEvictItvFromEntryOrExitBuffer(itv, qcNameWqTypeMap, null));
        });

        EasyMock.verify(component, pos, itv, configProvider);
    }

    /**
     * Same LOAD entry setup with a 10-second age and a 100-second cutoff, so no eviction is
     * expected.
     */
    @Test
    public void testShouldEvictItvFromEntryOrExitBufferForLoadAgvEntryBufferUpdatedAfterCutoff() {
        Date tenSecondsAgo = new Date(System.currentTimeMillis() - 10000l);
        Che itv = EasyMock.createMock(Che.class);
        IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);

        LocPosition pos = EasyMock.createMock(LocPosition.class);
        EasyMock.expect(itv.getCheLastKnownLocPos()).andReturn(pos);
        EasyMock.expect(itv.getCheShortName()).andReturn("AGV_108").anyTimes();
        EasyMock.expect(itv.getCheLastTime()).andReturn(tenSecondsAgo);
        EasyMock.expect(pos.getPosBin()).andReturn(null);
        Map<String, WqTypeEnum> qcNameWqTypeMap = ImmutableMap.of("QC_101", WqTypeEnum.LOAD);
        PreDispatchDriveAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchDriveAssignmentComponent.class)
                .addMockedMethod("getPbLocationKey").addMockedMethod("getParallelBufferDataFromProvider").addMockedMethod("getConfigProvider").createMock();
        Map<String, Object> pbData = ImmutableMap.of("LAST_UPDATED", tenSecondsAgo, "RANGE_TYPE",
                IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, "QC_ID", "QC_101");

        EasyMock.expect(component.getConfigProvider()).andReturn(configProvider).anyTimes();
        // Cutoff of 100 seconds against a 10-second age.
        EasyMock.expect(configProvider.getItvEvictFromPbCutoffTimeInSeconds()).andReturn(100).anyTimes();
        EasyMock.expect(component.getPbLocationKey(null)).andReturn(0L);
        EasyMock.expect(component.getParallelBufferDataFromProvider(EasyMock.anyObject(),
                EasyMock.anyObject(), EasyMock.anyObject())).andReturn(pbData);
        EasyMock.replay(component, pos, itv, configProvider);

        session().openAndRun(() -> {
            // cutoff time is 100 seconds, so not picked up.
            Assert.assertFalse(component.shouldEvictItvFromEntryOrExitBuffer(itv, qcNameWqTypeMap, null));
        });
        EasyMock.verify(component, pos, itv, configProvider);
    }

    /**
     * Same stale entry data as the LOAD test (100 seconds old, 30-second cutoff), but QC_101 maps
     * to DISCH. The result flips to no eviction, so the work queue type alone decides this case.
     */
    @Test
    public void testShouldEvictItvFromEntryOrExitBufferForDischargeAgvEntryBufferUpdatedBeforeCutoff() {
        Date hundredSecondsAgo = new Date(System.currentTimeMillis() - 100000l);
        Che itv = EasyMock.createMock(Che.class);
        IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);

        LocPosition pos = EasyMock.createMock(LocPosition.class);
        EasyMock.expect(itv.getCheLastKnownLocPos()).andReturn(pos);
        EasyMock.expect(itv.getCheShortName()).andReturn("AGV_108").anyTimes();
        EasyMock.expect(itv.getCheLastTime()).andReturn(hundredSecondsAgo);
        EasyMock.expect(pos.getPosBin()).andReturn(null);
        // DISCH instead of LOAD is the only difference from the stale LOAD entry test.
        Map<String, WqTypeEnum> qcNameWqTypeMap = ImmutableMap.of("QC_101", WqTypeEnum.DISCH);
        PreDispatchDriveAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchDriveAssignmentComponent.class)
                .addMockedMethod("getPbLocationKey").addMockedMethod("getParallelBufferDataFromProvider").addMockedMethod("getConfigProvider").createMock();
        Map<String, Object> pbData = ImmutableMap.of("LAST_UPDATED", hundredSecondsAgo, "RANGE_TYPE",
                IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, "QC_ID", "QC_101");

        EasyMock.expect(component.getConfigProvider()).andReturn(configProvider).anyTimes();
        EasyMock.expect(configProvider.getItvEvictFromPbCutoffTimeInSeconds()).andReturn(30).anyTimes();
        EasyMock.expect(component.getPbLocationKey(null)).andReturn(0L);
        EasyMock.expect(component.getParallelBufferDataFromProvider(EasyMock.anyObject(),
                EasyMock.anyObject(), EasyMock.anyObject())).andReturn(pbData);
        EasyMock.replay(component, pos, itv, configProvider);

        session().openAndRun(() -> {
            // False even though 100 seconds is past the 30-second cutoff.
            Assert.assertFalse(component.shouldEvictItvFromEntryOrExitBuffer(itv, qcNameWqTypeMap, null));
        });

        EasyMock.verify(component, pos, itv, configProvider);
    }

    /**
     * DISCH entry with a 10-second age and a 100-second cutoff; both the queue type and the age
     * point to no eviction.
     */
    @Test
    public void testShouldEvictItvFromEntryOrExitBufferForDischargeAgvEntryBufferUpdatedAfterCutoff() {
        Date tenSecondsAgo = new Date(System.currentTimeMillis() - 10000l);
        Che itv = EasyMock.createMock(Che.class);
        IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);
        LocPosition pos = EasyMock.createMock(LocPosition.class);
        EasyMock.expect(itv.getCheLastKnownLocPos()).andReturn(pos);
        EasyMock.expect(itv.getCheShortName()).andReturn("AGV_108").anyTimes();
        EasyMock.expect(itv.getCheLastTime()).andReturn(tenSecondsAgo);
        EasyMock.expect(pos.getPosBin()).andReturn(null);
        Map<String, WqTypeEnum> qcNameWqTypeMap = ImmutableMap.of("QC_101", WqTypeEnum.DISCH);
        PreDispatchDriveAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchDriveAssignmentComponent.class)
                .addMockedMethod("getPbLocationKey").addMockedMethod("getParallelBufferDataFromProvider").addMockedMethod("getConfigProvider").createMock();
        Map<String, Object> pbData = ImmutableMap.of("LAST_UPDATED", tenSecondsAgo, "RANGE_TYPE",
                IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, "QC_ID", "QC_101");

        EasyMock.expect(component.getConfigProvider()).andReturn(configProvider).anyTimes();
        // Cutoff of 100 seconds, longer than the 10-second age.
        EasyMock.expect(configProvider.getItvEvictFromPbCutoffTimeInSeconds()).andReturn(100).anyTimes();
        EasyMock.expect(component.getPbLocationKey(null)).andReturn(0L);
        EasyMock.expect(component.getParallelBufferDataFromProvider(EasyMock.anyObject(),
                EasyMock.anyObject(), EasyMock.anyObject())).andReturn(pbData);
        EasyMock.replay(component, pos, itv, configProvider);

        session().openAndRun(() -> {
            // cutoff time is 100 seconds, so not picked up.
            Assert.assertFalse(component.shouldEvictItvFromEntryOrExitBuffer(itv, qcNameWqTypeMap, null));
        });

        EasyMock.verify(component, pos, itv, configProvider);
    }

    /**
     * Tests that if Che is not found, then it should not be added in the collection.
     */
    @Test
    public void testIsAgvAtRackCheNotFound() {
        // Test Data
        Set<Long> itvsToBeEvicted = new HashSet<>();
        // ITV gkey 1 is mapped to position gkey 2; the test only needs the ITV lookup to fail for
        // this key.
        Long itvGkey = 1l;
        Map<Long, Long> itvPosMap = new HashMap<>();
        itvPosMap.put(itvGkey, 2l);

        // Only getCheFromModel is stubbed, so the real collectItvsAtRackInRailTz walks the map.
        PreDispatchDriveAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchDriveAssignmentComponent.class)
                .addMockedMethod("getCheFromModel").createMock();
        // once() together with verify checks that the single map entry is looked up exactly one
        // time.
        EasyMock.expect(component.getCheFromModel(itvGkey)).andReturn(null).once();
        EasyMock.replay(component);
        // Unlike the other tests, this call runs without session().openAndRun.
        component.collectItvsAtRackInRailTz(itvPosMap, itvsToBeEvicted);
        Assert.assertTrue("Che not found at rack, should be empty",itvsToBeEvicted.isEmpty());
        EasyMock.verify(component);
    }

    /**
     * Tests that if Waypoint could not be created for the Che, then, it should return {@code false}.
     */
    @Test
    public void testIsAgvAtRackWaypointNotCreated(){
        // With once() and verify, the real isAgvAtRackInRailTz must read the CHE's short name
        // exactly one time when no waypoint is created.
        IHtChe htChe = EasyMock.createMock(IHtChe.class);
        EasyMock.expect(htChe.getCheShortName()).andReturn("MockChe").once();
        PreDispatchDriveAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchDriveAssignmentComponent.class)
                .addMockedMethod("createLastKnownPosWaypoint").createMock();
        // A null waypoint for the CHE triggers the false result asserted below.
        EasyMock.expect(component.createLastKnownPosWaypoint(htChe)).andReturn(null).once();
        EasyMock.replay(component, htChe);

        Assert.assertFalse("Waypoint could not be created for Che, should return false",component.isAgvAtRackInRailTz(htChe));
        EasyMock.verify(component, htChe);
    }

    /**
     * Tests that if the waypoint type is RAIL_TP and Transfer Type is asynchronous, then it should return {@code true}.
     */
    @Test
    public void testIsAgvAtRack() {
        // Passes when the waypoint type is RAIL_TP and the transfer type reports asynchronous.
        IHtChe htChe = EasyMock.createMock(IHtChe.class);
        // The waypoint mock answers only the two calls recorded below, each exactly once.
        IAhtWaypoint ahtWaypoint = EasyMock.createMock(IAhtWaypoint.class);
        QueueServerClass transferType = EasyMock.createMock(QueueServerClass.class);

        // RAIL_TP together with an asynchronous transfer type meets both conditions checked here.
        EasyMock.expect(ahtWaypoint.getAgvWaypointType()).andReturn(AhtWaypointTypeEnum.RAIL_TP).once();
        EasyMock.expect(ahtWaypoint.getTransferType()).andReturn(transferType).once();
        EasyMock.expect(transferType.isAsynchronous()).andReturn(true).once();

        // Only createLastKnownPosWaypoint is stubbed; the checks on the waypoint run for real.
        PreDispatchDriveAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchDriveAssignmentComponent.class)
                .addMockedMethod("createLastKnownPosWaypoint").createMock();
        // htChe has no recorded expectations, so any call the real method made on it would throw.
        // On this path it is only passed on to createLastKnownPosWaypoint.
        EasyMock.expect(component.createLastKnownPosWaypoint(htChe)).andReturn(ahtWaypoint).once();
        EasyMock.replay(component, htChe, ahtWaypoint, transferType);

        // verify afterwards requires the type, transfer type and asynchronous flag each to be read
        // exactly once.
        Assert.assertTrue("All conditions met, should return true",component.isAgvAtRackInRailTz(htChe));
        EasyMock.verify(component, htChe, ahtWaypoint, transferType);
    }
}
