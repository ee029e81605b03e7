/*
 * Integration test that writes a single rail-load move into the harness and runs the RGC scheduler
 * for its track plan. It then checks, in a new session, that the persisted work instruction
 * received both a nominated CHE and an estimated move time.
 */
package com.talbero.control.portal.optimization.rgc.harness;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.rgc.harness.RgcSchedulerMixin;
import com.talbero.control.testharness.RailMoveFixture;
import com.talbero.control.testharness.model.RailMoveModel;
import com.talbero.control.testharness.model.RailMoveModelFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.TrackPlanFixture;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.inventory.InventoryFixture;

import java.util.Collection;
import java.util.concurrent.ExecutionException;

import org.junit.Assert;
import org.junit.Test;

public class RgcLoadMoveSaTestSuite extends BaseN4Test implements RgcSchedulerMixin {
	/**
	 * These fixtures are what the harness prepares before each test: track plan, rail moves, yard
	 * and inventory.
	 */
	protected Collection<TestFixture> getFixtures() {
		return ImmutableList.of(TrackPlanFixture.INSTANCE,
								RailMoveFixture.INSTANCE,
								YardFixture.INSTANCE,
								InventoryFixture.INSTANCE);
	}

	@Test
	public void testOneRailLoad() throws ExecutionException, InterruptedException {
		RailMoveModel railMoveModel = RailMoveModelFactory.oneRailLoadMove();
		harness().writeModel(railMoveModel);
		// The scheduler runs after writeModel, so the persisted move is visible to it, and it is
		// keyed by the track plan's gkey.
		runRgcScheduler(railMoveModel.getTrackPlanModel().getTrackPlanGkey());
		// Verify the work instruction has a nominated CHE and an estimated move time
		session().openAndRun(() ->{
			// In this one-move model the last move is the rail load, so its work instruction is
			// reloaded to see what the scheduler stored.
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, railMoveModel.lastMove().getWiGkey());
			Assert.assertNotNull(wi);
			Assert.assertNotNull(wi.getWiNominatedChe());
			Assert.assertNotNull(wi.getWiEstimatedMoveTime());
		});
	}
}
