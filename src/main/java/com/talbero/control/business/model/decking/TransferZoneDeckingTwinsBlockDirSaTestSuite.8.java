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
 * Transfer zone decking tests for twin moves where the ASC blocks and the TZ blocks face opposite
 * compass directions. They use _vesselVisitKey, _qcCheKey, _controlManager and _hibernateApi
 * inherited from BaseTzDeckingTestCase.
 */
public class TransferZoneDeckingTwinsBlockDirSaTestSuite extends BaseTzDeckingTestCase {

    // ==========================================================================
    // Private instance variables
    // ==========================================================================
    private final AscTasks _ascTasks = new AscTasks();
    private final AgvTasks _agvTasks = new AgvTasks();
    // ==========================================================================
    // Test Cases
    // ==========================================================================

    /**
     * Twin discharges and loads between the north-facing ASC blocks 0F and 0G and the south-facing
     * transfer zone blocks WF and WG; checks the transfer zone positions that are chosen.
     * @throws Exception
     */
    public void testSelectDirectInterchangeTPsDifferentBlocksTZRowLow() throws Exception {
        // Odd-numbered units are planned to block 0F and even-numbered ones to 0G, so each twin
        // pair is one 0F unit and one 0G unit.
        final String equipmentId1 = "TEST0F01";
        final String equipmentId2 = "TEST0G02";
        final String equipmentId3 = "TEST0F03";
        final String equipmentId4 = "TEST0G04";
        final String equipmentId5 = "TEST0F05";
        final String equipmentId6 = "TEST0G06";
        final String equipmentId7 = "TEST0F07";
        final String equipmentId8 = "TEST0G08";
        final String equipmentId9 = "TEST0F09";
        final String equipmentId10 = "TEST0G10";
        final String equipmentId11 = "TEST0F11";
        final String equipmentId12 = "TEST0G12";
        // Each phase runs in its own session opened with this call and closed with endHibernate().
        // Objects kept across a boundary are reloaded by key.
        startHibernateAtYard1111();

        // Delete ECEvents for AGV/ASC at this time.
        ControlTestUtils.purgeAllEcEvents();

        // There are two ASC blocks - 0F and 0G, direction North
        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        // The same field changes serve both ASC blocks, so both face NORTH. fieldChanges is then
        // replaced for the TZ blocks.
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.NORTH);
        DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();

        // 0F is paired with WF and 0G with WG, and the expected bins rely on this pairing.
        blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0FCMP", fieldChanges);

        DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
        blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0GCMP", fieldChanges);
        // There are two transfer zone blocks, direction South
        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.SOUTH);
        fieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, true);

        // --------------------------------------------------------------------
        //  WheeledTZBlock
        // --------------------------------------------------------------------
        blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WF", fieldChanges);
        blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WG", fieldChanges);

        // Precondition for every expected bin below. With the ASC blocks facing north and the TZ
        // blocks facing south, the helper must report false for both pairs. If a block direction
        // changes, the expected WF0411 and WG0411 bins no longer follow.
        boolean isWiDoorDirSameAsTZBlockDir = TransferZoneDeckerUtils.doesDistanceFromStowageBlockInceaseWithIndex(
            blTzPair1._tzBlock, blTzPair1._ascBlock);
        assertEquals(false, isWiDoorDirSameAsTZBlockDir);

        isWiDoorDirSameAsTZBlockDir = TransferZoneDeckerUtils.doesDistanceFromStowageBlockInceaseWithIndex(
            blTzPair2._tzBlock, blTzPair2._ascBlock);
        assertEquals(false, isWiDoorDirSameAsTZBlockDir);
        // Ending the session commits the new blocks, so the stack status setup below runs on
        // persisted blocks in a fresh session.
        endHibernate();
        startHibernateAtYard1111();

        // Each TZ block's stack status is set up before any WI is placed into it.
        YardTestUtils.initializeStackStatusForBlock(blTzPair1._tzBlock);
        YardTestUtils.initializeStackStatusForBlock(blTzPair2._tzBlock);

        endHibernate();
        startHibernateAtYard1111();
        ///////////////////////////////////////////
        //  2 Discharges requiring decking, both ASC blocks direction north , TZ block direction south

        WorkInstruction dischWi1 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1",
                equipmentId1, null, "0F", true);
        assertNotNull(dischWi1);

        WorkInstruction dischWi2 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1",
                equipmentId2, null, "0G", true);
        assertNotNull(dischWi2);

        // Twinning links the two plans, but each transfer lookup below still takes one WI per
        // call.
        ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
        // Mark them both setting in the asc making them as eligible to put to agv
        dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi1.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        dischWi2.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        //Set current DoorDirection as AFT
        dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        Serializable wiKey1 = dischWi1.getPrimaryKey();//Save the keys to reload them into this session later
        // Create the AgvEventsForDischarge
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi1.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        // The twin is at FWD on the agv
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi2.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
        endHibernate();
        startHibernateAtYard1111();
        // Entities from the ended session are reloaded by key in the new one. Only the first twin
        // is reloaded, because only it is passed to the transfer lookup.
        dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);//refresh
        // Drop the container in the TZ block with wi.
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        wiList.add(dischWi1);
        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
        // Only the 0F twin is submitted, and exactly one transfer WI is expected back, so the 0G
        // twin gets none from this call.
        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi1 = tzWiList.get(0);
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // We will have a TZ WI coming from the WF row
        assertEquals("WF0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();
        WorkInstruction dischWi3 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1",
                equipmentId3, null, "0F", true);
        assertNotNull(dischWi3);
        WorkInstruction dischWi4 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1",
                equipmentId4, null, "0G", true);
        assertNotNull(dischWi4);
        ControlTestUtils.twinUpPlans(dischWi3, dischWi4);
        // Mark them both setting in the asc making them as eligible to put to agv
        dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi3.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        dischWi4.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        //Set current DoorDirection as AFT
        dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        Serializable wiKey3 = dischWi3.getPrimaryKey();//Save the keys to reload them into this session later
        // Create the AgvEventsForDischarge
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi3.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        // The twin is at FWD on the agv
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi4.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
        endHibernate();
        startHibernateAtYard1111();
        dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey3);//refresh
        // Drop the container in the TZ block with wi.
        wiList.clear();
        wiList.add(dischWi3);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi3 = tzWiList.get(0);
        assertNotNull(tzWi3);
        assertNotNull(tzWi3.getWiPosition());
        assertNotNull(tzWi3.getWiPosition().getPosBin());
        // We will have a TZ WI coming from the WF row
        assertEquals("WF0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();
        ///////////////////////////////////////////
        //  2 Load requiring decking, both ASC blocks are in NORTH direction, TZ block is in south direction

        WorkInstruction loadWi5 =
            DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1",
                equipmentId5, null, "0F", true);
        assertNotNull(loadWi5);
        WorkInstruction loadWi6 =
            DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0031.1",
                equipmentId6, null, "0G", true);
        assertNotNull(loadWi6);
        ControlTestUtils.twinUpPlans(loadWi5, loadWi6);

        Serializable wiKey5 = loadWi5.getPrimaryKey();
        Serializable wiKey6 = loadWi6.getPrimaryKey();



        // ---------------------------------------------------------
        // Evaluate the function to create a transfer WI
        // ---------------------------------------------------------
        loadWi5.updateWiDoorDirection(DoorDirectionEnum.AFT);
        loadWi6.updateWiDoorDirection(DoorDirectionEnum.AFT);
        //Set current DoorDirection as NORTH
        loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);
        loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);

        endHibernate();
        startHibernateAtYard1111();
        loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey5);//refresh
        wiList.clear();
        wiList.add(loadWi5);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi5 = tzWiList.get(0);
        assertNotNull(tzWi5);
        assertNotNull(tzWi5.getWiPosition());
        assertNotNull(tzWi5.getWiPosition().getPosBin());
        // For a load the TZ WI ends at the transfer bin, so the WI position is checked here
        // instead of the from-position.
        assertEquals("WF0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();
        // --------------------------------------------------------------------------
        //  Create an ASC
        // --------------------------------------------------------------------------

        ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
        PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
        // Only the 0F/WF pair gets an ASC, so only the 0F loads are driven through the ASC and AGV
        // tasks. The 0G twins only receive their TZ WI.
        Che cheAsc1 = findOrCreateAscAssignZones("ASC_BLOCK_22", chePool, pow, blTzPair1._ascBlock, blTzPair1._tzBlock, null);
        cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);
        // --------------------------------------------------------------------------
        // 2. Create the AGV and simulate the process before it is assigned to a job.
        // --------------------------------------------------------------------------
        Che cheAgv = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_22");
        Serializable cheAgvKey = cheAgv.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        // The AGV is reloaded in the new session, like the WIs.
        cheAgv = Che.hydrate(cheAgvKey);
        loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey5);//refresh

        // Built from the unit's yard visit gkey and the load's to-position. The AGV WI returned
        // here must start at the TZ bin chosen in the previous step.
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(loadWi5.getWiUyv().getUyvGkey(), loadWi5.getWiToPosition());
        WorkInstruction agvWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
        assertEquals("WF0411", agvWi.getWiFromPosition().getPosBin().getAbnName());
        // The previous WI is the ASC leg that lands the container into that same TZ bin, checked
        // below.
        WorkInstruction ascWi = agvWi.getPreviousWorkInstruction();

        WorkAssignment waAGV = ControlTestUtils.findOrCreateWorkAssignment(cheAgv, agvWi);
        assertEquals("WF0411", ascWi.getWiPosition().getPosBin().getAbnName());
        // The event order follows the physical handoff: the AGV travels to the ASC and arrives,
        // the ASC lifts and lands the container, and only then is the AGV marked loaded.
        _agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());
        _agvTasks.processAhtAtAscToLoad(waAGV, null, new Date());

        // This must come before the lift and land events, because they read the work assignment
        // from ascWi.
        findOrCreateWorkAssignment(cheAsc1, ascWi);
        assertEquals("WF0411", ascWi.getWiPosition().getPosBin().getAbnName());
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, new Date());

        _agvTasks.processAhtLoadedAtAsc(waAGV, new Date());

        endHibernate();
        startHibernateAtYard1111();
        ///////////////////////////////////////////
        //  Second Load of the twin for TZ Decking
        ///////////////////////////////////////////
        loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey6);//refresh
        wiList.clear();
        wiList.add(loadWi6);
        updatedReservations.clear();
        // The 0G twin is requested asynchronously, after its 0F partner has been run through the
        // ASC and AGV. It must get the WG block at the same bin and leave no reservation updates.
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertTrue(updatedReservations.isEmpty());
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi6 = tzWiList.get(0);
        assertNotNull(tzWi6);
        assertNotNull(tzWi6.getWiPosition());
        assertNotNull(tzWi6.getWiPosition().getPosBin());
        // Mirrors WF0411 of the 0F twin: the same bin in the other TZ block.
        assertEquals("WG0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();
        WorkInstruction loadWi7 =
            DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1",
                equipmentId7, null, "0F", true);
        assertNotNull(loadWi7);
        WorkInstruction loadWi8 =
            DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0031.1",
                equipmentId8, null, "0G", true);
        assertNotNull(loadWi8);
        ControlTestUtils.twinUpPlans(loadWi7, loadWi8);

        Serializable wiKey7 = loadWi7.getPrimaryKey();
        Serializable wiKey8 = loadWi8.getPrimaryKey();



        // ---------------------------------------------------------
        // Evaluate the function to create a transfer WI
        // ---------------------------------------------------------
        loadWi7.updateWiDoorDirection(DoorDirectionEnum.AFT);
        loadWi8.updateWiDoorDirection(DoorDirectionEnum.AFT);
        //Set current DoorDirection as SOUTH
        loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
        loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);

        endHibernate();
        startHibernateAtYard1111();
        loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey7);//refresh
        wiList.clear();
        wiList.add(loadWi7);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi7 = tzWiList.get(0);
        assertNotNull(tzWi7);
        assertNotNull(tzWi7.getWiPosition());
        assertNotNull(tzWi7.getWiPosition().getPosBin());
        // The current door direction is SOUTH instead of NORTH as in the first load round, and the
        // 0F load still goes to WF0411.
        assertEquals("WF0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        // Create a second AGV to pick up the twin
        Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_23");
        Serializable cheAgvKey2 = cheAgv2.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        cheAgv2 = Che.hydrate(cheAgvKey2);
        loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey7);//refresh

        cheUnitAssignment = new CheUnitAssignment(loadWi7.getWiUyv().getUyvGkey(), loadWi7.getWiToPosition());
        agvWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv2);
        assertEquals("WF0411", agvWi.getWiFromPosition().getPosBin().getAbnName());
        ascWi = agvWi.getPreviousWorkInstruction();
        waAGV = ControlTestUtils.findOrCreateWorkAssignment(cheAgv2, agvWi);
        _agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());
        _agvTasks.processAhtAtAscToLoad(waAGV, null, new Date());
        findOrCreateWorkAssignment(cheAsc1, ascWi);
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, new Date());
        _agvTasks.processAhtLoadedAtAsc(waAGV, new Date());

        endHibernate();
        startHibernateAtYard1111();
        loadWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey8);//refresh
        wiList.clear();
        wiList.add(loadWi8);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi8 = tzWiList.get(0);
        assertNotNull(tzWi8);
        assertNotNull(tzWi8.getWiPosition());
        assertNotNull(tzWi8.getWiPosition().getPosBin());
        assertEquals("WG0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();


        ///////////////////////////////////////////
        //  Third set of 2 Discharges requiring decking, both ASC blocks direction north , TZ block direction south

        WorkInstruction dischWi9 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1",
                equipmentId9, null, "0F", true);
        assertNotNull(dischWi9);

        WorkInstruction dischWi10 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1",
                equipmentId10, null, "0G", true);
        assertNotNull(dischWi10);

        ControlTestUtils.twinUpPlans(dischWi9, dischWi10);
        // Mark them both setting in the asc making them as eligible to put to agv
        dischWi9.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi10.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi9.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        dischWi10.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        //Set current DoorDirection as AFT and FWD
        dischWi9.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        // The twin's current door is FWD here while its partner's is AFT, yet the expected bin
        // stays the same.
        dischWi10.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

        Serializable wiKey9 = dischWi9.getPrimaryKey();//Save the keys to reload them into this session later
        // Create the AgvEventsForDischarge
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi9.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        // The twin is at FWD on the agv, So door direction as FWD
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi10.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

        endHibernate();
        startHibernateAtYard1111();
        dischWi9 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey9);//refresh
        // Drop the container in the TZ block with wi.
        wiList.clear();
        wiList.add(dischWi9);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        tzWi1 = tzWiList.get(0);
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // We will have a TZ WI coming from the WF row
        assertEquals("WF0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();
        ///////////////////////////////////////////
        //  4th set of Discharges 2, requiring decking, both ASC blocks direction north , TZ block direction south

        WorkInstruction dischWi11 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1",
                equipmentId11, null, "0F", true);
        assertNotNull(dischWi11);

        WorkInstruction dischWi12 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1",
                equipmentId12, null, "0G", true);
        assertNotNull(dischWi12);

        ControlTestUtils.twinUpPlans(dischWi11, dischWi12);
        // Mark them both setting in the asc making them as eligible to put to agv
        dischWi11.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi12.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi11.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        dischWi12.updateWiDoorDirection(DoorDirectionEnum.SOUTH);

        //Set current DoorDirection as AFT
        dischWi11.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        dischWi12.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        Serializable wiKey11 = dischWi11.getPrimaryKey();//Save the keys to reload them into this session later
        // Create the AgvEventsForDischarge
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi11.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        // The twin is at FWD on the agv, So door direction as FWD
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi12.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

        endHibernate();
        startHibernateAtYard1111();
        dischWi11 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey11);//refresh
        // Drop the container in the TZ block with wi.
        wiList.clear();
        wiList.add(dischWi11);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        tzWi3 = tzWiList.get(0);
        assertNotNull(tzWi3);
        assertNotNull(tzWi3.getWiPosition());
        assertNotNull(tzWi3.getWiPosition().getPosBin());
        // We will have a TZ WI coming from the WF row
        assertEquals("WF0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());



        endHibernate();
    }




}
