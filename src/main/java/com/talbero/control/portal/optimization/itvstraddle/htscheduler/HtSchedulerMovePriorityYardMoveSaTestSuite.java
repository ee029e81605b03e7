/*
 * Checks that the straddle-carrier scheduler pairs 20-foot inter-block yard moves marked as twins
 * and schedules them together. Each test follows the same order: build a work-instruction model
 * with straddles and moves, write it through the harness, lay out the yard, run the scheduler for
 * the straddles' pool, then assert on the resulting schedule. The first test mixes two unpaired
 * single moves with one twin pair, and asserts that the pair is twinned and both straddles get
 * work. The second test varies container weights against per-straddle twin weight tolerances.
 */
package com.talbero.control.portal.optimization.itvstraddle.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.htscheduler.harness.StraddleCarrierSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.junit.Test;

/**
 * Test suite for twin carry logic priority in scheduling of yard moves.
 *<p>This test suite contains test cases where move priorities are tested for yard moves.
 */
public class HtSchedulerMovePriorityYardMoveSaTestSuite extends BaseN4Test implements StraddleCarrierSchedulerMixin, HtWorkflowMixin {

	/**
	 * The scheduler needs both equipment and work-instruction fixtures loaded before the models
	 * are written.
	 */
	@Override
	protected Collection<TestFixture> getFixtures() {
		return ImmutableList.of(CheFixture.INSTANCE, WorkInstructionFixture.INSTANCE);
	}

	@Test
	public void testTwinYardAndTwoSingleYardMoves() throws BizViolation {

		// The moves run from block T1 to block A2, so the same (row, column, tier) coordinate
		// appears in both blocks for each move.
		WiModel wiModel = WiModelFactory.interBlockWiModelForStraddles();
		// One straddle cannot carry twins, so only the twin-capable one can take the paired moves;
		// both share the same named pool.
		CheBuilder strad = wiModel.getCheModel().createNonTwinCapableStraddle().withPool("GLOBAL_POOL");
		CheBuilder twinCapableStrad = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		// All moves share one timestamp, so none is earlier than another and the choice between
		// them does not depend on time.
		final Date estimatedMoveTime = Calendar.getInstance().getTime();
		// These two single moves are not twinned and are not asserted on; they compete with the
		// pair for the two straddles.
		wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 2, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 2, 1, 1)).withEstimatedMoveTime(estimatedMoveTime);
		wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 2, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 2, 2, 1)).withEstimatedMoveTime(estimatedMoveTime);

		// The twin pair sits in adjacent column positions 1 and 2 of row 1, in both the source and
		// the destination.
		WiModel.WiBuilder yardTwinMove1 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1)).withEstimatedMoveTime(estimatedMoveTime);
		WiModel.WiBuilder yardTwinMove2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1)).withEstimatedMoveTime(estimatedMoveTime);
		yardTwinMove1.twinWith(yardTwinMove2); //this pair should be scheduled since twin scheduling is possible here

		// Models must be written before the yard layout is built, and both must exist before the
		// scheduler runs.
		harness().writeModels(wiModel);
		layoutYard();
		// The pool gkey comes from the first straddle's pool; if that pool is absent,
		// requireNonNull throws with the given message instead of running the scheduler.
		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
		runScScheduler(poolGkey);

		assertMoveScheduled(yardTwinMove1.getWiGkey());
		assertMoveScheduled(yardTwinMove2.getWiGkey());
		// Both straddles must receive work, so the non-twin straddle is expected to take at least
		// one single move.
		assertCheScheduled(strad.getCheGkey());
		assertCheScheduled(twinCapableStrad.getCheGkey());
		// Beyond each move being scheduled on its own, this checks that the two moves were
		// assigned as one twin carry.
		assertTwinMovesScheduled(yardTwinMove1.getWiGkey(), yardTwinMove2.getWiGkey());
	}

	@Test
	public void testTwinYardPriorityWithTwinWgtDiffs() throws BizViolation {

			WiModel wiModel = WiModelFactory.interBlockWiModelForStraddles();
			// Tolerances of 5000 kg and 10000 kg on the two straddles decide which pairs each can
			// twin.
			CheBuilder strad = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheTwinDiffWgtToleranceInKg(5000.0);
			wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheTwinDiffWgtToleranceInKg(10000.0);

			final Date estimatedMoveTime = Calendar.getInstance().getTime();
			// The weights are 20000 kg and 23000 kg, a 3000 kg difference that both tolerances
			// accept.
			WiModel.WiBuilder yardTwinMove1 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 2, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 2, 1, 1)).withEstimatedMoveTime(estimatedMoveTime).withGrossContainerWeight(20000.0);
			WiModel.WiBuilder yardTwinMove2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 2, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 2, 2, 1)).withEstimatedMoveTime(estimatedMoveTime).withGrossContainerWeight(23000.0);
			//3 ton diff between above two moves -> within the tolerance of both straddles
			WiModel.WiBuilder yardTwinMove1Pair2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1)).withEstimatedMoveTime(estimatedMoveTime).withGrossContainerWeight(20000.0);
			// The weights are 20000 kg and 27000 kg, a 7000 kg difference: above 5000 but within
			// 10000, so only the second straddle accepts it.
			WiModel.WiBuilder yardTwinMove2Pair2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1)).withEstimatedMoveTime(estimatedMoveTime).withGrossContainerWeight(27000.0);
			//7 ton diff between above two moves -> only within the tolerance of the second straddle
			yardTwinMove1.twinWith(yardTwinMove2); //this pair should be scheduled since twin scheduling is possible here
			yardTwinMove1Pair2.twinWith(yardTwinMove2Pair2); //this pair should be scheduled since twin scheduling is possible here

			harness().writeModels(wiModel);
			layoutYard();
			// Both straddles are in the same named pool, so one scheduler run covers them both.
			Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
			runScScheduler(poolGkey);

			// The test passes only if each straddle takes the pair its tolerance allows, so that
			// both pairs end up twinned.
			assertMoveScheduled(yardTwinMove1.getWiGkey());
			assertMoveScheduled(yardTwinMove2.getWiGkey());
			assertTwinMovesScheduled(yardTwinMove1.getWiGkey(), yardTwinMove2.getWiGkey());
			assertMoveScheduled(yardTwinMove1Pair2.getWiGkey());
			assertMoveScheduled(yardTwinMove2Pair2.getWiGkey());
			assertTwinMovesScheduled(yardTwinMove1Pair2.getWiGkey(), yardTwinMove2Pair2.getWiGkey());

	}

}
