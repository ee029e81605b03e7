/*
 * Tests what happens when an AGV carrying a laden move to an ASC transfer point has its order
 * aborted with problem code "EXECUTION_FAILED" while its lift status is NONE. The tests expect the
 * move to be redispatched to a non-rack transfer point in the same lane only when the redispatch
 * setting is on, the target was a rack point and the AGV had arrived. In other cases they expect
 * the move to be bypassed and the work assignment aborted. Each test plans yard moves and sets up
 * the AGV delivery through base-class helpers, then clears the CHE lift status. It then runs the
 * "HandleAgvOrderAborted" handler and asserts on suspend states, assignment status, the new
 * destination and the acknowledged abort event. Gkeys pass between separate yard sessions through
 * atomic holders, because lambdas can only capture effectively final locals.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.aht.IAhtTaskDelegate;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventFieldChange;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class AgvLadenToAscRedispatchToDirectTransferSaTestSuite extends BaseAgvLadenToAscTaskHandlerTestCase {

	public AgvLadenToAscRedispatchToDirectTransferSaTestSuite(final String inTestName) {
		super(inTestName);
		// The mock ECI adapter is chosen in the constructor, so it is already set when setUp runs
		// for each test.
		setMockEciAdapterType("teams");
		setMockEciAdapterId("teams1");
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Every test starts with the no-lift redispatch setting enabled; a test that needs it
		// disabled turns it off itself.
		resetControlRedispatchAgvDeliverToDiConfig(true);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		// Leaves the redispatch setting disabled once each test has finished.
		resetControlRedispatchAgvDeliverToDiConfig(false);
	}

	/**
	 * Single move to a rack transfer point in WS99 with the AGV arrived, which is the one
	 * single-move case expected to redispatch.
	 */
	public void testAgvDeliverToRackAbortedWith276() throws BizViolation {
		final AtomicLong yardMoveGkey = new AtomicLong();
		final AtomicReference<Long> rackBinGkey = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			// The destination 990401.1 lies in the WS99 block, the same block whose rack transfer
			// point is fetched below.
			WorkInstruction move88To99 = planYardMove("TEST1230741", "4000", "880401.1", "990401.1");

			yardMoveGkey.set(move88To99.getWiGkey());

			AbstractBin rackTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true); //flag for rack
			assertNotNull(rackTp);
			rackBinGkey.set(rackTp.getAbnGkey()); //tp in rack block @ WS99
		}).throwIfError();

		// The final true maps to the helper's arrive-at-destination flag, so the AGV is treated as
		// already at the rack.
		setupAgvToDeliverSingle(yardMoveGkey.get(), rackBinGkey.get(), false, true);

		final AtomicLong ladenWaGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction yardMove = WorkInstruction.hydrate(yardMoveGkey.get());
			// A lift status of NONE is the no-lift condition that the redispatch setting covers.
			yardMove.getWiItvWorkAssignment().getWorkassignmentChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.NONE); // Set Status to None;
			ladenWaGkey.set(yardMove.getWiItvWorkAssignment().getWorkassignmentGkey());
		}).throwIfError();

		runAbort276AndAssertRedispatch(ladenWaGkey.get(), rackBinGkey.get(), yardMoveGkey.get());
	}

	/**
	 * Same setup as the rack case, but with the setting switched off after setUp turned it on, so
	 * the abort must not redispatch.
	 */
	public void testAgvDeliverToRackAbortedWith276AutoRedispatchDisabled() throws BizViolation {
		resetControlRedispatchAgvDeliverToDiConfig(false);

		final AtomicReference<Long> rackBinGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			AbstractBin rackTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true); //flag for rack
			assertNotNull(rackTp);
			rackBinGkey.set(rackTp.getAbnGkey()); //tp in rack block @ WS99
		}).throwIfError();

		executeAutoRedispatchNotApplicableScenario(rackBinGkey.get(), true);
	}

	/**
	 * The setting stays on, but the AGV is only en route (arrive flag false), so no redispatch is
	 * expected.
	 */
	public void testAgvEnrouteToDeliverToRackAbortedWith276() throws BizViolation {
		final AtomicReference<Long> rackBinGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			AbstractBin rackTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true); //flag for rack
			assertNotNull(rackTp);
			rackBinGkey.set(rackTp.getAbnGkey()); //tp in rack block @ WS99
		}).throwIfError();

		// false is the arrive-at-destination flag, not the rack flag used above.
		executeAutoRedispatchNotApplicableScenario(rackBinGkey.get(), false);
	}

	/**
	 * The target is a direct transfer point (rack flag false), so there is no rack to redispatch
	 * away from.
	 */
	public void testAgvDeliverToDirectTransferAborted() throws BizViolation {
		final AtomicReference<Long> diBinGkey = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			AbstractBin directTransferTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, false); //flag for direct transfer
			assertNotNull(directTransferTp);
			diBinGkey.set(directTransferTp.getAbnGkey()); //tp in directTransferTp block @ WS99
		}).throwIfError();

		executeAutoRedispatchNotApplicableScenario(diBinGkey.get(), true);
	}

	/**
	 * Shared flow for the no-redispatch cases. It plans the WS99 move, delivers it to the given
	 * transfer point, clears the lift status and expects a bypassed move with an aborted
	 * assignment.
	 */
	private void executeAutoRedispatchNotApplicableScenario(Long inTpBinGkey, boolean inArriveAgvAtDestination) throws BizViolation {
		final AtomicLong yardMoveGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() ->   {
			WorkInstruction move88To99 = planYardMove("TEST1230741", "4000", "880401.1", "990401.1");
			yardMoveGkey.set(move88To99.getWiGkey());
		}).throwIfError();

		setupAgvToDeliverSingle(yardMoveGkey.get(), inTpBinGkey, false, inArriveAgvAtDestination);

		final AtomicLong ladenWaGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction yardMove = WorkInstruction.hydrate(yardMoveGkey.get());
			yardMove.getWiItvWorkAssignment().getWorkassignmentChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.NONE); // Set Status to None;
			ladenWaGkey.set(yardMove.getWiItvWorkAssignment().getWorkassignmentGkey());
		}).throwIfError();

		runAbort276AndAssertNoRedispatch(ladenWaGkey.get(), yardMoveGkey.get());
	}

	/**
	 * Twin 20-foot moves are sent to the same WS99 rack point on one AGV, so the single abort must
	 * redispatch both instructions.
	 */
	public void testAgvDeliverTwinToRackFailedWith276() throws BizViolation {
		final AtomicLong move1Gkey = new AtomicLong();
		final AtomicLong move2Gkey = new AtomicLong();
		final AtomicReference<AbstractBin> rackBin = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction move1 = planYardMove("TEST1230741", "2000", "880401.1", "990401.1");
			WorkInstruction move2 = planYardMove("TEST1230742", "2000", "880401.2", "990401.2");

			move1Gkey.set(move1.getWiGkey());
			move2Gkey.set(move2.getWiGkey());

			AbstractBin rackTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true); //flag for rack
			rackBin.set(rackTp);
		}).throwIfError();

		// Both twins are given the same rack bin gkey as their destination.
		setupAgvToDeliverTwins(move1Gkey.get(), move2Gkey.get(), rackBin.get().getAbnGkey(), rackBin.get().getAbnGkey(), false);

		final AtomicLong ladenWaGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			// The laden work assignment is read through the first twin, since both twins share one
			// AGV assignment.
			WorkInstruction yardMove = WorkInstruction.hydrate(move1Gkey.get());
			yardMove.getWiItvWorkAssignment().getWorkassignmentChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.NONE); // Set Status to None;
			ladenWaGkey.set(yardMove.getWiItvWorkAssignment().getWorkassignmentGkey());
		}).throwIfError();

		runAbort276AndAssertRedispatch(ladenWaGkey.get(), rackBin.get().getAbnGkey(), move1Gkey.get(), move2Gkey.get());
	}

	/**
	 * Twins bound for rack points in different blocks, WS99 and WS77. The abort redispatches only
	 * the first twin. The second is handled by a new dispatch after the first is unloaded, and it
	 * is then aborted and redispatched on its own.
	 */
	public void testAgvDeliverTwinToDiffBlocksFailedWith276() throws BizViolation {
		final AtomicLong move1Gkey = new AtomicLong();
		final AtomicLong move2Gkey = new AtomicLong();

		final AtomicReference<Long> rackBinAt99Gkey = new AtomicReference<>();
		final AtomicReference<Long> rackBinAt77Gkey = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction move1 = planYardMove("TEST1230741", "2000", "880401.1", "990401.1");
			WorkInstruction move2 = planYardMove("TEST1230742", "2000", "880401.2", "770401.2");

			move1Gkey.set(move1.getWiGkey());
			move2Gkey.set(move2.getWiGkey());

			AbstractBin rackTpWs99 = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true); //flag for rack
			rackBinAt99Gkey.set(rackTpWs99.getAbnGkey());

			AbstractBin rackTpWs77 = ControlTestUtils.getOneTpOfType(_ws77BlockGkey, true); //flag for rack
			rackBinAt77Gkey.set(rackTpWs77.getAbnGkey());
		}).throwIfError();

		setupAgvToDeliverTwins(move1Gkey.get(), move2Gkey.get(), rackBinAt99Gkey.get(), rackBinAt77Gkey.get(), false);

		final AtomicLong ladenWaGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction yardMove = WorkInstruction.hydrate(move1Gkey.get());
			yardMove.getWiItvWorkAssignment().getWorkassignmentChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.NONE); // Set Status to None;
			ladenWaGkey.set(yardMove.getWiItvWorkAssignment().getWorkassignmentGkey());
		}).throwIfError();

		//Asserting failed 1st twin must be reassigned to new DI position
		runAbort276AndAssertRedispatch(ladenWaGkey.get(), rackBinAt99Gkey.get(), move1Gkey.get());

		//Asserting failed 2nd twin must remain intact
		sessionForYard1111().invokeRunnable(() -> {
			// The second twin, bound for WS77, must come out of the first abort neither suspended
			// nor moved into WS99.
			WorkInstruction twinYardMove = WorkInstruction.hydrate(move2Gkey.get());
			assertEquals("2nd twin must be:", WiSuspendStateEnum.NONE, twinYardMove.getWiSuspendState());

			//Asserting that 2nd twin destination block must remain intact
			AbstractBin twinDestinationBlock = BinModelHelper.getBlockFromModelBin(twinYardMove.getWiToPosition().getPosBin());
			assertFalse("2nd twin destination block must remain intact", _ws99BlockGkey.equals(twinDestinationBlock.getAbnGkey()));

			IAhtTaskDelegate agvTasks = (IAhtTaskDelegate) Roastery.getBean("agvTasks");
			WorkInstruction yardMove = WorkInstruction.hydrate(move1Gkey.get());
			// Unloading the first twin at the ASC leaves the AGV holding only the second twin,
			// which is what lets the dispatcher below create a new laden assignment for it.
			agvTasks.processAhtUnloadedAtAsc(yardMove.getWiItvWorkAssignment(), new Date(), null, "TEST1230741", null);
		}).throwIfError();

		//Asserting 2nd twin must be reassigned to new rack position, no lifting now, lets redispatch
		final AtomicLong twinLadenWaGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment ladenWa = WorkAssignment.hydrate(ladenWaGkey.get());
			// Dispatch is attempted for the same CHE as the aborted assignment, so the returned
			// assignment must carry the remaining twin.
			final WorkAssignment twinLadenWa = getControlDispatcher().attemptLadenItvDispatch(ladenWa.getWorkassignmentChe());
			assertNotNull("No laden WA to deliver the twin", twinLadenWa);

			twinLadenWaGkey.set(twinLadenWa.getWorkassignmentGkey());

			WorkInstruction twinYardMove = WorkInstruction.hydrate(move2Gkey.get());
			// The twin is pointed back at the WS77 rack point as a 20-foot move, so the second
			// abort again starts from a rack destination.
			updateWiPosition(twinYardMove, YardStack.hydrate(rackBinAt77Gkey.get()), EquipBasicLengthEnum.BASIC20);
		}).throwIfError();

		runAbort276AndAssertRedispatch(twinLadenWaGkey.get(), rackBinAt77Gkey.get(), move2Gkey.get());
	}

	/**
	 * Runs the agv order aborted task handler for the given work assignment and problem code.
	 */
	private void runAbortHandler(Long inWaGkey, String inReason) {
		// The parameters are the aborted work assignment gkey and the ECI problem code. The helper
		// asserts that the named handler extension completes without error.
		sessionForYard1111().invokeRunnable(() -> {
			Map<MetafieldId, Serializable> params = new HashMap<>();
			params.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
			params.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, inReason);
			ControlTestUtils.assertTaskHandlerExtensionRunsOk(
					ContextHelper.getThreadUserContext(), "HandleAgvOrderAborted",
					BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(), params));
		}).throwIfError();
	}

	/**
	 * Expectation for the cases where redispatch does not apply: each given instruction ends in
	 * SYSTEM_BYPASS and the laden assignment ends ABORTED.
	 */
	private void runAbort276AndAssertNoRedispatch(Long inLadenWaGkey, Serializable... inWiGkeys) {
		runAbortHandler(inLadenWaGkey, "EXECUTION_FAILED");
		sessionForYard1111().invokeRunnable(() -> {
			for (Serializable wiGkey : inWiGkeys) {
				WorkInstruction yardMove = WorkInstruction.hydrate(wiGkey);
				assertEquals("WorkInstruction must be:", WiSuspendStateEnum.SYSTEM_BYPASS, yardMove.getWiSuspendState());
				WorkAssignment ladenWa = WorkAssignment.hydrate(inLadenWaGkey);
				assertEquals("WorkAssignment must be:", WaStatusEnum.ABORTED, ladenWa.getWorkassignmentStatusEnum());
			}
		}).throwIfError();
	}

	/**
	 * Expectation for the redispatch cases. The old assignment is ABORTED with the failure-to-lift
	 * message. Each instruction is unsuspended and has a new, not yet dispatched assignment, and
	 * its target is a non-rack point in the original rack's lane. Its abort event must also be
	 * acknowledged.
	 */
	private void runAbort276AndAssertRedispatch(Long inLadenWaGkey, Long inRackTpGkey, Serializable... inWiGkeys) {
		runAbortHandler(inLadenWaGkey, "EXECUTION_FAILED");

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment oldDeliverWa = WorkAssignment.hydrate(inLadenWaGkey);
			assertEquals("WorkAssignment must be:", WaStatusEnum.ABORTED, oldDeliverWa.getWorkassignmentStatusEnum());
			// The error details must equal the localized ABORTED_FAILURE_TO_LIFT_ON_RACK message
			// exactly, not merely contain it.
			assertEquals("WorkAssignment error details should contain the abort reason",
					oldDeliverWa.getWorkassignmentErrorDetails(), ControlUtils.getMessage(ControlPropertyKeys.ABORTED_FAILURE_TO_LIFT_ON_RACK, null));

			for (Serializable wiGkey : inWiGkeys) {
				WorkInstruction yardMove = WorkInstruction.hydrate(wiGkey);
				assertEquals("WI must not be suspended", WiSuspendStateEnum.NONE, yardMove.getWiSuspendState());

				WorkAssignment newDeliverWa = yardMove.getWiItvWorkAssignment();
				assertNotNull("No new deliver WA created", newDeliverWa);
				// UNKNOWN status shows that the new assignment has been created but not yet
				// dispatched to an AGV.
				assertEquals("New deliver WA not dispatched", WaStatusEnum.UNKNOWN, newDeliverWa.getWorkassignmentStatusEnum());

				assertFalse(yardMove.getWiToPosition().isRack());
				AbstractBin newTpBin = yardMove.getWiToPosition().getPosBin();
				AbstractBin originalRackTpBin = YardStack.hydrate(inRackTpGkey);

				// Lane equality is checked by comparing the parent bin of the original rack point
				// with that of the new transfer point.
				assertEquals("New DI must be in same lane as the original Rack",
						originalRackTpBin.getAbnParentBin(), newTpBin.getAbnParentBin());
				assertAbortServiceEventAcknowledgedForRedispatchedAgv(yardMove);
			}
		}).throwIfError();
	}

	private static void assertAbortServiceEventAcknowledgedForRedispatchedAgv(@NotNull WorkInstruction inYardMove) {
		// Only CHE_ORDER_ABORT events linked to this instruction are fetched. The first one found
		// must have both an acknowledging party and an acknowledgement time.
		List<Event> events = ControlUtils.getServicesFinder().findServiceEventsByRelatedEntity(inYardMove, EventEnum.CHE_ORDER_ABORT);
		assertFalse("Event should be found", events.isEmpty());

		Event event = events.get(0);
		assertNotNull("Event should not be null", event);
		assertNotNull("The abort event should be acknowledged", event.getEvntAcknowledgedBy());
		assertNotNull("Event acknowledged date should not be null", event.getEvntAcknowledged());

		assertEcAlarmDescriptionFieldChange(event);
	}

	/**
	 * Scans the event's field changes for the alarm description, and the first match must contain
	 * the failure-to-lift message. If no change for that field exists, nothing is asserted.
	 */
	private static void assertEcAlarmDescriptionFieldChange(@NotNull Event inEvent) {
		Set<EventFieldChange> fcs = inEvent.getEvntFieldChanges();
		for (EventFieldChange fc : fcs) {
			if (!ArgoField.ECALARM_DESCRIPTION.equals(fc.getMetafieldId())) {
				continue;
			}

			String actualDescription = fc.getNewVal();
			assertNotNull(actualDescription);
			String expectedMessage = ControlUtils.getMessage(ControlPropertyKeys.ABORTED_FAILURE_TO_LIFT_ON_RACK, null);
			assertTrue("EcAlarm Description should contain the message", actualDescription.contains(expectedMessage));
			break;
		}
	}

	/**
	 * The setting is written inside a yard session, so it applies to the same yard the tests run
	 * against. throwIfError turns any failure into a test error.
	 */
	private void resetControlRedispatchAgvDeliverToDiConfig(boolean inValue) {
		sessionForYard1111().invokeRunnable(() ->
				setSetting(ControlConfig.REDISPATCH_AGV_TO_DIRECT_TRANSFER_AFTER_ABORT_WITH_NO_LIFT_CAPABILITY, inValue))
				.throwIfError();
	}
}
