/*
 * Checks that the straddle-carrier scheduler handles single load moves against one straddle in a
 * quay-crane inventory model. These cases are covered: a plain load is scheduled; a load over the
 * straddle's weight capability is not; a load that already has an ItvMove record is not given a
 * new one; a load that is already dispatched is not given a new one; a pool with no straddle
 * schedules nothing; and a straddle whose last position comes from a row section still gets the
 * move. Each test writes the model, lays out the yard, runs the scheduler by pool gkey, then
 * asserts either through the harness or by reading ItvMove records through the data accessor
 * inside a session.
 */
package com.talbero.control.portal.optimization.itvstraddle.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.IHtSchedulerDataAccessorProvider;
import com.talbero.control.business.htscheduler.access.AbstractHtSchedulerDataAccessor;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.business.htscheduler.harness.StraddleCarrierSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.control.portal.optimization.htscheduler.model.IItvMove;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;
import com.talbero.yard.testharness.che.ChePoolBuilder;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test suite for scheduling of single load moves.
 *<p>This test suite contains test cases where one straddle is available for scheduling with one load move in the queue.
 */
public class HtSchedulerSingleStraddleLoadMoveSaTestSuite extends BaseN4Test implements StraddleCarrierSchedulerMixin, HtWorkflowMixin {

	/**
	 * Equipment and crane-inventory fixtures must be loaded before any test writes its model.
	 */
	@Override
	protected Collection<TestFixture> getFixtures() {
		return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE);
	}

	/**
	 * Basic case: one straddle with no limits and one load picked from T (1, 1, 1) should be
	 * scheduled.
	 */
	@Test
	public void testSingleStraddleLoadMove() throws BizViolation {

		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
		YardModel yardModel = modelBuilder.getYardModel();
		CheBuilder strad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1));
		harness().writeModels(modelBuilder);
		layoutYard();
		// The pool gkey is read from the straddle's pool; if that pool is absent, requireNonNull
		// throws with the message instead of running the scheduler.
		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
		runScScheduler(poolGkey);

		assertMoveScheduled(loadMove1.getWiGkey());
	}

	/**
	 * The move is 35000 kg against a 30000 kg capability, so the only straddle cannot lift it and
	 * the move stays unscheduled.
	 */
	@Test
	public void testSingleStraddleLoadMoveNotScheduledDueToWeight() throws BizViolation {

		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
		YardModel yardModel = modelBuilder.getYardModel();
		CheBuilder strad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheMaxWeightCapabilityInKg(30000.0);

		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1)).withGrossContainerWeight(35000.0);
		harness().writeModels(modelBuilder);
		layoutYard();
		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
		runScScheduler(poolGkey);

		assertMoveNotScheduled(loadMove1.getWiGkey());
	}

	/**
	 * Saves a SCHEDULED ItvMove for the load before the scheduler runs, then checks that the
	 * record found afterwards for the WI is that same record.
	 */
	@Test
	public void testMoveNotScheduledExistingItvMove() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
		YardModel yardModel = modelBuilder.getYardModel();
		CheBuilder strad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1));
		harness().writeModels(modelBuilder);
		layoutYard();
		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
		// lastMove is the load created just above, since it is the only move in this model.
		Long wiGkey = modelBuilder.lastMove().getWiGkey();
		// Converts now to an Instant and subtracts ten minutes, so the record looks ten minutes
		// old; for example, 12:00 becomes 11:50.
		Date tenMinAgo = Date.from(Instant.from(ArgoUtils.timeNow().toInstant()).minus(Duration.ofMinutes(10)));

		// The save runs in its own session, and the lambda returns the key, so the gkey can be
		// compared after the scheduler run.
		Long itvMoveGkey = session().openAndGet(() -> {
			ItvMove itvMove = new ItvMove(wiGkey, strad.getCheGkey(), strad.getCheName(), poolGkey, tenMinAgo,
					ContextHelper.getThreadYard(), WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.SCHEDULED,
					"NULL", ControlItvMoveTwinCarryTypeEnum.NONE, 1);
			// The snapshot time is set to the same ten-minute-old time as the creation time.
			itvMove.setItvmoveSnapshotTime(tenMinAgo);
			getHibernateApi().save(itvMove);
			return itvMove.getItvmoveGkey();
		});

		runScScheduler(poolGkey);

		session().openAndRun(() -> {
			// Reads the active-status ItvMove records for the pool, keyed by WI gkey, as of the
			// current time.
			Map<Long, IItvMove> itvMoveMap = getDataAccessor().collectItvMoves(poolGkey, ArgoUtils.timeNow(), AbstractHtSchedulerDataAccessor.ACTIVE_ITV_MOVE_STATUS_SET);
			Assert.assertEquals("Itv Move found should be existing one", itvMoveGkey, itvMoveMap.get(wiGkey).getItvMoveGkey());
		});
	}

	/**
	 * The WI gets a DISPATCHED ItvMove and an ACCEPTED work assignment for the straddle, so the
	 * scheduler should treat it as already under way.
	 */
	@Test
	public void testMoveNotScheduledAfterAlreadyDispatched() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
		YardModel yardModel = modelBuilder.getYardModel();
		CheBuilder strad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1));
		harness().writeModels(modelBuilder);
		layoutYard();
		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
		Long wiGkey = modelBuilder.lastMove().getWiGkey();
		// One captured time is used both for the saved record and for the later query, so the two
		// cannot drift apart.
		Date currentTime = ArgoUtils.timeNow();

		session().openAndRun(() -> {
			ItvMove itvMove = new ItvMove(wiGkey, strad.getCheGkey(), strad.getCheName(), poolGkey, currentTime,
					ContextHelper.getThreadYard(), WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.DISPATCHED,
					"NULL", ControlItvMoveTwinCarryTypeEnum.NONE, 1);
			itvMove.setItvmoveSnapshotTime(currentTime);
			getHibernateApi().save(itvMove);

			// In the same session, the straddle's work assignment is attached to the WI, linking
			// the move to that straddle.
			Che che = Che.hydrate(strad.getCheGkey());
			WorkAssignment cheWa = WorkAssignment.create(che, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.UNKNOWN);
			WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
			wi.updateWiCheWorkAssignment(cheWa);
		});

		runScScheduler(poolGkey);

		session().openAndRun(() -> {
			// The check passes only if, under the active status set, neither the saved DISPATCHED
			// record nor a new one is returned for this WI.
			Assert.assertFalse("New ItvMove should not be created since move is already dispatched",
					getDataAccessor().collectItvMoves(poolGkey, currentTime, AbstractHtSchedulerDataAccessor.ACTIVE_ITV_MOVE_STATUS_SET).containsKey(wiGkey));
		});
	}

	/**
	 * The pool exists but holds no straddle, so nothing can take the load.
	 */
	@Test
	public void testSingleLoadNoStraddlesAvailable() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
		YardModel yardModel = modelBuilder.getYardModel();
		ChePoolBuilder chePool = modelBuilder.getCheModel().createPool("GLOBAL_POOL");

		modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1));
		harness().writeModels(modelBuilder);
		layoutYard();
		runScScheduler(chePool.getPoolGkey());

		assertMoveNotScheduled(modelBuilder.lastMove().getWiGkey());
	}

	// Last known position is a row section; the che last position is set from the last known location
	@Test
	public void testScheduleStraddleWithLkpAsSection() {
		// Uses the plain single-trolley builder and a separately created pool named SC_POOL,
		// instead of the straddle variant with GLOBAL_POOL.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
		CheModel cheModel = modelBuilder.getCheModel();
		ChePoolBuilder pool = cheModel.createPool("SC_POOL");
		// The last known position is a whole row (T row 1), not a single slot.
		CheBuilder strad = cheModel.createStraddle().withPool(pool).withLastKnownPosition(modelBuilder.getYardModel().row("T", 1));

		modelBuilder.createLoadMove().withCurrentYardPosition(modelBuilder.coordinate("T", 1, 1, 1));
		harness().writeModels(modelBuilder);

		layoutYard();
		// Runs after the yard layout so that the last-known location resolves; its position id is
		// copied into the straddle's last position.
		session().openAndRun(() -> {
			Che che = Che.hydrate(strad.getCheGkey());
			che.setCheLastPosition(che.getCheLastKnownLocPos().getPosLocId());
		});

		runScScheduler(pool.getPoolGkey());
		assertMoveScheduled(modelBuilder.lastMove().getWiGkey());
	}

	/**
	 * Fetches the accessor through the provider bean registered as
	 * htSchedulerDataAccessorProvider; the cast fails with ClassCastException if that bean is
	 * another type.
	 */
	private static IHtSchedulerDataAccessor getDataAccessor() {
		IHtSchedulerDataAccessorProvider accessorProvider = (IHtSchedulerDataAccessorProvider) PortalApplicationContext.getBean("htSchedulerDataAccessorProvider");
		return accessorProvider.getDataAccessor();
	}

}
