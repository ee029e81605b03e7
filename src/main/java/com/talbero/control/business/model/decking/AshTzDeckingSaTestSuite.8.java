package com.talbero.control.business.model.decking;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DeckingDetailsFieldsEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Exercises transfer-zone decking for loads handed from an ASH to the ASC block, checking which TZ
 * slot each load or twin pair is given.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {

    private final AshTasks _ashTasks = new AshTasks();

    public void testTwinLoads() throws Exception {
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
        String equipmentId11 = "TEST0211";
        // The ASC block and the TZ block are committed in their own session so that later sessions
        // find them by name.
        startHibernateAtYard1111();

        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", fieldChanges);

        fieldChanges = getBlockFieldChangesForAshTz();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", fieldChanges);
        endHibernate();

        startHibernateAtYard1111();
        // Clears stack status left in the TZ block, so the expected slots depend only on the loads
        // decked in this test.
        YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        // Every CHE below starts from this same TZ position, so CHE location does not separate one
        // candidate slot from another.
        LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20, Long.valueOf(1));
        endHibernate();
        startHibernateAtYard1111();
        Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
        theAsh1.setCheLastKnownLocPos(locForAsh);
        Serializable ash1Key = theAsh1.getPrimaryKey();

        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", "TEST0201", null, "02", Boolean.FALSE);
        Serializable loadWi1Key = loadWi1.getPrimaryKey();
        Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
        endHibernate();

        startHibernateAtYard1111();

        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
        CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
        IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");

        // Re-hydrated in the current session so the from-position written during the travel task
        // is visible to the assertion.
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);
        WorkAssignment wa = controlDispatcher.dispatch(cheAssignment);
        // This step picks the TZ slot and stores it as the from-position of the load work
        // instruction, which is what the assertions read.
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
        // With an empty TZ, the single load goes to W2A007.1.
        assertEquals("W2A007.1", loadWi1.getWiFromPosition().getPosSlot());
        endHibernate();

        startHibernateAtYard1111();
        Che theAsh23 = ControlTestUtils.initAhtChe("ASH23", CheKindEnum.ASH);
        theAsh23.setCheLastKnownLocPos(locForAsh);
        Serializable ash23Key = theAsh23.getPrimaryKey();

        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", "TEST0202", null, "02", Boolean.FALSE);
        WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0012.1", "TEST0203", null, "02", Boolean.FALSE);
        Serializable loadWi2Key = loadWi2.getPrimaryKey();
        Serializable loadWi3Key = loadWi3.getPrimaryKey();
        Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
        Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
        // The pair is twinned and shares the FWD planned door direction, but the current door
        // directions differ (EAST and WEST). The expected slots are W2B007.1 and W2B005.1, in a
        // different row from the single load.
        ControlTestUtils.twinUpPlans(loadWi2, loadWi3);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
        endHibernate();

        startHibernateAtYard1111();

        // Twin dispatches use the request transfer type with false, while the single load above
        // uses the plain asynchronous transfer type.
        CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(ash23Key, Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);

        loadWi2 = WorkInstruction.hydrate(loadWi2Key);
        loadWi3 = WorkInstruction.hydrate(loadWi3Key);
        wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());

        assertEquals("W2B007.1", loadWi2.getWiFromPosition().getPosSlot());
        assertEquals("W2B005.1", loadWi3.getWiFromPosition().getPosSlot());

        endHibernate();

        // move the TZ work instruction of the first load to another column
        startHibernateAtYard1111();
        // The TZ work instruction that precedes the first load is moved to W2A003.1. This frees
        // W2A007.1, and the next pair is expected to take it.
        loadWi1 = WorkInstruction.hydrate(loadWi1Key);
        WorkInstruction tzWi = loadWi1.getPreviousWorkInstruction();
        LocPosition posColumn2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "W2A003.1", null, EquipBasicLengthEnum.BASIC20, true);
        // Saved and committed before the next dispatch so that slot selection sees the new
        // occupancy.
        tzWi.setFieldValue(MovesField.WI_POSITION, posColumn2);
        _hibernateApi.save(tzWi);
        endHibernate();

        startHibernateAtYard1111();
        Che theAsh45 = ControlTestUtils.initAhtChe("ASH45", CheKindEnum.ASH);
        theAsh45.setCheLastKnownLocPos(locForAsh);
        Serializable ash45Key = theAsh45.getPrimaryKey();
        WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0031.1", equipmentId4, null, "02", Boolean.FALSE);
        WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0032.1", equipmentId5, null, "02", Boolean.FALSE);
        Serializable loadWi4Key = loadWi4.getPrimaryKey();
        Serializable loadWi5Key = loadWi5.getPrimaryKey();
        Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();
        Serializable uyv5Key = loadWi5.getWiUyv().getPrimaryKey();
        ControlTestUtils.twinUpPlans(loadWi4, loadWi5);
        loadWi4.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi5.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        endHibernate();

        startHibernateAtYard1111();

        cheUnitAssignment1 = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheUnitAssignment2 = new CheUnitAssignment(uyv5Key, loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(ash45Key, Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);

        loadWi4 = WorkInstruction.hydrate(loadWi4Key);
        loadWi5 = WorkInstruction.hydrate(loadWi5Key);
        wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());

        // Both units of this pair face EAST and they land in row A (W2A007.1 and W2A005.1), unlike
        // the EAST/WEST pair that went to row B.
        assertEquals("W2A007.1", loadWi4.getWiFromPosition().getPosSlot());
        assertEquals("W2A005.1", loadWi5.getWiFromPosition().getPosSlot());

        endHibernate();

        startHibernateAtYard1111();
        Che theAsh67 = ControlTestUtils.initAhtChe("ASH67", CheKindEnum.ASH);
        theAsh67.setCheLastKnownLocPos(locForAsh);
        Serializable ash67Key = theAsh67.getPrimaryKey();
        // The same bays are used with vessel slots .3 instead of .1. This pair is expected at
        // W2B003.1 and W2B001.1.
        WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0031.3", equipmentId6, null, "02", Boolean.FALSE);
        WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0032.3", equipmentId7, null, "02", Boolean.FALSE);
        Serializable loadWi6Key = loadWi6.getPrimaryKey();
        Serializable loadWi7Key = loadWi7.getPrimaryKey();
        Serializable uyv6Key = loadWi6.getWiUyv().getPrimaryKey();
        Serializable uyv7Key = loadWi7.getWiUyv().getPrimaryKey();
        ControlTestUtils.twinUpPlans(loadWi6, loadWi7);
        loadWi6.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi7.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        endHibernate();
        startHibernateAtYard1111();
        cheUnitAssignment1 = new CheUnitAssignment(uyv6Key, loadWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheUnitAssignment2 = new CheUnitAssignment(uyv7Key, loadWi7.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(ash67Key, Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi6 = WorkInstruction.hydrate(loadWi6Key);
        loadWi7 = WorkInstruction.hydrate(loadWi7Key);
        wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
        assertEquals("W2B003.1", loadWi6.getWiFromPosition().getPosSlot());
        assertEquals("W2B001.1", loadWi7.getWiFromPosition().getPosSlot());
        endHibernate();
        // check the alternative slot and its penalties in the decking history
        startHibernateAtYard1111();
        try {
            // Reads the first decking-history record of loadWi6's unit. Its details are a JSON map
            // of slot choices and penalty breakdowns.
            List<DeckingHistory> historyList = DeckingHistory.findDeckingHistoryForUnit(uyv6Key);
            DeckingHistory dhRecord = historyList.get(0);
            String details = dhRecord.getDhDetails();
            ObjectMapper reader = new ObjectMapper();
            Map<String, Serializable> detailsMap = reader.readValue(details, Map.class);
            // Alternative entries are keyed by the enum key followed by a 1-based index. Index 1
            // is W2B005.2, and the null at index 2 means exactly one alternative was kept.
            assertEquals("W2B005.2", detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_TITLE.getKey() + 1).toString());
            assertNull(detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_TITLE.getKey() + 2));
            // The penalty map for alternative 1 holds three penalties and a total. In the order
            // asserted, 14 + 50 (shown as "1*50") + 50 = 114.
            Map<String, Serializable> scoresMap1 = (Map) detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_PENALTIES.getKey() + 1);
            assertEquals(4, scoresMap1.size());
            assertNotNull(scoresMap1.get("DISTML"));
            assertEquals("14", scoresMap1.get("DISTML").toString());
            assertNotNull(scoresMap1.get("SEQBLK"));
            assertEquals("1*50", scoresMap1.get("SEQBLK").toString());
            assertNotNull(scoresMap1.get("TZCONG"));
            assertEquals("50", scoresMap1.get("TZCONG").toString());
            assertNotNull(scoresMap1.get("Total Score"));
            assertEquals("114", scoresMap1.get("Total Score").toString());
            endHibernate();
        } catch (IOException e) {
            endHibernate();
        }
        endHibernate();

        startHibernateAtYard1111();
        Che theAsh8 = ControlTestUtils.initAhtChe("ASH8", CheKindEnum.ASH);
        theAsh8.setCheLastKnownLocPos(locForAsh);
        Serializable ash8Key = theAsh8.getPrimaryKey();
        WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0033.1", "TEST0208", null, "02", Boolean.FALSE);
        Serializable loadWi8Key = loadWi8.getPrimaryKey();
        Serializable uyv8Key = loadWi8.getWiUyv().getPrimaryKey();
        // temporarily block the first two columns of the first row of the TZ block
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 1, StackStatusUtils.getStatusCharsForTempBlocked("", true));
        endHibernate();

        startHibernateAtYard1111();
        cheUnitAssignment1 = new CheUnitAssignment(uyv8Key, loadWi8.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(ash8Key, Arrays.asList(cheUnitAssignment1), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi8 = WorkInstruction.hydrate(loadWi8Key);
        wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
        // The result depends on every earlier placement and on the blocked range above. Changing
        // any earlier step can shift this slot.
        assertEquals("W2B001.2", loadWi8.getWiFromPosition().getPosSlot());
        endHibernate();

        startHibernateAtYard1111();
        Che theAsh9 = ControlTestUtils.initAhtChe("ASH9", CheKindEnum.ASH);
        theAsh9.setCheLastKnownLocPos(locForAsh);
        Serializable ash9Key = theAsh9.getPrimaryKey();
        WorkInstruction loadWi9 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0033.2", "TEST0209", null, "02", Boolean.FALSE);
        Serializable loadWi9Key = loadWi9.getPrimaryKey();
        Serializable uyv9Key = loadWi9.getWiUyv().getPrimaryKey();
        endHibernate();

        startHibernateAtYard1111();
        cheUnitAssignment1 = new CheUnitAssignment(uyv9Key, loadWi9.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(ash9Key, Arrays.asList(cheUnitAssignment1), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi9 = WorkInstruction.hydrate(loadWi9Key);
        wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
        // The next single load, on a different vessel slot, is expected at W2A005.2.
        assertEquals("W2A005.2", loadWi9.getWiFromPosition().getPosSlot());
        endHibernate();

        // twin loads with opposite door directions dispatched to an ASC
        startHibernateAtYard1111();
        Che theAsc = ControlTestUtils.initAscChe("ASC1011");
        theAsc.setCheLastKnownLocPos(locForAsh);
        Serializable ascKey = theAsc.getPrimaryKey();
        WorkInstruction loadWi10 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0031.3", "TEST0210", null, "02", Boolean.FALSE);
        WorkInstruction loadWi11 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0032.3", "TEST0211", null, "02", Boolean.FALSE);
        Serializable loadWi10Key = loadWi10.getPrimaryKey();
        Serializable uyv10Key = loadWi10.getWiUyv().getPrimaryKey();
        Serializable uyv11Key = loadWi11.getWiUyv().getPrimaryKey();
        ControlTestUtils.twinUpPlans(loadWi10, loadWi11);
        loadWi10.updateWiDoorDirection(DoorDirectionEnum.AFT);
        loadWi11.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi10.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi11.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        endHibernate();

        startHibernateAtYard1111();
        cheUnitAssignment1 = new CheUnitAssignment(uyv10Key, loadWi10.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheUnitAssignment2 = new CheUnitAssignment(uyv11Key, loadWi11.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(ascKey, Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
        loadWi10 = WorkInstruction.hydrate(loadWi10Key);
        wa = controlDispatcher.dispatch(cheAssignment);
        _ashTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
        // The assertions re-read loadWi6 and loadWi7, whose slots must still be W2B003.1 and
        // W2B001.1 after this dispatch.
        assertEquals("W2B003.1", loadWi6.getWiFromPosition().getPosSlot());
        assertEquals("W2B001.1", loadWi7.getWiFromPosition().getPosSlot());
        endHibernate();
    }
}
