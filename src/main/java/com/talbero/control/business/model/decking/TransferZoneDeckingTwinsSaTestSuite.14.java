package com.talbero.control.business.model.decking;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Each test step runs in its own Hibernate session and reloads entities by primary key, because
 * objects from a closed session are not reused.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase
{

/**
 * One AscTasks instance is shared by every lift and land step in this suite.
 */
private final AscTasks _ascTasks = new AscTasks();

    // This test drops off 8 load work instructions as twins into the transfer zone
    public void testCreateOutboundTransferZoneOpportunisticTwinWorkInstruction4() throws BizViolation
    {
        // These equipment IDs are also used in the finally block to purge the units, so the test
        // can be rerun without colliding with units from an earlier run.
        String equipmentId1 = "TEST0C01";
        String equipmentId2 = "TEST0C02";
        String equipmentId3 = "TEST0C03";
        String equipmentId4 = "TEST0C04";
        String equipmentId5 = "TEST0C05";
        String equipmentId6 = "TEST0C06";
        String equipmentId7 = "TEST0C07";
        String equipmentId8 = "TEST0C08";
        // The finally block purges the units even when an assertion fails part way through.
        try
        {
            // ********************************
        // 1 ASSIGN TRANSFER ZONES TO ASC BLOCK
        // ********************************
        startHibernateAtYard1111();

        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        // The ASC block and the wheeled TZ block both face EAST. The ufv door directions set later
        // (WEST for units 1-4, EAST for units 5-8) are measured against this facing.
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", fieldChanges);

        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", fieldChanges);

        // Remove all TZ associations
        YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());

        //Create Transfer Zone Associations
        YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
        // The block and the TZ association are committed before the stack status is initialised in
        // the next session.
        endHibernate();

        startHibernateAtYard1111();
        ControlTestUtils.initializeStackStatusForBlock("WC");

        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

        endHibernate();

        startHibernateAtYard1111();
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

        // Open the locations of the end TZ row
        setTPRackStatusesForWholeEndTZRow("WC", "04");

        // Temp block the first column of the TZ block
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                                      blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(),
                                                      StackStatusUtils.getStatusCharsForTempBlocked("      D", true));


        // Create load WI's for ASC
        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1", equipmentId1, null, "0C", true); // FWD
        // The trailing FWD/AFT notes match the door directions applied to each WI further down.
        // Each pair (1/2, 3/4, 5/6, 7/8) is later twinned.
        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0012.1", equipmentId2, null, "0C", true); // AFT
        WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1", _qcCheKey, "0013.1", equipmentId3, null, "0C", true); // AFT
        WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1", _qcCheKey, "0014.1", equipmentId4, null, "0C", true); // FWD
        WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00102.1", _qcCheKey, "0031.1", equipmentId5, null, "0C", true); // AFT
        WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00302.1", _qcCheKey, "0032.1", equipmentId6, null, "0C", true); // FWD
        WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00103.1", _qcCheKey, "0033.1", equipmentId7, null, "0C", true); // FWD
        WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00303.1", _qcCheKey, "0034.1", equipmentId8, null, "0C", true); // AFT
        // A null here means the rest of the test would fail with a NullPointerException rather
        // than a clear assertion.
        assertNotNull(loadWi1);
        assertNotNull(loadWi2);
        assertNotNull(loadWi3);
        assertNotNull(loadWi4);
        assertNotNull(loadWi5);
        assertNotNull(loadWi6);
        assertNotNull(loadWi7);
        assertNotNull(loadWi8);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);

        loadWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);

        loadWi3.updateWiDoorDirection(DoorDirectionEnum.AFT);

        loadWi4.updateWiDoorDirection(DoorDirectionEnum.FWD);

        loadWi5.updateWiDoorDirection(DoorDirectionEnum.AFT);

        loadWi6.updateWiDoorDirection(DoorDirectionEnum.FWD);

        loadWi7.updateWiDoorDirection(DoorDirectionEnum.FWD);

        loadWi8.updateWiDoorDirection(DoorDirectionEnum.AFT);

        // Set ufv current door direction
        loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
        // Units 1-4 start with doors WEST and units 5-8 with doors EAST. This gives each group of
        // twins a different starting orientation.
        loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
        loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
        loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);

        loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);

        // Keys are captured so the entities can be reloaded after endHibernate. UFV keys are taken
        // only for the first WI of each pair, because only those are moved by the ASC on their
        // own. UYV keys are taken for every WI because the twin dispatch addresses units by UYV.
        Serializable wi1Key = loadWi1.getPrimaryKey();
        Serializable wi2Key = loadWi2.getPrimaryKey();
        Serializable ufvKey1 = loadWi1.getWiUfv().getPrimaryKey();
        Serializable uyvKey1 = loadWi1.getWiUyv().getPrimaryKey();
        Serializable uyvKey2 = loadWi2.getWiUyv().getPrimaryKey();

        Serializable wi3Key = loadWi3.getPrimaryKey();
        Serializable wi4Key = loadWi4.getPrimaryKey();
        Serializable ufvKey3 = loadWi3.getWiUfv().getPrimaryKey();
        Serializable uyvKey3 = loadWi3.getWiUyv().getPrimaryKey();
        Serializable uyvKey4 = loadWi4.getWiUyv().getPrimaryKey();

        Serializable wi5Key = loadWi5.getPrimaryKey();
        Serializable wi6Key = loadWi6.getPrimaryKey();
        Serializable ufvKey5 = loadWi5.getWiUfv().getPrimaryKey();
        Serializable uyvKey5 = loadWi5.getWiUyv().getPrimaryKey();
        Serializable uyvKey6 = loadWi6.getWiUyv().getPrimaryKey();

        Serializable wi7Key = loadWi7.getPrimaryKey();
        Serializable wi8Key = loadWi8.getPrimaryKey();
        Serializable ufvKey7 = loadWi7.getWiUfv().getPrimaryKey();
        Serializable uyvKey7 = loadWi7.getWiUyv().getPrimaryKey();
        Serializable uyvKey8 = loadWi8.getWiUyv().getPrimaryKey();

        endHibernate();


        // ********************************
        // 2 FIRST DROPOFF WORKS FINE (first load wi) HAS ASC PAIRING
        // ********************************
        startHibernateAtYard1111();

        // wiList and updatedReservations are reused by every single drop-off below. Each use
        // clears them first so results from an earlier call cannot leak in.
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
        wiList.add(loadWi1);
        Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
        // This is the only drop-off that uses the undefined transfer type request. The later ones
        // use the asynchronous request.
        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,  null, updatedReservations, 0,
                                                                                                     QueueServerClass.getUndefinedTransferTypeRequest(),
                                                                                                     null, false, null, null,
                                                                                                     QueueJob.JobUrgency.UNDEFINED);

        // The minimum column of the TZ block is temp blocked, so the drop lands one column further
        // in. Each later phase blocks one more column, and the expected bin moves along with it:
        // WC0432, WC0433, WC0434, WC0435.
        assertEquals("WC0432", tzWiList.get(0).getWiToPosition().getPosBin().getAbnName());
        endHibernate();

        startHibernateAtYard1111();
        // The ASC and AGVs are created only after the first transfer WI exists. That first
        // drop-off is therefore planned with no ASC assigned to the block.
        ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");

        PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);

        Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
        cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);
        // One AGV is used per twin pair, so no AGV carries more than one dispatch.
        Che theAGV1 = ControlTestUtils.initLiftAgvChe("AGVOPRT01");
        Che theAGV2 = ControlTestUtils.initLiftAgvChe("AGVOPRT02");
        Che theAGV3 = ControlTestUtils.initLiftAgvChe("AGVOPRT03");
        Che theAGV4 = ControlTestUtils.initLiftAgvChe("AGVOPRT04");
        endHibernate();

        // Now do the actual pickup of the container
        startHibernateAtYard1111();
        UnitFacilityVisit theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufvKey1);

        // Move the container
        WorkInstruction ascWi = theUfv.getNextWorkInstruction();
        // The ufv's next WI is the transfer WI created above, so the ASC is given that move rather
        // than the load.
        findOrCreateWorkAssignment(cheAsc1, ascWi);
        // Lift then land completes the move. The landed position is checked against the planned
        // bin right after.
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);

        // Make sure the container went to the correct location
        assertEquals("WC0432", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
        endHibernate();

        // ********************************
        // 3 OPEN LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // Clear out all the temp blocked locations.
        ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);
        // Only the minimum column is unblocked here. The TZ_DECKING locks are cleared first so the
        // lock assertion in step 4 can only pass on a lock created by that dispatch.
        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                               blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn());
        setTPRackStatusesForWholeEndTZRow("WC", "04");
        endHibernate();

        // TWIN UP WI 1 AND 2
        // ********************************
        // 4 DROPOFF WORKS WITH 2nd LOAD WI (open loc) BECAUSE TH 1ST LOAD WI WAS DROPPED OFF
        // ********************************
        startHibernateAtYard1111();
        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);
        // Twinning is committed in its own session before the dispatch. The dispatch then sees the
        // pair as twins when it loads the plans.
        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
        endHibernate();

        startHibernateAtYard1111();
        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        // Both halves of the twin go to one AGV as an ITV_RECEIVE. Each half is addressed by its
        // UYV and its load WI's to-position.
        CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyvKey1, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyvKey2, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        CheAssignment cheAssignment = new CheAssignment(theAGV1.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
        getControlDispatcher().dispatch(cheAssignment);

        // The second half of the twin is checked by its from-position, which is where the dispatch
        // put it in the TZ.
        assertEquals("WC0452", loadWi2.getWiFromPosition().getPosBin().getAbnName());
        // The dispatch is expected to leave a TZ_DECKING lock on the TZ block. This is checked
        // only for the first pair.
        boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
        assertTrue(isLocked);
        endHibernate();

        // ********************************
        // 5 TEMP BLOCK LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // The blocked range now spans two columns (min to min+1), which pushes the next single
        // drop to WC0433.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                                      blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 1,
                                                      StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
        endHibernate();

        // ********************************
        // 6 DROPOFF WORKS WITH 3rd LOAD WI (open loc)
        // ********************************
        startHibernateAtYard1111();
        wiList.clear();
        loadWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi3Key);
        wiList.add(loadWi3);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
                                                                               QueueServerClass.getAsynchronousTransferTypeRequest(false),
                                                                               null, false, null, null,
                                                                               QueueJob.JobUrgency.UNDEFINED);

        ascWi = tzWiList.get(0);
        assertEquals("WC0433", ascWi.getWiToPosition().getPosBin().getAbnName());
        // The transfer WI is marked as a definite move before the ASC is assigned to it. The step
        // 2 transfer is not marked this way.
        ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        endHibernate();

        startHibernateAtYard1111();
        theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufvKey3);
        // The unit is reloaded by its UFV key in a new session, so the ASC works the transfer WI
        // as it was committed, definite flag included.
        ascWi = theUfv.getNextWorkInstruction();
        findOrCreateWorkAssignment(cheAsc1, ascWi);
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);

        // Make sure the container went to the correct location
        assertEquals("WC0433", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
        endHibernate();


        // ********************************
        // 7 OPEN LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // Clear out all the temp blocked locations.
        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                               blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn());
        setTPRackStatusesForWholeEndTZRow("WC", "04");
        endHibernate();

        // TWIN UP WI 3 AND 4
        // ********************************
        // 8 DROPOFF WORKS WITH 4th LOAD WI (open loc) BECAUSE TH 3rd LOAD WI WAS DROPPED OFF
        // ********************************
        startHibernateAtYard1111();
        loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
        loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Key);

        ControlTestUtils.twinUpPlans(loadWi3, loadWi4);
        endHibernate();

        startHibernateAtYard1111();
        loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
        loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Key);

        cheUnitAssignment1 = new CheUnitAssignment(uyvKey3, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheUnitAssignment2 = new CheUnitAssignment(uyvKey4, loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(theAGV2.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
        getControlDispatcher().dispatch(cheAssignment);

        // The second destination for the twin should be in the expected spot.
        assertEquals("WC0473", loadWi4.getWiFromPosition().getPosBin().getAbnName());
        endHibernate();

        // ********************************
        // 9 TEMP BLOCK LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // Three columns (min to min+2) are blocked, so the next drop is expected at WC0434.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                                      blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 2,
                                                      StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
        endHibernate();

        // ********************************
        // 9 DROPOFF WORKS WITH 5 LOAD WI (open loc)
        // ********************************
        startHibernateAtYard1111();
        wiList.clear();
        loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi5Key);
        wiList.add(loadWi5);
        updatedReservations.clear();
        // This is the only call that passes true to the asynchronous transfer type request. All
        // the other asynchronous requests pass false.
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
                                                                               QueueServerClass.getAsynchronousTransferTypeRequest(true),
                                                                               null, false, null, null,
                                                                               QueueJob.JobUrgency.UNDEFINED);

        ascWi = tzWiList.get(0);
        assertEquals("WC0434", ascWi.getWiToPosition().getPosBin().getAbnName());
        ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        endHibernate();

        startHibernateAtYard1111();
        theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufvKey5);
        ascWi = theUfv.getNextWorkInstruction();
        // The ASC WI key is kept because lift and land are deferred until after the twin dispatch,
        // in a later session.
        Serializable ascWiKey = ascWi.getPrimaryKey();
        // The ASC is assigned here but the container is not moved yet. Steps 11 and 15 therefore
        // dispatch a twin while the first half is assigned to the ASC rather than landed, unlike
        // steps 4 and 8.
        findOrCreateWorkAssignment(cheAsc1, ascWi);
        endHibernate();


        // ********************************
        // 10 OPEN LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // Clear out all the temp blocked locations.
        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                               blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 2);
        // The range unblocked here is min to min+2, the same range blocked in the step before. The
        // end TZ row is reopened after that.
        setTPRackStatusesForWholeEndTZRow("WC", "04");
        endHibernate();

        // ********************************
        // 11 DROPOFF WORKS WITH 6 LOAD WI (open loc) BECAUSE TH 5 LOAD dropoff WAS ASSIGNED to ASC
        // ********************************
        startHibernateAtYard1111();
        // Unit 5 has an ASC assignment but has not been lifted when it is twinned with unit 6.
        loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi5Key);
        loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi6Key);
        ControlTestUtils.twinUpPlans(loadWi5, loadWi6);
        endHibernate();

        startHibernateAtYard1111();
        loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi5Key);
        loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi6Key);

        cheUnitAssignment1 = new CheUnitAssignment(uyvKey5, loadWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheUnitAssignment2 = new CheUnitAssignment(uyvKey6, loadWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(theAGV3.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
        getControlDispatcher().dispatch(cheAssignment);

        assertEquals("WC0454", loadWi6.getWiFromPosition().getPosBin().getAbnName());
        endHibernate();

        startHibernateAtYard1111();
        // The deferred ASC move for unit 5 is carried out only after the twin dispatch has been
        // asserted.
        ascWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, ascWiKey);
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
        endHibernate();


        // ********************************
        // 12 TEMP BLOCK LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // Four columns (min to min+3) are blocked, so the next drop is expected at WC0435.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                                      blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 3,
                                                      StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
        endHibernate();

        // ********************************
        // 13 DROPOFF WORKS WITH 7 LOAD WI (open loc)
        // ********************************
        startHibernateAtYard1111();
        wiList.clear();
        loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi7Key);
        wiList.add(loadWi7);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
                                                                               QueueServerClass.getAsynchronousTransferTypeRequest(false),
                                                                               null, false, null, null,
                                                                               QueueJob.JobUrgency.UNDEFINED);

        ascWi = tzWiList.get(0);
        assertEquals("WC0435", ascWi.getWiToPosition().getPosBin().getAbnName());
        ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        endHibernate();

        startHibernateAtYard1111();
        theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufvKey7);
        ascWi = theUfv.getNextWorkInstruction();
        // The key is overwritten with unit 7's ASC WI. Unit 5's move was already completed in step
        // 11.
        ascWiKey = ascWi.getPrimaryKey();
        findOrCreateWorkAssignment(cheAsc1, ascWi);
        endHibernate();

        // ********************************
        // 14 OPEN LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // Clear out all the temp blocked locations.
        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                               blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 3);
        setTPRackStatusesForWholeEndTZRow("WC", "04");
        endHibernate();

        // ********************************
        // 15 DROPOFF WORKS WITH 8 LOAD WI (open loc) BECAUSE TH 7 LOAD dropoff WAS ASSIGNED to ASC
        // ********************************
        startHibernateAtYard1111();
        loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi7Key);
        loadWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi8Key);
        ControlTestUtils.twinUpPlans(loadWi7, loadWi8);
        endHibernate();

        startHibernateAtYard1111();
        loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi7Key);
        loadWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi8Key);

        cheUnitAssignment1 = new CheUnitAssignment(uyvKey7, loadWi7.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheUnitAssignment2 = new CheUnitAssignment(uyvKey8, loadWi8.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(theAGV4.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
        getControlDispatcher().dispatch(cheAssignment);

        // Each pair has its own expected bin for the second half: WC0452, WC0473, WC0454, WC0475.
        assertEquals("WC0475", loadWi8.getWiFromPosition().getPosBin().getAbnName());
        endHibernate();

        startHibernateAtYard1111();
        ascWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, ascWiKey);
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
        endHibernate();
            
        }
        finally 
        {
            // Cleanup opens its own session, so it does not depend on how the try block ended.
            startHibernateAtYard1111();
    
            // Units for all eight equipment IDs are purged, which removes every unit this test
            // created whether or not it was moved.
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
    
            endHibernate();
            
        }
    
    }

}
