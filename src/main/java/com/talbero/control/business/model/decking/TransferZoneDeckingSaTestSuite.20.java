package com.talbero.control.business.model.decking;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Transfer-zone decking tests. Each test commits its setup in separate Hibernate sessions so the
 * code under test reads committed rows. Entities kept across sessions are reloaded by primary key
 * before use.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

	public void testAvoidTzDeckingIfContextWiChanged() throws Exception {
		String equipmentId1 = "TEST0M01";
		String equipmentId2 = "TEST0M02";
		try {
			startHibernateAtYard1111();

			// load a pair of stack and TZ blocks
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			// Remove existing TZ associations of 0ICMP, so WI is its only transfer zone, via
			// ROWHIGH.
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WI");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			endHibernate();

			startHibernateAtYard1111();
			// first work instruction
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82",
				_qcCheKey, "0011.1", equipmentId1, null, "0I", true);
			loadWi1.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
			Serializable loadWiKey1 = loadWi1.getPrimaryKey();

			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.84",
				_qcCheKey, "0011.1", equipmentId2, null, "0I", true);
			loadWi2.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
			Serializable loadWiKey2 = loadWi2.getPrimaryKey();

			// Only vessel loads are allowed into the TZ block. This is set after both load WIs
			// exist.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			endHibernate();

			startHibernateAtYard1111();

			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey1);

			List<WorkInstruction> wiList = new ArrayList();
			wiList.add(loadWi1);
			List<Serializable> avoidStackList = new ArrayList<Serializable>();
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, null, updatedReservations, 0,
				QueueServerClass.getUndefinedTransferTypeRequest(), null, false, avoidStackList, null, "WI0414", null, null);

            assertEquals("WI0414", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());
            assertTrue(LocTypeEnum.VESSEL.equals(tzWiList.get(0).getWiToPosition().getPosLocType()));
            // The preceding yard move starts at the position given when the WI was created: block
            // 0I, row 0011.
            assertEquals("0I0011", tzWiList.get(0).getPreviousWorkInstruction().getWiFromPosition().getPosBin().getAbnName());

			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);

			// The lists are reused. Clearing them keeps loadWi1 and the results of the first call
			// out of the second call.
			wiList.clear();
			wiList.add(loadWi2);
			avoidStackList.clear();
			updatedReservations.clear();
			tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, null, updatedReservations, 0,
				QueueServerClass.getUndefinedTransferTypeRequest(), null, false, avoidStackList, null, null, "WI0414", null);

            assertEquals("WI0414", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());
            assertTrue(LocTypeEnum.VESSEL.equals(tzWiList.get(0).getWiToPosition().getPosLocType()));
            assertEquals("0I0011", tzWiList.get(0).getPreviousWorkInstruction().getWiFromPosition().getPosBin().getAbnName());

			endHibernate();
		} finally {
			// Runs even when an assertion fails, so units with these equipment ids don't carry
			// over into later runs. Blocks and associations are left in place.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}

	}


	/**
	 * Three scenarios, each started with no TZ_DECKING locks: outbound dispatch, discharge
	 * dispatch, and WI creation without dispatch. Each expects exactly one of WB, SB and LB to be
	 * locked.
	 */
	public void testAcquireLockWithoutDecking() throws Exception {
		String equipmentId1 = "TEST0B01";
		try {
			startHibernateAtYard1111();

			// load a pair of stack and TZ blocks
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0BCMP", YardTestUtils.getDefaultAscBlockFieldChanges());

			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			StackBlock sideTZ = YardTestUtils.findOrCreateStackBlock("SB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			StackBlock anotherAdditionalTZ = YardTestUtils.findOrCreateStackBlock("LB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WB");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			setWSMoveKindAllowedForTZ(sideTZ, true);
			setWSMoveKindAllowedForTZ(anotherAdditionalTZ, true);
			endHibernate();

			startHibernateAtYard1111();
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			setWSMoveKindAllowedForTZ(sideTZ, true);
			setWSMoveKindAllowedForTZ(anotherAdditionalTZ, true);
			// Clear TZ_DECKING locks before any dispatch, so the assertions see only locks taken
			// by this test.
			ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);

			endHibernate();
			startHibernateAtYard1111();

			// first AGV assignment
			Che theAgv = ControlTestUtils.initAgvChe("AGV05");
			Che theAsc = ControlTestUtils.initAscChe("ASC05");

			endHibernate();
			startHibernateAtYard1111();

			// create work instruction to assign
			YardSection sect = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._ascBlock, 1L);
			// Row 1, column 3 of 0BCMP. The source slot is the stack name plus tier 1, joined by
			// ".".
			YardStack stk = YardStack.findYardStackFromSectionAndColumnIndex(sect, 3L);

			WorkInstruction tzWi = arrangeTPReservationForOutboundAGVandASC(
				blTzPair._ascBlock, blTzPair._tzBlock, stk.getAbnName() + "." + stk.getTierName(1L), "WB0411", equipmentId1, "AGV05", "ASC05");
			Serializable wiKey = tzWi.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();
			theAgv = Che.hydrate(theAgv.getPrimaryKey());

			// unassign agv
			WorkAssignment workAssignment = getControlFinder().findActiveWorkAssignmentForChe(theAgv);
			getControlDispatcher().cancelDispatch(workAssignment, "", new Date());

			endHibernate();
			startHibernateAtYard1111();

			tzWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(tzWi.getWiUyv().getUyvGkey(), tzWi
				.getWiToPosition(), QueueServerClass.getUndefinedTransferTypeRequest());
			CheAssignment cheAssignment = new CheAssignment(theAgv.getPrimaryKey(), Arrays
				.asList(new CheUnitAssignment[]{cheUnitAssignment}), WaMovePurposeEnum.ITV_RECEIVE);

			getControlDispatcher().dispatch(cheAssignment);

			endHibernate();
			startHibernateAtYard1111();

			// After the dispatch, only WB, the TZ block associated with 0BCMP, is locked. The
			// unrelated TZ blocks SB and LB must stay unlocked.
			boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
			assertTrue(isLocked);

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, sideTZ.getAbnName());
			assertFalse(isLocked);

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, anotherAdditionalTZ.getAbnName());
			assertFalse(isLocked);

			// Moves, CHEs and locks are purged between scenarios. AGV05 and ASC05 are recreated
			// under the same names in the next scenario.
			purgeMovesAndHistory();
			theAgv.purge();
			theAsc.purge();

			ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);
			endHibernate();

			// second AGV assignment
			startHibernateAtYard1111();
			theAgv = ControlTestUtils.initAgvChe("AGV05");
			theAsc = ControlTestUtils.initAscChe("ASC05");
			endHibernate();
			startHibernateAtYard1111();

			// create discharge work instruction
			tzWi = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0019.1", equipmentId1,
				null, "SB", Boolean.FALSE);
			wiKey = tzWi.getPrimaryKey();

			// Mark the discharge as imminent and definite before it is dispatched.
			tzWi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			tzWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

			endHibernate();
			startHibernateAtYard1111();
			tzWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);

			// The discharge into SB is followed by an inter-block move from SB to 0B. Move numbers
			// 1.0 and 2.0 below put the discharge first.
			WorkInstruction nextWi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
				"0011.1", "0011.1", equipmentId1, tzWi.getWiUfv(), "SB", "0B");

			tzWi.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0d);
			nextWi.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0d);

			endHibernate();
			startHibernateAtYard1111();
			tzWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);

			cheUnitAssignment = new CheUnitAssignment(tzWi.getWiUyv().getUyvGkey(), tzWi
				.getWiToPosition(), QueueServerClass.getUndefinedTransferTypeRequest());
			cheAssignment = new CheAssignment(theAgv.getPrimaryKey(), Arrays
				.asList(new CheUnitAssignment[]{cheUnitAssignment}), WaMovePurposeEnum.ITV_RECEIVE);

			getControlDispatcher().dispatch(cheAssignment);
			endHibernate();

			startHibernateAtYard1111();
			// In this scenario the lock follows the discharge destination SB, not WB, which is the
			// TZ block associated with 0BCMP.
			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
			assertFalse(isLocked);

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, sideTZ.getAbnName());
			assertTrue(isLocked);

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, anotherAdditionalTZ.getAbnName());
			assertFalse(isLocked);

			purgeMovesAndHistory();
			theAgv.purge();
			theAsc.purge();

			endHibernate();

			startHibernateAtYard1111();
			theAgv = ControlTestUtils.initAgvChe("AGV05");
			// Locks from the discharge scenario are cleared, so only LB can be locked when this
			// scenario ends.
			ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);

			endHibernate();
			startHibernateAtYard1111();

			// create a work instruction
			tzWi = arrangeTPReservationForOutboundAGVandASC(
				blTzPair._ascBlock, anotherAdditionalTZ, stk.getAbnName() + "." + stk.getTierName(1L), "LB0-11", equipmentId1, "AGV05", "ASC05");
			wiKey = tzWi.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();

			tzWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);

			cheUnitAssignment = new CheUnitAssignment(tzWi.getWiUyv().getUyvGkey(), tzWi
				.getWiToPosition(), QueueServerClass.getUndefinedTransferTypeRequest());

			// The lock on LB is expected from this call alone, with no dispatch. Only LB, the TZ
			// block this reservation used, may hold a TZ_DECKING lock afterwards.
			_controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, theAgv);

			endHibernate();
			startHibernateAtYard1111();

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
			assertFalse(isLocked);

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, sideTZ.getAbnName());
			assertFalse(isLocked);

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, anotherAdditionalTZ.getAbnName());
			assertTrue(isLocked);

			endHibernate();
		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			endHibernate();
		}


	}

}
