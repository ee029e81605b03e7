package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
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
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import java.io.Serializable;
import java.util.Date;

/**
 * Exercises transfer-zone (TZ) decking against work instructions that an ASC or AGV already holds,
 * using one ASC block with a row-high TZ "WM" and a column-low side TZ "SM".
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

	private final AscTasks _ascTasks = new AscTasks();

	/**
	 * The scenarios share one yard setup and run in order, so each depends on the move kinds, CHEs
	 * and WIs the previous one left. Every startHibernate/endHibernate pair is its own session, so
	 * entities are reloaded by primary key in the next session.
	 */
	public void testAvoidTzDeckingRefinementForDispatchedWorkInstructions() throws Exception {
		final String equipmentId1 = "TEST0M01";
		final String equipmentId2 = "TEST0M02";
		final String equipmentId3 = "TEST0M03";
		final String equipmentId4 = "TEST0M04";
		final String equipmentIdOther = "TEST0MOTHER";
		// The finally block purges every unit created here, even when an assertion fails, so the
		// find-or-create helpers start clean on a rerun.
		try {
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0MCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			FieldChanges blockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WM", blockFieldChanges);
			// Purging first leaves the ASC block with only the two TZ associations created next.
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			StackBlock sideTZ = findOrCreateAdditionalTZ(blTzPair._ascBlock, "SM", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WM");
			ControlTestUtils.initializeStackStatusForBlock("SM");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			setWSMoveKindAllowedForTZ(sideTZ, true);
			endHibernate();

			startHibernateAtYard1111();
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0011.2", equipmentId1, null, "0M", true);
			loadWi1.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
			// Keys are captured before endHibernate because the entities themselves are reloaded
			// in later sessions.
			Serializable uyvKey1 = loadWi1.getWiUyv().getPrimaryKey();
			Serializable loadWiKey1 = loadWi1.getPrimaryKey();
			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0012.2", equipmentId2, null, "0M", true);
			loadWi1.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
			Serializable uyvKey2 = loadWi2.getWiUyv().getPrimaryKey();
			Serializable loadWiKey2 = loadWi2.getPrimaryKey();
			WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0051.2", equipmentId3, null, "0M", true);
			loadWi3.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
			Serializable uyvKey3 = loadWi3.getWiUyv().getPrimaryKey();
			Serializable loadWiKey3 = loadWi3.getPrimaryKey();

			// Both TZs accept only vessel loads at this point. Later scenarios toggle these move
			// kinds to give or take away a TZ's commitment.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(sideTZ, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			setTPRackStatusesForStraddleEndTZ(blTzPair._tzBlock);

			// Clears stack status on the TZ's first row only, across every column.
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

			Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_H1");
			Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_H2");
			Serializable cheAgv1Key = cheAgv1.getPrimaryKey();
			Serializable cheAgv2Key = cheAgv2.getPrimaryKey();
			// AGV 2 is placed on the TZ's first stack, at minimum row and minimum column, so its
			// dispatch starts from inside the transfer zone.
			AbstractBin tpForAgv = blTzPair._tzBlock.findStackByRowAndColumn(blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn());
			String tpForAgvStr = tpForAgv.getAbnName();
			cheAgv2.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForAgvStr, "", EquipBasicLengthEnum.BASIC20, true));

			endHibernate();
			startHibernateAtYard1111();
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			Che cheAsc = findOrCreateAscAssignZones("ASC_BLOCK_H", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, sideTZ);
			Serializable ascKey = cheAsc.getPrimaryKey();

			// Scenario 1: ASC load dispatch, AGV carry dispatch, TZ commitment. AGV orphan WI released, ASC load WI changes to first cleared TP

			cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
			// With the ASC WORKING and assigned, the load WI gets its first transfer point (TP).
			// Switching to TRANSFER_DIRECT afterwards makes the AGV carry follow that TP.
			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey1);
			findOrCreateWorkAssignment(cheAsc, loadWi1);
			assertEquals("W022003", loadWi1.getWiFromPosition().getPosBin().getAbnName());
			loadWi1.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);
			endHibernate();

			startHibernateAtYard1111();
			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey1);
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyvKey1, loadWi1.getWiToPosition(), QueueServerClass.getSynchronousTransferTypeRequest(false));
			WorkInstruction carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv1);
			// The carry WI must start at the ASC's TP: the committed TP is kept when the AGV is
			// dispatched.
			assertEquals("W022003", carryWi.getWiFromPosition().getPosBin().getAbnName());

			// Scenario 2: ASC load dispatch, AGV carry dispatch, TZ loses commitment. ASC releases & re-dispatches WI, updates TP selection

			YardTestUtils.createOrUpdateMoveKindsAllowed(sideTZ, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			// An asynchronous request is made first, then a synchronous one in the next session.
			// The asserted TP moves from W023003 to W023005 between them.
			CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyvKey2, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
			_controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment2, cheAgv1);
			assertEquals("W023003", loadWi2.getWiFromPosition().getPosBin().getAbnName());
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			cheUnitAssignment2 = new CheUnitAssignment(uyvKey2, loadWi2.getWiToPosition(), QueueServerClass.getSynchronousTransferTypeRequest(false));
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment2, cheAgv1);
			assertEquals("W023005", carryWi.getWiFromPosition().getPosBin().getAbnName());

			// Scenario 3: ASC load dispatch, AGV dispatch should wait for other TZ commitment. ASC releases & re-dispatches w/ same TP, AGV WI released

			YardTestUtils.createOrUpdateMoveKindsAllowed(sideTZ, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			// With the main TZ limited to discharges, the ASC that serves only the side TZ must
			// pick SM0059.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
			endHibernate();

			startHibernateAtYard1111();
			Che cheAscLS = findOrCreateAscAssignZones("ASC_BLOCK_H_LS", chePool, pow, blTzPair._ascBlock, sideTZ, null);
			cheAscLS.setCheStatusEnum(CheStatusEnum.WORKING);
			loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey3);
			findOrCreateWorkAssignment(cheAscLS, loadWi3);
			assertEquals("SM0059", loadWi3.getWiFromPosition().getPosBin().getAbnName());
			loadWi3.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);
			// The main TZ accepts loads again before the AGV dispatch, yet the TP already chosen
			// must stay SM0059.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			endHibernate();

			startHibernateAtYard1111();
			// This control manager skips the yard path check, so the AGV at the TZ stack can be
			// dispatched.
			IControlManager controlManagerNoYardPathCheck = BaseTzDeckingTestCase.getMockControlManagerNoYardPathCheck();
			cheAgv2 = Che.hydrate(cheAgv2Key);
			loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey3);
			CheUnitAssignment cheUnitAssignment3 = new CheUnitAssignment(uyvKey3, loadWi3.getWiToPosition(), QueueServerClass.getSynchronousTransferTypeRequest(false));
			controlManagerNoYardPathCheck.findOrCreateWIForCheUnitAssignment(cheUnitAssignment3, cheAgv2);
			assertEquals("SM0059", loadWi3.getWiFromPosition().getPosBin().getAbnName());
			endHibernate();

			startHibernateAtYard1111();
			// Moves, the side-TZ ASC and AGV 2 are recreated so the discharge case starts without
			// Scenario 3's work. AGV 2's position is set again because the CHE is new.
			purgeMovesAndHistory();
			ControlTestUtils.purgeChe("ASC_BLOCK_H_LS");
			cheAscLS = findOrCreateAscAssignZones("ASC_BLOCK_H_LS", chePool, pow, blTzPair._ascBlock, sideTZ, null);
			cheAscLS.setCheStatusEnum(CheStatusEnum.WORKING);
			cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_H2");
			cheAgv2.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForAgvStr, "", EquipBasicLengthEnum.BASIC20, true));

			YardTestUtils.createOrUpdateMoveKindsAllowed(sideTZ, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
			WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0051.1", equipmentId4, null, "0M", false);
			Serializable dischWi4Key = dischWi4.getPrimaryKey();
			Serializable uyvKey4 = dischWi4.getWiUyv().getPrimaryKey();
			// The unit prefers the row-high TZ, but only the side TZ takes discharges at this
			// moment, so the dispatched AGV goes to SM0059.
			dischWi4.getWiUfv().setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.ROWHIGH);
			endHibernate();

			startHibernateAtYard1111();
			dischWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, dischWi4Key);
			dischWi4.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
			WorkAssignment dispatchedAgvWorkAssignment = findOrCreateWorkAssignment(cheAgv2, dischWi4, true);
			new BaseTzDeckingTestCase.TestControlDispatcher(false, true).dispatch((Serializable) dispatchedAgvWorkAssignment.getPrimaryKey());
			assertEquals("SM0059", dischWi4.getWiToPosition().getPosBin().getAbnName());
			// The ASC's discharge WI is the next WI after the AGV's carry. Opening the main TZ to
			// discharges afterwards must not pull the TP over to the preferred row-high side.
			WorkInstruction ascDischWi = dischWi4.getNextWorkInstruction();
			Serializable ascDischWiKey = ascDischWi.getPrimaryKey();
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
			endHibernate();

			startHibernateAtYard1111();
			ascDischWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, ascDischWiKey);
			findOrCreateWorkAssignment(cheAscLS, ascDischWi, true);
			endHibernate();

			startHibernateAtYard1111();
			cheAgv2 = Che.hydrate(cheAgv2Key);
			dischWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, dischWi4Key);
			CheUnitAssignment cheUnitAssignment4 = new CheUnitAssignment(uyvKey4, dischWi4.getWiToPosition(), QueueServerClass.getSynchronousTransferTypeRequest(false));
			controlManagerNoYardPathCheck.findOrCreateWIForCheUnitAssignment(cheUnitAssignment4, cheAgv2);
			assertEquals("SM0059", dischWi4.getWiToPosition().getPosBin().getAbnName());
			endHibernate();

			// Scenario 4: ASC deck check, should be performed for outbound WIs which are associated with a dispatched AGV load WI
			startHibernateAtYard1111();
			purgeMovesAndHistory();
			ControlTestUtils.purgeChe("ASC_BLOCK_H");
			ControlTestUtils.purgeChe("AGV_BLOCK_H");
			chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			cheAsc = findOrCreateAscAssignZones("ASC_BLOCK_H", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, sideTZ);
			cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
			cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_H1");
			cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_H2");
			cheAgv2.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForAgvStr, "", EquipBasicLengthEnum.BASIC20, true));
			cheAgv1.setCheStatusEnum(CheStatusEnum.WORKING);
			cheAgv2.setCheStatusEnum(CheStatusEnum.WORKING);
			// YardMove is allowed on the main TZ along with VeslLoad for this scenario.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove});
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0011.2", equipmentId1, null, "0M", true);
			loadWiKey2 = loadWi2.getPrimaryKey();
			uyvKey2 = loadWi2.getWiUyv().getPrimaryKey();
			setTPRackStatusesForStraddleEndTZ(blTzPair._tzBlock);
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			WorkAssignment dispatchedAscWorkAssignment = findOrCreateWorkAssignment(cheAsc, loadWi2);
			new BaseTzDeckingTestCase.TestControlDispatcher(false, false).dispatch((Serializable) dispatchedAscWorkAssignment.getPrimaryKey());
			assertEquals("W022003", loadWi2.getWiFromPosition().getPosBin().getAbnName());
			LocPosition rackPos = loadWi2.getWiFromPosition();
			// The rack position is saved before the abort, so the ASC WI can later be returned to
			// it.
			getControlDispatcher().abortDispatch(dispatchedAscWorkAssignment, null, "ABORTED");
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			// A synchronous re-dispatch must choose a TP other than W022003.
			new BaseTzDeckingTestCase.TestControlDispatcher(false, true, false, QueueServerClass.getSynchronousTransferTypeRequest(false)).dispatch((Serializable) dispatchedAscWorkAssignment.getPrimaryKey());
			assertFalse("W022003".equals(loadWi2.getWiFromPosition().getPosBin().getAbnName()));
			String tpAlreadySelected = "W022003.1";
			// A reservation for another inbound ASC is placed on the first TP, and the ASC WI is
			// moved back to the saved rack position, before the next assignment.
			arrangeTPReservationForInboundASC(blTzPair._ascBlock, blTzPair._tzBlock, tpAlreadySelected, "0M0031.1", equipmentIdOther, "ASC_OTHER");
			loadWi2.getPreviousWorkInstruction().setFieldValue(MovesField.WI_POSITION, rackPos);
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			findOrCreateWorkAssignment(cheAsc, loadWi2);
			// With W022003 reserved, the reassigned load lands on W023003.
			assertEquals("W023003", loadWi2.getWiFromPosition().getPosBin().getAbnName());
			endHibernate();

			startHibernateAtYard1111();
			cheAsc = Che.hydrate(ascKey);
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			WorkInstruction ascWi = loadWi2.getPreviousWorkInstruction();
			ascWi.getPrimaryKey();
			findOrCreateWorkAssignment(cheAsc, ascWi);
			// The ASC is stepped through moving to lift, lifted and at TZ laden, so it is
			// LADENATROW before the AGV is dispatched.
			_ascTasks.processAscMovingToLiftContainer(ascWi.getWiCheWorkAssignment(), new Date());
			_ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
			_ascTasks.processAscAtTzLaden(ascWi.getWiCheWorkAssignment(), new Date());
			assertTrue(CheJobStepStateEnum.LADENATROW.equals(cheAsc.getCheJobStepStateEnum()));
			// The chosen TP stack is temporarily blocked. The AGV dispatch below, with an
			// undefined transfer type, must still keep W023003 for the laden ASC.
			StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), loadWi2.getWiFromPosition().getPosBin(), "");
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			CheUnitAssignment cheUnitAssignment5 = new CheUnitAssignment(uyvKey2, loadWi2.getWiToPosition(), QueueServerClass.getUndefinedTransferTypeRequest());
			cheAgv1 = Che.hydrate(cheAgv1Key);
			_controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment5, cheAgv1);
			assertEquals("W023003", loadWi2.getWiFromPosition().getPosBin().getAbnName());
			endHibernate();
		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther);
			endHibernate();
		}
	}

}
