/*
 * Tests the RTG dispatcher's truck-swap behaviour for outbound moves, checking when the truck of a
 * move still on its way is traded with the truck of another move already at its transfer point.
 * Most tests follow the same order: build one or two moves through the inherited helpers, persist
 * them with writeModels, set the carry work-assignment statuses, then run the dispatcher and
 * assert either a named failure key or exactly one successful request. In the success cases the
 * two carry WIs must end up holding each other's trucks, with a COMPLETE swap record on moveOne's
 * carry WI. Each success then completes the dispatched work and confirms moveTwo's truck is
 * dispatched laden. The model builder, move kind and loggers are shared state set up before each
 * test.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelBuilder.RtgMoveBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.YardModel;

import java.util.Date;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static com.talbero.control.ControlPropertyKeys.DISPATCH_VALIDATE__INVALID_SUSPEND_STATE;
import static com.talbero.control.ControlPropertyKeys.RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP;
import static com.talbero.control.ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH;
import static com.talbero.control.ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND;

/**
 * The Parameterized runner runs every test once for each parameter set the class hierarchy
 * supplies, so _wiMoveKind and possibly _modelBuilder differ between runs.
 */
@RunWith(Parameterized.class)
public class RtgAutoTruckOutboundMoveSwappingSaTestSuite extends BaseRtgAutoTruckSwapTestCase {

	/**
	 * Prepares the shared yard before each test; tests that build their own model, such as
	 * testNoSwapWithEndLoadingTpPosition, ignore it.
	 */
	@Before
	public void setup() {
		// A builder that already exists, for example one set while the test instance was built, is
		// reused and only extended here.
		if (_modelBuilder == null) {
			_modelBuilder = RtgModelFactory.newBuilderForLaneAWithThreeBlocks();
		}
		YardModel yardModel = _modelBuilder.yard();
		// Rows 1 to 10 of T1 and T2 accept the parameterized move kind; both lines must be kept or
		// moves into the other row range lose that permission.
		yardModel.withMoveKindAllowed(yardModel.rows("T1", 1, 10), _wiMoveKind);
		yardModel.withMoveKindAllowed(yardModel.rows("T2", 1, 10), _wiMoveKind);
		// Called on the yard before the crane is created, so the crane is added to a yard whose
		// bin codes are already set for this suite.
		yardModel.useUniqueBinCodeForThisTestSuite();
		// One crane spans the whole lane, so every move built later can be served by the same
		// crane.
		_modelBuilder.createCrane().coveringEntireLane();
	}

	//If some of the following are too verbose, choose to change them to TRACE as appropriate -
	@Before
	public void configureLoggers() {
		// Levels are set per package name, so the dispatch-request, swap and handler loggers can
		// be tuned on their own; the swap package gets the most detail.
		_loggers.setLevel("com.talbero.control.business.dispatchRequest", Level.DEBUG);
		_loggers.setLevel("com.talbero.control.business.swap.itvatyc", Level.TRACE);
		_loggers.setLevel("com.talbero.control.business.dispatch2.rtg.handlers", Level.DEBUG);
	}

	/**
	 * With the sequencer's TZ-arrival option set to TRANSFER_ZONE, the original move is rejected
	 * as not eligible, even though moveTwo's truck is already at its TP.
	 */
	@Test
	public void testNoSwapWithRtgSequencerTzArrivalEnabled() {
		ConfigModel configModel = getDefaultConfig().withConfig(
				ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		// Only the first move gets an RTG move entity written, so it is the move the dispatcher
		// picks and tries to give a closer truck.
		createOutboundMoveWithTruckInTz().writeRtgMoveEntity();
		createOutboundMoveWithTruckAtTp();
		// The same moves and config are persisted together, so the config override is already in
		// place when the dispatcher runs.
		harness().writeModels(configModel, _modelBuilder);
		runRtgDispatcher().assertFailure(RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP);
	}

	/**
	 * DO_NOT_ALLOW yields the plain not-close-enough failure: the truck in the TZ is judged on its
	 * distance only, with no search for another truck.
	 */
	@Test
	public void testNoSwapWhenAutoTruckSwapDisabled() {
		createOutboundMoveWithTruckInTz().writeRtgMoveEntity();
		createOutboundMoveWithTruckAtTp();
		// The config is built after the moves here, but it only takes effect once writeModels
		// persists both together.
		ConfigModel configModel = getDefaultConfig().withConfig(
				ControlConfig.CONTROL_AHT_SWAP_AT_YC, "DO_NOT_ALLOW");
		harness().writeModels(configModel, _modelBuilder);
		runRtgDispatcher().assertFailure(RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH);
	}

	/**
	 * CANCEL_CURRENT_AHT_WA, unlike DO_NOT_ALLOW, fails earlier with the move-not-eligible key.
	 */
	@Test
	public void testNoSwapWhenAhtImmediateSwapDisabled() {
		createOutboundMoveWithTruckInTz().writeRtgMoveEntity();
		createOutboundMoveWithTruckAtTp();
		ConfigModel configModel = getDefaultConfig().withConfig(
				ControlConfig.CONTROL_AHT_SWAP_AT_YC, "CANCEL_CURRENT_AHT_WA");
		harness().writeModels(configModel, _modelBuilder);
		runRtgDispatcher().assertFailure(RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP);
	}

	/**
	 * A swap candidate must be an auto truck; with moveTwo set to a manned truck, no other truck
	 * is found.
	 */
	@Test
	public void testNoSwapToMannedTruck() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp().useAutoTruck(false);
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		// Both carry WAs are set to ACCEPTED after writeModels because the keys belong to the
		// persisted assignments; most success paths need both ACCEPTED.
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * A truck from the NoSwap pool is not offered as a candidate, even though it is at the TP and
	 * its WA is ACCEPTED.
	 */
	@Test
	public void testNoSwapWithTrucksFromDiffPool() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp().withTruckPool("NoSwap");
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * Both trucks are in transit, so neither is close enough to stand in for the other.
	 */
	@Test
	public void testNoSwapToTruckInTransit() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckInTransit();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * A truck still in the TZ is no better candidate than the original one, so the search finds
	 * nothing.
	 */
	@Test
	public void testNoSwapToTruckInTz() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTz().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckInTz();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * moveTwo's truck arrives at T1 row 6 instead of its usual TP, and the decking row tolerance
	 * is set to 2 before dispatch; the dispatcher still finds no other truck.
	 */
	@Test
	public void testNoSwapIgnoresAscdrt() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp().withTruckArrivedAt(
				_modelBuilder.coordinate("T1", 6, 1, 1));
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		// The tolerance record is written inside its own session, after writeModels and before the
		// dispatcher reads it.
		session().throwIfError(true).openAndRun(
				() -> ControlTestUtils.createOrUpdateDeckingRowTolerance(2));
		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	// Dispatch must fail when the lift WI of the original move has been purged
	@Test
	public void testNoSwapWithNullOutboundWi() {
		// The failure key is not checked here; assertAllFailed only requires that no request
		// succeeds.
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		// Purging happens after the WAs are ACCEPTED, so the lift WI is the only item missing when
		// the dispatcher runs.
		purgeWi(moveOne.getLiftWiGkey());
		runRtgDispatcher().assertAllFailed();
	}

	// Dispatch must fail when the carry WI of the original ITV has been purged
	@Test
	public void testNoSwapWithNullOriginalItvWi() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		// Same as the case above, but the purged WI is moveOne's carry WI instead of its lift WI.
		purgeWi(moveOne.getCarryWiGkey());
		runRtgDispatcher().assertAllFailed();
	}

	/**
	 * No WA status is set, so both WAs keep the status writeModels gave them, and the original
	 * move is rejected before any candidate is looked at.
	 */
	@Test
	public void testNoSwapForOriginalItvWaWithUnknownStatus() {
		createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		runRtgDispatcher().assertFailure(RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP);
	}

	/**
	 * Only moveOne's WA is ACCEPTED; moveTwo's WA keeps its initial status, so moveTwo's truck is
	 * not offered as a candidate.
	 */
	@Test
	public void testNoSwapForCandidateItvWaWithUnknownStatus() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		// Do not set the status of Candidate ITV WA
		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * With both moves as RailLoad, the original move itself is not eligible, so this fails earlier
	 * than the candidate checks.
	 */
	@Test
	public void testNoSwapForRailLoadMoves() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().withMoveKind(
				WiMoveKindEnum.RailLoad).writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp().withMoveKind(
				WiMoveKindEnum.RailLoad);
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		runRtgDispatcher().assertFailure(RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP);

	}

	/**
	 * A RED battery on the candidate truck does not block the swap: the result matches
	 * testSwapTransitToTruckInTp.
	 */
	@Test
	public void testSwapWhenCandidateItvBatteryIsRed() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		// The battery is set before the WA statuses; both updates must happen before the
		// dispatcher runs to affect it.
		updateItvBatteryStatus(moveTwo.getTruckGKey(), BatteryStateEnum.RED);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		// getOnlySuccessfulDispatchRequest expects exactly one success, and it must be for
		// moveOne's unit even though moveOne's truck is the one still in transit.
		IDispatchRequest dispatchRequest = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
		Assert.assertEquals(moveOne.getUfvGkey(), dispatchRequest.getUfvGkey());

		// Crossed check: moveOne's carry WI now names moveTwo's truck and moveTwo's carry WI names
		// moveOne's truck.
		assertWiCarryChe(moveOne.getCarryWiGkey(), moveTwo.getTruckName());
		assertWiCarryChe(moveTwo.getCarryWiGkey(), moveOne.getTruckName());
		assertCheSwapRecordStatus(moveOne.getCarryWiGkey(), CheSwapStatusEnum.COMPLETE);

		// Finishing the dispatched lift and then moveTwo's carry WA through the AHT task leads to
		// the laden dispatch of moveTwo's truck, which after the swap carries moveOne's container.
		execute(dispatchRequest.getWaGkey()).complete();
		completeItvWaUsingAhtTask(moveTwo.getCarryWaGKey());
		assertLadenItvDispatchSuccessful(moveTwo.getTruckGKey());
	}

	/**
	 * Changing the original carry WA's move purpose to ITV_REPOSITION makes the move ineligible;
	 * the WA statuses are not set in this test.
	 */
	@Test
	public void testNoSwapWithItvRepositionWa() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);

		session().throwIfError(true).openAndRun(() -> {
			// The WA is reached through the hydrated carry WI, and the purpose change is made
			// inside the session so it is stored before dispatch.
			WorkInstruction itvWi = WorkInstruction.hydrate(moveOne.getCarryWiGkey());
			WorkAssignment itvWa = itvWi.getWiItvWorkAssignment();
			itvWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_REPOSITION);
		});

		runRtgDispatcher().assertFailure(RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP);
	}

	/**
	 * An ABORTED original WA makes the move itself ineligible, while an ABORTED candidate WA,
	 * tested next, only drops that truck from the search.
	 */
	@Test
	public void testNoSwapWithInActiveOriginalItvWa() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ABORTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		runRtgDispatcher().assertFailure(RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP);
	}

	@Test
	public void testNoSwapWithInActiveCandidateItvWa() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ABORTED);
		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * A twin carry shares moveOne's route, and its carry WI is marked CARRY_UNDERWAY with the
	 * truck's che id set, so the original truck counts as laden and the move is not eligible.
	 */
	@Test
	public void testNoSwapWhenOriginalItvIsLaden() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		// The twin is written as an RTG move entity too, from and to the same coordinates as
		// moveOne.
		_modelBuilder.createTwinCarryWithPrevious().from(moveOne.getStartCoordinate()).to(
				moveOne.getEndCoordinate()).useAutoTruck(true).writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();

		harness().writeModels(getDefaultConfig(), _modelBuilder);
		// The move stage and carry che index are changed in one session after writeModels, before
		// the WA statuses are set.
		session().throwIfError(true).openAndRun(() -> {
			WorkInstruction itvWi = WorkInstruction.hydrate(moveOne.getCarryWiGkey());
			itvWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			Che itv = Che.hydrate(moveOne.getTruckGKey());
			itvWi.updateMvhsCarryCheIndex(itv.getCheId());
		});
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		runRtgDispatcher().assertFailure(RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP);
	}

	/**
	 * Setting MANUAL dispatch on moveOne's WA makes the original move ineligible; the same change
	 * on the candidate, tested next, only removes that truck.
	 */
	@Test
	public void testNoSwapWithManuallyDispatchedFromIv() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		// The dispatch type is looked up through the carry WI key, not the WA key.
		updateWaDispatchType(moveOne.getCarryWiGkey(), WaDispatchTypeEnum.MANUAL);
		runRtgDispatcher().assertFailure(RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP);
	}

	@Test
	public void testNoSwapWithManuallyDispatchedCandidateItv() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		// Only moveTwo's WA is MANUAL, so the original move is still eligible but no candidate is
		// found.
		updateWaDispatchType(moveTwo.getCarryWiGkey(), WaDispatchTypeEnum.MANUAL);
		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * Two vessel load moves to the same loading TP position on an ASC block: one AHT in transit, one arrived at the TP.
	 * No swap is expected.
	 */
	@Test
	public void testNoSwapWithEndLoadingTpPosition() {
		// Uses its own ASC-block builder; the suite's _modelBuilder from setup is not written in
		// this test.
		RtgModelBuilder builder = RtgModelFactory.newAscBlock();
		builder.yard().useUniqueBinCodeForThisTestSuite();

		// The crane's last known position is set to stack B 4 1, the origin of both moves.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("B", 4, 1));

		// First vessel load: written as an RTG move entity, then its truck is marked in transit.
		builder.createOutboundMove().from(builder.coordinate("B", 4, 1, 1)).to(
				builder.coordinate("L", 1, 1, 1)).useAutoTruck(true).withMoveKind(
				WiMoveKindEnum.VeslLoad).withEmt(new Date()).assignTo(builder.lastCrane())
				.writeRtgMoveEntity().withTruckInTransit();

		// Second vessel load with the same origin and the same L 1 1 1 destination; its truck has
		// already arrived at that destination, and no WA status is set in this test.
		builder.createOutboundMove().from(builder.coordinate("B", 4, 1, 1)).to(
				builder.coordinate("L", 1, 1, 1)).useAutoTruck(true).withMoveKind(
				WiMoveKindEnum.VeslLoad).withEmt(new Date()).assignTo(builder.lastCrane())
				.withTruckArrivedAt(builder.coordinate("L", 1, 1, 1));

		harness().writeModels(getDefaultConfig(), builder);
		runRtgDispatcher().assertFailure(RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP);
	}

	/**
	 * An UNAVAIL candidate truck is skipped; compare testSwapWhenOriginalItvIsOffline, where an
	 * out-of-service original truck is still swapped.
	 */
	@Test
	public void testNoSwapWhenCandidateItvIsOffline() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		// The candidate's status changes before the WA statuses, so it is already unavailable when
		// the dispatcher runs.
		updateItvStatus(moveTwo.getTruckGKey(), CheStatusEnum.UNAVAIL);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * A BYPASS suspend state on moveOne's lift WI fails dispatch validation, and no swap record
	 * may be left behind.
	 */
	@Test
	public void testNoSwapWhenOriginalItvWiBypassed() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		// The suspend state is put on the lift WI, yet the swap record check below uses the carry
		// WI key.
		updateWiSuspendState(moveOne.getLiftWiGkey(), WiSuspendStateEnum.BYPASS);

		runRtgDispatcher().assertFailure(DISPATCH_VALIDATE__INVALID_SUSPEND_STATE);
		assertNoCheSwapRecord(moveOne.getCarryWiGkey());
	}

	/**
	 * The candidate is a twin pair sharing one carry WA, which is asserted right after
	 * writeModels; a single move cannot take over that twin truck.
	 */
	@Test
	public void testNoSwapFromSingleToTwinWithOneItvWa() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();

		RtgMoveBuilder twinMove1 = createOutboundMoveWithTruckAtTp();
		RtgMoveBuilder twinMove2 = _modelBuilder.createTwinCarryWithPrevious().from(
				twinMove1.getStartCoordinate()).to(twinMove1.getEndCoordinate()).useAutoTruck(true);

		harness().writeModels(getDefaultConfig(), _modelBuilder);
		// Confirms the two twin moves really share one WA, which is the setup this test needs.
		Assert.assertEquals(twinMove1.getCarryWaGKey(), twinMove2.getCarryWaGKey());
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(twinMove1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		// Same WA key as twinMove1, so this repeats the update on the shared assignment.
		updateWaStatus(twinMove2.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * Same twin candidate, but twinMove2's carry WI is undispatched after the statuses are set;
	 * the swap is still refused.
	 */
	@Test
	public void testNoSwapFromSingleToTwinWithTwoItvWa() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();

		RtgMoveBuilder twinMove1 = createOutboundMoveWithTruckAtTp();
		RtgMoveBuilder twinMove2 = _modelBuilder.createTwinCarryWithPrevious().from(
				twinMove1.getStartCoordinate()).to(twinMove1.getEndCoordinate()).useAutoTruck(true);

		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(twinMove1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(twinMove2.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		undispatchCarryWi(twinMove2.getCarryWiGkey());
		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * With both trucks at the TP, moveOne dispatches normally: each carry WI keeps its own truck
	 * and no swap record is made.
	 */
	@Test
	public void testNoSwapWhenBothTrucksInTp() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckAtTp().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		// This test validates that nothing has changed when both trucks are in TP.
		IDispatchRequest dispatchRequest = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
		Assert.assertEquals(moveOne.getUfvGkey(), dispatchRequest.getUfvGkey());

		assertWiCarryChe(moveOne.getCarryWiGkey(), moveOne.getTruckName());
		assertWiCarryChe(moveTwo.getCarryWiGkey(), moveTwo.getTruckName());
		assertNoCheSwapRecord(moveOne.getCarryWiGkey());
	}

	/**
	 * moveTwo carries a 40-foot box in carriage slot 2 while moveOne's is 20-foot; differing
	 * lengths stop the swap.
	 */
	@Test
	public void testNoSwap20With40() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp().withLength40().withSlotOnCarriage("2");
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * Mirror of the case above: the 40-foot box in slot 2 is on the original move.
	 */
	@Test
	public void testNoSwap40With20() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().withLength40().withSlotOnCarriage("2").writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		runRtgDispatcher().assertFailure(
				RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * Basic success path: the in-transit truck of moveOne is traded for moveTwo's truck waiting at
	 * the TP.
	 */
	@Test
	public void testSwapTransitToTruckInTp() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		IDispatchRequest dispatchRequest = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
		Assert.assertEquals(moveOne.getUfvGkey(), dispatchRequest.getUfvGkey());

		assertWiCarryChe(moveOne.getCarryWiGkey(), moveTwo.getTruckName());
		assertWiCarryChe(moveTwo.getCarryWiGkey(), moveOne.getTruckName());
		assertCheSwapRecordStatus(moveOne.getCarryWiGkey(), CheSwapStatusEnum.COMPLETE);

		execute(dispatchRequest.getWaGkey()).complete();
		completeItvWaUsingAhtTask(moveTwo.getCarryWaGKey());
		assertLadenItvDispatchSuccessful(moveTwo.getTruckGKey());
	}

	/**
	 * moveOne's truck is made OUTOFSERVICE after both WAs are ACCEPTED, and the swap still goes
	 * ahead.
	 */
	@Test
	public void testSwapWhenOriginalItvIsOffline() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);

		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateItvStatus(moveOne.getTruckGKey(), CheStatusEnum.OUTOFSERVICE);

		IDispatchRequest dispatchRequest = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
		Assert.assertEquals(moveOne.getUfvGkey(), dispatchRequest.getUfvGkey());

		assertWiCarryChe(moveOne.getCarryWiGkey(), moveTwo.getTruckName());
		assertWiCarryChe(moveTwo.getCarryWiGkey(), moveOne.getTruckName());
		assertCheSwapRecordStatus(moveOne.getCarryWiGkey(), CheSwapStatusEnum.COMPLETE);

		execute(dispatchRequest.getWaGkey()).complete();
		completeItvWaUsingAhtTask(moveTwo.getCarryWaGKey());
		assertLadenItvDispatchSuccessful(moveTwo.getTruckGKey());
	}

	/**
	 * A RED battery on the original truck, set before the WA statuses, does not stop the swap.
	 */
	@Test
	public void testSwapWhenOriginalItvBatteryIsRed() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);

		updateItvBatteryStatus(moveOne.getTruckGKey(), BatteryStateEnum.RED);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		IDispatchRequest dispatchRequest = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
		Assert.assertEquals(moveOne.getUfvGkey(), dispatchRequest.getUfvGkey());

		assertWiCarryChe(moveOne.getCarryWiGkey(), moveTwo.getTruckName());
		assertWiCarryChe(moveTwo.getCarryWiGkey(), moveOne.getTruckName());
		assertCheSwapRecordStatus(moveOne.getCarryWiGkey(), CheSwapStatusEnum.COMPLETE);

		execute(dispatchRequest.getWaGkey()).complete();
		completeItvWaUsingAhtTask(moveTwo.getCarryWaGKey());
		assertLadenItvDispatchSuccessful(moveTwo.getTruckGKey());
	}

	/**
	 * The steps match testSwapTransitToTruckInTp.
	 */
	@Test
	public void testSwapForVesselLoadWithYardMove() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit().writeRtgMoveEntity();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);

		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		IDispatchRequest dispatchRequest = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
		Assert.assertEquals(moveOne.getUfvGkey(), dispatchRequest.getUfvGkey());

		assertWiCarryChe(moveOne.getCarryWiGkey(), moveTwo.getTruckName());
		assertWiCarryChe(moveTwo.getCarryWiGkey(), moveOne.getTruckName());
		assertCheSwapRecordStatus(moveOne.getCarryWiGkey(), CheSwapStatusEnum.COMPLETE);

		execute(dispatchRequest.getWaGkey()).complete();
		completeItvWaUsingAhtTask(moveTwo.getCarryWaGKey());
		assertLadenItvDispatchSuccessful(moveTwo.getTruckGKey());
	}

	/**
	 * Neither move is written as an RTG move entity; the sequencer creates the moves instead.
	 */
	@Test
	public void testSwapTransitTruckToTruckInTpWithRtgSequencer() {
		RtgMoveBuilder moveOne = createOutboundMoveWithTruckInTransit();
		RtgMoveBuilder moveTwo = createOutboundMoveWithTruckAtTp();
		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(moveOne.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(moveTwo.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		// The sequencer is run for the builder's lane and must report two TRANSFER_OUT moves, one
		// for each outbound move.
		RtgSequencerResults dispatcherResults = runRtgSequencer(_modelBuilder.getLaneName());
		dispatcherResults.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);

		// moveTwo's lift WI is bypassed after sequencing; the dispatcher is then expected to
		// return exactly one success, for moveOne.
		updateWiSuspendState(moveTwo.getLiftWiGkey(), WiSuspendStateEnum.BYPASS);
		IDispatchRequest dispatchRequest = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
		Assert.assertEquals(moveOne.getUfvGkey(), dispatchRequest.getUfvGkey());

		assertWiCarryChe(moveOne.getCarryWiGkey(), moveTwo.getTruckName());
		assertWiCarryChe(moveTwo.getCarryWiGkey(), moveOne.getTruckName());
		assertCheSwapRecordStatus(moveOne.getCarryWiGkey(), CheSwapStatusEnum.COMPLETE);

		execute(dispatchRequest.getWaGkey()).complete();
		completeItvWaUsingAhtTask(moveTwo.getCarryWaGKey());
		assertLadenItvDispatchSuccessful(moveTwo.getTruckGKey());
	}

	/**
	 * A twin pair with the truck at the TP is dispatched one WI at a time; neither dispatch may
	 * create a swap record.
	 */
	@Test
	public void testSuccessfulTwinMoveDispatch() {
		// Build and write a twin move with the truck at the TP
		RtgMoveBuilder twin1Move1 = setupTwinsWithTruckAtTpFromRows(1, 1, "1", "3").writeRtgMoveEntity();
		// lastMove returns the twin added by the helper, and it is written as an RTG move entity
		// too.
		RtgMoveBuilder twin1Move2 = _modelBuilder.lastMove().writeRtgMoveEntity();

		harness().writeModels(getDefaultConfig(), _modelBuilder);
		updateWaStatus(twin1Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
		updateWaStatus(twin1Move2.getCarryWaGKey(), WaStatusEnum.ACCEPTED);

		// Initially need to successfully dispatch first WI of twin lfs
		IDispatchRequest dispatchRequest1 = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
		assertNoCheSwapRecord(twin1Move1.getCarryWiGkey());
		Assert.assertEquals(twin1Move1.getUfvGkey(), dispatchRequest1.getUfvGkey());
		assertWiCarryChe(twin1Move1.getCarryWiGkey(), twin1Move1.getTruckName());

		// Completing the first WA and its carry task comes before resequencing, so the second run
		// sees the first twin as done.
		execute(dispatchRequest1.getWaGkey()).complete();
		completeItvWaUsingAhtTask(twin1Move1.getCarryWaGKey());

		// Now update the sequence, finally the dispatch of the second WI of twin lfs should succeed
		updateRtgMoveSequence(twin1Move1.getRtgMoveGkey(), 0L);
		IDispatchRequest dispatchRequest2 = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
		assertNoCheSwapRecord(twin1Move2.getCarryWiGkey());
		Assert.assertEquals(twin1Move2.getUfvGkey(), dispatchRequest2.getUfvGkey());
		assertWiCarryChe(twin1Move2.getCarryWiGkey(), twin1Move2.getTruckName());

		// The second completion again uses twin1Move1's carry WA key and truck, as both twins were
		// built to share one truck.
		execute(dispatchRequest2.getWaGkey()).complete();
		completeItvWaUsingAhtTask(twin1Move1.getCarryWaGKey());

		// The shared truck must be dispatched laden once both twin lifts are done.
		assertLadenItvDispatchSuccessful(twin1Move1.getTruckGKey());

	}
}
