package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * class testing cases in TzDecking
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {


    /**
     *  Multiple ash carriers dispatch to the same tier AND discharge work instructions which will go to diverse blocks.
     */
    public void testTwinDischargeToDifferentBlocks() throws Exception {

        String equipmentId1 = "TEST0201";
        String equipmentId2 = "TEST0102";

        String equipmentId3 = "TEST0203";
        String equipmentId4 = "TEST0104";

        String equipmentId5 = "TEST0205";
        String equipmentId6 = "TEST0206";

        startHibernateAtYard1111();

        // Each ASC block is paired with its transfer-zone block: 01CMP with W1, and 02CMP with W2.
        DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
        blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

        DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
        blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());

        // The session is reopened so that the blocks created above are read back before their
        // stack status is changed.
        endHibernate();
        startHibernateAtYard1111();

        // The transfer-zone stacks are purged so that the expected slot names hold, since decking
        // starts from empty blocks.
        YardTestUtils.purgeStackStatusForBlock(blTzPair1._tzBlock);
        // This is enabled on both transfer-zone blocks, because either one may be chosen for the
        // twins.
        setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);

        YardTestUtils.purgeStackStatusForBlock(blTzPair2._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

        // Each carrier is placed at tier 1 of a 20-foot position in W1, with an empty row/slot
        // string.
        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair1._tzBlock, "",
                EquipBasicLengthEnum.BASIC20, (long) 1);

        endHibernate();
        startHibernateAtYard1111();

        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        Serializable ash1Key = theAsh1.getPrimaryKey();

        //Create the first discharge, bound for block 02.
        WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.1", equipmentId1, null,
                "02", false);
        Serializable dischWi1Key = dischWi1.getPrimaryKey();
        Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();

        // The stage is set and saved before twinning and dispatch, so both discharges are
        // carry-ready when the carrier is assigned.
        dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

        _hibernateApi.update(dischWi1);

        //Create a second discharge, bound for block 01.
        WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.1", equipmentId2, null,
                "01", false);
        Serializable dischWi2Key = dischWi2.getPrimaryKey();

        dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

        _hibernateApi.update(dischWi2);

        // use dischWi1 to find twins
        ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

        endHibernate();
        startHibernateAtYard1111();

        // Only the first twin's unit is assigned. The assertions on dischWi2 show that its twin
        // was decked and given an onward move together with it.
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(
                uyv1Key,
                dischWi1.getWiToPosition(),
                QueueServerClass.getAsynchronousTransferType());
        CheAssignment cheAssignment = new CheAssignment(ash1Key,
                Arrays.asList(cheUnitAssignment),
                WaMovePurposeEnum.ITV_RECEIVE);

        //Rehydrate
        dischWi1 = WorkInstruction.hydrate(dischWi1Key);
        dischWi2 = WorkInstruction.hydrate(dischWi2Key);
        // One dispatcher serves all three assignments in this test.
        IControlDispatcher controlDispatcher =
                new BaseTzDeckingTestCase.TestControlDispatcher("TEST1_TZ_DECKER");
        controlDispatcher.dispatch(cheAssignment);

        // Both twins are decked into W2, which is paired with 02CMP, even though dischWi2 is bound
        // for block 01. The pair stays together in one transfer zone, with dischWi1 in slot 003
        // and dischWi2 in slot 001 of row A.
        assertEquals("W2A003.1", dischWi1.getWiToPosition().getPosSlot());
        assertEquals("W2A001.1", dischWi2.getWiToPosition().getPosSlot());

        assertNotNull(dischWi1.getNextWorkInstruction());
        // The onward move keeps the original yard plan, built from the planned block plus the
        // slot: "02" + "0011.1" gives "020011.1".
        assertEquals("020011.1", dischWi1.getNextWorkInstruction().getWiToPosition().getPosSlot());

        assertNotNull(dischWi2.getNextWorkInstruction());
        assertEquals("010011.1", dischWi2.getNextWorkInstruction().getWiToPosition().getPosSlot());

        endHibernate();  // CRITICAL: Start a new DB connection

        startHibernateAtYard1111();
        // These are reloaded in the new session, so the refine works on the state that was saved
        // by the dispatch.
        dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, dischWi1Key);
        dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, dischWi2Key);
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        wiList.add(dischWi1);
        wiList.add(dischWi2);
        Collection<QueueJob> updatedReservations = new ArrayList();
        List<WorkInstruction> tzWiList = null;
        theAsh1 = Che.hydrate(ash1Key);
        // Refining the transfer-zone decision through the mock manager must leave dischWi2's
        // onward move to block 01 in place.
        tzWiList = getMockControlManagerForTwinDecking().findOrCreateRequiredTransferWorkInstruction(wiList,
                null,
                updatedReservations,
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                TransferZoneRedeckingPreference.REFINE,
                theAsh1, QueueJob.JobUrgency.UNDEFINED);


        // Only dischWi2 is checked here. Its onward move must survive the refine.
        assertNotNull(dischWi2.getNextWorkInstruction());
        assertEquals("010011.1", dischWi2.getNextWorkInstruction().getWiToPosition().getPosSlot());

        endHibernate();  // CRITICAL: Start a new DB connection

        startHibernateAtYard1111();
        dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, dischWi1Key);
        dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, dischWi2Key);
        wiList = new ArrayList<WorkInstruction>();
        wiList.add(dischWi1);
        wiList.add(dischWi2);
        updatedReservations = new ArrayList();
        tzWiList = null;
        theAsh1 = Che.hydrate(ash1Key);
        // The same refine is repeated through the real control manager, with the same expectation
        // for dischWi2.
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null,
                updatedReservations,
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                TransferZoneRedeckingPreference.REFINE,
                theAsh1, QueueJob.JobUrgency.UNDEFINED);


        assertNotNull(dischWi2.getNextWorkInstruction());
        assertEquals("010011.1", dischWi2.getNextWorkInstruction().getWiToPosition().getPosSlot());

        endHibernate();  // CRITICAL: Start a new DB connection

        //Now do the same for the second ash carrier for the second tier.
        startHibernateAtYard1111();

        // The second carrier starts at the same location and takes the tier ".2" discharges.
        Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh2.setCheLastKnownLocPos(locForAsh);
        Serializable ash2Key = theAsh2.getPrimaryKey();

        //Create the first discharge, bound for block 02.
        WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.2", equipmentId3, null,
                "02", false);
        Serializable dischWi3Key = dischWi3.getPrimaryKey();
        Serializable uyv3Key = dischWi3.getWiUyv().getPrimaryKey();

        dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

        _hibernateApi.update(dischWi3);

        //Create a second discharge, bound for block 01.
        WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0011.2", equipmentId4, null,
                "01", false);
        Serializable dischWi4Key = dischWi4.getPrimaryKey();

        dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

        _hibernateApi.update(dischWi4);

        // The door directions are set only on this pair, before twinning. The row B expectation
        // below depends on them.
        dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
        dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);

        // use dischWi3 to find twins
        ControlTestUtils.twinUpPlans(dischWi3, dischWi4);

        endHibernate();
        startHibernateAtYard1111();

        cheUnitAssignment = new CheUnitAssignment(
                uyv3Key,
                dischWi3.getWiToPosition(),
                QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash2Key,
                Arrays.asList(cheUnitAssignment),
                WaMovePurposeEnum.ITV_RECEIVE);

        //Rehydrate
        dischWi3 = WorkInstruction.hydrate(dischWi3Key);
        dischWi4 = WorkInstruction.hydrate(dischWi4Key);

        controlDispatcher.dispatch(cheAssignment);

        // The second pair, whose door directions are set to opposite sides, is expected to go to
        // row B rather than row A.
        assertEquals("W2B003.1", dischWi3.getWiToPosition().getPosSlot());
        assertEquals("W2B001.1", dischWi4.getWiToPosition().getPosSlot());

        assertNotNull(dischWi3.getNextWorkInstruction());
        // As for the first pair, each onward move keeps the planned block, giving "020011.2" and
        // "010011.2".
        assertEquals("020011.2", dischWi3.getNextWorkInstruction().getWiToPosition().getPosSlot());

        assertNotNull(dischWi4.getNextWorkInstruction());
        assertEquals("010011.2", dischWi4.getNextWorkInstruction().getWiToPosition().getPosSlot());


        //Now, get a third ash carrier to grab the third set of twins...

        startHibernateAtYard1111();
        Che theAsh3 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
        theAsh3.setCheLastKnownLocPos(locForAsh);
        Serializable ash3Key = theAsh2.getPrimaryKey();


        // This pair uses different tiers, "0012.1" and "0012.2", unlike the first two pairs.
        WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0012.1", equipmentId5, null,
                "02", false);
        Serializable dischWi5Key = dischWi5.getPrimaryKey();
        Serializable uyv5Key = dischWi5.getWiUyv().getPrimaryKey();

        dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

        _hibernateApi.update(dischWi5);

        //Create a second discharge, bound for block 01.
        WorkInstruction dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0012.2", equipmentId6, null,
                "01", false);
        Serializable dischWi6Key = dischWi6.getPrimaryKey();

        dischWi6.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

        _hibernateApi.update(dischWi6);

        // use dischWi5 to find twins
        ControlTestUtils.twinUpPlans(dischWi5, dischWi6);

        endHibernate();
        startHibernateAtYard1111();

        cheUnitAssignment = new CheUnitAssignment(
                uyv5Key,
                dischWi5.getWiToPosition(),
                QueueServerClass.getAsynchronousTransferType());
        cheAssignment = new CheAssignment(ash3Key,
                Arrays.asList(cheUnitAssignment),
                WaMovePurposeEnum.ITV_RECEIVE);

        //Rehydrate
        dischWi5 = WorkInstruction.hydrate(dischWi5Key);
        dischWi6 = WorkInstruction.hydrate(dischWi6Key);

        controlDispatcher.dispatch(cheAssignment);


        // The third pair returns to row A at the next free slots, 005 and 007, above the first
        // pair's 001 and 003. That holds only if row A keeps its earlier contents.
        assertEquals("W2A007.1", dischWi5.getWiToPosition().getPosSlot());
        assertEquals("W2A005.1", dischWi6.getWiToPosition().getPosSlot());

        endHibernate();
    }


}
