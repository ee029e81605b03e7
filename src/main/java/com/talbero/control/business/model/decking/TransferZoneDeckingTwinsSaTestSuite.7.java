package com.talbero.control.business.model.decking;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Transfer-zone decking tests for twinned work instructions whose halves belong to two ASC blocks,
 * 0A (TZ block WA) and 0B (TZ block WB).
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

    private final AscTasks _ascTasks = new AscTasks();
    private final AgvTasks _agvTasks = new AgvTasks();

    /**
     * One long scenario in phases. A twin load is decked first, then discharge twins with FWD,
     * AFT, NORTH/UNKNOWN, SOUTH/NORTH and AFT/ANY door directions. Each phase commits with
     * endHibernate and reopens a session, so later phases see earlier state.
     */
    public void testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() throws BizViolation {
        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0B02";
        String equipmentId3 = "TEST0A03";
        String equipmentId4 = "TEST0B04";
        String equipmentId5 = "TEST0A05";
        String equipmentId6 = "TEST0B06";
        String equipmentId7 = "TEST0A07";
        String equipmentId8 = "TEST0B08";
        String equipmentId9 = "TEST0A09";
        String equipmentId10 = "TEST0B10";
        String equipmentId11 = "TEST0A11";
        String equipmentId12 = "TEST0B12";
        // The finally block purges all twelve units, so a failed assertion still leaves no test
        // units behind.
        try {
            addBlockDirToQcTzBlock();

            startHibernateAtYard1111();

            DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
            blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
            blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0BCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            // Only the 0ACMP/WA pair gets a ROWLOW association here; old associations are purged
            // first so none left from earlier runs are used.
            YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWLOW);

            // Commit so the blocks and association are visible to the sessions opened below.
            endHibernate();

            startHibernateAtYard1111();

            ControlTestUtils.initializeStackStatusForBlock("WA");
            setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);

            ControlTestUtils.initializeStackStatusForBlock("WB");
            setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

            endHibernate();
            startHibernateAtYard1111();

            ControlTestUtils.purgeAllEcEvents();

            // Both TZ blocks get their rack statuses set for end-TZ decking before any transfer
            // request is made.
            setTPRackStatusesForEndTZDecking("WA");
            setTPRackStatusesForEndTZDecking("WB");

            Che cheAgv = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_V");
            Serializable cheAgvKey = cheAgv.getPrimaryKey();

            endHibernate();

            startHibernateAtYard1111();

            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1", equipmentId1, null, "0A", true);
            assertNotNull(loadWi1);
            WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0031.1", equipmentId2, null, "0B", true);
            assertNotNull(loadWi2);

            // The window runs from 10 to 20 minutes ahead: 600000 ms is 10 min and 1200000 ms is
            // 20 min. The same window is reused for every request below.
            QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 600000L), new Date(ArgoUtils.timeNowMillis() + 1200000L));

            // The two loads are twinned before their door directions are set; loadWi1 accepts ANY
            // and loadWi2 needs FWD.
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

            Serializable wiKey1 = loadWi1.getPrimaryKey();
            Serializable wiKey2 = loadWi2.getPrimaryKey();

            loadWi1.updateWiDoorDirection(DoorDirectionEnum.ANY);
            loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

            endHibernate();
            startHibernateAtYard1111();

            // Reloaded by key because the previous session has ended.
            loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);

            List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
            wiList.add(loadWi1);
            Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
            // Only the first twin is passed in, yet exactly one TZ instruction must come back. No
            // reservation may be updated.
            List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            assertTrue(updatedReservations.isEmpty());
            assertEquals(1, tzWiList.size());
            WorkInstruction tzWi1 = tzWiList.get(0);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // The TZ instruction is a separate instruction, not the load instruction itself.
            assertFalse(tzWi1.getWiGkey().equals(loadWi1.getWiGkey()));
            // The first half of the twin is decked at WA0434.
            assertEquals("WA0434", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();

            ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
            PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
            // This ASC serves the 0A block and its WA transfer zone and must be WORKING to take
            // the yard leg.
            Che cheAsc1 = findOrCreateAscAssignZones("ASC_BLOCK_V", chePool, pow, blTzPair1._ascBlock, blTzPair1._tzBlock, null);
            cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);

            endHibernate();
            startHibernateAtYard1111();

            loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
            // The AGV assignment asks with the flag false, unlike the true used for the first TZ
            // request.
            CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(loadWi1.getWiUyv().getUyvGkey(), loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
            WorkInstruction agvWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
            // The AGV must pick up from the same slot, WA0434, that the transfer request reserved.
            assertEquals("WA0434", agvWi.getWiFromPosition().getPosBin().getAbnName());
            // The ASC leg is the instruction chained before the AGV leg.
            WorkInstruction ascWi = agvWi.getPreviousWorkInstruction();

            WorkAssignment waAGV = ControlTestUtils.findOrCreateWorkAssignment(cheAgv, agvWi);
            // The events follow the physical hand-off. The AGV travels and arrives, the ASC lifts
            // and lands, then the AGV is loaded; the AGV assignment must exist before the ASC
            // events.
            _agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());
            _agvTasks.processAhtAtAscToLoad(waAGV, null, new Date());

            findOrCreateWorkAssignment(cheAsc1, ascWi);
            _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
            _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, new Date());

            _agvTasks.processAhtLoadedAtAsc(waAGV, new Date());

            // Creates the container record for the first load unit with type T20.
            Container.findOrCreateContainer(equipmentId1, "T20", DataSourceEnum.TESTING);


            endHibernate();

            startHibernateAtYard1111();

            loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);
            wiList.clear();
            wiList.add(loadWi2);
            updatedReservations.clear();
            // Second twin, asked with the flag false; it is decked in the other block's TZ.
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            assertTrue(updatedReservations.isEmpty());
            assertEquals(1, tzWiList.size());
            WorkInstruction tzWi2 = tzWiList.get(0);
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            assertFalse(tzWi2.getWiGkey().equals(loadWi1.getWiGkey()));
            // The second half goes to WB0411, in the WB transfer zone rather than WA.
            assertEquals("WB0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();

            // Discharge twin 3/4 from slots B00100.1 and B00100.2, bound for blocks 0A and 0B.
            WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId3, null, "0A", true);
            assertNotNull(dischWi3);
            WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1", equipmentId4, null, "0B", true);
            assertNotNull(dischWi4);

            ControlTestUtils.twinUpPlans(dischWi3, dischWi4);

            // Carry underway with a FWD door is the state the TZ request works from.
            dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
            dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
            Serializable wiKey3 = dischWi3.getPrimaryKey();
            Serializable wiKey4 = dischWi4.getPrimaryKey();

            // Each put-to-AGV event creates or reuses the AGVSTB lift AGV. The twin halves sit at
            // the FWD and AFT carry positions with a FWD door.
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi3.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi4.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);

            // Second discharge twin 5/6 with an AFT door, used later to test a change of door
            // direction.
            WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00101.1", "0011.1", equipmentId5, null, "0A", true);
            assertNotNull(dischWi5);
            WorkInstruction dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00101.2", "0031.1", equipmentId6, null, "0B", true);
            assertNotNull(dischWi6);
            ControlTestUtils.twinUpPlans(dischWi5, dischWi6);

            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi5.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi6.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);

            //Change door direction hint
            dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi6.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            dischWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

            // wi5's block destination is saved so it can be restored after its ASC leg is purged.
            LocPosition posForDisch5InBlock = dischWi5.getWiToPosition();

            Serializable wiKey5 = dischWi5.getPrimaryKey();
            Serializable wiKey6 = dischWi6.getPrimaryKey();

            endHibernate();

            startHibernateAtYard1111();

            dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey3);
            wiList.clear();
            wiList.add(dischWi3);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            assertEquals(1, tzWiList.size());
            tzWi1 = tzWiList.get(0);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // For a discharge the decked slot is read from the from-position. A FWD-door unit for
            // 0A gets WA0411.
            assertEquals("WA0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());
            // wi3 is marked complete before wi4 is asked for.
            dischWi3.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);

            endHibernate();

            startHibernateAtYard1111();

            dischWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey4);
            wiList.clear();
            wiList.add(dischWi4);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            tzWi1 = tzWiList.get(0);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // The twin partner for 0B gets WB0434.
            assertEquals("WB0434", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

            endHibernate();

            startHibernateAtYard1111();

            dischWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey5);
            wiList.clear();
            wiList.add(dischWi5);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            assertEquals(1, tzWiList.size());
            tzWi1 = tzWiList.get(0);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // An AFT-door unit for 0A gets WA0434, not the WA0411 slot given to the FWD case.
            assertEquals("WA0434", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

            endHibernate();

            startHibernateAtYard1111();

            // Reloaded together so both halves can be corrected on the AGV in one session.
            dischWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey5);
            dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey6);
            // wi5's chained ASC instruction is purged and its block position restored, so a new
            // request can deck it again.
            WorkInstruction ascWi5 = dischWi5.getNextWorkInstruction();
            if (ascWi5 != null) {
                ascWi5.purge();
            }
            dischWi5.setFieldValue(MovesField.WI_POSITION, posForDisch5InBlock);
            // Carry positions and door directions are swapped: wi5 becomes AFT/AFT and wi6 becomes
            // FWD/FWD.
            getControlDispatcher().correctWiOnItv(cheAgv, dischWi5, CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
            getControlDispatcher().correctWiOnItv(cheAgv, dischWi6, CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

            // Re-requesting transfer work, with dischg wi5 having door direction change, should not return the redeck location WA0434:
            endHibernate();
            startHibernateAtYard1111();

            dischWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey5);
            wiList.clear();
            wiList.add(dischWi5);
            updatedReservations.clear();
            // Uses the REFINE redecking preference with an undefined transfer type, unlike the
            // other requests.
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
            assertEquals(1, tzWiList.size());
            tzWi1 = tzWiList.get(0);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // After the door change wi5 is moved from WA0434 to WA0411.
            assertEquals("WA0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());
            // wi5's carry is marked complete before its twin is asked for.
            dischWi5.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_COMPLETE);

            endHibernate();

            startHibernateAtYard1111();

            dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey6);
            wiList.clear();
            wiList.add(dischWi6);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            tzWi1 = tzWiList.get(0);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // wi6 keeps WB0434 even though its carry position and door changed.
            assertEquals("WB0434", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();


            // Third discharge twin 7/8: one door is NORTH, the other UNKNOWN, and the put events
            // report UNKNOWN too.
            WorkInstruction dischWi7 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId7, null, "0A", true);
            assertNotNull(dischWi7);
            WorkInstruction dischWi8 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1", equipmentId8, null, "0B", true);
            assertNotNull(dischWi8);
            ControlTestUtils.twinUpPlans(dischWi7, dischWi8);


            dischWi7.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi8.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);
            dischWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);
            Serializable wiKey7 = dischWi7.getPrimaryKey();
            Serializable wiKey8 = dischWi8.getPrimaryKey();

            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi7.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN);
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi8.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.UNKNOWN);

            endHibernate();

            startHibernateAtYard1111();

            dischWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey7);
            wiList.clear();
            wiList.add(dischWi7);
            updatedReservations.clear();
            // The request must fail with the undetermined-door-direction key; the flag proves the
            // exception happened.
            boolean thownException = false;
            try {
                _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            } catch (BizViolation bv) {
                thownException = true;
                assertEquals(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_QC_DISCHARGE_DOOR_DIRECTION_UNDETERMINED, bv.getMessageKey());
            }
            assertTrue(thownException);


            endHibernate();
            startHibernateAtYard1111();
            // Only the partner's door is set to SOUTH. The next assertion shows this alone still
            // leaves wi7 without a solution.
            dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey8);
            dischWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
            endHibernate();

            startHibernateAtYard1111();

            dischWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey7);
            wiList.clear();
            wiList.add(dischWi7);
            updatedReservations.clear();
            thownException = false;
            try {
                tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            } catch (BizViolation bv) {
                thownException = true;
                assertEquals(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_QC_DISCHARGE_DOOR_DIRECTION_UNDETERMINED, bv.getMessageKey());
            }
            assertTrue(thownException);


            endHibernate();
            startHibernateAtYard1111();

            dischWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey7);
            dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey8);

            wiList.clear();
            wiList.add(dischWi7);
            updatedReservations.clear();

            Che qcChe = Che.hydrate(_qcCheKey);

            // After fetch-from-vessel events for both halves the same request succeeds. No try
            // block is used here, so a BizViolation fails the test.
            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(dischWi7.getWiUfv().getPrimaryEqId(), qcChe, "M.C.L");
            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(dischWi8.getWiUfv().getPrimaryEqId(), qcChe, "M.C.H");

            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            assertNotNull("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() - tzWiList is null", tzWiList);
            tzWi1 = tzWiList.get(0);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiFromPosition());
            assertNotNull(tzWi1.getWiFromPosition().getPosBin());
            // With the fetch events recorded, wi7 is decked at WA0434.
            assertEquals("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() - abnName for 0th item is not WA0434 - " + tzWi1.getWiFromPosition().getPosBin().getAbnName(), "WA0434", tzWi1.getWiFromPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();


            // Fourth twin 9/10 with SOUTH/NORTH doors. Its fetch events are recorded before
            // commit, so the first request already has them.
            WorkInstruction dischWi9 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId9, null, "0A", true);
            assertNotNull(dischWi9);
            WorkInstruction dischWi10 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1", equipmentId10, null, "0B", true);
            assertNotNull(dischWi10);
            ControlTestUtils.twinUpPlans(dischWi9, dischWi10);

            dischWi9.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi10.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi9.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
            dischWi10.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);
            Serializable wiKey9 = dischWi9.getPrimaryKey();

            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi9.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN);
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi10.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.UNKNOWN);

            qcChe = Che.hydrate(_qcCheKey);

            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(dischWi9.getWiUfv().getPrimaryEqId(), qcChe, "M.C.L");
            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(dischWi10.getWiUfv().getPrimaryEqId(), qcChe, "M.C.H");

            endHibernate();
            startHibernateAtYard1111();

            dischWi9 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey9);

            wiList.clear();
            wiList.add(dischWi9);
            updatedReservations.clear();

            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            tzWi1 = tzWiList.get(0);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // This twin gets WA0412, not a slot used in the earlier phases.
            assertEquals("WA0412", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

            endHibernate();

            startHibernateAtYard1111();


            // Fifth twin 11/12 with AFT/ANY doors. A container record is created for the ANY half.
            WorkInstruction dischWi11 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId11, null, "0A", true);
            assertNotNull(dischWi11);
            WorkInstruction dischWi12 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1", equipmentId12, null, "0B", true);
            assertNotNull(dischWi12);

            ControlTestUtils.twinUpPlans(dischWi11, dischWi12);

            dischWi11.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi12.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

            dischWi11.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            dischWi12.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.ANY);
            Container.findOrCreateContainer(equipmentId12, "T20", DataSourceEnum.TESTING);
            Serializable wiKey11 = dischWi11.getPrimaryKey();

            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi11.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi12.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.ANY);

            qcChe = Che.hydrate(_qcCheKey);

            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(dischWi11.getWiUfv().getPrimaryEqId(), qcChe, "M.C.L");
            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(dischWi12.getWiUfv().getPrimaryEqId(), qcChe, "M.C.H");


            endHibernate();
            startHibernateAtYard1111();

            dischWi11 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey11);

            wiList.clear();
            wiList.add(dischWi11);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            tzWi1 = tzWiList.get(0);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // This twin also gets WA0412.
            assertEquals("WA0412", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

            endHibernate();
        } finally {
            // A new session is opened because the try block may have ended with or without one.
            startHibernateAtYard1111();

            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId9);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId10);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId11);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId12);

            endHibernate();
        }
    }

}
