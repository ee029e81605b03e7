/*
 * Tests how the straddle carrier scheduler handles twinned 20-foot load moves. Each test builds a
 * quay crane inventory model with straddles and load moves, links two moves with twinWith, writes
 * the model, lays out the yard, and runs the scheduler for the pool. It then asserts which moves
 * and which straddles were scheduled. Every straddle joins GLOBAL_POOL, so the pool gkey read from
 * any one straddle names the pool the scheduler runs on. Some tests also occupy a straddle or
 * advance one twin before the scheduler runs; that step needs the model to be written first,
 * because it works with gkeys from the written model.
 */
package com.talbero.control.portal.optimization.itvstraddle.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.harness.StraddleCarrierSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.ChePoolBuilder;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

/**
 * harness(), session(), getHibernateApi(), runScScheduler, createScheduledItvMove and the assert
 * helpers are called unqualified and are not defined here, so they come from BaseN4Test or the two
 * mixins.
 */
public class HtSchedulerTwinStraddleLoadMoveSaTestSuite extends BaseN4Test implements StraddleCarrierSchedulerMixin, HtWorkflowMixin {

  //------------------------------------------------------------------------------
  // Fixtures
  //------------------------------------------------------------------------------

  @Override
  protected Collection<TestFixture> getFixtures() {
    // Both fixtures are registered for every test in this class, and the list is immutable, so
    // callers cannot change the fixture set.
    return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE);
  }

  //------------------------------------------------------------------------------
  // Test Cases
  //------------------------------------------------------------------------------

  @Test
  public void testTwinLoadMove() throws BizViolation {
    // Nothing built through modelBuilder is persisted until harness().writeModels is called; the
    // yard and CHE models it exposes are where straddles and move positions are defined.
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
    YardModel yardModel = modelBuilder.getYardModel();

    // This is the only straddle in the pool and it keeps the builder's default capabilities, so
    // the twin can only be scheduled on it.
    CheBuilder strad = modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL");

    // Both moves are in block T and differ only in the third coordinate, so the pair can be
    // collected together rather than from separate blocks.
    QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
                                          .withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1));

    QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
                                          .withCurrentYardPosition(yardModel.coordinate("T", 1, 2, 1));

    // Twinning is what makes the scheduler treat the two work instructions as one candidate pair
    // instead of two independent moves.
    loadMove1.twinWith(loadMove2);

    // The order is the same in every test: write the model, lay out the yard, then run the
    // scheduler.
    harness().writeModels(modelBuilder);

    layoutYard();

    // getPool() returns an Optional; orElse(null) plus requireNonNull turns a straddle without a
    // pool into a NullPointerException with a readable message instead of a failure inside the
    // scheduler.
    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
    // The scheduler is run only for this pool, so only straddles added with
    // withPool("GLOBAL_POOL") are candidates.
    runScScheduler(poolGkey);

    //Assert that both the moves are scheduled
    assertMoveScheduled(loadMove1.getWiGkey());
    // Scheduling each move on its own is not enough here; the following assertion also checks that
    // they went out as a twin pair.
    assertMoveScheduled(loadMove2.getWiGkey());

    //Assert that they are scheduled as twin moves
    assertTwinMovesScheduled(loadMove1.getWiGkey(), loadMove2.getWiGkey());
  }

  /**
   * A twin-capable straddle exists but is kept busy, and only a non-twin-capable one is free; the
   * twin must then stay unscheduled. This contrasts with the split tests below, where no straddle
   * at all can carry the twin and the moves go out as singles.
   */
  @Test
  public void testTwinLoadMoveNotScheduledDueToNonTwinCapableStraddle() throws BizViolation {
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
    YardModel yardModel = modelBuilder.getYardModel();

    // The busy straddle comes from createCapableStraddle, so it could take the twin if it were
    // free. The move created next has no yard position and serves only to occupy it.
    CheBuilder busyStrad = createCapableStraddle(modelBuilder);
    QcMoveBuilder scheduledMove = modelBuilder.createLoadMoveLength20();

    CheBuilder strad = modelBuilder.getCheModel()
        .createNonTwinCapableStraddle()
        .withPool("GLOBAL_POOL");

    QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
                                          .withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1));

    QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
                                          .withCurrentYardPosition(yardModel.coordinate("T", 1, 2, 1));

    loadMove1.twinWith(loadMove2);

    harness().writeModels(modelBuilder);
    layoutYard();

    //Assign a work to the only twin capable Straddle, leaving only the non twin capable one free
    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
    // Tying scheduledMove to busyStrad before the run leaves the non-twin-capable straddle as the
    // only free candidate.
    createScheduledItvMove(scheduledMove.getWiGkey(), busyStrad.getCheGkey(), poolGkey);

    runScScheduler(poolGkey);

    //Assert that the Move is not scheduled
    assertMoveNotScheduled(loadMove1.getWiGkey());
    // Neither half of the twin is scheduled, which shows the pair was not split while a capable
    // straddle exists.
    assertMoveNotScheduled(loadMove2.getWiGkey());
  }

  /**
   * Checks the weight limit: the free straddle's maximum is below the twin's combined gross
   * weight, while the busy capable straddle's is above it.
   */
  @Test
  public void testTwinLoadMoveNotScheduledDueToWeight() throws BizViolation {
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
    YardModel yardModel = modelBuilder.getYardModel();

    CheBuilder busyStrad = createCapableStraddle(modelBuilder);
    QcMoveBuilder scheduledMove = modelBuilder.createLoadMoveLength20();

    // Limit of 65000 kg against a twin of 35000 + 35000 = 70000 kg, so this straddle cannot carry
    // the pair. The busy straddle allows 75000 kg.
    CheBuilder strad = modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL")
        .withCheMaxWeightCapabilityInKg(65000);

    QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1))
        .withGrossContainerWeight(35000.0); // 2 containers exceed strad max weight capability

    QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T", 1, 2, 1))
        .withGrossContainerWeight(35000.0);

    loadMove1.twinWith(loadMove2);

    harness().writeModels(modelBuilder);
    layoutYard();

    //Assign a work to the only Straddle that the Job Gives Preference to
    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
    // The capable straddle, which could carry 70000 kg, is taken here, so the only free straddle
    // fails the weight check.
    createScheduledItvMove(scheduledMove.getWiGkey(), busyStrad.getCheGkey(), poolGkey);

    runScScheduler(poolGkey);

    // Assert that moves are not scheduled because of straddle MAX_NOMINAL_WEIGHT_IN_KILOGRAM
    assertMoveNotScheduled(loadMove1.getWiGkey());
    // Neither move is scheduled, and they are not split into singles, even though each 35000 kg
    // container alone is under the free straddle's 65000 kg limit.
    assertMoveNotScheduled(loadMove2.getWiGkey());
  }

  /**
   * Checks the twin weight-difference limit rather than the total weight.
   */
  @Test
  public void testTwinLoadMoveNotScheduledDueToTwinWgtDiff() throws BizViolation {
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
    YardModel yardModel = modelBuilder.getYardModel();

    CheBuilder busyStrad = createCapableStraddle(modelBuilder);
    QcMoveBuilder scheduledMove = modelBuilder.createLoadMoveLength20();

    //Straddle has twinWgtTolerance of 10000 kg
    CheBuilder strad = modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL")
        .withCheTwinDiffWgtToleranceInKg(10000);

    // Difference is 30000 - 15000 = 15000 kg, above this straddle's 10000 kg tolerance but within
    // the busy capable straddle's 20000 kg.
    QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1))
        .withGrossContainerWeight(15000.0);

    QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T", 1, 2, 1))
        .withGrossContainerWeight(30000.0);

    loadMove1.twinWith(loadMove2);

    harness().writeModels(modelBuilder);
    layoutYard();

    //Assign a work to the only Straddle that the Job Gives Preference to
    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
    createScheduledItvMove(scheduledMove.getWiGkey(), busyStrad.getCheGkey(), poolGkey);

    runScScheduler(poolGkey);

    // Assert that the move is not scheduled on the twin capable straddle
    assertMoveNotScheduled(loadMove1.getWiGkey());
    // Both stay unscheduled: the only straddle within tolerance is busy, so the pair waits instead
    // of being split.
    assertMoveNotScheduled(loadMove2.getWiGkey());
  }

  /**
   * This factory variant also has two ASCs, and its yard has blocks T1, T2 and A2, which these
   * tests use as separate from-positions.
   */
  @Test
  public void testTwinLoadMoveWithDifferentFromPositionsScheduledAsSingles() throws BizViolation {
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddlesAndTwoAscs();
    YardModel yardModel = modelBuilder.getYardModel();

    CheBuilder strad = modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL");

    // A second free straddle is needed so that each half of the split twin can be given its own
    // straddle.
    CheBuilder strad2 = modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL");

    QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T1", 1, 1, 1));

    // The partner sits in block T2, a different block from loadMove1, so the pair cannot be
    // collected together.
    QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T2", 1, 1, 1));

    loadMove1.twinWith(loadMove2);

    harness().writeModels(modelBuilder);
    layoutYard();

    //Move should be scheduled only as singles as both the jobs are in different stow blocks
    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
    runScScheduler(poolGkey);

    // Assert that both the straddle have been assigned as singles to complete moves
    assertCheScheduled(strad.getCheGkey());
    // Both straddles receive work, which is how the test shows the twin went out as two singles
    // and not as one pair.
    assertCheScheduled(strad2.getCheGkey());

    //Assert that the moves are scheduled
    assertMoveScheduled(loadMove1.getWiGkey());
    assertMoveScheduled(loadMove2.getWiGkey());
  }

  @Test
  public void testTwinLoadMoveWithDifferentFromPositionsScheduledAsSinglesWithOneInStowBlock() throws BizViolation {
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddlesAndTwoAscs();
    YardModel yardModel = modelBuilder.getYardModel();

    CheBuilder strad = modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL");

    // This straddle is not kept in a variable; it exists so that a lack of free straddles cannot
    // be why loadMove2 stays unscheduled.
    modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL");

    QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T1", 1, 1, 1));

    // The partner is in block A2 rather than a T block; the assertions show this pool's run leaves
    // it alone.
    QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("A2", 1, 1, 1));

    loadMove1.twinWith(loadMove2);

    harness().writeModels(modelBuilder);
    layoutYard();

    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
    runScScheduler(poolGkey);

    // Assert that the stow block move is scheduled but the asc move is not
    assertMoveScheduled(loadMove1.getWiGkey());
    // Only the T1 half is scheduled; the A2 half stays unscheduled even though a second straddle
    // is free.
    assertMoveNotScheduled(loadMove2.getWiGkey());
  }

  /**
   * Once one half of a twin is already out as a single, the other half must still be schedulable
   * on its own.
   */
  @Test
  public void testLoadMoveScheduledAfterTwinIsDispatched() throws BizViolation {
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddlesAndTwoAscs();
    YardModel yardModel = modelBuilder.getYardModel();

    CheBuilder strad = modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL");

    modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL");

    QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T1", 1, 1, 1));

    QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T2", 1, 1, 1));

    loadMove1.twinWith(loadMove2);

    harness().writeModels(modelBuilder);
    layoutYard();

    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

    //Dispatch the first move of the twin to the straddle as a single
    new ItvMove(loadMove1.getWiGkey(), strad.getCheGkey(), strad.getCheName(),
            poolGkey, new Date(), ContextHelper.getThreadYard(),
            WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.DISPATCHED, loadMove1.getPosOnVessel(),
            ControlItvMoveTwinCarryTypeEnum.SINGLE_COLLECT_SINGLE_CARRY, 1);

    runScScheduler(poolGkey);

    // loadMove2 is scheduled even though its twin partner is no longer open.
    assertMoveScheduled(loadMove2.getWiGkey());
  }

  /**
   * Like the dispatched case, but the first half's work instruction is marked complete before the
   * run.
   */
  @Test
  public void testLoadMoveScheduledAfterTwinIsCompleted() throws BizViolation {
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddlesAndTwoAscs();
    YardModel yardModel = modelBuilder.getYardModel();

    CheBuilder strad = modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL");

    // strad2 gets WORKING status and is then given loadMove1, which leaves strad as the free
    // straddle.
    CheBuilder strad2 = createCapableStraddle(modelBuilder);

    QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T1", 1, 1, 1));

    QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T2", 1, 1, 1));

    loadMove1.twinWith(loadMove2);

    harness().writeModels(modelBuilder);
    layoutYard();

    //Complete the first move of the twin
    session().openAndRun(() -> {
      // The lookup runs inside the session opened by openAndRun and uses the gkey assigned when
      // the model was written, so it must come after writeModels.
      WorkInstruction twinWi = (WorkInstruction) getHibernateApi().get(WorkInstruction.class, loadMove1.getWiGkey());
      // Only loadMove1 is advanced to COMPLETE; loadMove2's stage is left unchanged so it remains
      // open work for the scheduler.
      twinWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
    });

    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
    // Recording the completed move against strad2 keeps strad2 occupied, so the assertions can
    // require that strad specifically picks up loadMove2.
    createScheduledItvMove(loadMove1.getWiGkey(), strad2.getCheGkey(), poolGkey);

    runScScheduler(poolGkey);

    assertMoveScheduled(loadMove2.getWiGkey());
    // strad is the straddle expected to carry loadMove2, since strad2 already holds the completed
    // twin's move.
    assertCheScheduled(strad.getCheGkey());
  }

  /**
   * TwinLoadMove should be split into two single Move if there is no single strad that could handle the Move
   * In this scenario, the strads are not twin capable
   */
  @Test
  public void testTwinLoadMoveSplitWhenNoCheCanPerformMoveDueToNotBeingCapable() {
    // Both straddles are non-twin-capable, and the moves are in blocks T1 and T2.
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddlesAndTwoAscs();
    YardModel yardModel = modelBuilder.getYardModel();
    CheBuilder strad = modelBuilder.getCheModel()
        .createNonTwinCapableStraddle()
        .withPool("GLOBAL_POOL");
    // A second straddle is needed because each single half needs its own free straddle.
    modelBuilder.getCheModel()
            .createNonTwinCapableStraddle()
            .withPool("GLOBAL_POOL");
    QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T1", 1, 1, 1));
    QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T2", 1, 1, 1));
    loadMove1.twinWith(loadMove2);
    harness().writeModels(modelBuilder);
    layoutYard();
    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
    runScScheduler(poolGkey);
    assertMoveScheduled(loadMove1.getWiGkey());
    // Both moves are scheduled, unlike the busy-capable-straddle test, because here no straddle
    // could ever carry the pair.
    assertMoveScheduled(loadMove2.getWiGkey());
  }

  /**
   * TwinLoadMove should be split into two single Move if there is no single strad that could handle the Move
   * In this scenario, Twin capable strads are not capable of handling the move due to max weight
   */
  @Test
  public void testTwinLoadMoveSplitWhenNoCheCanPerformMoveDueToMaxWeight() {
    // Each straddle allows 25000 kg. The twin totals 20000 + 20000 = 40000 kg, which no straddle
    // can carry, while each 20000 kg half fits alone.
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddlesAndTwoAscs();
    YardModel yardModel = modelBuilder.getYardModel();
    CheBuilder strad = modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL")
        .withCheMaxWeightCapabilityInKg(25000);
    CheBuilder strad2 = modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL")
        .withCheMaxWeightCapabilityInKg(25000);
    QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T1", 1, 1, 1))
        .withGrossContainerWeight(20000.0);
    QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T2", 1, 1, 1))
        .withGrossContainerWeight(20000.0);
    loadMove1.twinWith(loadMove2);
    harness().writeModels(modelBuilder);
    layoutYard();
    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
    runScScheduler(poolGkey);
    assertMoveScheduled(loadMove1.getWiGkey());
    assertMoveScheduled(loadMove2.getWiGkey());
    assertCheScheduled(strad.getCheGkey());
    // Both straddles receive one single each, confirming the split rather than one straddle taking
    // both halves.
    assertCheScheduled(strad2.getCheGkey());
  }

  /**
   * TwinLoadMove should be split into two single Move if there is no single strad that could handle the Move
   * In this scenario, Twin capable strads are not capable of handling the move due to different weights of container
   */
  @Test
  public void testTwinLoadMoveSplitWhenNoCheCanPerformMoveDueToTwinDiffWgt() {
    // Each straddle tolerates a 2000 kg difference, while the containers differ by 20000 - 17000 =
    // 3000 kg, so no straddle can take the pair.
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddlesAndTwoAscs();
    YardModel yardModel = modelBuilder.getYardModel();
    CheBuilder strad = modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL")
        .withCheTwinDiffWgtToleranceInKg(2000);
    CheBuilder strad2 = modelBuilder.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL")
        .withCheTwinDiffWgtToleranceInKg(2000);
    QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T1", 1, 1, 1))
        .withGrossContainerWeight(17000.0);
    QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("T2", 1, 1, 1))
        .withGrossContainerWeight(20000.0);
    loadMove1.twinWith(loadMove2);
    harness().writeModels(modelBuilder);
    layoutYard();
    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
    runScScheduler(poolGkey);
    assertMoveScheduled(loadMove1.getWiGkey());
    assertMoveScheduled(loadMove2.getWiGkey());
    assertCheScheduled(strad.getCheGkey());
    // Both straddles are used, one per half, as in the max-weight split case.
    assertCheScheduled(strad2.getCheGkey());
  }

  //------------------------------------------------------------------------------
  // Helper Methods
  //------------------------------------------------------------------------------

  // Capable straddle == Straddle with Twin Capability set to true and well suited for Twin moves
  public CheBuilder createCapableStraddle(@NotNull QuayCraneInventoryModelBuilder inModel){
    // The values cover both limits tested above: a 75000 kg maximum covers the 70000 kg twin, and
    // a 20000 kg tolerance covers the 15000 kg difference. The status is set with
    // withPropertyUnmodifiable to WORKING. Because the builder is returned, a test can read the
    // new straddle's gkey after the model is written.
    return inModel.getCheModel()
        .createStraddle()
        .withPool("GLOBAL_POOL")
        .withCheMaxWeightCapabilityInKg(75000)
        .withCheTwinDiffWgtToleranceInKg(20000)
        .withPropertyUnmodifiable(CheBuilder.CHE_STATUS, CheStatusEnum.WORKING);
  }

}
