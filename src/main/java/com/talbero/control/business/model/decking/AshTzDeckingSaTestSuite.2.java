package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Purpose of this class is to test algorithms for decking containers.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {


	/**
	 * Invokes and verifies the decker.
	 *
	 * @throws Exception if exception occurs
	 */
	public void testLoadsMixedLength() throws Exception {
		// Units 3, 6, 7, 9 and 10 are later re-typed as 4200. The rest keep whatever type the work
		// instruction helper gives them, so the test mixes two container lengths in one block.
		String equipmentId1 = "TEST0201";
		String equipmentId2 = "TEST0202";
		String equipmentId3 = "TEST0203";
		String equipmentId4 = "TEST0204";
		String equipmentId5 = "TEST0205";
		String equipmentId6 = "TEST0206";
		String equipmentId7 = "TEST0207";
		String equipmentId8 = "TEST0208";
		String equipmentId9 = "TEST0209";
		String equipmentId10 = "TEST0210";

		// The blocks are created in their own session and committed before any later session looks
		// them up.
		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
		endHibernate();

		startHibernateAtYard1111();
		// The TZ block is emptied first, because every expected slot below assumes the decker
		// starts from an empty block.
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

		// All ASHs are placed at this one 20-foot position, so the starting point is the same for
		// every decision.
		LocPosition locForAsh = LocPosition.createYardPosition(
				ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1l);
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Serializable ash1Key = theAsh1.getPrimaryKey();

		// Each unit gets its own work instruction with the same vessel visit, QC and "02"
		// argument, so only the unit and its type change from case to case.
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0011.1", equipmentId1, null, //no pregame number
				"02", false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		// Every work instruction gets sequence 1, so sequence order gives the decker no reason to
		// prefer one slot over another.
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		// Committing here makes the work instruction and unit visible to the dispatch in the next
		// session.
		endHibernate();
		startHibernateAtYard1111();

		// Each assignment carries one unit, using the asynchronous transfer type and the
		// instruction's to-position.
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		// One dispatcher serves all ten assignments. Each later slot choice depends on the slots
		// filled by the earlier dispatches and committed at each endHibernate.
		IControlDispatcher controlDispatcher = new BaseTzDeckingTestCase.TestControlDispatcher("TEST1_TZ_DECKER");
		// The instruction is reloaded in the current session so that getWiFromPosition reflects
		// the slot the dispatch assigns.
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		controlDispatcher.dispatch(cheAssignment);
		// The first unit lands at A007 tier 1. The later asserts fill A007 and B007 to tier 2
		// before row 005 is used, and place the 4200 units in A002 and B002.
		assertEquals("W2A007.1", loadWi1.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);
		Serializable ash2Key = theAsh2.getPrimaryKey();

		WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0011.2", equipmentId2, null, //no pregame number
				"02", false);
		Serializable loadWi2Key = loadWi2.getPrimaryKey();
		Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
		loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W2B007.1", loadWi2.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh3 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
		theAsh3.setCheLastKnownLocPos(locForAsh);
		Serializable ash3Key = theAsh3.getPrimaryKey();

		WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0011.3", equipmentId3, null, //no pregame number
				"02", false);
		Serializable loadWi3Key = loadWi3.getPrimaryKey();
		Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
		// The container is re-typed to 4200 after its work instruction exists and before it is
		// dispatched, so the decker sees the new type when it picks a slot.
		Container.findOrCreateContainer(equipmentId3, "4200", DataSourceEnum.TESTING);
		loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		controlDispatcher.dispatch(cheAssignment);
		// The first 4200 unit goes to row 002, not the 007 stacks that the earlier units used, so
		// the decker separates the two types by row.
		assertEquals("W2A002.1", loadWi3.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh4 = ControlTestUtils.initAhtChe("ASH04", CheKindEnum.ASH);
		theAsh4.setCheLastKnownLocPos(locForAsh);
		Serializable ash4Key = theAsh4.getPrimaryKey();

		WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0011.4", equipmentId4, null, //no pregame number
				"02", false);
		Serializable loadWi4Key = loadWi4.getPrimaryKey();
		Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();
		loadWi4.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash4Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi4 = WorkInstruction.hydrate(loadWi4Key);
		controlDispatcher.dispatch(cheAssignment);
		// A007 is reused at tier 2 instead of a new stack, so filling existing stacks is expected
		// to come first.
		assertEquals("W2A007.2", loadWi4.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh5 = ControlTestUtils.initAhtChe("ASH05", CheKindEnum.ASH);
		theAsh5.setCheLastKnownLocPos(locForAsh);
		Serializable ash5Key = theAsh5.getPrimaryKey();

		WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0012.1", equipmentId5, null, //no pregame number
				"02", false);
		Serializable loadWi5Key = loadWi5.getPrimaryKey();
		Serializable uyv5Key = loadWi5.getWiUyv().getPrimaryKey();
		loadWi5.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv5Key, loadWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash5Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi5 = WorkInstruction.hydrate(loadWi5Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W2B007.2", loadWi5.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh6 = ControlTestUtils.initAhtChe("ASH06", CheKindEnum.ASH);
		theAsh6.setCheLastKnownLocPos(locForAsh);
		Serializable ash6Key = theAsh6.getPrimaryKey();

		WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0012.2", equipmentId6, null, //no pregame number
				"02", false);
		Serializable loadWi6Key = loadWi6.getPrimaryKey();
		Serializable uyv6Key = loadWi6.getWiUyv().getPrimaryKey();

		Container.findOrCreateContainer(equipmentId6, "4200", DataSourceEnum.TESTING);
		loadWi6.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv6Key, loadWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash6Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi6 = WorkInstruction.hydrate(loadWi6Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W2A002.2", loadWi6.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh7 = ControlTestUtils.initAhtChe("ASH05", CheKindEnum.ASH);
		theAsh5.setCheLastKnownLocPos(locForAsh);
		Serializable ash7Key = theAsh7.getPrimaryKey();

		WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0012.3", equipmentId7, null, //no pregame number
				"02", false);
		Serializable loadWi7Key = loadWi7.getPrimaryKey();
		Serializable uyv7Key = loadWi7.getWiUyv().getPrimaryKey();

		Container.findOrCreateContainer(equipmentId7, "4200", DataSourceEnum.TESTING);
		loadWi7.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv7Key, loadWi7.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash7Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi7 = WorkInstruction.hydrate(loadWi7Key);
		controlDispatcher.dispatch(cheAssignment);
		// A002 is full at two tiers, so the next 4200 unit moves to B002 instead of tier 3.
		assertEquals("W2B002.1", loadWi7.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh8 = ControlTestUtils.initAhtChe("ASH06", CheKindEnum.ASH);
		theAsh8.setCheLastKnownLocPos(locForAsh);
		Serializable ash8Key = theAsh6.getPrimaryKey();

		WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0012.4", equipmentId8, null, //no pregame number
				"02", false);
		Serializable loadWi8Key = loadWi8.getPrimaryKey();
		Serializable uyv8Key = loadWi8.getWiUyv().getPrimaryKey();
		loadWi8.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv8Key, loadWi8.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash8Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi8 = WorkInstruction.hydrate(loadWi8Key);
		controlDispatcher.dispatch(cheAssignment);
		// A007 and B007 both hold two units at this point, so this unit is expected to open a new
		// stack at A005 rather than go to tier 3.
		assertEquals("W2A005.1", loadWi8.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh9 = ControlTestUtils.initAhtChe("ASH9", CheKindEnum.ASH);
		theAsh9.setCheLastKnownLocPos(locForAsh);
		Serializable ash9Key = theAsh6.getPrimaryKey();

		WorkInstruction loadWi9 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0013.1", equipmentId9, null, //no pregame number
				"02", false);
		Serializable loadWi9Key = loadWi9.getPrimaryKey();
		Serializable uyv9Key = loadWi9.getWiUyv().getPrimaryKey();

		Container.findOrCreateContainer(equipmentId9, "4200", DataSourceEnum.TESTING);
		loadWi9.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv9Key, loadWi9.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash9Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi9 = WorkInstruction.hydrate(loadWi9Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W2B002.2", loadWi9.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh10 = ControlTestUtils.initAhtChe("ASH10", CheKindEnum.ASH);
		theAsh10.setCheLastKnownLocPos(locForAsh);
		Serializable ash10Key = theAsh6.getPrimaryKey();

		WorkInstruction loadWi10 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				_qcCheKey, "0013.1", equipmentId10, null, //no pregame number
				"02", false);
		Serializable uyv10Key = loadWi10.getWiUyv().getPrimaryKey();

		Container.findOrCreateContainer(equipmentId10, "4200", DataSourceEnum.TESTING);
		loadWi10.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv10Key, loadWi10.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash10Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		// By now A002 and B002 each hold two 4200 units, so the decker is expected to find no slot
		// for this one. The flag makes the test fail if dispatch returns without throwing.
		boolean caughtBizViol = false;
		try {
			controlDispatcher.dispatch(cheAssignment);
		} catch (BizViolation e) {
			// The violation is matched by message key, not by text, so the check does not depend
			// on the message wording.
			assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			caughtBizViol = true;
		}
		assertTrue(caughtBizViol);
		endHibernate();
	}

}
