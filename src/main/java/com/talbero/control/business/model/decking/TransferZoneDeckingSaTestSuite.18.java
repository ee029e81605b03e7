package com.talbero.control.business.model.decking;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Test suite for transfer-zone decking between ASC blocks and their paired wheeled TZ blocks,
 * driven through ASC and AGV task events.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {
	private final AscTasks _ascTasks = new AscTasks();
	private final AgvTasks _agvTasks = new AgvTasks();

	/**
	 * Six containers are run in sequence against the same three block/TZ pairs. Each container
	 * ends by asserting which TZ, or which block, the planned transfer or carry instruction uses.
	 */
	public void testTzDeckingForContainerWithMoveHistory() throws Exception {

		String equipmentId1 = "TEST0I01";
		String equipmentId2 = "TEST0I02";
		String equipmentId3 = "TEST0I03";
		String equipmentId4 = "TEST0I04";
		String equipmentId5 = "TEST0I05";
		String equipmentId6 = "TEST0I06";
		try {
			startHibernateAtYard1111();

			//Create ASC blocks, each associated with a TZ block
			DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// Old associations are purged first so each ASC block has exactly one TZ association,
			// ROWHIGH. An association left over from an earlier run could change which TZ the
			// assertions below find.
			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
			blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0KCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WK", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			YardTestUtils.purgeAllTZAssociations(blTzPair2._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair2._ascBlock, blTzPair2._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			DeckingTestUtils.BlockTZPair blTzPair3 = new DeckingTestUtils.BlockTZPair();
			blTzPair3._ascBlock = YardTestUtils.findOrCreateStackBlock("0LCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair3._tzBlock = YardTestUtils.findOrCreateStackBlock("WL", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			YardTestUtils.purgeAllTZAssociations(blTzPair3._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair3._ascBlock, blTzPair3._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			// Each endHibernate/startHibernateAtYard1111 pair ends one unit of work and opens the
			// next, so later steps see what earlier ones stored. Entities are captured by primary
			// key before the break and fetched again by key afterwards.
			endHibernate();
			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WI");
			ControlTestUtils.initializeStackStatusForBlock("WK");
			ControlTestUtils.initializeStackStatusForBlock("WL");

			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
			setWSMoveKindAllowedForTZ(blTzPair3._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();

			// The move kinds allowed for TZ WI are changed again before later containers. Every TZ
			// assertion depends on the set in force at that moment, so keep these calls in step
			// with the scenario they precede.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair2._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair3._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch});

			endHibernate();
			startHibernateAtYard1111();

			WorkInstruction wiAsc1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0411.1", equipmentId1, null, "0I", "WI");
			Serializable wiAsc1Key = wiAsc1.getPrimaryKey();
			UnitFacilityVisit ufv = wiAsc1.getWiUfv();
			Serializable ufvKey = ufv.getPrimaryKey();
			wiAsc1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wiAsc1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

			endHibernate();
			startHibernateAtYard1111();
			ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvKey);
			//Create WI for AGV to transport from AGV TZ WI to AGV TZ WK
			WorkInstruction wiAgv1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0041.1", "0411.1", equipmentId1, ufv, "WI", "WK");
			Serializable wiAgv1Key = wiAgv1.getPrimaryKey();
			wiAgv1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wiAgv1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			// Move numbers order the unit's instructions: ASC 0I to TZ WI first, then AGV WI to WK
			// as 2, then ASC WK to 0K as 3. getNextWorkInstruction below relies on this order.
			wiAgv1.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);

			endHibernate();
			startHibernateAtYard1111();
			ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvKey);
			//Create WI to move from TZ WK to ASC block 0K
			WorkInstruction wiAsc2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0041.1", "0011.1", equipmentId1, ufv, "WK", "0K");
			wiAsc2.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wiAsc2.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			wiAsc2.setFieldValue(MovesField.WI_MOVE_NUMBER, 3.0);
			Serializable wiAsc2Key = wiAsc2.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair1._ascBlock, blTzPair1._tzBlock, null);
			cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);
			// This landside ASC gets no TZ block. The fourth container's move within 0I is
			// assigned to it.
			Che cheAscLS = findOrCreateAscAssignZones("AGV_BLOCK_LS", chePool, pow, blTzPair1._ascBlock, null, null);
			cheAscLS.setCheStatusEnum(CheStatusEnum.WORKING);
			Che cheAsc2 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair2._ascBlock, blTzPair2._tzBlock, null);
			cheAsc2.setCheStatusEnum(CheStatusEnum.WORKING);
			Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV_EFG_1");
			assertNotNull(cheAgv1);
			// The AGV is set to IDLE so it can take the work assignments and carry instructions
			// below.
			cheAgv1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			Serializable agv1Key = cheAgv1.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			//Dispatch first move for ASC to get the container to the AGV TZ
			wiAsc1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiAsc1Key);
			WorkAssignment waAsc1 = findOrCreateWorkAssignment(cheAsc1, wiAsc1);
			assertNotNull(waAsc1);
			Serializable waAsc1Key = waAsc1.getPrimaryKey();

			wiAgv1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiAgv1Key);
			WorkAssignment waAgvUnladen = findOrCreateWorkAssignment(cheAgv1, wiAgv1);
			assertNotNull(waAgvUnladen);
			Serializable waAgvKey = waAgvUnladen.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();
			waAsc1 = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAsc1Key);
			waAgvUnladen = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAgvKey);
			// Handover events are replayed in the order they happen at the TZ: ASC lift, AGV
			// travel, AGV arrival, ASC landing, order completion, then AGV loaded.
			// dispatchItvIfLaden needs the AGV to be loaded first.
			_ascTasks.processAscContainerLifted(waAsc1, null, null, new Date());
			_agvTasks.processAhtTravelToAscToLoad(waAgvUnladen, new Date()); 	//waiting at ASC zone
			endHibernate();

			startHibernateAtYard1111();
			waAgvUnladen = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAgvKey);
			waAsc1 = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAsc1Key);
			_agvTasks.processAhtAtAscToLoad(waAgvUnladen, null, new Date());
			_ascTasks.processAscContainerLanded(waAsc1, null, new Date());
			_ascTasks.processAscOrderCompleted(waAsc1, new Date());
			_agvTasks.processAhtLoadedAtAsc(waAgvUnladen, new Date());

			//Now dispatch second move for AGV to get the goods to AGV TZ WK
			WorkAssignment waAgvLaden = new TestControlDispatcher().dispatchItvIfLaden(waAgvUnladen, true);
			waAgvKey = waAgvLaden.getPrimaryKey();

			endHibernate();
			//Assign the move from TZ WK to 0K to the second ASC
			startHibernateAtYard1111();
			wiAsc2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiAsc2Key);
			WorkAssignment waAsc2 = findOrCreateWorkAssignment(cheAsc2, wiAsc2);
			assertNotNull(waAsc2);
			Serializable waAsc2Key = waAsc2.getPrimaryKey();

			endHibernate();
			// Load the equipment and drop at Asc position
			startHibernateAtYard1111();
			waAgvLaden = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAgvKey);
			_agvTasks.processAhtTravelToAscToUnload(waAgvLaden, new Date());
			_agvTasks.processAhtExitedOrigin(waAgvLaden, new Date());
			endHibernate();

			startHibernateAtYard1111();
			//Drop assignment when the AGV is at the ASC position
			waAgvUnladen = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAgvKey);
			waAsc2 = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAsc2Key);
			_agvTasks.processAhtAtAscToUnload(waAgvUnladen, null, new Date());
			_ascTasks.processAscContainerLifted(waAsc2, null, null, new Date());
			_agvTasks.processAhtUnloadedAtAsc(waAgvUnladen, new Date(), null, equipmentId1, null);
			endHibernate();

			startHibernateAtYard1111();
			// waAsc2 was fetched in the previous unit of work. Refresh re-reads it so the landing
			// sees the state written by the lift and the unload.
			_hibernateApi.refresh(waAsc2);
			_ascTasks.processAscContainerLanded(waAsc2, null, null);
			_ascTasks.processAscOrderCompleted(waAsc2, new Date());

			endHibernate();
			startHibernateAtYard1111();
			ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvKey);
			// Expected bin names join the block name and the slot digits before the dot. For
			// example, block 0K with slot 0011.1 gives 0K0011.
			assertEquals("0K0011", ufv.getUfvLastKnownPosition().getPosBin().getAbnName());

			//No further WI is planned for the unit
			assertNull(ufv.getNextWorkInstruction());
			endHibernate();
			startHibernateAtYard1111();

			//Plan a move from 0K to 0L; its transfer WI is expected to go through TZ WK
			ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvKey);
			// The unit now sits in 0K, so the transfer instruction for this 0K to 0L move is
			// expected to go into WK, the TZ paired with 0K, not WL.
			WorkInstruction wiToDeck = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0011.1", equipmentId1, ufv, "0K", "0L");
			wiToDeck.setFieldValue(MovesField.WI_MOVE_NUMBER, 4.0);
			Serializable wiToDeckKey = wiToDeck.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			wiToDeck = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiToDeckKey);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(wiToDeck);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			cheAgv1 = (Che) _hibernateApi.load(Che.class, agv1Key);
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
					null,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getAsynchronousTransferTypeRequest(false),
					null, false,
					null,
					cheAgv1,
					QueueJob.JobUrgency.UNDEFINED
			);
			ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvKey);
			// The transfer instruction becomes the unit's next instruction, and its destination is
			// the WK slot used earlier, WK0411.
			assertEquals("WK0411", ufv.getNextWorkInstruction().getWiToPosition().getPosBin().getAbnName());
			endHibernate();

			startHibernateAtYard1111();
			//Second container: a shift within 0I followed by a vessel load
			WorkInstruction wiShift = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0013.1", equipmentId2, null, "0I", "0I");
			Serializable wiShiftKey = wiShift.getPrimaryKey();
			UnitFacilityVisit ufv2 = wiShift.getWiUfv();
			Serializable uyv2Key = wiShift.getWiUyv().getPrimaryKey();
			LocPosition shiftPos = wiShift.getWiToPosition();

			WorkInstruction wiLoad = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.04.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0I", Boolean.valueOf(false));
			Serializable wiLoadKey = wiLoad.getPrimaryKey();

			// TZ WI now allows only vessel loads. The load's carry instruction is expected to
			// start there.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});

			wiShift.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
			wiLoad.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);
			endHibernate();

			startHibernateAtYard1111();
			wiShift = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiShiftKey);
			// The shift is completed and the unit's position recorded, so the unit is at 0013.1 in
			// 0I, the origin of the load, before the carry instruction is requested.
			wiShift.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			//Record position for the unit
			getUnitManager().recordAutomatedUnitYardMove(wiShift.getWiUfv(),
					shiftPos.getPosSlot(),
					shiftPos.getPosOrientation(),
					shiftPos.getPosOperationalPosId());
			endHibernate();

			startHibernateAtYard1111();
			//The carry WI for the load is expected to start at TZ WI
			wiLoad = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiLoadKey);
			// A synchronous transfer type is used here, where the earlier transfer request was
			// asynchronous.
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(
					uyv2Key,
					wiLoad.getWiToPosition(),
					QueueServerClass.getSynchronousTransferTypeRequest(false));
			WorkInstruction carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv1);
			assertEquals("WI0411", carryWi.getWiFromPosition().getPosBin().getAbnName());
			endHibernate();

			startHibernateAtYard1111();
			//Third container: a yard move already underway, followed by a vessel load
			WorkInstruction wiInterBlockBeforeLoad = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0014.1", equipmentId3, null, "0I", "0K");
			wiInterBlockBeforeLoad.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
			// CARRY_UNDERWAY marks this yard move as already in progress when its transfer
			// instruction is requested.
			wiInterBlockBeforeLoad.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
			Serializable wiInterBlockBeforeLoadKey = wiInterBlockBeforeLoad.getPrimaryKey();
			UnitFacilityVisit ufv3 = wiInterBlockBeforeLoad.getWiUfv();
			Serializable uyv3Key = wiInterBlockBeforeLoad.getWiUyv().getPrimaryKey();

			WorkInstruction wiLoadAfterYardMove = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0014.1", equipmentId1, ufv3, "0K", Boolean.valueOf(false));
			wiLoadAfterYardMove.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);
			Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_EFG_2");
			assertNotNull(cheAgv2);
			cheAgv2.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			Serializable agv2Key = cheAgv2.getPrimaryKey();
			// YardMove is allowed in TZ WI again, so the transfer instruction for this yard move
			// can end there.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove});
			endHibernate();

			startHibernateAtYard1111();
			//The transfer WI for the yard move is expected to end at TZ WI
			wiInterBlockBeforeLoad = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiInterBlockBeforeLoadKey);
			wiList.clear();
			wiList.add(wiInterBlockBeforeLoad);
			updatedReservations.clear();
			// This request has no CHE and an undefined transfer type. The assertion checks that
			// the TZ is still chosen as WI0411.
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
					null,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false,
					null,
					null,
					QueueJob.JobUrgency.UNDEFINED
			);
			assertEquals("WI0411", tzWiList.get(0).getWiToPosition().getPosBin().getAbnName());
			WorkInstruction tzWi = tzWiList.get(0);
			Serializable tzWiKey = tzWi.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			//Complete the transfer WI into the TZ
			wiInterBlockBeforeLoad = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiInterBlockBeforeLoadKey);
			tzWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, tzWiKey);
			LocPosition tzPos = tzWi.getWiToPosition();
			tzWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			//Record position for the unit
			getUnitManager().recordAutomatedUnitYardMove(tzWi.getWiUfv(),
					tzPos.getPosSlot(),
					tzPos.getPosOrientation(),
					tzPos.getPosOperationalPosId());

			cheAgv2 = (Che) _hibernateApi.load(Che.class, agv2Key);
			// Linking the yard move to AGV_EFG_2 ties it to the AGV whose carry instruction is
			// checked below.
			wiInterBlockBeforeLoad.setItvFromItvId(cheAgv2.getCheId());
			endHibernate();

			startHibernateAtYard1111();
			assertTrue(tzWi.getWiUfv().getUfvLastKnownPosition().isTransferZone());
			assertTrue(wiLoadAfterYardMove.equals(wiInterBlockBeforeLoad.getNextWorkInstruction()));
			// Refresh picks up the ITV set on this instruction in the previous unit of work before
			// the assignment is built.
			HibernateApi.getInstance().refresh(wiInterBlockBeforeLoad);

			//The carry WI for the second AGV is expected to end in a TZ
			CheUnitAssignment cheUnitAssignment3 = new CheUnitAssignment(
					uyv3Key,
					wiInterBlockBeforeLoad.getWiToPosition());
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment3, cheAgv2);
			assertTrue(carryWi.getWiToPosition().isTransferZone());

			endHibernate();

			startHibernateAtYard1111();
			//Fourth container: a move within 0I done by the landside ASC
			WorkInstruction wiIntra = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0012.1", equipmentId4, null, "0I", "0I");
			Serializable wiIntraKey = wiIntra.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			wiIntra = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiIntraKey);
			Serializable ufvIntraKey = wiIntra.getWiUfv().getPrimaryKey();
			// With no TZ on the landside ASC, the move stays inside 0I, and the unit ends with no
			// further instruction.
			WorkAssignment waAscIntra = findOrCreateWorkAssignment(cheAscLS, wiIntra);
			assertNotNull(waAscIntra);
			Serializable waAscIntraKey = waAscIntra.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			waAscIntra = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAscIntraKey);
			_ascTasks.processAscContainerLifted(waAscIntra, null, null, new Date());
			endHibernate();

			startHibernateAtYard1111();
			waAscIntra = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAscIntraKey);
			_ascTasks.processAscContainerLanded(waAscIntra, null, null);
			_ascTasks.processAscOrderCompleted(waAscIntra, null);

			endHibernate();
			startHibernateAtYard1111();
			UnitFacilityVisit ufvIntra = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvIntraKey);
			assertEquals("0I0012", ufvIntra.getUfvLastKnownPosition().getPosBin().getAbnName());
			assertNull(ufvIntra.getNextWorkInstruction());

			endHibernate();
			startHibernateAtYard1111();
			ufvIntra = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvIntraKey);
			// Move number 2 makes this the unit's next move after the intra-block move. Because
			// the unit is in 0I, its transfer is expected to end at TZ WI.
			WorkInstruction wiNext = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0012.1", "0011.1", equipmentId4, ufvIntra, "0I", "0K");
			wiNext.updateWiMoveNumber(2.0);
			Serializable wiNextKey = wiNext.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			//The transfer WI for the next move is expected to end at TZ WI
			wiNext = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiNextKey);
			wiList.clear();
			wiList.add(wiNext);
			updatedReservations.clear();
			cheAgv1 = (Che) _hibernateApi.load(Che.class, agv1Key);
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
					null,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getAsynchronousTransferTypeRequest(false),
					null, false,
					null,
					cheAgv1,
					QueueJob.JobUrgency.UNDEFINED
			);
			assertEquals("WI0411", tzWiList.get(0).getWiToPosition().getPosBin().getAbnName());

			endHibernate();
			//Fifth container: discharged to TZ WI, then moved to 0I and on to 0K
			startHibernateAtYard1111();
			// The fifth container starts as a discharge straight into TZ WI. It is then given a WI
			// to 0I move (2) and a 0I to 0K move (3).
			WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0412.1", equipmentId5, null, "WI", Boolean.valueOf(false));
			dischWi5.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
			Serializable dischWi5Key = dischWi5.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			dischWi5 = WorkInstruction.hydrate(dischWi5Key);
			WorkInstruction transferWi5 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0412.1", "0012.1", equipmentId5, dischWi5.getWiUfv(), "WI", "0I");
			transferWi5.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);
			endHibernate();

			startHibernateAtYard1111();
			dischWi5 = WorkInstruction.hydrate(dischWi5Key);
			WorkInstruction yardWi5 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0012.1", "0012.1", equipmentId5, dischWi5.getWiUfv(), "0I", "0K");
			yardWi5.setFieldValue(MovesField.WI_MOVE_NUMBER, 3.0);
			Serializable yardWi5Key = yardWi5.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			dischWi5 = WorkInstruction.hydrate(dischWi5Key);
			WorkAssignment wa = findOrCreateWorkAssignment(cheAgv2, dischWi5);
			new TestControlDispatcher().dispatch(wa.getPrimaryKey());
			endHibernate();

			startHibernateAtYard1111();
			dischWi5 = WorkInstruction.hydrate(dischWi5Key);
			LocPosition wiPos = dischWi5.getWiToPosition();
			// The discharge is completed and the position recorded by hand, so the unit is in TZ
			// WI before its later moves are dispatched.
			dischWi5.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			//Record position for the unit
			getUnitManager().recordAutomatedUnitYardMove(dischWi5.getWiUfv(),
					wiPos.getPosSlot(),
					wiPos.getPosOrientation(),
					wiPos.getPosOperationalPosId());

			//allow load, discharge and yard moves in both zones
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair2._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});

			endHibernate();
			startHibernateAtYard1111();
			//Prepare another idle AGV
			Che cheAgv5 = ControlTestUtils.initLiftAgvChe("AGV_EFG_5");
			assertNotNull(cheAgv5);
			Serializable cheAgv5Key = cheAgv5.getPrimaryKey();
			cheAgv5.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			endHibernate();

			startHibernateAtYard1111();
			cheAgv5 = Che.hydrate(cheAgv5Key);
			yardWi5 = WorkInstruction.hydrate(yardWi5Key);
			// The 0I to 0K move is pre-dispatched to AGV_EFG_5 as ITV_RECEIVE before that AGV's
			// carry instruction is requested.
			ControlTestUtils.getControlDispatcher().preDispatchUnitMove(
					yardWi5,
					cheAgv5.getCheGkey(),
					WaMovePurposeEnum.ITV_RECEIVE,
					null,
					QueueServerClass.getUndefinedTransferTypeRequest(),
					null,
					QueueServerClass.getUndefinedTransferTypeRequest(), new Date());
			endHibernate();

			startHibernateAtYard1111();
			yardWi5 = WorkInstruction.hydrate(yardWi5Key);
			cheAgv5 = Che.hydrate(cheAgv5Key);
			CheUnitAssignment cheUnitAssignment5 = new CheUnitAssignment(
					yardWi5.getWiUyv().getUyvGkey(),
					yardWi5.getWiToPosition());
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment5, cheAgv5);
			// The carry instruction is expected to start in TZ WI at WI0411.
			assertEquals("WI0411", carryWi.getWiFromPosition().getPosBin().getAbnName());
			endHibernate();

			//6th container: a UTR brings it from TZ WI to 0K, then a move from 0K to 0I is planned
			startHibernateAtYard1111();
			WorkInstruction wiUtr = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0411.1", "0011.1", equipmentId6, null, "WI", "0K");
			Serializable wiUtrKey = wiUtr.getPrimaryKey();
			// ufvKey now points to the sixth container. Earlier containers are not looked up
			// through it again.
			ufvKey = wiUtr.getWiUfv().getPrimaryKey();
			Serializable uyvKey = wiUtr.getWiUyv().getPrimaryKey();
			wiUtr.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wiUtr.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			wiUtr.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
			LocPosition utrWiPos = wiUtr.getWiToPosition();
			endHibernate();

			startHibernateAtYard1111();
			wiUtr = WorkInstruction.hydrate(wiUtrKey);
			Che utr = ControlTestUtils.initChe("UTR1", CheKindEnum.ITV, CheLiftOperationalStatusEnum.NONE, CheOperatingModeEnum.TRUCK, CheStatusEnum.WORKING, "UtrPool");
			findOrCreateWorkAssignment(utr, wiUtr);
			endHibernate();

			startHibernateAtYard1111();
			wiUtr = WorkInstruction.hydrate(wiUtrKey);
			// The UTR move is completed by setting the stage and last known position directly. The
			// unit is then in 0K at the UTR move's destination slot, as the assertion checks.
			wiUtr.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			_hibernateApi.update(wiUtr);
			ufv = UnitFacilityVisit.hydrate(ufvKey);
			ufv.updateLastKnownPositionForCargo(utrWiPos);
			assertEquals(ufv.getUfvLastKnownPosition().getPosSlot(), utrWiPos.getPosSlot());
			endHibernate();

			startHibernateAtYard1111();
			ufv = UnitFacilityVisit.hydrate(ufvKey);
			// This second move, 0K to 0I, is the one whose carry instruction is checked below.
			WorkInstruction wi6Shift = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0011.1", equipmentId6, ufv, "0K", "0I");
			Serializable wi6ShiftKey = wi6Shift.getPrimaryKey();
			wi6Shift.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wi6Shift.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			wi6Shift.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);
			endHibernate();

			startHibernateAtYard1111();
			wi6Shift = WorkInstruction.hydrate(wi6ShiftKey);
			cheUnitAssignment = new CheUnitAssignment(
					uyvKey,
					wi6Shift.getWiToPosition(),
					QueueServerClass.getSynchronousTransferTypeRequest(false));
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv1);
			// findAncestorBinAtLevel(2) is compared with block objects, so it yields the block.
			// The carry is expected to start in WK, the TZ paired with 0K where the unit sits, and
			// to end in ASC block 0I.
			assertTrue(blTzPair2._tzBlock.equals(carryWi.getWiFromPosition().getPosBin().findAncestorBinAtLevel(Long.valueOf(2L))));
			assertTrue(blTzPair1._ascBlock.equals(carryWi.getWiToPosition().getPosBin().findAncestorBinAtLevel(Long.valueOf(2L))));
			endHibernate();
		} finally {
			// Cleanup opens its own unit of work and purges all six units by equipment id whether
			// or not the scenario passed. This way a rerun does not start with these units already
			// present.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
			endHibernate();
		}
	}
}
