/*
 * Tests a Groovy RTG move-completer script by stepping work assignments through its task handlers.
 * Each test builds a lane model with an RTG builder (cranes plus intrastack, inbound, outbound or
 * rehandle moves), writes it through the harness and runs the RTG dispatcher to get dispatch
 * requests that carry work assignment gkeys. The shared helpers move each work assignment from
 * UNKNOWN to SENDING in one session. In a second session they call the script's execute
 * repeatedly, and after each call they check that the assignment's status matches the status
 * mapped to the task handler queued for it, with no error details. Inbound moves need the
 * preceding truck work instruction completed before the landing step can succeed.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.google.common.collect.ListMultimap;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzLaden;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzUnladen;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderCompleted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.junit.Assert;
import org.junit.Test;

/**
 * Uses the harness, session and dispatcher/sequencer helpers from the base test and the RTG mixin;
 * every test relies on the database state written through harness() in that same test.
 */
public class RtgMoveCompleterSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Gives the work assignment status expected after each task handler class has executed. Only
	 * initialize, sent and completed change the status (to SENDING, SENT and COMPLETED); every
	 * handler from accepted through landed leaves it at ACCEPTED. A new map is built on each call.
	 */
	private Map<Class, WaStatusEnum> getHandlerToWaStatusEnumMap() {
		Map<Class,WaStatusEnum> handlerToWaStatusEnumMap = new HashMap<>();
		handlerToWaStatusEnumMap.put(HandleAscInitializeOrder.class, WaStatusEnum.SENDING);
		handlerToWaStatusEnumMap.put(HandleAscOrderSent.class, WaStatusEnum.SENT);
		handlerToWaStatusEnumMap.put(HandleAscOrderAccepted.class, WaStatusEnum.ACCEPTED);
		handlerToWaStatusEnumMap.put(HandleAscAtTzUnladen.class, WaStatusEnum.ACCEPTED);
		handlerToWaStatusEnumMap.put(HandleAscContainerLifted.class, WaStatusEnum.ACCEPTED);
		handlerToWaStatusEnumMap.put(HandleAscAtTzLaden.class, WaStatusEnum.ACCEPTED);
		handlerToWaStatusEnumMap.put(HandleAscContainerLanded.class, WaStatusEnum.ACCEPTED);
		handlerToWaStatusEnumMap.put(HandleAscOrderCompleted.class, WaStatusEnum.COMPLETED);
		return handlerToWaStatusEnumMap;
	}

	/**
	 * A single crane covers lane A and is assigned one intrastack move between two coordinates of
	 * block A1, so the dispatcher yields exactly one request.
	 */
	@Test
	public void testSingleIntrastackMove() {

		// Make an intrastack move
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();
		harness().writeModel(builder);

		// Dispatch
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		// The gkey is read outside any session so that it can be reused in the later sessions
		// opened by the helper.
		long waGkey = request.getWaGkey();

		// Run five handlers
		completeSingleMoveAndAssert(waGkey, 5);

		// Cleanup remaining RTG moves
		runRtgSequencer(builder.getLaneName());
		// After five handler steps, running the sequencer for the lane must clear every RTG move
		// entity. A leftover row means the completed move was not recognised as finished.
		assertRtgMoveEntityCount(0);

	}

	/**
	 * Lanes A and B each get their own crane and intrastack move, so the dispatcher produces one
	 * request per lane and both are completed together.
	 */
	@Test
	public void testMultipleIntrastackMove() {

		// Make an intrastack move in multiple blocks
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		// Lane B uses blocks named BB and BT where lane A uses A1 and T1.
		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderA.createCrane().coveringEntireLane();
		builderA.createIntrastackMove()
				.from(builderA.coordinate("A1", 1, 1, 1))
				.to(builderA.coordinate("A1", 5, 1, 1))
				.assignTo(builderA.lastCrane())
				.writeRtgMoveEntity();

		builderB.createCrane().coveringEntireLane();
		builderB.createIntrastackMove()
				.from(builderB.coordinate("BB", 1, 1, 1))
				.to(builderB.coordinate("BB", 5, 1, 1))
				.assignTo(builderB.lastCrane())
				.writeRtgMoveEntity();

		// Both builders are written in one call; the second is passed in the trailing N4SetupModel
		// array.
		harness().writeModels(builderA, new N4SetupModel[]{builderB});

		// Dispatch
		List<IDispatchRequest> requests = runRtgDispatcher().assertAllSuccess().getDispatchRequests();
		// Two requests are expected, one for each lane's crane.
		Assert.assertEquals(2L, requests.size());

		// Run five handlers
		completeMultipleMovesAndAssert(requests, 5);

	}

	/**
	 * An inbound move starts at the T1 coordinate where the truck is recorded as arrived and ends
	 * in A1.
	 */
	@Test
	public void testSingleInboundMove() {

		// Make an inbound move
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.from(builder.coordinate("T1", 1, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();
		harness().writeModel(builder);

		// Dispatch
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		// The active work instruction of this assignment has a previous truck work instruction,
		// which must be completed before the landing handler can succeed.
		long waGkey = request.getWaGkey();

		// Complete the previous truck move
		completePreviousTruckWi(request.getWaGkey());

		// Run six handlers
		completeSingleMoveAndAssert(waGkey, 6);

	}

	/**
	 * Same as the single inbound case, but with one inbound move in each of lanes A and B.
	 */
	@Test
	public void testMultipleInboundMove() {

		// Make an inbound in multiple blocks
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderA.createCrane().coveringEntireLane();
		builderA.createInboundMove()
				.from(builderA.coordinate("T1", 1, 1, 1))
				.to(builderA.coordinate("A1", 5, 1, 1))
				.withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1))
				.assignTo(builderA.lastCrane())
				.writeRtgMoveEntity();

		builderB.createCrane().coveringEntireLane();
		builderB.createInboundMove()
				.from(builderB.coordinate("BT", 1, 1, 1))
				.to(builderB.coordinate("BB", 5, 1, 1))
				.withTruckArrivedAt(builderB.coordinate("BT", 1, 1, 1))
				.assignTo(builderB.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(builderA, new N4SetupModel[]{builderB});

		// Dispatch
		List<IDispatchRequest> requests = runRtgDispatcher().assertAllSuccess().getDispatchRequests();
		// Each request's previous truck work instruction is completed before any handler runs.
		Assert.assertEquals(2L, requests.size());

		// Complete the previous truck moves
		requests.forEach(r -> completePreviousTruckWi(r.getWaGkey()));

		// Run six handlers
		completeMultipleMovesAndAssert(requests, 6);

	}

	/**
	 * Checks that landing fails while the truck move is unfinished and succeeds once it is
	 * complete.
	 */
	@Test
	public void testInboundMoveForIncompleteTruckMove() {

		// Make an inbound move
		// Dispatch
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// This move is not written as an RTG move entity or assigned to the crane; the sequencer
		// call below must create it as a single TRANSFER_IN move.
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModel(builder);
		// The sequencer must produce exactly one TRANSFER_IN move for the lane before dispatch.
		runRtgSequencer(builder.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		final long waGkey = request.getWaGkey();

		// Advance work assignments (init -> sending)
		session().openAndRun(() -> {
			WorkAssignment wa = getEntity(WorkAssignment.class, waGkey);
			Assert.assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
			// Advances the assignment from UNKNOWN to SENDING, as the shared helpers do.
			ControlTestUtils.getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
		});

		// Track work assignments
		session().openAndRun(() -> {

			// Get work assignment
			WorkAssignment wa = getEntity(WorkAssignment.class, waGkey);
			// The same helper instance is used for every execute call in this session.
			GroovyHelper moveCompleter = getMoveCompleter();

			// Execute four handlers
			int numberOfHandlersBeforeLanded = 4;
			// Four execute calls bring the move up to, but not through, landing.
			for (int i = 0; i < numberOfHandlersBeforeLanded; i++) {
				moveCompleter.invokeMethod("execute", new Object[]{});
			}

			// Assert container is not landed
			moveCompleter.invokeMethod("execute", new Object[]{});
			// The fifth execute is the landing attempt; it records this error text because the
			// previous truck instruction is still incomplete.
			String waErrorDetails = wa.getWorkassignmentErrorDetails();
			Assert.assertEquals("Could not land container", waErrorDetails);

			// Complete the previous wi
			completePreviousTruckWiInSession(waGkey);
			// Completes the truck instruction inside the open session and flushes it, so the stage
			// change is written to the database before landing is retried.
			HibernateApi.getInstance().flush();

			// Execute the landing handler
			moveCompleter.invokeMethod("execute", new Object[]{});
			// A successful retry clears the error details.
			waErrorDetails = wa.getWorkassignmentErrorDetails();
			Assert.assertNull(waErrorDetails);

		});

	}

	/**
	 * An outbound move runs from A1 to the T1 coordinate where the truck has arrived, and needs
	 * six handler steps.
	 */
	@Test
	public void testSingleOutboundMove() {

		// Make an outbound move
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.to(builder.coordinate("T1", 1, 1, 1))
				.from(builder.coordinate("A1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();
		harness().writeModel(builder);

		// Dispatch
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		long waGkey = request.getWaGkey();

		// Run six handlers
		completeSingleMoveAndAssert(waGkey, 6);

	}

	/**
	 * Same as the single outbound case, repeated in lanes A and B.
	 */
	@Test
	public void testMultipleOutboundMove() {

		// Make an outbound move in multiple blocks
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderA.createCrane().coveringEntireLane();
		builderA.createOutboundMove()
				.to(builderA.coordinate("T1", 1, 1, 1))
				.from(builderA.coordinate("A1", 5, 1, 1))
				.withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1))
				.assignTo(builderA.lastCrane())
				.writeRtgMoveEntity();

		builderB.createCrane().coveringEntireLane();
		builderB.createOutboundMove()
				.to(builderB.coordinate("BT", 1, 1, 1))
				.from(builderB.coordinate("BB", 5, 1, 1))
				.withTruckArrivedAt(builderB.coordinate("BT", 1, 1, 1))
				.assignTo(builderB.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(builderA, new N4SetupModel[]{builderB});

		// Dispatch
		List<IDispatchRequest> requests = runRtgDispatcher().assertAllSuccess().getDispatchRequests();
		Assert.assertEquals(2L, requests.size());

		// Run six handlers
		completeMultipleMovesAndAssert(requests, 6);

	}

	/**
	 * With transfer-zone arrival configured for the sequencer, two outbound moves target the same
	 * T1 coordinate. The second truck entered the transfer zone 5 seconds before the first.
	 */
	@Test
	public void testMultipleOutboundMovesWithTzSwap() {

		// Build model
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove moveOne = builder.createOutboundMove()
								  .from(builder.coordinate("A1", 5, 1, 1))
								  .to(builder.coordinate("T1", 5, 1, 1))
								  .withTruckInTz(builder.findBlockByName("T1"), builder.now())
								  .assignTo(builder.lastCrane())
								  .writeRtgMoveEntity();
		IRtgMove moveTwo = builder.createOutboundMove()
								  .from(builder.coordinate("A1", 5, 2, 1))
								  .to(builder.coordinate("T1", 5, 1, 1))
								  .withTruckInTz(builder.findBlockByName("T1"), builder.nowMinus(5L, TimeUnit.SECONDS))
								  .assignTo(builder.lastCrane())
								  .writeRtgMoveEntity();
		// The config model is written together with the lane model, so the sequencer setting is in
		// place before dispatch.
		harness().writeModels(configModel, new N4SetupModel[]{builder});

		// Run the dispatcher
		IDispatchRequest dispatch = runRtgDispatcher().assertOneDispatchSuccess();
		Assert.assertEquals(moveOne.getUfvGkey(), dispatch.getUfvGkey());

		// The first move is carried by the second move's truck
		session().openAndRun(() -> {
			// moveOne's carry work instruction must name moveTwo's truck as its carrier; this is
			// the swap being tested.
			WorkInstruction carryWi = getEntity(WorkInstruction.class, moveOne.getCarryWiGkey());
			Che carryChe = carryWi.getWiItv();
			Assert.assertEquals(moveTwo.getTruck().getTruckName(), carryChe.getCheShortName());
		});

		// Complete the move
		completeSingleMoveAndAssert(dispatch.getWaGkey(), 6);

		// Make sure the first move's container has a non-zero slot on the carriage
		session().openAndRun(() -> {
			// After completion, the unit's last known position must carry a slot-on-carriage value
			// that is neither null nor 0.
			WorkInstruction carryWi = getEntity(WorkInstruction.class, moveOne.getCarryWiGkey());
			UnitFacilityVisit ufv = carryWi.getWiUfv();
			TestCase.assertNotNull(ufv.getUfvLastKnownPosition());
			TestCase.assertNotNull(ufv.getUfvLastKnownPosition().getPosSlotOnCarriage());
			Assert.assertNotEquals(Integer.valueOf(0), ufv.getUfvLastKnownPosition().getPosSlotOnCarriage());
		});

	}

	/**
	 * The intrastack move is neither assigned nor written as an RTG move entity. A second
	 * container is placed at a coordinate that differs from the move's source only in the last
	 * index.
	 */
	@Test
	public void testSingleRehandleMove() {

		// Make a rehandle move
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 2, 1, 1));
		builder.createContainer(builder.coordinate("A1", 1, 1, 2));
		harness().writeModel(builder);

		// Dispatch
		runRtgSequencer(builder.getLaneName());
		// The sequencer run just before dispatch creates the moves. Only the first dispatch
		// request is completed below.
		List<IDispatchRequest> requests = runRtgDispatcher().assertAllSuccess().getDispatchRequests();

		// Run five handlers
		completeSingleMoveAndAssert(requests.get(0).getWaGkey(), 5);

	}

	/**
	 * Runs the two-session handler loop for one work assignment. The first session asserts the
	 * UNKNOWN status and advances the assignment to SENDING. The second session calls execute
	 * inNumberOfHandlers times and checks the status after each call.
	 */
	private void completeSingleMoveAndAssert(final long inWaGkey, final int inNumberOfHandlers) {

		Map<Class, WaStatusEnum> handlerToWaStatusEnumMap = getHandlerToWaStatusEnumMap();

		// Advance work assignments (init -> sending)
		session().openAndRun(() -> {
			// The assignment must still be UNKNOWN here; the dispatcher alone must not advance it.
			WorkAssignment wa = getEntity(WorkAssignment.class, inWaGkey);
			Assert.assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
			ControlTestUtils.getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
		});

		// Track work assignments
		session().openAndRun(() -> {

			// Get work assignment
			WorkAssignment wa = getEntity(WorkAssignment.class, inWaGkey);
			GroovyHelper moveCompleter = getMoveCompleter();
			// Used as the expected handler when no handler is queued for this gkey on the first
			// iteration. On later iterations with an empty queue, the class from the previous
			// iteration is kept.
			Class handlerClass = HandleAscOrderSent.class;

			// Iterate
			for (int i = 0; i < inNumberOfHandlers; i++) {

				// Record the handler about to run
				ListMultimap handlermap = (ListMultimap) moveCompleter.invokeMethod("getHandlerMap", new Object[]{});
				// Peeks at the first handler queued for this gkey before execute runs. The class
				// of its task handler decides the expected status; for example, a queued
				// HandleAscOrderSent means SENT is expected after the call.
				if (!handlermap.get(inWaGkey).isEmpty()) {
					Object handler = handlermap.get(inWaGkey).get(0);
					handlerClass = InvokerHelper.invokeMethod(handler, "getTaskHandler", null).getClass();
				}

				// Execute handlers
				moveCompleter.invokeMethod("execute", new Object[]{});
				// A handler class missing from the map gives a null expected status.
				Assert.assertEquals(handlerToWaStatusEnumMap.get(handlerClass), wa.getWorkassignmentStatusEnum());
				Assert.assertNull(wa.getWorkassignmentErrorDetails());

			}

		});

	}

	/**
	 * Same as completeSingleMoveAndAssert, but the expected handler is tracked separately for each
	 * request's work assignment gkey.
	 */
	private void completeMultipleMovesAndAssert(final List<IDispatchRequest> inRequests, final int inNumberOfHandlers) {

		Map<Class, WaStatusEnum> handlerToWaStatusEnumMap = getHandlerToWaStatusEnumMap();

		// Advance work assignments (init -> sending)
		session().openAndRun(() -> {
			for (IDispatchRequest request : inRequests) {
				WorkAssignment wa = getEntity(WorkAssignment.class, request.getWaGkey());
				Assert.assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
				ControlTestUtils.getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
			}
		});

		// Track work assignments
		session().openAndRun(() -> {

			GroovyHelper moveCompleter = getMoveCompleter();
			// Every gkey starts with HandleAscOrderSent, so a gkey that has no queued handler on
			// the first iteration expects SENT.
			Map<Long, Class> map = new HashMap<>();
			inRequests.stream().map(IDispatchRequest::getWaGkey).forEach(gkey -> map.put(gkey, HandleAscOrderSent.class));

			// Iterate
			for (int i = 0; i < inNumberOfHandlers; i++) {

				// Record the handlers about to run
				ListMultimap<Long, Object> handlermap = (ListMultimap) moveCompleter.invokeMethod("getHandlerMap", new Object[]{});
				// Only gkeys present in the handler map are updated; every other gkey keeps the
				// class recorded on an earlier iteration.
				if (!handlermap.isEmpty()) {
					for (long gkey : handlermap.keySet()) {
						// Only the first queued handler for each gkey is recorded, because it is
						// assumed to be the one the next execute runs for that gkey.
						Object handler = handlermap.get(gkey).get(0);
						map.put(gkey, InvokerHelper.invokeMethod(handler, "getTaskHandler", null).getClass());
					}
				}

				// Execute handlers
				moveCompleter.invokeMethod("execute", new Object[]{});
				// Each assignment is reloaded by gkey and checked against the handler recorded for
				// it before this execute.
				inRequests.stream()
						  .map(IDispatchRequest::getWaGkey)
						  .map(gkey -> getEntity(WorkAssignment.class, gkey))
						  .forEach(wa -> {
							  Class handler = map.get(wa.getWorkassignmentGkey());
							  Assert.assertEquals(handlerToWaStatusEnumMap.get(handler), wa.getWorkassignmentStatusEnum());
							  Assert.assertNull(wa.getWorkassignmentErrorDetails());
						  });

			}

		});

	}

	/**
	 * Creates a new helper from the script path on each call, so each session gets its own
	 * instance.
	 */
	private GroovyHelper getMoveCompleter() {
		final String pathToMoveCompleter = "extension/system/rtg/RtgMoveCompleter.groovy";
		return GroovyHelper.create(pathToMoveCompleter);
	}

	// Marks the previous truck work instruction as completed in its own session.
	private void completePreviousTruckWi(final long inWaGkey) {
		session().openAndRun(() -> completePreviousTruckWiInSession(inWaGkey));
	}

	/**
	 * Must run inside an open session. It finds the active work instruction for the assignment and
	 * marks that instruction's previous instruction COMPLETE.
	 */
	private void completePreviousTruckWiInSession(final long inWaGkey) {
		WorkAssignment wa = getEntity(WorkAssignment.class, inWaGkey);
		WorkInstruction wi = ControlTestUtils.getControlManager().findActiveWorkInstructionForWorkAssignment(wa);
		// With no active work instruction there is no previous one, and the method does nothing.
		WorkInstruction previousWi = wi == null ? null : wi.getPreviousWorkInstruction();
		// An instruction that is already complete is left untouched, so calling this twice has no
		// further effect.
		if (previousWi != null && !previousWi.isWiMoveComplete()) {
			previousWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		}
	}

}
