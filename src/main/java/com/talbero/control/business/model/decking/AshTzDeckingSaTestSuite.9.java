package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Transfer-zone decking tests for ASH carriers. Each test builds its own pair of an ASC block and
 * a TZ block and runs every setup and dispatch step in its own Hibernate session.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {
    /**
     * This method tests if a crane being dispatched picks correct bay based on stacking follow/avoid sequences.
     */
    public void testStackPenalties() throws Exception {
        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0202";
        String equipmentId3 = "TEST0203";
        String equipmentId4 = "TEST0204";// Will place 40 at W2B006.2
        String equipmentId5 = "TEST0205";// Will place 20 at W2A001.1
        String equipmentId6 = "TEST0206";// Will place 20 at W2B001.1

        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
        endHibernate();

        // ***** SETUP ALL RESTRICTIONS (purge existing for the block)*****
        startHibernateAtYard1111();
        // Stack status left from earlier runs is removed first. Old blocks on W2 would otherwise
        // change the chosen slots.
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        // Lets the TZ block accept the move kind these tests dispatch.
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();

        startHibernateAtYard1111();

        // Every ASH starts from the same tier-1, 20-ft position in the TZ block. The carrier
        // position therefore does not separate one dispatch from another.
        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock,
                "", EquipBasicLengthEnum.BASIC20, 1L);
        endHibernate();

        // The finally block removes the seeded TEST_ATTP units even when an assertion fails.
        try {
            //***** ASH01 HAS CURRENT TASK AS LOAD 20 on equipId1 *****

            startHibernateAtYard1111();
            Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
            theAsh1.setCheLastKnownLocPos(locForAsh);
            Serializable ash1Key = theAsh1.getPrimaryKey();
            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey,
                    "0011.1", equipmentId1, null, "02", false);
            // Only keys cross session boundaries. Entities are re-hydrated from them after each
            // endHibernate.
            Serializable loadWi1Key = loadWi1.getPrimaryKey();
            Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
            // Set the stacking factor on the created container
            loadWi1.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFACT2");
            // Seeds the TZ block with units of known stacking factors: STKFACT1 at W2A003.1,
            // STKFACT2 at W2B003.1, and a 40-ft STKFCT45 at W2B005.1. Every slot asserted in this
            // test follows from these units and their order of creation.
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP01", "W2A003.1", "2200", "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey), true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            UnitFacilityVisit ufvAtTp2 = DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP02", "W2B003.1", "2200", "STKFACT2", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey), true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            Serializable ufvAtTp2Key = ufvAtTp2.getPrimaryKey();
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP03", "W2B005.1", "4200", "STKFCT45", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey), true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
            endHibernate();


            startHibernateAtYard1111();
            CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key,
                    loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
            CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment),
                    WaMovePurposeEnum.ITV_RECEIVE);
            // One dispatcher serves every dispatch in the test. Slots handed out earlier are taken
            // into account for later assertions.
            IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");

            // The work instruction is re-hydrated in the current session. The from position
            // written by dispatch is then read from the same object.
            loadWi1 = WorkInstruction.hydrate(loadWi1Key);
            controlDispatcher.dispatch(cheAssignment);
            // The first load carries STKFACT2, the same factor as TEST_ATTP02. It is expected on
            // tier 2 directly above that unit.
            assertEquals("W2B003.2", loadWi1.getWiFromPosition().getPosSlot());
            endHibernate();

            //***** ASH02 HAS CURRENT TASK AS LOAD 20 on equipId2 *****
            startHibernateAtYard1111();
            Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
            theAsh2.setCheLastKnownLocPos(locForAsh);
            Serializable ash2Key = theAsh2.getPrimaryKey();
            WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey,
                    "0011.1", equipmentId2, null, "02", false);
            Serializable loadWi2Key = loadWi2.getPrimaryKey();
            Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
            // Set the stacking factor on the created container
            loadWi2.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFACT2");
            loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
            endHibernate();

            startHibernateAtYard1111();
            cheUnitAssignment = new CheUnitAssignment(uyv2Key,
                    loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
            cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
            loadWi2 = WorkInstruction.hydrate(loadWi2Key);
            controlDispatcher.dispatch(cheAssignment);
            // Same stacking factor as the first load, but W2B003.2 is already assigned to that
            // load. This one is expected on tier 2 of W2A003, above the STKFACT1 unit.
            assertEquals("W2A003.2", loadWi2.getWiFromPosition().getPosSlot());
            endHibernate();

            //***** ASH03 HAS CURRENT TASK AS LOAD 20 on equipId3 *****
            startHibernateAtYard1111();
            Che theAsh3 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
            theAsh3.setCheLastKnownLocPos(locForAsh);
            Serializable ash3Key = theAsh3.getPrimaryKey();
            WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey,
                    "0011.1", equipmentId3, null, "02", false);
            Serializable loadWi3Key = loadWi3.getPrimaryKey();
            Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
            // Set the stacking factor on the created container
            loadWi3.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFACT3");
            loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);
            endHibernate();

            startHibernateAtYard1111();
            cheUnitAssignment = new CheUnitAssignment(uyv3Key,
                    loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
            cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
            loadWi3 = WorkInstruction.hydrate(loadWi3Key);
            controlDispatcher.dispatch(cheAssignment);
            // STKFACT3 matches none of the seeded units. The expected slot is tier 1 of a stack
            // holding no seeded unit.
            assertEquals("W2A007.1", loadWi3.getWiFromPosition().getPosSlot());
            endHibernate();

            //***** ASH04 HAS CURRENT TASK AS LOAD 40 on equipId4 *****
            startHibernateAtYard1111();
            Che theAsh4 = ControlTestUtils.initAhtChe("ASH04", CheKindEnum.ASH);
            theAsh4.setCheLastKnownLocPos(locForAsh);
            Serializable ash4Key = theAsh4.getPrimaryKey();
            WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey,
                    "0011.1", equipmentId4, null, "02", false);
            Serializable loadWi4Key = loadWi4.getPrimaryKey();
            Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();
            // Set the stacking factor on the created container
            loadWi4.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT40");
            loadWi4.setFieldValue(MovesField.WI_SEQUENCE, 1L);
            // Size-type "4200" makes this unit a 40-footer. The 40-ft slot W2B006.2 asserted below
            // depends on that. The discharge units below use "2200" and stay 20-ft.
            Container.findOrCreateContainer(equipmentId4, "4200", DataSourceEnum.TESTING);

            //***** ASH05 HAS CURRENT TASK AS DISCHARGE 20 on equipId5 *****
            // ready to go
            Che theAsh5 = ControlTestUtils.initAhtChe("ASH05", CheKindEnum.ASH);
            theAsh5.setCheLastKnownLocPos(locForAsh);
            Serializable ash5Key = theAsh5.getPrimaryKey();
            WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", equipmentId5, null, "02", false);
            Serializable dischWi5Key = dischWi5.getPrimaryKey();
            Serializable uyv5Key = dischWi5.getWiUyv().getPrimaryKey();
            // Set the stacking factor on the created container
            dischWi5.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT20");
            dischWi5.setFieldValue(MovesField.WI_SEQUENCE, 1L);
            Container.findOrCreateContainer(equipmentId5, "2200", DataSourceEnum.TESTING);
            // The fifth discharge and TEST_ATTP02 both require power. The expected slot W2A001.1
            // depends on both flags being set before the dispatch.
            dischWi5.getWiUfv().getUfvUnit().updateRequiresPower(true);
            // Only carry-ready discharges are decked by the dispatch below. The same stage is set
            // on the sixth discharge.
            dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            // Mark the load unit as requiring power.
            ufvAtTp2 = UnitFacilityVisit.hydrate(ufvAtTp2Key);
            ufvAtTp2.getUfvUnit().updateRequiresPower(true);

            //***** ASH06 HAS CURRENT TASK AS DISCHARGE 20 on equipId6 *****
            Che theAsh6 = ControlTestUtils.initAhtChe("ASH06", CheKindEnum.ASH);
            theAsh6.setCheLastKnownLocPos(locForAsh);
            Serializable ash6Key = theAsh6.getPrimaryKey();
            WorkInstruction dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", equipmentId6, null, "02", false);
            Serializable dischWi6Key = dischWi6.getPrimaryKey();
            Serializable uyv6Key = dischWi6.getWiUyv().getPrimaryKey();
            // Set the stacking factor on the created container
            dischWi6.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT20");
            dischWi6.setFieldValue(MovesField.WI_SEQUENCE, 1L);
            Container.findOrCreateContainer(equipmentId6, "2200", DataSourceEnum.TESTING);
            dischWi6.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            // ASH04 to ASH06 and their work instructions are created in one session. All of them
            // exist before any of these moves is dispatched.
            endHibernate();


            // Decking...
            startHibernateAtYard1111();
            cheUnitAssignment = new CheUnitAssignment(uyv4Key,
                    loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
            cheAssignment = new CheAssignment(ash4Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
            loadWi4 = WorkInstruction.hydrate(loadWi4Key);
            controlDispatcher.dispatch(cheAssignment);
            assertEquals("W2B006.2", loadWi4.getWiFromPosition().getPosSlot());

            //Purge eq3 place
            loadWi3 = WorkInstruction.hydrate(loadWi3Key);
            // Removing the third load and the 40-ft unit TEST_ATTP03 frees W2A007 and W2B005. This
            // happens before the two discharges are decked, so their expected slots depend on it.
            loadWi3.purge();
            InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP03");
            endHibernate();


            startHibernateAtYard1111();
            cheUnitAssignment = new CheUnitAssignment(uyv5Key,
                    dischWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
            cheAssignment = new CheAssignment(ash5Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
            dischWi5 = WorkInstruction.hydrate(dischWi5Key);
            controlDispatcher.dispatch(cheAssignment);
            assertEquals("W2A001.1", dischWi5.getWiToPosition().getPosSlot());
            endHibernate();

            startHibernateAtYard1111();
            cheUnitAssignment = new CheUnitAssignment(uyv6Key,
                    dischWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
            cheAssignment = new CheAssignment(ash6Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
            dischWi6 = WorkInstruction.hydrate(dischWi6Key);
            controlDispatcher.dispatch(cheAssignment);
            assertEquals("W2B001.1", dischWi6.getWiToPosition().getPosSlot());
            endHibernate();
        } finally {
            // Removes only the seeded units. TEST_ATTP01 is created again by
            // testEmptyStackPenalty, so it must not be left behind here.
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP01");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP02");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP03");
            endHibernate();
        }
    }

    // Checks the slot score the transfer-zone decker gives a single 20-ft load as TZ restrictions
    // on block W3 change step by step. The steps build on each other: move-kind changes are never
    // reset inside this method, so each expected score depends on the steps before it. Reordering
    // or removing a step changes the later scores.
    public void testEmptyStackPenalty() throws Exception {
        String equipmentId1 = "TEST0301";

        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        LocPosition locForAsh;
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());
        locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock,
                "", EquipBasicLengthEnum.BASIC20, 1L);
        endHibernate();

        // ***** SETUP ALL RESTRICTIONS (purge existing for the block)
        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        endHibernate();

        //***** ASH01 HAS CURRENT TASK AS LOAD 20 on equipId1 *****
        startHibernateAtYard1111();
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        theAsh1.getPrimaryKey();
        WorkInstruction
                loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey,
                "0011.1", equipmentId1, null, "03", false);
        Serializable loadWi1Key = loadWi1.getPrimaryKey();
        loadWi1.getWiUyv().getPrimaryKey();
        endHibernate();

        startHibernateAtYard1111();
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);

        // Only the load work instruction and the ASC block are given. The transfer type request is
        // undefined.
        TransferZoneDeckerInvoker tzDecker = new TransferZoneDeckerInvoker(
                Arrays.asList(loadWi1), blTzPair._ascBlock.getBlockName(), blTzPair._ascBlock,
                null, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, null, null);

        SlotChoiceCompletionEvent scce = tzDecker.invoke(false);

        // If AshTz, ESC_EST_STACK returns a stack that's not in ASC-Block  Hence its penalty of 1
        assertEquals("Score should be 1", 1L, scce.getSlotScore());

        // Now temporarily block the first TZ row
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(),
                blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn(),
                blTzPair._tzBlock.getMaxColumn(), (StackStatusUtils.getStatusCharsForTempBlocked("", true)));

        endHibernate();
        startHibernateAtYard1111();
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);

        tzDecker = new TransferZoneDeckerInvoker(
                Arrays.asList(loadWi1), blTzPair._ascBlock.getBlockName(), blTzPair._ascBlock,
                null, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, null, null);

        scce = tzDecker.invoke(false);
        // If AshTz,  ESC__NO_STCK_AVAIL now returns a stack that's now not in an allowed TZ row  Hence its penalty of 2
        assertEquals("Score should be 2", 2L, scce.getSlotScore());

        // Purge the status to setup next test set.
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        // Now invalidate all the TZ rows except the first one...
        invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

        // Each invoke starts a new session and re-hydrates the work instruction. That way it runs
        // against the restriction changes committed by the previous endHibernate.
        endHibernate();
        startHibernateAtYard1111();
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);
        tzDecker = new TransferZoneDeckerInvoker(
                Arrays.asList(loadWi1), blTzPair._ascBlock.getBlockName(), blTzPair._ascBlock,
                null, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, null, null);

        scce = tzDecker.invoke(false);
        // If AshTz,  ESC__OVERDIG now returns a stack that's not in an allowed TZ method   Hence its penalty of 5
        assertEquals("Score should be 5", 5L, scce.getSlotScore());

        // Allow yard moves in the last two columns of the other TZ rows
        allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMaxColumn() - 1, blTzPair._tzBlock.getMaxColumn(), Arrays.asList(WiMoveKindEnum.YardMove));
        endHibernate();

        startHibernateAtYard1111();
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);
        tzDecker = new TransferZoneDeckerInvoker(
                Arrays.asList(loadWi1), blTzPair._ascBlock.getBlockName(), blTzPair._ascBlock,
                null, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, null, null);

        scce = tzDecker.invoke(false);
        // If it picks from the rows (not the holes,) the penalty  will be an additional 1 (last column).
        assertEquals("Score should be 2", 2L, scce.getSlotScore());

        // Allow rail loads in the first two columns of the next two TZ rows
        allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMinRow() + 2,
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 1,
                Arrays.asList(WiMoveKindEnum.RailLoad));

        endHibernate();
        startHibernateAtYard1111();
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);
        tzDecker = new TransferZoneDeckerInvoker(
                Arrays.asList(loadWi1), blTzPair._ascBlock.getBlockName(), blTzPair._ascBlock,
                null, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, null, null);

        scce = tzDecker.invoke(false);
        // If it picks from the first row (rows), the penalty  will be an additional 1 (s_first_row)
        assertEquals("Score should be 1", 1L, scce.getSlotScore());
        endHibernate();

        // Now add an extra blocked stack, to search for a neighbor
        try {
            startHibernateAtYard1111();
            // Adds a 40-ft unit TEST_ATTP01 at W2A003.1. The finally block below removes it even
            // if the score assertion fails.
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP01", "W2A003.1", "4200", "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey), true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            endHibernate();
            startHibernateAtYard1111();
            loadWi1 = WorkInstruction.hydrate(loadWi1Key);
            tzDecker = new TransferZoneDeckerInvoker(
                    Arrays.asList(loadWi1), blTzPair._ascBlock.getBlockName(), blTzPair._ascBlock,
                    null, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, null, null);

            scce = tzDecker.invoke(false);
            // If it find a neighbor, the penalty will be an additional 1 (s_neighbor)
            assertEquals("Score should be 1", 1L, scce.getSlotScore());
            endHibernate();
        } finally {
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP01");
            endHibernate();
        }
    }
}
