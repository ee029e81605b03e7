/*
 * Tests that build two lanes, A and B, each with one crane covering the whole lane, and pair moves
 * across the lanes on shared trucks. Each test then alternates sequencer runs with dispatcher
 * runs. A sequencer run checks the per-lane TRANSFER_OUT and TRANSFER_IN counts. A dispatcher run
 * checks which UFVs are dispatched and then completes every successful dispatch, so the next run
 * works on the updated state. Moves whose truck is only set with withTruck are expected to get no
 * successful dispatch until moveUTRToTZPosition or moveOtrToTZPosition is called for them.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class MixedOtrAndUtrMultiTransactionTzDispatchSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Lane builders, rebuilt before each test by createModels. Moves added to them reach the
	 * harness only through harness().writeModels.
	 */
	RtgModelBuilder _laneA, _laneB;

	@Before
	public void setUp() {
		// Every test's expectations are checked with TZ arrival set to "TRANSFER_ZONE".
		final ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		harness().writeModels(configModel);
	}

	@Before
	public void createModels() {
		// Both lanes are built the same way, each with a single crane covering the entire lane, so
		// either lane's crane can reach any coordinate used in that lane.
		_laneA = RtgModelFactory.newBuilderForLaneA();
		_laneA.createCrane().coveringEntireLane();
		_laneB = RtgModelFactory.newBuilderForLaneB();
		_laneB.createCrane().coveringEntireLane();
	}

	@Test
	public void testInterleavedOtrAndUTR() {
		//ufv1 gate receival to A1/02/1
		final IRtgMove gateReceivalLaneA = _laneA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(_laneA.coordinate("A1", 2, 1, 1))
				.withTruckInTz(_laneA.findBlockByName("T1"));

		//ufv2 vessel discharge to A1/01/1
		final IRtgMove vesselDischargeLaneA = _laneA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(_laneA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(_laneA.findBlockByName("T1"));

		//ufv2 vessel discharge to BB/01/1, on the same truck as in lane A
		final IRtgMove vesselDischargeLaneB = _laneB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(_laneB.coordinate("BB", 1, 1, 1))
				.withTruck(vesselDischargeLaneA.getTruck());

		//ufv1 BB/2/1 TO GATE
		final IRtgMove gateDeliveryLaneB = _laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(_laneB.coordinate("BB", 2, 1, 1))
				.withTruck(gateReceivalLaneA.getTruck());

		// Written only after all four moves exist, so both lanes and the shared trucks are in the
		// model together.
		harness().writeModels(_laneA, _laneB);

		// Lane A has 0 TRANSFER_OUT and 2 TRANSFER_IN (its two inbound moves); lane B has 1
		// TRANSFER_OUT (delivery) and 1 TRANSFER_IN (discharge).
		runSequencerAndAssertMoveCounts(0, 2, 1, 1);

		//only ufv2 between lanes A and B should go at first
		runDispatcherAndCompleteMoves(3, vesselDischargeLaneA);

		// Completing vesselDischargeLaneA drops lane A's TRANSFER_IN from 2 to 1, while lane B's
		// counts stay at 1 and 1.
		runSequencerAndAssertMoveCounts(0, 1, 1, 1);

		runDispatcherAndCompleteMoves(3, gateReceivalLaneA);

		runSequencerAndAssertMoveCounts(0, 0, 1, 1);

		// Two requests are expected, and neither succeeds, because the lane B moves' trucks have
		// not yet been moved to a TZ position.
		runDispatcherAndCompleteMoves(2, NO_DISPATCH);

		// Only the UTR truck is moved, so the next dispatch should pick vesselDischargeLaneB while
		// gateDeliveryLaneB stays pending.
		moveUTRToTZPosition(vesselDischargeLaneB);

		runSequencerAndAssertMoveCounts(0, 0, 1, 1);

		//it should be dispatched without needing to complete the other
		runDispatcherAndCompleteMoves(1, vesselDischargeLaneB);

		runSequencerAndAssertMoveCounts(0, 0, 1, 0);

		//no dispatch
		runDispatcherAndCompleteMoves(1, NO_DISPATCH);

		// The last remaining move becomes dispatchable only after its OTR truck is moved to the TZ
		// position.
		moveOtrToTZPosition(gateDeliveryLaneB);

		runSequencerAndAssertMoveCounts(0, 0, 1, 0);

		//and ufv1 BB/2/1 TO GATE can be dispatched
		runDispatcherAndCompleteMoves(1, gateDeliveryLaneB);
	}


	@Test
	public void testInterleavedOtrAndUTR2() {
		final IRtgMove gateReceivalLaneA = _laneA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(_laneA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(_laneA.findBlockByName("T1"));
		final IRtgMove vesselDischargeLaneA = _laneA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(_laneA.coordinate("A1", 1, 2, 1))
				.withTruckInTz(_laneA.findBlockByName("T1"));
		final IRtgMove gateDeliveryLaneB = _laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(_laneB.coordinate("BB", 1, 1, 1))
				.withTruck(gateReceivalLaneA.getTruck());
		final IRtgMove vesselDischargeLaneB = _laneB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(_laneB.coordinate("BB", 1, 2, 1))
				.withTruck(vesselDischargeLaneA.getTruck());

		harness().writeModels(_laneA, _laneB);

		// A non-empty map makes runCustomizedSequencer use a test config provider carrying these
		// objective weights. Here "gate receivals" is set to 0.13 for every sequencer run in this
		// test.
		final Map<String, Double> objectiveOverrides = new HashMap<>();
		objectiveOverrides.put("gate receivals", 0.13d);

		runSequencerWithOverridesAndAssertMoveCounts(objectiveOverrides, 0, 2, 1, 1);
		runDispatcherAndCompleteMoves(3, vesselDischargeLaneA);
		// This overload does not check the total request count, only the successful dispatches.
		runDispatcherAndCompleteMoves(gateReceivalLaneA);

		runSequencerWithOverridesAndAssertMoveCounts(objectiveOverrides, 0, 0, 1, 1);
		// Lane B's two moves are still on trucks outside a TZ position, so two requests fail.
		runDispatcherAndCompleteMoves(2, NO_DISPATCH);

		// Here the OTR truck is moved first, the reverse of the first test, so the delivery goes
		// before the discharge.
		moveOtrToTZPosition(gateDeliveryLaneB);
		runSequencerWithOverridesAndAssertMoveCounts(objectiveOverrides, 0, 0, 1, 1);

		runDispatcherAndCompleteMoves(gateDeliveryLaneB);
		// Lane B's TRANSFER_OUT drops to 0 once the delivery completes, and the discharge keeps
		// TRANSFER_IN at 1.
		runSequencerWithOverridesAndAssertMoveCounts(objectiveOverrides, 0, 0, 0, 1);

		runDispatcherAndCompleteMoves(1, NO_DISPATCH);

		moveUTRToTZPosition(vesselDischargeLaneB);
		runSequencerWithOverridesAndAssertMoveCounts(objectiveOverrides, 0, 0, 0, 1);

		runDispatcherAndCompleteMoves(1, vesselDischargeLaneB);
	}

	@Test
	public void testInterleavedOtrAndUTR3() {
		//ufv0 gate receival to A1/01/1
		final IRtgMove gateReceivalLaneA = _laneA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(_laneA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(_laneA.findBlockByName("T1"));

		//ufv2 vessel load from lane A
		final IRtgMove vesselLoadLaneA = _laneA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(_laneA.coordinate("A1", 1, 2, 1))
				.withTruckInTz(_laneA.findBlockByName("T1"));

		//ufv0 BB/01/1 to gate
		final IRtgMove gateDeliveryLaneA = _laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(_laneB.coordinate("BB", 1, 1, 1))
				.withTruck(gateReceivalLaneA.getTruck());

		//ufv2 lane B to vessel
		final IRtgMove vesselLoadLaneB = _laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(_laneB.coordinate("BB", 1, 2, 1))
				.withTruck(vesselLoadLaneA.getTruck());

		harness().writeModels(_laneA, _laneB);

		// Lane A has one outbound VeslLoad and one inbound receival (1, 1); lane B has two
		// outbound moves (2, 0).
		runSequencerAndAssertMoveCounts(1, 1, 2, 0);

		// Two requests, and only the vessel load in lane A succeeds.
		runDispatcherAndCompleteMoves(2, vesselLoadLaneA);

		runSequencerAndAssertMoveCounts(0, 1, 2, 0);

		runDispatcherAndCompleteMoves(2, gateReceivalLaneA);

		runSequencerAndAssertMoveCounts(0, 0, 2, 0);

		//ufv0 BB/01/1 TO GATE is unavailable
		runDispatcherAndCompleteMoves(1, NO_DISPATCH);

		// After the OTR truck is in TZ position, the delivery is dispatched while the other lane B
		// move is still waiting.
		moveOtrToTZPosition(gateDeliveryLaneA);

		runSequencerAndAssertMoveCounts(0, 0, 2, 0);

		//it should be dispatched without needing to complete the other
		runDispatcherAndCompleteMoves(gateDeliveryLaneA);
		runSequencerAndAssertMoveCounts(0, 0, 1, 0);

		runDispatcherAndCompleteMoves(1, NO_DISPATCH);

		moveUTRToTZPosition(vesselLoadLaneB);
		runSequencerAndAssertMoveCounts(0, 0, 1, 0);
		runDispatcherAndCompleteMoves(1, vesselLoadLaneB);
	}

	@Test
	public void testInterleavedOtrAndUTR4() {
		//ufv0 gate receival to A1/01/1
		final IRtgMove gateReceivalLaneA = _laneA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(_laneA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(_laneA.findBlockByName("T1"));

		//ufv2 vessel load from lane A
		final IRtgMove vesselLoadLaneA = _laneA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(_laneA.coordinate("A1", 1, 2, 1))
				.withTruckInTz(_laneA.findBlockByName("T1"));

		//ufv0 BB/01/1 to gate
		final IRtgMove gateDeliveryLaneB = _laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(_laneB.coordinate("BB", 1, 1, 1))
				.withTruck(gateReceivalLaneA.getTruck());

		//ufv2 lane B to vessel
		final IRtgMove vesselLoadLaneB = _laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(_laneB.coordinate("BB", 1, 2, 1))
				.withTruck(vesselLoadLaneA.getTruck());

		harness().writeModels(_laneA, _laneB);

		runSequencerAndAssertMoveCounts(1, 1, 2, 0);

		runDispatcherAndCompleteMoves(2, vesselLoadLaneA);

		// The UTR truck is moved before the second dispatch, unlike the third test, so both moves
		// can succeed in one run.
		moveUTRToTZPosition(vesselLoadLaneB);

		runSequencerAndAssertMoveCounts(0, 1, 2, 0);

		// Two requests and two successes: the lane A receival and the lane B vessel load.
		runDispatcherAndCompleteMoves(2, gateReceivalLaneA, vesselLoadLaneB);

		runSequencerAndAssertMoveCounts(0, 0, 1, 0);

		runDispatcherAndCompleteMoves(1, NO_DISPATCH);
		moveOtrToTZPosition(gateDeliveryLaneB);

		runDispatcherAndCompleteMoves(gateDeliveryLaneB);
	}


	@Test
	public void testInterleavedOtrAndUTR5() {
		// Same pairing as the fourth test, but the receival and the delivery use 40-length
		// containers and row 2 coordinates.
		final IRtgMove gateReceivalLaneA = _laneA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.withLength40()
				.to(_laneA.coordinate("A1", 2, 1, 1))
				.withTruckInTz(_laneA.findBlockByName("T1"));
		final IRtgMove vesselLoadLaneA = _laneA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(_laneA.coordinate("A1", 2, 2, 1))
				.withTruckInTz(_laneA.findBlockByName("T1"));
		final IRtgMove gateDeliveryLaneB = _laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.withLength40()
				.from(_laneB.coordinate("BB", 2, 1, 1))
				.withTruck(gateReceivalLaneA.getTruck());
		final IRtgMove vesselLoadLaneB = _laneB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(_laneB.coordinate("BB", 2, 2, 1))
				.withTruck(vesselLoadLaneA.getTruck());

		harness().writeModels(_laneA, _laneB);

		runSequencerAndAssertMoveCounts(1, 1, 2, 0);

		// Each move is dispatched in its own run, with no request-count check.
		runDispatcherAndCompleteMoves(vesselLoadLaneA);
		runDispatcherAndCompleteMoves(gateReceivalLaneA);
		runSequencerAndAssertMoveCounts(0, 0, 2, 0);

		runDispatcherAndCompleteMoves(1, NO_DISPATCH);
		moveOtrToTZPosition(gateDeliveryLaneB);

		runSequencerAndAssertMoveCounts(0, 0, 2, 0);
		runDispatcherAndCompleteMoves(gateDeliveryLaneB);

		moveUTRToTZPosition(vesselLoadLaneB);
		runDispatcherAndCompleteMoves(vesselLoadLaneB);
	}


	/**
	 * Passes null overrides, so runCustomizedSequencer falls back to the default sequencer.
	 */
	private void runSequencerAndAssertMoveCounts(int inTransferOutLaneA, int inTransferInLaneA,
												 int inTransferOutLaneB, int inTransferInLaneB) {
		runSequencerWithOverridesAndAssertMoveCounts(null, inTransferOutLaneA, inTransferInLaneA, inTransferOutLaneB, inTransferInLaneB);
	}

	/**
	 * Runs the sequencer once per lane, lane A then lane B, and checks TRANSFER_OUT before
	 * TRANSFER_IN for each lane.
	 */
	private void runSequencerWithOverridesAndAssertMoveCounts(Map<String, Double> inObjectiveOverrides, int inTransferOutLaneA, int inTransferInLaneA,
															  int inTransferOutLaneB, int inTransferInLaneB) {
		runCustomizedSequencer(_laneA.getLaneName(), inObjectiveOverrides)
				.assertMoveCount(inTransferOutLaneA, WaMovePurposeEnum.TRANSFER_OUT)
				.assertMoveCount(inTransferInLaneA, WaMovePurposeEnum.TRANSFER_IN);
		runCustomizedSequencer(_laneB.getLaneName(), inObjectiveOverrides)
				.assertMoveCount(inTransferOutLaneB, WaMovePurposeEnum.TRANSFER_OUT)
				.assertMoveCount(inTransferInLaneB, WaMovePurposeEnum.TRANSFER_IN);
	}

	private RtgSequencerResults runCustomizedSequencer(String inLaneName, Map<String, Double> inObjectiveOverrides) {
		// A null map and an empty map both use the default configuration.
		if (inObjectiveOverrides == null || inObjectiveOverrides.isEmpty()) {
			return runRtgSequencer(inLaneName);
		} else {
			return runRtgSequencer(inLaneName, getCustomConfigProvider(inObjectiveOverrides));
		}
	}

	private IRtgSequencerConfigProvider getCustomConfigProvider(Map<String, Double> inObjectiveOverrides) {
		// The overrides are set on a provider obtained from RtgTestUtils and passed to this
		// sequencer run.
		final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setObjectiveOverrides(inObjectiveOverrides);
		return configProvider;
	}

	/**
	 * Checks the total request count, failed requests included, before checking the successful
	 * ones.
	 */
	private void runDispatcherAndCompleteMoves(int inExpectedRequestCount, IRtgMove... inExpectingDispatch) {
		final RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestCount(inExpectedRequestCount);
		assertDispatchSuccess(dispatchResults, inExpectingDispatch);
	}

	private void runDispatcherAndCompleteMoves(IRtgMove... inExpectingDispatch) {
		final RtgDispatcherResults dispatchResults = runRtgDispatcher();
		assertDispatchSuccess(dispatchResults, inExpectingDispatch);
	}

	private void assertDispatchSuccess(RtgDispatcherResults inResults, IRtgMove... inExpectingDispatch) {
		// The success count must equal the array length, and the set of successful UFV gkeys must
		// equal the expected set. With NO_DISPATCH, both are 0 and empty.
		inResults.assertDispatchRequestSuccessCount(inExpectingDispatch.length);
		final Set<Long> dispatchedUfvs = inResults.getDispatchRequests().stream()
				.filter(IDispatchRequest::isDispatchSuccess)
				.map(IDispatchRequest::getUfvGkey)
				.collect(Collectors.toSet());
		final Set<Long> expectingUfvs = Arrays.stream(inExpectingDispatch).map(IRtgMove::getUfvGkey).collect(Collectors.toSet());
		Assert.assertEquals("incorrect UFVs are dispatched", expectingUfvs, dispatchedUfvs);
		// Successful moves are completed only after all assertions pass, so later sequencer runs
		// see them as done.
		inResults.getDispatchRequests().stream().filter(IDispatchRequest::isDispatchSuccess).forEach(this::completeDispatchedMove);
	}

	/**
	 * Shared empty array for runs where no dispatch may succeed.
	 */
	private static final IRtgMove[] NO_DISPATCH = new IRtgMove[0];
}
