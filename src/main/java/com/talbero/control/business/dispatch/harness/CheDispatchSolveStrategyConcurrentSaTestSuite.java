package com.talbero.control.business.dispatch.harness;

import com.google.common.util.concurrent.MoreExecutors;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscMoveTypeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.portal.dispatch.ICheDispatchDataProvider;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.util.concurrent.NamedThreadFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;
import org.testng.annotations.BeforeTest;

/**
 * This tests cases for <code>CheDispatchSolveStrategyConcurrentSa</code>
 */

public class CheDispatchSolveStrategyConcurrentSaTestSuite extends BaseN4Test implements RtgMixin {


	/**
	 * DEBUG on both dispatch packages makes the cancellation and dispatch decisions visible in the
	 * test log.
	 */
	@BeforeTest
    public void setUp() {

		_loggers.setLevel("com.talbero.extension.dispatch.auto", Level.DEBUG);
		_loggers.setLevel("com.talbero.control.business.dispatch", Level.DEBUG);
	}

	/**
	 * Creating an ASC move to a tier position that is already occupied by a container
	 */
	@Test()
	public void testSlotOccupiedViolationConflictConcurrent() {

		//(1) Write the RTG model
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Both ASCs cover the whole lane, the first parked at A1 row 1 and the second at row 10,
		// so either can reach every move's positions.
		RtgModelBuilder.RtgCraneBuilder che1 = builder.createCrane()
				.coveringEntireLane()
				.withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC)
				.withLastKnownPosition(builder.stack("A1", 1, 1));
		RtgModelBuilder.RtgCraneBuilder che2 = builder.createCrane()
				.coveringEntireLane()
				.withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC)
				.withLastKnownPosition(builder.stack("A1", 10, 1));

		// Both moves target A1 row 3 tier 1. Move1 is dispatched to the first ASC; move2 is only
		// assigned, so dispatching it would put a second container into the same slot.
		RtgModelBuilder.RtgMoveBuilder move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 1))
				.dispatchMoveToCrane(che1);
		RtgModelBuilder.RtgMoveBuilder move2 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 10, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 1))
				.assignTo(builder.crane(1));


		harness().writeModels(builder);

		//(2) Fetch the workflow.
		Long waGkey1 = (Long) move1.findResource(RtgModelBuilder.CHE_WA_GKEY);
		TestCase.assertNotNull(waGkey1);
		// Advancing past the lift puts move1's container in the air, so its destination slot is
		// claimed before the conflicting move is created.
		WorkflowExecution workflowExecution = execute(waGkey1)
			.advancePast(HandleAscContainerLifted.class);

		//(3) Create a conflicting ASC move.
		createAscMove(builder.getRtgLane().findBlockByName("A1").getBlockGkey(), che2.getCheGkey(), move2.getLiftWiGkey(), WaMovePurposeEnum.INTRASTACK, 1L);

		//(4) Complete the workflow, so that the ASC returns to the job search step.
		completeWorkflowAndDispatchConcurrently(workflowExecution);

		//(5) Ensure that the conflicting ASC move does not get assigned to the ASC.
		assertNoActiveWaForChe(che2.getCheGkey());
	}

	/**
	 * Creating an ASC move that will cause an overstow violation
	 */
	@Test()
	public void testOverstowViolationConflictConcurrent() {

		//(1) Write the RTG model
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder.RtgCraneBuilder che1 = builder.createCrane()
				.coveringEntireLane()
				.withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC)
				.withLastKnownPosition(builder.stack("A1", 1, 1));
		RtgModelBuilder.RtgCraneBuilder che2 = builder.createCrane()
				.coveringEntireLane()
				.withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC)
				.withLastKnownPosition(builder.stack("A1", 10, 1));

		// Move1 stacks onto row 3 tier 2, while move2 lifts the container from row 3 tier 1
		// beneath it, which would leave move1's box overstowing a removed container.
		RtgModelBuilder.RtgMoveBuilder move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 2))
				.dispatchMoveToCrane(che1);
		RtgModelBuilder.RtgMoveBuilder move2 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 3, 1, 1))
				.to(builder.coordinate("A1", 10, 1, 1))
				.assignTo(builder.crane(1));


		harness().writeModels(builder);

		//(2) Fetch the workflow.
		Long waGkey1 = (Long) move1.findResource(RtgModelBuilder.CHE_WA_GKEY);
		TestCase.assertNotNull(waGkey1);
		WorkflowExecution workflowExecution = execute(waGkey1)
			.advancePast(HandleAscContainerLifted.class);

		//(3) Create a conflicting ASC move.
		createAscMove(builder.getRtgLane().findBlockByName("A1").getBlockGkey(), che2.getCheGkey(), move2.getLiftWiGkey(), WaMovePurposeEnum.TRANSFER_OUT, 1L);

		//(4) Complete the workflow, so that the ASC returns to the job search step.
		completeWorkflowAndDispatchConcurrently(workflowExecution);

		//(5) Ensure that the conflicting ASC move does not get assigned to the ASC.
		assertNoActiveWaForChe(che2.getCheGkey());
	}

	/**
	 * Creating an ASC move whose intermediate position will cause a Slot Over Hang Violation
	 * (this is only considered a violation for automated cranes and the source position of a transfer-in
	 * is always an intermediate position so that it can be picked up)
	 */
	@Test()
	public void testSlotOverHangViolationConflictConcurrent() {

		//(1) Write the RTG model
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder.RtgCraneBuilder che1 = builder.createCrane()
				.coveringEntireLane()
				.withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC)
				.withLastKnownPosition(builder.stack("A1", 1, 1));
		RtgModelBuilder.RtgCraneBuilder che2 = builder.createCrane()
				.coveringEntireLane()
				.withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC)
				.withLastKnownPosition(builder.stack("A1", 10, 1));


		// Move1 empties row 3 tier 1, and move2 lands at row 3 tier 2, which would leave its
		// container hanging over an empty tier.
		RtgModelBuilder.RtgMoveBuilder move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 3, 1, 1))
				.to(builder.coordinate("A1", 2, 1, 1))
				.dispatchMoveToCrane(che1);
		RtgModelBuilder.RtgMoveBuilder move2 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 10, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 2))
				.assignTo(builder.crane(1));

		harness().writeModels(builder);

		//(2) Fetch the workflow.
		Long waGkey1 = (Long) move1.findResource(RtgModelBuilder.CHE_WA_GKEY);
		TestCase.assertNotNull(waGkey1);
		WorkflowExecution workflowExecution = execute(waGkey1)
			.advancePast(HandleAscContainerLifted.class);

		//(3) Create a conflicting ASC move.
		createAscMove(builder.getRtgLane().findBlockByName("A1").getBlockGkey(), che2.getCheGkey(), move2.getLiftWiGkey(), WaMovePurposeEnum.INTRASTACK, 2L);

		//(4) Complete the workflow, so that the ASC returns to the job search step.
		completeWorkflowAndDispatchConcurrently(workflowExecution);

		//(5) Ensure that the conflicting ASC move does not get assigned to the ASC.
		assertNoActiveWaForChe(che2.getCheGkey());
	}

	/**
	 * Creating an ASC move that is dependent on the completion of another ASC move (i.e., plannedTier)
	 */
	@Test()
	public void testPlannedPositionIsHanging() {

		// A one-element array lets the session lambda hand the fetched move back, since a captured
		// local must be effectively final.
		final AscMove[] ascMoves = new AscMove[1];

		//(1) Write the RTG model
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder.RtgCraneBuilder che1 = builder.createCrane()
				.coveringEntireLane()
				.withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC)
				.withLastKnownPosition(builder.stack("A1", 1, 1));
		RtgModelBuilder.RtgCraneBuilder che2 = builder.createCrane()
				.coveringEntireLane()
				.withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC)
				.withLastKnownPosition(builder.stack("A1", 10, 1));

		RtgModelBuilder.RtgMoveBuilder move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 3, 1, 1))
				.to(builder.coordinate("A1", 2, 1, 1))
				.dispatchMoveToCrane(che1);
		// This uses the same layout as the overhang case, but the planned-tier rule is checked
		// directly against the data provider instead of by running the dispatcher.
		RtgModelBuilder.RtgMoveBuilder move2 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 10, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 2))
				.assignTo(builder.crane(1));

		harness().writeModels(builder);

		//(2) Fetch the workflow.
		Long waGkey1 = (Long) move1.findResource(RtgModelBuilder.CHE_WA_GKEY);
		TestCase.assertNotNull(waGkey1);

		//(3) Create a conflicting crane move. Do not advance the workflow.
		createAscMove(builder.getRtgLane().findBlockByName("A1").getBlockGkey(), che2.getCheGkey(), move2.getLiftWiGkey(), WaMovePurposeEnum.INTRASTACK, 3L);

		//(4) Retrieve the ASC move object for move2
		session().openAndRun(() -> {ascMoves[0] = AscTestUtils.getAscMoveManager().findMoveByWorkInstruction(move2.getLiftWiGkey());});

		ICheDispatchDataProvider cheDispatcherDataProvider = ControlTestUtils.getCheDispatcherDataProvider();
		TestCase.assertNotNull(cheDispatcherDataProvider);

		// Before move1 runs, its container still sits at A1 row 3 tier 1, so the next unoccupied
		// tier in that stack is 2. Only tier 2 is allowed; tiers 3 and 1 are rejected.
		assertPlannedTierIsAllowed(cheDispatcherDataProvider, ascMoves[0], 3L, false);
		assertPlannedTierIsAllowed(cheDispatcherDataProvider, ascMoves[0], 2L, true);
		assertPlannedTierIsAllowed(cheDispatcherDataProvider, ascMoves[0], 1L, false);

		//(5) Advance the workflow for move1 past the container lift, so that the blocking container is moved.
		execute(waGkey1).advancePast(HandleAscContainerLifted.class);

		// After move1's container is lifted out of row 3, the stack is empty, so tier 1 becomes
		// the only allowed planned tier and tier 2 is now rejected.
		assertPlannedTierIsAllowed(cheDispatcherDataProvider, ascMoves[0], 3L, false);
		assertPlannedTierIsAllowed(cheDispatcherDataProvider, ascMoves[0], 2L, false);
		assertPlannedTierIsAllowed(cheDispatcherDataProvider, ascMoves[0], 1L, true);
	}

	/**
	 * Asserts if the given planned tier is allowed or not.
	 * @param inCheDispatcherDataProvider The data provider; must not be null.
	 * @param inAscMove The ASC move; must not be null.
	 * @param inPlannedTier The planned tier; must not be null.
	 * @param inExpected The expected output, true = allowed.
	 */
	private void assertPlannedTierIsAllowed(@NotNull ICheDispatchDataProvider inCheDispatcherDataProvider,
	                                        @NotNull AscMove inAscMove,
	                                        @NotNull Long inPlannedTier,
	                                        boolean inExpected) {

		session().openAndRun(() -> {
			// A planned tier of zero leaves the move's stored destination tier unchanged. Every
			// call in this suite passes 1, 2 or 3.
			if (inPlannedTier != 0) {
				inAscMove.setAscmoveDestTier(inPlannedTier);
			}

			// The stack gkey and tier are read back from the move after any update, so the check
			// sees the tier just set.
			boolean isAllowed = inCheDispatcherDataProvider.isThisNextUnoccupiedTier(
					inAscMove.getAscmoveDestYardStackGkey(), inAscMove.getAscmoveDestTier(), TimeFrame.CURRENT);
			TestCase.assertEquals(inExpected, isAllowed);
		});
	}

	/**
	 * Completes the un-conflict workflow and runs the Dispatcher, concurrently.
	 * @param inWorkflowExecution The workflow execution object.
	 */
	protected void completeWorkflowAndDispatchConcurrently(WorkflowExecution inWorkflowExecution) {

		// A single named worker thread completes the workflow while the dispatcher runs on the
		// test thread. The two therefore overlap, which is the concurrency this suite exercises.
		ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(getTestName()));

		try {

			executor.execute(inWorkflowExecution::complete);
			ControlTestUtils.runCheDispatcher(harness().getUserForYard());

		} finally {
			// This runs in finally, so the executor is shut down even if the dispatcher throws.
			// The test fails unless workflow completion ends within 2 seconds. A failure here
			// replaces any exception thrown in the try block.
			Assert.assertTrue(MoreExecutors.shutdownAndAwaitTermination(executor, 2L, TimeUnit.SECONDS));
		}
	}

	/**
	 * Asserts that there are no active WA's for the given ASC.
	 * @param inCheGkey The CHE gkey; must not be null.
	 */
	protected void assertNoActiveWaForChe(@NotNull Long inCheGkey) {

		session().openAndRun(() -> {
			Che asc = Che.hydrate(inCheGkey);
			TestCase.assertNotNull(asc);

			List<WorkAssignment> waList = ControlTestUtils.getControlFinder().findWorkAssignmentForChe(asc, WaStatusEnum.UNKNOWN);
			TestCase.assertTrue("Che should not be dispatched", waList.isEmpty());
		});
	}

	/**
	 * Creates an ASC move.
	 * @param inBlockGkey The block GKey.
	 * @param inCheGkey The CHE GKey.
	 * @param inWiGkey The WI GKey.
	 * @param inWaMovePurpose The WA move purpose.
	 * @param inDestTier The destination plannedTier.
	 */
	protected void createAscMove(Long inBlockGkey, @NotNull Long inCheGkey, @NotNull Long inWiGkey, WaMovePurposeEnum inWaMovePurpose, Long inDestTier) {

		session().openAndRun(() -> {

			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			TestCase.assertNotNull(wi);

			Che asc = Che.hydrate(inCheGkey);
			// The WA is created in PENDING_DISPATCH so the dispatcher can consider it. Its gkey is
			// linked to the move below.
			WorkAssignment ascWa = WorkAssignment.create(asc, WaStatusEnum.PENDING_DISPATCH, inWaMovePurpose);

			AscMove ascMove = new AscMove();
			ascMove.setAscmoveYard(ContextHelper.getThreadYard());
			ascMove.setAscmoveBlockGkey(inBlockGkey);
			ascMove.setAscmoveMoveType(ControlAscMoveTypeEnum.YARD);
			ascMove.setAscmoveTransferType(ControlHorizTransferTypeEnum.ASYNC_PUT_SOFT);
			// The origin stack comes from the unit's last known position with tier fixed at 1. The
			// destination stack comes from the WI position, with the tier the caller passes.
			ascMove.setAscmoveOriginYardStackGkey(wi.getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnGkey());
			ascMove.setAscmoveOriginTier(1L);
			ascMove.setAscmoveDestYardStackGkey(wi.getWiPosition().getPosBin().getAbnGkey());
			ascMove.setAscmoveDestTier(inDestTier);
			ascMove.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
			ascMove.setAssignedCrane(inCheGkey, 1L);
			ascMove.setAscmoveWorkInstructionGkey(inWiGkey);
			ascMove.setAscmovePurpose(inWaMovePurpose);
			ascMove.setAscmoveWorkAssignmentGkey(ascWa.getWorkassignmentGkey());
			ascMove.setAscmoveStartTime(ArgoUtils.timeNow());
			HibernateApi.getInstance().save(ascMove);
		});
	}
}
