/*
 * Parameterized integration tests for RTG dispatch of inbound moves, run once for each of
 * YardMove, VeslDisch and Receival. Each test builds lane A with one crane over the whole lane and
 * creates an inbound move from block T1 to block A1, assigned to that crane. The move's RtgMove
 * entity is written through the harness, the dispatcher runs, and the single resulting request is
 * checked. The cases cover success with a TRANSFER_IN work assignment, destination tiers revised
 * down or up, failures for a truck that is off position or in transit, and a 40 ft reefer bound
 * for a slot not counted as a reefer slot.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class RtgInboundDispatchSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * JUnit sets this field from one parameters() row before each test run. The "{0}" name pattern
	 * puts the move kind in the reported test name.
	 */
	@Parameterized.Parameter(0)
	public WiMoveKindEnum _moveKind;

	@Parameterized.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() {
		return Arrays.asList(new Object[][] {
				{WiMoveKindEnum.YardMove},
				{WiMoveKindEnum.VeslDisch},
				{WiMoveKindEnum.Receival},
		});
	}

	@Test
	public void testBasicSuccessCase() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// The same coordinate serves as both the move's origin and the truck's arrival point, so
		// the truck stands exactly where the crane picks up.
		ICoordinate tzCoordinate = builder.coordinate("T1", 5, 1, 1);
		builder.createInboundMove()
				.withMoveKind(_moveKind)
				.from(tzCoordinate)
				.to(builder.coordinate("A1", 5, 4, 1))
				.withTruckArrivedAt(tzCoordinate)
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModel(builder);

		// The dispatcher itself must have created the work assignment. It is expected to have
		// purpose TRANSFER_IN and to still be in status UNKNOWN.
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		session().openAndRun(() -> {

			var wa = (WorkAssignment) getEntity(WorkAssignment.class, request.getWaGkey());
			Assert.assertNotNull("work assignment should be created by the dispatcher", wa);

			Assert.assertEquals(WaMovePurposeEnum.TRANSFER_IN, wa.getWorkassignmentMovePurposeEnum());
			Assert.assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
		});
	}

	@Test
	public void testDestinationIsFloatingPosition() {
		var builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// The destination asks for tier 3, and no container is created under it in A1 5,1. The
		// work instruction's to-position is expected to drop to tier 1.
		builder.createInboundMove()
				.withMoveKind(_moveKind)
				.from(builder.coordinate("T1", 5, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 3))
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModel(builder);

		var request = runRtgDispatcher().assertOneDispatchSuccess();
		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, request.getWiGkey());
			Assert.assertEquals("floating container should be revised down", 1L, wi.getWiToPosition().getPosTier().longValue());
		});
	}

	@Test
	public void testDestinationSlotIsOccupiedReviseUpward() {
		var builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// A container already sits at A1 5,1,1, the exact destination slot. The dispatcher is
		// expected to move the work instruction's to-tier up from 1 to 2.
		builder.createContainer(builder.coordinate("A1", 5, 1, 1));
		builder.createInboundMove()
				.withMoveKind(_moveKind)
				.from(builder.coordinate("T1", 5, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModel(builder);

		var request = runRtgDispatcher().assertOneDispatchSuccess();
		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, request.getWiGkey());
			Assert.assertEquals("tier should be revised", 2L, wi.getWiToPosition().getPosTier().longValue());
		});
	}

	@Test
	public void testTruckArrivedCloseBy() {
		// Assume marks the Receival run as skipped rather than failed, so this check covers only
		// the other two move kinds.
		Assume.assumeFalse("for road moves, truck must arrive in the exact exchange lane, skip this test",
				_moveKind == WiMoveKindEnum.Receival);
		var builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// The truck has arrived at T1 8,1,1 while the move starts at T1 5,1,1. The dispatch must
		// fail with RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH.
		builder.createInboundMove()
				.withMoveKind(_moveKind)
				.from(builder.coordinate("T1", 5, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 8, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModel(builder);

		RtgDispatcherResults results = runRtgDispatcher();
		Assert.assertTrue("expecting failure", results.getOnlyDispatchRequest().isDispatchFailed());
		Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH,
				results.getOnlyDispatchRequest().getFailureKey());
	}

	@Test
	public void testTruckInTransit() {
		var builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// With the truck still in transit, the dispatch must fail with
		// RTG_DISPATCHER_TRUCK_NOT_ARRIVED; this test applies to all three move kinds.
		builder.createInboundMove()
				.withMoveKind(_moveKind)
				.from(builder.coordinate("T1", 5, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 1))
				.withTruckInTransit()
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModel(builder);

		var results = runRtgDispatcher();
		IDispatchRequest request = results.getOnlyDispatchRequest();
		Assert.assertTrue("expecting failure", request.isDispatchFailed());
		Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED, request.getFailureKey());
	}

	@Test
	public void test40ftReeferWantsPowerOverhangingSlot() {
		// Only the VeslDisch run executes; the other two runs are skipped.
		Assume.assumeTrue("Different move kinds are equivalent for this test", WiMoveKindEnum.VeslDisch.equals(_moveKind));
		var builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// The reefer range is given as rows("A1", 4, 4), while the move's destination coordinate
		// starts at 5 in A1.
		builder.addReeferRange(builder.rows("A1", 4, 4));
		IRtgMove rtgMove = builder.createInboundMove()
				.withMoveKind(_moveKind)
				.withReefer(false, true)
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(builder.coordinate("T1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.withLength40()
				.writeRtgMoveEntity();

		harness().writeModel(builder);
		// This precondition runs before dispatch: the lift work instruction's fact must report
		// that the reefer is not stowed in a reefer slot. The dispatch must still succeed
		// afterwards.
		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, rtgMove.getLiftWiGkey());
			WorkInstructionFact wiFact = new WorkInstructionFact(wi);
			Assert.assertFalse(wiFact.isReeferStowedInReeferSlot());
		});

		var results = runRtgDispatcher();
		results.getOnlyDispatchRequest();
		Assert.assertTrue("expecting success", results.getOnlyDispatchRequest().isDispatchSuccess());
	}
}
