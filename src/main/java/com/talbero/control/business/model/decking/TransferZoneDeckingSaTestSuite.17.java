package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Decking scenarios for ASC blocks served by lift AGVs, each with a row-high wheeled transfer zone
 * and a column-low side zone. Each stage commits its setup with endHibernate() and then starts a
 * fresh session before the code under test runs.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

	/**
	 * These handlers drive the ASC and AGV state changes (lifted, landed, travel, loaded), so the
	 * decker is re-run at realistic points of the workflow.
	 */
	private final AscTasks _ascTasks = new AscTasks();
	private final AgvTasks _agvTasks = new AgvTasks();

    @SuppressWarnings("unchecked")
    public void testCreateRefinedTransferZoneWorkInstructions() throws Exception {
		// Units created under these ids are purged in the finally block, even when an assertion
		// fails.
		String equipmentId1 = "TEST0G01";
		String equipmentId2 = "TEST0G02";
		String equipmentId3 = "TEST0G03";
		String equipmentId4 = "TEST0G04";
		String equipmentId5 = "TEST0G05";


		// WG and SG serve 0GCMP, and WH and SH serve 0HCMP. The yard move starts at 0G and ends at
		// 0H, so the early legs deck into WG or SG and the later legs into WH or SH.
		try { // test blocks with only Lift AGVs and cross checks for Sgncaps
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();

			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0GCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WG", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// Old associations are dropped first so that only the ROWHIGH zone and the COLLOW side
			// zone created below can be chosen for the block.
			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			findOrCreateAdditionalTZ(blTzPair1._ascBlock, "SG", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);

			DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();

			blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0HCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WH", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			YardTestUtils.purgeAllTZAssociations(blTzPair2._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair2._ascBlock, blTzPair2._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			findOrCreateAdditionalTZ(blTzPair2._ascBlock, "SH", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);

			// The new blocks and associations must be committed before stack statuses and move
			// kinds are set on them in the next session.
			endHibernate();
			startHibernateAtYard1111();

			StackBlock additionalTZ1 = YardTestUtils.findOrCreateStackBlock("SG", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            ControlTestUtils.initializeStackStatusForBlock("WG");
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			setWSMoveKindAllowedForTZ(additionalTZ1, true);

			StackBlock additionalTZ2 = YardTestUtils.findOrCreateStackBlock("SH", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			ControlTestUtils.initializeStackStatusForBlock("WH");
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
			setWSMoveKindAllowedForTZ(additionalTZ2, true);

			endHibernate();
			startHibernateAtYard1111();

			// Only yard moves are allowed in the transfer zones at this point. Load and discharge
			// are enabled on WG later, for the twin-load part.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove});
			YardTestUtils.createOrUpdateMoveKindsAllowed(additionalTZ1, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair2._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove});
			YardTestUtils.createOrUpdateMoveKindsAllowed(additionalTZ2, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove});

			setTPRackStatusesForWholeEndTZRow("WG", "04");
			setTPRackStatusesForWholeEndTZRow("WH", "04");


			// Statuses are purged before the blocked range is written, so the only blocked rows
			// are minRow through minRow + 4.
			YardTestUtils.purgeStackStatusForRange(additionalTZ1, additionalTZ1.getMinRow(), additionalTZ1.getMaxRow(), additionalTZ1.getMinColumn(), additionalTZ1.getMaxColumn());
			YardTestUtils.findOrCreateStackStatusForRange(additionalTZ1, additionalTZ1.getMinRow(), additionalTZ1.getMinRow() + 4L, additionalTZ1.getMinColumn(), additionalTZ1.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			YardTestUtils.purgeStackStatusForRange(additionalTZ2, additionalTZ2.getMinRow(), additionalTZ2.getMaxRow(), additionalTZ2.getMinColumn(), additionalTZ2.getMaxColumn());
			YardTestUtils.findOrCreateStackStatusForRange(additionalTZ2, additionalTZ2.getMinRow(), additionalTZ2.getMinRow() + 4L, additionalTZ2.getMinColumn(), additionalTZ2.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			endHibernate();
			startHibernateAtYard1111();
			// The move is marked imminent and definite, as the decking requests below are made for
			// it.
			WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0011.1", equipmentId1, null, "0G", "0H");
			assertNotNull(yardWi1);
			yardWi1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			yardWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			// Keys are kept because entities are reloaded by key in each new session.
			Serializable ufvKey1 = yardWi1.getWiUfv().getPrimaryKey();
			Serializable uyvKey1 = yardWi1.getWiUyv().getPrimaryKey();
			LocPosition toPos = yardWi1.getWiToPosition();

			Che cheAgv = ControlTestUtils.initLiftAgvChe("AGV_BLOCKS_CD");
			Serializable cheAgvKey = cheAgv.getPrimaryKey();

			//Assert WI findOrCreate function
			endHibernate();
			startHibernateAtYard1111();
			// This assignment is reused for every later request. After each call its destination
			// is set to the latest carry destination, so the next request starts from where the
			// container was last planned.
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyvKey1, toPos);
			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			WorkInstruction carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			// The decked chain is: the ASC leg lands at WG0431, and the WI after it is the carry
			// WI that picks up from the same slot.
			assertEquals("WG0431", carryWi.getWiFromPosition().getPosBin().getAbnName());
			UnitFacilityVisit ufv = carryWi.getWiUfv();
			WorkInstruction nextWi = ufv.getNextWorkInstruction();
			assertNotNull(nextWi);
			assertEquals("WG0431", nextWi.getWiToPosition().getPosBin().getAbnName());
			nextWi = nextWi.getNextWorkInstruction();
			assertEquals(carryWi, nextWi);
			// Clear out blocked status
			YardTestUtils.purgeStackStatusForRange(additionalTZ1, additionalTZ1.getMinRow(), additionalTZ1.getMaxRow(), additionalTZ1.getMinColumn(), additionalTZ1.getMaxColumn());

			endHibernate();

			startHibernateAtYard1111();
			UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			wiList.add(theUfv.getNextWorkInstruction()); //This is a 'real' Yard WI, not our cached one.
			List<WorkInstruction> tzWiList =
					_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
							null,
							updatedReservations,
							theUfv.getUfvLastKnownPosition().getPosBin().getAbnGkey(),
							QueueServerClass.getUndefinedTransferTypeRequest(),
							null,
							false,
							TransferZoneRedeckingPreference.REFINE,
							null, QueueJob.JobUrgency.UNDEFINED);
			// The first returned WI is the transfer leg, and its successor is the carry leg that
			// gets checked.
			carryWi = tzWiList.get(0).getNextWorkInstruction();
			performAssertionForCheUnitAssignmentDecking(carryWi, true, "WG0431");

			// Block the first rows of SG and check the next decking happens in the next WG tier
			YardTestUtils.findOrCreateStackStatusForRange(additionalTZ1, additionalTZ1.getMinRow(), additionalTZ1.getMinRow() + 4L, additionalTZ1.getMinColumn(), additionalTZ1.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			endHibernate();
			startHibernateAtYard1111();

			// The AGV is placed at WG0435, with SG blocked again, so the decker picks the slot at
			// the AGV instead of WG0431.
			LocPosition agvPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WG0435.1", null, ufv.getBasicLength(), true);
			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			cheAgv.setCheLastKnownLocPos(agvPos);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			performAssertionForCheUnitAssignmentDecking(carryWi, true, "WG0435");

			//Block TZ 1 and check the next decking happens in WG next tier even when the TZ1 is blocked
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair1._tzBlock, blTzPair1._tzBlock.getMinRow(), blTzPair1._tzBlock.getMaxRow(), blTzPair1._tzBlock.getMaxColumn(), blTzPair1._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			endHibernate();
			startHibernateAtYard1111();

			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			// The max column of WG is blocked across all rows here.
			performAssertionForCheUnitAssignmentDecking(carryWi, true, "WG0431");

			// Try COLLOW and later, move Ups should be going to ROWHIGH, in same tier
			theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			// With COLLOW preferred and SG cleared, the carry leg moves to the side zone at
			// SG0019.
			theUfv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.COLLOW);
			// Clear out blocked status
			YardTestUtils.purgeStackStatusForRange(additionalTZ1, additionalTZ1.getMinRow(), additionalTZ1.getMaxRow(), additionalTZ1.getMinColumn(), additionalTZ1.getMaxColumn());

			endHibernate();
			startHibernateAtYard1111();

			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			// The AHT is positioned at SG before its work assignment is created, so the assignment
			// starts from the side zone.
			AgvTestUtils.positionAhtAtTz(cheAgv, "SG");
			WorkAssignment waAGV = findOrCreateWorkAssignment(cheAgv, carryWi);
			Serializable waAgvKey = waAGV.getPrimaryKey();
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			performAssertionForCheUnitAssignmentDecking(carryWi, true, "SG0019");
			endHibernate();
			startHibernateAtYard1111();

			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow;
			pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			// The ASC covers its block and both of its transfer zones. It is set to WORKING so
			// that it takes the ASC WI.
			Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow,
					blTzPair1._ascBlock, blTzPair1._tzBlock,
					additionalTZ1);
			cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);

			endHibernate();
			startHibernateAtYard1111();

			theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			WorkInstruction ascWi = theUfv.getNextWorkInstruction();
			Serializable ascWiKey = ascWi.getPrimaryKey();
			findOrCreateWorkAssignment(cheAsc1, ascWi);

			waAGV = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, waAgvKey);
			// The AGV is travelling and the ASC has lifted the container. The next request must
			// keep SG0019.
			_agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());
			_ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());

			endHibernate();
			startHibernateAtYard1111();

			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			performAssertionForCheUnitAssignmentDecking(carryWi, true, "SG0019");

			endHibernate();
			startHibernateAtYard1111();

			ascWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, ascWiKey);
			waAGV = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, waAgvKey);

			// Once the container is landed and loaded on the AGV, the next decking is for the 0H
			// end. This is why the later assertions expect WH/SH bins and pass false where the
			// WG/SG checks pass true.
			_ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
			_agvTasks.processAhtAtAscToLoad(waAGV, null, new Date());
			_agvTasks.processAhtLoadedAtAsc(waAGV, new Date());

			theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);

			// Reset last transfer preference
			theUfv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.NONE);

			endHibernate();
			startHibernateAtYard1111();

			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			performAssertionForCheUnitAssignmentDecking(carryWi, false, "WH0431"); // tier 4
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());

			YardTestUtils.purgeStackStatusForRange(additionalTZ2, additionalTZ2.getMinRow(), additionalTZ2.getMaxRow(), additionalTZ2.getMinColumn(), additionalTZ2.getMaxColumn());
			endHibernate();

			startHibernateAtYard1111();
			// See if it still deck in same place, blocks are cleared and only distance matters if ROWHIGH and COLHIGH equally suitable
			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			performAssertionForCheUnitAssignmentDecking(carryWi, false, "WH0431"); // tier 4

			// Completed reservations are recorded on WH rows 21 to 22 and on SH. After that, the
			// decking goes to SH0019 with ROWHIGH preferred, and stays there with COLLOW.
			populateCompletedReservationRecords(blTzPair2._tzBlock, blTzPair2._tzBlock, 21L, 22L, false); // pre-dwell reservations
			populateCompletedReservationRecordsForSideTZ(additionalTZ2);

			theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			theUfv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.ROWHIGH);

			endHibernate();
			startHibernateAtYard1111();

			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			performAssertionForCheUnitAssignmentDecking(carryWi, false, "SH0019");

			theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			theUfv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.COLLOW);
			endHibernate();
			startHibernateAtYard1111();

			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			performAssertionForCheUnitAssignmentDecking(carryWi, false, "SH0019");
			// The AGV is moved to the pickup position before the X-ray scenario starts.
			cheAgv.setCheLastKnownLocPos(carryWi.getWiFromPosition());
			endHibernate();
			startHibernateAtYard1111();

			StackBlock xrayBlock = ControlTestUtils.initXrayBlock();
			ControlTestUtils.layoutYardWithXray();


			List<AbstractBin> xrayStacks = xrayBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
			// This is the Java assert keyword, which is only checked when the JVM runs with
			// assertions enabled.
			assert (!xrayStacks.isEmpty());

			// Not using something like 0011.1  because there can be other spaces for it. Although very unlikely as
			// per setup
			WorkInstruction wiXRay = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0012.1", xrayStacks.get(0).getAbnName() + ".1", equipmentId2, null, "0G", "");
			// The load starts from the same X-ray stack that the first WI ends at.
			WorkInstruction loadWiAfterXray = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "", equipmentId2, wiXRay.getWiUfv(), xrayStacks.get(0).getAbnName() + ".1", true);

			// Move numbers 1.0 and 2.0 put the X-ray move ahead of the load.
			wiXRay.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
			loadWiAfterXray.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);

			assertNotNull(wiXRay);


			wiXRay.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wiXRay.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			Serializable uyvKey2 = wiXRay.getWiUyv().getPrimaryKey();
			LocPosition toPosXray = wiXRay.getWiToPosition();

			Che cheAgvXray = ControlTestUtils.initLiftAgvChe("AGV_XRAY");

			endHibernate();
			startHibernateAtYard1111();


			CheUnitAssignment cheUnitAssignmentXray = new CheUnitAssignment(uyvKey2, toPosXray);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignmentXray, cheAgvXray);
			// The X-ray leg decks into SG0059.
			performAssertionForCheUnitAssignmentDecking(carryWi, true, "SG0059");

			endHibernate();

            // ****  TEST THAT TP BLOCK IS NOT DETECTED AS A TWINLOAD BLOCK  ***
            final String equipmentId11 = "TEST0GLOAD1";
            final String equipmentId12 = "TEST0GLOAD2";

            startHibernateAtYard1111();

            // Load WIs for the Twin Load
            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0011.2", equipmentId11, null, "0G", true);
            WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.11.82", _qcCheKey, "0012.2", equipmentId12, null, "0G", true);

            assertNotNull(loadWi1);
            assertNotNull(loadWi2);

            // Set door direction
            loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

            Serializable loadWi1Key = loadWi1.getPrimaryKey();
            Serializable loadWi2Key = loadWi2.getPrimaryKey();

            // Clear out all block status and set one TP slot to allow load/discharge
            YardTestUtils.purgeStackStatusForRange(blTzPair1._tzBlock, blTzPair1._tzBlock.getMinRow(), blTzPair1._tzBlock.getMaxRow(), blTzPair1._tzBlock.getMinColumn(), blTzPair1._tzBlock.getMaxColumn());
            setTPRackStatusesForWholeEndTZRow("WG", "04");
            YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch});
            endHibernate();
            startHibernateAtYard1111();

            loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWi1Key);
            loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWi2Key);
            LocPosition toPos1 = loadWi1.getWiToPosition();


            // Twin up the planned position
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

            // The position is cleared so that closeness to the AGV's last stop does not influence
            // the twin-load pick.
            cheAgv.setCheLastKnownLocPos(null);


            // Retrieve the second container.  Even though the TP is full, it should be detected as a decking block because it has single
            // tier columns around it.
            endHibernate();
            startHibernateAtYard1111();
            Serializable ufv2Key = loadWi2.getWiUfv().getPrimaryKey();
            Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();

            CheUnitAssignment loadCheUnitAssignment = new CheUnitAssignment(uyv1Key, toPos1);
            carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(loadCheUnitAssignment, cheAgv);
            // The twinned load is still decked through WG0431. This shows WG is treated as a
            // decking block and not as a twin-load block.
            assertEquals("WG0431", carryWi.getWiFromPosition().getPosBin().getAbnName());
            endHibernate();

            startHibernateAtYard1111();

            // Get the AGV to the ASC
            waAGV = findOrCreateWorkAssignment(cheAgv, carryWi);
            _agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());

            UnitFacilityVisit ufv2 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufv2Key);
            ascWi = ufv2.getNextWorkInstruction();

            // Let the ASC pickup the container and return to the second tractor.
            findOrCreateWorkAssignment(cheAsc1, ascWi);

            _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());

            endHibernate();
            startHibernateAtYard1111();

            _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);

            // The container should be put at the LoadLoc of the second twinned container (not on the TP block)
            ufv2 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufv2Key);
            LocPosition ufvPos = ufv2.getUfvLastKnownPosition();

            // WG0411 is asserted here.
            assertEquals("WG0411", ufvPos.getPosBin().getAbnName());

            // Now verify that the AGV will pickup second container again when requesting
            endHibernate();
            startHibernateAtYard1111();

            loadCheUnitAssignment = new CheUnitAssignment(uyv1Key, toPos1);
            carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(loadCheUnitAssignment, cheAgv);
            // A repeated request for the same unit must give the same pickup slot.
            assertEquals("WG0431", carryWi.getWiFromPosition().getPosBin().getAbnName());
            endHibernate();

            //***  END TEST FOR TP BLOCK AS TWINLOAD BLOCK  ***
            //***  TEST FOR TALL TP CONTAINERS STILL BEING PUT TBP *** //
            startHibernateAtYard1111();
            WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0011.2", equipmentId3, null, "0G", true);
            LocPosition toPos3 = loadWi3.getWiToPosition();
            Serializable loadWi3key = loadWi3.getPrimaryKey();

            endHibernate();
            startHibernateAtYard1111();

            // assign second tractor to do the first twinload container. (Tractor has not yet arrived at 0011, goes to temp. blocked space)
            findOrCreateWorkAssignment(cheAgv, loadWi3);
            // Creating the work assignment alone decks this load to WG0432.
            assertEquals("WG0432", loadWi3.getWiFromPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();

            loadWi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, loadWi3key);
            // A synchronous transfer request from the ASC keeps the already decked slot.
            loadCheUnitAssignment = new CheUnitAssignment(loadWi3.getWiUyv().getUyvGkey(), toPos3, QueueServerClass.getSynchronousTransferType());
            carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(loadCheUnitAssignment, cheAsc1);
            assertEquals("WG0432", carryWi.getWiToPosition().getPosBin().getAbnName()); // To TBP

            //Now test discharge into a twin load plan with the QC

            endHibernate();
            startHibernateAtYard1111();
            WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.09.82", "0011.2", equipmentId5, null, "0G", false);
            Serializable dischWi5key = dischWi5.getPrimaryKey();

            // The move is CARRY_READY, so the ITV can be dispatched early and the TP slot gets
            // reserved.
            dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

            Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_BLOCKS_CD2");
            Serializable cheAgvKey2 = cheAgv2.getPrimaryKey();

            endHibernate();
            startHibernateAtYard1111();

            // assign second tractor to do the first twinload container. (Tractor has not yet arrived at 0011, goes to a temp. blocked space for the first container to land)
            findOrCreateWorkAssignment(cheAgv2, dischWi5);

            endHibernate();
            startHibernateAtYard1111();

            cheAgv2 = Che.hydrate(cheAgvKey2);

            // Verify that the WI's TP is blocked and unavailable.

            dischWi5 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, dischWi5key);
            // The early ITV dispatch flag is set, and the slot is WG0433.
            assertTrue(dischWi5.getWiEcStateItvDispatch().booleanValue());
            assertEquals("WG0433", dischWi5.getWiToPosition().getPosBin().getAbnName()); // To TBP

	          // should not call decker since TP is dispatched early.

            dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi5.updateMvhsCarryCheId(cheAgv2.getCheShortName());

            // Move kinds are removed from the reserved bin. If the decker were called again it
            // could not choose this bin, so the WG0433 result below shows the slot was kept and
            // not re-decked.
            AbstractBin binToAvoidIfDeckerCalled = dischWi5.getWiToPosition().getPosBin();

            YardTestUtils.purgeMoveKindAllowed(binToAvoidIfDeckerCalled);


            endHibernate();
            startHibernateAtYard1111();

            // Decker tier puts it into an ITV as a spare once the 01.11 container is pulled out.
            dischWi5 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, dischWi5key);
            CheUnitAssignment dischCheUnitAssignment = new CheUnitAssignment(dischWi5.getWiUyv().getUyvGkey(), dischWi5.getWiToPosition(), QueueServerClass.getUndefinedTransferTypeRequest());
            _controlManager.findOrCreateWIForCheUnitAssignment(dischCheUnitAssignment, cheAsc1);
            assertEquals("WG0433", dischWi5.getWiToPosition().getPosBin().getAbnName()); // still as decking twin was not taken out.


            // Restore the move kinds allowed on the TP bin.

            YardTestUtils.createOrUpdateMoveKindsAllowed(binToAvoidIfDeckerCalled, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad});
            endHibernate();

            //***  END DECKING TP TEST  ***

            //** TEST THAT THE TP REMAINS AS A SINGLE LIFT SPACE IF ONLY ONE CONTAINER IS DECKED INTO IT **//
            //** THIS WAY IT SHOULD BE TRANSFERED ON AN ITV AND **//
            //** THE WORKFLOW SHOULD BE SPLIT */
            startHibernateAtYard1111();
            WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0011.2", equipmentId4, null, "0G", true);
            LocPosition toPos4 = loadWi3.getWiToPosition();
            Serializable loadWi4key = loadWi4.getPrimaryKey();

            endHibernate();
            startHibernateAtYard1111();


            loadWi4 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, loadWi4key);
            // An asynchronous transfer request keeps WG0433, and the synchronous request that
            // follows refines it to WG0453.
            loadCheUnitAssignment = new CheUnitAssignment(loadWi4.getWiUyv().getUyvGkey(), toPos4, QueueServerClass.getAsynchronousTransferType());
            carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(loadCheUnitAssignment, cheAsc1);

            assertEquals("WG0433", carryWi.getWiToPosition().getPosBin().getAbnName()); // To TBP

            endHibernate();
            startHibernateAtYard1111();

            loadWi4 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, loadWi4key);
            loadCheUnitAssignment = new CheUnitAssignment(loadWi4.getWiUyv().getUyvGkey(), toPos4, QueueServerClass.getSynchronousTransferType());

            carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(loadCheUnitAssignment, cheAsc1);
            assertEquals("WG0453", carryWi.getWiToPosition().getPosBin().getAbnName()); // To Refined Decked TZ (Decking for ITV Spare and moves into refining)

            endHibernate();

		}
		finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
			endHibernate();
		}

	}

}
