package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.road.business.model.TruckTransaction;

import java.io.Serializable;

import org.junit.Assert;
import org.junit.Test;

/**
 * TWIN / TRIPLE CARRY MOVES ACROSS LANES
 * <p>
 * Twin move rules for a different lane are covered in this test suite. These rule are enforced by
 * RtgDifferentLaneTwinMoveComponent.
 * <p>
 * Scenario 1 - Given twin Carry Moves for RTGs on the same side within an RTG area, rule 1 dictates the defined
 * second RTG should perform its move before the first RTG. The master configuration parameter TRK_EC_REAR can move
 * this order to provide the first RTG as the move to perform first.
 * <p>
 * In DISCHARGE, the rear of the truck is the trolley side. In LOAD, the front of the truck is the trolley side. Outside
 * of this, all assertions are the same.
 * <p>
 * Scenario 2 - Assume rule 1 action and now the truck has performed the first of its moves. The remaining carry move
 * of the twin can then proceed as a normal twin.
 */
public class RtgDifferentLaneTwinMoveComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Reads the flag the sequencer puts on a candidate's move when that move is the twin that has
	 * to wait for the other lane. The default of false means a move that never received the
	 * resource counts as not flagged, so the same-lane tests can assert false on moves the
	 * component left alone.
	 */
	public static boolean isMoveDifferentLaneSecondTwin(IRtgCandidateMove inCandidateMove) {

		IRtgMove move = inCandidateMove.getMove();

		// The resource comes back as an Object and is unboxed through the Boolean cast, so a
		// non-Boolean value here would throw ClassCastException rather than fail an assertion.
		return (Boolean) move.findResource(IRtgMove.IS_DIFFERENT_LANE_SECOND_TWIN, false);
	}

	@Test
	public void testComponentIsPresentInConfigProvider() {

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForSystem();
		// Every other test depends on the component being part of the single-WI system
		// configuration. If it is dropped from the provider, the flag is never set, and this test
		// points at the cause.
		Assert.assertNotNull(configProvider.getComponent(RtgDifferentLaneTwinMoveComponent.class));
	}

	/**
	 * Scenario 1a - The move for the second twin is performed first then LANE_B's carry move can proceed. The truck is
	 * on the trolley side of LANE_A's RTG.
	 */
	@Test
	public void testVesselDischargeTwinCarryPrecedesWithTrkssqRear() {

        RtgModelBuilder laneA = RtgModelFactory.newBuilderForLaneA();
        // Each lane gets one crane covering the whole lane, so any wait seen below comes from the
        // twin rule and not from crane reach.
        laneA.createCrane().coveringEntireLane();

        RtgModelBuilder laneB = RtgModelFactory.newBuilderForLaneB();
        laneB.createCrane().coveringEntireLane();

        // Add twin vessel discharge, seating on different lanes.
		IRtgMove move1 = laneA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(laneA.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(laneA.coordinate("T1", 1, 1, 1));

		// Sharing move1's truck is what makes the two moves twins. The lane B move gets no arrival
		// position of its own.
		IRtgMove move2 = laneB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(laneB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		// Slots 1 and 3 put the two containers on different carriage positions in the discharge
		// tests. The load tests leave the slot unset.
		move1.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1");
		move2.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "3");

		// Both lanes are written in one call, so the shared truck exists for both models before
		// either sequencer runs.
		harness().writeModels(laneA, laneB);

		// Set Property instance for TRK_EC_REAR.
		updateTrkEcParameters("0", "0");

		// With the second TRK_EC argument at "0", discharge flags lane A. The next test changes
		// only that argument, and the flag and the waiting truck swap lanes.
		RtgSequencerResults laneAResults = runRtgSequencer(laneA.getLaneName());
		// Each lane is sequenced on its own, yet the lane B result still depends on its twin in
		// lane A sharing the truck.
		RtgSequencerResults laneBResults = runRtgSequencer(laneB.getLaneName());

		// Obtain candidate moves within CMP.
		IRtgCandidateMove laneACandidateMove = laneAResults.getOnlyCandidateMove();
		// getOnlyCandidateMove expects each lane's run to yield exactly one candidate, one
		// container per lane.
		IRtgCandidateMove laneBCandidateMove = laneBResults.getOnlyCandidateMove();

		// Assert if candidate move is LaneBMAtchingMove
		Assert.assertTrue(isMoveDifferentLaneSecondTwin(laneACandidateMove));
		// Exactly one of the two twins is flagged, and the flagged one is the move that has to
		// wait.
		Assert.assertFalse(isMoveDifferentLaneSecondTwin(laneBCandidateMove));

		// Assert state is accepted on both lanes (RTG can work both at same time)
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, laneACandidateMove.getState());
		// Being flagged does not reject the move. Both stay ACCEPTED, and the wait shows only in
		// the truck's arrival stage.
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, laneBCandidateMove.getState());

		// Assert if Truck is waiting for Lane A Rtg
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, laneACandidateMove.getTruck().getTruckArrivalStage());
		// The flagged lane A move sees its truck as NOT_DISPATCHED while lane B sees TRANSIT. So
		// lane B's RTG works first even though the truck arrived at lane A's position.
		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, laneBCandidateMove.getTruck().getTruckArrivalStage());
	}

	/**
	 * Scenario 1b - The move for the second twin is performed first then LANE_B's carry move can proceed. The truck is
	 * on the trolley side of LANE_A's RTG.
	 */
	@Test
	public void testVesselDischargeTwinCarryDoesNotPrecedeWithTrkssqFront() {

        RtgModelBuilder laneA = RtgModelFactory.newBuilderForLaneA();
        laneA.createCrane().coveringEntireLane();

        RtgModelBuilder laneB = RtgModelFactory.newBuilderForLaneB();
        laneB.createCrane().coveringEntireLane();

        // Add twin vessel discharge, seating on different lanes.
		IRtgMove move1 = laneA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(laneA.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(laneA.coordinate("T1", 1, 1, 1));

		IRtgMove move2 = laneB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(laneB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		move1.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1");
		move2.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "3");

		harness().writeModels(laneA, laneB);

		// Set Property instance for TRK_EC_REAR.
		updateTrkEcParameters("0", "1");

		// This is the same setup as the test above with the second argument at "1". The flag moves
		// to lane B, lane A's truck is AT_TP and lane B's is NOT_DISPATCHED.
		RtgSequencerResults laneAResults = runRtgSequencer(laneA.getLaneName());
		RtgSequencerResults laneBResults = runRtgSequencer(laneB.getLaneName());

		// Obtain candidate moves within CMP.
		IRtgCandidateMove laneACandidateMove = laneAResults.getOnlyCandidateMove();
		IRtgCandidateMove laneBCandidateMove = laneBResults.getOnlyCandidateMove();

		// Assert if candidate move is LaneBMAtchingMove
		Assert.assertFalse(isMoveDifferentLaneSecondTwin(laneACandidateMove));
		Assert.assertTrue(isMoveDifferentLaneSecondTwin(laneBCandidateMove));

		// Assert state is accepted on both lanes (RTG can work both at same time)
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, laneACandidateMove.getState());
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, laneBCandidateMove.getState());

		// Assert if Truck is waiting for Lane A Rtg
		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP, laneACandidateMove.getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, laneBCandidateMove.getTruck().getTruckArrivalStage());
	}

	/**
	 * Scenario 1a - The move for the second twin is performed first then LANE_B's carry move can proceed. The truck is
	 * on the trolley side of LANE_A's RTG.
	 */
	@Test
	public void testVesselLoadTwinCarryPrecedeWithTrkssqRearFirst() {

        RtgModelBuilder laneA = RtgModelFactory.newBuilderForLaneA();
        laneA.createCrane().coveringEntireLane();

        RtgModelBuilder laneB = RtgModelFactory.newBuilderForLaneB();
        laneB.createCrane().coveringEntireLane();

        // Vessel load twin (first move).
		IRtgMove move1 = laneA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(laneA.coordinate("A1", 1, 1, 1))
				.to(laneA.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(laneA.coordinate("T1", 1, 1, 1));

		// Second vessel load twin (second move).
		laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(laneB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(laneA, laneB);

		// Set Property instance for TRK_EC_REAR.
		updateTrkEcParameters("0", "1");

		// For load the parameter works mirrored: "1" flags lane A here, where for discharge "0"
		// did. This matches the class note that the trolley side is the front of the truck for
		// load and the rear for discharge.
		RtgSequencerResults laneAResults = runRtgSequencer(laneA.getLaneName());
		RtgSequencerResults laneBResults = runRtgSequencer(laneB.getLaneName());

		// Obtain candidate moves within CMP.
		IRtgCandidateMove laneACandidateMove = laneAResults.getOnlyCandidateMove();
		IRtgCandidateMove laneBCandidateMove = laneBResults.getOnlyCandidateMove();

		// Assert if candidate move is LaneBMAtchingMove
		Assert.assertTrue(isMoveDifferentLaneSecondTwin(laneACandidateMove));
		Assert.assertFalse(isMoveDifferentLaneSecondTwin(laneBCandidateMove));

		// Assert state is accepted on both lanes (RTG can work both at same time)
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, laneACandidateMove.getState());
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, laneBCandidateMove.getState());

		// Assert if Truck is waiting for Lane A Rtg
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, laneACandidateMove.getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, laneBCandidateMove.getTruck().getTruckArrivalStage());
	}

	/**
	 * Scenario 1b - The move for the second twin is performed first then LANE_B's carry move can proceed. The truck is
	 * on the trolley side of LANE_A's RTG.
	 */
	@Test
	public void testVesselLoadTwinCarryDoesNotPrecedeWithTrkssqFront() {

        RtgModelBuilder laneA = RtgModelFactory.newBuilderForLaneA();
        laneA.createCrane().coveringEntireLane();

        RtgModelBuilder laneB = RtgModelFactory.newBuilderForLaneB();
        laneB.createCrane().coveringEntireLane();

        // Vessel load twin (first move).
		IRtgMove move1 = laneA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(laneA.coordinate("A1", 1, 1, 1))
				.to(laneA.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(laneA.coordinate("T1", 1, 1, 1));

		// Second vessel load twin (second move).
		laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(laneB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(laneA, laneB);

		// Set Property instance for TRK_EC_REAR.
		updateTrkEcParameters("0", "0");

		// With "0" the load case flags lane B, the mirror of the discharge test that uses "0".
		RtgSequencerResults laneAResults = runRtgSequencer(laneA.getLaneName());
		RtgSequencerResults laneBResults = runRtgSequencer(laneB.getLaneName());

		// Obtain candidate moves within CMP.
		IRtgCandidateMove laneACandidateMove = laneAResults.getOnlyCandidateMove();
		IRtgCandidateMove laneBCandidateMove = laneBResults.getOnlyCandidateMove();

		// Assert if candidate move is LaneBMAtchingMove
		Assert.assertFalse(isMoveDifferentLaneSecondTwin(laneACandidateMove));
		Assert.assertTrue(isMoveDifferentLaneSecondTwin(laneBCandidateMove));

		// Assert state is accepted on both lanes (RTG can work both at same time)
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, laneACandidateMove.getState());
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, laneBCandidateMove.getState());

		// Assert if Truck is waiting for Lane A Rtg
		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP, laneACandidateMove.getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, laneBCandidateMove.getTruck().getTruckArrivalStage());
	}

	/**
	 * Scenario 2a - The move for the second twin is performed first then LANE_B's carry move can proceed. The truck is
	 * on the trolley side of LANE_A's RTG.
	 * <p>
	 * <p>
	 * Once the move in Lane_A has been completed WHILE the truck waits for the move in Lane_B to be completed, the carry
	 * move in Lane_B can proceed without special intervention. This is a normal twin.
	 */
	@Test
	public void testTwinDischargeDifferentLanesAfterFirstTwinCompletes() {

        RtgModelBuilder laneA = RtgModelFactory.newBuilderForLaneA();
        laneA.createCrane().coveringEntireLane();

        RtgModelBuilder laneB = RtgModelFactory.newBuilderForLaneB();
        laneB.createCrane().coveringEntireLane();

        // Two twins on two different lanes which should represent the first set of twins.
		IRtgMove move1 = laneA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(laneA.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(laneA.coordinate("T1", 1, 1, 1));

		IRtgMove move2 = laneB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(laneB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		move1.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1");
		move2.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "3");

		harness().writeModels(laneA, laneB);

		// Set Property instance for TRK_EC_REAR.
		updateTrkEcParameters("0", "1");

		// Each lane must first see exactly one TRANSFER_IN move. The counts are checked before the
		// stages, so a missing move fails here rather than inside getOnlyCandidateMove.
		RtgSequencerResults laneAResults = runRtgSequencer(laneA.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		RtgSequencerResults laneBResults = runRtgSequencer(laneB.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		// Both lanes will have a move, but lane B will not be ready until truck is completely in
		// since lane A has a higher seq number
		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP, laneAResults.getOnlyCandidateMove().getTruck().getTruckArrivalStage());
		// Lane B's truck is NOT_DISPATCHED at this point, so only one of the two dispatch requests
		// below can succeed. The later run showing no moves left in lane A ties the successful
		// request to lane A.
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, laneBResults.getOnlyCandidateMove().getTruck().getTruckArrivalStage());

		// No move being processed. Trigger the two twins.
		IDispatchRequest dispatchRequest = runRtgDispatcher()
				.assertDispatchRequestCount(2)
                // one of the requests will not be successfully dispatched
                .assertDispatchRequestFailedCount(1)
                .getFirstSuccessfulDispatchRequest();

		// Complete this move.
		completeDispatchedMove(dispatchRequest);

		// Considering the first twin is complete, the remaining move in Lane B is performed. This
		// move can be considered as a normal twin.
		laneAResults = runRtgSequencer(laneA.getLaneName())
				.assertMoveCount(0);

		// After lane A's move is completed, lane B's remaining move is no longer held back. Its
		// truck goes from NOT_DISPATCHED to TRANSIT, as for a normal twin.
		laneBResults = runRtgSequencer(laneB.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, laneBResults.getOnlyCandidateMove().getTruck().getTruckArrivalStage());
	}

	/**
	 * Scenario 2b - The move for the second twin is performed first then LANE_B's carry move can proceed. The truck is
	 * on the trolley side of LANE_A's RTG.
	 * <p>
	 * <p>
	 * Once the move in Lane_A has been completed WHILE the truck waits for the move in Lane_B to be completed, the carry
	 * move in Lane_B can proceed without special intervention. This is a normal twin.
	 */
	@Test
	public void testTwinLoadDifferentLanesAfterFirstTwinCompletes() {

        RtgModelBuilder laneA = RtgModelFactory.newBuilderForLaneA();
        laneA.createCrane().coveringEntireLane();

        RtgModelBuilder laneB = RtgModelFactory.newBuilderForLaneB();
        laneB.createCrane().coveringEntireLane();

        // Two twins on two different lanes which should represent the first set of twins.
		IRtgMove move1 = laneA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(laneA.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(laneA.coordinate("T1", 1, 1, 1));

		laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(laneB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(laneA, laneB);

		// Set Property instance for TRK_EC_REAR.
		updateTrkEcParameters("0", "0");

		// The load version runs with "0", which flagged lane B in the load precedence test, so
		// lane B is the lane held back here.
		RtgSequencerResults laneAResults = runRtgSequencer(laneA.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		RtgSequencerResults laneBResults = runRtgSequencer(laneB.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		// Both lanes will have a move, but lane B will not be ready until truck is completely in
		// since lane A has a higher seq number
		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP, laneAResults.getOnlyCandidateMove().getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, laneBResults.getOnlyCandidateMove().getTruck().getTruckArrivalStage());

		// No move being processed. Trigger the two twins.
		IDispatchRequest dispatchRequest = runRtgDispatcher()
				.assertDispatchRequestCount(2)
                // one of the requests will not be successfully dispatched
                .assertDispatchRequestFailedCount(1)
                .getFirstSuccessfulDispatchRequest();

		// Complete this move.
		completeDispatchedMove(dispatchRequest);

		// Unlike the discharge version, lane A is not re-sequenced here. Only lane B's remaining
		// move and its TRANSIT stage are checked.
		laneBResults = runRtgSequencer(laneB.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, laneBResults.getOnlyCandidateMove().getTruck().getTruckArrivalStage());
	}

	/**
	 * Scenario 3 - When both twins are working on the same side of the same lane, rules requiring the RTG to operate
	 * behind the truck on receival, tp front load, tp rear discharge etc. are omitted.
	 */
	@Test
	public void testTwinLoadSameLane() {

        RtgModelBuilder laneA = RtgModelFactory.newBuilderForLaneA();
        laneA.createCrane().coveringEntireLane();

		IRtgMove move1 = laneA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(laneA.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(laneA.coordinate("T1", 1, 1, 1));

		// Both moves are in lane A and share a truck, so there is no second lane to order against.
		IRtgMove move2 = laneA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(laneA.coordinate("A2", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(laneA);

		// Set Property instance for TRK_EC_REAR.
		updateTrkEcParameters("0", "0");

		// Two TRANSFER_OUT candidates come from one lane. They are looked up by container id
		// below, so their order in the results is not relied on.
		RtgSequencerResults laneAResults = runRtgSequencer(laneA.getLaneName())
				.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);

		// Check state.
		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP,
				laneAResults.getCandidateMoveForContainer(move1.getContainerId())
						.getTruck().getTruckArrivalStage());

		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP,
				laneAResults.getCandidateMoveForContainer(move2.getContainerId())
						.getTruck().getTruckArrivalStage());

		// The rule of operating RTG behind truck should be ignored in this case and the move
		// should not be marked with property isDifferentLaneSecondTwin.
		Assert.assertFalse(isMoveDifferentLaneSecondTwin(laneAResults.getCandidateMoveForContainer(move1.getContainerId())));
		// In the same lane neither move carries the flag, and both trucks stay AT_TP.
		Assert.assertFalse(isMoveDifferentLaneSecondTwin(laneAResults.getCandidateMoveForContainer(move2.getContainerId())));
	}

	/**
	 * Scenario 4 - RECEIVAL. This scenario assumes the RTG is the first to see the truck. The truck is on the trolley
	 * side of the RTG.
	 */
	@Test
	public void testReceivalTwinCarryDifferentLanes() {

        RtgModelBuilder laneA = RtgModelFactory.newBuilderForLaneA();
        laneA.createCrane().coveringEntireLane();

        RtgModelBuilder laneB = RtgModelFactory.newBuilderForLaneB();
        laneB.createCrane().coveringEntireLane();

		// Create two twins in laneA and laneB
		IRtgMove move1 = laneA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(laneA.coordinate("A1", 1, 1, 1))
				.withTruckInTransit();

		IRtgMove move2 = laneB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(laneB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(laneA, laneB);

		// Set up truck sequence number.
		session().openAndRun(() -> {
			// Sequence numbers are set after writeModels because each transaction is found through
			// the gkey stored on the move under RtgModelWriter.TRUCK_TRANSACTION_GKEY.
			TruckTransaction tran1 = getEntity(TruckTransaction.class, (Serializable) move1.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			tran1.setTranSeqNbr(1);
			TruckTransaction tran2 = getEntity(TruckTransaction.class, (Serializable) move2.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			// These tests set no TRK_EC parameters. Here the flag lands on the move whose
			// transaction has sequence number 2, which is lane B.
			tran2.setTranSeqNbr(2);
		});

		RtgSequencerResults laneAResults = runRtgSequencer(laneA.getLaneName());
		RtgSequencerResults laneBResults = runRtgSequencer(laneB.getLaneName());

		// Obtain candidate moves within CMP.
		IRtgCandidateMove laneACandidateMove = laneAResults.getOnlyCandidateMove();
		IRtgCandidateMove laneBCandidateMove = laneBResults.getOnlyCandidateMove();

		// Assert if candidate move is LaneBMAtchingMove
		Assert.assertFalse(isMoveDifferentLaneSecondTwin(laneACandidateMove));
		Assert.assertTrue(isMoveDifferentLaneSecondTwin(laneBCandidateMove));

		// Assert state is accepted on both lanes (RTG can work both at same time)
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, laneACandidateMove.getState());
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, laneBCandidateMove.getState());

		// Assert if Truck is waiting for Lane A Rtg
		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, laneACandidateMove.getTruck().getTruckArrivalStage());
		// Both trucks are away from the lanes: lane A's is in TRANSIT and lane B's is held at
		// NOT_DISPATCHED. So neither dispatch request that follows can succeed.
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, laneBCandidateMove.getTruck().getTruckArrivalStage());

		// Since truck of Lane2 is waiting, no move in lane 1 is proceeded by dispatcher.
		runRtgDispatcher().assertDispatchRequestCount(2).assertAllFailed();
	}

	/**
	 * Scenario 4 - RECEIVAL. This scenario assumes the RTG is the first to see the truck. The truck is on the trolley
	 * side of the RTG.
	 */
	@Test
	public void testReceivalTwinCarrySameLane() {

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Create two twins in laneA.
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTransit();

		IRtgMove move2 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(builder);

		// Set up truck sequence number.
		session().openAndRun(() -> {
			TruckTransaction tran1 = getEntity(TruckTransaction.class, (Serializable) move1.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			tran1.setTranSeqNbr(1);
			TruckTransaction tran2 = getEntity(TruckTransaction.class, (Serializable) move2.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			tran2.setTranSeqNbr(2);
		});

		RtgSequencerResults builderResults = runRtgSequencer(builder.getLaneName());

		// The moves are taken by index. Both asserts below apply the same way to each move, so the
		// order the sequencer returns them in does not matter.
		IRtgCandidateMove builderCandidateMove1 = builderResults.getCandidateMoves().get(0);
		IRtgCandidateMove builderCandidateMove2 = builderResults.getCandidateMoves().get(1);

		// Assert if candidate move is LaneBMAtchingMove
		Assert.assertFalse(isMoveDifferentLaneSecondTwin(builderCandidateMove1));
		Assert.assertFalse(isMoveDifferentLaneSecondTwin(builderCandidateMove2));

		// Assert state is accepted on both lanes (RTG can work both at same time)
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, builderCandidateMove1.getState());
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, builderCandidateMove2.getState());

		// Assert if Truck is waiting for first Rtg
		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, builderCandidateMove1.getTruck().getTruckArrivalStage());
		// Within one lane, sequence numbers 1 and 2 do not hold the second move back. Both trucks
		// are in TRANSIT and neither move is flagged.
		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, builderCandidateMove2.getTruck().getTruckArrivalStage());
	}

	/**
	 * Scenario 5 - DELIVERY. This scenario assumes the RTG is the first to see the truck. The truck is on the trolley
	 * side of the RTG.
	 */
	@Test
	public void testDeliveryTwinCarryDifferentLanes() {

		RtgModelBuilder laneA = RtgModelFactory.newBuilderForLaneA();
		laneA.createCrane().coveringEntireLane();

		RtgModelBuilder laneB = RtgModelFactory.newBuilderForLaneB();
		laneB.createCrane().coveringEntireLane();

		// Create two twins in laneA and laneB
		IRtgMove move1 = laneA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(laneA.coordinate("A1", 1, 1, 1))
				.to(laneA.coordinate("T1", 1, 1, 1))
				.withTruckInTransit();

		IRtgMove move2 = laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(laneB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(laneA, laneB);

		// Set up truck sequence number.
		session().openAndRun(() -> {
			TruckTransaction truckTran1 = getEntity(TruckTransaction.class, (Serializable) move1.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			truckTran1.setTranSeqNbr(1);

			TruckTransaction truckTran2 = getEntity(TruckTransaction.class, (Serializable) move2.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			truckTran2.setTranSeqNbr(2);
		});

		RtgSequencerResults laneAResults = runRtgSequencer(laneA.getLaneName());
		RtgSequencerResults laneBResults = runRtgSequencer(laneB.getLaneName());

		// Obtain candidate moves within CMP.
		IRtgCandidateMove laneACandidateMove = laneAResults.getOnlyCandidateMove();
		IRtgCandidateMove laneBCandidateMove = laneBResults.getOnlyCandidateMove();

		// Assert if candidate move is LaneBMAtchingMove
		Assert.assertFalse(isMoveDifferentLaneSecondTwin(laneACandidateMove));
		// As in the receival test, the lane B move with sequence number 2 is flagged and its truck
		// is held at NOT_DISPATCHED, while lane A's stays in TRANSIT.
		Assert.assertTrue(isMoveDifferentLaneSecondTwin(laneBCandidateMove));

		// Assert state is accepted on both lanes (RTG can work both at same time)
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, laneACandidateMove.getState());
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, laneBCandidateMove.getState());

		// Assert if Truck is waiting for Lane A Rtg
		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, laneACandidateMove.getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, laneBCandidateMove.getTruck().getTruckArrivalStage());

		// Since truck of Lane2 is waiting, no move in lane 1 is proceeded by dispatcher.
		runRtgDispatcher().assertDispatchRequestCount(2).assertAllFailed();
	}

	/**
	 * Scenario 2b - The move for the second twin is performed first then LANE_B's carry move can proceed. The truck is
	 * on the trolley side of LANE_A's RTG.
	 * <p>
	 * <p>
	 * Once the move in Lane_A has been completed WHILE the truck waits for the move in Lane_B to be completed, the carry
	 * move in Lane_B can proceed without special intervention. This is a normal twin.
	 */
	@Test
	public void testTwinLoadDifferentLanesAfterFirstTwinCompletesForOTR() {

		RtgModelBuilder laneA = RtgModelFactory.newBuilderForLaneA();
		laneA.createCrane().coveringEntireLane();

		RtgModelBuilder laneB = RtgModelFactory.newBuilderForLaneB();
		laneB.createCrane().coveringEntireLane();

		// Two twins on two different lanes which should represent the first set of twins.
		IRtgMove move1 = laneA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(laneA.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(laneA.coordinate("T1", 1, 1, 1));

		IRtgMove move2 = laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(laneB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(laneA, laneB);

		// Set up truck sequence number.
		session().openAndRun(() -> {
			TruckTransaction tran1 = getEntity(TruckTransaction.class, (Serializable) move1.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			tran1.setTranSeqNbr(1);
			TruckTransaction tran2 = getEntity(TruckTransaction.class, (Serializable) move2.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			tran2.setTranSeqNbr(2);
		});

		// This follows the same flow as the load test above, but ordering comes from sequence
		// numbers instead of TRK_EC parameters. Lane A, with sequence 1, goes first.
		RtgSequencerResults laneAResults = runRtgSequencer(laneA.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		RtgSequencerResults laneBResults = runRtgSequencer(laneB.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		// Both lanes will have a move, but lane B will not be ready until truck is completely in
		// since lane A has a higher seq number
		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP, laneAResults.getOnlyCandidateMove().getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, laneBResults.getOnlyCandidateMove().getTruck().getTruckArrivalStage());

		// No move being processed. Trigger the two twins.
		IDispatchRequest dispatchRequest = runRtgDispatcher()
				.assertDispatchRequestCount(2)
				// one of the requests will not be successfully dispatched
                .assertDispatchRequestFailedCount(1)
                .getFirstSuccessfulDispatchRequest();

		// Complete this move.
		completeDispatchedMove(dispatchRequest);

		laneBResults = runRtgSequencer(laneB.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		// Once lane A's move is completed, lane B's truck moves from NOT_DISPATCHED to TRANSIT,
		// the same outcome as the parameter-driven version.
		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, laneBResults.getOnlyCandidateMove().getTruck().getTruckArrivalStage());
	}

	/**
	 * Scenario 3 - When both twins are working on the same side of the same lane, rules requiring the RTG to operate
	 * behind the truck on receival, tp front load, tp rear discharge etc. are omitted.
	 */
	@Test
	public void testTwinLoadSameLaneAfterFirstTwinCompletesForOTR() {

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Second move is higher sequence number.
		IRtgMove move1 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

		IRtgMove move2 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(builder);

		// Set up truck sequence number.
		session().openAndRun(() -> {
			TruckTransaction tran1 = getEntity(TruckTransaction.class, (Serializable) move1.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			tran1.setTranSeqNbr(1);
			TruckTransaction tran2 = getEntity(TruckTransaction.class, (Serializable) move2.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			tran2.setTranSeqNbr(2);
		});

		// Both moves are in one lane and both report AT_TP, but move2, with the higher sequence
		// number, is the one kept waiting.
		RtgSequencerResults builderResults = runRtgSequencer(builder.getLaneName()).assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);

		// Check state.
		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP,
				builderResults.getCandidateMoveForContainer(move1.getContainerId())
						.getTruckArrivalStage());

		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP,
				builderResults.getCandidateMoveForContainer(move2.getContainerId())
						.getTruckArrivalStage());

		// In a single lane the wait shows through isTruckReadyForTransfer, not through
		// NOT_DISPATCHED as in the cross-lane tests.
		Assert.assertFalse(builderResults.getCandidateMoveForContainer(move2.getContainerId()).isTruckReadyForTransfer());

		// Exactly one request must succeed. Because move2's candidate is still looked up after
		// completion, that request has to be move1's.
		IDispatchRequest dispatchRequest = runRtgDispatcher().getOnlySuccessfulDispatchRequest();

		// Complete this move.
		completeDispatchedMove(dispatchRequest);

		builderResults = runRtgSequencer(builder.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP, builderResults.getOnlyCandidateMove().getTruckArrivalStage());
		// Even with move1 done, move2 stays not ready for transfer while its truck remains AT_TP,
		// and it is the one candidate left in the lane.
		Assert.assertFalse(builderResults.getCandidateMoveForContainer(move2.getContainerId()).isTruckReadyForTransfer());
	}
}
