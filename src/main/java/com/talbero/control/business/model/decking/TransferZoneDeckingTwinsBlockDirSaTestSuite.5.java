package com.talbero.control.business.model.decking;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Tests where twin load work instructions are decked in a transfer zone when the ASC block and its
 * transfer-zone blocks all face west.
 */
public class TransferZoneDeckingTwinsBlockDirSaTestSuite extends BaseTzDeckingTestCase {

    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);

    /**
     * Runs six scenarios against one yard setup. Each scenario plans the same two units as a twin
     * load pair, sets the current door direction of each unit and the required door of each work
     * instruction, then checks which LA bin each transfer work instruction gets. In the scenario
     * headers, "TZ2" matches the first twin landing in LA0011, and "TZ1" matches it landing in
     * LA0031.
     */
    public void testCreateOutboundEndTransferZoneTwinWorkInstructionsConsiderBlockDirectionBlockWestLowRowTz() throws Exception {

        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0A02";

        startHibernateAtYard1111();
        ControlTestUtils.purgeAllEcEvents();

        // Create the ASC block and the transfer zone blocks, all facing west
        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        // The block direction is what this suite varies. The ASC block and both transfer-zone
        // blocks are set to west.
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.WEST);
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);

        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.WEST);
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);

        // This reuses the wheeled transfer-zone field changes, so LA also faces west. Every
        // expected bin below is in LA, not WA.
        StackBlock additionalTz = YardTestUtils.findOrCreateStackBlock("LA", fieldChanges);

        // A new session is opened after the blocks are created, so the moves purge and the
        // stack-status setup run against the persisted blocks.
        startHibernateAtYard1111();
        purgeMovesAndHistory();

        YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
        // This marks the highest row of WA as temporarily blocked across its full column range.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
        YardTestUtils.initializeStackStatusForBlock(additionalTz);

        endHibernate();

    //1) Loads in EE->FF Block W TZ: ROWLOW Resulting Tz TZ2


        startHibernateAtYard1111();

        // This passes a null unit, so the helper supplies the units. Their keys are kept so later
        // scenarios reuse the same units.
        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0A", Boolean.TRUE);

        assertNotNull(loadWi1);
        assertNotNull(loadWi2);

        UnitFacilityVisit ufv1 = loadWi1.getWiUfv();
        UnitFacilityVisit ufv2 = loadWi2.getWiUfv();

        Serializable ufv1Key = ufv1.getPrimaryKey();
        Serializable ufv2Key = ufv2.getPrimaryKey();

        // twin them up
        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        // Required door FWD on both twins, with current door EAST on both units, is the "EE->FF"
        // case in the header.
        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.EAST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.EAST);

        // Keys are captured before the session ends. The work instructions are then reloaded in a
        // fresh session, so the decking call sees committed state.
        Serializable wi1Key = loadWi1.getPrimaryKey();
        Serializable wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        // This collects the reservations that the call changes. Every scenario asserts that it
        // stays empty.
        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

        LOGGER.debug("===== Loads EE -> FF Block W TZ ROWLOW =====");

        // The call is given both twins together, so the bins are chosen for the pair rather than
        // for each work instruction on its own.
        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        // Results are read by index. The expected bins are tied to this order: index 0 is checked
        // against the first twin's expectation.
        WorkInstruction tzWi1 = tzWiList.get(0);
        WorkInstruction tzWi2 = tzWiList.get(1);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        //2)	Loads in WW->FF Block W TZ: ROWLOW  Resulting Tz TZ1

        startHibernateAtYard1111();
        // This clears the moves and history of the previous scenario before the same units are
        // planned again. Without it, the earlier work instructions would still be present for the
        // next call.
        purgeMovesAndHistory();
        endHibernate();

        startHibernateAtYard1111();

        // The units from scenario 1 are fetched in this session and passed in, so every scenario
        // works on the same two units.
        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        // Current door WEST with required FWD reverses the bins of scenario 1: the first twin goes
        // to LA0031 and the second to LA0011.
        ufv1.updateCurrentDoorDir(DoorDirectionEnum.WEST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.WEST);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        // The list is reused across scenarios. It is cleared so the empty check covers only this
        // call.
        updatedReservations.clear();

        LOGGER.debug("===== Loads WW -> FF Block W TZ ROWLOW =====");

        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        //3)	Loads in WW->FU  Block W TZ: ROWLOW Resulting Tz TZ1

        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        // This matches scenario 2, except that the second twin's required door is UNKNOWN. The
        // expected bins are the same as scenario 2, so an unknown door on one twin does not change
        // the result here.
        ufv1.updateCurrentDoorDir(DoorDirectionEnum.WEST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.WEST);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.UNKNOWN);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads WW -> FU Block W TZ ROWLOW =====");

        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        //4)	Loads in FF->FF Block W TZ: ROWLOW	Resulting Tz TZ1

        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        // Current door FWD on both units is expected to give the same bins as WEST in scenario 2.
        ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.FWD);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads FF -> FF Block W TZ ROWLOW =====");

        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        //5)	Loads in AA->FF Block W TZ: ROWLOW Resulting Tz TZ2

        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        // Current door AFT is expected to give the same bins as EAST in scenario 1: the first twin
        // goes to LA0011.
        ufv1.updateCurrentDoorDir(DoorDirectionEnum.AFT);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.AFT);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads AA -> FF Block W TZ ROWLOW =====");

        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();


        //6)	Loads in WW->FF Block W TZ: ROWLOW Leading twin is 'twinned with next'

        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        // The doors match scenario 2, but these vessel positions make the first twin the one
        // "twinned with next". With this change alone, the expected bins flip back to LA0011 for
        // the first twin and LA0031 for the second.
        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.WEST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.WEST);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads WW -> FF Block W TZ ROWLOW Leading twin is 'twinned with next' =====");

        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

    }

}
