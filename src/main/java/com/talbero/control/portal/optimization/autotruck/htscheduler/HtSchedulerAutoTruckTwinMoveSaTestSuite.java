/*
 * Exercises the HT scheduler on twinned work instructions for autotrucks, covering vessel loads
 * and inter-block yard moves. Each test builds a model of yard, equipment and twinned moves,
 * writes it through the harness, lays out the yard, and may set block traffic direction, the truck
 * parameters and the vessel berth side. It then checks that the pair starts twinned and runs the
 * scheduler, either for a POW or for the pool that owns a given autotruck. Assertions show one of
 * two outcomes: the pair stays together (one truck and an ordered dispatch) or is split (twin
 * fields cleared and a separate assignment per move). Where one truck collects both moves in turn,
 * the test replays that order step by step: dispatch the pending assignment, complete the ASC
 * transfer-out and the truck job, then dispatch the laden truck for the second move.
 */
package com.talbero.control.portal.optimization.autotruck.htscheduler;

import com.talbero.control.business.autotruck.BaseAutoTruckTwinTestCase;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModel.WiBuilder;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheModel;

import java.io.Serializable;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * HT/JSaver stand alone tests for twin moves.
 * This TC adheres to 'even numbers driving traffic UP and odd numbers driving traffic DOWN' convention.
 */
public class HtSchedulerAutoTruckTwinMoveSaTestSuite extends BaseAutoTruckTwinTestCase {

	/**
	 * If one of the twins is infeasible but the other one is feasible, then the twin fields are cleared
	 * and each move is assigned to a different autotruck.
	 */
	@Test
	public void testInfeasibleVesselLoadFromSameRowDetwinned() {
		// The factory gives a model whose first two moves are the twin pair; two autotrucks are
		// added to one pool so each move can get its own truck if the pair is split.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromSameRtgRow();
		modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");

		// Both moves start with the door NORTH but are planned with opposite doors, AFT and FWD;
		// this mismatch is the infeasibility that splits the pair in this test.
		QcMoveBuilder loadMove1 = modelBuilder.getMoves().get(0)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		QcMoveBuilder loadMove2 = modelBuilder.getMoves().get(1)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		// The model has to be written before layoutYard and before any assertion loads a work
		// instruction by its gkey.
		harness().writeModel(modelBuilder);

		layoutYard();

		// Checking the twin fields before the run shows that the not-set assertions at the end
		// come from the scheduler clearing them, not from a setup that never set them.
		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		// Vessel load tests schedule by the model's POW gkey; the yard move tests schedule by the
		// owning pool of an autotruck instead.
		runHtSchedulerForPow(modelBuilder.getPowGkey());

		// Each move resolves to its own work assignment holding a single WI; a count of 2 here
		// would mean the pair was kept together.
		Long waGkey1 = getWaGkeyForWi(loadMove1.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		Long waGkey2 = getWaGkeyForWi(loadMove2.getWiGkey());
		assertItvWaWiCount(waGkey2, 1);

		//Scheduled, 2 autotrucks in pool so not planned, but itv-wa-wi linked
		assertMoveScheduled(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
		// With two trucks in the pool, the split moves must go to different itvs.
		assertTwinsToBeCollectedByDiffItvs(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		// Both WIs are listed, so the dispatch result of each separate assignment is checked.
		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
		assertWiTwinFieldsNotSet(loadMove1.getWiGkey());
		assertWiTwinFieldsNotSet(loadMove2.getWiGkey());
	}

	/**
	 * If both twins are feasible, both of them will be planed for the same autotruck and twins relation will be retained
	 */
	@Test
	public void testFeasibleVesselLoadFromSameRow() {
		// Only one autotruck is created, and both planned doors are AFT, so the pair is feasible
		// and must be scheduled to this one truck.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromSameRtgRow();
		CheBuilder autoTruck = modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");

		// Each move gets its own vessel slot; the door directions are the same for both.
		QcMoveBuilder loadMove1 = modelBuilder.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		QcMoveBuilder loadMove2 = modelBuilder.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		harness().writeModels(modelBuilder);

		layoutYard();

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		runHtSchedulerForPow(modelBuilder.getPowGkey());

		// The assignment is looked up through the first WI only; a count of 2 shows the second WI
		// shares it.
		Long waGkey = getWaGkeyForWi(loadMove1.getWiGkey());
		assertItvWaWiCount(waGkey, 2);

		//Planned
		assertTwinsScheduled(loadMove1.getWiGkey(), loadMove2.getWiGkey(), autoTruck.getCheGkey());
		// One call covers both WIs because they share a single assignment.
		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey())); //Dispatch result should be SUCCESS
	}

	/**
	 * One autotruck in the pool. One of the moves will be assigned to autotruck. Infeasible move will be discarded.
	 * Since only one autotruck is available, mission is to plan as many moves as possible. Priority is determined by HT Scheduler
	 */
	@Test
	public void testVesselLoadInfeasibleDoorDirectionOneAutotruckInPool() {
		// Same setup as the feasible case but with opposite planned doors and only one truck, so
		// the scheduler can keep at most one move of the broken pair.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromSameRtgRow();
		CheBuilder autoTruck = modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");

		QcMoveBuilder loadMove1 = modelBuilder.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		QcMoveBuilder loadMove2 = modelBuilder.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		harness().writeModels(modelBuilder);

		layoutYard();

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		runHtSchedulerForPow(modelBuilder.getPowGkey());

		Long waGkey = getWaGkeyForWi(loadMove1.getWiGkey());
		// A count of 1 shows the pair was split; only move 1's dispatch result is checked because
		// move 2 gets no assignment.
		assertItvWaWiCount(waGkey, 1);
		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey()));

		//Scheuled and planned
		assertMoveScheduled(loadMove1.getWiGkey(), autoTruck.getCheGkey());
		// Move 1 is scheduled to the only truck and loses its twin fields once the pair is broken.
		assertWiTwinFieldsNotSet(loadMove1.getWiGkey());


		// The entity is loaded inside a session; a null work assignment shows move 2 was left
		// unassigned rather than joined to move 1's assignment.
		session().openAndRun(() -> {
			WorkInstruction wi2 = getEntity(WorkInstruction.class, loadMove2.getWiGkey());
			Assert.assertNull(wi2.getWiItvWorkAssignment());
		});
	}

	/**
	 * Inter-block yard twin with opposite planned doors (AFT and FWD). Unlike the vessel load
	 * cases with the same mismatch, this test asserts the pair stays in one assignment of two WIs
	 * on the single truck.
	 */
	@Test
	public void testTwinYardMoveInfeasibleDoors(){
		WiModel wiModel = WiModelFactory.setupOneTwinInterBlockMove();
		CheModel cheModel = wiModel.getCheModel();
		CheBuilder autoTruck = cheModel.createAutoTruck().withPool("AUTO_TRUCK");
		WiBuilder yardMove1 = wiModel.getMoves().get(0)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		WiBuilder yardMove2 = wiModel.getMoves().get(1)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		harness().writeModel(wiModel);

		//Planned, and both of the moves will be assigned to autotruck(s). two wigkeys in one wa
		assertWiTwinFieldsSet(yardMove1.getWiGkey(), yardMove2.getWiGkey());
		// The autotruck's gkey selects the pool to schedule, so every truck in "AUTO_TRUCK" is
		// considered.
		runHtSchedulerForOwningPool(autoTruck.getCheGkey());

		Long waGkey = getWaGkeyForWi(yardMove1.getWiGkey());
		// A count of 2 in the assignment of yardMove1 shows both WIs were placed together.
		assertItvWaWiCount(waGkey, 2);
		assertTwinsScheduled(yardMove1.getWiGkey(), yardMove2.getWiGkey(), autoTruck.getCheGkey());
		assertWaJsmResult(Arrays.asList(yardMove1.getWiGkey(), yardMove2.getWiGkey())); //Dispatch result should be SUCCESS
	}

	/**
	 * Both moves are feasible. Assignments go as planned
	 */
	@Test
	public void testTwinYardFeasibleDoors(){
		// Same inter-block twin as above but both planned doors are FWD, so no door mismatch
		// exists.
		WiModel wiModel = WiModelFactory.setupOneTwinInterBlockMove();
		CheModel cheModel = wiModel.getCheModel();
		CheBuilder autoTruck = cheModel.createAutoTruck().withPool("AUTO_TRUCK");
		WiBuilder yardMove1 = wiModel.getMoves().get(0)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		WiBuilder yardMove2 = wiModel.getMoves().get(1)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		harness().writeModel(wiModel);

		//Planned, and both of the moves will be assigned to autotruck(s). two wigkeys in one wa
		assertWiTwinFieldsSet(yardMove1.getWiGkey(), yardMove2.getWiGkey());
		runHtSchedulerForOwningPool(autoTruck.getCheGkey());

		Long waGkey = getWaGkeyForWi(yardMove1.getWiGkey());
		assertItvWaWiCount(waGkey, 2);
		assertTwinsScheduled(yardMove1.getWiGkey(), yardMove2.getWiGkey(), autoTruck.getCheGkey());
		assertWaJsmResult(Arrays.asList(yardMove1.getWiGkey(), yardMove2.getWiGkey())); //Dispatch result should be SUCCESS
	}

	/**
	 * The traffic direction of the manned TZ is not considered when sequencing the twin moves.
	 */
	@Test
	public void testMannedTzTrafficDirNotConsideredForSequencingMoves(){
		// The yard, equipment and move models are chained (YardModel to CheModel to WiModel) so
		// the truck and moves share one yard; unique bin codes are requested before anything is
		// written.
		YardModel yardModel = YardModelFactory.twoAscBlockWithMixedTypeEndTzs().useUniqueBinCodeForThisTest();
		CheModel cheModel = new CheModel(yardModel);
		CheBuilder autoTruck = cheModel.createAutoTruck().withPool("AUTO_TRUCK");
		WiModel wiModel = new WiModel(cheModel);

		//H1 is manned and L1 is non-manned
		WiBuilder move1 = wiModel.createInterBlockMove20()
				.withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1))
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", 4, 1, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.NORTH);
		WiBuilder move2 = wiModel.createInterBlockMove20()
				.withCurrentYardPosition(wiModel.getYard().coordinate("A1", 2, 1, 1))
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", 4, 2, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.NORTH);
		// twinWith links the two builders so the written WIs carry the twin fields asserted below.
		move1.twinWith(move2);
		harness().writeModel(wiModel);
		layoutYard();

		//DescTerminalTrkDir for TZ and AscTerminalTrkDir for MannedTz
		setTrafficDirection(yardModel, Arrays.asList(yardModel.findBlockByName("L1")), TrafficDirectionEnum.DESCENDING);
		setTrafficDirection(yardModel, Arrays.asList(yardModel.findBlockByName("H1")), TrafficDirectionEnum.ASCENDING);

		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2
		assertWiTwinFieldsSet(move1.getWiGkey(), move2.getWiGkey());
		runHtSchedulerForOwningPool(autoTruck.getCheGkey());

		// Move 2 gets order 1 and move 1 gets order 2, the same order the descending tests give;
		// the manned zone's ascending direction does not reverse it.
		assertWiDispatchOrder(move1.getWiGkey(), 2L);
		assertWiDispatchOrder(move2.getWiGkey(), 1L);
	}

	/**
	 * Same yard and twinned moves as the previous test, but every transfer zone's block code is
	 * changed before layout, and neither move may be scheduled.
	 */
	@Test
	public void testMovesNotScheduledForYardWithMannedTzs(){
		YardModel yardModel = YardModelFactory.twoAscBlockWithMixedTypeEndTzs().useUniqueBinCodeForThisTest();
		CheModel cheModel = new CheModel(yardModel);
		CheBuilder autoTruck = cheModel.createAutoTruck().withPool("AUTO_TRUCK");
		WiModel wiModel = new WiModel(cheModel);

		//H1 is manned and L1 is non-manned
		WiBuilder move1 = wiModel.createInterBlockMove20()
				.withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1))
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", 4, 1, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.NORTH);
		WiBuilder move2 = wiModel.createInterBlockMove20()
				.withCurrentYardPosition(wiModel.getYard().coordinate("A1", 2, 1, 1))
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", 4, 2, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.NORTH);
		move1.twinWith(move2);

		harness().writeModel(wiModel);
		// Runs in a session so each transfer-zone block can be loaded as an entity by its bin
		// gkey; character index 2 of each block code is set to 'W'.
		session().openAndRun(() -> {
			for (IBlock b : yardModel.getAllBlocks()) {
				if (b.isTransferZone()) {
					AbstractYardBlock tzBlock = getEntity(AbstractYardBlock.class, b.getBinGkey());
					tzBlock.updateBlockCodeChar(2, 'W');
				}
			}
		});

		// Layout runs after the block codes change, so it sees the updated transfer zones.
		layoutYard();

		assertWiTwinFieldsSet(move1.getWiGkey(), move2.getWiGkey());
		runHtSchedulerForOwningPool(autoTruck.getCheGkey());
		//Moves whose transfer zones are all manned are not scheduled
		assertMoveNotScheduled(move1.getWiGkey());
		assertMoveNotScheduled(move2.getWiGkey());
	}

	/**
	 * Twins planned from different rows. Both twin move will be assigned to same itv to preserve the twins relation.
	 */
	@Test
	public void testFeasibleVesselLoadFromDifferentRowDescDriveDirection() {
		// The helper places the twins in rows 1 and 5, gives both planned door AFT, creates one
		// autotruck and one ASC, writes the model and lays out the yard.
		QuayCraneInventoryModelBuilder modelBuilder = setupTwinLoadPlannedFromRtgRows(1, 5);
		QcMoveBuilder loadMove1 = modelBuilder.getMoves().get(0);
		QcMoveBuilder loadMove2 = modelBuilder.getMoves().get(1);
		// These lookups return the itv and ASC found in the model, used below to dispatch the
		// laden truck and finish the ASC transfer-out.
		CheBuilder autoTruck = modelBuilder.getCheModel().findOneItv();
		CheBuilder asc = modelBuilder.getCheModel().findOneAsc();

		//Descending, in desc terminal trk direction, even-rows are behind
		setTrafficDirection(modelBuilder.getYardModel(), modelBuilder.getAllBlocks(), TrafficDirectionEnum.DESCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2
		// The berth side is set through move 1's WI gkey to PORTSIDE before scheduling, together
		// with traffic direction and truck parameters.
		updateVesselBerthSide(loadMove1.getWiGkey(), BerthSideTypeEnum.PORTSIDE);

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		runHtSchedulerForPow(modelBuilder.getPowGkey());
		// Under descending traffic move 2 gets order 1, so the dispatch sequence below starts with
		// move 2 and ends with move 1.
		assertWiDispatchOrder(loadMove1.getWiGkey(), 2L);
		assertWiDispatchOrder(loadMove2.getWiGkey(), 1L);
		assertTwinsToBeCollectedBySameItv(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		// The first assignment is found through move 2 because it is dispatched first; it holds
		// only that WI even though both moves share one truck.
		Long waGkey1 = getWaGkeyForWi(loadMove2.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		dispatchPendingWa(waGkey1);
		assertItvDispatched(waGkey1);
		// The first WI collected must sit on carriage slot "1"; the second, checked after the
		// laden dispatch, on slot "3".
		assertSlotOnCarriageForPrevWi(loadMove2.getWiGkey(), "1");
		// The ASC's transfer-out of the first move is completed before the truck job, and only
		// then is the laden truck dispatched for the second move.
		completePrevTransferOutMove(asc, loadMove2.getWiGkey());
		completeItvJob(waGkey1);

		// dispatchLadenItv returns the truck's next assignment; it must hold only move 1, showing
		// the same truck collects the second twin.
		Long waGkey2 = dispatchLadenItv(autoTruck.getCheGkey());
		assertItvDispatched(waGkey2);
		assertSlotOnCarriageForPrevWi(loadMove1.getWiGkey(), "3");
		assertItvWaWiCount(waGkey2, 1);
		assertWiLinkedToWa(waGkey2, loadMove1.getWiGkey());

		//Planned
		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
	}

	/**
	 * Twins planned from different rows with ascending traffic direction. Both twin moves are collected by the same itv.
	 */
	@Test
	public void testFeasibleVesselLoadFromDiffRowsAscDriveDirection() {
		// Same rows 1 and 5 setup as the descending test; only the traffic direction differs.
		QuayCraneInventoryModelBuilder modelBuilder = setupTwinLoadPlannedFromRtgRows(1, 5);
		QcMoveBuilder loadMove1 = modelBuilder.getMoves().get(0);
		QcMoveBuilder loadMove2 = modelBuilder.getMoves().get(1);
		CheBuilder autoTruck = modelBuilder.getCheModel().findOneItv();
		CheBuilder asc = modelBuilder.getCheModel().findOneAsc();

		//Ascending terminal trk direction
		setTrafficDirection(modelBuilder.getYardModel(), modelBuilder.getAllBlocks(), TrafficDirectionEnum.ASCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2
		updateVesselBerthSide(loadMove1.getWiGkey(), BerthSideTypeEnum.PORTSIDE);

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		runHtSchedulerForPow(modelBuilder.getPowGkey());
		// Ascending traffic reverses the descending result: move 1 gets order 1 and is dispatched
		// first, so the sequence below starts from move 1.
		assertWiDispatchOrder(loadMove1.getWiGkey(), 1L);
		assertWiDispatchOrder(loadMove2.getWiGkey(), 2L);
		assertTwinsToBeCollectedBySameItv(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		Long waGkey1 = getWaGkeyForWi(loadMove1.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		dispatchPendingWa(waGkey1);
		assertItvDispatched(waGkey1);
		assertSlotOnCarriageForPrevWi(loadMove1.getWiGkey(), "1");
		completePrevTransferOutMove(asc, loadMove1.getWiGkey());
		completeItvJob(waGkey1);


		// The same truck found earlier is dispatched laden and must now carry move 2 in slot "3".
		Long waGkey2 = dispatchLadenItv(autoTruck.getCheGkey());
		assertItvDispatched(waGkey2);
		assertSlotOnCarriageForPrevWi(loadMove2.getWiGkey(), "3");

		assertItvWaWiCount(waGkey2, 1);
		assertWiLinkedToWa(waGkey2, loadMove2.getWiGkey());

		//Planned
		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
	}

	@Test
	public void testTwoFeasibleVesselLoadMovesFromDiffRows(){
		// A single RTG block A with four 20-foot load moves in rows 1 to 4, twinned as (1,4) and
		// (2,3) so each pair spans different rows; all planned doors are AFT.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
		YardModel yardModel = modelBuilder.getYardModel();

		QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
				.withSlotOnVessel("010201")
				.withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
				.withSlotOnVessel("030201")
				.withCurrentYardPosition(yardModel.coordinate("A", 4, 1, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		loadMove1.twinWith(loadMove2);

		QcMoveBuilder loadMove3 = modelBuilder.createLoadMoveLength20()
				.withSlotOnVessel("010401")
				.withCurrentYardPosition(modelBuilder.coordinate("A", 2, 1, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		QcMoveBuilder loadMove4 = modelBuilder.createLoadMoveLength20()
				.withSlotOnVessel("030401")
				.withCurrentYardPosition(modelBuilder.coordinate("A", 3, 1, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		loadMove3.twinWith(loadMove4);
		// Two autotrucks share one pool and a single ASC covers every block, so each twin pair can
		// get its own truck.
		CheBuilder autoTruck1 = modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		CheBuilder asc = modelBuilder.getCheModel().createAsc().coveringEveryBlock().withPool("RTG");

		harness().writeModels(modelBuilder);

		//Traffic direction is Ascending. Twins:
		// Row1 and Row4,
		// Row2 and Row3
		setTrafficDirection(modelBuilder.getYardModel(), modelBuilder.getAllBlocks(), TrafficDirectionEnum.ASCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2
		updateVesselBerthSide(loadMove1.getWiGkey(), BerthSideTypeEnum.PORTSIDE);

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		assertWiTwinFieldsSet(loadMove3.getWiGkey(), loadMove4.getWiGkey());

		// Scheduling the pool of the first truck covers both trucks because they share
		// "AUTO_TRUCK".
		runHtSchedulerForOwningPool(autoTruck1.getCheGkey());

		// Each pair is ordered on its own: the lower-row move of each pair (move 1, move 3) gets
		// order 1 under ascending traffic.
		assertWiDispatchOrder(loadMove1.getWiGkey(), 1L);
		assertWiDispatchOrder(loadMove2.getWiGkey(), 2L);
		assertTwinsToBeCollectedBySameItv(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		assertWiDispatchOrder(loadMove3.getWiGkey(), 1L);
		assertWiDispatchOrder(loadMove4.getWiGkey(), 2L);
		assertTwinsToBeCollectedBySameItv(loadMove3.getWiGkey(), loadMove4.getWiGkey());

		// Only the first move of each pair is checked here; each pair's second move is reached
		// through the laden dispatch below.
		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove3.getWiGkey()));

		Long waGkey1 = getWaGkeyForWi(loadMove1.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		dispatchPendingWa(waGkey1);
		assertItvDispatched(waGkey1);
		assertSlotOnCarriageForPrevWi(loadMove1.getWiGkey(), "1");
		completePrevTransferOutMove(asc, loadMove1.getWiGkey());
		completeItvJob(waGkey1);


		// The truck for the second twin is read from move 2's intended CHE, since the test does
		// not fix which of the two trucks took which pair.
		Long cheGkey1 = getWiIntendedChe(loadMove2.getWiGkey());
		Long waGkey2 = dispatchLadenItv(cheGkey1);
		assertItvDispatched(waGkey2);
		assertSlotOnCarriageForPrevWi(loadMove2.getWiGkey(), "3");

		assertItvWaWiCount(waGkey2, 1);
		assertWiLinkedToWa(waGkey2, loadMove2.getWiGkey());

		// The second pair follows the same sequence as the first: pending assignment, slot "1",
		// transfer-out, job complete, then laden dispatch with slot "3".
		Long waGkey3 = getWaGkeyForWi(loadMove3.getWiGkey());
		assertItvWaWiCount(waGkey3, 1);
		dispatchPendingWa(waGkey3);
		assertItvDispatched(waGkey3);
		assertSlotOnCarriageForPrevWi(loadMove3.getWiGkey(), "1");
		completePrevTransferOutMove(asc, loadMove3.getWiGkey());
		completeItvJob(waGkey3);


		// Move 4's intended CHE gives the truck that must collect the second twin of the second
		// pair.
		Long cheGkey2 = getWiIntendedChe(loadMove4.getWiGkey());
		Long waGkey4 = dispatchLadenItv(cheGkey2);
		assertItvDispatched(waGkey4);
		assertSlotOnCarriageForPrevWi(loadMove4.getWiGkey(), "3");

		assertItvWaWiCount(waGkey4, 1);
		assertWiLinkedToWa(waGkey4, loadMove4.getWiGkey());

	}

	/**
	 * Twin yard move from rows 1 and 4 with descending traffic direction.
	 */
	@Test
	public void testYardMoveFromDiffRowDescDriveDirection(){
		// The helper gives move 1 planned door AFT and move 2 FWD, yet this yard twin is expected
		// to stay on one truck, as in the yard door test above.
		WiModel wiModel = setupOneTwinInterBlockMoveFromRows(1, 4);
		WiBuilder yardMove1 = wiModel.getMoves().get(0);
		WiBuilder yardMove2 = wiModel.getMoves().get(1);
		CheModel cheModel = wiModel.getCheModel();
		CheBuilder autoTruck = cheModel.findOneItv();
		CheBuilder asc = cheModel.findOneAsc();

		YardModel yardModel = wiModel.getYard();
		// Yard tests set direction on the blocks of the WiModel's yard; vessel tests use the
		// builder's block list.
		setTrafficDirection(yardModel, yardModel.getAllBlocks(), TrafficDirectionEnum.DESCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2

		assertWiTwinFieldsSet(yardMove1.getWiGkey(), yardMove2.getWiGkey());
		runHtSchedulerForOwningPool(autoTruck.getCheGkey());

		// Under descending traffic move 2 (row 4) gets order 1, so its assignment is dispatched
		// first.
		assertWiDispatchOrder(yardMove1.getWiGkey(), 2L);
		assertWiDispatchOrder(yardMove2.getWiGkey(), 1L);
		assertTwinsToBeCollectedBySameItv(yardMove1.getWiGkey(), yardMove2.getWiGkey());

		Long waGkey1 = getWaGkeyForWi(yardMove2.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		dispatchPendingWa(waGkey1);
		assertItvDispatched(waGkey1);
		assertSlotOnCarriageForPrevWi(yardMove2.getWiGkey(), "1");
		completePrevTransferOutMove(asc, yardMove2.getWiGkey());
		completeItvJob(waGkey1);


		// The laden dispatch returns a new assignment for the same truck holding only move 1, in
		// slot "3".
		Long waGkey2 = dispatchLadenItv(autoTruck.getCheGkey());
		assertItvDispatched(waGkey2);
		assertItvWaWiCount(waGkey2, 1);
		assertSlotOnCarriageForPrevWi(yardMove1.getWiGkey(), "3");
		assertWiLinkedToWa(waGkey2, yardMove1.getWiGkey());

		//Planned
		assertWaJsmResult(Arrays.asList(yardMove1.getWiGkey(), yardMove2.getWiGkey()));
	}

	/**
	 * Twin yard move from rows 4 and 1 with ascending traffic direction.
	 */
	@Test
	public void testYardMoveFromDiffRowAscDriveDirection(){
		// Rows are swapped relative to the descending test: move 1 is in row 4 and move 2 in row
		// 1.
		WiModel wiModel = setupOneTwinInterBlockMoveFromRows(4, 1);
		WiBuilder yardMove1 = wiModel.getMoves().get(0);
		WiBuilder yardMove2 = wiModel.getMoves().get(1);
		CheBuilder autoTruck = wiModel.getCheModel().findOneItv();
		CheBuilder asc = wiModel.getCheModel().findOneAsc();

		YardModel yardModel = wiModel.getYard();
		setTrafficDirection(yardModel, yardModel.getAllBlocks(), TrafficDirectionEnum.ASCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2

		assertWiTwinFieldsSet(yardMove1.getWiGkey(), yardMove2.getWiGkey());
		runHtSchedulerForOwningPool(autoTruck.getCheGkey());

		// Move 2, now in row 1, still gets order 1, the same order move 2 in row 4 got under
		// descending traffic; the row swap and the direction swap cancel out.
		assertWiDispatchOrder(yardMove1.getWiGkey(), 2L);
		assertWiDispatchOrder(yardMove2.getWiGkey(), 1L);
		assertTwinsToBeCollectedBySameItv(yardMove1.getWiGkey(), yardMove2.getWiGkey());

		Long waGkey1 = getWaGkeyForWi(yardMove2.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		dispatchPendingWa(waGkey1);
		assertItvDispatched(waGkey1);
		assertSlotOnCarriageForPrevWi(yardMove2.getWiGkey(), "1");
		completePrevTransferOutMove(asc, yardMove2.getWiGkey());
		completeItvJob(waGkey1);


		Long waGkey2 = dispatchLadenItv(autoTruck.getCheGkey());
		assertItvDispatched(waGkey2);
		assertItvWaWiCount(waGkey2, 1);
		assertSlotOnCarriageForPrevWi(yardMove1.getWiGkey(), "3");
		assertWiLinkedToWa(waGkey2, yardMove1.getWiGkey());

		//Planned
		assertWaJsmResult(Arrays.asList(yardMove1.getWiGkey(), yardMove2.getWiGkey()));
	}

	/**
	 * Twin yard move from different blocks.
	 */
	@Test
	public void testYardMovesFromDiffBlocks(){
		// Three transtainer blocks: the twins start in different blocks (A1 and A2) and both end
		// in A3, all doors NORTH to FWD.
		YardModel yardModel = YardModelFactory.threeTranstainerBlocks().useUniqueBinCodeForThisTest();
		CheModel cheModel = new CheModel(yardModel);
		WiModel model = new WiModel(cheModel);
		WiBuilder yardMove1 = model.createInterBlockMove20()
				.withCurrentYardPosition(yardModel.coordinate("A1", 1, 1, 1))
				.withDestinationYardPosition(yardModel.coordinate("A3", 1, 1, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		WiBuilder yardMove2 = model.createInterBlockMove20()
				.withCurrentYardPosition(yardModel.coordinate("A2", 1, 1, 1))
				.withDestinationYardPosition(yardModel.coordinate("A3", 1, 2, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		yardMove1.twinWith(yardMove2);

		// The truck goes in pool "AUTO_POOL"; scheduling by its gkey selects that pool, so the
		// name only has to be shared by the trucks meant to be scheduled together.
		CheBuilder autoTruck = model.getCheModel().createAutoTruck().withPool("AUTO_POOL");
		CheBuilder asc = model.getCheModel().createAsc().coveringEveryBlock().withPool("RTG");
		harness().writeModel(model);

		layoutYard();
		setTrafficDirection(yardModel, yardModel.getAllBlocks(), TrafficDirectionEnum.ASCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2

		// No twin-field or dispatch-order assertions are made here; the order is shown by the
		// dispatch sequence, where move 1 goes first and move 2 follows on the same truck.
		runHtSchedulerForOwningPool(autoTruck.getCheGkey());


		Long waGkey1 = getWaGkeyForWi(yardMove1.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		dispatchPendingWa(waGkey1);
		assertItvDispatched(waGkey1);
		assertSlotOnCarriageForPrevWi(yardMove1.getWiGkey(), "1");
		completePrevTransferOutMove(asc, yardMove1.getWiGkey());
		completeItvJob(waGkey1);


		Long waGkey2 = dispatchLadenItv(autoTruck.getCheGkey());
		assertItvDispatched(waGkey2);
		assertItvWaWiCount(waGkey2, 1);
		assertSlotOnCarriageForPrevWi(yardMove2.getWiGkey(), "3");
		assertWiLinkedToWa(waGkey2, yardMove2.getWiGkey());

		//Planned
		assertWaJsmResult(Arrays.asList(yardMove1.getWiGkey(), yardMove2.getWiGkey()));
	}

	/**
	 * Twin load moves from different RTG blocks.
	 */
	@Test
	public void testFeasibleVesselLoadFromDiffRtgBlocksDriveDirAftToFwd(){
		// Twins loaded from two different RTG blocks, both planned AFT, under ascending traffic.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromDiffRtgBlocks();
		QcMoveBuilder loadMove1 = modelBuilder.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		QcMoveBuilder loadMove2 = modelBuilder.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		CheBuilder autoTruck = modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		CheBuilder asc = modelBuilder.getCheModel().createAsc().coveringEveryBlock().withPool("RTG");
		harness().writeModels(modelBuilder);

		layoutYard();
		setTrafficDirection(modelBuilder.getYardModel(), modelBuilder.getAllBlocks(), TrafficDirectionEnum.ASCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2
		updateVesselBerthSide(loadMove1.getWiGkey(), BerthSideTypeEnum.PORTSIDE);

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		runHtSchedulerForPow(modelBuilder.getPowGkey());
		// Across the four different-block tests the order follows door and direction together: AFT
		// with ascending gives move 1 order 1, and changing either the door to FWD or the
		// direction to descending swaps it to move 2.
		assertWiDispatchOrder(loadMove1.getWiGkey(), 1L);
		assertWiDispatchOrder(loadMove2.getWiGkey(), 2L);
		assertTwinsToBeCollectedBySameItv(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		Long waGkey1 = getWaGkeyForWi(loadMove1.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		dispatchPendingWa(waGkey1);
		assertItvDispatched(waGkey1);
		assertSlotOnCarriageForPrevWi(loadMove1.getWiGkey(), "1");
		completePrevTransferOutMove(asc, loadMove1.getWiGkey());
		completeItvJob(waGkey1);


		Long waGkey2 = dispatchLadenItv(autoTruck.getCheGkey());
		assertItvDispatched(waGkey2);
		assertItvWaWiCount(waGkey2, 1);
		assertSlotOnCarriageForPrevWi(loadMove2.getWiGkey(), "3");
		assertWiLinkedToWa(waGkey2, loadMove2.getWiGkey());
		//Planned
		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
	}

	/**
	 * Twin load moves from different RTG blocks.
	 */
	@Test
	public void testFeasibleVesselLoadFromDiffRtgBlocksDriveDirFwdToAft(){
		// Same blocks as the previous test but both planned doors are FWD, which swaps the order
		// so move 2 goes first.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromDiffRtgBlocks();
		QcMoveBuilder loadMove1 = modelBuilder.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);

		QcMoveBuilder loadMove2 = modelBuilder.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		CheBuilder autoTruck = modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		CheBuilder asc = modelBuilder.getCheModel().createAsc().coveringEveryBlock().withPool("RTG");
		harness().writeModels(modelBuilder);

		layoutYard();
		setTrafficDirection(modelBuilder.getYardModel(), modelBuilder.getAllBlocks(), TrafficDirectionEnum.ASCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2
		updateVesselBerthSide(loadMove1.getWiGkey(), BerthSideTypeEnum.PORTSIDE);

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		runHtSchedulerForPow(modelBuilder.getPowGkey());
		assertWiDispatchOrder(loadMove1.getWiGkey(), 2L);
		assertWiDispatchOrder(loadMove2.getWiGkey(), 1L);
		assertTwinsToBeCollectedBySameItv(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		// The first assignment is looked up through move 2 because it has dispatch order 1.
		Long waGkey1 = getWaGkeyForWi(loadMove2.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		dispatchPendingWa(waGkey1);
		assertItvDispatched(waGkey1);
		assertSlotOnCarriageForPrevWi(loadMove2.getWiGkey(), "1");
		completePrevTransferOutMove(asc, loadMove2.getWiGkey());
		completeItvJob(waGkey1);


		Long waGkey2 = dispatchLadenItv(autoTruck.getCheGkey());
		assertItvDispatched(waGkey2);

		assertSlotOnCarriageForPrevWi(loadMove1.getWiGkey(), "3");
		assertItvWaWiCount(waGkey2, 1);
		assertWiLinkedToWa(waGkey2, loadMove1.getWiGkey());
		//Planned
		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
	}


	@Test
	public void testFeasibleVesselLoadDescTrkDirFromDiffRtgBlocksDriveDirFwdToAft(){
		// Both planned doors are AFT under descending traffic; the direction alone swaps the order
		// relative to the AFT ascending case, so move 2 goes first.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromDiffRtgBlocks();
		QcMoveBuilder loadMove1 = modelBuilder.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		QcMoveBuilder loadMove2 = modelBuilder.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		CheBuilder autoTruck = modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		CheBuilder asc = modelBuilder.getCheModel().createAsc().coveringEveryBlock().withPool("RTG");
		harness().writeModels(modelBuilder);

		layoutYard();
		setTrafficDirection(modelBuilder.getYardModel(), modelBuilder.getAllBlocks(), TrafficDirectionEnum.DESCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2
		updateVesselBerthSide(loadMove1.getWiGkey(), BerthSideTypeEnum.PORTSIDE);

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		runHtSchedulerForPow(modelBuilder.getPowGkey());
		assertWiDispatchOrder(loadMove1.getWiGkey(), 2L);
		assertWiDispatchOrder(loadMove2.getWiGkey(), 1L);
		assertTwinsToBeCollectedBySameItv(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		// Move 2 is dispatched first and must be on slot "1"; move 1 follows on the same truck in
		// slot "3".
		Long waGkey1 = getWaGkeyForWi(loadMove2.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		dispatchPendingWa(waGkey1);
		assertItvDispatched(waGkey1);
		assertSlotOnCarriageForPrevWi(loadMove2.getWiGkey(), "1");
		completePrevTransferOutMove(asc, loadMove2.getWiGkey());
		completeItvJob(waGkey1);


		Long waGkey2 = dispatchLadenItv(autoTruck.getCheGkey());
		assertItvDispatched(waGkey2);

		assertItvWaWiCount(waGkey2, 1);
		assertSlotOnCarriageForPrevWi(loadMove1.getWiGkey(), "3");
		assertWiLinkedToWa(waGkey2, loadMove1.getWiGkey());
		//Planned
		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
	}

	@Test
	public void testFeasibleVesselLoadDescTrkDirFromDiffRtgBlocksDriveDirAftToFwd(){
		// Both planned doors are FWD under descending traffic; door and direction both differ from
		// the AFT ascending case, so move 1 goes first again.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromDiffRtgBlocks();
		QcMoveBuilder loadMove1 = modelBuilder.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);

		QcMoveBuilder loadMove2 = modelBuilder.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		CheBuilder autoTruck = modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		CheBuilder asc = modelBuilder.getCheModel().createAsc().coveringEveryBlock().withPool("RTG");
		harness().writeModels(modelBuilder);

		layoutYard();
		setTrafficDirection(modelBuilder.getYardModel(), modelBuilder.getAllBlocks(), TrafficDirectionEnum.DESCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2
		updateVesselBerthSide(loadMove1.getWiGkey(), BerthSideTypeEnum.PORTSIDE);

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		runHtSchedulerForPow(modelBuilder.getPowGkey());
		// Worked check: FWD (swap) plus descending (swap) gives two swaps, so move 1 keeps order 1
		// as in the AFT ascending case.
		assertWiDispatchOrder(loadMove1.getWiGkey(), 1L);
		assertWiDispatchOrder(loadMove2.getWiGkey(), 2L);
		assertTwinsToBeCollectedBySameItv(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		Long waGkey1 = getWaGkeyForWi(loadMove1.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		dispatchPendingWa(waGkey1);
		assertItvDispatched(waGkey1);
		assertSlotOnCarriageForPrevWi(loadMove1.getWiGkey(), "1");
		completePrevTransferOutMove(asc, loadMove1.getWiGkey());
		completeItvJob(waGkey1);


		Long waGkey2 = dispatchLadenItv(autoTruck.getCheGkey());
		assertItvDispatched(waGkey2);

		assertSlotOnCarriageForPrevWi(loadMove2.getWiGkey(), "3");

		assertItvWaWiCount(waGkey2, 1);
		assertWiLinkedToWa(waGkey2, loadMove2.getWiGkey());
		//Planned
		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
	}

	/**
	 * Unknown traffic direction: the twin move relation is maintained and both moves are assigned to the same itv.
	 */
	@Test
	public void testFeasibleVesselLoadFromDiffRowsUnknownTruckDirection(){
		// Rows are given as 5 then 1, so move 1 starts in row 5 and move 2 in row 1.
		QuayCraneInventoryModelBuilder modelBuilder = setupTwinLoadPlannedFromRtgRows(5, 1);
		QcMoveBuilder loadMove1 = modelBuilder.getMoves().get(0);
		QcMoveBuilder loadMove2 = modelBuilder.getMoves().get(1);
		CheBuilder autoTruck = modelBuilder.getCheModel().findOneItv();
		CheBuilder asc = modelBuilder.getCheModel().findOneAsc();

		// With UNKNOWN traffic direction the pair still stays on one truck, and move 1 gets order
		// 1.
		setTrafficDirection(modelBuilder.getYardModel(), modelBuilder.getAllBlocks(), TrafficDirectionEnum.UNKNOWN);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2
		updateVesselBerthSide(loadMove1.getWiGkey(), BerthSideTypeEnum.PORTSIDE);

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		runHtSchedulerForPow(modelBuilder.getPowGkey());
		assertWiDispatchOrder(loadMove1.getWiGkey(), 1L);
		assertWiDispatchOrder(loadMove2.getWiGkey(), 2L);
		assertTwinsToBeCollectedBySameItv(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		Long waGkey1 = getWaGkeyForWi(loadMove1.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		dispatchPendingWa(waGkey1);
		assertItvDispatched(waGkey1);
		assertSlotOnCarriageForPrevWi(loadMove1.getWiGkey(), "1");
		completePrevTransferOutMove(asc, loadMove1.getWiGkey());
		completeItvJob(waGkey1);


		Long waGkey2 = dispatchLadenItv(autoTruck.getCheGkey());
		assertItvDispatched(waGkey2);
		assertSlotOnCarriageForPrevWi(loadMove2.getWiGkey(), "3");

		assertItvWaWiCount(waGkey2, 1);
		assertWiLinkedToWa(waGkey2, loadMove2.getWiGkey());

		//Planned
		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
	}

	/**
	 * Twin move relation is broken, due to door infeasibility. no piecing happens
	 */
	@Test
	public void testVesselLoadInfeasibleDoorFromDiffRtgBlocks() {
		// Twins from different RTG blocks with opposite planned doors and two trucks, so the split
		// pair can go to two itvs; no berth side is set in this test.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromDiffRtgBlocks();
		QcMoveBuilder loadMove1 = modelBuilder.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		QcMoveBuilder loadMove2 = modelBuilder.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");

		harness().writeModels(modelBuilder);

		layoutYard();
		setTrafficDirection(modelBuilder.getYardModel(), modelBuilder.getAllBlocks(), TrafficDirectionEnum.ASCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		runHtSchedulerForPow(modelBuilder.getPowGkey());
		// Each move must sit alone in its own assignment, showing the pair was split.
		Long waGkey1 = getWaGkeyForWi(loadMove1.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		Long waGkey2 = getWaGkeyForWi(loadMove2.getWiGkey());
		assertItvWaWiCount(waGkey2, 1);

		//Scheduled, 2 autotrucks in pool so not planned, but itv-wa-wi linked
		assertMoveScheduled(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
		assertTwinsToBeCollectedByDiffItvs(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
		// Both WIs lose their twin fields once the pair is split.
		assertWiTwinFieldsNotSet(loadMove1.getWiGkey());
		assertWiTwinFieldsNotSet(loadMove2.getWiGkey());
	}

	/**
	 * Twin move relation is broken, due to door infeasibility. no piecing happens.
	 */
	@Test
	public void testVesselLoadInfeasibleDoorFromDiffRtgRows() {
		// Calls the factory directly rather than the private helper, so no vessel slots or ASC are
		// added; rows 2 and 4 hold the twins, with opposite planned doors.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromRtgRows(2, 4);
		QcMoveBuilder loadMove1 = modelBuilder.getMoves().get(0)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		QcMoveBuilder loadMove2 = modelBuilder.getMoves().get(1)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");

		harness().writeModels(modelBuilder);

		layoutYard();
		setTrafficDirection(modelBuilder.getYardModel(), modelBuilder.getAllBlocks(), TrafficDirectionEnum.ASCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		// Each move must end in its own assignment on a different itv, with twin fields cleared,
		// as in the different-block case.
		runHtSchedulerForPow(modelBuilder.getPowGkey());
		Long waGkey1 = getWaGkeyForWi(loadMove1.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		Long waGkey2 = getWaGkeyForWi(loadMove2.getWiGkey());
		assertItvWaWiCount(waGkey2, 1);

		//Scheduled, 2 autotrucks in pool so not planned
		assertMoveScheduled(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
		assertTwinsToBeCollectedByDiffItvs(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
		assertWiTwinFieldsNotSet(loadMove1.getWiGkey());
		assertWiTwinFieldsNotSet(loadMove2.getWiGkey());
	}

	/**
	 * Two twin pairs: one with feasible doors and one with infeasible doors.
	 * The feasible pair is collected by the same itv, the infeasible pair is detwinned and collected by different itvs.
	 */
	@Test
	public void testVesselLoadMovesWithFeasibleAndInfeasibleDoorFromDiffRows(){
		// Four moves in block A rows 1 to 4: pair (1,4) has matching AFT doors and pair (3,4) has
		// AFT against FWD, so one pair should hold and the other split.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
		YardModel yardModel = modelBuilder.getYardModel();

		QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
				.withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20()
				.withCurrentYardPosition(yardModel.coordinate("A", 4, 1, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		loadMove1.twinWith(loadMove2);

		QcMoveBuilder loadMove3 = modelBuilder.createLoadMoveLength20()
				.withCurrentYardPosition(modelBuilder.coordinate("A", 2, 1, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		QcMoveBuilder loadMove4 = modelBuilder.createLoadMoveLength20()
				.withCurrentYardPosition(modelBuilder.coordinate("A", 3, 1, 1))
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		loadMove3.twinWith(loadMove4);
		// Three trucks: one for the kept pair and one for each move of the split pair.
		CheBuilder autoTruck1 = modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		CheBuilder asc = modelBuilder.getCheModel().createAsc().coveringEveryBlock().withPool("RTG");
		harness().writeModels(modelBuilder);

		setTrafficDirection(modelBuilder.getYardModel(), modelBuilder.getAllBlocks(), TrafficDirectionEnum.ASCENDING);
		updateTrkEcParameters("1", "2");//ALTERANTE_TZ_DRIVING_GATE: 1, ALTERNATE_TZ_DRIVING_GATE_2: 2
		updateVesselBerthSide(loadMove1.getWiGkey(), BerthSideTypeEnum.PORTSIDE);

		assertWiTwinFieldsSet(loadMove1.getWiGkey(), loadMove2.getWiGkey());
		assertWiTwinFieldsSet(loadMove3.getWiGkey(), loadMove4.getWiGkey());
		// Scheduling the first truck's pool covers all three trucks in "AUTO_TRUCK".
		runHtSchedulerForOwningPool(autoTruck1.getCheGkey());

		assertWiDispatchOrder(loadMove1.getWiGkey(), 1L);
		assertWiDispatchOrder(loadMove2.getWiGkey(), 2L);
		assertTwinsToBeCollectedBySameItv(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		Long waGkey1 = getWaGkeyForWi(loadMove1.getWiGkey());
		assertItvWaWiCount(waGkey1, 1);
		dispatchPendingWa(waGkey1);
		assertItvDispatched(waGkey1);
		// In this mixed case move 1 must be on carriage slot "3" and move 2 on slot "1".
		assertSlotOnCarriageForPrevWi(loadMove1.getWiGkey(), "3");
		completePrevTransferOutMove(asc, loadMove1.getWiGkey());
		completeItvJob(waGkey1);


		// The truck for move 2 is read from its intended CHE, since any of the three trucks may
		// have taken the kept pair.
		Long cheGkey1 = getWiIntendedChe(loadMove2.getWiGkey());
		Long waGkey2 = dispatchLadenItv(cheGkey1);
		assertItvDispatched(waGkey2);

		assertSlotOnCarriageForPrevWi(loadMove2.getWiGkey(), "1");
		assertItvWaWiCount(waGkey2, 1);
		assertWiLinkedToWa(waGkey2, loadMove2.getWiGkey());


		Long waGkey3 = getWaGkeyForWi(loadMove3.getWiGkey());
		assertItvWaWiCount(waGkey3, 1);

		Long waGkey4 = getWaGkeyForWi(loadMove4.getWiGkey());
		assertItvWaWiCount(waGkey4, 1);

		// The split pair's moves each sit alone in an assignment and go to different itvs.
		assertTwinsToBeCollectedByDiffItvs(loadMove3.getWiGkey(), loadMove4.getWiGkey());
		//Scheduled 4, Planned 2
		assertMoveScheduled(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey(), loadMove3.getWiGkey(), loadMove4.getWiGkey()));
		assertWaJsmResult(Arrays.asList(loadMove1.getWiGkey(), loadMove2.getWiGkey())); //Dispatch result should be SUCCESS

		// Only the split pair is checked for cleared twin fields; the kept pair's fields are not
		// asserted here.
		assertWiTwinFieldsNotSet(loadMove3.getWiGkey());
		assertWiTwinFieldsNotSet(loadMove4.getWiGkey());

	}

	/**
	 * Builds a twin vessel load from the two given rows with distinct vessel slots and both
	 * planned doors AFT, adds one autotruck and one ASC covering every block, writes the model and
	 * lays out the yard. Callers set traffic direction, truck parameters and berth side after it
	 * returns, so those changes apply to the laid-out yard.
	 */
	private QuayCraneInventoryModelBuilder setupTwinLoadPlannedFromRtgRows(int inRow1, int inRow2) {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromRtgRows(inRow1, inRow2);
		modelBuilder.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		modelBuilder.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		modelBuilder.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		modelBuilder.getCheModel().createAsc().coveringEveryBlock().withPool("RTG");
		harness().writeModels(modelBuilder);

		layoutYard();
		return modelBuilder;
	}

	/**
	 * Builds a twin inter-block yard move from the two given rows with move 1 planned AFT and move
	 * 2 planned FWD, adds one autotruck and one ASC covering every block, writes the model and
	 * lays out the yard.
	 */
	private WiModel setupOneTwinInterBlockMoveFromRows(int inRow1, int inRow2) {
		WiModel wiModel = WiModelFactory.setupOneTwinInterBlockMoveFromRows(inRow1, inRow2);
		wiModel.getMoves().get(0)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		wiModel.getMoves().get(1)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);
		wiModel.getCheModel().createAutoTruck().withPool("AUTO_TRUCK");
		wiModel.getCheModel().createAsc().coveringEveryBlock().withPool("RTG");
		// Unique bin codes are requested before the write so that they take effect in the stored
		// yard.
		wiModel.getYard().useUniqueBinCodeForThisTest();
		harness().writeModel(wiModel);

		layoutYard();
		return wiModel;
	}

}
