/*
 * Runs the RTG dispatcher against inbound moves whose truck arrives at or away from the planned
 * transfer point and checks RtgInboundCarryCheAtTpHandler's three outcomes: success with the
 * origin replaced by the truck's last known position, failure when the truck is outside the
 * decking row tolerance, and failure when it has not arrived. The Parameterized runner repeats
 * every test once with an auto truck and once without, and setupLoggers raises dispatch-related
 * loggers to DEBUG before each run.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dispatch.CandidateUtrForOutboundAscMoveFinder;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.AutoRtgWorkflowEmulator;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class RtgInboundCarryCheAtTpSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Filled from the current parameter row before each test; the value is passed to useAutoTruck
	 * on each move built.
	 */
	@Parameterized.Parameter(0)
	public Boolean _useAutoTruck;

	@Parameterized.Parameters(name = "useAutoTruck = {0}")
	public static Collection<Object[]> parameters() {
		return Arrays.asList(new Object[][]{
				{Boolean.TRUE},
				{Boolean.FALSE}
		});
	}

	@Before
	public void setupLoggers() {
		_loggers.setLevel("com.talbero.control.business.dispatch2", Level.DEBUG);
		_loggers.setLevel(ControlManagerPea.class, Level.DEBUG);
		_loggers.setLevel(CandidateUtrForOutboundAscMoveFinder.class, Level.DEBUG);
		_loggers.setLevel(RtgUtrForOutboundMoveFinder.class, Level.DEBUG);
		_loggers.setLevel(AutoRtgWorkflowEmulator.class, Level.DEBUG);
	}

	@Test
	public void testTruckArrivedAtDiffPosInRtgRange() {

		String posOnCarriage = "3";
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();

		IRtgMove move = modelBuilder.createInboundMove()
				.from(modelBuilder.coordinate("T1", 5, 1, 1))
				.to(modelBuilder.coordinate("A1", 5, 1, 1))
				.assignTo(modelBuilder.lastCrane())
				.useAutoTruck(_useAutoTruck)
				.withTruckArrivedAt(modelBuilder.coordinate("T1", 7, 1, 1))
				.writeRtgMoveEntity();

		harness().writeModel(modelBuilder);

		session().openAndRun(() -> {
			// Tolerance 5 covers the two-row gap between the planned origin at row 5 of T1 and the
			// truck's arrival at row 7.
			ControlTestUtils.createOrUpdateDeckingRowTolerance(5);
			WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
			// After dispatch the slot must still read "3", even though the handler overwrites the
			// truck work instruction's position; that holds because the handler copies the slot
			// onto the che's last known position first.
			carryWi.getWiPosition().setPosSlotOnCarriage("3");
		});

		runRtgDispatcher().assertOneDispatchSuccess();

		session().openAndRun(() -> {
			WorkInstruction rtgWi = getEntity(WorkInstruction.class, move.getLiftWiGkey());
			LocPosition rtgDestinationPos = rtgWi.getWiFromPosition();

			WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
			Assert.assertEquals("3", carryWi.getWiPosition().getPosSlotOnCarriage());

			Che tt = carryWi.getWiItvWorkAssignment().getWorkassignmentChe();
			// The lift work instruction's from-position must equal the carry che's last known
			// position, since on success the handler stores that position as the RTG origin.
			Assert.assertEquals(tt.getCheLastKnownLocPos(), rtgDestinationPos);
		});

	}

	@Test
	public void testInboundTruckCloseEnough() {

		// The same arrival at row 6 passes with tolerance 4 here but fails with tolerance 1 in the
		// next test.
		RtgModelBuilder modelBuilder = RtgModelFactory.createInboundMoves(1);
		modelBuilder.move(0)
				.useAutoTruck(_useAutoTruck)
				.withTruckArrivedAt(modelBuilder.coordinate("T1", 6, 1, 1));

		harness().writeModel(modelBuilder);

		session().openAndRun(() -> ControlTestUtils.createOrUpdateDeckingRowTolerance(4));

		runRtgDispatcher().assertOneDispatchSuccess();

	}

	@Test
	public void testInboundTruckNotCloseEnough() {

		RtgModelBuilder modelBuilder = RtgModelFactory.createInboundMoves(1);
		modelBuilder.move(0)
				.useAutoTruck(_useAutoTruck)
				.withTruckArrivedAt(modelBuilder.coordinate("T1", 6, 1, 1));

		harness().writeModel(modelBuilder);

		session().openAndRun(() -> ControlTestUtils.createOrUpdateDeckingRowTolerance(1));

		IDispatchRequest dispatchRequest = runRtgDispatcher()
				.getOnlyDispatchRequest();

		// The rejection shows up as this failure key on the request, from the handler's distance
		// branch.
		Assert.assertEquals("unexpected failure reason", ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH, dispatchRequest.getFailureKey());
	}

	@Test
	public void testInboundTruckInTransit() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();

		// withTruckInTransit must leave the carry che outside the ATROWTODROPCNTR job step state;
		// the handler checks that state before distance, so no tolerance is set in this test.
		modelBuilder.createInboundMove()
				.from(modelBuilder.coordinate("T1", 1, 1, 1))
				.to(modelBuilder.coordinate("A1", 1, 1, 1))
				.useAutoTruck(_useAutoTruck)
				.withTruckInTransit()
				.assignTo(modelBuilder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModel(modelBuilder);

		IDispatchRequest dispatchRequest = runRtgDispatcher().getOnlyDispatchRequest();

		Assert.assertEquals("incorrect dispatch failure key", ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED, dispatchRequest.getFailureKey());

	}
}
