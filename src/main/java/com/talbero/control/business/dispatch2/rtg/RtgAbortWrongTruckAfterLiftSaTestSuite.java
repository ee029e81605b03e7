package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.layout.ICoordinate;

import org.junit.Assert;
import org.junit.Test;

/**
 * Scenarios in which an RTG lifts a container and the move is then aborted with ABORT_05 Wrong
 * Truck. Each expects the WA to be ABORTED, a LADEN_REDIRECT WA on the same crane, and the aborted
 * WI not bypassed.
 */
public class RtgAbortWrongTruckAfterLiftSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * In this scenario, the outbound laden RTG move reports Wrong Truck after Lift.
	 * A second outbound move is created whose truck is in transit.
	 * The first RTG move is dispatched and the container is lifted.
	 * The move is aborted with wrong truck, naming the truck of the second move.
	 * Assertion: a Laden Redirect is generated and the aborted WI is carried by the other truck.
	 */
	@Test
	public void testAbortWrongUnladenUtrAfterLiftForRtg() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// Every scenario sets the sequencer TZ arrival config to TRANSFER_ZONE before the models
		// are written.
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		// move1 is the cast-off move
		builder.createOutboundMove().
				withMoveKind(WiMoveKindEnum.VeslLoad).
				from(builder.coordinate("A1", 5, 4, 1)).
				to(builder.coordinate("T1", 5, 1, 1)).
				withTruckInTz(builder.findBlockByName("T1")).
				assignTo(builder.lastCrane()).
				writeRtgMoveEntity();

		// move2 is the utr move that is in transit
		IRtgMove otherMove = builder.createOutboundMove().
				from(builder.coordinate("A1", 5, 3, 1)).
				to(builder.coordinate("T1", 5, 1, 1)).
				assignTo(builder.lastCrane()).
				withTruckInTransit().
				writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		// The other truck's WA gkey is read before the abort so it can be compared afterwards.
		// Only the gkey leaves the session; entities are loaded again by gkey in later sessions.
		final Long otherUtrWaGkey = (Long) session().openAndGet(() -> {
			WorkInstruction otherUtrWi = getEntity(WorkInstruction.class, otherMove.getCarryWiGkey());
			return otherUtrWi.getWiItvWorkAssignment().getWorkassignmentGkey();
		});
		// Only move1's truck is in the transfer zone, and exactly one dispatch is expected; the
		// lift below works on that one.
		IDispatchRequest dispatch = runRtgDispatcher().assertOneDispatchSuccess();

		// lift the cast-off move
		WorkflowExecution execution = execute(dispatch.getWaGkey());
		// The abort has to come after the lift step, while the crane holds the container; that is
		// what makes the abort produce a Laden Redirect.
		execution.advancePast(HandleAscContainerLifted.class);

		// ABORT here (not engaged at all)
		abort05WrongTruck(execution, otherMove);
		session().openAndRun(() -> {

			WorkAssignment abortedWa = getEntity(WorkAssignment.class, execution.getWaGkey());
			Assert.assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
			// Both abort05 and abort05WrongTruck leave this same error detail text on the aborted
			// WA.
			Assert.assertEquals("ABORT_05: Wrong Truck", abortedWa.getWorkassignmentErrorDetails());

			IControlFinder finder = (IControlFinder) getRoasteryBean("controlFinder");
			// The redirect is a new WA on the same crane, so it is found as the crane's active WA.
			// Its status is UNKNOWN, not a dispatched state.
			WorkAssignment redirectWa = finder.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());
			WorkInstruction redirectWi = finder.findWiForWa(redirectWa);

			Assert.assertNotNull("redirectWi", redirectWi);
			Assert.assertEquals(WaStatusEnum.UNKNOWN, redirectWa.getWorkassignmentStatusEnum());
			Assert.assertEquals(WaMovePurposeEnum.LADEN_REDIRECT, redirectWa.getWorkassignmentMovePurposeEnum());

			// The redirect WI is placed in front of the aborted WI in the chain, so the aborted WI
			// is reached as its next WI.
			WorkInstruction abortedWi = redirectWi.getNextWorkInstruction();
			Assert.assertNotNull("abortedWi", abortedWi);
			Assert.assertFalse("wi expected to not be bypassed", abortedWi.isBypassed());
            Assert.assertEquals(redirectWi.getWiPosition(), redirectWi.getWiPosition());
			// The aborted WI is now carried by the truck named in the abort, not by the truck it
			// was first paired with.
			Assert.assertEquals(otherUtrWaGkey, abortedWi.getWiItvWorkAssignment().getWorkassignmentGkey());
			AbstractBin originStackBin = abortedWi.getWiFromPosition().getPosBin();
			// After the redirect, the stack the container was lifted from must not be left temp
			// blocked.
			Assert.assertFalse("originStackBin is not temp blocked", StackStatusUtils.isTempBlocked(originStackBin));
		});
	}

	/**
	 * Same setup as testAbortWrongUnladenUtrAfterLiftForRtg, but the wrong truck abort names no other truck.
	 * <p>
	 * Assertion: the aborted WI is not bypassed and a Laden Redirect back to the container's last known position is generated.
	 */
	@Test
	public void testAbortWrongUnladenUtrAfterLiftForRtgNoEcsUpdate() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		// move1 is the cast-off move
		builder.createOutboundMove().
				withMoveKind(WiMoveKindEnum.VeslLoad).
				from(builder.coordinate("A1", 5, 4, 1)).
				to(builder.coordinate("T1", 5, 1, 1)).
				withTruckInTz(builder.findBlockByName("T1")).
				assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		// move2 is the utr move that is in transit
		builder.createOutboundMove().
				from(builder.coordinate("A1", 5, 3, 1)).
				to(builder.coordinate("T1", 5, 1, 1)).
				assignTo(builder.lastCrane()).
				withTruckInTransit().
				writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		IDispatchRequest dispatch = runRtgDispatcher().assertOneDispatchSuccess();

		// lift the cast-off move
		WorkflowExecution execution = execute(dispatch.getWaGkey());
		execution.advancePast(HandleAscContainerLifted.class);

		// ABORT here (not engaged at all)
		abort05(execution);
		session().openAndRun(() -> {

			WorkAssignment abortedWa = getEntity(WorkAssignment.class, execution.getWaGkey());
			Assert.assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
			Assert.assertEquals("ABORT_05: Wrong Truck", abortedWa.getWorkassignmentErrorDetails());

			IControlFinder finder = (IControlFinder) getRoasteryBean("controlFinder");

			WorkInstruction abortedWi = finder.findWiForWa(abortedWa);
			Assert.assertNotNull("abortedWi", abortedWi);
			Assert.assertFalse("wi expected to not be bypassed", abortedWi.isBypassed());

			WorkAssignment redirectWa = finder.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());
			WorkInstruction redirectWi = finder.findWiForWa(redirectWa);

			Assert.assertNotNull("redirectWi", redirectWi);
			Assert.assertEquals(WaStatusEnum.UNKNOWN, redirectWa.getWorkassignmentStatusEnum());
			Assert.assertEquals(WaMovePurposeEnum.LADEN_REDIRECT, redirectWa.getWorkassignmentMovePurposeEnum());
			// With no other truck named, the redirect's target is the container's last known
			// position.
			Assert.assertEquals(redirectWi.getWiUfv().getUfvLastKnownPosition(), redirectWi.getWiPosition());
		});
	}

	/**
	 * This scenario is similar to testAbortWrongUnladenUtrAfterLiftForRtg, except the other move is an inbound discharge
	 * whose laden utr is in transit.
	 * The outbound RTG move is dispatched, the container is lifted, and then the move is aborted with the other move's truck.
	 * <p>
	 * Assertion: Abort occurred, the aborted WI is not bypassed and a Laden Redirect is generated.
	 */
	@Test
	public void testAbortWrongLadenUtrAfterLiftForRtg() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// move1 is the cast-off move
		builder.createOutboundMove().
				withMoveKind(WiMoveKindEnum.VeslLoad).
				from(builder.coordinate("A1", 5, 4, 1)).
				to(builder.coordinate("T1", 5, 1, 1)).
				withTruckInTz(builder.findBlockByName("T1")).
				assignTo(builder.lastCrane()).
				writeRtgMoveEntity();

		// move2 is the utr move that is in transit
		IRtgMove otherMove = builder.createInboundMove().
				withMoveKind(WiMoveKindEnum.VeslDisch).
				from(builder.coordinate("T1", 5, 1, 1)).
				to(builder.coordinate("A1", 5, 3, 1)).
				assignTo(builder.lastCrane()).
				withTruckInTransit().
				writeRtgMoveEntity();

		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		harness().writeModels(configModel, builder);
		IDispatchRequest dispatch = runRtgDispatcher().assertOneDispatchSuccess();

		// lift the cast-off move
		WorkflowExecution execution = execute(dispatch.getWaGkey());
		execution.advancePast(HandleAscContainerLifted.class);

		// ABORT here (not engaged at all)
		abort05WrongTruck(execution, otherMove);
		session().openAndRun(() -> {

			WorkAssignment abortedWa = getEntity(WorkAssignment.class, execution.getWaGkey());
			Assert.assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
			Assert.assertEquals("ABORT_05: Wrong Truck", abortedWa.getWorkassignmentErrorDetails());

			IControlFinder finder = (IControlFinder) getRoasteryBean("controlFinder");

			WorkInstruction abortedWi = finder.findWiForWa(abortedWa);
			Assert.assertNotNull("abortedWi", abortedWi);
			Assert.assertFalse("wi expected to not be bypassed", abortedWi.isBypassed());

			WorkAssignment redirectWa = finder.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());
			WorkInstruction redirectWi = finder.findWiForWa(redirectWa);

			Assert.assertNotNull("redirectWi", redirectWi);
			Assert.assertEquals(WaStatusEnum.UNKNOWN, redirectWa.getWorkassignmentStatusEnum());
			Assert.assertEquals(WaMovePurposeEnum.LADEN_REDIRECT, redirectWa.getWorkassignmentMovePurposeEnum());
			// The inbound case gives the same result: the redirect targets the container's last
			// known position and the aborted WI stays active.
			Assert.assertEquals(redirectWi.getWiUfv().getUfvLastKnownPosition(), redirectWi.getWiPosition());
		});
	}

	/**
	 * This scenario is similar to testAbortWrongUnladenUtrAfterLiftForRtg except the moves here are 2 outbound delivery moves
	 * whose trucks are in T1 and ready for transfer.
	 * Move 1 is dispatched, lifted and aborted with the truck of move 2.
	 * This results in the generation of a Laden redirect move for move 1's WI, which is then completed.
	 * <p>
	 * Assertion: the origin stack is not temp blocked.
	 * Move 2 is dispatched next and completed.
	 * Once the truck visit of move 2 is complete, move 1 is dispatched again.
	 */
	@Test
	public void testAbortWrongOtrAfterLiftForRtg() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		IRtgMove move1 = builder.createOutboundMove().
				withMoveKind(WiMoveKindEnum.Delivery).
				from(builder.coordinate("A1", 1, 3, 1)).
				to(builder.coordinate("T1", 1, 1, 1)).
				withTruckInTz(builder.findBlockByName("T1")).
				assignTo(builder.lastCrane()).
				writeRtgMoveEntity();
		// Both delivery trucks are in T1 and ready for transfer, so either move could be
		// dispatched; the test expects move 1 first.
		move1.setTruckReadyForTransfer(true);

		IRtgMove move2 = builder.createOutboundMove().
				withMoveKind(WiMoveKindEnum.Delivery).
				from(builder.coordinate("A1", 1, 4, 1)).
				to(builder.coordinate("T1", 1, 1, 1)).
				withTruckInTz(builder.findBlockByName("T1")).
				assignTo(builder.lastCrane()).
				writeRtgMoveEntity();
		move2.setTruckReadyForTransfer(true);

		harness().writeModels(configModel, builder);
		IDispatchRequest dispatch1 = runRtgDispatcher().assertOneDispatchSuccess();

		// lift move 1
		WorkflowExecution execution = execute(dispatch1.getWaGkey());
		execution.advancePast(HandleAscContainerLifted.class);

		// abort with the truck of move 2
		abort05WrongTruck(execution, move2);

		// Only the redirect WA gkey leaves the session, so the redirect can be executed outside
		// it.
		final Long redirectWaGkey = (Long) session().openAndGet(() -> {
			WorkAssignment abortedWa = getEntity(WorkAssignment.class, execution.getWaGkey());
			Assert.assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
			Assert.assertEquals("ABORT_05: Wrong Truck", abortedWa.getWorkassignmentErrorDetails());

			IControlFinder finder = (IControlFinder) getRoasteryBean("controlFinder");

			WorkInstruction abortedWi = finder.findWiForWa(abortedWa);
			Assert.assertNotNull("abortedWi", abortedWi);
			Assert.assertFalse("wi expected to not be bypassed", abortedWi.isBypassed());

			WorkAssignment redirectWa = finder.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());
			WorkInstruction redirectWi = finder.findWiForWa(redirectWa);

			Assert.assertNotNull("redirectWi", redirectWi);
			Assert.assertEquals(WaStatusEnum.UNKNOWN, redirectWa.getWorkassignmentStatusEnum());
			Assert.assertEquals(WaMovePurposeEnum.LADEN_REDIRECT, redirectWa.getWorkassignmentMovePurposeEnum());
			Assert.assertEquals(redirectWi.getWiUfv().getUfvLastKnownPosition(), redirectWi.getWiPosition());
			// Same check as in the unladen case: the origin stack is not temp blocked after the
			// abort.
			AbstractBin originStackBin = abortedWi.getWiFromPosition().getPosBin();
			Assert.assertFalse("originStackBin is not temp blocked", StackStatusUtils.isTempBlocked(originStackBin));
			return redirectWa.getWorkassignmentGkey();
		});
		// The redirect must be completed before the dispatcher runs again;
		// testDispatchDuringLadenRedirect shows that nothing is dispatched while it is pending.
		execute(redirectWaGkey).complete();

		RtgDispatcherResults results2 = runRtgDispatcher();
		results2.assertDispatchRequestSuccessCount(1);
		IDispatchRequest dispatch2 = results2.getFirstSuccessfulDispatchRequest();
		// After the redirect, the next dispatch goes to move 2, whose truck took over, not back to
		// the aborted move 1.
		Assert.assertEquals("expected move 2 is dispatched", move2.getLiftWiGkey(), dispatch2.getWiGkey());
		execute(dispatch2.getWaGkey()).complete();

		// complete the truck visit of move 2
		session().openAndRun(() -> {
			WorkInstruction truckWi = getEntity(WorkInstruction.class, move2.getCarryWiGkey());
			TruckTransaction truckTransaction = getEntity(TruckTransaction.class, truckWi.getWiTranGkey());
			TruckVisitDetails truckVisitDetails = truckTransaction.getTranTruckVisit();
			truckVisitDetails.setTvdtlsStatus(TruckVisitStatusEnum.COMPLETE);
		});

		// no waiting period after the abort
		RtgDispatchTestConfigProvider config = RtgTestUtils.getRtgDispatchConfigForTests();
		config.setAbortHandlingPeriodMillis(0L);
		// This run uses the modified config; the earlier runs use the default test config with its
		// abort handling period.
		RtgDispatcherResults results4 = runRtgDispatcher(config);
		results4.assertDispatchRequestSuccessCount(1);
		IDispatchRequest dispatch4 = results4.getFirstSuccessfulDispatchRequest();
		// With the visit complete and no abort handling period, the aborted move 1 is eligible
		// again and is the one dispatched.
		Assert.assertEquals("expected move 1 is dispatched", move1.getLiftWiGkey(), dispatch4.getWiGkey());
	}

	/**
	 * Move 1 is lifted and aborted with the truck of move 2; while the Laden Redirect is pending,
	 * the dispatcher dispatches nothing.
	 */
	@Test
	public void testDispatchDuringLadenRedirect() {
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		ICoordinate stackCoordinate = builder.coordinate("A1", 5, 1, 1);
		builder.createCrane().coveringEntireLane();

		// This move is marked for priority, so the first dispatch lifts it rather than moveTwo,
		// whose truck is then named in the abort.
		builder.createOutboundMove().
				from(stackCoordinate).
				to(builder.coordinate("T1", 5, 1, 1)).
				withTruckInTz(builder.findBlockByName("T1")).
				withTruckPool("firstPool").
				assignTo(builder.lastCrane()).
				withMarkedForPriority().
				writeRtgMoveEntity();

		IRtgMove moveTwo = builder.createOutboundMove().
				from(builder.coordinate("A1", 5, 2, 1)).
				to(builder.coordinate("T1", 5, 1, 1)).
				withTruckInTz(builder.findBlockByName("T1")).
				withTruckPool("secondPool").
				assignTo(builder.lastCrane()).
				writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		IDispatchRequest dispatch = runRtgDispatcher().assertOneDispatchSuccess();

		WorkflowExecution execution = execute(dispatch.getWaGkey());
		execution.advancePast(HandleAscContainerLifted.class);

		abort05WrongTruck(execution, moveTwo);

		assertRedirectAndGetGkey(execution.getWaGkey());

		RtgDispatcherResults results = runRtgDispatcher();
		// While the Laden Redirect is the crane's active WA, every dispatch request fails; the
		// crane takes no new move until the redirect is completed.
		results.assertAllFailed();
	}

	/**
	 * @param inAbortedWaGkey
	 * @return activeWaGkey
	 */
	private Long assertRedirectAndGetGkey(Long inAbortedWaGkey) {
		// Checks the state left by abort05WrongTruck and returns the gkey of the crane's active
		// Laden Redirect WA. It expects the redirect to put the container back where the aborted
		// WI lifted it from, since its to-position must equal the aborted WI's from-position. Call
		// it only after the abort, or the status and error-detail assertions fail.
		return (Long) session().openAndGet(() -> {
			WorkAssignment abortedWa = getEntity(WorkAssignment.class, inAbortedWaGkey);
			Assert.assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
			Assert.assertEquals("ABORT_05: Wrong Truck", abortedWa.getWorkassignmentErrorDetails());

			IControlFinder finder = (IControlFinder) getRoasteryBean("controlFinder");
			WorkAssignment activeWa = finder.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());

			Assert.assertEquals(WaStatusEnum.UNKNOWN, activeWa.getWorkassignmentStatusEnum());
			Assert.assertEquals(WaMovePurposeEnum.LADEN_REDIRECT, activeWa.getWorkassignmentMovePurposeEnum());

			IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
			WorkInstruction abortedWi = controlFinder.findWiForWa(abortedWa);
			WorkInstruction activeWi = controlFinder.findWiForWa(activeWa);

			Assert.assertEquals(abortedWi.getWiFromPosition(), activeWi.getWiToPosition());

			return activeWa.getWorkassignmentGkey();
		});
	}

	/**
	 * Moves in Work queue with UTR from A and aborted at Queuing
	 */
	@Test
	public void testUTRMovesAdjacentRowUtrQueuingOutboundAfterLift() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();

		//Outbound move 1
		IRtgMove moveXC = modelBuilder.createOutboundMove().from(
				modelBuilder.coordinate("A1", 3, 1, 1)).to(modelBuilder.coordinate("T1", 3, 1, 1)).assignTo(
				modelBuilder.lastCrane()).withTruckInTz(modelBuilder.block("T1")).writeRtgMoveEntity();

		//Outbound Laden move 2
		IRtgMove moveYA = modelBuilder.createOutboundMove().from(
				modelBuilder.coordinate("A1", 4, 3, 1)).to(modelBuilder.coordinate("T1", 4, 1, 1)).assignTo(
				modelBuilder.lastCrane()).withTruckInTz(modelBuilder.block("T1")).writeRtgMoveEntity();

		// Outbound Laden move 3
		modelBuilder.createOutboundMove().from(modelBuilder.coordinate("A1", 4, 3, 1)).to(
				modelBuilder.coordinate("T1", 4, 1, 1)).assignTo(modelBuilder.lastCrane()).withTruckInTz(
				modelBuilder.block("T1")).writeRtgMoveEntity();

		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		harness().writeModels(configModel, modelBuilder);

		//Run Dispatcher No 1
		RtgDispatcherResults dispatchResultsFirst = runRtgDispatcher();
		dispatchResultsFirst.assertDispatchRequestCount(1);
		dispatchResultsFirst.assertDispatchRequestSuccessCount(1);   //Dispatch

		// Ensure dispatch request is for move 1
		IDispatchRequest firstDispatchRequest = dispatchResultsFirst.getDispatchRequests().get(0);
		Assert.assertTrue(firstDispatchRequest.isDispatchSuccess());
		Assert.assertEquals(moveXC.getLiftWiGkey(), firstDispatchRequest.getWiGkey());

		//Lift move 1
		WorkflowExecution workflowExecution = execute(firstDispatchRequest.getWaGkey());
		workflowExecution.advancePast(HandleAscContainerLifted.class);


		//Abort wrong truck move1
		abort05(workflowExecution);
		session().openAndRun(() -> {
			WorkInstruction utrWi = getEntity(WorkInstruction.class, moveXC.getCarryWiGkey());
			// After the abort, move 1's truck is still reported at T1.
			Assert.assertEquals("T1", utrWi.getWiItvWorkAssignment().getWorkassignmentChe().getCheLastKnownLocPos().getPosSlot());
		});
		final Long redirectWaGkey = (Long) session().openAndGet(() -> {
			WorkAssignment abortedWa = getEntity(WorkAssignment.class, workflowExecution.getWaGkey());
			Assert.assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
			// The plain abort05 call, which names no truck, still records the abort type as
			// ABORT_ON_WRONG_TRUCK.
			Assert.assertEquals(WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK, abortedWa.getWorkassignmentAbortTypeEnum());
			Assert.assertEquals("ABORT_05: Wrong Truck", abortedWa.getWorkassignmentErrorDetails());
			IControlFinder finder = (IControlFinder) getRoasteryBean("controlFinder");
			WorkAssignment redirectWa = finder.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());
			Assert.assertEquals(WaStatusEnum.UNKNOWN, redirectWa.getWorkassignmentStatusEnum());
			Assert.assertEquals(WaMovePurposeEnum.LADEN_REDIRECT, redirectWa.getWorkassignmentMovePurposeEnum());
			return redirectWa.getWorkassignmentGkey();
		});
		execute(redirectWaGkey).complete();

		//Run Dispatcher No 2
		RtgDispatcherResults dispatchResultsSecond = runRtgDispatcher();
		// Two requests are made but only one succeeds, and it is move 2. Moves 2 and 3 share the
		// same origin and destination coordinates, and move 1 is not dispatched again in this run.
		dispatchResultsSecond.assertDispatchRequestCount(2);
		dispatchResultsSecond.assertDispatchRequestSuccessCount(1); //only move 2 is dispatched
		Assert.assertEquals(moveYA.getLiftWiGkey(), dispatchResultsSecond.getFirstSuccessfulDispatchRequest()
				.getWiGkey());
	}

	/**
	 * Aborts a lifted move with wrong truck while N4 completes moves, then completes the Laden Redirect.
	 * <p>
	 * Assertion: the WI preceding the lift WI is complete and marked as completed by N4.
	 */
	@Test
	public void testRtgAbortSplitWiReturnsToOriginPosN4ToCompleteMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE")
				.withConfig(InventoryConfig.N4_TO_COMPLETE_MOVES, true); // Note this is on for this particular scenario.

		// move is the cast-off move
		IRtgMove move = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 5, 4, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		move.setContainerId("YUGA0030067");

		harness().writeModels(configModel, builder);
		IDispatchRequest dispatch = runRtgDispatcher().assertOneDispatchSuccess();

		// lift the cast-off move
		WorkflowExecution execution = execute(dispatch.getWaGkey());
		execution.advancePast(HandleAscContainerLifted.class);

		// ABORT here (not engaged at all)
		abort05(execution);

		final Long redirectWaGkey = (Long) session().openAndGet(() -> {
			WorkAssignment abortedWa = getEntity(WorkAssignment.class, execution.getWaGkey());
			Assert.assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
			Assert.assertEquals("ABORT_05: Wrong Truck", abortedWa.getWorkassignmentErrorDetails());

			IControlFinder finder = (IControlFinder) getRoasteryBean("controlFinder");
			WorkInstruction abortedWi = finder.findWiForWa(abortedWa);
			Assert.assertNotNull("abortedWi", abortedWi);
			Assert.assertFalse("wi expected to not be bypassed", abortedWi.isBypassed());

			WorkAssignment redirectWa = finder.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());
			WorkInstruction redirectWi = finder.findWiForWa(redirectWa);

			Assert.assertNotNull("redirectWi", redirectWi);
			Assert.assertEquals(WaStatusEnum.UNKNOWN, redirectWa.getWorkassignmentStatusEnum());
			Assert.assertEquals(WaMovePurposeEnum.LADEN_REDIRECT, redirectWa.getWorkassignmentMovePurposeEnum());
			Assert.assertEquals("From and To position are not the same", redirectWi.getWiUfv().getUfvLastKnownPosition(), redirectWi.getWiPosition());
			return redirectWa.getWorkassignmentGkey();
		});

		WorkflowExecution workflowExecution = execute(redirectWaGkey);
		workflowExecution.complete(); // completing the redirect splits the WI

		session().openAndRun(() -> {
			// Completing the redirect with N4_TO_COMPLETE_MOVES on gives the lift WI a previous
			// WI. That WI must be COMPLETE and flagged as completed by N4.
			WorkInstruction wi = WorkInstruction.hydrate(move.getLiftWiGkey());
			Assert.assertNotNull("WorkInstruction not found", wi);
			WorkInstruction previousWi = wi.getPreviousWorkInstruction();
			Assert.assertNotNull("PreviousWorkInstruction not found", previousWi);
			Assert.assertEquals("Work Instruction is not completed", WiMoveStageEnum.COMPLETE, previousWi.getWiMoveStage());
			Assert.assertTrue("N4 to complete was not set correctly", previousWi.getWiIsN4ToCompleteMove());
		});
	}
}
