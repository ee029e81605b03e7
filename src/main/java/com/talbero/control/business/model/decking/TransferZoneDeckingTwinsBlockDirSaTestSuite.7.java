package com.talbero.control.business.model.decking;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Twin moves between two south-facing ASC blocks, each paired with its own wheeled transfer zone
 * block (0DCMP with WD, 0ECMP with WE). Every phase runs in its own session, so the decker sees
 * the state committed by earlier phases.
 */
public class TransferZoneDeckingTwinsBlockDirSaTestSuite extends BaseTzDeckingTestCase {

    private final AscTasks _ascTasks = new AscTasks();
    private final AgvTasks _agvTasks = new AgvTasks();

    /**
     * Two transfer points in different blocks using dir=s
     * Both TPs should be in the same row
     */
    public void testSelectDirectInterchangeTPsDifferentBlocksTZRowHigh() throws Exception {
        // Odd-numbered ids are planned to block 0D and even ones to 0E, so every twin pair spans
        // both blocks.
        String equipmentId1 = "TEST0D01";
        String equipmentId2 = "TEST0E02";
        String equipmentId3 = "TEST0D03";
        String equipmentId4 = "TEST0E04";
        String equipmentId5 = "TEST0D05";
        String equipmentId6 = "TEST0E06";
        String equipmentId7 = "TEST0D07";
        String equipmentId8 = "TEST0E08";
        String equipmentId9 = "TEST0D09";
        String equipmentId10 = "TEST0E10";
        String equipmentId11 = "TEST0D11";
        String equipmentId12 = "TEST0E12";
        startHibernateAtYard1111();
        ControlTestUtils.purgeAllEcEvents();
        // block 0D
        // block 0E
        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        // Both ASC blocks get the same direction, so expected bins for the two pairs differ only
        // in the block prefix (WD versus WE).
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.SOUTH);

        DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
        blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0DCMP", fieldChanges);

        DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
        blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0ECMP", fieldChanges);

        // Reassigned to fresh wheeled-TZ defaults, so nothing set for the ASC blocks carries over
        // into WD and WE.
        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.SOUTH);
        fieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.valueOf(true));

        blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WD", fieldChanges);
        blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WE", fieldChanges);

        // Every expected bin below relies on this: in both pairs, distance from the ASC block
        // grows with TZ index. If the block setup changes and this fails, the WD0411 and WE0411
        // expectations cannot hold either.
        assertTrue(TransferZoneDeckerUtils.doesDistanceFromStowageBlockInceaseWithIndex(blTzPair1._tzBlock, blTzPair1._ascBlock));
        assertTrue(TransferZoneDeckerUtils.doesDistanceFromStowageBlockInceaseWithIndex(blTzPair2._tzBlock, blTzPair2._ascBlock));
        endHibernate();

        startHibernateAtYard1111();
        // Stack status is initialized in a separate session, after the previous one has committed
        // the blocks.
        YardTestUtils.initializeStackStatusForBlock(blTzPair1._tzBlock);
        YardTestUtils.initializeStackStatusForBlock(blTzPair2._tzBlock);
        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0D", Boolean.TRUE);
        assertNotNull(dischWi1);

        WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.2", "0031.1", equipmentId2, null, "0E", Boolean.TRUE);
        assertNotNull(dischWi2);

        // Pairs the two discharges as twins. Only the 0D twin is passed to the decker later.
        ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

        // Simulate the container moving to the ASC by updating
        // move stage on the WIs
        dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        // The first pair uses WI door NORTH with unit door AFT. Later pairs vary these to show
        // that the chosen bin does not move.
        dischWi1.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        dischWi2.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        // Update the decker field to final asc direction
        dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        // The key is captured before the session ends because the WI is reloaded by key in the
        // next session.
        Serializable wiKey1 = dischWi1.getPrimaryKey();

        // Both twins go onto one AGV, the 0D twin at the AFT slot and the 0E twin at FWD.
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi1.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi2.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);

        endHibernate();

        startHibernateAtYard1111();
        dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        wiList.add(dischWi1);
        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
        // Only one twin is passed in, and exactly one TZ WI must come back. This is a synchronous
        // transfer request.
        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi1 = tzWiList.get(0);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // For a discharge, the TZ bin is read from the from position of the returned WI.
        assertEquals("WD0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.1", "0011.1", equipmentId3, null, "0D", Boolean.TRUE);
        assertNotNull(dischWi3);

        WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.2", "0031.1", equipmentId4, null, "0E", Boolean.TRUE);
        assertNotNull(dischWi4);

        ControlTestUtils.twinUpPlans(dischWi3, dischWi4);

        // Simulate the container moving to the ASC by updating
        // move stage on the WIs
        dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        // Same as the first pair except that the WI door is SOUTH. The bin is still WD0411, so the
        // WI door alone does not change the chosen slot.
        dischWi3.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        dischWi4.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        // Update the decker field to final asc direction
        dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        Serializable wiKey3 = dischWi3.getPrimaryKey();

        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi3.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi4.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);

        endHibernate();

        startHibernateAtYard1111();
        dischWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey3);
        wiList.clear();
        wiList.add(dischWi3);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi3 = tzWiList.get(0);

        assertNotNull(tzWi3);
        assertNotNull(tzWi3.getWiPosition());
        assertNotNull(tzWi3.getWiPosition().getPosBin());
        assertEquals("WD0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey,
                "0011.1", equipmentId5, null, "0D", Boolean.TRUE);
        assertNotNull(loadWi5);

        WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey,
                "0031.1", equipmentId6, null, "0E", Boolean.TRUE);
        assertNotNull(loadWi6);

        ControlTestUtils.twinUpPlans(loadWi5, loadWi6);

        // Both keys are kept because each twin is sent to the decker in its own later session.
        Serializable wiKey5 = loadWi5.getPrimaryKey();
        Serializable wiKey6 = loadWi6.getPrimaryKey();

        // For loads, the pattern is reversed: WI door AFT, and the unit's current door set to a
        // compass direction.
        loadWi5.updateWiDoorDirection(DoorDirectionEnum.AFT);
        loadWi6.updateWiDoorDirection(DoorDirectionEnum.AFT);

        // Update the decker field to final asc direction
        loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);
        loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);



        endHibernate();

        startHibernateAtYard1111();
        loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey5);
        wiList.clear();
        wiList.add(loadWi5);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi5 = tzWiList.get(0);

        assertNotNull(tzWi5);
        assertNotNull(tzWi5.getWiPosition());
        assertNotNull(tzWi5.getWiPosition().getPosBin());
        // For a load, the TZ bin is read from the WI's own position, not its from position.
        assertEquals("WD0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();
        // Only pair 1's blocks are assigned to this ASC. It is set to WORKING before any work is
        // handed to it.
        ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
        PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
        Che cheAsc1 = findOrCreateAscAssignZones("ASC_BLOCK_22", chePool, pow, blTzPair1._ascBlock, blTzPair1._tzBlock, null);
        cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);

        Che cheAgv = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_22");
        Serializable cheAgvKey = cheAgv.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();
        cheAgv = Che.hydrate(cheAgvKey);
        loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey5);
        // Builds the AGV job from the unit visit gkey and the load WI's to position.
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(loadWi5.getWiUyv().getUyvGkey(), loadWi5.getWiToPosition());
        WorkInstruction agvWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
        // The AGV must fetch from the same TZ bin that the decker picked for this load.
        assertEquals("WD0411", agvWi.getWiFromPosition().getPosBin().getAbnName());
        // The ASC WI comes before the AGV WI in the chain. Its landing position is checked to be
        // that same bin.
        WorkInstruction ascWi = agvWi.getPreviousWorkInstruction();
        WorkAssignment waAGV = ControlTestUtils.findOrCreateWorkAssignment(cheAgv, agvWi);

        assertEquals("WD0411", ascWi.getWiPosition().getPosBin().getAbnName());

        // These calls follow the order of the moves: AGV travels, arrives, ASC lifts and lands,
        // then the AGV reports loaded.
        _agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());
        _agvTasks.processAhtAtAscToLoad(waAGV, null, new Date());

        findOrCreateWorkAssignment(cheAsc1, ascWi);
        assertEquals("WD0411", ascWi.getWiPosition().getPosBin().getAbnName());
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, new Date());
        _agvTasks.processAhtLoadedAtAsc(waAGV, new Date());

        endHibernate();

        startHibernateAtYard1111();
        loadWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey6);
        wiList.clear();
        wiList.add(loadWi6);
        updatedReservations.clear();
        // The 0E twin is decked only after the 0D twin is on the AGV, and this time through an
        // asynchronous request.
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        // The asynchronous request must leave no changed reservations.
        assertTrue(updatedReservations.isEmpty());
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi6 = tzWiList.get(0);

        assertNotNull(tzWi6);
        assertNotNull(tzWi6.getWiPosition());
        assertNotNull(tzWi6.getWiPosition().getPosBin());
        // The 0E twin gets the matching bin in its own transfer zone, WE0411.
        assertEquals("WE0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey,
                "0011.1", equipmentId7, null, "0D", Boolean.TRUE);
        assertNotNull(loadWi7);

        WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey,
                "0031.1", equipmentId8, null, "0E", Boolean.TRUE);
        assertNotNull(loadWi8);

        ControlTestUtils.twinUpPlans(loadWi7, loadWi8);

        Serializable wiKey7 = loadWi7.getPrimaryKey();
        Serializable wiKey8 = loadWi8.getPrimaryKey();

        loadWi7.updateWiDoorDirection(DoorDirectionEnum.AFT);
        loadWi8.updateWiDoorDirection(DoorDirectionEnum.AFT);

        // Update the decker field to final asc direction
        loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
        loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);



        endHibernate();

        startHibernateAtYard1111();
        loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);
        wiList.clear();
        wiList.add(loadWi7);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi7 = tzWiList.get(0);

        assertNotNull(tzWi7);
        assertNotNull(tzWi7.getWiPosition());
        assertNotNull(tzWi7.getWiPosition().getPosBin());
        assertEquals("WD0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());




        // A second AGV, distinct from the one that carried load 5, so load 7 gets its own AGV WI.
        Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_23");
        Serializable cheAgvKey2 = cheAgv2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();
        cheAgv2 = Che.hydrate(cheAgvKey2);
        loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);
        cheUnitAssignment = new CheUnitAssignment(loadWi7.getWiUyv().getUyvGkey(), loadWi7.getWiToPosition());
        agvWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv2);
        assertEquals("WD0411", agvWi.getWiFromPosition().getPosBin().getAbnName());
        ascWi = agvWi.getPreviousWorkInstruction();
        waAGV = ControlTestUtils.findOrCreateWorkAssignment(cheAgv2, agvWi);


        _agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());
        _agvTasks.processAhtAtAscToLoad(waAGV, null, new Date());

        // The same ASC as for load 5 is reused and only given a new work assignment.
        findOrCreateWorkAssignment(cheAsc1, ascWi);
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, new Date());
        _agvTasks.processAhtLoadedAtAsc(waAGV, new Date());

        endHibernate();

        startHibernateAtYard1111();
        loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey8);
        wiList.clear();
        wiList.add(loadWi8);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertTrue(updatedReservations.isEmpty());
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi8 = tzWiList.get(0);

        assertNotNull(tzWi8);
        assertNotNull(tzWi8.getWiPosition());
        assertNotNull(tzWi8.getWiPosition().getPosBin());
        assertEquals("WE0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        // The key is kept so that the TZ WI itself can be fed back to the decker in the next
        // session.
        Serializable tzWi8Key = tzWi8.getPrimaryKey();

        endHibernate();


        startHibernateAtYard1111();
        tzWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, tzWi8Key);
        wiList.clear();
        wiList.add(tzWi8);
        updatedReservations.clear();

        // Passing an existing TZ WI with REFINE must leave it in WE0411.
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals("WE0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        endHibernate();



        startHibernateAtYard1111();
        WorkInstruction dischWi9 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.1", "0011.1", equipmentId9, null, "0D", Boolean.TRUE);
        assertNotNull(dischWi9);

        WorkInstruction dischWi10 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.2", "0031.1", equipmentId10, null, "0E", Boolean.TRUE);
        assertNotNull(dischWi10);

        ControlTestUtils.twinUpPlans(dischWi9, dischWi10);

        // Simulate the container moving to the ASC by updating
        // move stage on the WIs
        dischWi9.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi10.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi9.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        dischWi10.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        // Update the decker field to final asc direction
        dischWi9.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        // Here the twins differ in unit door, AFT for the 0D twin and FWD for the 0E twin,
        // matching the AGV events below. The 0D twin still gets WD0411.
        dischWi10.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

        Serializable wiKey9 = dischWi9.getPrimaryKey();

        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi9.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi10.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

        endHibernate();

        startHibernateAtYard1111();
        dischWi9 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey9);
        wiList.clear();
        wiList.add(dischWi9);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        tzWi1 = tzWiList.get(0);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("WD0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction dischWi11 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.1", "0011.1", equipmentId11, null, "0D", Boolean.TRUE);
        assertNotNull(dischWi11);

        WorkInstruction dischWi12 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.2", "0031.1", equipmentId12, null, "0E", Boolean.TRUE);
        assertNotNull(dischWi12);

        ControlTestUtils.twinUpPlans(dischWi11, dischWi12);

        // Simulate the container moving to the ASC by updating
        // move stage on the WIs
        dischWi11.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi12.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi11.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        dischWi12.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        // Update the decker field to final asc direction
        dischWi11.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        dischWi12.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        Serializable wiKey11 = dischWi11.getPrimaryKey();

        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi11.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        // The AGV event reports door FWD for the 0E twin even though its unit door was set to AFT.
        // The expected bin for the 0D twin is unchanged.
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi12.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

        endHibernate();

        startHibernateAtYard1111();
        dischWi11 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey11);
        wiList.clear();
        wiList.add(dischWi11);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        tzWi3 = tzWiList.get(0);

        assertNotNull(tzWi3);
        assertNotNull(tzWi3.getWiPosition());
        assertNotNull(tzWi3.getWiPosition().getPosBin());
        // Across all four discharge pairs, every combination of WI and unit door still gives
        // WD0411 for the 0D twin.
        assertEquals("WD0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();
    }

}
