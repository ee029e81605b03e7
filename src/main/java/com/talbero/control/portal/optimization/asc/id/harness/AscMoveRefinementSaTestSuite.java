/*
 * Builds an ASC yard block with one ASC and a single quay-crane inter-stack move, writes it to the
 * database, runs the ASC scheduler and checks that the one scheduled move starts and ends in
 * different stacks. It then dispatches the move, aborts the dispatch, places a container at the
 * move's destination and schedules again. The second run must report one deferred move, keep
 * distinct endpoints and leave the unit visit with two work instructions. Each of the two
 * protected helpers does its work inside its own session, one undoing a dispatch and one counting
 * a unit visit's current work instructions.
 */
package com.talbero.control.portal.optimization.asc.id.harness;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscMoveAssertions;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.testharness.JobStepConfigurationFixture;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.io.Serializable;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class AscMoveRefinementSaTestSuite extends BaseN4Test {

	@Override
	protected Collection<TestFixture> getFixtures() {
		return ImmutableList.of(
				CheFixture.INSTANCE, YardFixture.INSTANCE, WorkInstructionFixture.INSTANCE, JobStepConfigurationFixture.INSTANCE, CraneInventoryFixture.INSTANCE
		);
	}

	/**
	 * An ascmove should never have the same start and end position.
	 */
	@Test
	public void testInboundSplitMoveDoesNotHaveSameFromAndToPosition() throws BizViolation {

		// -------------------------------------------------
		// Yard layout and Cranes
		// -------------------------------------------------
		// Create Asc block
		YardModel yardModel = YardModelFactory.createMegaAscBlock();
		// Create ASC inside the block
		CheModel cheModel = new CheModel(yardModel);
		// The ASC covers block ML and a range of block MB, and starts at MB 1,1,1 so the scheduler
		// has a known position to plan its first travel from.
		cheModel.createAsc()
				.coveringBlock("ML")
				.coveringRange(new BasicBlockRange("MB", 1, 40, 1, 2, 1, 6, TZBlockAssociationEnum.ROWLOW))
				.withLastKnownPosition(yardModel.coordinate("MB", 1, 1, 1));
		// Create QCs inside the yard
		QuayCraneInventoryModelBuilder modelBuilder = new QuayCraneInventoryModelBuilder(cheModel);
		// The only move carries a 20-length unit from ML 1,1,1 to MB 38,1,1, crossing from one
		// covered block into the other.
		QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = modelBuilder.createInterStackMoveLength20()
				.withCurrentYardPosition(yardModel.coordinate("ML", 1, 1, 1))
				.withDestinationYardPosition(yardModel.coordinate("MB", 38, 1, 1));
		// Limiting the unit visit's allocation to MB stack 38 ties the move's destination to the
		// slot that is filled with another container later in the test.
		moveBuilder.getUfv().withAllocationRanges(new IBlockRange[]{yardModel.range("MB", 38, 38, 1, 1)});
		modelBuilder.createQcWithSingleTrolley();

		// -------------------------------------------------
		// Write model to the database
		// -------------------------------------------------
		harness().writeModels(modelBuilder, new N4SetupModel[0]);
		// Guards the later size checks of 1, which only make sense if the builder produced exactly
		// this one move.
		Assert.assertEquals(1L, modelBuilder.getMoves().size());

		// -------------------------------------------------
		// Run scheduler
		// -------------------------------------------------
		Serializable blockGkey = yardModel.getBlockGkey("MB");
		// Wraps the default configuration so that only the revision minimum workload differs, set
		// to 1 for this one-move model.
		AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider(AscTestUtils.getDefaultAscidConfigProvider());
		configProvider.setRevisionMinWorkload(1);
		AscSchedulerTestResults testResults = ControlTestUtils.runAscScheduler(harness().getUserForYard(), blockGkey, configProvider);

		//   Verify that schedule built by scheduler contains only one move
		//   The ASC move start position and end position is not the same
		IndexSet<IAscMove> ascMoves = testResults.getResultsModel().getMoves();
		Assert.assertEquals(1L, ascMoves.size());
		// The start and end waypoints of the only scheduled move must not fall in the same stack.
		Assert.assertFalse(ascMoves.getByIndex(1).getStartWaypoint().isSameStack(ascMoves.getByIndex(1).getEndWaypoint()));
		// Assign and dispatch the corresponding WI of the move
		ControlTestUtils.runCheDispatcher(harness().getUserForYard());

		//   Verify that the WI state is UNKNOWN
		Serializable ascMoveGkey = ascMoves.getByIndex(1).getMoveGkey();
		// The scheduled move must have been persisted with a gkey, because the session lambdas
		// below hydrate it by that key.
		Assert.assertNotNull(ascMoveGkey);
		session().openAndRun(() -> AscMoveAssertions.assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN));
		// After dispatch the unit visit holds two current work instructions for its single builder
		// move.
		assertUfvWorkInstructionCount(moveBuilder.getUfv().getUfvGkey(), 2);

		// -------------------------------------------------
		// Abort WI assigned to CHE
		// -------------------------------------------------
		cancelDispatchedAscMove(ascMoveGkey);

		// Put a container at the destination of the dispatched move
		session().openAndRun(() -> {
			// The blocking container is created in the move's destination slot, read from the
			// persisted move in the same session.
			AscMove ascMove = AscMove.hydrate(ascMoveGkey);
			LocPosition destination = ascMove.createAscmoveDestinationLocPosition();
			UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard("03XY5555", "2200", destination.getPosSlot());
			Assert.assertNotNull(uyv2);
			uyv2.getUyvUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "TEST");
		});
		// Clears the cached live positions for the yard so the next scheduler run sees the
		// container just created.
		YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getYardKey(harness().getUserForYard()));

		// -------------------------------------------------
		// Rebuild the schedule again
		//   Assert that the UFV still has a WI count of 2
		//   The ASC move still has a unique start and end position
		// -------------------------------------------------
		AscSchedulerTestResults testResults2 = ControlTestUtils.runAscScheduler(harness().getUserForYard(), blockGkey);
		IndexSet<IAscMove> ascMoves2 = testResults2.getResultsModel().getMoves();
		// The deferred count is read as an Integer property of the results model and must be
		// exactly 1.
		Assert.assertEquals(1L, ((Integer) testResults2.getResultsModel().getOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY")).intValue());
		Assert.assertEquals(1L, ascMoves2.size());
		Assert.assertFalse(ascMoves2.getByIndex(1).getStartWaypoint().isSameStack(ascMoves2.getByIndex(1).getEndWaypoint()));
		//   Assign and dispatch the corresponding WI of the move
		ControlTestUtils.runCheDispatcher(harness().getUserForYard());
		// Rescheduling and dispatching again must not add or remove work instructions; the count
		// stays at 2.
		assertUfvWorkInstructionCount(moveBuilder.getUfv().getUfvGkey(), 2);

		//   Verify that the WI state is PENDING_DISPATCH
		Serializable ascMoveGkey2 = ascMoves2.getByIndex(1).getMoveGkey();
		Assert.assertNotNull(ascMoveGkey2);
		// Unlike the first dispatch, which left UNKNOWN, the work assignment is now expected to be
		// PENDING_DISPATCH.
		session().openAndRun(() -> AscMoveAssertions.assertWaStatusForAscMove(ascMoveGkey2, WaStatusEnum.PENDING_DISPATCH));
	}

	/**
	 * Marks the work assignment ABORTED before detaching it from the work instruction; reversing
	 * the order would leave the assignment unreachable through the work instruction and its status
	 * unchanged. The dispatch flag and the CHE id are cleared in the same session.
	 */
	protected void cancelDispatchedAscMove(@NotNull Serializable inAscMoveGkey) {
		session().openAndRun(() -> {
			AscMove ascMove = AscMove.hydrate(inAscMoveGkey);
			WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
			wi.getWiCheWorkAssignment().setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
			wi.updateWiEcStateDispatch(false);
			wi.setCheFromCheId(null);
			wi.updateWiCheWorkAssignment(null);
		});
	}

	/**
	 * Hydrates the unit visit inside a session and fails with a message naming the expected count
	 * if the visit is missing or its current work instruction list has another size.
	 */
	protected void assertUfvWorkInstructionCount(@NotNull Long inUfvGkey, int inExpectedWiCount) {
		session().openAndRun(() -> {
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
			Assert.assertNotNull("ufv cannot be null, we are expecting " + inExpectedWiCount + " work instructions",
					ufv);
			Assert.assertEquals("unexpected number of work instructions for " + ufv, inExpectedWiCount,
					ufv.getCurrentWiList().size());
		});
	}

}
