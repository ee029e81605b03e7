package com.talbero.control.business.model.decking;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {
	
	/**
	 * Test creation of decking work instructions for inter-block yard moves that end in or start
	 * from a transfer zone block.
	 */
	public void testCreateOutboundInterBlockEndTransferZoneWorkInstruction() throws Exception {
		final String equipmentId1 = "TEST0I01";
		final String equipmentId2 = "TEST0I02";
		final String equipmentId3 = "TEST0I03";
		final String equipmentId4 = "TEST0I04";
		try {
			startHibernateAtYard1111();

			// Create the ASC block 0ICMP, the TZ block WI, and their association
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP",
				YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI",
				YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// Clearing existing associations first leaves 0ICMP with only the ROWHIGH link to WI,
			// whatever earlier runs left behind.
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			// Create the ASC block 0KCMP, the TZ block WK, and their association
			DeckingTestUtils.BlockTZPair blTzPairOther = new DeckingTestUtils.BlockTZPair();
			blTzPairOther._ascBlock = YardTestUtils.findOrCreateStackBlock("0KCMP",
				YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPairOther._tzBlock = YardTestUtils.findOrCreateStackBlock("WK",
				YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			YardTestUtils.purgeAllTZAssociations(blTzPairOther._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPairOther._ascBlock, blTzPairOther._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			// Each end/start pair separates the setup steps, so the next step starts in a fresh
			// session.
			endHibernate();
			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WI");
			ControlTestUtils.initializeStackStatusForBlock("WK");

			setWSMoveKindAllowedForTZ(blTzPair._tzBlock,true);
			setWSMoveKindAllowedForTZ(blTzPairOther._tzBlock,true);

			endHibernate();
			startHibernateAtYard1111();
			// Allow only yard moves in both TZ blocks
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[] {WiMoveKindEnum.YardMove});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPairOther._tzBlock, new WiMoveKindEnum[] {WiMoveKindEnum.YardMove});
			endHibernate();
			startHibernateAtYard1111();

			// Create yard move from 0011.1 in 0I to 0411.1 in WK
			WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1",
				"0411.1", equipmentId1, null, "0I", "WK");
			assertNotNull(yardWi1);

			Serializable wiKey1 = yardWi1.getPrimaryKey();
			endHibernate();
			startHibernateAtYard1111();

			// The instruction is reloaded by key in the new session rather than reusing the object
			// from the ended one.
			yardWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(yardWi1);
			ArrayList<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// With no rack statuses set on WI yet, the call must fail with
			// TZWI_NO_SOLUTIONS_FOUND; the flag makes the test fail if no exception is thrown.
			boolean caughtBizViol = false;
			try {
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0),
					QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			} catch (BizViolation bv) {
				assertEquals("TZWI_NO_SOLUTIONS_FOUND", bv.getMessageKey().getKey());
				caughtBizViol = true;
			}
			assertTrue(caughtBizViol);

			// Once these rack statuses are set, the same instruction is expected to get a transfer
			// position.
			setTPRackStatusesForEndTZDecking("WI");

			// Re-run findOrCreateRequiredTransferWorkInstruction now that the rack statuses are set
			endHibernate();
			startHibernateAtYard1111();
			yardWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
			wiList.clear();
			wiList.add(yardWi1);
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
				Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,
					QueueJob.JobUrgency.UNDEFINED);

			// The list was not cleared after the failed call, so this also checks that the failure
			// added nothing.
			assertTrue(updatedReservations.isEmpty());

			WorkInstruction tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			// The transfer position lies in WI, not in WK, the block named as the destination.
			assertEquals("WI0434", tzWi.getWiPosition().getPosBin().getAbnName());
			
			// Clean up moves and history before next testcase
			endHibernate();
			startHibernateAtYard1111();
			// Purging here keeps the first case's moves from affecting the ones that follow.
			purgeMovesAndHistory();

			endHibernate();
			startHibernateAtYard1111();

			// Create yard move from 0415.1 in WI to 0031.1 in 0K
			WorkInstruction yardWi2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0415.1",
				"0031.1", equipmentId2, null, "WI", "0K");
			assertNotNull(yardWi2);

			Serializable wiKey2 = yardWi2.getPrimaryKey();
			endHibernate();
			startHibernateAtYard1111();

			yardWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey2);
			wiList.clear();
			wiList.add(yardWi2);
			// The list is shared between cases, so it is cleared to make the isEmpty check cover
			// only this call.
			updatedReservations.clear();
			caughtBizViol = false;
			try {
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0),
					QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			} catch (BizViolation bv) {
				assertEquals("TZWI_NO_SOLUTIONS_FOUND", bv.getMessageKey().getKey());
				caughtBizViol = true;
			}
			assertTrue(caughtBizViol);

			// Setting the WK rack statuses and adding VeslLoad to WK's allowed kinds both happen
			// before the retry, so the retry runs with both changes.
			setTPRackStatusesForEndTZDecking("WK");

			// allow yards moves and vessel load
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPairOther._tzBlock, new WiMoveKindEnum[] {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});

			// Re-run findOrCreateRequiredTransferWorkInstruction now that the rack statuses are set
			endHibernate();
			startHibernateAtYard1111();
			yardWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey2);
			wiList.clear();
			wiList.add(yardWi2);
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0),
				QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			assertTrue(updatedReservations.isEmpty());

			tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			assertEquals("WK0434", yardWi2.getWiPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			// Create yard move from 0012.1 in 0I to 0033.1 in 0K
			WorkInstruction yardWi3 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0012.1",
				"0033.1", equipmentId3, null, "0I", "0K");
			assertNotNull(yardWi3);

			Serializable wiKey3 = yardWi3.getPrimaryKey();
			endHibernate();
			startHibernateAtYard1111();

			yardWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey3);
			wiList.clear();
			wiList.add(yardWi3);
			updatedReservations.clear();
			// No failure is expected here, because WI's rack statuses were already set in the
			// first case.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0),
				QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			assertTrue(updatedReservations.isEmpty());

			tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			// Like the first case, the transfer position for a move from 0I is in WI.
			assertEquals("WI0434", tzWi.getWiPosition().getPosBin().getAbnName());

			// Create yard move from 0414.1 in WI to 0414.1 in WK
			WorkInstruction yardWi4 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0414.1",
				"0414.1", equipmentId4, null, "WI", "WK");
			assertNotNull(yardWi4);

			Serializable wiKey4 = yardWi4.getPrimaryKey();
			endHibernate();
			startHibernateAtYard1111();

			yardWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey4);
			wiList.clear();
			wiList.add(yardWi4);
			updatedReservations.clear();
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0),
				QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			assertTrue(updatedReservations.isEmpty());
			tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			assertEquals("WK0414", yardWi4.getWiPosition().getPosBin().getAbnName());

			endHibernate();
		} finally {
			// The four units are purged whether the test passes or fails, so reruns can reuse the
			// same equipment ids.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			endHibernate();
		}
	}
}
