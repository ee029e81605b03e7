package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Transfer-zone decking tests for twin discharges carried by an ASH. Each step runs in its own
 * Hibernate session so that later steps see what earlier ones wrote. TZ blocks W1 and W2 are
 * paired with ASC blocks 01CMP and 02CMP.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {

    /**
     * W1 is made unusable, so both twin pairs must be decked in W2. The second pair is dispatched
     * in reverse order to show that slot choice follows dispatch order, not creation order.
     */
    public void testTwinDischToDiffBlocksFirstBlockUnavailable() throws Exception {
        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0102";

        String equipmentId3 = "TEST0203";
        String equipmentId4 = "TEST0104";

        try {
            startHibernateAtYard1111();
            DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
            blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

            DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
            blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
            endHibernate();

            startHibernateAtYard1111();
            // Stale stack status from earlier runs would change which slots are free, so it is
            // purged before new status is written.
            YardTestUtils.purgeStackStatusForBlock(blTzPair1._tzBlock);
            setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);

            YardTestUtils.purgeStackStatusForBlock(blTzPair2._tzBlock);
            setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

            // The ASH is placed in W1, so the block it stands in is the one that cannot take the
            // twins.
            LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair1._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

            endHibernate();


            startHibernateAtYard1111();
            // Blocking rows minRow+1 through maxRow across all columns leaves only the lowest row
            // of W1 open. The container added next then takes W1A001.1 in that row.
            YardTestUtils.findOrCreateStackStatusForRange(blTzPair1._tzBlock, blTzPair1._tzBlock.getMinRow() + 1, blTzPair1._tzBlock.getMaxRow(), blTzPair1._tzBlock.getMinColumn(), blTzPair1._tzBlock.getMaxColumn(),
                    StackStatusUtils.getStatusCharsForTempBlocked("", true));

            endHibernate();


            startHibernateAtYard1111();
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP01", "W1A001.1", "2200",
                    "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey),
                    true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));

            endHibernate();

            startHibernateAtYard1111();
            Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
            theAsh1.setCheLastKnownLocPos(locForAsh);
            Serializable ash1Key = theAsh1.getPrimaryKey();

            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", "TEST0201", null, "01", false);
            Serializable dischWi1Key = dischWi1.getPrimaryKey();
            Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();

            // Both WIs are set to CARRY_READY and saved before twinning, so the dispatcher sees
            // them as loaded moves.
            dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            _hibernateApi.update(dischWi1);

            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", "TEST0102", null, "02", false);
            Serializable dischWi2Key = dischWi2.getPrimaryKey();
            dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            _hibernateApi.update(dischWi2);

            // The unit door direction and the WI door direction are set to the same value. The
            // same pair, WEST/AFT and EAST/FWD, is then passed to correctWiOnItv.
            dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
            dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
            dischWi2.updateWiDoorDirection(DoorDirectionEnum.EAST);

            // The two plans are twinned, so one dispatch decks both.
            ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

            endHibernate();

            startHibernateAtYard1111();
            // Puts both containers on the ASH in a separate session, after the twin plan has been
            // committed.
            getControlDispatcher().correctWiOnItv(theAsh1, dischWi1, CarryPositionEnum.AFT, DoorDirectionEnum.WEST);
            getControlDispatcher().correctWiOnItv(theAsh1, dischWi2, CarryPositionEnum.FWD, DoorDirectionEnum.EAST);

            endHibernate();

            startHibernateAtYard1111();

            CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, dischWi1.getWiToPosition(),
                    QueueServerClass.getAsynchronousTransferType());
            CheAssignment assignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

            // reload the work instructions in this session
            dischWi1 = WorkInstruction.hydrate(dischWi1Key);
            dischWi2 = WorkInstruction.hydrate(dischWi2Key);

            IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
            // With W1 unusable, the twins are expected in the lowest row of W2 two slots apart,
            // 001 and 003. Each next WI goes on to its own ASC block (01 or 02, the last argument
            // at creation).
            WorkAssignment ladenOriginalItvWa = controlDispatcher.manuallyDispatchLadenItv(theAsh1);
            assertEquals("W2A001.1", dischWi1.getWiToPosition().getPosSlot());
            assertEquals("W2A003.1", dischWi2.getWiToPosition().getPosSlot());
            assertNotNull(dischWi1.getNextWorkInstruction());
            assertEquals("010011.1", dischWi1.getNextWorkInstruction().getWiToPosition().getPosSlot());

            assertNotNull(dischWi2.getNextWorkInstruction());
            assertEquals("020011.1", dischWi2.getNextWorkInstruction().getWiToPosition().getPosSlot());


            endHibernate();

            //------------- send second ash ----------------
            startHibernateAtYard1111();
            // A second carrier, ASH02, reuses the variable and the W1 position. The dispatcher
            // created above is reused for the second pair.
            theAsh1 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
            theAsh1.setCheLastKnownLocPos(locForAsh);
            ash1Key = theAsh1.getPrimaryKey();

            WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", "TEST0203", null, "02", false);
            Serializable dischWi3Key = dischWi3.getPrimaryKey();
            Serializable uyv3Key = dischWi3.getWiUyv().getPrimaryKey();

            dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            _hibernateApi.update(dischWi3);

            WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", "TEST0104", null, "01", false);
            Serializable dischWi4Key = dischWi4.getPrimaryKey();
            Serializable uyv4Key = dischWi4.getWiUyv().getPrimaryKey();
            dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            _hibernateApi.update(dischWi4);

            dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
            dischWi3.updateWiDoorDirection(DoorDirectionEnum.WEST);
            dischWi4.updateWiDoorDirection(DoorDirectionEnum.EAST);

            // The first pair still holds W2A001.1 and W2A003.1 while this pair is planned.
            ControlTestUtils.twinUpPlans(dischWi3, dischWi4);

            // dispatch the fourth work instruction ahead of the third
            dischWi4.updateWiItvDispatchOrder(1L);
            dischWi3.updateWiItvDispatchOrder(2L);

            endHibernate();

            startHibernateAtYard1111();
            // AFT/WEST goes to the third WI and FWD/EAST to the fourth. This matches their door
            // directions, not their dispatch order.
            getControlDispatcher().correctWiOnItv(theAsh1, dischWi3, CarryPositionEnum.AFT, DoorDirectionEnum.WEST);
            getControlDispatcher().correctWiOnItv(theAsh1, dischWi4, CarryPositionEnum.FWD, DoorDirectionEnum.EAST);

            endHibernate();

            startHibernateAtYard1111();
            dischWi3 = WorkInstruction.hydrate(dischWi3Key);
            dischWi4 = WorkInstruction.hydrate(dischWi4Key);
            // The fourth WI, dispatched first, is expected at B001 and the third at B003. Row B is
            // used, not row A. The next WIs still follow each unit's own ASC block, crossing over
            // from the first pair.
            ladenOriginalItvWa = controlDispatcher.manuallyDispatchLadenItv(theAsh1);
            assertEquals("W2B003.1", dischWi3.getWiToPosition().getPosSlot());
            assertEquals("W2B001.1", dischWi4.getWiToPosition().getPosSlot());
            assertNotNull(dischWi3.getNextWorkInstruction());
            assertEquals("020011.1", dischWi3.getNextWorkInstruction().getWiToPosition().getPosSlot());

            assertNotNull(dischWi4.getNextWorkInstruction());
            assertEquals("010011.1", dischWi4.getNextWorkInstruction().getWiToPosition().getPosSlot());

            endHibernate();
        } finally {
            startHibernateAtYard1111();
            // Removes the decking containers by id so later tests start from an empty TZ.
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP01");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP02");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP03");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP04");
            endHibernate();
        }
    }

    /**
     * Both TZ blocks have everything but their lowest row blocked, and those rows are filled by
     * the containers below. With no TZ slot left, the twins are expected to get the slot "FDEC".
     */
    public void testTwinDischToDifferentBlocksBothBlocksUnavailable() throws BizViolation {
        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0102";

        Che theAsh1 = null;

        startHibernateAtYard1111();
        DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
        blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

        DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
        blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
        endHibernate();

        startHibernateAtYard1111();
        // Block setup runs before the try, because no units exist yet that the finally block would
        // need to purge.
        YardTestUtils.purgeStackStatusForBlock(blTzPair1._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);

        YardTestUtils.purgeStackStatusForBlock(blTzPair2._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair1._tzBlock, "", EquipBasicLengthEnum.BASIC20, 1L);

        endHibernate();

        startHibernateAtYard1111();
        // Same range as the first block: rows minRow+1 to maxRow in all columns, leaving only the
        // lowest row of W2 open.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair1._tzBlock, blTzPair1._tzBlock.getMinRow() + 1, blTzPair1._tzBlock.getMaxRow(), blTzPair1._tzBlock.getMinColumn(), blTzPair1._tzBlock.getMaxColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("", true));
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair2._tzBlock, blTzPair2._tzBlock.getMinRow() + 1, blTzPair2._tzBlock.getMaxRow(), blTzPair2._tzBlock.getMinColumn(), blTzPair2._tzBlock.getMaxColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("", true));
        endHibernate();

        try {
            startHibernateAtYard1111();
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP01", "W1A001.1", "2200",
                    "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey),
                    true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            // Containers at W2A001.1, W2A003.1 and W2A005.1 take the slots of W2's lowest row that
            // the first test's twins were decked into.
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP02", "W2A001.1", "2200",
                    "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey),
                    true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP03", "W2A003.1", "2200",
                    "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey),
                    true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));
            DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP04", "W2A005.1", "2200",
                    "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey),
                    true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()));

            endHibernate();

            startHibernateAtYard1111();
            theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
            theAsh1.setCheLastKnownLocPos(locForAsh);
            Serializable ash1Key = theAsh1.getPrimaryKey();

            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", "TEST0201", null, "01", false);
            Serializable dischWi1Key = dischWi1.getPrimaryKey();
            Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();

            dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            _hibernateApi.update(dischWi1);

            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
                    "01.02.82", "0011.1", "TEST0102", null, "02", false);
            Serializable dischWi2Key = dischWi2.getPrimaryKey();
            dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            _hibernateApi.update(dischWi2);

            dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
            dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
            dischWi2.updateWiDoorDirection(DoorDirectionEnum.EAST);

            ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

            endHibernate();

            startHibernateAtYard1111();
            getControlDispatcher().correctWiOnItv(theAsh1, dischWi1, CarryPositionEnum.AFT, DoorDirectionEnum.WEST);
            getControlDispatcher().correctWiOnItv(theAsh1, dischWi2, CarryPositionEnum.FWD, DoorDirectionEnum.EAST);

            endHibernate();

            startHibernateAtYard1111();

            CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, dischWi1.getWiToPosition(),
                    QueueServerClass.getAsynchronousTransferType());
            CheAssignment assignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

            // reload the work instructions in this session
            dischWi1 = WorkInstruction.hydrate(dischWi1Key);
            dischWi2 = WorkInstruction.hydrate(dischWi2Key);

            IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
            WorkAssignment ladenOriginalItvWa = controlDispatcher.manuallyDispatchLadenItv(theAsh1);
            // Both twins must get the same "FDEC" slot. A W1 or W2 slot here would mean a blocked
            // or occupied slot was chosen.
            assertEquals("FDEC", dischWi1.getWiToPosition().getPosSlot());
            assertEquals("FDEC", dischWi2.getWiToPosition().getPosSlot());

            endHibernate();


        } finally {
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP01");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP02");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP03");
            InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP04");
            endHibernate();
        }
    }
}
