/*
 * Checks how the straddle-carrier scheduler treats twinned 20-foot discharge moves from a
 * single-trolley quay-crane inventory model: scheduled together as a twin, left unscheduled, or
 * split into singles. Each test creates straddles and carry-ready discharge moves at the
 * backreach, twins a pair, writes the model, lays out the yard, then runs the scheduler for the
 * straddle's pool. Tests that expect no scheduling add a working, fully capable straddle from
 * createCapableStraddle and give it an already scheduled move before the run. Tests that expect a
 * split use the two-ASC builder, send the pair to different blocks and provide two straddles,
 * asserting that both moves and both straddles are scheduled.
 */
package com.talbero.control.portal.optimization.itvstraddle.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.harness.StraddleCarrierSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

public class HtSchedulerTwinStraddleDischargeMoveSaTestSuite extends BaseN4Test implements StraddleCarrierSchedulerMixin, HtWorkflowMixin {

  /**
   * The che and crane-inventory fixtures returned here are the ones the base test prepares for the
   * tests below.
   */
  @Override
  protected Collection<TestFixture> getFixtures() {
    return ImmutableList.of(
            CheFixture.INSTANCE,
            CraneInventoryFixture.INSTANCE
    );
  }

  @Test
  public void testTwinDischargeMove() throws BizViolation {

    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
    modelBuilder.getYardModel();

    final CheBuilder strad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");

    // The two moves are built identically, so the twin link set below is the only thing relating
    // them.
    QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach();
    QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach();

    // Twin the moves
    dischargeMove1.twinWith(dischargeMove2);

    harness().writeModels(modelBuilder);

    layoutYard();

    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

    runScScheduler(poolGkey);

    // Assert both moves were scheduled, and twinned
    assertMoveScheduled(dischargeMove1.getWiGkey());
    assertMoveScheduled(dischargeMove2.getWiGkey());
    // Each move being scheduled is not enough on its own; this also checks that the pair was
    // scheduled together as a twin.
    assertTwinMovesScheduled(dischargeMove1.getWiGkey(), dischargeMove2.getWiGkey());
  }

  @Test
  public void testTwinDischargeMoveNotScheduledDueToNonTwinCapableStraddle() throws BizViolation {

    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
    modelBuilder.getYardModel();

    // The only idle straddle cannot carry twins. The twin-capable one from createCapableStraddle
    // is set to WORKING and gets a scheduled move below, so the assertions expect neither twinned
    // move to be assigned.
    final CheBuilder strad = modelBuilder.getCheModel().createNonTwinCapableStraddle().withPool("GLOBAL_POOL");
    final CheBuilder busyStrad = createCapableStraddle(modelBuilder);

    // A discharge move that gets scheduled to the busy straddle before the scheduler runs
    QcMoveBuilder scheduledMove = modelBuilder.createDischargeMoveLength20();

    QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach();
    QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach();

    // Twin the moves
    dischargeMove1.twinWith(dischargeMove2);

    harness().writeModels(modelBuilder);

    layoutYard();

    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

    // This needs the written move's key and the pool key, so it must come after writeModels and
    // the pool lookup, and before the scheduler runs so that busyStrad is already occupied.
    createScheduledItvMove(scheduledMove.getWiGkey(), busyStrad.getCheGkey(), poolGkey);

    runScScheduler(poolGkey);

    // Assert both twinned moves were not scheduled
    assertMoveNotScheduled(dischargeMove1.getWiGkey());
    assertMoveNotScheduled(dischargeMove2.getWiGkey());
  }

  @Test
  public void testTwinDischargeMoveNotScheduledDueToWeight() throws BizViolation {

    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
    modelBuilder.getYardModel();

    // The twin pair weighs 35000 + 35000 = 70000 kg, 5000 kg over this straddle's 65000 kg limit.
    // The busy straddle's 75000 kg limit would fit the pair, which is why it is occupied before
    // the run.
    final CheBuilder strad = modelBuilder.getCheModel().createStraddle()
            .withPool("GLOBAL_POOL")
            .withCheMaxWeightCapabilityInKg(65000d);
    final CheBuilder busyStrad = createCapableStraddle(modelBuilder);

    // A discharge move that gets scheduled to the busy straddle before the scheduler runs
    QcMoveBuilder scheduledMove = modelBuilder.createDischargeMoveLength20();

    QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY)
            .withGrossContainerWeight(35000d)
            .moveToBackreach();
    QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY)
            .withGrossContainerWeight(35000d)
            .moveToBackreach();

    // Twin the moves
    dischargeMove1.twinWith(dischargeMove2);

    harness().writeModels(modelBuilder);

    layoutYard();

    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

    // The busy straddle is occupied before the run so that only the weight-limited straddle is
    // left to take the pair.
    createScheduledItvMove(scheduledMove.getWiGkey(), busyStrad.getCheGkey(), poolGkey);

    runScScheduler(poolGkey);

    // Assert both twinned moves were not scheduled
    assertMoveNotScheduled(dischargeMove1.getWiGkey());
    assertMoveNotScheduled(dischargeMove2.getWiGkey());
  }

  @Test
  public void testTwinDischargeMoveNotScheduledDueToTwinWgtDiff() throws BizViolation {

    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
    modelBuilder.getYardModel();

    // The twin weights differ by 30000 - 15000 = 15000 kg, above this straddle's 10000 kg
    // tolerance. The busy straddle's 20000 kg tolerance would accept the pair, so it is occupied
    // first.
    final CheBuilder strad = modelBuilder.getCheModel().createStraddle()
            .withPool("GLOBAL_POOL")
            .withCheTwinDiffWgtToleranceInKg(10000d);
    final CheBuilder busyStrad = createCapableStraddle(modelBuilder);

    // A discharge move that gets scheduled to the busy straddle before the scheduler runs
    QcMoveBuilder scheduledMove = modelBuilder.createDischargeMoveLength20();

    QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY)
            .withGrossContainerWeight(15000d)
            .moveToBackreach();
    QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY)
            .withGrossContainerWeight(30000d)
            .moveToBackreach();

    // Twin the moves
    dischargeMove1.twinWith(dischargeMove2);

    harness().writeModels(modelBuilder);

    layoutYard();

    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

    // The busy straddle is occupied before the run so that only the straddle with the tighter
    // tolerance is left to take the pair.
    createScheduledItvMove(scheduledMove.getWiGkey(), busyStrad.getCheGkey(), poolGkey);

    runScScheduler(poolGkey);

    // Assert both twinned moves were not scheduled
    assertMoveNotScheduled(dischargeMove1.getWiGkey());
    assertMoveNotScheduled(dischargeMove2.getWiGkey());
  }

  @Test
  public void testTwinDischargeMoveWithDifferentToPositionsScheduledAsSingles() throws BizViolation {

    // The two-ASC variant provides the separate A1 and A2 destinations used below.
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddlesAndTwoAscs();
    final YardModel yard = modelBuilder.getYardModel();

    final CheBuilder strad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");

    final CheBuilder strad2 = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");

    // The twinned moves go to different blocks, A1 and A2, and the test expects them to be
    // scheduled as singles, one on each straddle.
    QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach()
            .withDestinationYardPosition(yard.coordinate("A1", 1, 1, 1));
    QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach()
            .withDestinationYardPosition(yard.coordinate("A2", 1, 1, 1));

    // Twin the moves
    dischargeMove1.twinWith(dischargeMove2);

    harness().writeModels(modelBuilder);

    layoutYard();

    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

    runScScheduler(poolGkey);

    // Assert the strads were scheduled
    assertCheScheduled(strad.getCheGkey());
    assertCheScheduled(strad2.getCheGkey());

    // Assert both moves were scheduled
    assertMoveScheduled(dischargeMove1.getWiGkey());
    assertMoveScheduled(dischargeMove2.getWiGkey());
  }

  @Test
  public void testTwinDischargeMoveSplitWhenNoCheCanPerformMoveDueToNotBeingCapable() {

    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddlesAndTwoAscs();
    final YardModel yard = modelBuilder.getYardModel();

    // Neither straddle can carry twins. The second one is not kept in a variable because only its
    // presence in the pool matters to the result.
    final CheBuilder strad = modelBuilder.getCheModel().createNonTwinCapableStraddle().withPool("GLOBAL_POOL");
    modelBuilder.getCheModel().createNonTwinCapableStraddle().withPool("GLOBAL_POOL");

    QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach()
            .withDestinationYardPosition(yard.coordinate("A1", 1, 1, 1));
    QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach()
            .withDestinationYardPosition(yard.coordinate("A2", 1, 1, 1));

    // Twin the moves
    dischargeMove1.twinWith(dischargeMove2);

    harness().writeModels(modelBuilder);

    layoutYard();

    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

    // No straddle can take the pair, so the expected outcome is that the twin is split and each
    // move is scheduled on its own.
    runScScheduler(poolGkey);

    // Assert both moves were scheduled as singles
    assertMoveScheduled(dischargeMove1.getWiGkey());
    assertMoveScheduled(dischargeMove2.getWiGkey());
  }

  @Test
  public void testTwinDischargeMoveSplitWhenNoCheCanPerformMoveDueToMaxWeight() {

    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddlesAndTwoAscs();
    final YardModel yard = modelBuilder.getYardModel();

    // Each straddle can carry at most 25000 kg. The pair totals 20000 + 20000 = 40000 kg, too much
    // together, but each 20000 kg move fits alone, so a split is expected.
    final CheBuilder strad = modelBuilder.getCheModel().createStraddle()
            .withPool("GLOBAL_POOL")
            .withCheMaxWeightCapabilityInKg(25000d);
    final CheBuilder strad2 = modelBuilder.getCheModel().createStraddle()
            .withPool("GLOBAL_POOL")
            .withCheMaxWeightCapabilityInKg(25000d);

    QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach()
            .withDestinationYardPosition(yard.coordinate("A1", 1, 1, 1))
            .withGrossContainerWeight(20000d);
    QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach()
            .withDestinationYardPosition(yard.coordinate("A2", 1, 1, 1))
            .withGrossContainerWeight(20000d);

    // Twin the moves
    dischargeMove1.twinWith(dischargeMove2);

    harness().writeModels(modelBuilder);

    layoutYard();

    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

    runScScheduler(poolGkey);

    // Assert both moves were scheduled as singles
    assertMoveScheduled(dischargeMove1.getWiGkey());
    assertMoveScheduled(dischargeMove2.getWiGkey());

    // Both strads should have been assigned
    assertCheScheduled(strad.getCheGkey());
    assertCheScheduled(strad2.getCheGkey());
  }

  @Test
  public void testTwinDischargeMoveSplitWhenNoCheCanPerformMoveDueToTwinDiffWgt() {

    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddlesAndTwoAscs();
    final YardModel yard = modelBuilder.getYardModel();

    // The twin weights differ by 20000 - 17000 = 3000 kg, above the 2000 kg tolerance of both
    // straddles. Each move alone can still be carried, so a split is expected.
    final CheBuilder strad = modelBuilder.getCheModel().createStraddle()
            .withPool("GLOBAL_POOL")
            .withCheTwinDiffWgtToleranceInKg(2000d);
    final CheBuilder strad2 = modelBuilder.getCheModel().createStraddle()
            .withPool("GLOBAL_POOL")
            .withCheTwinDiffWgtToleranceInKg(2000d);

    QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach()
            .withDestinationYardPosition(yard.coordinate("A1", 1, 1, 1))
            .withGrossContainerWeight(17000d);
    QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20().withMoveStage(WiMoveStageEnum.CARRY_READY).moveToBackreach()
            .withDestinationYardPosition(yard.coordinate("A2", 1, 1, 1))
            .withGrossContainerWeight(20000d);

    // Twin the moves
    dischargeMove1.twinWith(dischargeMove2);

    harness().writeModels(modelBuilder);

    layoutYard();

    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

    runScScheduler(poolGkey);

    // Assert both moves were scheduled as singles
    assertMoveScheduled(dischargeMove1.getWiGkey());
    assertMoveScheduled(dischargeMove2.getWiGkey());

    // Both strads should have been assigned
    assertCheScheduled(strad.getCheGkey());
    assertCheScheduled(strad2.getCheGkey());
  }

  /**
   * Builds a twin-capable straddle in "GLOBAL_POOL" with a 75000 kg limit and a 20000 kg twin
   * weight tolerance. These limits cover every pair in this class, the heaviest at 70000 kg and
   * the widest difference at 15000 kg, so pool tests cannot blame weight limits on this straddle.
   * Its status is fixed at WORKING through withPropertyUnmodifiable, and the tests that call this
   * also give it a scheduled move before the scheduler runs.
   */
  public CheBuilder createCapableStraddle(@NotNull QuayCraneInventoryModelBuilder inModel) {

    return inModel.getCheModel()
            .createStraddle()
            .withPool("GLOBAL_POOL")
            .withCheMaxWeightCapabilityInKg(75000d)
            .withCheTwinDiffWgtToleranceInKg(20000d)
            .withPropertyUnmodifiable(CheBuilder.CHE_STATUS, CheStatusEnum.WORKING);
  }
}
