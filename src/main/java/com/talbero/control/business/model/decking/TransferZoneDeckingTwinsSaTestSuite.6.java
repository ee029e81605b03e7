package com.talbero.control.business.model.decking;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Twin-lift decking tests for the end transfer zone. Each test commits its setup in separate
 * sessions, runs the control manager on only the first WI of a twin pair, and checks the TZ work
 * instructions it returns and the bins set on the source WIs.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

	/**
	 * Performs end-TZ decking twinned wi creation with full queue job invocation.
	 */
	public void testCreateInboundEndTransferZoneTwinWorkInstructionsSeparateDeckingInvoke()
		throws BizViolation
	{
		// Create two discharge work instructions to decking positions in block 0A with twin statuses.
		final String equipmentId1 = "TEST0A01";
		final String equipmentId2 = "TEST0A02";
		// The finally block purges the test units even when an assertion fails, so the fixed
		// equipment ids can be created again on the next run.
		try {
			startHibernateAtYard1111();
			purgeMovesAndHistory();

			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// Clears existing TZ associations of 0ACMP, so WA, linked at ROWLOW, is the only
			// transfer zone the decking can use for that block.
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock,
					blTzPair._tzBlock, TZBlockAssociationEnum.ROWLOW);
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WA");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			setTPRackStatusesForEndTZDecking("WA");
			endHibernate();

			startHibernateAtYard1111();
			//Discharge both units
			WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
				"B00100.1", "0011.1", equipmentId1, null, "0A", true);
			assertNotNull(dischWi1);
			WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
				"B00300.1", "0031.1", equipmentId2, null, "0A", true);
			assertNotNull(dischWi2);

			// The twins carry opposite door directions in this case.
			dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

			// The window runs from 10 to 20 minutes ahead: 10 * 60000 ms = 600000 ms, and 20 *
			// 60000 ms = 1200000 ms.
			QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60000),
					new Date(ArgoUtils.timeNowMillis() + 20 * 60000));

			// Twinning comes before the move-stage change and the commit, so both WIs are
			// persisted as a pair.
			ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

			Serializable wiKey1 = dischWi1.getPrimaryKey();
			Serializable wiKey2 = dischWi2.getPrimaryKey();

			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			endHibernate();
			startHibernateAtYard1111();

			// The WIs built in the previous session are reloaded by primary key so the manager
			// works on committed state in the current session, including the CARRY_UNDERWAY stage
			// and the twin link.
			dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			// Only the first twin goes in the list. The partner is reached only through the link
			// made by twinUpPlans.
			wiList.add(dischWi1);

			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
					timeWindow,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getAsynchronousTransferTypeRequest(false),
					null,
					false,
					null,
					null,
					QueueJob.JobUrgency.UNDEFINED);

			// No queue reservations are expected to change for this call.
			assertTrue(updatedReservations.isEmpty());
			assertEquals(1, tzWiList.size());

			WorkInstruction tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// The TZ instruction must be a newly created WI, not the discharge WI handed back.
			assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));

			//Test for the destination
			assertEquals("WA0411", dischWi1.getWiPosition().getPosBin().getAbnName());
			assertEquals("0A0031", dischWi2.getWiPosition().getPosBin().getAbnName());
			endHibernate();

		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}

	/**
	 * Test end TZ decking wi creation for twinned units carried by an AGV.
	 */
	public void testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()
		throws BizViolation
	{
		final String equipmentId1 = "TEST0A01";
		final String equipmentId2 = "TEST0A02";
		try {
			startHibernateAtYard1111();

			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			// Both the ASC block and the TZ block face EAST in this test. The expected bins depend
			// on that direction together with ROWHIGH.
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);

			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);

			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock,
					blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WA");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			endHibernate();

			startHibernateAtYard1111();
			//Populate the row in TZ section
			long usedTZSectionRow = 21;
			populatePositionablesAtTZ(blTzPair, usedTZSectionRow, false);
			setTPRackStatusesForEndTZDecking("WA");

			//Put a hold on the rack
			StackStatus stackStatusTempBlock = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WA0435"));
			// Temporarily blocks bin WA0435. The bins expected further down (WA0412, WA0432) avoid
			// it, so the blocked bin must not be chosen.
			stackStatusTempBlock.setStackstatusStatusChars(StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			// Clears earlier equipment-control events so that only the two put-to-AGV events
			// created below are present.
			ControlTestUtils.purgeAllEcEvents();

			endHibernate();
			startHibernateAtYard1111();

			//Create inter-block yard work instructions for both units
			WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(
					_vesselVisitKey, "", "0011.1", "TEST0A01", null, "WB", "0A", false);
			WorkInstruction yardWi2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(
					_vesselVisitKey, "", "0011.1", "TEST0A02", null, "WC", "0A", false);

			QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60000),
					new Date(ArgoUtils.timeNowMillis() + 20 * 60000));

			ControlTestUtils.twinUpPlans(yardWi1, yardWi2);

			yardWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			yardWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			yardWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			yardWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			yardWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
			yardWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
			Serializable wiKey1 = yardWi1.getPrimaryKey();
			Serializable wiKey2 = yardWi2.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();
			yardWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			yardWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(yardWi1);

			Che che = ControlTestUtils.initLiftAgvChe("AGVSTB");
			// Both units are on the same AGV, the first in the FWD carry slot and the second in
			// AFT, each with a FWD door. The WIs themselves were given AFT doors above.
			createEcEventForDischargePutToAgv(che, yardWi1.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);
			createEcEventForDischargePutToAgv(che, yardWi2.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);

			// Both WIs name the same carrying CHE, which matches the put-to-AGV events above.
			yardWi1.updateMvhsCarryCheId(che.getCheShortName());
			yardWi2.updateMvhsCarryCheId(che.getCheShortName());

			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
					timeWindow,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getSynchronousTransferTypeRequest(false),
					null,
					false,
					null,
					null,
					QueueJob.JobUrgency.UNDEFINED);

			assertTrue("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()",
					updatedReservations.isEmpty());

			// Two TZ WIs are expected from the single input WI. A shorter list fails here with an
			// index error before any assertion runs.
			WorkInstruction tzWi1 = tzWiList.get(0);
			WorkInstruction tzWi2 = tzWiList.get(1);

			assertNotNull("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", tzWi1);
			assertNotNull("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", tzWi1.getWiPosition());
			assertNotNull("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", tzWi1.getWiPosition().getPosBin());
			assertFalse("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()",
					tzWi1.getWiGkey().equals(yardWi1.getWiGkey()));

			assertNotNull("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", tzWi2);
			assertNotNull("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", tzWi2.getWiPosition());
			assertNotNull("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", tzWi2.getWiPosition().getPosBin());
			assertFalse("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()",
					tzWi2.getWiGkey().equals(yardWi2.getWiGkey()));

			// With the blocks facing EAST and the association at ROWHIGH, the twins land in
			// different TZ bins of WA.
			assertEquals("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", "WA0412", yardWi1.getWiPosition().getPosBin().getAbnName());
			assertEquals("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", "WA0432", yardWi2.getWiPosition().getPosBin().getAbnName());

			endHibernate();

		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			// Also removes the positionables added to the TZ row during setup.
			purgeAddedPositionables(false);

			endHibernate();
		}
	}


	/**
	 * Performs end-TZ decking twinned wi creation with full queue job invocation
	 * to different blocks.
	 */
	public void testCreateInboundEndTransferZoneTwinWorkInstructionsToDifferentBlocksSeparateDeckingInvoke()
		throws BizViolation
	{
		// Create two discharge work instructions to decking position of 0A.1 and 0B.1 with twin statuses.
		final String equipmentId1 = "TEST0A01";
		final String equipmentId2 = "TEST0B02";
		try {
			startHibernateAtYard1111();

			DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
			blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0BCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock,
					blTzPair1._tzBlock, TZBlockAssociationEnum.ROWLOW);
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WA");
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);

			ControlTestUtils.initializeStackStatusForBlock("WB");
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
			endHibernate();

			startHibernateAtYard1111();
			setTPRackStatusesForEndTZDecking("WA");
			setTPRackStatusesForEndTZDecking("WB");
			endHibernate();

			startHibernateAtYard1111();
			//Discharge both units
			WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
				"01.01.82", "0011.1", equipmentId1, null, "0A", true);
			assertNotNull(dischWi1);
			WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
				"03.01.82", "0011.1", equipmentId2, null, "0B", true);
			assertNotNull(dischWi2);

			QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60000),
					new Date(ArgoUtils.timeNowMillis() + 20 * 60000));

			ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

			Serializable wiKey1 = dischWi1.getPrimaryKey();

			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			endHibernate();
			startHibernateAtYard1111();

			dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(dischWi1);

			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
					timeWindow,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getAsynchronousTransferTypeRequest(true),
					null,
					false,
					null,
					null,
					QueueJob.JobUrgency.UNDEFINED);

			// Only one WI is expected to be found.
			assertTrue(updatedReservations.isEmpty());
			// Only one TZ WI comes back even though the twin is planned to a different block, 0B.
			assertEquals(1, tzWiList.size());

			WorkInstruction tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));

			//Test for the destination
			assertEquals("WA0434", dischWi1.getWiPosition().getPosBin().getAbnName());

			endHibernate();
		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}
}
