package com.talbero.control.business.model.decking;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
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
 * Checks where outbound twin loads land in a wheeled transfer zone when both the ASC block and the
 * transfer zone face west, for each current door direction of the units.
 */
public class TransferZoneDeckingTwinsBlockDirSaTestSuite extends BaseTzDeckingTestCase {

    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);

    /**
     * Runs four scenarios on the same two units: current door EAST, WEST, FWD and AFT. The planned
     * door stays FWD throughout. EAST and AFT put the first load in WA0411 and the second in
     * WA0431; WEST and FWD swap them.
     */
    public void testCreateOutboundEndTransferZoneTwinWorkInstructionsConsiderBlockDirectionBlockWestHighRowTz() throws Exception {

        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0A02";

        startHibernateAtYard1111();

        ControlTestUtils.purgeAllEcEvents();

        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        // The ASC block and the transfer zone are both set to WEST, matching the "Block W" in the
        // log labels.
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.WEST);
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);

        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.WEST);
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);
        // LA gets the same field changes as WA, so it can only differ from WA by the move-kind
        // flag set below.
        StackBlock additionalTz = YardTestUtils.findOrCreateStackBlock("LA", fieldChanges);

        // Only WA allows the move kind, so every transfer position asserted below is in WA.
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        setWSMoveKindAllowedForTZ(additionalTz, false);

        YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
        YardTestUtils.initializeStackStatusForBlock(additionalTz);

        // Committing here makes the blocks and stack status visible to the new session the load
        // work instructions are created in.
        endHibernate();
        startHibernateAtYard1111();

        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0A", Boolean.TRUE);

        assertNotNull(loadWi1);
        assertNotNull(loadWi2);

        UnitFacilityVisit ufv1 = loadWi1.getWiUfv();
        UnitFacilityVisit ufv2 = loadWi2.getWiUfv();

        Serializable ufv1Key = ufv1.getPrimaryKey();
        Serializable ufv2Key = ufv2.getPrimaryKey();

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        // Keys are kept because entities from an ended session are reloaded by key after each
        // restart.
        Serializable wi1Key = loadWi1.getPrimaryKey();
        Serializable wi2Key = loadWi2.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        // EAST differs from the planned FWD door, which is the case this first scenario checks.
        ufv1.updateCurrentDoorDir(DoorDirectionEnum.EAST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.EAST);

        endHibernate();
        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        List<WorkInstruction> wiList = new ArrayList<>();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        List<QueueJob> updatedReservations = new ArrayList<>();

        LOGGER.debug("===== Loads EE -> FF Block W TZ ROWHIGH =====");
        // No reservations are passed in, and the call is expected to leave the list it fills
        // empty.
        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                wiList,
                null,
                updatedReservations,
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                null,
                null,
                QueueJob.JobUrgency.UNDEFINED
        );
        assertTrue(updatedReservations.isEmpty());

        // Index 0 and 1 are read as the transfer work instructions for the first and second load,
        // so the assertions rely on the result keeping input order.
        WorkInstruction tzWi1 = tzWiList.get(0);
        WorkInstruction tzWi2 = tzWiList.get(1);
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("WA0411", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("WA0431", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();

        // Clearing the moves lets the next scenario create load work instructions again for the
        // same units.
        purgeMovesAndHistory();

        endHibernate();
        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        // Passing the existing visits reuses the same units instead of creating new ones for the
        // same equipment ids.
        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        // With WEST the expected bins swap compared with the EAST scenario.
        ufv1.updateCurrentDoorDir(DoorDirectionEnum.WEST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.WEST);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        // The list is reused, so it is cleared to pass only this scenario's work instructions.
        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        // Cleared so the empty check below covers only this call.
        updatedReservations.clear();

        LOGGER.debug("===== Loads WW -> FF Block W TZ ROWHIGH =====");
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                wiList,
                null,
                updatedReservations,
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                null,
                null,
                QueueJob.JobUrgency.UNDEFINED
        );
        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("WA0431", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("WA0411", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();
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

        // The current door now equals the planned FWD, yet the expected bins match the WEST
        // scenario.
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

        LOGGER.debug("===== Loads FF -> FF Block W TZ ROWHIGH =====");

        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                wiList,
                null,
                updatedReservations,
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                null,
                null,
                QueueJob.JobUrgency.UNDEFINED
        );
        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("WA0431", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("WA0411", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();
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

        // AFT gives the same bins as the EAST scenario.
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

        LOGGER.debug("===== Loads AA -> FF Block W TZ ROWHIGH =====");
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                wiList,
                null,
                updatedReservations,
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                null,
                null,
                QueueJob.JobUrgency.UNDEFINED
        );

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("WA0411", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("WA0431", tzWi2.getWiPosition().getPosBin().getAbnName());

        // Reverses the flags set at the start, leaving LA as the transfer zone that allows the
        // move kind.
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, false);
        setWSMoveKindAllowedForTZ(additionalTz, true);

        endHibernate();
    }
}
