/*
 * Tests the RTG sequencing and dispatch flow against a database seeded by RtgModelBuilder. Each
 * test builds a lane model of cranes, moves and trucks, writes it through harness(), and may edit
 * stored entities inside session().openAndRun blocks. It then runs the dispatcher, sequencer or
 * workflow emulator and asserts on the outcome. Several tests check the slot position on a truck
 * carriage: on the lift work instruction before and after dispatch, and on the unit's last known
 * position after completion. The model must be written before any entity lookup, and edits are
 * made in their own session before the next run reads them.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.atoms.LaneAssignmentSequenceEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.PositionOnCarriageCalculatorForOutboundAscMove;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.RtgTransferReadyComponent;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.execution.BasicWorkflowEmulator;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * harness(), session(), getEntity and the run, execute and abort helpers are not declared here, so
 * they come from BaseN4Test or the RtgMixin interface.
 */
@SuppressWarnings("unused")
public class RtgDispatchSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testFindWiBasedOnItvGkey() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// A single VeslLoad move with its truck still in transit. The truck's gkey, stored under
		// TT_GKEY, is what the finder is later queried with.
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.to(builder.coordinate("T1", 5, 1, 1))
				.from(builder.coordinate("A1", 5, 1, 1))
				.withTruckInTransit()
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModel(builder);

		// Raw JDBC through the dbHelper data source edits the stored row directly, outside any
		// entity session, before the finder reads it.
		DatabaseHelper dbHelper = (DatabaseHelper) Roastery.getBean("dbHelper");

		final JdbcTemplate jt = new JdbcTemplate(dbHelper.getDataSource());
		// Move 0 is the only move, so its carry WI is the one whose itv_id gets cleared.
		long wiGkey = builder.getMoves().get(0).getCarryWiGkey();

		// Set the work instruction's itv_id to 0 and check findWisDispatchedToItvOrChe().
		String updateWa = "update inv_wi set itv_id = 0 where gkey = " + wiGkey;
		jt.execute(updateWa);

		session().openAndRun(() ->
				{
					// findResource returns a value that must be cast; the cast to Long unboxes the
					// truck's gkey so it can be used as the entity key.
					long cheGkey = (Long) builder.getMoves().get(0).getTruck().findResource(RtgModelBuilder.TT_GKEY);
					Che che = getEntity(Che.class, cheGkey);
					IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
					// The assertion expects exactly one PLANNED instruction for this CHE even
					// though its itv_id is now 0.
					List<WorkInstruction> wis = controlFinder.findWisDispatchedToItvOrChe(che, Arrays.asList(WiMoveStageEnum.PLANNED));
					Assert.assertEquals(1L, wis.size());
				}
		);

	}

	/**
	 * Test that a slot position on carriage is calculated for an outbound move before dispatch and
	 * is set on the lift WI's to-position after dispatch.
	 */
	@Test
	public void testSlotOnCarriagePositionForOutboundMoves() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		ICoordinate tzPoint = builder.coordinate("T1", 1, 1, 1);
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.to(tzPoint)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withMoveKind(WiMoveKindEnum.YardMove)
				.withTruckArrivedAt(tzPoint)
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModel(builder);

		// Before dispatching
		session().openAndRun(() ->
				{
					IRtgMove outboundMove = builder.move(0);
					WorkInstruction liftWi = getEntity(WorkInstruction.class, outboundMove.getLiftWiGkey());
					// The calculator runs directly on the undispatched lift WI; only a non-null
					// result is required here, with no specific slot value.
					Integer actualSlotPos = new PositionOnCarriageCalculatorForOutboundAscMove(liftWi).calculateSlotPositionOnCarriage();
					Assert.assertNotNull("Slot Position on Carriage is not created ", actualSlotPos);
				}
		);

		// Exactly one dispatch must succeed before the lift WI's to-position is read in a fresh
		// session.
		RtgDispatcherResults results = runRtgDispatcher();
		results.assertOneDispatchSuccess();

		session().openAndRun(() ->
				{
					IRtgMove outboundMove = builder.move(0);
					WorkInstruction liftWi = getEntity(WorkInstruction.class, outboundMove.getLiftWiGkey());
					Assert.assertNotNull("Lift Wi must have a slot on carriage position", liftWi.getWiToPosition().getPosSlotOnCarriage());
				}
		);
	}

	@Test
	public void testRtgMoveCreationForAbortedMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// An intrastack move within block A1, so no truck is involved.
		builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();
		harness().writeModel(builder);

		// The work assignment gkey from the successful dispatch is the handle used to mark that
		// assignment aborted.
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		long waGkey = request.getWaGkey();
		session().openAndRun(() -> {
			WorkAssignment wa = (WorkAssignment) getEntity(WorkAssignment.class, waGkey);
			// The status change is made in its own session, so the sequencer that runs next sees
			// the ABORTED assignment.
			wa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
		});

		runRtgSequencer(builder.getLaneName());
		// After re-sequencing, exactly one RTG move entity must exist for the aborted move.
		assertRtgMoveEntityCount(1);
	}

	/**
	 * The four slot tests cover every trkdir and trkssq pair. Following yardOrientation ("1")
	 * gives slots 1 and 3 whatever trkssq is. Not following it gives 3 and 3 with trkssq "1", and
	 * 1 and 1 with trkssq "0".
	 */
	@Test
	public void testSlotPositionOnCarriageTrkDirFollowTrkssqRearFront() {
		String trkdir = "1";            // "1" means to follow yardOrientation
		String trkssq = "1";
		int move1ExpectedSlot = 1;
		int move2ExpectedSlot = 3;
		runCalculateSlotPositionOnCarriage(trkdir, trkssq, move1ExpectedSlot, move2ExpectedSlot);
	}

	@Test
	public void testSlotPositionOnCarriageTrkDirFollowTrkssqFrontRear() {
		String trkdir = "1";            // "1" means to follow yardOrientation
		String trkssq = "0";
		int move1ExpectedSlot = 1;
		int move2ExpectedSlot = 3;
		runCalculateSlotPositionOnCarriage(trkdir, trkssq, move1ExpectedSlot, move2ExpectedSlot);
	}

	@Test
	public void testSlotPositionOnCarriageTrkDirDontFollowTrkssqRearFront() {
		String trkdir = "0";            // "0" means to not follow yardOrientation
		String trkssq = "1";
		int move1ExpectedSlot = 3;
		int move2ExpectedSlot = 3;
		runCalculateSlotPositionOnCarriage(trkdir, trkssq, move1ExpectedSlot, move2ExpectedSlot);
	}

	@Test
	public void testSlotPositionOnCarriageTrkDirDontFollowTrkssqFrontRear() {
		String trkdir = "0";            // "0" means to not follow yardOrientation
		String trkssq = "0";
		int move1ExpectedSlot = 1;
		int move2ExpectedSlot = 1;
		runCalculateSlotPositionOnCarriage(trkdir, trkssq, move1ExpectedSlot, move2ExpectedSlot);
	}

	@Test
	public void test2UTRMovesInDifferentRows() {
		// The factory builds two outbound moves; only one of them is dispatched in the first run.
		RtgModelBuilder modelBuilder = RtgModelFactory.createOutboundMoves(2);
		harness().writeModel(modelBuilder);

		IDispatchRequest dispatch = runRtgDispatcher().assertOneDispatchSuccess();
		WorkflowExecution execution = execute(dispatch.getWaGkey());
		execution.advancePast(HandleAscOrderAccepted.class);

		// abort the dispatched RTG move
		abort05(execution);

		//Update wi to BYPASS
		session().openAndRun(() -> {
			WorkInstruction wi1 = getEntity(WorkInstruction.class, modelBuilder.move(0).getLiftWiGkey());
			// Only move 0's lift WI is set to BYPASS before the next dispatcher run.
			wi1.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		});

		RtgDispatcherResults dispatcherResults = runRtgDispatcher();
		// Both dispatch requests must fail, and the request at index 1 must carry the
		// crane-in-different-row reason key.
		dispatcherResults.assertDispatchRequestCount(2);
		dispatcherResults.assertAllFailed();
		dispatcherResults.assertFailureReason(1, ControlPropertyKeys.DISPATCH_ABORTED_CRANE_IN_DIFFERENT_ROW);
	}

	/**
	 * -- Intent --
	 * An RTG move is dispatched and then aborted with abort05 for the wrong truck;
	 * the next dispatcher run should dispatch successfully again.
	 */
	@Test
	public void testAbort05BeforeLiftForRtgTests() {
		// The TZ arrival setting is written before the moves, so it is in place when the
		// dispatcher runs.
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL,"TRANSFER_ZONE");
		harness().writeModels(configModel);
		RtgModelBuilder modelBuilder = createMoves();
		harness().writeModel(modelBuilder);

		//Run dispatcher and get the execution
		IDispatchRequest dispatch = runRtgDispatcher().assertOneDispatchSuccess();
		WorkflowExecution execution = execute(dispatch.getWaGkey());
		execution.advancePast(HandleAscOrderAccepted.class);

		// abort05 RTG move without moving truck
		abort05WrongTruck(execution, modelBuilder.move(1));

		// This should be successful, because abort05 is not caused due to truck absence.
		runRtgDispatcher().assertOneDispatchSuccess();
	}

	/**
	 *-- Intent --
	 * Two road truck moves in an exchange area with ascending lane assignment and a lane tolerance of 1;
	 * the crane should be dispatched to both trucks in turn.
	 */
	@Test
	public void testDispatchCraneToRoadTruckUsingLaneTolerance() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// A Delivery with its truck at T1 coordinate 1 and a Receival with its truck at T1
		// coordinate 3 share one crane. Neither move is written as an RTG move entity, so the
		// sequencer below has to create both.
		builder.createOutboundMove().from(builder.coordinate("A1", 2, 1, 1))
				.withMoveKind(WiMoveKindEnum.Delivery)
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		builder.createInboundMove().to(builder.coordinate("A1", 2, 2, 1))
				.withMoveKind(WiMoveKindEnum.Receival)
				.withTruckArrivedAt(builder.coordinate("T1", 3, 1, 1));

		harness().writeModel(builder);
		session().openAndRun(() -> {
			// The exchange area is reached through move 0's appointed lane and set to ascending
			// lane assignment with a tolerance of 1.
			Long transactionGkey = (Long) builder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY);
			TruckTransaction transaction = getEntity(TruckTransaction.class, transactionGkey);
			ExchangeArea exchangeArea = transaction.getTranAppointedExchangeLane().getXchlnXcharea();
			exchangeArea.setXchareaLaneAssignmentSequence(LaneAssignmentSequenceEnum.ASC);
			exchangeArea.setXchareaLaneAssignmentTolerance(1);
		});

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		RtgTransferReadyComponent transferReadyComponent = configProvider.getComponent(RtgTransferReadyComponent.class);
		// Dropping the appointed-lane rule and allowing laden gantry lets the sequencer accept
		// both road truck moves, as assertMoveCount(2) requires.
		transferReadyComponent.setRoadTrucksMustUseAppointedExchangeLane(false);
		configProvider.setIsLadenGantryAllowed(true);
		runRtgSequencer(builder.getLaneName(), configProvider).assertMoveCount(2);
		IDispatchRequest firstDispatch = runRtgDispatcher().assertOneDispatchSuccess();
		// Each log expectation is registered before execute(), so the line the emulator logs while
		// completing that dispatch can be matched.
		_loggers.expect(BasicWorkflowEmulator.class).withMessage("eciCheOriginEciPosition=EciPosition[YARD.T1.1.005.1");
		execute(firstDispatch.getWaGkey()).complete();

		// The second run must yield exactly one successful request, taken without an assertion on
		// the run's total request count.
		IDispatchRequest secondDispatch = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
		_loggers.expect(BasicWorkflowEmulator.class).withMessage("eciCheActualEciPosition=EciPosition[YARD.T1.1.001.1");
		execute(secondDispatch.getWaGkey()).complete();
	}

	/**
	 * Test the slot position on carriage of the UFV after the move completes. When an Outbound container is
	 * dispatched to a 20Ft truck, the slot on carriage position should be 1.
	 */
	@Test
	public void testSlotOnCarriagePositionFor20FtOutboundMoveToAutoTruck() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		ICoordinate tzPoint = builder.coordinate("T1", 1, 1, 1);
		builder.createCrane().coveringEntireLane();
		// dispatchMoveToCrane returns the move, and its CHE_WA_GKEY resource is the work
		// assignment executed below.
		IRtgMove move = builder.createOutboundMove().to(tzPoint)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.useAutoTruck(true)
				.withTruckArrivedAt(tzPoint)
				.assignTo(builder.lastCrane())
				.dispatchMoveToCrane(builder.crane(0));

		harness().writeModel(builder);

		IRtgMove outboundMove = builder.move(0);
		// Before completion the lift WI's to-position has no slot, so the value checked on the UFV
		// afterwards comes from the update just below.
		assertNullSlotOnCarriageForWiPosition(outboundMove.getLiftWiGkey());
		// The slot "1" is written on the lift WI by hand; the test expects this value to reach the
		// unit's last known position once the workflow completes.
		updateSlotOnCarriageForWiPosition(outboundMove.getLiftWiGkey(), "1");
		execute((Long) move.findResource(RtgModelBuilder.CHE_WA_GKEY)).complete();

		assertSlotOnCarriageForUfv(outboundMove.getUfvGkey(), "1");
	}

	/**
	 * Test the slot position on carriage of the UFV after the move completes. When an Outbound container is
	 * dispatched to a 40Ft truck, the slot on carriage position should be 2.
	 */
	@Test
	public void testSlotOnCarriagePositionFor40FtOutboundMoveToAutoTruck() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		ICoordinate tzPoint = builder.coordinate("T1", 1, 1, 1);
		builder.createCrane().coveringEntireLane();
		// Identical to the 20ft case except for withLength40 and the slot value "2" that is
		// written and expected.
		IRtgMove move = builder.createOutboundMove().withLength40().to(tzPoint)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.useAutoTruck(true)
				.withTruckArrivedAt(tzPoint)
				.assignTo(builder.lastCrane())
				.dispatchMoveToCrane(builder.crane(0));

		harness().writeModel(builder);

		IRtgMove outboundMove = builder.move(0);
		assertNullSlotOnCarriageForWiPosition(outboundMove.getLiftWiGkey());
		updateSlotOnCarriageForWiPosition(outboundMove.getLiftWiGkey(), "2");
		execute((Long) move.findResource(RtgModelBuilder.CHE_WA_GKEY)).complete();

		assertSlotOnCarriageForUfv(outboundMove.getUfvGkey(), "2");
	}

	/**
	 * Two VeslLoad moves from different A1 coordinates to the same T1 point, both on the one
	 * crane, with their trucks placed in block T1 through withTruckInTz.
	 */
	RtgModelBuilder createMoves() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();
		modelBuilder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(modelBuilder.coordinate("A1", 1, 1, 1))
				.to(modelBuilder.coordinate("T1", 1, 1, 1))
				.assignTo(modelBuilder.lastCrane())
				.withTruckInTz(modelBuilder.findBlockByName("T1"))
				.writeRtgMoveEntity();

		modelBuilder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(modelBuilder.coordinate("A1", 1, 3, 1))
				.to(modelBuilder.coordinate("T1", 1, 1, 1))
				.assignTo(modelBuilder.lastCrane())
				.withTruckInTz(modelBuilder.findBlockByName("T1"))
				.writeRtgMoveEntity();

		return modelBuilder;
	}

	private void runCalculateSlotPositionOnCarriage(String inTrkdir, String inTrkssq, int inMove1ExpectedSlot, int inMove2ExpectedSlot) {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		ICoordinate tzPoint = builder.coordinate("T1", 1, 1, 1);
		builder.createCrane().coveringEntireLane();
		// The first move has its truck already at the TZ point; the second is a twin carry paired
		// with it toward the same point.
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(tzPoint)
				.withMoveKind(WiMoveKindEnum.YardMove)
				.withTruckArrivedAt(tzPoint);
		builder.createTwinCarryWithPrevious()
				.from(builder.coordinate("A1", 1, 2, 1))
				.to(tzPoint);

		harness().writeModel(builder);
		// The trkdir and trkssq values are applied after the model is written and before the
		// calculator reads the lift WIs.
		updateTrkEcParameters(inTrkdir, inTrkssq);

		session().openAndRun(() ->
				{
					// Before dispatching
					IRtgMove move0 = builder.move(0);
					WorkInstruction liftWi = getEntity(WorkInstruction.class, move0.getLiftWiGkey());
					// move1ExpectedSlot is checked against builder.move(0) and move2ExpectedSlot
					// against builder.move(1); no dispatch happens in between.
					Integer posSlotOnCarriage = new PositionOnCarriageCalculatorForOutboundAscMove(liftWi).calculateSlotPositionOnCarriage();
					Assert.assertEquals("unexpected posSlotOnCarriage", Integer.valueOf(inMove1ExpectedSlot), posSlotOnCarriage);

					IRtgMove move1 = builder.move(1);
					WorkInstruction liftWi1 = getEntity(WorkInstruction.class, move1.getLiftWiGkey());
					Integer posSlotOnCarriage1 = new PositionOnCarriageCalculatorForOutboundAscMove(liftWi1).calculateSlotPositionOnCarriage();
					Assert.assertEquals("unexpected posSlotOnCarriage", Integer.valueOf(inMove2ExpectedSlot), posSlotOnCarriage1);
				}
		);
	}

	/**
	 * Runs in its own session and fails if the lift WI's to-position already holds any slot on
	 * carriage.
	 */
	private void assertNullSlotOnCarriageForWiPosition(long inWiGKey) {
		session().openAndRun(() ->
				{
					WorkInstruction liftWi = getEntity(WorkInstruction.class, inWiGKey);
					Assert.assertNull("Lift Wi must not have a slot on carriage position", liftWi.getWiToPosition().getPosSlotOnCarriage());
				}
		);
	}

	private void assertSlotOnCarriageForUfv(long inUfvGKey, @Nullable String inSlotOnCarriage) {
		session().openAndRun(() ->
				{
					UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inUfvGKey);
					Assert.assertEquals("UFV LKP should have the slot on carriage as " + inSlotOnCarriage, inSlotOnCarriage, ufv.getUfvLastKnownPosition().getPosSlotOnCarriage());
				}
		);
	}
}
