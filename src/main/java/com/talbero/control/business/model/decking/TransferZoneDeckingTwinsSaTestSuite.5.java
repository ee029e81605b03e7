package com.talbero.control.business.model.decking;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Each test builds its yard setup in separate sessions, calls
 * findOrCreateRequiredTransferWorkInstruction, and checks the TZ bins chosen for twinned work
 * instructions. Every test purges its units in a finally block, so the equipment ids can be reused
 * by later tests and runs.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase
{

	/**
	 * Twinned load work instructions in block 0B, with the door direction set to AFT.
	 * <p/>
	 * Decking is invoked for the first WI only; both twins are expected to get TZ positions WB0414 and WB0434.
	 */
	public void testCreateOutboundEndTransferZoneTwinWorkInstructionsSeparateDeckingInvoke() throws BizViolation
	{
		// These ids are purged again in the finally block, so they must stay the same as the ones
		// passed to createLoadWorkInstructionForDecking below.
		String equipmentId1 = "TEST0B01";
		String equipmentId2 = "TEST0B02";
		DeckingTestUtils.BlockTZPair blTzPair;
		WorkInstruction loadWi1, loadWi2;

		// The finally block purges the units even when an assertion fails. Without it, a failed
		// run would leave units behind under these ids.
		try
		{

			// 1. I pick an abn block , 0BCMP, and a TZ, "WB"
			startHibernateAtYard1111();

			blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0BCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			endHibernate();


			// 2. I create a stack status for the TZ and allow WS moves at it.
			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WB");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			endHibernate();

			// 4. Create rack statuses listed in TZ for TPs, so reservations can be made
			startHibernateAtYard1111();
			setTPRackStatusesForEndTZDecking("WB");
			endHibernate();

			// 5. Create load wis and twin them, using the same qc and vv.
			startHibernateAtYard1111();

			// Create load wi for first container
			loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0B", true);
			assertNotNull(loadWi1);

			// Create load wi for second container
			loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0B", true);
			assertNotNull(loadWi2);

			// The door direction is set on both twins in the same session as the twinning, so both
			// carry AFT when decking runs.
			loadWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
			loadWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);

			// Twin the load plans.
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			endHibernate();

			// 6. Close end TZ decking for the first load wi.
			startHibernateAtYard1111();
			// The key is taken in its own session and the WI is reloaded in a new one, so decking
			// runs against persisted state rather than the object from the session that created
			// it.
			Serializable wi1Key = loadWi1.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();

			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// Only loadWi1 is passed in. The twin is expected to be decked along with it, which is
			// why two TZ WIs are asserted below.
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
			                                                                                             null,
			                                                                                             updatedReservations,
			                                                                                             0,
			                                                                                             QueueServerClass.getAsynchronousTransferTypeRequest(false),
			                                                                                             null,
			                                                                                             false,
			                                                                                             null,
			                                                                                             null,
			                                                                                             QueueJob.JobUrgency.UNDEFINED);
			// No reservations are expected to be reported, even though rack statuses were created
			// for WB.
			assertTrue(updatedReservations.isEmpty());
			// Two results from a single input WI: one TZ WI for each twin.
			assertEquals(2, tzWiList.size());
			WorkInstruction tzWi1 = tzWiList.get(0);
			WorkInstruction tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// Result order matters: the first TZ WI is expected at WB0414 and the second at
			// WB0434.
			assertEquals("WB0414", tzWi1.getWiPosition().getPosBin().getAbnName());
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertEquals("WB0434", tzWi2.getWiPosition().getPosBin().getAbnName());
			endHibernate();

		}
		finally
		{
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}

	/**
	 * Twinned load work instructions from different ASC blocks (0A and 0B).
	 * Decking is invoked for the first WI only; a single TZ WI at WA0434 is expected.
	 */
	public void testCreateOutboundEndTransferZoneTwinWorkInstructionsFromDifferentBlocksSeparateDeckingInvoke() throws BizViolation
	{
		// TEST0B02 is also used by the first test. That test's purge in its finally block keeps
		// this test from finding a leftover unit.
		String equipmentId1 = "TEST0A01";
		String equipmentId2 = "TEST0B02";
		DeckingTestUtils.BlockTZPair blTzPair1;
		DeckingTestUtils.BlockTZPair blTzPair2;
		WorkInstruction loadWi1, loadWi2;

		try
		{

			// 1. I pick an abn block , 0ACMP, and a TZ, "WA". The TZ associations of 0ACMP are replaced by WA only.
			startHibernateAtYard1111();

			blTzPair1 = new DeckingTestUtils.BlockTZPair();
			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// Old associations are removed before adding the ROWHIGH one, so WA is the only TZ for
			// 0ACMP. Any other association left in place could change the bin that is chosen.
			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			blTzPair2 = new DeckingTestUtils.BlockTZPair();
			blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0BCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			endHibernate();


			// 2. I create a stack status for both TZs and allow WS moves at them.
			startHibernateAtYard1111();

			ControlTestUtils.initializeStackStatusForBlock("WA");
			ControlTestUtils.initializeStackStatusForBlock("WB");
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
			endHibernate();

			// 4. Create rack statuses listed in TZ for TPs, so reservations can be made. Only for the WA TZ.
			startHibernateAtYard1111();
			// Rack statuses are created only for WA. WB has a stack status and allows WS moves,
			// but it has no rack statuses.
			setTPRackStatusesForEndTZDecking("WA");
			endHibernate();

			// 5. Create load wis and twin them, using the same qc and vv.
			startHibernateAtYard1111();

			// Create load wi for first container
			loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", false);
			assertNotNull(loadWi1);

			// Create load wi for second container
			loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0011.1", equipmentId2, null, "0B", false);
			assertNotNull(loadWi2);

			// Twin the load plans.
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			endHibernate();

			// 6. Close end TZ decking for ONLY load wi1.
			startHibernateAtYard1111();
			Serializable wi1Key = loadWi1.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();

			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
			                                                                                             null,
			                                                                                             updatedReservations,
			                                                                                             0,
			                                                                                             QueueServerClass.getAsynchronousTransferTypeRequest(true),
			                                                                                             null,
			                                                                                             false,
			                                                                                             null,
			                                                                                             null,
			                                                                                             QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());
			// Only one TZ WI is expected, even though the plans are twinned. The twin from block
			// 0B is not decked together with wi1 from block 0A.
			assertEquals(1, tzWiList.size());
			WorkInstruction tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertEquals("WA0434", tzWi1.getWiPosition().getPosBin().getAbnName());
			endHibernate();

		}
		finally
		{
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}

	/**
	 * Three pairs of twinned discharge work instructions in block 0A, decked in three separate sessions.
	 * <p/>
	 * Stack WA0435 is temporarily blocked and wis 3 and 6 are made heavy; the second and third pairs are decked with a lift AGV.
	 * Each pair is expected to be positioned at WA0432 and WA0412.
	 */
	public void testCreateInboundEndTransferZoneTwinWorkInstructions() throws BizViolation
	{
		// TEST0A01 is shared with the previous test. The purges in both finally blocks keep these
		// ids free between tests.
		String equipmentId1 = "TEST0A01";
		String equipmentId2 = "TEST0A02";
		String equipmentId3 = "TEST0A03";
		String equipmentId4 = "TEST0A04";
		String equipmentId5 = "TEST0A05";
		String equipmentId6 = "TEST0A06";
		DeckingTestUtils.BlockTZPair blTzPair;
		WorkInstruction dischWi1, dischWi2, dischWi3, dischWi4, dischWi5, dischWi6;

		try
		{

			// 1. I pick an abn block , 0ACMP, and a TZ, "WA"
			startHibernateAtYard1111();

			blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			endHibernate();

			// 2. I create a stack status for the TZ and allow WS moves at it.
			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WA");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			endHibernate();


			// 3. Set CHE weight limits and populate positionables at the TZ
			startHibernateAtYard1111();

			// Weight limits are set in the same session as the TZ setup, so they are in force
			// before any decking request below.
			InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());

			// Positionables are placed on TZ section row 21. purgeAddedPositionables(false) in the
			// finally block removes them again, using the same flag as this call.
			long usedTZSectionRow = 21L;
			populatePositionablesAtTZ(blTzPair, usedTZSectionRow, false);

			// 4. Create rack statuses listed in TZ for TPs, so reservations can be made
			setTPRackStatusesForEndTZDecking("WA");


			// Temporarily block the stack WA0435
			StackStatus stackStatusTempBlock = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WA0435"));
			// WA0435 stays blocked through all three parts. The expected bins WA0432 and WA0412
			// are asserted with this block in place.
			stackStatusTempBlock.setStackstatusStatusChars(StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			// Create a lift AGV with a lift capacity of 9000 kg
			Che theAGV = ControlTestUtils.initLiftAgvChe("AGVFORLIFT");
			assertNotNull(theAGV);
			theAGV.setFieldValue(ArgoField.CHE_LIFT_CAPACITY_IN_KG, new Double("9" + "000.0"));
			endHibernate();

			// 5. Create Discharge WIs
			startHibernateAtYard1111();

			// create a discharge wi, to be twinned with dischWi2
			dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
			                                                                     _qcCheKey,
			                                                                     "B" + "00" + "114.1",
			                                                                     "0011.1",
			                                                                     equipmentId1,
			                                                                     null,
			                                                                     "0A",
			                                                                     true);
			assertNotNull(dischWi1);

			// create a discharge wi, to be twinned with dischWi1
			dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
			                                                                     _qcCheKey,
			                                                                     "B" + "00" + "314.1",
			                                                                     "0031.1",
			                                                                     equipmentId2,
			                                                                     null,
			                                                                     "0A",
			                                                                     true);
			assertNotNull(dischWi2);

			// Create a discharge wi, to be twinned with dischWi4
			dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
			                                                                     _qcCheKey,
			                                                                     "B" + "00" + "113.1",
			                                                                     "0011.1",
			                                                                     equipmentId3,
			                                                                     null,
			                                                                     "0A",
			                                                                     true);
			assertNotNull(dischWi3);

			// Create a discharge wi, to be twinned with dischWi3, to test part B in this function
			dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
			                                                                     _qcCheKey,
			                                                                     "B" + "00" + "313.1",
			                                                                     "0031.1",
			                                                                     equipmentId4,
			                                                                     null,
			                                                                     "0A",
			                                                                     true);
			assertNotNull(dischWi4);

			// Create a discharge wi, to be twinned with dischWi6
			dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
			                                                                     _qcCheKey,
			                                                                     "B" + "00" + "112.1",
			                                                                     "0011.1",
			                                                                     equipmentId5,
			                                                                     null,
			                                                                     "0A",
			                                                                     true);
			assertNotNull(dischWi5);

			// Create a discharge wi, to be twinned with dischWi5, to test part C in this function
			dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
			                                                                     _qcCheKey,
			                                                                     "B" + "00" + "312.1",
			                                                                     "0031.1",
			                                                                     equipmentId6,
			                                                                     null,
			                                                                     "0A",
			                                                                     true);
			assertNotNull(dischWi6);

			// create a time window from 10 to 20 minutes from now
			QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 600 * 1000),
			                                                 new Date(ArgoUtils.timeNowMillis() + 2 * 600 * 1000));

			// a. Twin plans.
			ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
			ControlTestUtils.twinUpPlans(dischWi3, dischWi4);
			ControlTestUtils.twinUpPlans(dischWi5, dischWi6);

			// Set a move stage on all wis.
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi6.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			// B.1 Set the door direction of all units to AFT
			dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

			// Keys are captured before the session ends, so each part can reload its own pair in a
			// fresh session.
			Serializable wiKey1 = dischWi1.getPrimaryKey();
			Serializable wiKey2 = dischWi2.getPrimaryKey();
			Serializable wiKey3 = dischWi3.getPrimaryKey();
			Serializable wiKey4 = dischWi4.getPrimaryKey();
			Serializable wiKey5 = dischWi5.getPrimaryKey();
			Serializable wiKey6 = dischWi6.getPrimaryKey();

			// B.2 Make sure wis 3 and 6 are super heavy
			dischWi3.getWiUfv().getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("61" + "000.0"));
			dischWi6.getWiUfv().getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("61" + "000.0"));

			endHibernate();

			startHibernateAtYard1111();

			// ============== Part A: twin wis 1 and 2, synchronous request without a CHE. ==================

			// Switch to new sessions, to do a fetch and ensure we always query the DB for positions
			dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(dischWi1);
			wiList.add(dischWi2);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// The time window built above is shared by parts A to C. It was fixed at 10 to 20
			// minutes after creation (600 * 1000 ms = 10 min, 2 * 600 * 1000 ms = 20 min), so
			// later parts run against the same absolute window. timeNowMillis is read once for
			// each end, so the two ends are taken at slightly different instants.
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
			                                                                                             timeWindow,
			                                                                                             updatedReservations,
			                                                                                             0,
			                                                                                             QueueServerClass.getSynchronousTransferTypeRequest(
					                                                                                             false),
			                                                                                             null,
			                                                                                             false,
			                                                                                             null,
			                                                                                             null,
			                                                                                             QueueJob.JobUrgency.UNDEFINED);
			// No reservations are expected to be reported for this synchronous request without a
			// CHE.
			assertTrue(updatedReservations.isEmpty());
			WorkInstruction tzWi1 = tzWiList.get(0);
			WorkInstruction tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// The TZ WI must be a new work instruction, not the discharge WI returned back.
			assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

			// Positions are checked on the discharge WIs, not on the TZ WIs. Decking is expected
			// to leave the discharge WIs positioned at the TZ bins.
			assertEquals("WA" + "0432", dischWi1.getWiPosition().getPosBin().getAbnName());
			assertEquals("WA" + "0412", dischWi2.getWiPosition().getPosBin().getAbnName());
			endHibernate();

			// Switch to new sessions, to do a fetch and ensure we always query the DB for positions
			startHibernateAtYard1111();
			dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey3);
			dischWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey4);

			// ============== Part B: twin wis 3 and 4, asynchronous request with the lift AGV. ==================


			// Populate TZ list with wis
			wiList.clear();
			// wiList was cleared just above. Without the clear, wis 1 and 2 would be decked again
			// together with this pair.
			wiList.add(dischWi3);
			wiList.add(dischWi4);

			// Cleared so that the isEmpty assertion below covers only this call.
			updatedReservations.clear();
			// Unlike part A, this is an asynchronous request that passes the lift AGV as the CHE,
			// and wi 3 carries the 61000 kg unit.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
			                                                                       timeWindow,
			                                                                       updatedReservations,
			                                                                       0,
			                                                                       QueueServerClass.getAsynchronousTransferTypeRequest(true),
			                                                                       null,
			                                                                       false,
			                                                                       null,
			                                                                       theAGV,
			                                                                       QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());
			tzWi1 = tzWiList.get(0);
			tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

			// The same two bins as in part A are expected, despite the heavy unit and the lift
			// AGV.
			assertEquals("WA" + "0432", dischWi3.getWiPosition().getPosBin().getAbnName());
			assertEquals("WA" + "0412", dischWi4.getWiPosition().getPosBin().getAbnName());
			endHibernate();

			// ============== Part C: twin wis 5 and 6, asynchronous request with the lift AGV. ==================
			startHibernateAtYard1111();
			// The pair is reloaded in a new session, as in the earlier parts, so positions come
			// from the database.
			dischWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey5);
			dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey6);

			// Populate TZ list with wis
			wiList.clear();
			wiList.add(dischWi5);
			wiList.add(dischWi6);

			updatedReservations.clear();
			// Same request as part B, with the lift AGV. Here the heavy unit is on wi 6, the
			// second of the pair, instead of the first.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
			                                                                       timeWindow,
			                                                                       updatedReservations,
			                                                                       0,
			                                                                       QueueServerClass.getAsynchronousTransferTypeRequest(true),
			                                                                       null,
			                                                                       false,
			                                                                       null,
			                                                                       theAGV,
			                                                                       QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());
			tzWi1 = tzWiList.get(0);
			tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

			// Again WA0432 and WA0412: all three pairs are expected at the same bins.
			assertEquals("WA" + "0432", dischWi5.getWiPosition().getPosBin().getAbnName());
			assertEquals("WA" + "0412", dischWi6.getWiPosition().getPosBin().getAbnName());

			endHibernate();


		}
		finally
		{
			// All six units and the TZ positionables from step 3 are purged even if an earlier
			// part failed. This leaves row 21 empty for the next run.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
			purgeAddedPositionables(false);
			endHibernate();
		}
	}

}
