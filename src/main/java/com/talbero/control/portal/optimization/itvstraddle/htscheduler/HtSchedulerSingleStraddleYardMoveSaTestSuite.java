/*
 * Checks that the straddle-carrier scheduler assigns, or holds back, a single inter-block yard
 * move from T1 to A2. Each test follows the same order. It builds the work-instruction model with
 * one straddle in "GLOBAL_POOL" and one move, writes the model through the harness, and lays out
 * the yard. It then reads the straddle's pool key, runs the scheduler for that pool, and asserts
 * on the move's work-instruction key.
 */
package com.talbero.control.portal.optimization.itvstraddle.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.htscheduler.harness.StraddleCarrierSchedulerMixin;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;
import java.util.Objects;

import org.junit.Test;

public class HtSchedulerSingleStraddleYardMoveSaTestSuite extends BaseN4Test implements StraddleCarrierSchedulerMixin {

  /**
   * The che and work-instruction fixtures returned here are the ones the base test prepares for
   * every test in this class.
   */
  @Override
  protected Collection<TestFixture> getFixtures() {
    return ImmutableList.of(
            CheFixture.INSTANCE,
            WorkInstructionFixture.INSTANCE
    );
  }

  @Test
  public void testSingleYardMove() throws BizViolation {

    WiModel wiModel = WiModelFactory.interBlockWiModelForStraddles();

    final CheBuilder strad = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL");

    final WiModel.WiBuilder yardMove = wiModel.createInterBlockMove()
            .withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1))
            .withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));

    harness().writeModels(wiModel);

    layoutYard();

    // requireNonNull turns an empty pool Optional into a NullPointerException that names the
    // cause, instead of a bare failure on getPoolGkey.
    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

    runScScheduler(poolGkey);

    // Assert this move was assigned
    assertMoveScheduled(yardMove.getWiGkey());
  }

  /**
   * The straddle can carry at most 30000 kg and the container weighs 35000 kg, 5000 kg over the
   * limit, so the move is expected to stay unassigned.
   */
  @Test
  public void testSingleYardMoveNotScheduledDueToWeight() throws BizViolation {

    WiModel wiModel = WiModelFactory.interBlockWiModelForStraddles();

    final CheBuilder strad = wiModel.getCheModel().createStraddle()
            .withPool("GLOBAL_POOL")
            .withCheMaxWeightCapabilityInKg(30000d);

    final WiModel.WiBuilder yardMove = wiModel.createInterBlockMove()
            .withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1))
            .withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1))
            .withGrossContainerWeight(35000d);

    harness().writeModels(wiModel);

    layoutYard();

    Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

    runScScheduler(poolGkey);

    // Assert the move was not scheduled
    assertMoveNotScheduled(yardMove.getWiGkey());
  }
}
