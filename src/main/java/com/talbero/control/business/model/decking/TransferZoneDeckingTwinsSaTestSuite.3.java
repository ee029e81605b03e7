package com.talbero.control.business.model.decking;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.YardTestUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Transfer-zone decking tests for a twinned pair of vessel-load work instructions on a straddle
 * transfer-zone block served by an ASC block.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

	private final AscTasks _ascTasks = new AscTasks();

	/**
	 * @throws com.talbero.framework.util.BizViolation if an error occurs
	 */
	public void testCreateOutboundEndStraddleTransferZoneTwinWorkInstructions() throws BizViolation {
		// Both units are purged by equipment id in the finally block, so these ids must stay
		// unique to this test.
		String equipmentId1 = "TEST0F01";
		String equipmentId2 = "TTST0F02";

		try {
			startHibernateAtYard1111();

			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0FCMP", YardTestUtils.getDefaultAscBlockFieldChanges());

			FieldChanges blockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WF", blockFieldChanges);

			// add some limited decking spots
			invalidateMoveKindsForTzRange(blTzPair._tzBlock, 21L, 26L, 1L, 4L);

			allowMoveKindsForTzRange(blTzPair._tzBlock, 23L, 23L, 1L, 2L, Arrays.asList(WiMoveKindEnum.VeslLoad));

			// Commit the block setup so the next session sees the restricted decking spots.
			endHibernate();

			startHibernateAtYard1111();

			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0F", true);
			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0F", true);

			assertNotNull(loadWi1);
			assertNotNull(loadWi2);

			loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

			UnitFacilityVisit theUfv1 = loadWi1.getWiUfv();
			Serializable ufvKey1 = theUfv1.getPrimaryKey();

			Serializable uyvKey1 = loadWi1.getWiUyv().getPrimaryKey();

			UnitFacilityVisit theUfv2 = loadWi2.getWiUfv();
			Serializable ufvKey2 = theUfv2.getPrimaryKey();

			// Twin up the two load plans
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

			// Commit the twinning before the transfer instructions are requested, because they are
			// planned from the twinned pair.
			endHibernate();

			startHibernateAtYard1111();

			// Get the work instruction keys
			Serializable wi1Key = loadWi1.getPrimaryKey();
			Serializable wi2Key = loadWi2.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();
			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			wiList.add(loadWi2);

			// updatedReservations collection will be the holder of zero, one, or two queueJob Reservations
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			List<WorkInstruction> tzWiList =
					_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			// An undefined transfer type request is expected to reserve no queue jobs.
			assertTrue(updatedReservations.isEmpty());

			// Check the result
			WorkInstruction tzWi1 = tzWiList.get(0);
			WorkInstruction tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// The twins get separate slots in row 23: the first twin goes to W023003 and the
			// second to W023001.
			assertEquals("W023003", tzWi1.getWiPosition().getPosBin().getAbnName());

			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertEquals("W023001", tzWi2.getWiPosition().getPosBin().getAbnName());

			endHibernate();


			startHibernateAtYard1111();

			// Cheat and create canned stack status for the TP slots

			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);

			Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
			cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);

			StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(tzWi1.getWiPosition().getPosBin());
			// Give both planned transfer slots a stack status with rack status set before the ASC
			// work is simulated.
			StackStatusUtils.updateRackStatus(stackTPAsync, true);
			stackTPAsync = YardTestUtils.findOrCreateStackStatus(tzWi2.getWiPosition().getPosBin());
			StackStatusUtils.updateRackStatus(stackTPAsync, true);

			// allow the above preparation to take hold, so the CHE is online
			endHibernate();
			startHibernateAtYard1111();


			theUfv2 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey2);
			tzWi2 = theUfv2.getNextWorkInstruction();

			findOrCreateWorkAssignment(cheAsc1, tzWi2);

			// Lifting and then landing the second twin's transfer move puts that unit in W023001.
			// The asserts below check the unit and both ends of the instruction.
			_ascTasks.processAscContainerLifted(tzWi2.getWiCheWorkAssignment(), null, null, new Date());
			_ascTasks.processAscContainerLanded(tzWi2.getWiCheWorkAssignment(), null, null);

			assertEquals("W023001", theUfv2.getUfvLastKnownPosition().getPosBin().getAbnName());
			assertEquals("W023001", tzWi2.getWiFromPosition().getPosBin().getAbnName());
			assertEquals("W023001", tzWi2.getWiToPosition().getPosBin().getAbnName());


			endHibernate();
			startHibernateAtYard1111();

			// Process the first WI
			theUfv1 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			tzWi1 = theUfv1.getNextWorkInstruction();

			wiList.clear();
			wiList.add(tzWi1);

			// updatedReservations collection will be the holder of zero, one, or two queueJob Reservations
			updatedReservations.clear();
			// An asynchronous request with REFINE for the first twin must keep its existing slot,
			// W023003.
			tzWiList =
					_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
							QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi1 = tzWiList.get(0);

			LocPosition tzPos = tzWi1.getWiToPosition();
			assertEquals("W023003", tzPos.getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			// Now process the AGV.
			Che theAgv = ControlTestUtils.initLiftAgvChe("AGV01");
			Serializable agvKey = theAgv.getPrimaryKey();
			CheUnitAssignment cheUnitAssignment;
			CheAssignment cheAssignment;
			WorkAssignment wa;

			// Allow loads across the whole transfer zone range
			allowMoveKindsForTzRange(blTzPair._tzBlock, 21L, 26L, 1L, 4L, Arrays.asList(WiMoveKindEnum.VeslLoad));

			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);
			WorkInstruction tzWi = loadWi2.getPreviousWorkInstruction();
			// The second unit's transfer move is completed into tzPos, the first twin's slot
			// W023003. That slot is now taken by the other unit.
			tzWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

			getUnitManager().recordAutomatedUnitYardMove(tzWi.getWiUfv(), tzPos.getPosSlot(), tzPos.getPosOrientation(), tzPos.getPosOperationalPosId());
			LocPosition otherRackPos = tzWi.getWiUfv().getUfvLastKnownPosition();
			assertEquals("W023003", otherRackPos.getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			cheUnitAssignment = new CheUnitAssignment(
					uyvKey1,
					loadWi1.getWiToPosition(),
					QueueServerClass.getSynchronousTransferType());

			cheAssignment = new CheAssignment(agvKey, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

			IControlDispatcher controlDispatcher = new TestControlDispatcher(false, false);

			// Because W023003 is occupied, the dispatch is expected to pick W023005 as the first
			// twin's load source.
			loadWi1 = WorkInstruction.hydrate(wi1Key);
			wa = controlDispatcher.dispatch(cheAssignment);
			assertEquals("W023005", loadWi1.getWiFromPosition().getPosBin().getAbnName());

			// Allow discharges in the upper tiers of row 23
			allowMoveKindsForTzRange(blTzPair._tzBlock, 23L, 23L, 3L, 4L, Arrays.asList(WiMoveKindEnum.VeslDisch));

			// Point the first twin's transfer instruction at the slot the other unit holds, then
			// cancel the dispatch. The next request must then find a new position.
			tzWi1 = loadWi1.getPreviousWorkInstruction();
			// Point the transfer instruction at the other rack position
			tzWi1.setFieldValue(MovesField.WI_POSITION, otherRackPos);

			controlDispatcher.cancelDispatch(wa, "Test", new Date());

			// Write the direct field change and the cancellation before the session ends.
			_hibernateApi.flush();

			endHibernate();
			startHibernateAtYard1111();

			tzWi1 = WorkInstruction.hydrate(tzWi1.getPrimaryKey());
			wiList.clear();
			wiList.add(tzWi1);
			// updatedReservations collection will be the holder of zero, one, or two queueJob Reservations
			updatedReservations.clear();
			tzWiList =
					_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
							QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			// A synchronous request with REFINE must return a transfer-zone position that is not
			// an asynchronous transfer point.
			tzWi1 = tzWiList.get(0);
			tzPos = tzWi1.getWiToPosition();
			assertTrue(tzPos.isTransferZone());
			assertFalse(tzPos.isAsynchronousTp());

			endHibernate();

		} finally {
			// Cleanup runs in its own session, so units from a failed run do not remain for later
			// runs.
			startHibernateAtYard1111();

			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}
}
