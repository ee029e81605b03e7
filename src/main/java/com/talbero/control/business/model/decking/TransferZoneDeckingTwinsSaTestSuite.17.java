package com.talbero.control.business.model.decking;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Tests transfer-zone decking for twinned load and discharge instructions across two ASC blocks.
 * 0G has WG on its low row and LG on its high row; 0H has WH low and LH high.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase
{
	public void testTwinsDifferentDoubleEndedBlocks() throws BizViolation{

		// The letter after TEST0 matches the block each unit is planned to: G for 0G, H for 0H.
		String equipmentId01 = "TEST0G01";
		String equipmentId02 = "TEST0H02";
		String equipmentId03 = "TEST0G03";
		String equipmentId04 = "TEST0H04";
		String equipmentId05 = "TEST0G05";
		String equipmentId06 = "TEST0H06";
		String equipmentId07 = "TEST0G07";
		String equipmentId08 = "TEST0H08";
		String equipmentId09 = "TEST0G09";
		String equipmentId10 = "TEST0H10";
		String equipmentId11 = "TEST0G11";
		String equipmentId12 = "TEST0H12";
		try {
			startHibernateAtYard1111();

			//0G has WG associated at low and LG at high
			//0H has WH associated at low and LH at high
			DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
			FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			// Both the ASC blocks and their wheeled transfer zones are set to face east.
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0GCMP", fieldChanges);
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WG", fieldChanges);

			DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
			fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0HCMP", fieldChanges);
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WH", fieldChanges);

			// Associations are purged before both the low-row and high-row ones are added. Purging
			// after the high-row add would drop LG and LH.
			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWLOW);

			YardTestUtils.purgeAllTZAssociations(blTzPair2._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair2._ascBlock, blTzPair2._tzBlock, TZBlockAssociationEnum.ROWLOW);

			// LG and LH keep the default wheeled field changes, with no direction set.
			StackBlock additionalTz1 = YardTestUtils.findOrCreateStackBlock("LG", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			StackBlock additionalTz2 = YardTestUtils.findOrCreateStackBlock("LH", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, additionalTz1, TZBlockAssociationEnum.ROWHIGH);
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair2._ascBlock, additionalTz2, TZBlockAssociationEnum.ROWHIGH);

			// Each end/start pair ends the session and opens a new one, so the setup written so
			// far is seen by the steps that follow.
			endHibernate();
			startHibernateAtYard1111();

			ControlTestUtils.initializeStackStatusForBlock("WG");
			ControlTestUtils.initializeStackStatusForBlock("WH");

			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();

			// WG and WH get status "04" on their end row, while LG and LH get "00". The expected
			// blocks below rely on these values.
			setTPRackStatusesForWholeEndTZRow("WG", "04");
			setTPRackStatusesForWholeEndTZRow("WH", "04");

			setTPRackStatusesForWholeEndTZRow("LG", "00");
			setTPRackStatusesForWholeEndTZRow("LH", "00");

			//clear all EC events
			ControlTestUtils.purgeAllEcEvents();
			endHibernate();
			startHibernateAtYard1111();

			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0051.1", equipmentId01, null, "0G", true);
			assertNotNull(loadWi1);

			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0031.1", equipmentId02, null, "0H", true);
			assertNotNull(loadWi2);

			WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0051.1", equipmentId03, null, "0G", true);
			assertNotNull(loadWi3);

			WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0031.1", equipmentId04, null, "0H", true);
			assertNotNull(loadWi4);

			WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0051.1", equipmentId05, null, "0G", true);
			assertNotNull(loadWi5);

			WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0031.1", equipmentId06, null, "0H", true);
			assertNotNull(loadWi6);

			// Each twin pairs a 0G instruction with a 0H instruction, so every twin spans the two
			// different double-ended blocks.
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			ControlTestUtils.twinUpPlans(loadWi3, loadWi4);
			ControlTestUtils.twinUpPlans(loadWi5, loadWi6);

			// Keys are kept because the entity objects belong to the session that ends below.
			// Later steps reload them by key in each new session. wiKey4 is never reloaded.
			Serializable wiKey1 = loadWi1.getPrimaryKey();
			Serializable wiKey2 = loadWi2.getPrimaryKey();
			Serializable wiKey3 = loadWi3.getPrimaryKey();
			Serializable wiKey5 = loadWi5.getPrimaryKey();
			Serializable wiKey6 = loadWi6.getPrimaryKey();

			// WG, LG and WH accept WS moves, LH does not. The first request below for the 0H twin
			// therefore expects WH.
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			setWSMoveKindAllowedForTZ(additionalTz1, true);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
			// LH is switched on and off through the rest of the test. Each expected block depends
			// on the switches in force at that point.
			setWSMoveKindAllowedForTZ(additionalTz2, false);

			endHibernate();
			startHibernateAtYard1111();

			loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey2);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi2);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

			// The first request passes 0 as the bin key, while later ones pass the bin of the
			// instruction's from- or to-position.
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			WorkInstruction tzWi = tzWiList.get(0);
			assertEquals("WH", tzWi.getWiPosition().getBlockName());

			endHibernate();
			startHibernateAtYard1111();

			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);

			wiList.clear();
			wiList.add(loadWi1);

			updatedReservations.clear();

			// The 0G twin lands on the high-row zone LG, as a position that is not asynchronous.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, loadWi1.getWiFromPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiPosition().getBlockName());
			assertFalse(tzWi.getWiPosition().isAsynchronousTp());

			endHibernate();
			startHibernateAtYard1111();

			loadWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey3);

			wiList.clear();
			wiList.add(loadWi3);

			updatedReservations.clear();

			Serializable binKey = loadWi3.getWiFromPosition().getPosBin().getAbnGkey();
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, binKey, QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiPosition().getBlockName());
			assertFalse(tzWi.getWiPosition().isAsynchronousTp());

			// LH is allowed and WG disallowed before loadWi3 is retried with REFINE. The result is
			// still expected to stay on LG.
			setWSMoveKindAllowedForTZ(additionalTz2, true);
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, false);

			endHibernate();
			startHibernateAtYard1111();

			// The transfer instruction made for loadWi3 is re-fetched in the new session and
			// purged, and the flush pushes the delete out, so the next call for loadWi3 runs
			// without it.
			tzWi = (WorkInstruction)WorkInstruction.hydrate(tzWi.getPrimaryKey());
			tzWi.purge();
			_hibernateApi.flush();

			endHibernate();
			startHibernateAtYard1111();

			loadWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey3);

			wiList.clear();
			wiList.add(loadWi3);

			updatedReservations.clear();

			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, binKey, QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiPosition().getBlockName());
			assertFalse(tzWi.getWiPosition().isAsynchronousTp());

			// WG is allowed again before loadWi5. These switches are set in this session and then
			// committed by the restart below.
			setWSMoveKindAllowedForTZ(additionalTz2, true);
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();

			loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey5);

			wiList.clear();
			wiList.add(loadWi5);

			updatedReservations.clear();

			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, loadWi5.getWiFromPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiPosition().getBlockName());
			assertFalse(tzWi.getWiPosition().isAsynchronousTp());

			setWSMoveKindAllowedForTZ(additionalTz2, true);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, false);

			endHibernate();
			startHibernateAtYard1111();

			loadWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey6);

			wiList.clear();
			wiList.add(loadWi6);

			updatedReservations.clear();

			// LG is passed in the block-list argument, and the expected result is LH, the other
			// block's high-row zone, not LG.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),Arrays.asList(additionalTz1), false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LH", tzWi.getWiPosition().getBlockName());

			endHibernate();
			startHibernateAtYard1111();

			loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey5);
			WorkInstruction ascWi = loadWi5.getPreviousWorkInstruction();

			wiList.clear();
			wiList.add(ascWi);

			updatedReservations.clear();

			// This request is for the instruction before loadWi5, not loadWi5 itself, with REFINE.
			// Unlike the earlier LG results, it must come back as an asynchronous TP position.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, loadWi5.getWiFromPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiPosition().getBlockName());
			assertTrue(tzWi.getWiPosition().isAsynchronousTp());

			setWSMoveKindAllowedForTZ(additionalTz2, false);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();

			loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey5);
			ascWi = loadWi5.getPreviousWorkInstruction();

			wiList.clear();
			wiList.add(ascWi);

			updatedReservations.clear();

			// Same request as above, but with WG passed in the block-list argument. The result
			// must be WG and no longer asynchronous.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, loadWi5.getWiFromPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),Arrays.asList(blTzPair1._tzBlock), false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("WG", tzWi.getWiPosition().getBlockName());
			assertFalse(tzWi.getWiPosition().isAsynchronousTp());

			setWSMoveKindAllowedForTZ(additionalTz2, false);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();
			// Load-phase moves and history are purged in a fresh session before the discharge
			// phase starts on the same blocks.
			purgeMovesAndHistory();
			endHibernate();
			startHibernateAtYard1111();

			WorkInstruction dischWi7 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0052.1", equipmentId07,null, "0G", true);
			assertNotNull(dischWi7);

			// Every 0H discharge uses slot "0012.1" and every 0G discharge uses "0052.1", all in
			// bay "B00100.1".
			WorkInstruction dischWi8 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0012.1", equipmentId08,null, "0H", true);
			assertNotNull(dischWi8);

			WorkInstruction dischWi9 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0052.1", equipmentId09,null, "0G", true);
			assertNotNull(dischWi9);

			WorkInstruction dischWi10 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0012.1", equipmentId10,null, "0H", true);
			assertNotNull(dischWi10);

			WorkInstruction dischWi11 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0052.1", equipmentId11,null, "0G", true);
			assertNotNull(dischWi11);

			WorkInstruction dischWi12 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0012.1", equipmentId12,null, "0H", true);
			assertNotNull(dischWi12);

			ControlTestUtils.twinUpPlans(dischWi7, dischWi8);
			ControlTestUtils.twinUpPlans(dischWi9, dischWi10);
			ControlTestUtils.twinUpPlans(dischWi11, dischWi12);

			Serializable wiKey7 = dischWi7.getPrimaryKey();
			Serializable wiKey8 = dischWi8.getPrimaryKey();
			Serializable wiKey9 = dischWi9.getPrimaryKey();
			Serializable wiKey11 = dischWi11.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();

			dischWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey8);

			wiList.clear();
			wiList.add(dischWi8);
			updatedReservations.clear();

			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			// The exact source bin is asserted, not just the block, when the bin-key argument is
			// 0.
			assertEquals("WH0411", tzWi.getWiFromPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			dischWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);

			wiList.clear();
			wiList.add(dischWi7);
			updatedReservations.clear();

			// For discharges the transfer zone is the source, so from this point the asserts check
			// the from-position rather than the WI position.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, dischWi7.getWiPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiFromPosition().getBlockName());
			assertFalse(tzWi.getWiFromPosition().isAsynchronousTp());

			endHibernate();
			startHibernateAtYard1111();

			dischWi9 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey9);

			wiList.clear();
			wiList.add(dischWi9);
			updatedReservations.clear();

			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, dischWi9.getWiPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiFromPosition().getBlockName());
			assertFalse(tzWi.getWiFromPosition().isAsynchronousTp());

			// This change is made without a session restart, so the request for dischWi11 that
			// follows runs in the same session as the change.
			setWSMoveKindAllowedForTZ(additionalTz2, true);

			dischWi11 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey11);

			wiList.clear();
			wiList.add(dischWi11);
			updatedReservations.clear();

			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, dischWi11.getWiPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiFromPosition().getBlockName());
			assertFalse(tzWi.getWiFromPosition().isAsynchronousTp());

			endHibernate();
			startHibernateAtYard1111();

			dischWi11 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey11);

			wiList.clear();
			wiList.add(dischWi11);
			updatedReservations.clear();

			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, dischWi11.getWiPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiFromPosition().getBlockName());
			assertFalse(tzWi.getWiFromPosition().isAsynchronousTp());

			endHibernate();
			startHibernateAtYard1111();

			dischWi11 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey11);

			wiList.clear();
			wiList.add(dischWi11);
			updatedReservations.clear();

			// Passing WG with REFINE moves the source from LG to WG and makes it asynchronous,
			// mirroring the load case above.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, dischWi11.getWiPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),Arrays.asList(blTzPair1._tzBlock), false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("WG", tzWi.getWiFromPosition().getBlockName());
			assertTrue(tzWi.getWiFromPosition().isAsynchronousTp());

			endHibernate();
		} finally
		{
			// Cleanup opens its own session, since the body may have ended its session or failed
			// mid-way. It purges all twelve units whether or not the test passed.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId01);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId02);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId03);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId04);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId05);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId06);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId07);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId08);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId09);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId10);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId11);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId12);

			endHibernate();
		}
	}
}
