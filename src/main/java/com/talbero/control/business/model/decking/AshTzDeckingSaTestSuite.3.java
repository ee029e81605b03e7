package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Decking tests for a TZ block paired with an ASC block. Each phase runs in its own session
 * between startHibernateAtYard1111 and endHibernate. Only primary keys are carried from one phase
 * to the next, and WIs are re-hydrated before dispatch.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {

    /**
     * Alternates loads and discharges, each on a new ASH placed at the same spot. Expected slots
     * in order: W1A003.1 (load), W1A001.1 (discharge), W1A001.2 (load), W1B001.1 (discharge).
     */
    public void testLoadsDischarges() throws Exception {
        String equipmentId1 = "TEST0101";
        String equipmentId2 = "TEST0102";
        String equipmentId3 = "TEST0103";
        String equipmentId4 = "TEST0104";

        startHibernateAtYard1111();

        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());

        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

        endHibernate();

        startHibernateAtYard1111();
        // Clears stack statuses left in W1, so only the statuses set in this test affect slot
        // choice.
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

        // Every ASH in the test gets this last known position. This keeps carrier position the
        // same across all dispatches.
        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        endHibernate();

        startHibernateAtYard1111();

        // ASH#1
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);

        theAsh1.setCheLastKnownLocPos(locForAsh);

        // The key outlives this session. The Che object itself is not used after endHibernate.
        Serializable ash1Key = theAsh1.getPrimaryKey();

        // Create a load
        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "01", false);
        // These keys are read here so the WI can be re-hydrated and its unit referenced in the
        // next session.
        Serializable loadWi1Key = loadWi1.getPrimaryKey();
        Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();

        loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);

        endHibernate();

        startHibernateAtYard1111();
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

        // One dispatcher serves every dispatch in this test.
        IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
        // Re-hydrating in the current session makes the assertion below read the WI as the
        // dispatch left it.
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the load was routed to the appropriate tz block slot
        assertEquals("W1A003.1", loadWi1.getWiFromPosition().getPosSlot());
        // Read after dispatch, because it is the queue order the discharge at 99 is placed after.
        double wqLoadOrder = loadWi1.getWiWorkQueue().getWqOrder();

        endHibernate();

        startHibernateAtYard1111();

        // ASH#2
        Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);
        Serializable ash2Key = theAsh2.getPrimaryKey();

        // Create a discharge
        WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.2", equipmentId2, null, "01", false);
        Serializable dischWi2Key = dischWi2.getPrimaryKey();
        Serializable uyv2Key = dischWi2.getWiUyv().getPrimaryKey();

        // The discharge is set to CARRY_READY and persisted before its decking request is
        // dispatched.
        dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischWi2);
        // This puts the discharge's work queue after the load's. For example, if the load queue
        // order read at 81 is 5.0, this queue gets 6.0.
        dischWi2.getWiWorkQueue().setFieldValue(MovesField.WQ_ORDER, wqLoadOrder + 1);

        endHibernate();

        startHibernateAtYard1111();

        // Dispatch the decker request
        cheUnitAssignment = new CheUnitAssignment(uyv2Key, dischWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        dischWi2 = WorkInstruction.hydrate(dischWi2Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the discharge was routed to the appropriate TZ block slot
        assertEquals("W1A001.1", dischWi2.getWiToPosition().getPosSlot());
        // Mark this WI as imminent and definite
        dischWi2.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        dischWi2.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        _hibernateApi.update(dischWi2);

        endHibernate();

        startHibernateAtYard1111();

        // ASH#3
        Che theAsh3 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
        theAsh3.setCheLastKnownLocPos(locForAsh);
        Serializable ash3Key = theAsh3.getPrimaryKey();

        // Create a load
        WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.1", equipmentId3, null, "01", false);
        Serializable loadWi3Key = loadWi3.getPrimaryKey();
        Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();

        loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);

        endHibernate();

        startHibernateAtYard1111();

        // Dispatch the decker request
        cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi3 = WorkInstruction.hydrate(loadWi3Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the load was routed to appropriate TZ block position
        assertEquals("W1A001.2", loadWi3.getWiFromPosition().getPosSlot());

        endHibernate();

        startHibernateAtYard1111();

        // ASH#4
        Che theAsh4 = ControlTestUtils.initAhtChe("ASH04", CheKindEnum.ASH);
        theAsh4.setCheLastKnownLocPos(locForAsh);
        Serializable ash4Key = theAsh4.getPrimaryKey();

        // Create a discharge
        WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0012.2", equipmentId4, null, "01", false);
        Serializable dischWi4Key = dischWi4.getPrimaryKey();
        Serializable uyv4Key = dischWi4.getWiUyv().getPrimaryKey();

        dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischWi4);

        endHibernate();

        startHibernateAtYard1111();

        // Dispatch the decker request
        cheUnitAssignment = new CheUnitAssignment(uyv4Key, dischWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash4Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        dischWi4 = WorkInstruction.hydrate(dischWi4Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the discharge was routed to the appropriate TZ block
        assertEquals("W1B001.1", dischWi4.getWiToPosition().getPosSlot());

        endHibernate();
    }

    /**
     * The first TZ stack is temp-blocked. Two discharges and then a load are dispatched, and the
     * block status is cleared before the load.
     */
    public void testLoadsDischargesBlockCase1() throws Exception {
        String equipmentId1 = "TEST0101";
        String equipmentId2 = "TEST0102";
        String equipmentId3 = "TEST0103";

        startHibernateAtYard1111();

        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());

        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

        endHibernate();

        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        //set a temp-blocked status for the first slot in the TZ block
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(), StackStatusUtils.getStatusCharsForTempBlocked("", true));

        endHibernate();

        startHibernateAtYard1111();

        // ASH#1
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        Serializable ash1Key = theAsh1.getPrimaryKey();

       // Create a discharge
        WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.2", equipmentId1, null, "01", false);
        Serializable dischWi1Key = dischWi1.getPrimaryKey();
        Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();

        dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischWi1);

        endHibernate();

        startHibernateAtYard1111();

        IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");

        // Dispatch the decker request
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, dischWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        dischWi1 = WorkInstruction.hydrate(dischWi1Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the discharge was routed to the appropriate TZ block slot
        assertEquals("W1A003.1", dischWi1.getWiToPosition().getPosSlot());
        // Mark this WI as imminent and definite
        dischWi1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        dischWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        _hibernateApi.update(dischWi1);

        endHibernate();

        startHibernateAtYard1111();

        // ASH#2
        Che theAsh2 = ControlTestUtils.initAhtChe("ASH04", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);
        Serializable ash2Key = theAsh2.getPrimaryKey();

        // Create a discharge
        WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0012.2", equipmentId2, null, "01", false);
        Serializable dischWi2Key = dischWi2.getPrimaryKey();
        Serializable uyv2Key = dischWi2.getWiUyv().getPrimaryKey();

        dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischWi2);

        // The new discharge gets sequence 1, ahead of the first discharge's 2. The assertion at
        // 269 expects it in W1A003.2, the same stack as that first discharge.
        dischWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
        dischWi1.setFieldValue(MovesField.WI_SEQUENCE, 2L);
        endHibernate();

        startHibernateAtYard1111();

        // Dispatch the decker request
        cheUnitAssignment = new CheUnitAssignment(uyv2Key, dischWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        dischWi2 = WorkInstruction.hydrate(dischWi2Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the discharge was routed to the appropriate TZ block
        assertEquals("W1A003.2", dischWi2.getWiToPosition().getPosSlot());

        //reset the status
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);

        // With the status purged, the load still expects W1A003.2, the slot given to the second
        // discharge.
        endHibernate();

        startHibernateAtYard1111();

        // ASH#3
        Che theAsh3 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh3.setCheLastKnownLocPos(locForAsh);
        Serializable ash3Key = theAsh3.getPrimaryKey();

        // Create a load
        WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId3, null, "01", false);
        Serializable loadWi3Key = loadWi3.getPrimaryKey();
        Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();

        loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);

        endHibernate();

        startHibernateAtYard1111();

        // Dispatch the decker request
        cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi3 = WorkInstruction.hydrate(loadWi3Key);
        controlDispatcher.dispatch(cheAssignment);

        // Verify that the load was routed to appropriate TZ block position
        assertEquals("W1A003.2", loadWi3.getWiFromPosition().getPosSlot());

        endHibernate();
    }

    /**
     * Places discharges into W2 with only row A open. A container carrying a stacking factor and
     * restriction is added before the last discharge.
     */
    public void testStackMixPenaltyForDischarges() throws BizViolation {
        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0202";
        String equipmentId3 = "TEST0203";

        String equipmentId4 = "TEST0204";
        String equipmentId5 = "TEST0205";
        String equipmentId6 = "TEST0206";

        String equipmentId7 = "TEST0207";
        String equipmentId8 = "TEST0208";
        String equipmentId9 = "TEST0209";

        startHibernateAtYard1111();

        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());

        endHibernate();

        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

        endHibernate();

        startHibernateAtYard1111();
        // These are preconditions for the slot expectations: ASC stacks six high, and TZ stacks
        // two high in both max tier and abnormal z index.
        assertEquals(6L, blTzPair._ascBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());

        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
        // The first stack starts with no status, confirming the purge at 328 before the range is
        // blocked.
        assertNull(stack.getStackStatusChars());

        //setup block status: block every row but the first
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("", true));

        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        //create 2 ashes
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);

        Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);

        endHibernate();

        //create discharge 1
        Long wiGkey = getPreparedDischargeWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "02", 1L);

        startHibernateAtYard1111();

        WorkInstruction dischWi = WorkInstruction.hydrate(wiGkey);
        // Only this first discharge is given a stacking factor in this method. The next two expect
        // W2A003.1 and then W2A001.2.
        dischWi.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT1");

        endHibernate();

        verifyDeckingResult(wiGkey, locForAsh, "W2A001.1");

        //create discharge 2
        Long wiGkey2 = getPreparedDischargeWIForDecking(equipmentId2, "2200", "01.03.82", "0012.1", "02", 2L);
        verifyDeckingResult(wiGkey2, locForAsh, "W2A003.1");

        //create discharge 3
        Long wiGkey3 = getPreparedDischargeWIForDecking(equipmentId3, "2200", "01.05.82", "0013.1", "02", 3L);
        verifyDeckingResult(wiGkey3, locForAsh, "W2A001.2");

        //create an extra container in slot W2A007.1 with STKFACT1 stacking factor and SCTFACTOR1 stacking
        // restriction
        startHibernateAtYard1111();
        // The container is placed in open row A, at W2A007.1. The discharge that follows expects
        // W2A003.2.
        DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP01", "W2A007.1", "2200", "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey), true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));

        endHibernate();

        Long wiGkey5 = getPreparedDischargeWIForDecking("TEST0205", "2200", "01.01.82", "0011.1", "02", 1L);

        verifyDeckingResult(wiGkey5, locForAsh, "W2A003.2");

    }

}
