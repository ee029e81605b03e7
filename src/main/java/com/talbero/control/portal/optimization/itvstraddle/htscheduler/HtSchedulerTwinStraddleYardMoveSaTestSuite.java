/*
 * Checks how the straddle-carrier scheduler handles two inter-block yard moves that are linked
 * with twinWith, when it runs once for a single straddle pool. Each test builds a WiModel with
 * straddles and moves, links the pair, writes the model through the harness, lays out the yard,
 * and reads the pool gkey from a straddle builder. It then runs the scheduler for that pool and
 * asserts which moves and straddles were scheduled. Straddle limits (twin capability, maximum
 * weight, twin weight-difference tolerance) and the moves' from and to positions decide the
 * outcome: one twin carry, separate single carries, or nothing scheduled.
 */
package com.talbero.control.portal.optimization.itvstraddle.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.control.business.htscheduler.harness.StraddleCarrierSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.ChePoolBuilder;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

/**
 * This test suite tests yard moves scheduling for twin straddles by the standard algorithm individual twin moves
 */

public class HtSchedulerTwinStraddleYardMoveSaTestSuite extends BaseN4Test implements StraddleCarrierSchedulerMixin, HtWorkflowMixin {

	/**
	 * Returns the CHE and work-instruction fixtures as an immutable list, so adding a fixture
	 * means changing this call rather than adding to the result.
	 */
	@Override
	protected Collection<TestFixture> getFixtures() {
		return ImmutableList.of(CheFixture.INSTANCE, WorkInstructionFixture.INSTANCE);
	}

	/**
	 * Base case: both moves leave block T1 from neighbouring positions (second coordinate 1 and 2)
	 * and land on the matching positions in block A2, with one twin-capable straddle in the pool.
	 */
	@Test
	public void testTwinYardMove() throws BizViolation {
		WiModel wiModel   = WiModelFactory.interBlockWiModelForStraddles();
		CheBuilder strad  = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		// The two builders differ only in the second coordinate of their from and to positions, so
		// the pair shares both source and destination blocks.
		WiModel.WiBuilder yardMove1 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));
		WiModel.WiBuilder yardMove2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1));

		// The twin link is set before writeModels so that the written model carries it when the
		// scheduler reads the moves.
		yardMove1.twinWith(yardMove2);

		// Models must be written before the yard layout and the scheduler run, since both work on
		// the stored data rather than on the builders.
		harness().writeModels(wiModel);

		layoutYard();

		// The pool comes from the straddle builder as an Optional; an empty pool fails the test
		// here with a NullPointerException carrying the given message, instead of failing later
		// inside the scheduler.
		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

		runScScheduler(poolGkey);

		// Each move is first checked on its own, so a failure here shows which half of the pair
		// was left out before the twin assertion runs.
		assertMoveScheduled(yardMove1.getWiGkey());
		assertMoveScheduled(yardMove2.getWiGkey());

		// Checks that the two work instructions were scheduled together as a twin pair, not only
		// that each was scheduled.
		assertTwinMovesScheduled(yardMove1.getWiGkey(), yardMove2.getWiGkey());
	}

	/**
	 * Same model, moves and assertions as testTwinYardMove; the twin pair is expected to be
	 * scheduled together.
	 */
	@Test
	public void testTwinYardMoveWithNoRacks() throws BizViolation {
		WiModel wiModel   = WiModelFactory.interBlockWiModelForStraddles();
		CheBuilder strad  = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		WiModel.WiBuilder yardMove1 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));
		WiModel.WiBuilder yardMove2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1));

		yardMove1.twinWith(yardMove2);

		harness().writeModels(wiModel);

		layoutYard();

		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

		runScScheduler(poolGkey);

		assertMoveScheduled(yardMove1.getWiGkey());
		assertMoveScheduled(yardMove2.getWiGkey());

		assertTwinMovesScheduled(yardMove1.getWiGkey(), yardMove2.getWiGkey());
	}

	/**
	 * The only free straddle cannot carry twins, and the capable one is occupied, so the twin pair
	 * is expected to stay unscheduled rather than be split.
	 */
	@Test
	public void testTwinYardMoveNotScheduledDueToNonTwinCapableStraddle() throws BizViolation {
		WiModel wiModel        = WiModelFactory.interBlockWiModelForStraddles();
		CheBuilder strad       = wiModel.getCheModel().createNonTwinCapableStraddle().withPool("GLOBAL_POOL");
		// A straddle that could take the twin pair (75000 kg capacity, 20000 kg tolerance, status
		// WORKING); it is occupied below so that it cannot take the pair.
		CheBuilder busyStrad   = createCapableStraddle(wiModel);

		// This move has only a destination; it exists so it can be assigned to busyStrad through
		// createScheduledItvMove.
		WiModel.WiBuilder scheduledMove = wiModel.createInterBlockMove20().withDestinationYardPosition(wiModel.getYard().coordinate("A2", 2, 1, 1));
		WiModel.WiBuilder yardMove1     = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));
		WiModel.WiBuilder yardMove2     = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1));

		yardMove1.twinWith(yardMove2);

		harness().writeModels(wiModel);

		layoutYard();

		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

		// Assigns scheduledMove to busyStrad in the same pool before the scheduler runs, leaving
		// strad as the only straddle without a move.
		createScheduledItvMove(scheduledMove.getWiGkey(), busyStrad.getCheGkey(), poolGkey);

		runScScheduler(poolGkey);

		// Neither half of the pair may be scheduled, including as a single carry.
		assertMoveNotScheduled(yardMove1.getWiGkey());
		assertMoveNotScheduled(yardMove2.getWiGkey());
	}

	/**
	 * Combined twin weight is 35000 + 35000 = 70000 kg, above strad's 65000 kg limit, while
	 * busyStrad (75000 kg) is occupied, so no move is expected to be scheduled.
	 */
	@Test
	public void testTwinYardMoveNotScheduledDueToWeight() throws BizViolation {
		WiModel wiModel        = WiModelFactory.interBlockWiModelForStraddles();
		// The 65000 kg limit sits below the 70000 kg pair weight but above each single 35000 kg
		// container.
		CheBuilder strad       = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheMaxWeightCapabilityInKg(65000.0);
		CheBuilder busyStrad   = createCapableStraddle(wiModel);

		WiModel.WiBuilder scheduledMove = wiModel.createInterBlockMove20().withDestinationYardPosition(wiModel.getYard().coordinate("A2", 2, 1, 1));
		WiModel.WiBuilder yardMove1     = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1)).withGrossContainerWeight(35000.0);
		WiModel.WiBuilder yardMove2     = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1)).withGrossContainerWeight(35000.0);
		yardMove1.twinWith(yardMove2);

		harness().writeModels(wiModel);

		layoutYard();

		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

		createScheduledItvMove(scheduledMove.getWiGkey(), busyStrad.getCheGkey(), poolGkey);

		runScScheduler(poolGkey);

		assertMoveNotScheduled(yardMove1.getWiGkey());
		assertMoveNotScheduled(yardMove2.getWiGkey());
	}

	/**
	 * The weight gap is 30000 - 15000 = 15000 kg, above strad's 10000 kg tolerance; busyStrad's
	 * 20000 kg tolerance would cover it, but it is occupied, so nothing is scheduled.
	 */
	@Test
	public void testTwinYardMoveNotScheduledDueToTwinWgtDiff() throws BizViolation {
		WiModel wiModel        = WiModelFactory.interBlockWiModelForStraddles();
		CheBuilder strad       = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheTwinDiffWgtToleranceInKg(10000.0);
		CheBuilder busyStrad   = createCapableStraddle(wiModel);

		WiModel.WiBuilder scheduledMove = wiModel.createInterBlockMove20().withDestinationYardPosition(wiModel.getYard().coordinate("A2", 2, 1, 1));
		WiModel.WiBuilder yardMove1     = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1)).withGrossContainerWeight(15000.0);
		WiModel.WiBuilder yardMove2     = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1)).withGrossContainerWeight(30000.0);
		yardMove1.twinWith(yardMove2);

		harness().writeModels(wiModel);

		layoutYard();

		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

		createScheduledItvMove(scheduledMove.getWiGkey(), busyStrad.getCheGkey(), poolGkey);

		runScScheduler(poolGkey);

		assertMoveNotScheduled(yardMove1.getWiGkey());
		assertMoveNotScheduled(yardMove2.getWiGkey());
	}

	/**
	 * Uses the three-ASC model so that a second destination block A3 exists; the twins start side
	 * by side in T1 but go to A2 and A3, and each is expected on its own straddle.
	 */
	@Test
	public void testTwinYardMoveWithDifferentToPositionsScheduledAsSingles() throws BizViolation {
		WiModel wiModel   = WiModelFactory.interBlockWiModelForStraddlesWithThreeAscs();
		CheBuilder strad  = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL");
		// A second straddle is needed because the two moves are expected to be carried separately,
		// and the test checks that both straddles get work.
		CheBuilder strad2 = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		WiModel.WiBuilder yardMove1 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));
		WiModel.WiBuilder yardMove2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A3", 1, 1, 1));

		yardMove1.twinWith(yardMove2);

		harness().writeModels(wiModel);

		layoutYard();

		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

		runScScheduler(poolGkey);

		assertCheScheduled(strad.getCheGkey());
		assertCheScheduled(strad2.getCheGkey());
		assertMoveScheduled(yardMove1.getWiGkey());
		assertMoveScheduled(yardMove2.getWiGkey());
	}

	/**
	 * Mirror of the previous test: both moves go to neighbouring positions in A3 but start in
	 * different blocks, T1 and T2, and are expected to be scheduled as two singles on two
	 * straddles.
	 */
	@Test
	public void testTwinYardMoveWithDifferentFromPositionsScheduledAsSingles() throws BizViolation {
		WiModel wiModel   = WiModelFactory.interBlockWiModelForStraddlesWithThreeAscs();
		CheBuilder strad  = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL");
		CheBuilder strad2 = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		WiModel.WiBuilder yardMove1 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A3", 1, 1, 1));
		WiModel.WiBuilder yardMove2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T2", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A3", 1, 2, 1));

		yardMove1.twinWith(yardMove2);

		harness().writeModels(wiModel);

		layoutYard();

		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

		runScScheduler(poolGkey);

		assertCheScheduled(strad.getCheGkey());
		assertCheScheduled(strad2.getCheGkey());
		assertMoveScheduled(yardMove1.getWiGkey());
		assertMoveScheduled(yardMove2.getWiGkey());
	}

	/**
	 * The second move starts in A2, the block the first move delivers to, and goes on to A1; only
	 * the first move is expected to be scheduled.
	 */
	@Test
	public void testTwinYardMoveWithDifferentFromPositionsScheduledAsSinglesWithOneInStowBlock() throws BizViolation {
		WiModel wiModel   = WiModelFactory.interBlockWiModelForStraddles();
		CheBuilder strad  = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL");
		// The second straddle is not kept in a variable, as no assertion is made about it; it only
		// adds capacity to the pool.
		wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		WiModel.WiBuilder yardMove1 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));
		WiModel.WiBuilder yardMove2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1));

		yardMove1.twinWith(yardMove2);

		harness().writeModels(wiModel);

		layoutYard();

		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

		runScScheduler(poolGkey);

		assertMoveScheduled(yardMove1.getWiGkey());
		assertMoveNotScheduled(yardMove2.getWiGkey());
	}

	/**
	 * One twin is already dispatched to strad before the scheduler runs; the test expects the
	 * remaining twin to still be scheduled.
	 */
	@Test
	public void testTwinYardMoveWithDifferentFromPositionsScheduledAsSinglesWithOneDispatched() throws BizViolation {
		WiModel wiModel   = WiModelFactory.interBlockWiModelForStraddles();
		CheBuilder strad  = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL");
		wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		WiModel.WiBuilder yardMove1 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));
		WiModel.WiBuilder yardMove2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1));

		yardMove1.twinWith(yardMove2);

		harness().writeModels(wiModel);

		layoutYard();

		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

		// The ItvMove is built directly, not through createScheduledItvMove, and the object is not
		// kept; it records yardMove1 as DISPATCHED on strad with a single-collect, single-carry
		// type.
		new ItvMove(yardMove1.getWiGkey(), strad.getCheGkey(), strad.getCheName(), poolGkey, new Date(), ContextHelper.getThreadYard(), WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.DISPATCHED, "Null", ControlItvMoveTwinCarryTypeEnum.SINGLE_COLLECT_SINGLE_CARRY, 1);

		runScScheduler(poolGkey);

		// Only yardMove2 is asserted, since yardMove1 already has its dispatched move.
		assertMoveScheduled(yardMove2.getWiGkey());
	}

	/**
	 * Both straddles lack twin capability, so the pair cannot be carried together; unlike the
	 * earlier non-capable case, no straddle is occupied, and both moves are expected to be
	 * scheduled as singles.
	 */
	@Test
	public void testTwinYardMoveSplitWhenNoCheCanPerformMoveDueToNotBeingCapable() {
		WiModel wiModel        = WiModelFactory.interBlockWiModelForStraddles();
		CheBuilder strad       = wiModel.getCheModel().createNonTwinCapableStraddle().withPool("GLOBAL_POOL");
		wiModel.getCheModel().createNonTwinCapableStraddle().withPool("GLOBAL_POOL");

		WiModel.WiBuilder loadMove1 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));
		WiModel.WiBuilder loadMove2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1));

		loadMove1.twinWith(loadMove2);

		harness().writeModels(wiModel);

		layoutYard();

		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

		runScScheduler(poolGkey);

		assertMoveScheduled(loadMove1.getWiGkey());
		assertMoveScheduled(loadMove2.getWiGkey());
	}

	/**
	 * Pair weight is 20000 + 20000 = 40000 kg, above each straddle's 25000 kg limit, but each
	 * 20000 kg move fits alone, so the pair is split and each straddle takes one move.
	 */
	@Test
	public void testTwinYardMoveSplitWhenNoCheCanPerformMoveDueToMaxWeight() {
		WiModel wiModel        = WiModelFactory.interBlockWiModelForStraddles();
		// Both straddles get the same 25000 kg limit, so neither can take the pair and both are
		// needed for the two singles.
		CheBuilder strad       = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheMaxWeightCapabilityInKg(25000.0);
		CheBuilder strad2      = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheMaxWeightCapabilityInKg(25000.0);

		WiModel.WiBuilder loadMove1 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1)).withGrossContainerWeight(20000.0);
		WiModel.WiBuilder loadMove2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1)).withGrossContainerWeight(20000.0);

		loadMove1.twinWith(loadMove2);

		harness().writeModels(wiModel);

		layoutYard();

		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

		runScScheduler(poolGkey);

		assertMoveScheduled(loadMove1.getWiGkey());
		assertMoveScheduled(loadMove2.getWiGkey());
		assertCheScheduled(strad.getCheGkey());
		assertCheScheduled(strad2.getCheGkey());
	}

	/**
	 * Weight gap is 20000 - 17000 = 3000 kg, above both straddles' 2000 kg tolerance, so the pair
	 * is split and each straddle is expected to take one move.
	 */
	@Test
	public void testTwinYardMoveSplitWhenNoCheCanPerformMoveDueToTwinDiffWgt() {
		WiModel wiModel        = WiModelFactory.interBlockWiModelForStraddles();
		// Both straddles share the 2000 kg tolerance, so neither can carry the pair as a twin.
		CheBuilder strad       = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheTwinDiffWgtToleranceInKg(2000.0);
		CheBuilder strad2      = wiModel.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheTwinDiffWgtToleranceInKg(2000.0);

		WiModel.WiBuilder yardMove1 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 1, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1)).withGrossContainerWeight(17000.0);
		WiModel.WiBuilder yardMove2 = wiModel.createInterBlockMove20().withCurrentYardPosition(wiModel.getYard().coordinate("T1", 1, 2, 1)).withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1)).withGrossContainerWeight(20000.0);

		yardMove1.twinWith(yardMove2);

		harness().writeModels(wiModel);

		layoutYard();

		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();

		runScScheduler(poolGkey);

		assertMoveScheduled(yardMove1.getWiGkey());
		assertMoveScheduled(yardMove2.getWiGkey());
		assertCheScheduled(strad.getCheGkey());
		assertCheScheduled(strad2.getCheGkey());
	}

	/**
	 * Builds a straddle in GLOBAL_POOL whose 75000 kg limit covers the 70000 kg weight-test pair
	 * and whose 20000 kg tolerance covers the 15000 kg gap in the weight-difference test. Its
	 * status is fixed to WORKING through withPropertyUnmodifiable. Tests use it with
	 * createScheduledItvMove, so its suitability does not account for moves left unscheduled.
	 */
	public CheBuilder createCapableStraddle(@NotNull final WiModel inModel) {
		return inModel.getCheModel().createStraddle()
				.withPool("GLOBAL_POOL")
				.withCheMaxWeightCapabilityInKg(75000.0)
				.withCheTwinDiffWgtToleranceInKg(20000.0)
				.withPropertyUnmodifiable(CheBuilder.CHE_STATUS, CheStatusEnum.WORKING);
	}
}
