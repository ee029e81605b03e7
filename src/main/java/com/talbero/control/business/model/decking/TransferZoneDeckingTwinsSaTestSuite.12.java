package com.talbero.control.business.model.decking;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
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
 * Exercises twin load decking into the wheeled transfer zone "WC", which is paired with the ASC
 * block "0CCMP" on its high-row side. Both blocks face east and every unit's door is set to west.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

    /**
     * Raises ASC lift and land events directly, so that transfer moves complete without equipment
     * messages.
     */
    private final AscTasks _ascTasks = new AscTasks();

    /**
     * Runs three rounds against one ASC machine and one transfer zone, and checks the bin picked
     * for each unit. The first round pre-dispatches a twin to one AGV and then dispatches it to
     * another. In the second and third rounds the first unit of each twin is landed in the zone
     * before the pair is dispatched, and the assertions pin where its mate is placed. Each
     * endHibernate commits, and the entities are reloaded by key afterwards.
     */
    public void testCreateOutboundTransferZoneOpportunisticTwinWorkInstruction2() throws BizViolation {

        String equipmentId1 = "TEST0C01";
        String equipmentId2 = "TEST0C02";
        String equipmentId3 = "TEST0C03";
        String equipmentId4 = "TEST0C04";
        String equipmentId5 = "TEST0C05";
        String equipmentId6 = "TEST0C06";

        try {
            startHibernateAtYard1111();
            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
            fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", fieldChanges);
            fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
            fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", fieldChanges);
            // Clears existing associations first, so that the ROWHIGH link created next is the
            // only one for this ASC block.
            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
            // Commits the blocks before stack status is initialised for "WC" in a fresh session.
            endHibernate();
            startHibernateAtYard1111();
            ControlTestUtils.initializeStackStatusForBlock("WC");
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
            endHibernate();
            startHibernateAtYard1111();

            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
            setTPRackStatusesForWholeEndTZRow("WC", "04");
            // Temp-blocks the first column of the zone across all rows, which steers the first
            // transfer to WC0432.
            YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(),
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );
            endHibernate();
            startHibernateAtYard1111();

            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00104.1", _qcCheKey, "0033.1", equipmentId1, null, "0C", Boolean.TRUE);
            WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00105.1", _qcCheKey, "0034.1", equipmentId2, null, "0C", Boolean.TRUE);
            loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
            assertNotNull(loadWi1);
            assertNotNull(loadWi2);
            loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            // Keys are captured now because the instances are not reused once the session ends.
            Serializable wi1Key = loadWi1.getPrimaryKey();
            Serializable wi2Key = loadWi2.getPrimaryKey();
            Serializable ufvKey1 = loadWi1.getWiUfv().getPrimaryKey();
            Serializable uyvKey1 = loadWi1.getWiUyv().getPrimaryKey();
            Serializable uyvKey2 = loadWi2.getWiUyv().getPrimaryKey();
            endHibernate();
            startHibernateAtYard1111();

            YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(),
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );
            endHibernate();
            startHibernateAtYard1111();

            // create a transfer WI for the load
            List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
            loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
            wiList.add(loadWi1);
            Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
            // Passes one load and no reservations. The first element returned is the ASC transfer
            // WI, with its destination inside the zone.
            List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            WorkInstruction ascWi = tzWiList.get(0);
            assertEquals("WC0432", ascWi.getWiToPosition().getPosBin().getAbnName());
            //now schedule it so that it shows up in our interchange
            ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
            endHibernate();
            startHibernateAtYard1111();
            ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
            PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
            // This single ASC machine serves every round. It is set to WORKING so that work
            // assignments can be created for it.
            Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
            cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);
            // AGV2 takes the pending assignment, AGV3 takes the first dispatch, and AGV1 is left
            // unused until the last round.
            Che theAGV1 = ControlTestUtils.initLiftAgvChe("AGVOPRT01");
            Che theAGV2 = ControlTestUtils.initLiftAgvChe("AGVOPRT02");
            Che theAGV3 = ControlTestUtils.initLiftAgvChe("AGVOPRT03");
            endHibernate();
            startHibernateAtYard1111();
            UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
            // The unit's next WI is the transfer WI scheduled above, not the load.
            ascWi = theUfv.getNextWorkInstruction();
            Serializable ascWiKey = ascWi.getPrimaryKey();
            findOrCreateWorkAssignment(cheAsc1, ascWi);

            endHibernate();
            startHibernateAtYard1111();
            // Unblocks the first column before the twin is handled, so the block set earlier does
            // not apply to the dispatch.
            YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn()
            );
            setTPRackStatusesForWholeEndTZRow("WC", "04");
            endHibernate();
            startHibernateAtYard1111();
            loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
            loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);
            // Both loads are attached to one pending AGV2 assignment, as first and second of a
            // twin.
            WorkAssignment waPend = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAGV2, WaMovePurposeEnum.ITV_RECEIVE);
            _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi1, waPend, JobExecutionOrderEnum.TWIN_FIRST, true, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
            _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi2, waPend, JobExecutionOrderEnum.TWIN_SECOND, true, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
            endHibernate();
            startHibernateAtYard1111();
            loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
            loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);
            CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyvKey1, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyvKey2, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));

            // Sends the same pair to AGV3 while the pending AGV2 assignment still holds them.
            CheAssignment cheAssignment = new CheAssignment(theAGV3.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
            getControlDispatcher().dispatch(cheAssignment);
            // loadWi2 is the instance reloaded in this session, so the from-position set by
            // dispatch is visible without a reload.
            assertEquals("WC0412", loadWi2.getWiFromPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();
            ascWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, ascWiKey);
            // Completes the first unit's ASC transfer, lifting before landing, so its move is
            // closed out before cleanup.
            _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
            _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
            endHibernate();
            startHibernateAtYard1111();
            // Removes the round-one moves and units so that they do not occupy zone slots in the
            // later rounds.
            purgeMovesAndHistory();
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            endHibernate();
            startHibernateAtYard1111();

            //Prepare block zones for proper decking
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
            setTPRackStatusesForWholeEndTZRow("WC", "04");
            YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(),
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );

            // Unit 3 pairs with unit 4 and unit 5 pairs with unit 6. Each pair is created here and
            // twinned later.
            WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1", equipmentId3, null, "0C", Boolean.TRUE);
            WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0012.1", equipmentId4, null, "0C", Boolean.TRUE);
            WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1", _qcCheKey, "0013.1", equipmentId5, null, "0C", Boolean.TRUE);
            WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1", _qcCheKey, "0014.1", equipmentId6, null, "0C", Boolean.TRUE);
            assertNotNull(loadWi3);
            assertNotNull(loadWi4);
            assertNotNull(loadWi5);
            assertNotNull(loadWi6);
            loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi4.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi5.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi6.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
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
            endHibernate();
            startHibernateAtYard1111();

            // create a transfer WI for the load
            wiList.clear();
            loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
            wiList.add(loadWi3);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            ascWi = tzWiList.get(0);
            assertEquals("WC0432", ascWi.getWiToPosition().getPosBin().getAbnName());
            //now schedule it so that it shows up in our interchange
            ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
            endHibernate();
            startHibernateAtYard1111();
            Che theAGV11 = ControlTestUtils.initLiftAgvChe("AGVOPRT11");
            endHibernate();
            startHibernateAtYard1111();
            theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey3);
            ascWi = theUfv.getNextWorkInstruction();
            findOrCreateWorkAssignment(cheAsc1, ascWi);
            // Lands unit 3 in the zone before its twin is dispatched. The assertion confirms that
            // it sits at WC0432.
            _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
            _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
            assertEquals("WC0432",theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
            endHibernate();
            startHibernateAtYard1111();
            // Drops the decking locks left by the landing, so they cannot affect the twin dispatch
            // that follows.
            ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);
            YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn()
            );
            setTPRackStatusesForWholeEndTZRow("WC", "04");
            endHibernate();
            startHibernateAtYard1111();
            loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
            loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Key);
            // The plans are twinned only now, after unit 3 is already in the zone.
            ControlTestUtils.twinUpPlans(loadWi3, loadWi4);
            // Invalidates move kinds from the third row to the last across every column, which
            // leaves only the first two rows usable. If minRow is 1, rows 3 through maxRow are
            // affected.
            invalidateMoveKindsForTzRange(blTzPair._tzBlock,  blTzPair._tzBlock.getMinRow() + 2L, blTzPair._tzBlock.getMaxRow(),  blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

            endHibernate();
            startHibernateAtYard1111();
            loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
            loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Key);
            cheUnitAssignment1 = new CheUnitAssignment(uyvKey3, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            cheUnitAssignment2 = new CheUnitAssignment(uyvKey4, loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));

            cheAssignment = new CheAssignment(theAGV11.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
            getControlDispatcher().dispatch(cheAssignment);
            // With unit 3 already at WC0432, its mate is expected at WC0431.
            assertEquals("WC0431", loadWi4.getWiFromPosition().getPosBin().getAbnName());
            endHibernate();

            //setting up tz availability to create outbound opportunistic requests
            startHibernateAtYard1111();
            // This time the first two columns are blocked (minColumn and minColumn + 1), so the
            // next transfer moves on to WC0433.
            YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 1L,
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );
            endHibernate();
            startHibernateAtYard1111();

            // create a transfer WI for the load
            wiList.clear();
            loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi5Key);
            wiList.add(loadWi5);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            ascWi = tzWiList.get(0);
            assertEquals("WC0433", ascWi.getWiToPosition().getPosBin().getAbnName());
            //now schedule it so that it shows up in our interchange
            ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
            endHibernate();
            startHibernateAtYard1111();
            theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey5);
            ascWi = theUfv.getNextWorkInstruction();
            findOrCreateWorkAssignment(cheAsc1, ascWi);
            _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
            _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
            assertEquals("WC0433", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();

            // Clears only the first-column block. The block on the second column set above is not
            // purged here.
            YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn()
            );
            setTPRackStatusesForWholeEndTZRow("WC", "04");
            endHibernate();
            startHibernateAtYard1111();
            loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi5Key);
            loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi6Key);
            ControlTestUtils.twinUpPlans(loadWi5, loadWi6);
            // Same row restriction as in round two, applied before the third dispatch.
            invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 2L, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
            endHibernate();
            startHibernateAtYard1111();
            // Runs after the invalidation and in a later session, with its own commit.
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
            // Column 3 is a literal, not derived from the block. The rows run from minRow + 2 to
            // maxRow.
            YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow() + 2L, blTzPair._tzBlock.getMaxRow(),
                    3L, 3L,
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );
            endHibernate();
            startHibernateAtYard1111();

            // loadWi5 is still the instance from the previous session, and only its to-position is
            // read.
            loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi6Key);
            cheUnitAssignment1 = new CheUnitAssignment(uyvKey5, loadWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            cheUnitAssignment2 = new CheUnitAssignment(uyvKey6, loadWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));

            cheAssignment = new CheAssignment(theAGV1.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
            getControlDispatcher().dispatch(cheAssignment);
            // With unit 5 at WC0433, its mate is expected at WC0434.
            assertEquals("WC0434", loadWi6.getWiFromPosition().getPosBin().getAbnName());
            endHibernate();
        } finally {
            // Runs whether or not an assertion failed, so no test unit stays in inventory for
            // later runs.
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
            endHibernate();
        }
    }

}
