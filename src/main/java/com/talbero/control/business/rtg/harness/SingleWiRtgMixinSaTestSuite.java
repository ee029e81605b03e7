/*
 * Drives one work instruction through RTG crane and yard-truck events and checks the persisted
 * results. Each test builds a lane model with RtgModelBuilder and writes it through harness(). It
 * then fires event helpers from SingleWiRtgMixin in a fixed order and reloads entities by gkey
 * inside session().openAndRun to assert the move stage, the crane and truck work assignments, the
 * job step states and the last known positions. The model must be written before any event fires,
 * because the events and lookups use gkeys that exist only after the write. Outbound tests lift
 * from a stack with from(); inbound tests drop to a stack with to().
 */
package com.talbero.control.business.rtg.harness;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;

import org.junit.Assert;
import org.junit.Test;

/**
 * Each test makes its own builder and model, so no test depends on state left by another; entity
 * reads go through getEntity and the event helpers come from the mixin interface.
 */
public class SingleWiRtgMixinSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {
	@Test
	public void testCraneAcceptsMoveOutbound() {
		// The crane covers the whole lane and starts at coordinate ("A1", 5, 1, 1), away from the
		// move's stack at ("A1", 1, 1, 1), so the position checks show whether the crane's
		// reported position changed.
		RtgModelBuilder builder = newBuilderForLaneA();
		IRtgCrane crane = builder.createCrane().coveringEntireLane()
				.withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));
		IRtgMove move = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1));

		// Writing the model assigns the gkeys that the move and crane hand out later, such as
		// getLiftWiGkey and getCheGkey, so no event may fire before this call.
		harness().writeModel(builder);

		craneAcceptsMove(crane, move);

		// Assertions run inside an opened session so the entities are reloaded from storage and
		// reflect what the event persisted.
		session().openAndRun(() -> {
			// Check work instruction
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
			Che che = (Che) getEntity(Che.class, crane.getCheGkey());

			// After a crane accept, the work assignment exists but still has UNKNOWN purpose and
			// status; status only becomes COMPLETED after craneCompletesMove, as the completion
			// test shows.
			WorkAssignment wa = wi.findCheWaFromGkeyOrPkey();
			Assert.assertNotNull("wi.cheWorkAssignment", wa);
			Assert.assertEquals("wa.movePurposeEnum", WaMovePurposeEnum.UNKNOWN, wa.getWorkassignmentMovePurposeEnum());
			Assert.assertEquals("wa.statusEnum", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
			Assert.assertEquals("unexpected che", che, wa.getWorkassignmentChe());

			// LADENTOROW is the crane state the test expects after accepting, while its position
			// stays at the stack built from ("A1", 5, 1), the start position given to the builder,
			// not the move's stack.
			Assert.assertEquals("che.jobStepState", CheJobStepStateEnum.LADENTOROW, che.getCheJobStepStateEnum());
			Assert.assertEquals("che.lastKnownPosition", builder.yard().getStackGkey("A1", 5, 1),
					che.getCheLastKnownLocPos().getPosBin().getAbnGkey());
		});

		// The same move is accepted a second time with nothing asserted afterwards, so this part
		// only requires that a repeated accept does not throw.
		craneAcceptsMove(crane, move);
	}

	@Test
	public void testCraneCompletesMoveOutbound() {
		RtgModelBuilder builder = newBuilderForLaneA();
		IRtgCrane crane = builder.createCrane().coveringEntireLane()
				.withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));
		IRtgMove move = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1));

		harness().writeModel(builder);

		// The outbound completion runs the full order: crane accept, truck at row, then crane
		// completion.
		craneAcceptsMove(crane, move);
		truckConfirmsAtRow(move);
		craneCompletesMove(crane, move);

		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
			// After the lift completes on an outbound move, the work instruction is CARRY_UNDERWAY
			// rather than COMPLETE, because the truck still has to carry the container; a truck
			// work assignment must exist by now.
			Assert.assertEquals("wi.moveStage", WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
			Assert.assertNotNull("wi.itvWorkAssignment cannot be null", wi.findItvWaFromGkeyOrPkey());

			Che che = (Che) getEntity(Che.class, crane.getCheGkey());
			WorkAssignment cheWa = wi.findCheWaFromGkeyOrPkey();
			Assert.assertNotNull("wi che work assignment cannot be null", cheWa);
			Assert.assertEquals("unexpected che on work assignment", che, cheWa.getWorkassignmentChe());
			Assert.assertEquals("wi.cheWorkAssignment.status", WaStatusEnum.COMPLETED, cheWa.getWorkassignmentStatusEnum());
			Assert.assertEquals("che.jobStepState", CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());

			// The truck's CHE gkey is stored as a resource on the truck model under
			// TERMINAL_TRUCK_CHE_GKEY and is cast to Serializable so it can be passed as the
			// entity key.
			Che itv = (Che) getEntity(Che.class,
					(Serializable) move.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			Assert.assertEquals("itv.jobStepState", CheJobStepStateEnum.TOSHIPTODROPCNTR, itv.getCheJobStepStateEnum());
			UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, move.getUfvGkey());

			// The truck, the crane and the unit visit must all report the move's start stack, the
			// place the container was lifted from. For example, a move from ("A1", 1, 1, 1) gives
			// all three the bin gkey of that coordinate.
			Long stackGkey = move.getStartCoordinate().getBinGkey();
			Assert.assertEquals("itv.lastKnownPosition", stackGkey, itv.getCheLastKnownLocPos().getPosBin().getAbnGkey());
			Assert.assertEquals("che.lastKnownPosition", stackGkey, che.getCheLastKnownLocPos().getPosBin().getAbnGkey());
			Assert.assertEquals("ufv.lastKnownPosition", stackGkey, ufv.getUfvLastKnownPosition().getPosBin().getAbnGkey());
		});
	}

	@Test
	public void testTruckAcceptsMoveOutbound() {
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane()
				.withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));

		IRtgMove move = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1));

		harness().writeModel(builder);

		// Baseline before any event: the instruction is PLANNED, has no truck work assignment, and
		// the truck is IDLE.
		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
			Che itv = (Che) getEntity(Che.class,
					(Serializable) move.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			Assert.assertEquals("wi.moveStage", WiMoveStageEnum.PLANNED, wi.getWiMoveStage());
			Assert.assertNull("wi.itvWa should be null", wi.findItvWaFromGkeyOrPkey());
			// assertNotEquals against Boolean.TRUE accepts both null and FALSE, so the dispatch
			// flag may be unset before dispatch.
			Assert.assertNotEquals("wi.ecStateItvDispatch", Boolean.TRUE, wi.getWiEcStateItvDispatch());
			Assert.assertEquals("itv.jobStepState", CheJobStepStateEnum.IDLE, itv.getCheJobStepStateEnum());
		});

		// The truck accepts without any crane event first, so this test checks the truck side on
		// its own.
		truckAcceptsMove(move);

		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
			Assert.assertEquals("wi.moveStage", WiMoveStageEnum.PLANNED, wi.getWiMoveStage());
			// A truck accept must not create the crane's work assignment; the stage stays PLANNED
			// even though the dispatch flag is now true.
			Assert.assertNull("wi.cheWa should be null", wi.findCheWaFromGkeyOrPkey());
			Assert.assertTrue("wi.ecStateItvDispatch", wi.getWiEcStateItvDispatch());

			Che itv = (Che) getEntity(Che.class,
					(Serializable) move.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			WorkAssignment itvWa = wi.findItvWaFromGkeyOrPkey();
			Assert.assertEquals("wi.itv", wi.getWiItv(), itv);
			Assert.assertEquals("itvWa.che", itv, itvWa.getWorkassignmentChe());
			Assert.assertEquals("itvWa.movePurpose", WaMovePurposeEnum.UNKNOWN, itvWa.getWorkassignmentMovePurposeEnum());
			Assert.assertEquals("itvWa.status", WaStatusEnum.UNKNOWN, itvWa.getWorkassignmentStatusEnum());
			// On an outbound move, the accepting truck heads to the row to collect the container
			// (TOROWTOCOLLECTCNTR).
			Assert.assertEquals("itv.jobStepState", CheJobStepStateEnum.TOROWTOCOLLECTCNTR, itv.getCheJobStepStateEnum());
			// The truck has reported no location yet, so its last known position is still the
			// unknown position, compared by equality.
			Assert.assertEquals("itv.lastKnownPosition", LocPosition.getUnknownPosition(), itv.getCheLastKnownLocPos());
		});
	}

	@Test
	public void testTruckConfirmsAtRowOutbound() {
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane()
				.withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));

		IRtgMove move = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1));

		harness().writeModel(builder);

		// The confirm fires without a prior truckAcceptsMove, and the checks below show it still
		// yields a truck work assignment and links the truck to the instruction.
		truckConfirmsAtRow(move);

		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
			Assert.assertEquals("wi.moveStage", WiMoveStageEnum.PLANNED, wi.getWiMoveStage());
			Assert.assertNull("wi.cheWa should be null", wi.findCheWaFromGkeyOrPkey());

			Che itv = (Che) getEntity(Che.class,
					(Serializable) move.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			WorkAssignment itvWa = wi.findItvWaFromGkeyOrPkey();
			Assert.assertNotNull("itvWa cannot be null", itvWa);
			Assert.assertEquals("wi.itv", wi.getWiItv(), itv);
			Assert.assertEquals("itvWa.che", itv, itvWa.getWorkassignmentChe());
			Assert.assertEquals("itvWa.status", WaStatusEnum.UNKNOWN, itvWa.getWorkassignmentStatusEnum());
			Assert.assertEquals("itv.jobStepState", CheJobStepStateEnum.ATROWTOCOLLECTCNTR, itv.getCheJobStepStateEnum());
			// The truck's position is checked at section level, from getSectionGkey("A1", 1), not
			// at the stack level used for the crane, so the confirmed position is the coarser bin.
			Long sectionGkey = builder.yard().getSectionGkey("A1", 1);
			Assert.assertEquals("itv.lastKnownPosition", sectionGkey, itv.getCheLastKnownLocPos().getPosBin().getAbnGkey());
		});
	}

	@Test
	public void testCraneAcceptsMoveInbound() {
		RtgModelBuilder builder = newBuilderForLaneA();
		IRtgCrane crane = builder.createCrane().coveringEntireLane()
				.withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));
		// Inbound moves are vessel discharges with a destination given by to(); the same crane
		// start position is used so the crane checks match the outbound case.
		IRtgMove move = builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 1, 1, 1));

		harness().writeModel(builder);

		craneAcceptsMove(crane, move);

		// The crane accept gives the same work assignment fields, state and position on an inbound
		// move as on an outbound one.
		session().openAndRun(() -> {
			// Check work instruction
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
			Che che = (Che) getEntity(Che.class, crane.getCheGkey());

			WorkAssignment wa = wi.findCheWaFromGkeyOrPkey();
			Assert.assertNotNull("wi.cheWorkAssignment", wa);
			Assert.assertEquals("wa.movePurposeEnum", WaMovePurposeEnum.UNKNOWN, wa.getWorkassignmentMovePurposeEnum());
			Assert.assertEquals("wa.statusEnum", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
			Assert.assertEquals("unexpected che", che, wa.getWorkassignmentChe());

			Assert.assertEquals("che.jobStepState", CheJobStepStateEnum.LADENTOROW, che.getCheJobStepStateEnum());
			Assert.assertEquals("che.lastKnownPosition", builder.yard().getStackGkey("A1", 5, 1),
					che.getCheLastKnownLocPos().getPosBin().getAbnGkey());
		});
	}

	@Test
	public void testTruckAcceptsMoveInbound() {
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane()
				.withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));

		IRtgMove move = builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 1, 1, 1));

		harness().writeModel(builder);

		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
			Che itv = (Che) getEntity(Che.class,
					(Serializable) move.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			Assert.assertEquals("wi.moveStage", WiMoveStageEnum.PLANNED, wi.getWiMoveStage());
			Assert.assertNull("wi.itvWa should be null", wi.findItvWaFromGkeyOrPkey());
			Assert.assertNotEquals("wi.ecStateItvDispatch", Boolean.TRUE, wi.getWiEcStateItvDispatch());
			Assert.assertEquals("itv.jobStepState", CheJobStepStateEnum.IDLE, itv.getCheJobStepStateEnum());
		});

		// The same truck accept as in the outbound test, so the two tests can be compared state
		// for state.
		truckAcceptsMove(move);

		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
			Assert.assertEquals("wi.moveStage", WiMoveStageEnum.PLANNED, wi.getWiMoveStage());
			Assert.assertTrue("wi.ecStateItvDispatch", wi.getWiEcStateItvDispatch());

			Che itv = (Che) getEntity(Che.class,
					(Serializable) move.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			Assert.assertEquals("wi.itv", itv, wi.getWiItv());
			// Inbound differs from outbound here: the truck goes to the ship to collect
			// (TOSHIPTOCOLLECTCNTR) rather than to the row, since the container starts off the
			// vessel.
			Assert.assertEquals("itv.jobStepState", CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR, itv.getCheJobStepStateEnum());

			WorkAssignment itvWa = wi.findItvWaFromGkeyOrPkey();
			Assert.assertNotNull("itvWa cannot be null", itvWa);
			Assert.assertEquals("itvWa.che", itv, itvWa.getWorkassignmentChe());
			Assert.assertEquals("itvWa.purpose", WaMovePurposeEnum.UNKNOWN, itvWa.getWorkassignmentMovePurposeEnum());
			Assert.assertEquals("itvWa.status", WaStatusEnum.UNKNOWN, itvWa.getWorkassignmentStatusEnum());
		});
	}

	@Test
	public void testTruckReceivesContainerInbound() {
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane()
				.withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));

		IRtgMove move = builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 1, 1, 1));

		harness().writeModel(builder);

		// Only truckReceivesContainer is fired, with no accept first; the stage already moves to
		// CARRY_UNDERWAY because the truck now holds the container.
		truckReceivesContainer(move);

		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
			Assert.assertEquals("wi.moveStage", WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
			Assert.assertNull("wi.cheWa should be null", wi.findCheWaFromGkeyOrPkey());

			Che itv = (Che) getEntity(Che.class,
					(Serializable) move.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			Assert.assertEquals("wi.itv", itv, wi.getWiItv());
			// With the container on board, the truck heads to the row to drop it, and it still has
			// the unknown position because it has not reported a row.
			Assert.assertEquals("itv.jobStepState", CheJobStepStateEnum.TOROWTODROPCNTR, itv.getCheJobStepStateEnum());

			WorkAssignment itvWa = wi.findItvWaFromGkeyOrPkey();
			Assert.assertNotNull("itvWa cannot be null", itvWa);
			Assert.assertEquals("itvWa.che", itv, itvWa.getWorkassignmentChe());
			Assert.assertEquals("itvWa.purpose", WaMovePurposeEnum.UNKNOWN, itvWa.getWorkassignmentMovePurposeEnum());
			Assert.assertEquals("itvWa.status", WaStatusEnum.UNKNOWN, itvWa.getWorkassignmentStatusEnum());
			Assert.assertEquals("itv.lastKnownPosition", LocPosition.getUnknownPosition(), itv.getCheLastKnownLocPos());
		});
	}

	@Test
	public void testTruckConfirmsAtRowInbound() {
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane()
				.withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));

		IRtgMove move = builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 1, 1, 1));

		harness().writeModel(builder);

		// On an inbound move, arriving at the row comes after the carry has started, so the
		// expected stage is CARRY_UNDERWAY, whereas the outbound confirm leaves the stage PLANNED.
		truckConfirmsAtRow(move);

		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
			Assert.assertEquals("wi.moveStage", WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
			Assert.assertNull("wi.cheWa should be null", wi.findCheWaFromGkeyOrPkey());

			Che itv = (Che) getEntity(Che.class,
					(Serializable) move.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			Assert.assertEquals("wi.itv", itv, wi.getWiItv());
			// ATROWTODROPCNTR and the section-level position below mirror the outbound at-row
			// checks, but for dropping instead of collecting.
			Assert.assertEquals("itv.jobStepState", CheJobStepStateEnum.ATROWTODROPCNTR, itv.getCheJobStepStateEnum());

			WorkAssignment itvWa = wi.findItvWaFromGkeyOrPkey();
			Assert.assertNotNull("itvWa cannot be null", itvWa);
			Assert.assertEquals("itvWa.che", itv, itvWa.getWorkassignmentChe());
			Assert.assertEquals("itvWa.purpose", WaMovePurposeEnum.UNKNOWN, itvWa.getWorkassignmentMovePurposeEnum());
			Assert.assertEquals("itvWa.status", WaStatusEnum.UNKNOWN, itvWa.getWorkassignmentStatusEnum());
			Long sectionGkey = builder.yard().getSectionGkey("A1", 1);
			Assert.assertEquals("itv.lastKnownPosition", sectionGkey, itv.getCheLastKnownLocPos().getPosBin().getAbnGkey());
		});
	}

	@Test
	public void testCraneCompletesMoveInbound() {
		RtgModelBuilder builder = newBuilderForLaneA();
		IRtgCrane crane = builder.createCrane().coveringEntireLane()
				.withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));
		IRtgMove move = builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 1, 1, 1));

		harness().writeModel(builder);

		// The inbound completion runs with no crane accept step: the truck confirms at the row and
		// the crane then completes directly.
		truckConfirmsAtRow(move);
		craneCompletesMove(crane, move);

		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
			Che che = (Che) getEntity(Che.class, crane.getCheGkey());
			Che itv = (Che) getEntity(Che.class,
					(Serializable) move.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			WorkAssignment cheWa = wi.findCheWaFromGkeyOrPkey();
			WorkAssignment itvWa = wi.findItvWaFromGkeyOrPkey();

			// Once the drop is complete, the truck is unlinked from the instruction while its work
			// assignment stays and is marked COMPLETED.
			Assert.assertNull("wi.itv should be null", wi.getWiItv());
			Assert.assertNotNull("cheWa cannot be null", cheWa);
			Assert.assertNotNull("itvWa cannot be null", itvWa);
			Assert.assertEquals("itvWa.status", WaStatusEnum.COMPLETED, itvWa.getWorkassignmentStatusEnum());
			Assert.assertEquals("cheWa.status", WaStatusEnum.COMPLETED, cheWa.getWorkassignmentStatusEnum());
			// Both assignments COMPLETED plus stage COMPLETE means the whole instruction is done,
			// unlike outbound where the lift leaves the carry pending.
			Assert.assertEquals("wi.moveStage", WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
			Assert.assertEquals("itv.jobStepState", CheJobStepStateEnum.IDLE, itv.getCheJobStepStateEnum());
			Assert.assertEquals("che.jobStepState", CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());

			UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, move.getUfvGkey());

			// Inbound moves check the end coordinate; the truck, the crane and the unit must all
			// report the destination stack.
			Long stackGkey = move.getEndCoordinate().getBinGkey();
			Assert.assertEquals("itv.lastKnownPosition", stackGkey, itv.getCheLastKnownLocPos().getPosBin().getAbnGkey());
			Assert.assertEquals("che.lastKnownPosition", stackGkey, che.getCheLastKnownLocPos().getPosBin().getAbnGkey());
			Assert.assertEquals("ufv.lastKnownPosition", stackGkey, ufv.getUfvLastKnownPosition().getPosBin().getAbnGkey());
		});
	}

	@Test
	public void testCraneCompletesReceival() {
		RtgModelBuilder builder = newBuilderForLaneA();
		// This crane has no last known position, so nothing in the receival test depends on where
		// the crane starts.
		IRtgCrane crane = builder.createCrane().coveringEntireLane();
		IRtgMove move = builder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1));

		harness().writeModel(builder);

		// The crane completes without any truck events, which is enough to finish a receival.
		craneCompletesMove(crane, move);

		session().openAndRun(() -> {
			// Receival and delivery tests read the instruction through getCarryWiGkey, not
			// getLiftWiGkey, used by the vessel moves.
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getCarryWiGkey());
			Assert.assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
			UnitFacilityVisit ufv = wi.getWiUfv();
			// The unit's final bin must equal the destination stack's bin gkey.
			Assert.assertEquals(move.getEndCoordinate().getBinGkey(), ufv.getUfvLastKnownPosition().getPosBin().getAbnGkey());
		});
	}

	@Test
	public void testCraneCompletesDelivery() {
		RtgModelBuilder builder = newBuilderForLaneA();
		IRtgCrane crane = builder.createCrane().coveringEntireLane();
		IRtgMove move = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 1, 1, 1));

		harness().writeModel(builder);

		// A delivery is completed by the crane alone, like the receival above.
		craneCompletesMove(crane, move);

		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getCarryWiGkey());
			Assert.assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
			UnitFacilityVisit ufv = wi.getWiUfv();
			AbstractBin ufvBin = ufv.getUfvLastKnownPosition().getPosBin();
			// After delivery the unit must sit in the yard's bin model itself rather than in any
			// stack, since it has left the stacks.
			Assert.assertEquals(ContextHelper.getThreadYard().getYrdBinModel(), ufvBin);
		});
	}

	@Test
	public void testIntrastackMoveWithTruck() {
		RtgModelBuilder builder = newBuilderForLaneA();
		IRtgCrane crane = builder.createCrane().coveringEntireLane();
		// This intrastack move has both ends, from a stack in A1 to one in A2, and the truck
		// carries it between them.
		IRtgMove move = builder.createIntrastackMoveWithTruck()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A2", 1, 1, 1));

		harness().writeModel(builder);

		// Check the from and to positions of the intrastack move
		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getCarryWiGkey());
			Assert.assertEquals(move.getStartCoordinate().getBinGkey(), wi.getWiFromPosition().getPosBin().getAbnGkey());
			Assert.assertEquals(move.getEndCoordinate().getBinGkey(), wi.getWiToPosition().getPosBin().getAbnGkey());
		});

		// Each truck event is followed by a state check so the order of events can be traced:
		// accept gives TOROWTOCOLLECTCNTR, then confirm at row gives ATROWTOCOLLECTCNTR.
		truckAcceptsMove(move);

		session().openAndRun(() -> {
			Che che = (Che) getEntity(Che.class,
					(Serializable) move.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			Assert.assertEquals(CheJobStepStateEnum.TOROWTOCOLLECTCNTR, che.getCheJobStepStateEnum());
		});

		truckConfirmsAtRow(move);

		session().openAndRun(() -> {
			Che che = (Che) getEntity(Che.class,
					(Serializable) move.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			Assert.assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, che.getCheJobStepStateEnum());
		});

		// The crane completes the lift onto the truck; the carry to A2 is still pending.
		craneCompletesMove(crane, move);

		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getCarryWiGkey());
			Che che = (Che) getEntity(Che.class,
					(Serializable) move.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			// The instruction stays CARRY_UNDERWAY and the truck moves on to drop at the
			// destination row.
			Assert.assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
			Assert.assertEquals(CheJobStepStateEnum.TOROWTODROPCNTR, che.getCheJobStepStateEnum());
		});
	}

	@Test
	public void testTwoLanes() {
		// Two separate builders create one crane and one outbound move each, one in lane A and one
		// in lane B; no move kind is set on either move.
		RtgModelBuilder builderA = newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		builderA.createOutboundMove().from(builderA.coordinate("A1", 1, 1, 1));

		RtgModelBuilder builderB = newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();
		builderB.createOutboundMove().from(builderB.coordinate("B", 1, 1, 1));

		// Both models are written in a single call, so both lanes exist before either sequencer
		// runs.
		harness().writeModels(builderA, builderB);

		// The sequencer runs per lane by name, and each run must see exactly one move, so moves
		// from the other lane must not be counted.
		runRtgSequencer(builderA.getLaneName()).assertMoveCount(1);
		runRtgSequencer(builderB.getLaneName()).assertMoveCount(1);
	}
}
