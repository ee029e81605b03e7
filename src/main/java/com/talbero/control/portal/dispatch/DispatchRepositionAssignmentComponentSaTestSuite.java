/*
 * Exercises the reposition dispatch of an idle AGV against a test yard. Most scenarios follow the
 * same steps. The harness writes a yard and AGV model. createDiToEqpc gives the AGV a pending
 * ITV_REPOSITION work assignment with a drive instruction toward the EQPC block.
 * dispatchRepositionAssignments then runs on a partial EasyMock of the component inside a session.
 * The mocked getters return real context beans plus a stub dispatcher with fixed parking slots, so
 * the drive instruction's final slot shows which placement path was taken; two tests instead call
 * isItvInPb directly with mocked equipment.
 */
package com.talbero.control.portal.dispatch;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.dispatch.access.ICheDispatchDataAccessor;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.testharness.JobStepConfigurationFixture;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.testharness.LogicalBlockFixture;
import com.talbero.yard.testharness.LogicalBlockModel;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * Each test opens its own sessions through session(), so the drive instruction made in one session
 * is reloaded by gkey in a later one rather than held as a live object.
 */
public class DispatchRepositionAssignmentComponentSaTestSuite extends BaseN4Test {
  private static final Logger LOGGER = Logger.getLogger(DispatchRepositionAssignmentComponentSaTestSuite.class);

  /**
   * Slot returned by ControlDispatcherParkAtTzStub; a DI ending on exactly this slot ties the
   * result to the nearby transfer zone lookup.
   */
  private static final String PARKING_POSITION_TP = "TEST.1";
  /**
   * Slot returned by ControlDispatcherParkAtPbStub from its parallel buffer lookup; asserted
   * wherever the nearby TZ lookup yields null or PB-only eviction is forced.
   */
  private static final String PARKING_POSITION_PB = "PB.1";

  @Override
  protected Collection<TestFixture> getFixtures() {
    // Fixtures the harness prepares for this suite, covering equipment, logical blocks, yard, work
    // instructions, job step configuration and crane inventory, which the model builders below
    // write into.
    return ImmutableList.of(
        CheFixture.INSTANCE,
        LogicalBlockFixture.INSTANCE,
        YardFixture.INSTANCE,
        WorkInstructionFixture.INSTANCE,
        JobStepConfigurationFixture.INSTANCE,
        CraneInventoryFixture.INSTANCE
    );
  }

  @Test
  public void testDispatchRepositionToNearbyTz() {
    // Minimal single-block yard; the AGV is later placed at coordinate T/1/1/1, whose stack status
    // is set here before anything is written.
    final YardModel yardModel = YardModelFactory.smallAscBlock();
    final CheModel cheModel = new CheModel(yardModel);
    ICoordinate coordinate = yardModel.coordinate("T",1,1,1);
    yardModel.withStackStatus(coordinate,0,'X');
    // An EQPC logical block is added because createDiToEqpc takes the drive instruction target
    // from the EQPC block position.
    LogicalBlockModel logicalBlockModel = new LogicalBlockModel(yardModel).addBlock(YardBlockPurposeEnum.EQPC);
    CheBuilder agv = cheModel.createAgv().withLastKnownPosition(coordinate).withPool(cheModel.createPool("AGV_POOL"));
    // Models must be written before createDiToEqpc, which hydrates the AGV by its gkey.
    harness().writeModels(cheModel, logicalBlockModel);

    final Long diGkey = createDiToEqpc(agv.getCheGkey());

    // Partial mock: only the listed methods are replaced, while dispatchRepositionAssignments and
    // anything else it calls runs real code. A listed method called without an expectation fails,
    // so each one gets an expectation below.
    DispatchRepositionAssignmentComponent component = EasyMock.createMockBuilder(DispatchRepositionAssignmentComponent.class)
        .addMockedMethod("shouldEvictItvToPbOnly")
        .addMockedMethod("getControlFinder")
        .addMockedMethod("getProcessName")
        .addMockedMethod("getNumberOfThreads")
        .addMockedMethod("getUserContext")
        .addMockedMethod("hasRailPow")
        .addMockedMethod("hasQcPow")
        .addMockedMethod("getControlDispatcher")
        .addMockedMethod("isItvInPb")
        .createMock();

    // false keeps the ordinary order of trying a nearby TZ; anyTimes allows zero or more calls, so
    // verify does not require the component to reach this check.
    EasyMock.expect(component.shouldEvictItvToPbOnly(EasyMock.anyObject())).andReturn(false).anyTimes();
    //mock the control finder
    EasyMock.expect(component.getControlFinder()).andReturn(getControlFinder()).anyTimes();
    EasyMock.expect(component.getProcessName()).andReturn(getTestName()).anyTimes();
    EasyMock.expect(component.getNumberOfThreads()).andReturn(1).anyTimes();
    // Both point-of-work checks answer false, so neither rail nor quay crane work takes part in
    // the choice of parking spot in this scenario.
    EasyMock.expect(component.hasRailPow(EasyMock.anyObject())).andReturn(false).anyTimes();
    EasyMock.expect(component.hasQcPow(EasyMock.anyObject())).andReturn(false).anyTimes();
    EasyMock.expect(component.getUserContext()).andReturn(harness().getUserForYard()).anyTimes();
    // The TZ stub answers every nearby-TZ lookup with TEST.1, so finding TEST.1 on the DI
    // afterwards links the outcome to that lookup.
    EasyMock.expect(component.getControlDispatcher()).andReturn(new ControlDispatcherParkAtTzStub()).anyTimes();
    //mock out the call to see if we're in a parallel buffer
    EasyMock.expect(component.isItvInPb(EasyMock.anyObject())).andReturn(false).anyTimes();

    // replay switches the mock from recording to playback; every expectation has to be recorded
    // before this call.
    EasyMock.replay(component);

    // Dispatch runs inside an opened session so its entity reads and writes have a unit of work.
    session().openAndRun(() -> component.dispatchRepositionAssignments());

    assertDiDispatched(diGkey, PARKING_POSITION_TP);

    // With only anyTimes expectations, verify cannot fail for calls that never happened; it only
    // confirms the mock saw no unexpected use.
    EasyMock.verify(component);
  }

  @Test
  public void testDispatchRepositionToParallelBuffer() {
    final YardModel yardModel = YardModelFactory.smallAscBlock();
    final CheModel cheModel = new CheModel(yardModel);
    ICoordinate coordinate = yardModel.coordinate("T",1,1,1);
    yardModel.withStackStatus(coordinate,0,'X');
    LogicalBlockModel logicalBlockModel = new LogicalBlockModel(yardModel).addBlock(YardBlockPurposeEnum.EQPC);
    CheBuilder agv = cheModel.createAgv().withLastKnownPosition(coordinate).withPool(cheModel.createPool("AGV_POOL"));
    harness().writeModels(cheModel, logicalBlockModel);

    final Long diGkey = createDiToEqpc(agv.getCheGkey());

    // isItvInPb is not listed here, so its real check runs, unlike in the nearby TZ test.
    DispatchRepositionAssignmentComponent component = EasyMock.createMockBuilder(DispatchRepositionAssignmentComponent.class)
        .addMockedMethod("shouldEvictItvToPbOnly")
        .addMockedMethod("getControlFinder")
        .addMockedMethod("getProcessName")
        .addMockedMethod("getNumberOfThreads")
        .addMockedMethod("getUserContext")
        .addMockedMethod("hasRailPow")
        .addMockedMethod("hasQcPow")
        .addMockedMethod("getControlDispatcher")
        .createMock();

    // true forces PB-only eviction; together with the PB stub the DI is expected at PB.1 rather
    // than any TZ.
    EasyMock.expect(component.shouldEvictItvToPbOnly(EasyMock.anyObject())).andReturn(true).anyTimes();
    //mock the control finder
    EasyMock.expect(component.getControlFinder()).andReturn(getControlFinder()).anyTimes();
    EasyMock.expect(component.getProcessName()).andReturn(getTestName()).anyTimes();
    EasyMock.expect(component.getNumberOfThreads()).andReturn(1).anyTimes();
    EasyMock.expect(component.hasRailPow(EasyMock.anyObject())).andReturn(false).anyTimes();
    EasyMock.expect(component.hasQcPow(EasyMock.anyObject())).andReturn(false).anyTimes();
    EasyMock.expect(component.getUserContext()).andReturn(harness().getUserForYard()).anyTimes();
    EasyMock.expect(component.getControlDispatcher()).andReturn(new ControlDispatcherParkAtPbStub()).anyTimes();

    EasyMock.replay(component);

    session().openAndRun(() -> component.dispatchRepositionAssignments());

    assertDiDispatched(diGkey, PARKING_POSITION_PB);

    EasyMock.verify(component);
  }

  @Test
  public void testDispatchRepositionToLandsideTzDueToPoolSwitch() throws BizViolation {
    // Yard built for inter-block moves with synchronous transfer only; the AGV starts at T1 while
    // block T2 is configured for rail below.
    final WiModel wiModel = WiModelFactory.interBlockWiModelWithSynchronousTransferOnly();

    ICoordinate watersideTZLocation = wiModel.getYard().coordinate("T1", 1, 1, 1);
    // Range over block T2 with ROWHIGH association; allowing RailDisch and RailLoad there and
    // setting its stack status gives a rail-capable transfer zone away from the AGV's position.
    IBlockRange iBlockRange = new BasicBlockRange("T2", 1, 5, 1, 2, 1, 1, TZBlockAssociationEnum.ROWHIGH);
    wiModel.getYard().withMoveKindAllowed(iBlockRange, WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
    wiModel.getYard().withStackStatus(iBlockRange, 6, 'D');

    LogicalBlockModel logicalBlockModel = new LogicalBlockModel(wiModel.getYard()).withAll();
    // The AGV is put in the AGV_RAIL pool and a rail discharge move between A1 and A2 is added,
    // which sets up the pool switch named in the test.
    CheBuilder agv = wiModel.getCheModel().createAgv().withPool("AGV_RAIL").withLastKnownPosition(watersideTZLocation);

    wiModel.createRailDischargeMove()
        .withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1))
        .withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));
    harness().writeModels(wiModel, logicalBlockModel);
    // layoutYard runs in its own session after the models are written, so the layout reflects the
    // final block ranges before dispatch.
    session().openAndRun(() -> ControlTestUtils.layoutYard());

    final Long diGkey = createDiToEqpc(agv.getCheGkey());

    // Here shouldEvictItvToPbOnly, hasRailPow, hasQcPow and isItvInPb keep their real code, and
    // the control manager and dispatch data accessor are supplied from live beans.
    DispatchRepositionAssignmentComponent component = EasyMock.createMockBuilder(DispatchRepositionAssignmentComponent.class)
        .addMockedMethod("getControlFinder")
        .addMockedMethod("getControlManager")
        .addMockedMethod("getProcessName")
        .addMockedMethod("getNumberOfThreads")
        .addMockedMethod("getDataAccessor")
        .addMockedMethod("getUserContext")
        .addMockedMethod("getControlDispatcher")
        .createMock();
    //mock the control finder
    EasyMock.expect(component.getControlFinder()).andReturn(getControlFinder()).anyTimes();
    EasyMock.expect(component.getControlManager()).andReturn(getControlManager()).anyTimes();
    EasyMock.expect(component.getDataAccessor()).andReturn(getDataAccessor()).anyTimes();
    EasyMock.expect(component.getProcessName()).andReturn(getTestName()).anyTimes();
    EasyMock.expect(component.getNumberOfThreads()).andReturn(1).anyTimes();
    EasyMock.expect(component.getUserContext()).andReturn(harness().getUserForYard()).anyTimes();
    // The PB stub is still supplied, but a PB.1 result would fail the T2 prefix check below, so
    // the expected slot must come from the component's own transfer zone choice.
    EasyMock.expect(component.getControlDispatcher()).andReturn(new ControlDispatcherParkAtPbStub()).anyTimes();
    EasyMock.replay(component);

    session().openAndRun(() -> component.dispatchRepositionAssignments());

    session().openAndRun(() -> {
      DriveInstruction driveInstruction = getEntity(DriveInstruction.class, diGkey);
      // Only the block prefix is checked, since the exact stack inside T2 is picked by the real
      // code.
      Assert.assertTrue("DI should be to a landside TZ", driveInstruction.getDiPosition().getPosSlot().startsWith("T2"));
      WorkAssignment wa=driveInstruction.getDiWorkAssignment();
      Assert.assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
    });

    EasyMock.verify(component);
  }

  @Test
  public void testDispatchRepositionToLandsideTzDueToItvAtRackInRailTp() throws BizViolation {
    final WiModel wiModel = WiModelFactory.interBlockWiModelWithSynchronousTransferOnly();
    // In this scenario T1 itself becomes the rail-capable transfer zone, with the same move kinds
    // and stack status as T2 received above.
    IBlockRange iBlockRange2 = new BasicBlockRange("T1", 1, 5, 1, 2, 1, 1, TZBlockAssociationEnum.ROWHIGH);
    wiModel.getYard().withMoveKindAllowed(iBlockRange2, WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
    wiModel.getYard().withStackStatus(iBlockRange2, 6, 'D');

    LogicalBlockModel logicalBlockModel = new LogicalBlockModel(wiModel.getYard()).withAll();
    // The AGV gets no last known position here; it is set inside a session after layout, when the
    // yard bin model can be queried.
    CheBuilder agv = wiModel.getCheModel().createAgv().withPool("AGV_POOL");

    // A rail load move gives the AGV pool rail work in this yard.
    wiModel.createRailLoadMove();

    harness().writeModels(wiModel, logicalBlockModel);
    session().openAndRun(() -> ControlTestUtils.layoutYard());

    final Long diGkey = createDiToEqpc(agv.getCheGkey());

    DispatchRepositionAssignmentComponent component = EasyMock.createMockBuilder(DispatchRepositionAssignmentComponent.class)
        .addMockedMethod("getControlFinder")
        .addMockedMethod("getControlManager")
        .addMockedMethod("getProcessName")
        .addMockedMethod("getNumberOfThreads")
        .addMockedMethod("getDataAccessor")
        .addMockedMethod("getUserContext")
        .addMockedMethod("getControlDispatcher")
        .createMock();
    //mock the control finder
    EasyMock.expect(component.getControlFinder()).andReturn(getControlFinder()).anyTimes();
    EasyMock.expect(component.getControlManager()).andReturn(getControlManager()).anyTimes();
    EasyMock.expect(component.getDataAccessor()).andReturn(getDataAccessor()).anyTimes();
    EasyMock.expect(component.getProcessName()).andReturn(getTestName()).anyTimes();
    EasyMock.expect(component.getNumberOfThreads()).andReturn(1).anyTimes();
    EasyMock.expect(component.getUserContext()).andReturn(harness().getUserForYard()).anyTimes();
    EasyMock.expect(component.getControlDispatcher()).andReturn(new ControlDispatcherParkAtPbStub()).anyTimes();
    EasyMock.replay(component);

    session().openAndRun(() -> {
      // Finds a bin by internal slot string in the STOWAGE_CONTAINERS context and records it as
      // the AGV's last known yard position with a 20-foot basic length.
      YardBinModel binModel = YardBinModel.getContextYardBinModel();
      AbstractBin bin = binModel.findDescendantBinFromInternalSlotString("7001001", BinContext.findBinContext("STOWAGE_CONTAINERS"));
      Che itv = Che.hydrate(agv.getCheGkey());
      itv.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), bin, "", EquipBasicLengthEnum.BASIC20, null));
    });

    session().openAndRun(() -> component.dispatchRepositionAssignments());

    session().openAndRun(() -> {
      DriveInstruction driveInstruction = getEntity(DriveInstruction.class, diGkey);
      // A slot starting with T1, or with the same prefix as the bin the AGV was placed on, passes,
      // so either destination is accepted.
      Assert.assertTrue("DI should be to a landside TZ or Rail TZ", driveInstruction.getDiPosition().getPosSlot().startsWith("T1")
      ||driveInstruction.getDiPosition().getPosSlot().startsWith("7001"));
      WorkAssignment wa=driveInstruction.getDiWorkAssignment();
      Assert.assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
    });

    EasyMock.verify(component);
  }

  @Test
  public void testDispatchRepositionToWatersideTzDueToPoolSwitch() {
    // Crane inventory model with a dual trolley crane and several ASC blocks supplies the yard and
    // equipment for this scenario.
    final QuayCraneInventoryModelBuilder qcModel = QuayCraneInventoryModelBuilderFactory.withDualTrolleyAndMultipleAscBlocks();

    IBlockRange iBlockRange = new BasicBlockRange("T2", 1, 5, 1, 2, 1, 1, TZBlockAssociationEnum.ROWHIGH);
    // Only move kinds are set on T2 here; unlike the landside tests, no stack status is changed.
    YardModel yardModel = qcModel.getYardModel().withMoveKindAllowed(iBlockRange, WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
    LogicalBlockModel logicalBlockModel = new LogicalBlockModel(yardModel).withAll();
    // AGV in the AGV_RAIL pool, last seen at T2/1/1/1 inside the rail-enabled range.
    CheBuilder agv = qcModel.getCheModel().createAgv().withPool("AGV_RAIL").withLastKnownPosition(yardModel.coordinate("T2", 1, 1, 1));

    harness().writeModels(qcModel, logicalBlockModel);

    final Long diGkey = createDiToEqpc(agv.getCheGkey());

    // getDataAccessor is not listed for this mock, so the component resolves it through its own
    // real method.
    DispatchRepositionAssignmentComponent component = EasyMock.createMockBuilder(DispatchRepositionAssignmentComponent.class)
        .addMockedMethod("getControlFinder")
        .addMockedMethod("getControlManager")
        .addMockedMethod("getProcessName")
        .addMockedMethod("getNumberOfThreads")
        .addMockedMethod("getUserContext")
        .addMockedMethod("getControlDispatcher")
        .createMock();
    //mock the control finder
    EasyMock.expect(component.getControlFinder()).andReturn(getControlFinder()).anyTimes();
    EasyMock.expect(component.getControlManager()).andReturn(getControlManager()).anyTimes();
    EasyMock.expect(component.getProcessName()).andReturn(getTestName()).anyTimes();
    EasyMock.expect(component.getNumberOfThreads()).andReturn(1).anyTimes();
    EasyMock.expect(component.getUserContext()).andReturn(harness().getUserForYard()).anyTimes();
    EasyMock.expect(component.getControlDispatcher()).andReturn(new ControlDispatcherParkAtPbStub()).anyTimes();
    EasyMock.replay(component);

    session().openAndRun(() -> component.dispatchRepositionAssignments());

    // Expected slot is PB.1, so dispatch must end on the stub's parallel buffer lookup rather than
    // a TZ.
    assertDiDispatched(diGkey, PARKING_POSITION_PB);

    EasyMock.verify(component);
  }

  @Test
  public void testDispatchRepositionToPbFromExitBuffer(){
    // Each mock expects one call: isItvInPb must read the last known position once and ask it
    // isParallelBuffer once, and verify fails if either is skipped or repeated.
    Che itv = EasyMock.createMock(Che.class);
    LocPosition pos = EasyMock.createMock(LocPosition.class);
    EasyMock.expect(itv.getCheLastKnownLocPos()).andReturn(pos);
    EasyMock.expect(pos.isParallelBuffer()).andReturn(true);

    // No methods are listed, so every method of this mock runs real code; it only provides an
    // instance on which isItvInPb is called.
    DispatchRepositionAssignmentComponent component = EasyMock.createMockBuilder(DispatchRepositionAssignmentComponent.class)
        .createMock();

    EasyMock.replay(pos,itv,component);

    // A true answer from isParallelBuffer must make isItvInPb return true.
    session().openAndRun(()->Assert.assertTrue(component.isItvInPb(itv)));

    EasyMock.verify(pos,itv,component);
  }

  @Test
  public void testDispatchRepositionToPbFromEntryBuffer(){
    // Set up identically to the exit buffer case, as isItvInPb is observed here only through
    // isParallelBuffer.
    Che itv = EasyMock.createMock(Che.class);
    LocPosition pos = EasyMock.createMock(LocPosition.class);
    EasyMock.expect(itv.getCheLastKnownLocPos()).andReturn(pos);
    EasyMock.expect(pos.isParallelBuffer()).andReturn(true);

    DispatchRepositionAssignmentComponent component = EasyMock.createMockBuilder(DispatchRepositionAssignmentComponent.class)
        .createMock();

    EasyMock.replay(pos,itv,component);

    session().openAndRun(()->Assert.assertTrue(component.isItvInPb(itv)));

    EasyMock.verify(pos,itv,component);
  }

  @Test
  public void testDispatchRepositionNoNearbyTzFound(){
    // Same yard, AGV, pool and DI setup as the nearby TZ test.
    final YardModel yardModel = YardModelFactory.smallAscBlock();
    final CheModel cheModel = new CheModel(yardModel);
    ICoordinate coordinate = yardModel.coordinate("T",1,1,1);
    yardModel.withStackStatus(coordinate,0,'X');
    LogicalBlockModel logicalBlockModel = new LogicalBlockModel(yardModel).addBlock(YardBlockPurposeEnum.EQPC);
    CheBuilder agv = cheModel.createAgv().withLastKnownPosition(coordinate).withPool(cheModel.createPool("AGV_POOL"));
    harness().writeModels(cheModel, logicalBlockModel);

    final Long diGkey = createDiToEqpc(agv.getCheGkey());

    DispatchRepositionAssignmentComponent component = EasyMock.createMockBuilder(DispatchRepositionAssignmentComponent.class)
        .addMockedMethod("shouldEvictItvToPbOnly")
        .addMockedMethod("getControlFinder")
        .addMockedMethod("getProcessName")
        .addMockedMethod("getNumberOfThreads")
        .addMockedMethod("getUserContext")
        .addMockedMethod("hasRailPow")
        .addMockedMethod("hasQcPow")
        .addMockedMethod("getControlDispatcher")
        .addMockedMethod("isItvInPb")
        .createMock();

    EasyMock.expect(component.shouldEvictItvToPbOnly(EasyMock.anyObject())).andReturn(false).anyTimes();
    //mock the control finder
    EasyMock.expect(component.getControlFinder()).andReturn(getControlFinder()).anyTimes();
    EasyMock.expect(component.getProcessName()).andReturn(getTestName()).anyTimes();
    EasyMock.expect(component.hasRailPow(EasyMock.anyObject())).andReturn(false).anyTimes();
    EasyMock.expect(component.hasQcPow(EasyMock.anyObject())).andReturn(false).anyTimes();
    EasyMock.expect(component.getNumberOfThreads()).andReturn(1).anyTimes();
    EasyMock.expect(component.getUserContext()).andReturn(harness().getUserForYard()).anyTimes();
    // The PB stub returns null from the nearby TZ lookup while PB-only eviction is off, so
    // reaching PB.1 shows the fallback from an empty TZ result to the parallel buffer.
    EasyMock.expect(component.getControlDispatcher()).andReturn(new ControlDispatcherParkAtPbStub()).anyTimes();
    //mock out the call to see if we're in a parallel buffer
    EasyMock.expect(component.isItvInPb(EasyMock.anyObject())).andReturn(false).anyTimes();

    EasyMock.replay(component);

    session().openAndRun(() -> component.dispatchRepositionAssignments());

    assertDiDispatched(diGkey, PARKING_POSITION_PB);

    EasyMock.verify(component);
  }

  /**
   * Reloads the DI by gkey in a fresh session, requires its slot to equal the given parking
   * position exactly, and requires its linked work assignment status to be UNKNOWN.
   */
  private void assertDiDispatched(@NotNull Long inDiGkey, @NotNull String inParkingPosition) {
    session().openAndRun(() -> {
      DriveInstruction driveInstruction = getEntity(DriveInstruction.class, inDiGkey);
      Assert.assertEquals(inParkingPosition, driveInstruction.getDiPosition().getPosSlot());
      WorkAssignment wa=driveInstruction.getDiWorkAssignment();
      Assert.assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
    });
  }

  /**
   * Creates reposition work for one AGV and returns the DI gkey so later sessions can reload it.
   * The work assignment is created as pending dispatch with purpose ITV_REPOSITION, and the DI is
   * found or created toward the EQPC block position as type REPOSITION before being linked to it.
   */
  private Long createDiToEqpc(@NotNull final Long inItvGkey) {
    return session().openAndGet(() -> {
      Che itv = Che.hydrate(inItvGkey);
      IWorkAssignmentManager waManager = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
      WorkAssignment repositionWa = waManager.createPendingDispatchWorkAssignment(itv, WaMovePurposeEnum.ITV_REPOSITION);
      DriveInstruction di = DriveInstruction.findOrCreateDriveInstructionToPosition(itv,
          ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC),
          DriveInstructionTypeEnum.REPOSITION);
      di.setDiWorkAssignment(repositionWa);
      return di.getDiGkey();
    });
  }

  /**
   * Dispatcher whose nearby-TZ lookup always returns TEST.1 in the thread's yard, whatever AGV or
   * location flag is passed; other behaviour is inherited from ControlDispatcherPea.
   */
  private static class ControlDispatcherParkAtTzStub extends ControlDispatcherPea {
    @Override
    public LocPosition findParkingLocationInNearbyTz(@NotNull final Che inItv, boolean inCheckAgvCurrentLocation) throws BizViolation {
      return LocPosition.createYardPosition(ContextHelper.getThreadYard(), PARKING_POSITION_TP, "A", EquipBasicLengthEnum.BASIC40, false);
    }
  }

  /**
   * Dispatcher with no nearby TZ, since that lookup returns null, but whose parallel buffer lookup
   * always offers PB.1, steering the component onto its buffer path.
   */
  private static class ControlDispatcherParkAtPbStub extends ControlDispatcherPea {
    @Override
    public LocPosition findParkingLocationInNearbyTz(@NotNull final Che inItv, boolean inCheckAgvCurrentLocation) throws BizViolation {
      return null;
    }

    @Override
    public LocPosition findParallelBufferParkingLocation(@NotNull final Che inItv, boolean inCheckAgvCurrentLocation) throws BizViolation {
      return LocPosition.createYardPosition(ContextHelper.getThreadYard(), PARKING_POSITION_PB, "A", EquipBasicLengthEnum.BASIC40, false);
    }
  }

  /**
   * Live beans returned through the mocked getters so the component still works with real
   * collaborators; the data accessor comes from the portal context, the finder and manager from
   * Roastery.
   */
  private IControlFinder getControlFinder() {
    return (IControlFinder) Roastery.getBean("controlFinder");
  }

  private ICheDispatchDataAccessor getDataAccessor() {
    return (ICheDispatchDataAccessor) PortalApplicationContext.getBean("cheDispatchDbDataAccessor");
  }

  private IControlManager getControlManager() {
    return (IControlManager)Roastery.getBean("controlManager");
  }
}
