/*
 * Tests that drive single RTG/ASC work assignments through the control workflow and check the
 * stored state after each task-handler step. Each test builds a yard model with RtgModelBuilder,
 * writes it through the harness, and in most cases runs the RTG dispatcher, expecting exactly one
 * successful dispatch. It then steps a WorkflowExecution past chosen handler classes, checking the
 * work-assignment status, the work-instruction move stage and the CHE job step after each.
 * Transfer-zone variants set CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, check the carry work-instruction
 * positions inside a session, and after the handler steps compare the truck-visit and unit
 * positions with the expected transfer point. The assertion helpers each open their own session
 * and reload entities by gkey, so they see the state left by the preceding workflow step.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzLaden;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzUnladen;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderProgressUpdated;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Objects;

import junit.framework.TestCase;

import org.junit.Assert;
import org.junit.Test;

/**
 * harness(), session(), getEntity, execute, runRtgDispatcher and runRtgSequencer are not declared
 * here, so they come from BaseN4Test or RtgMixin; every test relies on the harness writing the
 * model before any session or dispatcher call.
 */
public class RtgTaskHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testIntrastackMove() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
		harness().writeModel(builder);
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		WorkflowExecution e = execute(request.getWaGkey());
		e.advancePast(HandleAscInitializeOrder.class);
		assertState(request, WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		e.advancePast(HandleAscOrderSent.class);
		assertState(request, WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		e.advancePast(HandleAscOrderAccepted.class);
		assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		e.advancePast(HandleAscContainerLifted.class);
		assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		e.complete();
		assertState(request, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
	}

	@Test
	public void testOrderProgress() {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
		harness().writeModel(builder);
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		WorkflowExecution e = execute(request.getWaGkey());
		// The override has to be set before advancing, so that the progress handler reads this
		// exact string; assertRawStatus then expects it stored unchanged as the assignment's raw
		// status.
		String progress = "we made progress";
		e.override(EciBizMetafield.ECI_COMMAND_PROGRESS, progress);
		e.advancePast(HandleAscOrderProgressUpdated.class);
		assertRawStatus(request.getWaGkey(), progress);
	}

	@Test
	public void testOutboundWorkflow() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(1);
		harness().writeModel(builder);
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		// Dispatch alone leaves the assignment status UNKNOWN, the instruction PLANNED and the CHE
		// IDLE; status only moves to SENDING once the initialize-order handler runs.
		assertState(request, WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		WorkflowExecution e = execute(request.getWaGkey());
		e.advancePast(HandleAscInitializeOrder.class);
		assertState(request, WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		e.advancePast(HandleAscOrderSent.class);
		assertState(request, WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		e.advancePast(HandleAscOrderAccepted.class);
		assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		e.advancePast(HandleAscContainerLifted.class);
		assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		// The outbound flow adds a laden arrival at the transfer zone. The job step goes from
		// LADENTOROW to LADENATROW while the move stage stays CARRY_UNDERWAY until completion.
		e.advancePast(HandleAscAtTzLaden.class);
		assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENATROW);
		e.complete();
		assertState(request, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
	}

	@Test
	public void testOutboundWorkflowForDeliveryAtTz() throws Exception {
		// The TZ-arrival setting is written together with the model in writeModels, so it is in
		// effect when the move is sequenced and dispatched.
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		ICoordinate transferPoint = builder.coordinate("T1", 1, 1, 1);
		ICoordinate fromCoordinate = builder.coordinate("A1", 1, 1, 1);
		IBlock transferZoneBlock = builder.findBlockByName("T1");
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		// No destination coordinate is given; the truck is placed in the T1 block as a whole
		// rather than at a point, which is why the check below compares block gkeys.
		builder.createOutboundMove().from(fromCoordinate)
				.withMoveKind(WiMoveKindEnum.Delivery).withTruckInTz(transferZoneBlock).assignTo(builder.lastCrane())
				.setTruckReadyForTransfer(true);
		harness().writeModels(configModel, builder);
		// Each carry instruction of the truck must target the T1 block itself: its to-position bin
		// gkey has to equal the block gkey, not a single transfer-point bin.
		session().openAndRun(() -> {
			ITruck truckOne = builder.move(0).getTruck();
			for (IRtgMove truckMove : truckOne.getTruckMoves()) {
				Long wiGkey = truckMove.getCarryWiGkey();
				WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
				Assert.assertEquals(builder.findBlockByName("T1").getBlockGkey(), wi.getWiToPosition().getPosBin().getAbnGkey());
			}
		});
		// Unlike the transfer-point variant, this move is run through the lane's sequencer before
		// dispatch; the dispatcher is then still expected to produce exactly one request.
		runRtgSequencer(builder.getLaneName());
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		assertState(request, WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		WorkflowExecution e = execute(request.getWaGkey());
		// Only the state after the laden-at-TZ handler is checked here; the earlier per-stage
		// transitions are covered by testOutboundWorkflow.
		e.advancePast(HandleAscAtTzLaden.class);
		assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENATROW);
		e.complete();
		assertState(request, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		// Although the instruction only names the T1 block, the truck visit and the unit must end
		// up at the stack of T1 (1,1,1).
		assertOtrAndUfvPosition(builder.move(0), transferPoint);
	}

	@Test
	public void testOutboundWorkflowForDeliveryAtTp() throws Exception {
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		ICoordinate transferPoint = builder.coordinate("T1", 1, 1, 1);
		ICoordinate fromCoordinate = builder.coordinate("A1", 1, 1, 1);
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		// Here both the destination and the truck arrival are the same T1 point, and
		// writeRtgMoveEntity is part of the chain, so no sequencer run comes before dispatch in
		// this test.
		builder.createOutboundMove().to(transferPoint).from(fromCoordinate)
				.withMoveKind(WiMoveKindEnum.Delivery).withTruckArrivedAt(transferPoint).assignTo(builder.lastCrane())
				.writeRtgMoveEntity().setTruckReadyForTransfer(true);
		harness().writeModels(configModel, builder);
		session().openAndRun(() -> {
			ITruck truckOne = builder.move(0).getTruck();
			for (IRtgMove truckMove : truckOne.getTruckMoves()) {
				Long wiGkey = truckMove.getCarryWiGkey();
				WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
				// With an explicit point, the carry instruction's to-position bin must equal that
				// point's bin gkey rather than the block gkey used in the transfer-zone variant.
				Assert.assertEquals(transferPoint.getBinGkey(), wi.getWiToPosition().getPosBin().getAbnGkey());
			}
		});
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		assertState(request, WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		WorkflowExecution e = execute(request.getWaGkey());
		e.advancePast(HandleAscAtTzLaden.class);
		assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENATROW);
		e.complete();
		assertState(request, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertOtrAndUfvPosition(builder.move(0), transferPoint);
	}

	@Test
	public void testInboundWorkflow() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);
		harness().writeModel(builder);
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		assertState(request, WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		WorkflowExecution e = execute(request.getWaGkey());
		e.advancePast(HandleAscInitializeOrder.class);
		assertState(request, WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		e.advancePast(HandleAscOrderSent.class);
		assertState(request, WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		e.advancePast(HandleAscOrderAccepted.class);
		assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		// Inbound work reaches the transfer zone empty before lifting: EMPTYTOROW becomes
		// EMPTYATROW while the stage stays CARRY_READY, and only the lift moves it to
		// CARRY_UNDERWAY and LADENTOROW.
		e.advancePast(HandleAscAtTzUnladen.class);
		assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYATROW);
		e.advancePast(HandleAscContainerLifted.class);
		assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		e.complete();
		assertState(request, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
	}

	@Test
	public void testInboundWorkflowForReceivalAtTz() throws Exception {
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		ICoordinate transferPoint = builder.coordinate("T1", 1, 1, 1);
		ICoordinate toCoordinate = builder.coordinate("A1", 1, 1, 1);
		IBlock transferZoneBlock = builder.findBlockByName("T1");
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		// Only the yard destination is set; the truck is in the T1 block, so the check below
		// expects the from-position bin to be the T1 block gkey.
		builder.createInboundMove().to(toCoordinate)
				.withMoveKind(WiMoveKindEnum.Receival).withTruckInTz(transferZoneBlock).assignTo(builder.lastCrane())
				.setTruckReadyForTransfer(true);
		harness().writeModels(configModel, builder);
		session().openAndRun(() -> {
			ITruck truckOne = builder.move(0).getTruck();
			for (IRtgMove truckMove : truckOne.getTruckMoves()) {
				Long wiGkey = truckMove.getCarryWiGkey();
				WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
				Assert.assertEquals(builder.findBlockByName("T1").getBlockGkey(), wi.getWiFromPosition().getPosBin().getAbnGkey());
			}
		});
		runRtgSequencer(builder.getLaneName());
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		assertState(request, WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		WorkflowExecution e = execute(request.getWaGkey());
		e.advancePast(HandleAscContainerLifted.class);
		assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		// The positions are checked right after the lift and before complete(), so the truck visit
		// and unit must already show the T1 (1,1,1) stack at that point.
		assertOtrAndUfvPosition(builder.move(0), transferPoint);
		e.complete();
		assertState(request, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
	}

	@Test
	public void testInboundWorkflowForReceivalAtTp() throws Exception {
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// The move's from-point is T1 row 2, but the truck arrives at T1 row 1, so the tests below
		// distinguish the two.
		ICoordinate transferPoint = builder.coordinate("T1", 2, 1, 1);
		ICoordinate toCoordinate = builder.coordinate("A1", 2, 1, 1);
		ICoordinate truckArrival = builder.coordinate("T1", 1, 1, 1);
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		builder.createInboundMove().to(toCoordinate).from(transferPoint)
				.withMoveKind(WiMoveKindEnum.Receival).withTruckArrivedAt(truckArrival).assignTo(builder.lastCrane())
				.writeRtgMoveEntity().setTruckReadyForTransfer(true);
		harness().writeModels(configModel, builder);
		session().openAndRun(() -> {
			ITruck truckOne = builder.move(0).getTruck();
			for (IRtgMove truckMove : truckOne.getTruckMoves()) {
				Long wiGkey = truckMove.getCarryWiGkey();
				WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
				// Worked case: from is T1 (2,1,1) and arrival is T1 (1,1,1); the carry
				// instruction's from-position bin is expected to equal the arrival bin, not the
				// from-point bin.
				Assert.assertEquals(truckArrival.getBinGkey(), wi.getWiFromPosition().getPosBin().getAbnGkey());
			}
		});
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		assertState(request, WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		WorkflowExecution e = execute(request.getWaGkey());
		e.advancePast(HandleAscContainerLifted.class);
		assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		// Likewise, the truck and unit positions are checked against the arrival point T1 (1,1,1),
		// not the declared from-point.
		assertOtrAndUfvPosition(builder.move(0), truckArrival);
		e.complete();
		assertState(request, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
	}

	@Test
	public void testPlanToSamePosWiStruckInPutComplete() {
		// N4_TO_COMPLETE_MOVES is switched on for this test only, through the config model written
		// with the builder.
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.N4_TO_COMPLETE_MOVES, true);
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder.RtgCraneBuilder che = builder.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC)
				.withLastKnownPosition(builder.stack("A1", 1, 1));
		// dispatchMoveToCrane creates the work assignment as part of the model, so this test skips
		// runRtgDispatcher and reads the assignment gkey from the move's resources instead.
		RtgModelBuilder.RtgMoveBuilder move = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 2, 1, 1))
				.dispatchMoveToCrane(che);
		move.setContainerId("YALU0030067");
		harness().writeModels(configModel, builder);
		// The gkey exists only after writeModels has run; the null check fails the test early if
		// the model did not record an assignment.
		Long waGkey = builder.move(0).findResource(RtgModelBuilder.CHE_WA_GKEY);
		TestCase.assertNotNull(waGkey);
		session().openAndRun(() -> {
			WorkInstruction wi = WorkInstruction.hydrate(move.getLiftWiGkey());
			Assert.assertNotNull(wi);
			// The lift instruction's current position is set to its own from-position before the
			// workflow runs, so the instruction starts where it was planned from.
			wi.updateWiPosition(wi.getWiFromPosition());
		});
		WorkflowExecution workflowExecution = execute(waGkey);
		workflowExecution.complete();
		session().openAndRun(() -> {
			WorkInstruction wi = WorkInstruction.hydrate(move.getLiftWiGkey());
			Assert.assertNotNull(wi);
			// Despite that position update, completing the workflow must still leave the
			// instruction at the COMPLETE move stage.
			Assert.assertEquals("Work Instruction is not completed", WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
		});
	}

	/**
	 * Reloads the assignment in a fresh session so the raw status compared is the value stored by
	 * the handler, not an in-memory copy held by the test.
	 */
	void assertRawStatus(Long inWaGkey, String inRawStatus) {
		session().openAndRun(() -> {
			WorkAssignment wa = getEntity(WorkAssignment.class, inWaGkey);
			Assert.assertEquals(inRawStatus, wa.getWorkassignmentRawStatus());
		});
	}

	/**
	 * This overload reaches the CHE through the assignment's own CHE link instead of a separately
	 * supplied CHE gkey, and it does not check the move stage.
	 */
	void assertState(Long inWaGkey, WaStatusEnum inWaStatus, CheJobStepStateEnum inJobStep) {
		session().openAndRun(() -> {
			WorkAssignment wa = getEntity(WorkAssignment.class, inWaGkey);
			Assert.assertEquals(inWaStatus, wa.getWorkassignmentStatusEnum());
			Assert.assertEquals(inJobStep, wa.getWorkassignmentChe().getCheJobStepStateEnum());
		});
	}

	/**
	 * All three entities are loaded by the gkeys carried on the dispatch request within one
	 * session, so the three checks read state from the same point in the workflow.
	 */
	void assertState(IDispatchRequest inRequest, WaStatusEnum inWaStatus, WiMoveStageEnum inMoveStage, CheJobStepStateEnum inJobStep) {
		session().openAndRun(() -> {
			Assert.assertEquals(inWaStatus, this.<WorkAssignment>getEntity(WorkAssignment.class, inRequest.getWaGkey()).getWorkassignmentStatusEnum());
			Assert.assertEquals(inMoveStage, this.<WorkInstruction>getEntity(WorkInstruction.class, inRequest.getWiGkey()).getWiMoveStage());
			Assert.assertEquals(inJobStep, this.<Che>getEntity(Che.class, inRequest.getCheGkey()).getCheJobStepStateEnum());
		});
	}

	void assertOtrAndUfvPosition(IRtgMove inMove, ICoordinate inExpectedTpCoordinate) {
		session().openAndRun(() -> {
			// The truck-visit gkey is read from a value stored on the truck model under
			// RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY; the cast is there because getEntity takes a
			// Serializable key.
			TruckVisitDetails tvd = getEntity(TruckVisitDetails.class, (Serializable) inMove.getTruck().getValue(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
			Assert.assertNotNull(tvd);
            YardStack yardStack = RtgTestUtils.getYardStackForCoordinate(inExpectedTpCoordinate);
            // The expected position is built from the coordinate's yard stack, with an empty slot
            // string and a 20-foot basic length; requireNonNull fails at once if no yard is bound
            // to the thread.
            LocPosition expectedTpPosition = LocPosition.createYardPosition(Objects.requireNonNull(ContextHelper.getThreadYard()), yardStack, "", EquipBasicLengthEnum.BASIC20, null);
			// Only the text before the first dot is compared, so anything after it in either
			// position name is ignored; a name with no dot is compared whole.
			Assert.assertEquals(expectedTpPosition.getPosName().split("[.]")[0], tvd.getTvdtlsPosition().getPosName().split("[.]")[0]);
            UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
            Assert.assertNotNull(ufv);
            // The unit's last known position is compared against the same expected prefix, so the
            // truck visit and the unit must both report the transfer-point stack.
            Assert.assertEquals(expectedTpPosition.getPosName().split("[.]")[0], ufv.getUfvLastKnownPosition().getPosName().split("[.]")[0]);
		});
	}
}
