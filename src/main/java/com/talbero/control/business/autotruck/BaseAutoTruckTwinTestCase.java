package com.talbero.control.business.autotruck;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.JobStepConfigurationFixture;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Common setup and assertion helpers for auto truck twin move test cases.
 */
public class BaseAutoTruckTwinTestCase extends BaseN4Test implements HtSchedulerMixin, HtWorkflowMixin, RtgMixin, QuayCraneMixin {

  protected CheBuilder _agv;

  protected static final String FWD_SLOT = "010101";
  protected static final String AFT_SLOT = "030101";
  protected static final String RTG_BLOCK_BB = "BB";
  protected static final String RTG_BLOCK_A1 = "A1";
  protected static final String RTG_BLOCK_A2 = "A2";

  @Override
  protected Collection<TestFixture> getFixtures() {
    return ImmutableList.of(CheFixture.INSTANCE,
                            CraneInventoryFixture.INSTANCE,
                            JobStepConfigurationFixture.INSTANCE,
                            WorkInstructionFixture.INSTANCE);
  }


  // MOVE MODELS WITH DEFAULT DOOR DIRECTIONS

  /**
   * Creates inbound (vessel discharge) auto truck twin moves to two different blocks of lane A,
   * each block covered by its own crane.
   *
   * @return an RTG model builder with move 1 and move 2 set up as twins
   */
  protected RtgModelBuilder setupTwinMovesToDifferentBlocks() {
    // Inbound twins go to blocks A1 and A2. Outbound twins come from them.
    return setupRtgTwinMovesToOrFromDiffBlocks(true);
  }

  protected RtgModelBuilder setupTwinMovesFromDifferentBlocks() {
    return setupRtgTwinMovesToOrFromDiffBlocks(false);
  }

  protected RtgModelBuilder setupTwinMovesFromDifferentRows() {
    // These defaults are current SOUTH and SOUTH, planned AFT and AFT, and ascending traffic.
    return setupRtgTwinMovesToOrFromSameBlock(false, false, DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);
  }

  protected RtgModelBuilder setupTwinMovesToDifferentRows() {
    return setupRtgTwinMovesToOrFromSameBlock(false, true,  DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);
  }

  protected RtgModelBuilder setupTwinMovesFromSameRow() {
    return setupRtgTwinMovesToOrFromSameBlock(true, false, DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH,  DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);
  }

  protected RtgModelBuilder setupTwinMovesToSameRow() {
    return setupRtgTwinMovesToOrFromSameBlock(true, true,  DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH,  DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING);
  }


  // MOVE MODELS WITH GIVEN DOOR DIRECTIONS

  protected RtgModelBuilder setupTwinMovesFromDifferentRows(
          @NotNull DoorDirectionEnum inCurDirOfFirstTwin, @NotNull DoorDirectionEnum inCurDirOfSecondTwin,
          @NotNull DoorDirectionEnum inPlannedDirOfFirstTwin, @NotNull DoorDirectionEnum inPlannedDirOfSecondTwin,
          @Nullable TrafficDirectionEnum inTrafficDirection) {
    // Only this overload lets the caller choose traffic direction, and null is passed through. The
    // others always use ASCENDING.
    return setupRtgTwinMovesToOrFromSameBlock(false,
                                              false,
                                              inCurDirOfFirstTwin,
                                              inCurDirOfSecondTwin,
                                              inPlannedDirOfFirstTwin,
                                              inPlannedDirOfSecondTwin,
                                              inTrafficDirection);
  }

  protected RtgModelBuilder setupTwinMovesToDifferentRows(
          @NotNull DoorDirectionEnum inCurDirOfFirstTwin, @NotNull DoorDirectionEnum inCurDirOfSecondTwin,
          @NotNull DoorDirectionEnum inPlannedDirOfFirstTwin, @NotNull DoorDirectionEnum inPlannedDirOfSecondTwin) {
    return setupRtgTwinMovesToOrFromSameBlock(false,
                                              true,
                                              inCurDirOfFirstTwin,
                                              inCurDirOfSecondTwin,
                                              inPlannedDirOfFirstTwin,
                                              inPlannedDirOfSecondTwin,
                                              TrafficDirectionEnum.ASCENDING);
  }

  protected RtgModelBuilder setupTwinMovesToSameRow(@NotNull DoorDirectionEnum inCurDirOfFirstTwin,
                                                    @NotNull DoorDirectionEnum inCurDirOfSecondTwin,
                                                    @NotNull DoorDirectionEnum inPlannedDirOfFirstTwin,
                                                    @NotNull DoorDirectionEnum inPlannedDirOfSecondTwin) {
    return setupRtgTwinMovesToOrFromSameBlock(true,
                                              true,
                                              inCurDirOfFirstTwin,
                                              inCurDirOfSecondTwin,
                                              inPlannedDirOfFirstTwin,
                                              inPlannedDirOfSecondTwin,
                                              TrafficDirectionEnum.ASCENDING);
  }

  protected RtgModelBuilder setupTwinMovesFromSameRow(@NotNull DoorDirectionEnum inCurDirOfFirstTwin,
                                                      @NotNull DoorDirectionEnum inCurDirOfSecondTwin,
                                                      @NotNull DoorDirectionEnum inPlannedDirOfFirstTwin,
                                                      @NotNull DoorDirectionEnum inPlannedDirOfSecondTwin) {
    return setupRtgTwinMovesToOrFromSameBlock(true,
                                              false,
                                              inCurDirOfFirstTwin,
                                              inCurDirOfSecondTwin,
                                              inPlannedDirOfFirstTwin,
                                              inPlannedDirOfSecondTwin,
                                              TrafficDirectionEnum.ASCENDING);
  }


  // HELPER METHODS TO SET UP TWINS

  /**
   * Set up inbound or outbound twins in block BB of lane B, in the same or in different rows.
   * The first twin is a 20 foot move; the second is created as a twin carried with the previous move.
   * Door directions are only applied to outbound moves.
   *
   * @param inIsSameRow means set up the second twin move to the same row or to a different row
   * @param inIsInbound: means set up vessel discharge twins, otherwise vessel load twins
   * @param inCurDirOfFirstTwin: current door direction of twinMove1
   * @param inCurDirOfSecondTwin: current door direction of twinMove2
   * @param inPlannedDirOfFirstTwin: planned door direction of twinMove1
   * @param inPlannedDirOfSecondTwin: planned door direction of twinMove2
   * @param inTrafficDirection: traffic direction to set on the yard
   * @return an RTG Model Builder with twin moves set up to the same/diff rows and all the appropriate params
   */
  private RtgModelBuilder setupRtgTwinMovesToOrFromSameBlock(
          boolean inIsSameRow, boolean inIsInbound, @NotNull DoorDirectionEnum inCurDirOfFirstTwin,
          @NotNull DoorDirectionEnum inCurDirOfSecondTwin, @NotNull DoorDirectionEnum inPlannedDirOfFirstTwin,
          @NotNull DoorDirectionEnum inPlannedDirOfSecondTwin, @Nullable TrafficDirectionEnum inTrafficDirection) {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneB();
    // One crane covers all of block BB and starts at its first stack.
    builder.createCrane().coveringEntireBlock(RTG_BLOCK_BB).withLastKnownPosition(builder.stack(RTG_BLOCK_BB, 1, 1));

    // A unique bin code keeps this yard apart from yards written by other tests.
    builder.yard().useUniqueBinCodeForThisTest().withBlock40sExtendAscending(true);

    builder.createBerth();
    // The two coordinates differ only in the first index after the block. Same-row twins both use
    // coordinate1, and different-row twins put move 2 at coordinate2.
    ICoordinate coordinate1 = builder.coordinate(RTG_BLOCK_BB, 1, 1, 1);
    ICoordinate coordinate2 = builder.coordinate(RTG_BLOCK_BB, 2, 1, 1);

    if (inIsInbound) {
      builder.createInboundMove().withLength20()
              .withMoveKind(WiMoveKindEnum.VeslDisch)
              .useAutoTruck(true)
              .inQcPow1()
              .withEmt(new Date())
              .to(coordinate1);

      // Move 2 twins with move 1 and goes to the same row or to the next row
      RtgModelBuilder.RtgMoveBuilder move2 = builder.createTwinCarryWithPrevious()
                                                  .inQcPow1()
                                                  .withEmt(new Date())
                                                  .useAutoTruck(true);
      if (inIsSameRow) {
        move2.to(coordinate1);
      }
      else {
        move2.to(coordinate2);
      }
    }
    else { // is Outbound Moves
      // Door directions are set only on outbound twins. Inbound twins carry none.
      builder.createOutboundMove().withLength20()
              .withMoveKind(WiMoveKindEnum.VeslLoad)
              .useAutoTruck(true)
              .inQcPow1()
              .withEmt(new Date())
              .from(coordinate1)
              .withCurrentDoorDirection(inCurDirOfFirstTwin)
              .withPlannedDoorDirection(inPlannedDirOfFirstTwin);

      // Move kind and length are given only to move 1. Move 2 is built as a twin carried with it.
      RtgModelBuilder.RtgMoveBuilder move2 = builder.createTwinCarryWithPrevious()
                                                  .inQcPow1()
                                                  .withEmt(new Date())
                                                  .useAutoTruck(true)
                                                  .withCurrentDoorDirection(inCurDirOfSecondTwin)
                                                  .withPlannedDoorDirection(inPlannedDirOfSecondTwin);
      if (inIsSameRow) {
        move2.from(coordinate1);
      }
      else {
        move2.from(coordinate2);
      }
    }

    harness().writeModel(builder);
    // Traffic direction is applied after the model is written. The diff-blocks setup sets none.
    setTrafficDirection(builder, inTrafficDirection);
    // Both twin setups apply the same Trk parameter values, "1" and "2".
    updateTrkEcParameters("1","2");

    return builder;
  }

  private RtgModelBuilder setupRtgTwinMovesToOrFromDiffBlocks(boolean inIsInbound) {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.yard().useUniqueBinCodeForThisTest().withBlock40sExtendAscending(true);

    builder.createBerth();
    ICoordinate coordinate1 = builder.coordinate(RTG_BLOCK_A1, 1, 2, 1);
    ICoordinate coordinate2 = builder.coordinate(RTG_BLOCK_A2, 1, 2, 1);

    // Each block has its own crane, placed at the coordinate of the move in that block.
    builder.createCrane().coveringEntireBlock(RTG_BLOCK_A1).withLastKnownPosition(coordinate1);
    builder.createCrane().coveringEntireBlock(RTG_BLOCK_A2).withLastKnownPosition(coordinate2);

    if (inIsInbound) {
      builder.createInboundMove().withLength20().inQcPow1().withEmt(new Date()).useAutoTruck(true)
              .withMoveKind(WiMoveKindEnum.VeslDisch).to(coordinate1);

      // Move 2 goes to the other block
      builder.createTwinCarryWithPrevious().inQcPow1().withEmt(new Date()).to(coordinate2).useAutoTruck(true);

    }
    else {
      // In the diff-blocks setup both outbound twins have current door SOUTH and no planned door
      // direction.
      builder.createOutboundMove().withLength20().inQcPow1().withEmt(new Date())
              .withCurrentDoorDirection(DoorDirectionEnum.SOUTH).useAutoTruck(true)
              .withMoveKind(WiMoveKindEnum.VeslLoad).from(coordinate1);

      // Move 2 comes from the other block, with the same door direction as move 1
      builder.createTwinCarryWithPrevious().from(coordinate2).inQcPow1().withEmt(new Date())
              .withCurrentDoorDirection(DoorDirectionEnum.SOUTH).useAutoTruck(true);
    }

    harness().writeModel(builder);
    updateTrkEcParameters("1","2");

    return builder;
  }

  /**
   * Sets up a single outbound auto truck yard move from block A1 of lane A.
   *
   * @param inIs20: is true for a 20 foot move and false for a 40 foot move
   * @return the single-move model builder.
   */
  protected RtgModelBuilder setupSingleRtgOutboundMove(boolean inIs20) {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.yard().useUniqueBinCodeForThisTest().withBlock40sExtendAscending(true);

    builder.createBerth();

    // A single crane covers the whole lane, so every block in it is reachable.
    builder.createCrane().coveringEntireLane();

    RtgModelBuilder.RtgMoveBuilder move =  builder.createOutboundMove()
            .withMoveKind(WiMoveKindEnum.YardMove)
            .useAutoTruck(true)
            .withEmt(new Date())
            .from(builder.coordinate(RTG_BLOCK_A1, 1, 1, 1));
    // True gives a 20 foot move, false a 40 foot move. Nothing else is set on the length.
    if (inIs20) {
      move.withLength20();
    } else {
      move.withLength40();
    }

    harness().writeModel(builder);
    return builder;
  }

  /**
   * Creates a PENDING_DISPATCH ITV WA with the given move purpose for the given WI.
   *
   * @param inCheGkey the ITV CHE GKEY
   * @param inWiGkey the tested WI GKEY
   * @param inMovePurpose ITV DELIVER or RECEIVE
   * @return GKEY of the WA created
   */
  protected Long createPendingDispatchWa(@NotNull final Serializable inCheGkey, @NotNull final Long inWiGkey,
                                         @NotNull final WaMovePurposeEnum inMovePurpose) {
    // Passing null as the second WI gives a SINGLE job with one linked WI.
    return createPendingDispatchWa(inCheGkey, inWiGkey, null, inMovePurpose);
  }


  /**
   * Creates a PENDING_DISPATCH ITV WA with the given move purpose for the given WIs,
   * together with a job step projection for a single or a twin job.
   *
   * @param inCheGkey the ITV CHE GKEY
   * @param inWiGkey1 the tested WI GKEY
   * @param inWiGkey2 the tested WI GKEY2 for twin moves
   * @param inWaMovePurpose ITV DELIVER or RECEIVE
   * @return GKEY of the WA created
   */
  protected Long createPendingDispatchWa(@NotNull final Serializable inCheGkey, @NotNull final Long inWiGkey1,
                                         @Nullable final Long inWiGkey2, @NotNull final WaMovePurposeEnum inWaMovePurpose) {
    return session().openAndGet(() ->
            {
              final Che autoTruck = Che.getChe(inCheGkey);
              final WorkAssignment wa = ControlTestUtils.getWaManager().createPendingDispatchWorkAssignment(autoTruck, inWaMovePurpose);
              // The job type is AGV_ROW_RECEIVE for every move purpose, ITV_DELIVER included.
              wa.updateJobType(CheInstructionTypeEnum.AGV_ROW_RECEIVE);

              // A second WI gkey makes this a TWIN_BOTH job projection. Without one the job is
              // SINGLE.
              final JobExecutionOrderEnum jobExecutionOrder = (inWiGkey2 != null)? JobExecutionOrderEnum.TWIN_BOTH: JobExecutionOrderEnum.SINGLE;
              // The two times sit 20 minutes and 20 seconds before now. With now at 10:00:00 they
              // are 09:40:00 and 09:59:40.
              JobStepProjection.createJobStepProjection(wa, CheJobStepStateEnum.IDLE, jobExecutionOrder,
                      DateUtils.addMinutes(ArgoUtils.timeNow(), -20), DateUtils.addSeconds(ArgoUtils.timeNow(), -20));

              // Link the WI to the ITV and its WA
              final WorkInstruction wi1 = WorkInstruction.hydrate(inWiGkey1);
              // A WI gkey that does not resolve fails the test here, before any linking is done.
              Assert.assertNotNull(wi1);
              // Each WI is linked both to the truck by its id and to the new WA, which is how the
              // finder behind assertItvWaWiCount sees it.
              wi1.setItvFromItvId(autoTruck.getCheId());
              wi1.updateWiItvWorkAssignment(wa);

              if(inWiGkey2 != null){
                final WorkInstruction wi2 = WorkInstruction.hydrate(inWiGkey2);
                Assert.assertNotNull(wi2);
                wi2.setItvFromItvId(autoTruck.getCheId());
                wi2.updateWiItvWorkAssignment(wa);
              }
              // The WA gkey is read inside the session, before the session ends.
              return wa.getWorkassignmentGkey();
            }
    );
  }

  /**
   * Given a PENDING_DISPATCH WA, dispatch it
   *
   * @param inWaGkey Gkey of the WA to be dispatched
   */
  protected void dispatchPendingWa(@NotNull final Long inWaGkey) {
    session().openAndRun(() ->
    {
      try {
        // The WA is loaded by gkey inside the session before it is dispatched.
        final WorkAssignment wa = (WorkAssignment) getEntity(WorkAssignment.class, inWaGkey);
        ControlTestUtils.getControlDispatcher().dispatchPendingWorkAssignment(wa);
      } catch (BizViolation inBv) {
        // A BizViolation becomes a test failure carrying its message, so callers need not declare
        // it.
        Assert.fail(inBv.getMessage());
      }
    });

  }

  protected Long getWiIntendedChe(@NotNull final Long inWiGkey) {
    return  session().openAndGet(() ->
    {
      final WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey);
      // This returns the gkey of the WI's intended CHE as read in this session.
      return wi.getWiIntendedChe().getCheGkey();
    });
  }

  /**
   * Test data models setup
   */
  protected void setupTwinTestDataModel(@NotNull QuayCraneInventoryModelBuilder inModelBuilder) {
    setUpTestDataModel(inModelBuilder);
    session().openAndRun(() -> {
      // The definite move flag is set in a separate session after the models have been written by
      // setUpTestDataModel.
      final WorkInstruction wi1 = WorkInstruction.hydrate(inModelBuilder.move(0).getWiGkey());
      final WorkInstruction wi2 = WorkInstruction.hydrate(inModelBuilder.move(1).getWiGkey());
      wi1.updateIsDefiniteMove(true);
      wi2.updateIsDefiniteMove(true);
    });
  }

  protected void setupSingleTestDataModel(@NotNull QuayCraneInventoryModelBuilder inModelBuilder) {
    setUpTestDataModel(inModelBuilder);
    session().openAndRun(() -> {
      final WorkInstruction wi1 = WorkInstruction.hydrate(inModelBuilder.move(0).getWiGkey());
      wi1.updateIsDefiniteMove(true);
    });
  }

  protected void setUpTestDataModel(@NotNull QuayCraneInventoryModelBuilder inModelBuilder) {
    // Workflows are disabled before the model is written, so the tests drive each WA step by hand
    // through the helpers below.
    AutomationTestUtils.disableWorkFlows();
    // This is the only place _agv is assigned. The dispatch helpers further down read it, so
    // setUpTestDataModel must run first or they fail on a null builder.
    _agv = inModelBuilder.getCheModel().createAutoTruck().withPool("AGV_POOL");
    CheBuilder rtgModel = inModelBuilder.getCheModel().createAutoRtg().withPool("RTG");
    // A single RTG pool crane is given every block of the model.
    inModelBuilder.getAllBlocks().forEach(br -> {
      rtgModel.coveringBlock(br.getBlockName());
    });
    // Set the stack status on the transfer zone blocks
    final YardModel yardModel = inModelBuilder.getYardModel();
    // Stack status is set only on transfer zone blocks. All other blocks keep the model's default.
    inModelBuilder.getAllBlocks().stream().filter(IBlockRange::isTransferZone).forEach(blk -> yardModel.withStackStatus(yardModel.block(blk.getBlockName()), 6, 'D'));
    harness().writeModels(inModelBuilder, getDefaultConfigModel());

    // The yard is laid out only after the models are written, and traffic is then set to ascending
    // on every block.
    layoutYard();
    setTrafficDirection(inModelBuilder.getYardModel(), inModelBuilder.getAllBlocks(), TrafficDirectionEnum.ASCENDING);
    updateTrkEcParameters("1","2");

    // The Ascdrt parameter is set to "0" after the Trk parameters.
    updateAscdrtEcParameter("0");
  }


  /**
   * Door direction feasibility verification
   */
  protected void assertInfeasibleTwinsDoorDirections(@NotNull RtgModelBuilder inModelBuilder) {
    assertDoorDirectionFeasibility(inModelBuilder, false);
  }

  protected void assertFeasibleTwinsDoorDirections(@NotNull RtgModelBuilder inModelBuilder) {
    assertDoorDirectionFeasibility(inModelBuilder, true);
  }

  private void assertDoorDirectionFeasibility(@NotNull RtgModelBuilder inModelBuilder, boolean inIsFeasible) {
    session().openAndRun(() -> {
      final AutoTruckTwinFeasibilityComponent twinFeasibilityCheck =
              getAutoTruckTwinFeasibilityComponent(inModelBuilder);
      // Feasibility is judged only on the twins' door directions.
      Assert.assertEquals("Expected door directions feasibility to be ", inIsFeasible,
              twinFeasibilityCheck.doTwinsHaveFeasibleDoorDirections());
    });
  }


  /**
   * Twin Dispatch Order Calculation
   */
  @NotNull
  private static AutoTruckTwinDispatchOrderComponent getAutoTruckTwinDispatchOrderComponent(RtgModelBuilder inRtgModelBuilder) {
    // Both moves must already have carry WI gkeys. The component is built with a null truck.
    final IRtgMove move1 = inRtgModelBuilder.move(0);
    final IRtgMove move2 = inRtgModelBuilder.move(1);
    Assert.assertNotNull(move1.getCarryWiGkey());
    Assert.assertNotNull(move2.getCarryWiGkey());
    return new AutoTruckTwinDispatchOrderComponent(move1.getCarryWiGkey(), move2.getCarryWiGkey(), null);
  }

  @NotNull
  private static AutoTruckTwinFeasibilityComponent getAutoTruckTwinFeasibilityComponent
          (RtgModelBuilder inRtgModelBuilder) {
    final IRtgMove move1 = inRtgModelBuilder.move(0);
    final IRtgMove move2 = inRtgModelBuilder.move(1);
    // Both carry WI gkeys must exist before the feasibility component can be built.
    Assert.assertNotNull(move1.getCarryWiGkey());
    Assert.assertNotNull(move2.getCarryWiGkey());
    return new AutoTruckTwinFeasibilityComponent(move1.getCarryWiGkey(), move2.getCarryWiGkey());
  }

  protected void assertSingleItvWaNeeded(@NotNull RtgModelBuilder inModelBuilder) {
    // The moves are read outside the session. Only their gkeys are used inside it.
    final IRtgMove move1 = inModelBuilder.move(0);
    final IRtgMove move2 = inModelBuilder.move(1);
    session().openAndRun(() -> {
      final AutoTruckTwinFeasibilityComponent twinFeasibilityCheck =
              new AutoTruckTwinFeasibilityComponent(move1.getCarryWiGkey(), move2.getCarryWiGkey());
      // False means both twins are collected or delivered in a single ITV WA.
      Assert.assertFalse("Twins should be collected/delivered in single ITV Wa",
              twinFeasibilityCheck.shouldExecuteTwinsSeparately());
    });
  }

  protected void assertTwoItvWaNeeded(@NotNull RtgModelBuilder inModelBuilder) {
    final IRtgMove move1 = inModelBuilder.move(0);
    final IRtgMove move2 = inModelBuilder.move(1);
    session().openAndRun(() -> {
      final AutoTruckTwinFeasibilityComponent twinFeasibilityCheck =
              new AutoTruckTwinFeasibilityComponent(move1.getCarryWiGkey(), move2.getCarryWiGkey());
      // True means each twin needs its own ITV WA.
      Assert.assertTrue("Twins should be collected/delivered in two ITV Wa",
              twinFeasibilityCheck.shouldExecuteTwinsSeparately());
    });
  }


  protected void assertPositionSlotOnCarriage(@NotNull Long inWiGKey, @NotNull String inSlot) {
    session().openAndRun(() -> {
      Assert.assertNotNull(inWiGKey);
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
      Assert.assertNotNull(wi);
      final Che autoTruck = wi.getWiItv();
      final AutoTruckTwinDispatchOrderComponent twinFeasibilityCheck =
              new AutoTruckTwinDispatchOrderComponent(wi, autoTruck);

      // The position is compared through Integer.toString, so inSlot must be given without leading
      // zeros to match.
      Integer posOnTruck = twinFeasibilityCheck.calculatePosOnTruckForOutboundMoves();
      Assert.assertNotNull(posOnTruck);
      Assert.assertEquals("The slot on carriage should be ", inSlot, posOnTruck.toString());
    });
  }

  protected void assertNextWiToDispatch(
          @NotNull final IRtgMove inMove1, @NotNull final IRtgMove inMove2, @NotNull final Long inExpWiGKey) {
    session().openAndRun(() -> {
      // The truck is always taken from move 1's WI. Move 2's ITV is not read.
      final WorkInstruction wi = WorkInstruction.hydrate(inMove1.getCarryWiGkey());
      final Che autoTruck = wi.getWiItv();
      final AutoTruckTwinDispatchOrderComponent twinFeasibilityCheck =
              new AutoTruckTwinDispatchOrderComponent(inMove1.getCarryWiGkey(), inMove2.getCarryWiGkey(), autoTruck);

      // The expected WI is hydrated in the same session as the result, so the equality check
      // compares entities from one session.
      final WorkInstruction nextWi = WorkInstruction.hydrate(inExpWiGKey);
      Assert.assertEquals("Expected the truck to dispatch to " + nextWi.describeWi(), nextWi,
              twinFeasibilityCheck.getNextWiToDispatch());
    });
  }

  protected void assertNextWiToDispatch(@NotNull RtgModelBuilder inModelBuilder, @NotNull IRtgMove inMove) {
    assertNextWiToDispatch(inModelBuilder.move(0), inModelBuilder.move(1), inMove.getCarryWiGkey());
  }


  /**
   * Swap the planned to positions of two WIs
   *
   * @param inWiGKey1 the WI Gkey of one of two WIs in the twins
   * @param inWiGKey2 the WI Gkey of one of two WIs in the twins
   */
  protected void swapWiToPosition(@NotNull final Long inWiGKey1, @NotNull final Long inWiGKey2) {

    session().openAndRun(() -> {
      final WorkInstruction wi1 = WorkInstruction.hydrate(inWiGKey1);
      final WorkInstruction wi2 = WorkInstruction.hydrate(inWiGKey2);

      // Swap the to positions of both wis
      final LocPosition pos1 = wi1.getWiToPosition();
      final LocPosition pos2 = wi2.getWiToPosition();
      wi1.updatePosition(pos2);
      wi2.updatePosition(pos1);
    });

  }

  protected void swapWiFromPosition(@NotNull final Long inWiGKey1, @NotNull final Long inWiGKey2) {
    session().openAndRun(() -> {
      final WorkInstruction wi1 = WorkInstruction.hydrate(inWiGKey1);
      final WorkInstruction wi2 = WorkInstruction.hydrate(inWiGKey2);

      // Swap the from positions of both wis through the last known positions of their UFVs
      final LocPosition pos1 = wi1.getWiFromPosition();
      final LocPosition pos2 = wi2.getWiFromPosition();
      wi1.getWiUfv().updateLastKnownPosition(pos2, null);
      wi2.getWiUfv().updateLastKnownPosition(pos1, null);
    });

  }

  /**
   * Plan WI 2 to the to position of WI 1
   * @param inWiGKey1 the WI whose to position is used
   * @param inWiGKey2 the WI that is planned to that position
   */
  protected void planBothWisToSamePosition(@NotNull final Long inWiGKey1, @NotNull final Long inWiGKey2) {
    session().openAndRun(() -> {
      final WorkInstruction wi1 = WorkInstruction.hydrate(inWiGKey1);
      final WorkInstruction wi2 = WorkInstruction.hydrate(inWiGKey2);
      final LocPosition pos1 = wi1.getWiToPosition();
      // Only wi2 changes here. Both WIs then share wi1's to position.
      wi2.updatePosition(pos1);
    });
  }

  /**
   * * Compare to plan position on both WIs to Slots specified
   * @param inWiGKey1 gkey of the first wi
   * @param inWiGKey2 gkey of the second wi
   * @param inSlot1 the expected planned slot that is to be set on the first wi
   * @param inSlot2 the expected planned slot that is to be set on the second wi
   */
  protected void assertWiPosition(@NotNull final Long inWiGKey1, @NotNull final Long inWiGKey2,
                                  @NotNull String inSlot1, @NotNull String inSlot2) {
    session().openAndRun(() -> {
      final WorkInstruction wi1 = WorkInstruction.hydrate(inWiGKey1);
      final WorkInstruction wi2 = WorkInstruction.hydrate(inWiGKey2);
      Assert.assertNotNull(wi1);
      Assert.assertNotNull(wi2);
      final LocPosition pos1 = wi1.getWiToPosition();
      final LocPosition pos2 = wi2.getWiToPosition();

      // Only the slot of each to position is checked. Block and row are ignored.
      Assert.assertEquals("Wi1 is planned to wrong position", inSlot1, pos1.getPosSlot());
      Assert.assertEquals("Wi2 is planned to wrong position", inSlot2, pos2.getPosSlot());
    });
  }

  protected void updateUfvSlotOnCarriage(@NotNull Long inUfvGKey1, @NotNull Long inUfvGKey2, @Nullable String inSlot1,
                                       @Nullable String inSlot2) {
    // Each UFV is updated in its own session. A null slot is passed through as it is.
    updateUfvSlotOnCarriage(inUfvGKey1, inSlot1);
    updateUfvSlotOnCarriage(inUfvGKey2, inSlot2);
  }

  protected void updateUfvSlotOnCarriage(@NotNull Long inUfvGKey1, @Nullable String inSlot1) {
    session().openAndRun(() -> {
      final UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(inUfvGKey1);
      Assert.assertNotNull(ufv1);
      // The slot is written on the UFV's last known position, not on the WI position.
      ufv1.getUfvLastKnownPosition().updatePosSlotOnCarriage(inSlot1);
    });
  }

  protected void updateWiMoveStage(@NotNull Long inWiGKey, @NotNull WiMoveStageEnum inWiMoveStageEnum) {
    session().openAndRun(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
      Assert.assertNotNull(wi);
      // Only the move stage changes. Positions and the WA link stay as they are.
      wi.updateWiMoveStage(inWiMoveStageEnum);
    });
  }

  protected Long dispatchPreviousWiToYc(@NotNull CheBuilder inYcBuilder, @NotNull final Long inItvWiGKey) {
    Assert.assertNotNull(inYcBuilder);
    Assert.assertNotNull(inYcBuilder.getCheGkey());

    return session().openAndGet(() -> {
      final Che asc = (Che) getEntity(Che.class, inYcBuilder.getCheGkey());
      final WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inItvWiGKey);
      final WorkInstruction transferWi = wi.getPreviousWorkInstruction();
      // The previous WI of the ITV WI is the one the crane's transfer out WA is made for.
      Assert.assertNotNull("Previous work instruction not found for " + wi.describeWi());
      // The WA is found or created for the previous WI of the ITV WI, with purpose TRANSFER_OUT,
      // on the crane of inYcBuilder.
      final WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(asc, transferWi, WaMovePurposeEnum.TRANSFER_OUT);
      return wa.getWorkassignmentGkey();
    });
  }

  /**
   * Completes the transfer out move previous to the ITV move
   * * creates or finds a TRANSFER_OUT wa for the yard crane of inYcBuilder
   * * links it to the previous WI of the ItvWi
   * * executes and completes the move
   * @param inYcBuilder the builder of the yard crane
   * @param inItvWiGKey the gkey of the ItvWi
   */
  protected void completePrevTransferOutMove(@NotNull CheBuilder inYcBuilder, @NotNull final Long inItvWiGKey) {
    Assert.assertNotNull(inYcBuilder);
    Assert.assertNotNull(inYcBuilder.getCheGkey());

    // The crane's TRANSFER_OUT WA must exist before the workflow can run it. The execution then
    // completes it as the yard user.
    final Long transferOutAscWaGkey = dispatchPreviousWiToYc(inYcBuilder, inItvWiGKey);
    // Complete the yard crane transfer out move
    WorkflowExecution ascTransferOutExe = WorkflowExecution.create(harness().getUserForYard(), transferOutAscWaGkey);
    ascTransferOutExe.complete();

  }

  /**
   * Verify that both twins have been bound to the single ITV job
   * @param inDeliverWaGKey the delivery WA Gkey (assumed to be the WA in which the move is planned)
   */
  protected void assertTwinsDispatchedWithOneItvWa(@NotNull final Long inDeliverWaGKey) {
    // Two WIs on one WA means both twins travel in one ITV job.
    assertItvWaWiCount(inDeliverWaGKey, 2);
  }

  protected void assertTwinsDispatchedSeparately(@NotNull final Long inDeliverWaGKey) {
    // One WI on the WA means each twin needs its own ITV job.
    assertItvWaWiCount(inDeliverWaGKey, 1);
  }

  protected void assertItvWaWiCount(@NotNull final Long inDeliverWaGKey, int inWiCount) {
    session().openAndRun(() -> {
      final WorkAssignment itvWa = WorkAssignment.hydrate(inDeliverWaGKey);
      Assert.assertNotNull(itvWa);

      final List<WorkInstruction> activeWis =
              ControlTestUtils.getControlFinder().findWorkInstructionsForWorkAssignment(itvWa);
      // The count covers the WIs the control finder returns for this WA.
      Assert.assertEquals(inWiCount, activeWis.size());
    });
  }

  /**
   * Verify that the laden ITV deliver WA has been dispatched
   * @param inDeliverWaGKey the delivery WA Gkey
   */
  protected void assertLadenItvDispatched(@NotNull final Long inDeliverWaGKey) {
    assertWaIsDispatched(inDeliverWaGKey, WaMovePurposeEnum.ITV_DELIVER);
  }

  protected void assertWaIsDispatched(@NotNull final Long inWaGKey, @NotNull final WaMovePurposeEnum inWaMovePurposeEnum) {
    session().openAndRun(() -> {
      Assert.assertNotNull(inWaGKey);
      final WorkAssignment itvWa = WorkAssignment.hydrate(inWaGKey);
      Assert.assertNotNull(itvWa);
      Assert.assertEquals(inWaMovePurposeEnum, itvWa.getWorkassignmentMovePurposeEnum());
      // A WA counts as dispatched here when its purpose matches and its status is UNKNOWN. No
      // other status is accepted.
      Assert.assertEquals(WaStatusEnum.UNKNOWN, itvWa.getWorkassignmentStatusEnum());
    });
  }

  protected void assertLadenItvDispatchedToWi(@NotNull final Long inWaGKey, @NotNull final Long inWiGKey) {
    // The WA must be a dispatched ITV_DELIVER and the WI must point at it.
    assertLadenItvDispatched(inWaGKey);
    assertWiLinkedToWa(inWaGKey, inWiGKey);
  }

  protected void assertWiLinkedToWa(@NotNull final Long inWaGKey, @NotNull final Long inWiGKey) {
    session().openAndRun(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
      Assert.assertNotNull(wi);
      final WorkAssignment itvWa = wi.getWiItvWorkAssignment();
      Assert.assertNotNull(itvWa);
      // The link is checked from the WI side by comparing the WA gkey.
      Assert.assertEquals(inWaGKey, itvWa.getWorkassignmentGkey());
    });
  }

  protected void assertWiFromTpPosition(@NotNull final Long inWiGKey1, @NotNull final Long inWiGKey2) {
    // By default both from positions must share one transfer zone slot.
    assertWiFromTpPosition(inWiGKey1, inWiGKey2, true);
  }

  protected void assertWiFromTpPosition(@NotNull final Long inWiGKey1, @NotNull final Long inWiGKey2,
                                        boolean inIsSameTp) {
    session().openAndRun(() -> {
      final WorkInstruction wi1 = WorkInstruction.hydrate(inWiGKey1);
      Assert.assertNotNull("Could not find wi with gkey:" + inWiGKey1, wi1);
      final WorkInstruction wi2 = WorkInstruction.hydrate(inWiGKey2);
      Assert.assertNotNull("Could not find wi2 with gkey:" + inWiGKey2, wi2);

      assertIsTpPosition(wi1.getWiFromPosition());
      assertIsTpPosition(wi2.getWiFromPosition());

      // With inIsSameTp true the two from slots must be equal. With it false they must differ,
      // where a null slot on both counts as equal.
      if (inIsSameTp) {
        Assert.assertEquals("Transfer wiFromPos should have same TP", wi1.getWiFromPosition().getPosSlot(),
                wi2.getWiFromPosition().getPosSlot());
      }
      else {
        Assert.assertFalse("Transfer wiFromPos should have different TP", Objects.equals(wi1.getWiFromPosition().getPosSlot(),
                wi2.getWiFromPosition().getPosSlot()));
      }
    });
  }

  protected void assertWiToTpPosSlot(@NotNull final Long inWiGKey1, @NotNull final Long inWiGKey2, boolean inSameRow) {
    session().openAndRun(() -> {
      final WorkInstruction wi1 = WorkInstruction.hydrate(inWiGKey1);
      Assert.assertNotNull("Could not find wi with gkey:" + inWiGKey1, wi1);
      final WorkInstruction wi2 = WorkInstruction.hydrate(inWiGKey2);
      Assert.assertNotNull("Could not find wi2 with gkey:" + inWiGKey2, wi2);

      assertIsTpPosition(wi1.getWiToPosition());
      assertIsTpPosition(wi2.getWiToPosition());

      // Only the slots are compared, so twins in one transfer zone but in different slots count as
      // different.
      final boolean areSameTp = wi1.getWiToPosition().getPosSlot().equals(wi2.getWiToPosition().getPosSlot());
      Assert.assertEquals("Transfer wiToPos TP comparison failed", inSameRow, areSameTp);
    });
  }

  protected void assertWiToTpPosSlot(@NotNull final Long inWiGKey) {
    session().openAndRun(() -> {
      final WorkInstruction wi1 = WorkInstruction.hydrate(inWiGKey);
      Assert.assertNotNull("Could not find wi with gkey:" + inWiGKey, wi1);

      assertIsTpPosition(wi1.getWiToPosition());

    });
  }


  protected void assertIsTpPosition(@NotNull final LocPosition inPos) {
    // A position passes only when it is in a transfer zone.
    Assert.assertTrue(inPos + " is not a transfer zone position", inPos.isTransferZone());
  }


  /**
   * Verify that the ITV receive WA has been dispatched
   * @param inReceiveWaGKey the receive WA Gkey (assumed to be the WA in which the move is planned)
   */
  protected void assertItvDispatched(@NotNull final Long inReceiveWaGKey) {
    assertWaIsDispatched(inReceiveWaGKey, WaMovePurposeEnum.ITV_RECEIVE);
  }

  protected void assertWiDispatchOrder(@NotNull final Long inWiGKey, @NotNull final Long inDispatchOrder) {
    session().openAndRun(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
      Assert.assertNotNull(wi);
      // The dispatch order is compared as a Long, so 1L and 2L must be passed, not ints.
      Assert.assertEquals("Wrong itvDispatch order for " + wi.describeWi(), inDispatchOrder, wi.getWiItvDispatchOrder());
    });
  }

  /**
   * Confirms the position on carriage of the WIs.
   * Use null to confirm when no positions expected
   *
   * @param inWiGkey1 the gkey of one of the twins
   * @param inWiGkey2 the gkey of one of the twins
   * @param inPosOnTruck1 the pos on truck to use to confirm twin1. Use null for no position
   * @param inPosOnTruck2 the pos on truck to use to confirm twin2. Use null for no position
   */
  protected void assertTwinWisPosOnTruck(@NotNull final Long inWiGkey1, @NotNull final Long inWiGkey2, @Nullable String inPosOnTruck1, @Nullable String inPosOnTruck2) {
    assertWiPosOnTruck(inWiGkey1, inPosOnTruck1);
    assertWiPosOnTruck(inWiGkey2, inPosOnTruck2);
  }

  protected void assertSingleWiPosOnTruck(@NotNull final Long inWiGkey, @Nullable String inPosOnTruck) {
    assertWiPosOnTruck(inWiGkey, inPosOnTruck);
  }

  protected void assertWiPosOnTruck(@NotNull final Long inWiGkey, @Nullable String inPosOnTruck) {
    session().openAndRun(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
      Assert.assertNotNull(wi);
      // A null inPosOnTruck asserts that the WI position has no slot on carriage, but the position
      // itself must still exist.
      Assert.assertNotNull(wi.getWiPosition());
      Assert.assertEquals(inPosOnTruck, wi.getWiPosition().getPosSlotOnCarriage());
    });
  }

  protected Long getPreviousWiGkey(@NotNull Long inWiGkey) {
    return session().openAndGet(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate((inWiGkey));
      Assert.assertNotNull(wi);
      final WorkInstruction prevWi = wi.getPreviousWorkInstruction();
      Assert.assertNotNull(prevWi);
      return prevWi.getWiGkey();
    });

  }

  protected void assertUfvLastKnownPosOnTruck(@NotNull final Long inWiGKey, @NotNull final String inSlotOnCarriage) {
    session().openAndRun(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
      Assert.assertNotNull(wi);

      final LocPosition ufvPos = wi.getWiUfv().getUfvLastKnownPosition();
      Assert.assertNotNull(ufvPos);
      // The check reads the slot on the UFV's last known position, not on the WI position.
      Assert.assertEquals("Incorrect pos slot on carriage", inSlotOnCarriage, ufvPos.getPosSlotOnCarriage());
    });

  }

  /**
   * Confirm UFV last known position on truck of WI
   * Use null to confirm when none is expected
   * @param inWiGKey the WI gkey
   * @param inSlotOnCarriage the expected slot on carriage. Use null for no expectation
   */
  protected void assertWiUfvSlotOnCarriage(@NotNull final Long inWiGKey, @Nullable final String inSlotOnCarriage)  {
    session().openAndRun(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
      // With no null checks here, a missing WI or UFV position fails with an exception rather than
      // an assertion message.
      Assert.assertEquals(inSlotOnCarriage, wi.getWiUfv().getUfvLastKnownPosition().getPosSlotOnCarriage());
    });
  }

  /**
   * Confirm the next WI of this WI has this position on truck
   * Use null to confirm when none is expected
   * @param inWiGKey the WI gkey
   * @param inSlotOnCarriage the slot used to confirm the position on truck. Use null for no expectation
   */

  protected void assertSlotOnCarriageForNextWi(@NotNull Long inWiGKey, @Nullable final String inSlotOnCarriage) {
    session().openAndRun(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate((inWiGKey));
      Assert.assertNotNull("Null WI found using wiGkey: " + inWiGKey, wi);

      // The next WI must exist. Its own position on truck is then checked.
      final WorkInstruction nextWi = wi.getNextWorkInstruction();
      Assert.assertNotNull("Null nextWI found for wi: " + wi, nextWi);

      assertWiPosOnTruck(nextWi.getWiGkey(), inSlotOnCarriage);
    });
  }

  protected void assertSlotOnCarriageForPrevWi(@NotNull final Long inWiGKey, @Nullable final String inSlotOnCarriage) {
    session().openAndRun(() -> {
      // The previous WI's gkey is resolved first and then hydrated again in this session before
      // its slot is checked.
      final Long rtgWiGkey1 = getPreviousWiGkey(inWiGKey);
      final WorkInstruction prevWi = WorkInstruction.hydrate(rtgWiGkey1);
      Assert.assertNotNull("Null WI found using wiGkey: " + rtgWiGkey1, prevWi);

      assertWiPosOnTruck(prevWi.getWiGkey(), inSlotOnCarriage);
    });
  }

  // MISC
  protected ConfigModel getDefaultConfigModel() {
    // These config values are written with the models in setUpTestDataModel.
    return new ConfigModel()
            .withConfig(ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, false)
            .withConfig(ArgoConfig.BENTO_PROCESSING_MECHANISM, "N4")
            ;
  }

  protected void updateVesselBerthSide(@Nullable final Long inWiGKey, @NotNull BerthSideTypeEnum inBerthSideTypeEnum) {
    // The berth side is changed through the vessel of the given WI.
    session().openAndRun(() ->  ControlTestUtils.updateVesselBerthSide(inWiGKey, inBerthSideTypeEnum));
  }

  protected void dispatchAndCompleteUnLadenTwinsSeparately(@NotNull final QuayCraneInventoryModelBuilder.QcMoveBuilder inMove1,
                                                           @NotNull final QuayCraneInventoryModelBuilder.QcMoveBuilder inMove2,
                                                           @NotNull CheBuilder inAscBuilder) throws BizViolation {

    // Dispatch orders 1 and 2 make move 1 the first WI the truck receives and move 2 the second.
    updateWiDispatchOrder(inMove1.getWiGkey(), 1L);
    updateWiDispatchOrder(inMove2.getWiGkey(), 2L);

    // Create ITV receive WA for the first move
    final Long itvReceiveWaGKey = createPendingDispatchWa(_agv.getCheGkey(), inMove1.getWiGkey(), WaMovePurposeEnum.ITV_RECEIVE);

    // Dispatch ITV
    dispatchItvReceive(inMove1.getWiGkey(), _agv.getCheGkey());
    assertItvDispatched(itvReceiveWaGKey);
    assertTwinsDispatchedSeparately(itvReceiveWaGKey);

    // Complete the transferout of the previous move to the cranes
    completePrevTransferOutMove(inAscBuilder, inMove1.getWiGkey());

    // Complete the ITV Move
    completeItvJob(itvReceiveWaGKey);

    // Dispatch ITV Move2
    final Long itvReceiveWaGKey2 = dispatchLadenItv(_agv.getCheGkey());
    assertItvDispatched(itvReceiveWaGKey2);
    assertTwinsDispatchedSeparately(itvReceiveWaGKey2);

    // Complete Move2 Cycle
    completePrevTransferOutMove(inAscBuilder, inMove2.getWiGkey());
    completeItvJob(itvReceiveWaGKey2);
  }

  protected void dispatchAndCompleteUnLadenTwins(@NotNull final QuayCraneInventoryModelBuilder.QcMoveBuilder inMove1,
                                                 @NotNull final QuayCraneInventoryModelBuilder.QcMoveBuilder inMove2,
                                                 @Nullable final Long inPowGkey,
                                                 @Nullable final Long inQcGkey) throws BizViolation {
    // Create ITV receive WA for the moves
    final Long itvReceiveWaGKey = createPendingDispatchWa(_agv.getCheGkey(), inMove1.getWiGkey(), inMove2.getWiGkey(), WaMovePurposeEnum.ITV_RECEIVE);

    // Dispatch ITV
    dispatchTwinItvReceive(inMove1.getWiGkey(), _agv.getCheGkey());
    assertItvDispatched(itvReceiveWaGKey);
    assertTwinsDispatchedWithOneItvWa(itvReceiveWaGKey);

    // Simulate a Discharge on the AGV
    if(WiMoveKindEnum.VeslDisch.equals(inMove1.getWiMoveKind())) {
      // The POW and QC gkeys are used only on this discharge path, so they may be null for load
      // moves.
      dischargeTwinsOnAgv(inPowGkey, inQcGkey, inMove1, inMove2, _agv.getCheName());
    }

    // Complete the move
    completeItvJob(itvReceiveWaGKey);
  }

  /**
   * A null order clears the dispatch order, which is what resetWiDispatchOrder relies on.
   */
  protected void updateWiDispatchOrder(@NotNull final Long inWiGkey, @Nullable final Long inItvOrder) {
    session().openAndRun(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
      Assert.assertNotNull(wi);
      wi.updateWiItvDispatchOrder(inItvOrder);
    });
  }

  protected void resetWiDispatchOrder(Long inWiGkey){
    updateWiDispatchOrder(inWiGkey, null);
  }

  protected void performManualLadenItvDispatchInSeparateWa(@NotNull final Long inWiGkey1, @NotNull final Long inWiGkey2) {
    // Perform Manual Laden ITV Assignment for 1st move
    // It should be assigned to a single WI
    Long deliverWaGkey1 = performManualLadenItvDispatch(_agv.getCheGkey());
    // The first manual dispatch must bind only inWiGkey1.
    assertTwinsDispatchedSeparately(deliverWaGkey1);
    assertWiLinkedToWa(deliverWaGkey1, inWiGkey1);
    // The first WA is completed before the second manual dispatch, so the next dispatch can pick
    // up the second WI. The second WA is left open.
    completeItvJob(deliverWaGkey1);

    // Perform Manual Laden ITV Assignment for the second
    // It should be assigned to a single WI
    Long deliveryWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());
    // The second manual dispatch must bind only inWiGkey2.
    assertTwinsDispatchedSeparately(deliveryWaGkey2);
    assertWiLinkedToWa(deliveryWaGkey2, inWiGkey2);
  }

  protected void performManualLadenItvDispatchInSingleWa(@NotNull final Long inWiGkey1, @NotNull final Long inWiGkey2) {
    // Perform Manual Laden ITV Assignment for both moves
    // Both WIs should be assigned to a single WA
    Long deliverWaGkey1 = performManualLadenItvDispatch(_agv.getCheGkey());
    // Both WIs must land on the first WA, which gives a count of 2.
    assertTwinsDispatchedWithOneItvWa(deliverWaGkey1);

    // Check that WIs are attached to the DELIVERY WA
    assertLadenItvDispatchedToWi(deliverWaGkey1, inWiGkey1);
    assertLadenItvDispatchedToWi(deliverWaGkey1, inWiGkey2);
  }
}
