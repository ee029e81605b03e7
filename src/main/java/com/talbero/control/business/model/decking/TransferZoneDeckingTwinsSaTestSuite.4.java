package com.talbero.control.business.model.decking;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Checks where twin moves are decked in an end transfer zone as door directions change, for loads,
 * discharges and discharges through the platform.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);

	/**
	 * Used to run the AHT travel-to-ASC step on dispatched work assignments.
	 */
	private final AgvTasks _agvTasks = new AgvTasks();

	/**
	 * Uses ASC block 0CCMP with wheeled TZ block WC, both facing EAST, plus one QC. Each step
	 * asserts the exact TZ bin chosen, so a later step depends on which slots the earlier steps
	 * used.
	 */
	public void testCreateEndTransferZoneTwinWorkInstructionsChangeDoorDir() throws BizViolation {

		// These equipment ids will be used for this test case.
		String equipmentId1 = "TEST0C01";
		String equipmentId2 = "TEST0C02";
		String equipmentId3 = "TEST0C03";
		String equipmentId4 = "TEST0C04";
		String equipmentId5 = "TEST0C05";
		String equipmentId6 = "TEST0C06";
		String equipmentId7 = "TEST0C07";
		String equipmentId8 = "TEST0C08";
		String equipmentId9 = "TEST0C09";
		String equipmentId10 = "TEST0C10";
    String equipmentId11 = "TEST0C11";
    String equipmentId12 = "TEST0C12";
    String equipmentId13 = "TEST0C13";
    String equipmentId14 = "TEST0C14";

		try {
			startHibernateAtYard1111();

			Che qcChe = ControlTestUtils.initQcChe("QC02", "QC02TZ", false);
			Serializable qcCheKey = qcChe.getPrimaryKey();

			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

			// Create the test ASC block with properties needed for this test.
			FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", fieldChanges);

			// Create the test TZ block with properties needed for this test.
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", fieldChanges);

			// Make sure the association between the blocks is as expected.
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			endHibernate();

			startHibernateAtYard1111();

			ControlTestUtils.initializeStackStatusForBlock("WC");

			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();

			//Clear EC Queue
			ControlTestUtils.purgeAllEcEvents();

			boolean allowWSMoves = true;
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			endHibernate();
			startHibernateAtYard1111();


			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", qcCheKey, "0011.1", equipmentId1, null, "0C", Boolean.valueOf(true));
			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", qcCheKey, "0013.1", equipmentId2, null, "0C", Boolean.valueOf(true));
			assertNotNull(loadWi1);
			assertNotNull(loadWi2);
			loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			Serializable wi1Key = loadWi1.getPrimaryKey();
			Serializable wi2Key = loadWi2.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();

			// Keys were taken before the session ended, so the WIs are reloaded into the new
			// session before use. The same pattern is repeated after every restart below.
			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
			loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			wiList.add(loadWi2);

			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

			LOGGER.debug("===== Loads ** -> FF =====");

			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			// With no time window and an undefined transfer type request, no queue reservations
			// may be updated.
			assertTrue(updatedReservations.isEmpty());

			WorkInstruction tzWi1 = tzWiList.get(0);
			WorkInstruction tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// With both loads wanting FWD doors, the first twin lands in WC0431 and the second in
			// WC0411; the AA pass below expects exactly the reverse, so door direction alone
			// decides which slot each twin gets.
			assertEquals("WC0431", tzWi1.getWiPosition().getPosBin().getAbnName());
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertEquals("WC0411", tzWi2.getWiPosition().getPosBin().getAbnName());

			endHibernate();

			startHibernateAtYard1111();
			//purge Moves and moveHistory
			purgeMovesAndHistory();

			endHibernate();
			startHibernateAtYard1111();

			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", qcCheKey, "0011.1", equipmentId1, null, "0C", Boolean.valueOf(true));
			loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", qcCheKey, "0013.1", equipmentId2, null, "0C", Boolean.valueOf(true));
			assertNotNull(loadWi1);
			assertNotNull(loadWi2);
			loadWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
			loadWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			wi1Key = loadWi1.getPrimaryKey();
			wi2Key = loadWi2.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();

			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
			loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

			wiList.clear();
			wiList.add(loadWi1);
			wiList.add(loadWi2);

			updatedReservations.clear();

			LOGGER.debug("===== Loads ** -> AA =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, null, updatedReservations, Integer.valueOf(0),QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			assertTrue(updatedReservations.isEmpty());
			tzWi1 = tzWiList.get(0);
			tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// Same twin pair as the FF pass but with AFT doors: the slots swap, WC0411 for the
			// first and WC0431 for the second.
			assertEquals("WC0411", tzWi1.getWiPosition().getPosBin().getAbnName());
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertEquals("WC0431", tzWi2.getWiPosition().getPosBin().getAbnName());

			//Purge Rack status for whole TZ block
			endHibernate();

			startHibernateAtYard1111();

			// All stack status is cleared and then only row 04 of WC is given rack statuses, so
			// every TZ slot expected from here on is a WC04xx bin.
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow()
					, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

			setTPRackStatusesForWholeEndTZRow("WC", "04");

			endHibernate();
			startHibernateAtYard1111();

			purgeMovesAndHistory();

			endHibernate();

			// The window opens 10 minutes from now and closes 20 minutes from now: 10*60*1000 =
			// 600000 ms and 20*60*1000 = 1200000 ms. Every later transfer request uses it.
			QueueTimeWindow timeWindow = new QueueTimeWindow((new Date(ArgoUtils.timeNowMillis() + (10 * 60 * 1000)))
					, (new Date(ArgoUtils.timeNowMillis() + (20 * 60 * 1000))));

			startHibernateAtYard1111();



			// This AGV is the che passed to the transfer requests. The EC events use a separate
			// AGV, AGVSTB.
			Che theAGV = ControlTestUtils.initLiftAgvChe("AGVFORDOORS");
			assertNotNull(theAGV);

			WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, qcCheKey, "B00100.1", "0012.1", equipmentId3, null, "0C", Boolean.valueOf(true));
			assertNotNull(dischWi3);
			WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, qcCheKey, "B00100.2", "0032.1", equipmentId4, null, "0C", Boolean.valueOf(true));
			assertNotNull(dischWi4);
			dischWi3.updateWiDoorDirection(DoorDirectionEnum.WEST);
			dischWi4.updateWiDoorDirection(DoorDirectionEnum.WEST);
			WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, qcCheKey, "B00101.2", "0013.1", equipmentId5, null, "0C", Boolean.valueOf(true));
			assertNotNull(dischWi5);
			WorkInstruction dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, qcCheKey, "B00101.1", "0033.1", equipmentId6, null, "0C", Boolean.valueOf(true));
			assertNotNull(dischWi6);
			dischWi5.updateWiDoorDirection(DoorDirectionEnum.WEST);
			dischWi6.updateWiDoorDirection(DoorDirectionEnum.WEST);
			ControlTestUtils.twinUpPlans(dischWi3, dischWi4);
			ControlTestUtils.twinUpPlans(dischWi5, dischWi6);

			Serializable wiKey3 = dischWi3.getPrimaryKey();
			Serializable wiKey4 = dischWi4.getPrimaryKey();
			Serializable wiKey5 = dischWi5.getPrimaryKey();
			Serializable wiKey6 = dischWi6.getPrimaryKey();

			// Setting the discharges to CARRY_UNDERWAY with current doors AFT and FWD, while both
			// want WEST, gives the "AF -> WW" case in the log.
			dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi6.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			dischWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

			// The EC events report each container on AGVSTB with its carry position and door. They
			// match the current door directions set above.
			createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi3.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
			createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi4.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);
			createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi5.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
			createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi6.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

			endHibernate();

			startHibernateAtYard1111();

			dischWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey3);
			dischWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey4);

			wiList.clear();
			wiList.add(dischWi3);
			wiList.add(dischWi4);

			updatedReservations.clear();
			LOGGER.debug("===== Discharges AF -> WW =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
			// A twin discharge yields a single TZ transfer WI. Only dischWi3 is routed through the
			// TZ (WC0451), while dischWi4 keeps its ASC bin 0C0032.
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// The returned WI is a new transfer WI, not the discharge WI passed in.
			assertFalse(tzWi1.getWiGkey().equals(dischWi3.getWiGkey()));

			assertEquals("WC0451", dischWi3.getWiPosition().getPosBin().getAbnName());
			assertEquals("0C0032", dischWi4.getWiPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			dischWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey5);
			dischWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey6);

			wiList.clear();
			wiList.add(dischWi5);
			wiList.add(dischWi6);

			updatedReservations.clear();
			LOGGER.debug("===== Discharges AF -> WW =====");
			// Same pattern as the previous pair, but with a synchronous request. dischWi5 is still
			// expected in WC0451 and dischWi6 in its ASC bin 0C0033.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertFalse(tzWi1.getWiGkey().equals(dischWi3.getWiGkey()));

			assertEquals("WC0451", dischWi5.getWiPosition().getPosBin().getAbnName());
			assertEquals("0C0033", dischWi6.getWiPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", qcCheKey, "0012.1", equipmentId7, null, "0C", Boolean.valueOf(true));
			assertNotNull(loadWi7);
			WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", qcCheKey, "0032.1", equipmentId8, null, "0C", Boolean.valueOf(true));
			assertNotNull(loadWi8);
			// Both loads already hold AFT doors, and their desired directions below are AFT and
			// FWD. This is the "AA -> AF" case.
			loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

			WorkInstruction loadWi9 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1", qcCheKey, "0013.1", equipmentId9, null, "0C", Boolean.valueOf(true));
			assertNotNull(loadWi9);
			WorkInstruction loadWi10 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1", qcCheKey, "0033.1", equipmentId10, null, "0C", Boolean.valueOf(true));
			assertNotNull(loadWi10);
			ControlTestUtils.twinUpPlans(loadWi7, loadWi8);
			Serializable wiKey7 = loadWi7.getPrimaryKey();
			Serializable wiKey8 = loadWi8.getPrimaryKey();
			Serializable wiKey9 = loadWi9.getPrimaryKey();
			Serializable wiKey10 = loadWi10.getPrimaryKey();

			loadWi7.updateWiDoorDirection(DoorDirectionEnum.AFT);
			loadWi8.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi9.updateWiDoorDirection(DoorDirectionEnum.AFT);
			loadWi10.updateWiDoorDirection(DoorDirectionEnum.FWD);

			// With current door ANY, the desired directions AFT and FWD are the only door input.
			// The log labels this pass "** -> AF".
			loadWi9.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.ANY);
			loadWi10.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.ANY);

			endHibernate();
			startHibernateAtYard1111();

			loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);
			loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey8);

			updatedReservations.clear();
			LOGGER.debug("===== Loads AA -> AF =====");
			wiList.clear();
			wiList.add(loadWi7);
			wiList.add(loadWi8);
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
				timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(true),
				null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
			// For AA -> AF pair, one end-tz-to-asc transfer should be generated.
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertFalse(tzWi1.getWiGkey().equals(dischWi3.getWiGkey()));
			assertEquals("WC0451", tzWi1.getWiPosition().getPosBin().getAbnName());
			// Only loadWi7 goes through the TZ. loadWi8 still points at its vessel bin B00300.
			assertEquals("B00300", loadWi8.getWiPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);
			loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey8);

			// Changing the current doors to FWD before dispatch means loadWi7's from-position is
			// resolved again at dispatch, and it is expected to come out as WC0431 rather than the
			// WC0451 found above.
			loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

			endHibernate();
			startHibernateAtYard1111();
			loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);

			// Dispatching to the AGV as ITV_RECEIVE fixes loadWi7's from-position in the TZ.
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(loadWi7.getWiUyv().getUyvGkey(), loadWi7.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
			CheAssignment cheAssignment = new CheAssignment(theAGV.getCheGkey(), Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

			//a AHT service request should be created for the above.
			IControlDispatcher controlDispatcher = new TestControlDispatcher(false, false);
			WorkAssignment wa = controlDispatcher.dispatch(cheAssignment);
			_agvTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
			assertEquals("WC0431", loadWi7.getWiFromPosition().getPosBin().getAbnName());

			// Place use in Intermediate crane zone.
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			Che theAsc = findOrCreateAscAssignZones("ASC_BLOCK_K", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
			theAsc.setCheStatusEnum(CheStatusEnum.WORKING);

			endHibernate();
			startHibernateAtYard1111();

			loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey8);

			cheUnitAssignment = new CheUnitAssignment(loadWi8.getWiUyv().getUyvGkey(), loadWi8.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
			cheAssignment = new CheAssignment(theAsc.getCheGkey(), Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.TRANSFER_OUT);
			wa = controlDispatcher.dispatch(cheAssignment);
			_agvTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
			assertEquals("WC0451", loadWi8.getWiFromPosition().getPosBin().getAbnName());
			// The position is kept so the TZ move can be recorded against it in the next session.
			LocPosition tzPos = loadWi8.getWiFromPosition();

			endHibernate();
			startHibernateAtYard1111();

			loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);
			// The previous WI of a load is its TZ transfer. Completing it and recording the yard
			// move places the unit at WC0451, which the slot choices that follow depend on.
			WorkInstruction tzWi = loadWi7.getPreviousWorkInstruction();
			tzWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			getUnitManager().recordAutomatedUnitYardMove(tzWi.getWiUfv(), tzPos.getPosSlot()
					, tzPos.getPosOrientation(), tzPos.getPosOperationalPosId());

			assertEquals("WC0451", tzWi.getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey8);
			cheUnitAssignment = new CheUnitAssignment(loadWi8.getWiUyv().getUyvGkey(), loadWi8.getWiToPosition(), QueueServerClass.getSynchronousTransferTypeRequest(false));

			// loadWi7's TZ move was just recorded at WC0451, so loadWi8 has to take the next slot,
			// WC0452.
			_controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, theAGV);
			tzWi2 = loadWi8.getPreviousWorkInstruction();
			Serializable loadWi8tzWiKey = tzWi2.getPrimaryKey();

			assertEquals("WC0452", loadWi8.getWiFromPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);
			tzWi = loadWi7.getPreviousWorkInstruction();

			tzWi.updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);
			tzWi.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi7.updateWiDoorDirection(DoorDirectionEnum.FWD);
	
			assertEquals("WC0451", tzWi.getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnName());

			endHibernate();

			startHibernateAtYard1111();

			tzWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, loadWi8tzWiKey);
			tzWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

			// Forcing the TZ WI to WC0412, a 20-foot slot, checks that
			// findOrCreateWIForCheUnitAssignment keeps a position that is already set.
			LocPosition tzLocPos = LocPosition.createYardPosition(getYrd1111(), "WC0412", null, EquipBasicLengthEnum.BASIC20, true);
			tzWi2.updateWiPosition(tzLocPos);
			cheUnitAssignment = new CheUnitAssignment(tzWi2.getWiUyv().getUyvGkey(), tzLocPos, QueueServerClass.getSynchronousTransferTypeRequest(false));
			_controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, theAGV);

			assertEquals("WC0412", tzWi2.getWiPosition().getPosBin().getAbnName());
			tzWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

			endHibernate();
			startHibernateAtYard1111();

			loadWi9 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey9);
			loadWi10 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey10);

			// Pairing loadWi9 and loadWi10 as TWIN_FIRST and TWIN_SECOND on one pending AGV
			// assignment is what makes them twins here, since twinUpPlans is never called for
			// them.
			WorkAssignment waPend = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAGV, WaMovePurposeEnum.ITV_RECEIVE);
			_controlManager.preDispatchUnitMoveToPendingAssignment(loadWi9, waPend, JobExecutionOrderEnum.TWIN_FIRST, true, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest()
					, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
			_controlManager.preDispatchUnitMoveToPendingAssignment(loadWi10, waPend, JobExecutionOrderEnum.TWIN_SECOND, true, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest()
					, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());

			endHibernate();
			startHibernateAtYard1111();

			loadWi9 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey9);
			loadWi10 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey10);

			wiList.clear();
			wiList.add(loadWi9);
			wiList.add(loadWi10);

			updatedReservations.clear();
			LOGGER.debug("===== Loads ** -> AF =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
			// Although there are two loads with desired destination AF, only
			// one TZ transfer will be generated because these loads are twins.
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertFalse(tzWi1.getWiGkey().equals(loadWi9.getWiGkey()));
			// WC0451 and WC0452 are already used in row 04, so this pair's single TZ transfer
			// takes WC0453 while loadWi10 keeps its vessel bin B00101.
			assertEquals("WC0453", tzWi1.getWiPosition().getPosBin().getAbnName());
			assertEquals("B00101", loadWi10.getWiPosition().getPosBin().getAbnName());

			// Tag the TZ move as a definite move.
			tzWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

			endHibernate();
			startHibernateAtYard1111();

			loadWi10 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey10);

			wiList.clear();
			wiList.add(loadWi10);

			updatedReservations.clear();
			LOGGER.debug("===== Loads ** -> AF =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);

			tzWi2 = tzWiList.get(0);
			assertEquals("WC0454", tzWi2.getWiPosition().getPosBin().getAbnName());
			Serializable loadWi10tzWiKey = tzWi2.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();

			WorkInstruction loadWi10tzWi = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, loadWi10tzWiKey);
			wiList.clear();
			wiList.add(loadWi10tzWi);

			updatedReservations.clear();
			LOGGER.debug("===== Loads ** -> AF =====");
			// Calling again on loadWi10's own TZ WI with REFINE must leave it in WC0454 rather
			// than move it.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, TransferZoneRedeckingPreference.REFINE, theAGV, QueueJob.JobUrgency.UNDEFINED);
			// Single TZ WI returned.
			tzWi2 = tzWiList.get(0);
			assertEquals("WC0454", tzWi2.getWiPosition().getPosBin().getAbnName());


      //**************************************************************** DISCHARGES THROUGH PLATFORM *********************************

      endHibernate();
      startHibernateAtYard1111();

      WorkInstruction dischWi11 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0011.1", equipmentId11, null, "0C", true);
      assertNotNull(dischWi11);

      WorkInstruction dischWi12 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0012.1", equipmentId12, null, "0C", false);
      assertNotNull(dischWi12);

      dischWi11.updateWiDoorDirection(DoorDirectionEnum.WEST);
      dischWi12.updateWiDoorDirection(DoorDirectionEnum.WEST);

      Serializable wiKey11 = dischWi11.getPrimaryKey();
      Serializable wiKey12 = dischWi12.getPrimaryKey();

      dischWi11.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
      dischWi12.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

      ControlTestUtils.twinUpPlans(dischWi11, dischWi12);

      createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi11.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
      createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi12.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);

      endHibernate();
      startHibernateAtYard1111();

      dischWi11 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey11);
      dischWi12 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey12);

      wiList.clear();
      wiList.add(dischWi11);
      wiList.add(dischWi12);
      updatedReservations.clear();

      LOGGER.debug("===== Discharges AF -> WW through platform =====");
      tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction
        (wiList, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
      tzWi1 = tzWiList.get(0);
      assertNotNull(tzWi1);
      assertNotNull(tzWi1.getWiPosition());
      assertNotNull(tzWi1.getWiPosition().getPosBin());
      assertFalse(tzWi1.getWiGkey().equals(dischWi11.getWiGkey()));

      // After the earlier TZ moves, this platform twin discharge goes to WC0455, and dischWi12
      // keeps ASC bin 0C0012.
      assertEquals("WC0455", dischWi11.getWiPosition().getPosBin().getAbnName());
      assertEquals("0C0012", dischWi12.getWiPosition().getPosBin().getAbnName());

      //**************************************************************** Demonstration of the two offsets *************************************

      endHibernate();
      startHibernateAtYard1111();

      WorkInstruction dischWi13 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0011.1", equipmentId13, null, "0C", true);
      assertNotNull(dischWi13);

      WorkInstruction dischWi14 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0012.1", equipmentId14, null, "0C", false);
      assertNotNull(dischWi14);

      // These twins want opposite doors, EAST and WEST, while both currently face AFT.
      dischWi13.updateWiDoorDirection(DoorDirectionEnum.EAST);
      dischWi14.updateWiDoorDirection(DoorDirectionEnum.WEST);
      Serializable wiKey13 = dischWi13.getPrimaryKey();
      Serializable wiKey14 = dischWi14.getPrimaryKey();

      dischWi13.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
      dischWi14.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

      ControlTestUtils.twinUpPlans(dischWi13, dischWi14);

      createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi13.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
      createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi14.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

      endHibernate();
      startHibernateAtYard1111();

      dischWi13 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey13);
      dischWi14 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey14);

      wiList.clear();
      wiList.add(dischWi13);
      wiList.add(dischWi14);
      updatedReservations.clear();

      LOGGER.debug("===== Discharges FF -> EW through platform =====");
      tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction
        (wiList, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());

      // Only dischWi13 is checked. It is expected in WC0453.
      assertEquals("WC0453", dischWi13.getWiPosition().getPosBin().getAbnName());

			endHibernate();
		} finally {

			// Runs even when an assertion fails, in a fresh session, so that all fourteen units
			// are removed and a rerun starts without them.
			startHibernateAtYard1111();

			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId9);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId10);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId11);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId12);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId13);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId14);

    endHibernate();
		}
	}

}
