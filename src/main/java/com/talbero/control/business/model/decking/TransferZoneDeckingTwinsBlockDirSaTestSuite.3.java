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
 * Every round keeps the WI door at FWD and changes only the unit door. EAST and FWD expect LA0031
 * then LA0011, while WEST and AFT expect the reverse order.
 */
public class TransferZoneDeckingTwinsBlockDirSaTestSuite extends BaseTzDeckingTestCase {

    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);

    // Create Twin Load WIs in Block E (East direction), TZ row blocked at max row
    public void testCreateOutboundEndTransferZoneTwinWorkInstructionsConsiderBlockDirectionBlockEastLowRowTz() throws Exception {
        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0A02";

        startHibernateAtYard1111();

        // Events left by earlier runs are cleared before the blocks are set up.
        ControlTestUtils.purgeAllEcEvents();

        // Use ASC block - 0ACMP
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        // The ASC block and WA both face EAST, matching the "Block E" in the method name and the
        // log text.
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);

        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);
        // LA keeps the default field changes, so unlike 0ACMP and WA it is given no EAST direction
        // here.
        StackBlock additionalTz = YardTestUtils.findOrCreateStackBlock("LA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
        startHibernateAtYard1111();

        purgeMovesAndHistory();
        // Only the max row of WA, across every column, is given a temp-blocked status. All
        // expected bins lie in LA, not WA.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMinColumn(),
                blTzPair._tzBlock.getMaxColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
        );

        // LA gets its own stack status as well, since every expected bin lies in LA.
        YardTestUtils.initializeStackStatusForBlock(additionalTz);

        endHibernate();

        startHibernateAtYard1111();

        // Create Twin WIs
        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", true);
        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0A", true);

        assertNotNull(loadWi1);
        assertNotNull(loadWi2);

        // In every round the pair is twinned before any door direction is set.
        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        // Keys are taken before the session ends so the WIs and visits can be reloaded in the next
        // session.
        Serializable wi1Key = loadWi1.getPrimaryKey();
        Serializable wi2Key = loadWi2.getPrimaryKey();

        UnitFacilityVisit ufv1 = loadWi1.getWiUfv();
        UnitFacilityVisit ufv2 = loadWi2.getWiUfv();

        Serializable ufv1Key = ufv1.getPrimaryKey();
        Serializable ufv2Key = ufv2.getPrimaryKey();

        // WIs get FWD door, units get EAST door
        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.EAST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.EAST);

        endHibernate();

        startHibernateAtYard1111();

        // Reloading by key in a fresh session makes the transfer lookup work on the persisted twin
        // pairing and door directions, not on objects from the previous session.
        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        List<WorkInstruction> wiList = new ArrayList<>();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        List<QueueJob> updatedReservations = new ArrayList<>();

        // Each round logs the unit doors, then the WI doors, so the rounds can be told apart in
        // the debug output.
        LOGGER.debug("===== Loads EE -> FF Block E TZ ROWLOW =====");

        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
                null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        // No queue reservation is expected to change in any of the four rounds.
        assertTrue(updatedReservations.isEmpty());

        // The assertions assume the returned list holds at least two transfer WIs. The first entry
        // is checked against the first expected bin, the second against the other.
        WorkInstruction tzWi1 = tzWiList.get(0);
        WorkInstruction tzWi2 = tzWiList.get(1);

        // Expect TZ WIs in LA0031 and LA0011
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();

        // Purge TZ WIs, then recreate load WIs with another unit door direction
        purgeMovesAndHistory();

        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        // The first round passed null for the visit. Later rounds pass the visits reloaded by key,
        // so the door direction set below applies to the same units as before.
        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.WEST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.WEST);

        // Fresh keys are needed because the WIs from the previous round were removed by the purge.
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

        LOGGER.debug("===== Loads WW -> FF Block E TZ ROWLOW =====");
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
                null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        // Expect TZ WIs in LA0011 and LA0031
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();

        // Purge TZ WIs, then recreate load WIs with another unit door direction
        purgeMovesAndHistory();

        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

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

        LOGGER.debug("===== Loads FF -> FF Block E TZ ROWLOW =====");
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
                null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        // Expect TZ WIs in LA0031 and LA0011
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();

        // Purge TZ WIs, then recreate load WIs with another unit door direction
        purgeMovesAndHistory();

        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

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

        LOGGER.debug("===== Loads AA -> FF Block E TZ ROWLOW =====");
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
                null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        // Expect TZ WIs in LA0011 and LA0031
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();

        // The closing purge keeps moves and history from this test out of any test that runs after
        // it.
        purgeMovesAndHistory();

        endHibernate();
    }

}
