package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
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
 * Decking tests for a TZ block paired with an ASC block, where ASH machines carry units between
 * them and decking is driven through a test dispatcher.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {

    /**
     * Three loads (sequences 1 to 3) are decked in stacks A, B and C of row 007, then two
     * discharges are decked to D001.1 and then A001.1.
     */
    public void testLoadDischargePenalty4Stack4LaneCaseLLLDD() throws BizViolation {

        String equipmentId1 = "TEST0301";
        String equipmentId2 = "TEST0302";
        String equipmentId3 = "TEST0303";
        String equipmentId4 = "TEST0304";
        String equipmentId5 = "TEST0305";
        String equipmentId6 = "TEST0306";
        String equipmentId7 = "TEST0307";
        String equipmentId8 = "TEST0308";
        String equipmentId9 = "TEST0309";

        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());
        endHibernate();

        startHibernateAtYard1111();
        // Clears stack status left from earlier runs; the null check below depends on it, and so
        // do the expected slots.
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();

        startHibernateAtYard1111();
        // The expected slots assume these tier limits: 6 for the ASC block and 2 for the TZ block.
        assertEquals(6L, blTzPair._ascBlock.getMaxTier());
        assertEquals(2L, blTzPair._tzBlock.getMaxTier());
        assertEquals(2, blTzPair._tzBlock.getAbnZIndexMax().longValue());

        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
        assertNull(stack.getStackStatusChars());

        // A 20-foot tier-1 yard position in the TZ block with no slot, used as the last known
        // position of both ASHs.
        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock,
                "", EquipBasicLengthEnum.BASIC20, 1L);
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);
        endHibernate();
        // Prepare load work instructions to check the decking tactic

        Long wiGkey = getPreparedLoadWIForDecking(equipmentId1, "2200", "01.01.82", "0011.1", "03", 1L);
        verifyDeckingResult(wiGkey, locForAsh, "W3A007.1");
        wiGkey = getPreparedLoadWIForDecking(equipmentId2, "2200", "01.03.82", "0012.1", "03", 2L);
        verifyDeckingResult(wiGkey, locForAsh, "W3B007.1");
        wiGkey = getPreparedLoadWIForDecking(equipmentId3, "2200", "01.05.82", "0013.1", "03", 3L);
        verifyDeckingResult(wiGkey, locForAsh, "W3C007.1");
        // Prepare discharge work instructions to check where the discharges are decked
        wiGkey = getPreparedDischargeWIForDecking(equipmentId4, "2200", "01.02.82", "0021.1", "03", 4L);
        verifyDeckingResult(wiGkey, locForAsh, "W3D001.1");
        wiGkey = getPreparedDischargeWIForDecking(equipmentId5, "2200", "01.04.82", "0022.1", "03", 5L);
        verifyDeckingResult(wiGkey, locForAsh, "W3A001.1");
    }

    /**
     * Creates a load work instruction in its own session and returns only its gkey, so callers
     * rehydrate it in a later session.
     */
    private Long getPreparedLoadWIForDecking(
            final String inEquipmentId,
            final String inEqType,
            final String inVesselSlot,
            final String inYardSlotSuffix,
            final String inBlockPrefix,
            final Long inWiSeqNumber) throws BizViolation {
        startHibernateAtYard1111();
        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey,
                inVesselSlot,
                _qcCheKey,
                inYardSlotSuffix,
                inEquipmentId,
                inEqType,
                null,
                inBlockPrefix,
                false);
        loadWi1.getPrimaryKey();
        loadWi1.getWiUyv().getPrimaryKey();

        // The sequence number orders the loads; stacking factor STKFCT10 separates them from the
        // discharges, which use STKFCT20.
        loadWi1.setFieldValue(MovesField.WI_SEQUENCE, inWiSeqNumber);
        loadWi1.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT10");

        Long wiGkey = loadWi1.getWiGkey();
        endHibernate();
        return wiGkey;
    }

    /**
     * Like the load helper, except that the discharge is moved to CARRY_READY and persisted before
     * the session ends.
     */
    private Long getPreparedDischargeWIForDecking(
            final String inEquipmentId,
            final String inEqType,
            final String inVesselSlot,
            final String inYardSlotSuffix,
            final String inBlockPrefix,
            final Long inWiSeqNumber) throws BizViolation {
        startHibernateAtYard1111();
        WorkInstruction dischargeWi = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey,
                inVesselSlot,
                inYardSlotSuffix,
                inEquipmentId,
                inEqType,
                null,
                inBlockPrefix,
                false);

        dischargeWi.getWiUyv().getPrimaryKey();

        Long wiGkey = dischargeWi.getWiGkey();

        dischargeWi.setFieldValue(MovesField.WI_SEQUENCE, inWiSeqNumber);
        dischargeWi.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT20");

        // Only discharges are moved to CARRY_READY; loads keep their created stage.
        dischargeWi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischargeWi);

        endHibernate();
        return wiGkey;
    }

    /**
     * Dispatches one ASH assignment for the work instruction and checks the decked slot.
     */
    private void verifyDeckingResult(
            final Long inWIGkey,
            final LocPosition inLocForAsh,
            final String inExpectedPosSlot) throws BizViolation {
        startHibernateAtYard1111();
        WorkInstruction workInstruction = WorkInstruction.hydrate(inWIGkey);
        // Loads always go to ASH01 and discharges to ASH02, each placed at the given position.
        String ash = WiMoveKindEnum.VeslLoad.equals(workInstruction.getWiMoveKind())? "ASH01" : "ASH02";
        Che theAsh1 = ControlTestUtils.initAhtChe(ash, CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(inLocForAsh);
        Serializable ash1Key = theAsh1.getPrimaryKey();

        Serializable uyvGkey = workInstruction.getWiUyv().getPrimaryKey();
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(
                uyvGkey, workInstruction.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");

        // The assertions read this rehydrated instance after dispatch, within the same session.
        workInstruction = WorkInstruction.hydrate(inWIGkey);

        controlDispatcher.dispatch(cheAssignment);

        // A load is decked at its from-position and a discharge at its to-position. Any other move
        // kind asserts nothing.
        if (WiMoveKindEnum.VeslLoad.equals(workInstruction.getWiMoveKind())) {
            assertEquals(inExpectedPosSlot, workInstruction.getWiFromPosition().getPosSlot());
        } else if (WiMoveKindEnum.VeslDisch.equals(workInstruction.getWiMoveKind())){
            assertEquals(inExpectedPosSlot, workInstruction.getWiToPosition().getPosSlot());
        }
        endHibernate();
    }

    /**
     * A discharge is decked while one TZ stack is temp-blocked, a load is then stacked on top of
     * it, and a second discharge is resequenced ahead of the first.
     */
    public void testLoadsDischargesBlockCase2() throws Exception {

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

        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock,
                "", EquipBasicLengthEnum.BASIC20, 1L);
        // Temp-blocks only the stack at the block's first row and first column.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(),
                blTzPair._tzBlock.getMinRow(),
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("", true));
        endHibernate();

        // Dispatch discharge 0011
        startHibernateAtYard1111();
        // ASH02 takes the discharges here, ASH01 the load and ASH04 the second discharge.
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        Serializable ash1Key = theAsh1.getPrimaryKey();
        WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.2", "TEST0101", null, "01", false);
        Serializable dischWi1Key = dischWi1.getPrimaryKey();
        Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();
        dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischWi1);
        endHibernate();

        startHibernateAtYard1111();
        IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, dischWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

        dischWi1 = WorkInstruction.hydrate(dischWi1Key);
        controlDispatcher.dispatch(cheAssignment);

        // The dispatch is expected to write the decked slot into this hydrated instance.
        assertEquals("W1A003.1", dischWi1.getWiToPosition().getPosSlot());

        // dispatch load 0102
        dischWi1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        dischWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        _hibernateApi.update(dischWi1);

        // Lifts the temporary block before the load is dispatched.
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        endHibernate();

        startHibernateAtYard1111();
        Che theAsh2 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);
        Serializable ash2Key = theAsh2.getPrimaryKey();
        // The load helper takes the vessel slot before the QC key, the reverse of the discharge
        // helper.
        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", "TEST0102", null, "01", false);
        Serializable loadWi2Key = loadWi2.getPrimaryKey();
        Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
        loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
        endHibernate();


        startHibernateAtYard1111();
        cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi2 = WorkInstruction.hydrate(loadWi2Key);

        controlDispatcher.dispatch(cheAssignment);
        assertEquals("W1A003.2", loadWi2.getWiFromPosition().getPosSlot());

        // dispatch discharge 0012
        endHibernate();
        startHibernateAtYard1111();
        Che theAsh3 = ControlTestUtils.initAhtChe("ASH04", CheKindEnum.ASH);
        theAsh3.setCheLastKnownLocPos(locForAsh);
        Serializable ash3Key = theAsh3.getPrimaryKey();
        WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0012.2", "TEST0103", null, "01", false);
        Serializable dischWi3Key = dischWi3.getPrimaryKey();
        Serializable uyv3Key = dischWi3.getWiUyv().getPrimaryKey();
        dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        _hibernateApi.update(dischWi3);

        // Resequences the work so that the new discharge is first and the earlier discharge
        // second.
        dischWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);
        dischWi1.setFieldValue(MovesField.WI_SEQUENCE, 2L);

        endHibernate();

        startHibernateAtYard1111();
        cheUnitAssignment = new CheUnitAssignment(uyv3Key, dischWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        dischWi3 = WorkInstruction.hydrate(dischWi3Key);

        controlDispatcher.dispatch(cheAssignment);

        endHibernate();
    }

}
