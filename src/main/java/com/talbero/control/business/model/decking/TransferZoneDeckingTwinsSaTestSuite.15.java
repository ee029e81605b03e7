package com.talbero.control.business.model.decking;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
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
import org.apache.log4j.Logger;

/**
 * Test cases for testing transfer zone decking of twin work instructions on an ASC.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {
 

    /**
     * The class name is used as the logger name, so debug output from both tests can be filtered
     * by this suite.
     */
    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);
    /**
     * One AscTasks instance drives the ASC job-step transitions in the second test; it holds no
     * per-test keys.
     */
    private final AscTasks                 _ascTasks = new AscTasks();

        /**
         * Test that twin loads to a transfer zone attached to a block with a door direction of EAST get their
         * transfer zone positions ordered by the units' current door direction (EAST first, then WEST).
         *
         * @throws BizViolation
         */
        public void testCreateSideTransferZoneTwinWorkInstructionsChangeDoorDir() throws BizViolation {

            // These ids are purged in the finally block, so a rerun does not find units left
            // behind by a failed run.
            String equipmentId1 = "TEST0K01";
            String equipmentId2 = "TEST0K02";

            // The finally block runs even when an assertion fails, so both units are always
            // purged.
            try {
                startHibernateAtYard1111();

                ControlTestUtils.purgeAllEcEvents();

                // Construct the ASC block and its transfer zone block
                DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

                // ASC block
                FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
                // The ASC block and the SK block both face EAST. The expected slot order below
                // depends only on the units' current door direction relative to this.
                fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
                blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0KCMP", fieldChanges);

                // SK transfer zone block
                fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
                fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
                blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("SK", fieldChanges);

                boolean allowWSMoves = true;
                // The session is ended and restarted right after, so the move-kind setting is
                // committed before any work instruction is created against SK.
                setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                endHibernate();
                startHibernateAtYard1111();

                // backbeach loads
                WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                        _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0K", true);

                WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                        _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0K", true);

                assertNotNull(loadWi1);
                assertNotNull(loadWi2);

                // Set the door directions in our plan such that this will twin
                loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
                // Both plans get the same door direction so the pair can be twinned. Only the
                // units' current door direction differs between the two passes.
                loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

                // Update both unit door directions; these are kept on the units separately from the work instructions.
                loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
                // EAST on both units means the first work instruction should get SK0031 and the
                // second SK0011.
                loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);

                // Make them twin on the QC
                ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

                // Save primary keys to be reloaded
                Serializable wi1Key = loadWi1.getPrimaryKey();
                // Entities loaded in this session go stale when it ends, so only the keys are
                // carried across.
                Serializable wi2Key = loadWi2.getPrimaryKey();

                endHibernate();
                startHibernateAtYard1111();

                // Work instructions will be stale so reload.
                loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
                loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

                List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
                wiList.add(loadWi1);
                wiList.add(loadWi2);

                // This collection is filled by the call below, which is why it must start empty
                // for the assertion after it to mean anything.
                Collection<QueueJob> updatedReservations = new ArrayList<>();

                LOGGER.debug("===== Loads EE -> FF =====");

                // The test reads the result by index and treats entry 0 as loadWi1's transfer
                // instruction and entry 1 as loadWi2's. Reordering wiList would change which slot
                // each assertion checks.
                List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                        wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
                        QueueJob.JobUrgency.UNDEFINED
                );
                assertTrue(updatedReservations.isEmpty()); // Nothing has been queried at this point so it must be empty.

                WorkInstruction tzWi1 = tzWiList.get(0);
                WorkInstruction tzWi2 = tzWiList.get(1);

                // With the units facing EAST, the first work instruction goes to the higher slot.
                assertNotNull(tzWi1);
                assertNotNull(tzWi1.getWiPosition());
                assertNotNull(tzWi1.getWiPosition().getPosBin());
                // EAST pass: loadWi1 goes to SK0031 and loadWi2 to SK0011. In the WEST pass below
                // the same two slots are swapped.
                assertEquals("SK0031", tzWi1.getWiPosition().getPosBin().getAbnName());

                assertNotNull(tzWi2);
                assertNotNull(tzWi2.getWiPosition());
                assertNotNull(tzWi2.getWiPosition().getPosBin());
                assertEquals("SK0011", tzWi2.getWiPosition().getPosBin().getAbnName());

                endHibernate();
                startHibernateAtYard1111();

                // Moves from the first pass are cleared before the same equipment ids and slots
                // are reused. Without this, the second pass would start with the first pass's
                // moves still present.
                purgeMovesAndHistory();

                endHibernate();
                startHibernateAtYard1111();

                // Keep it simple and reuse blocks
                setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

                loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                        _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0K", true);

                loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                        _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0K", true);

                assertNotNull(loadWi1);
                assertNotNull(loadWi2);

                // Set the door directions in our plan such that this will twin
                loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
                loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

                // Update both unit door directions; these are kept on the units separately from the work instructions.
                loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
                // Same plans as before, but with the units now facing WEST. This is the only input
                // that changes between the two passes.
                loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);

                // Make them twin on the QC
                ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

                // Save primary keys to be reloaded
                wi1Key = loadWi1.getPrimaryKey();
                wi2Key = loadWi2.getPrimaryKey();

                endHibernate();
                startHibernateAtYard1111();

                // Work instructions will be stale so reload.
                loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
                loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

                // The list and the collection from the first pass are reused, so both are cleared.
                // Otherwise the second call would get four work instructions, and the emptiness
                // check would see old entries.
                wiList.clear();
                wiList.add(loadWi1);
                wiList.add(loadWi2);
                updatedReservations.clear();

                LOGGER.debug("===== Loads WW -> FF =====");

                tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                        wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
                        QueueJob.JobUrgency.UNDEFINED
                );
                assertTrue(updatedReservations.isEmpty()); // Nothing has been queried at this point so it must be empty.

                tzWi1 = tzWiList.get(0);
                tzWi2 = tzWiList.get(1);

                assertNotNull(tzWi1);
                assertNotNull(tzWi1.getWiPosition());
                assertNotNull(tzWi1.getWiPosition().getPosBin());
                // WEST pass: the order is reversed from the EAST pass, so loadWi1 goes to SK0011
                // and loadWi2 to SK0031.
                assertEquals("SK0011", tzWi1.getWiPosition().getPosBin().getAbnName());

                assertNotNull(tzWi2);
                assertNotNull(tzWi2.getWiPosition());
                assertNotNull(tzWi2.getWiPosition().getPosBin());
                assertEquals("SK0031", tzWi2.getWiPosition().getPosBin().getAbnName());

                endHibernate();

            } finally {

                // The finally block opens its own session, so the purge works whether the try
                // block stopped before or after its last endHibernate.
                startHibernateAtYard1111();

                InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                InventoryTestUtils.purgeUnitsByEqId(equipmentId2);

                endHibernate();
            }

        }
        
    /**
     * Test that once one part of a load twin has been dispatched and its transfer zone slots are temp blocked,
     * the second part of the twin keeps its transfer zone position.
     *
     * @throws BizViolation
     */
    public void testNotRefiningSecondTwinWorkInstructions() throws BizViolation {


        // Ids 1 and 2 are the load twin under test. Ids 3 and 4 are a backbeach discharge twin,
        // and 5 and 6 a platform discharge twin, all on the same QC and block.
        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0A02";
        String equipmentId3 = "TEST0A03";
        String equipmentId4 = "TEST0A04";
        String equipmentId5 = "TEST0A05";
        String equipmentId6 = "TEST0A06";

        try {
            startHibernateAtYard1111();

            // Use a separate QC for this test
            Che qcChe = ControlTestUtils.initQcChe("QC02", "QC02TZ", false);
            Serializable qcCheKey = qcChe.getPrimaryKey();


            // Moves are cleared before setup so earlier tests leave no work instructions competing
            // for WA slots.
            purgeMovesAndHistory();

            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            // Existing associations are removed first, so WA at ROWHIGH is the only transfer zone
            // of 0ACMP.
            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

            endHibernate();
            startHibernateAtYard1111();

            ControlTestUtils.initializeStackStatusForBlock("WA");
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
            // The "04" row passed here is the row of both slots asserted later, WA0431 and WA0411.
            setTPRackStatusesForWholeEndTZRow("WA", "04");
            endHibernate();
            startHibernateAtYard1111();

            // backbeach loads
            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                    _vesselVisitKey, "B00100.1", qcCheKey, "0011.1", equipmentId1, null, "0A", true);

            WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                    _vesselVisitKey, "B00300.1", qcCheKey, "0013.1", equipmentId2, null, "0A", true);

            assertNotNull(loadWi1);
            assertNotNull(loadWi2);

            // Make them twin on the QC
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

            // Save primary keys to be reloaded
            Serializable wi1Key = loadWi1.getPrimaryKey();
            Serializable wi2Key = loadWi2.getPrimaryKey();

            // backbeach discharges

            WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
                    _vesselVisitKey, qcCheKey, "B00101.1", "0012.1", equipmentId3, null, "0A", true);
            WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
                    _vesselVisitKey, qcCheKey, "B00301.2", "0032.1", equipmentId4, null, "0A", true);

            assertNotNull(dischWi3);
            assertNotNull(dischWi4);

            // Make them twin on the QC
            ControlTestUtils.twinUpPlans(dischWi3, dischWi4);

            // Save primary keys to be reloaded
            Serializable wi3Key = dischWi3.getPrimaryKey();
            Serializable wi4Key = dischWi4.getPrimaryKey();

            // platform based discharges

            WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(
                    _vesselVisitKey, qcCheKey, "0013.1", equipmentId5, null, "0A", true);
            WorkInstruction dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(
                    _vesselVisitKey, qcCheKey, "0033.1", equipmentId6, null, "0A", false);

            assertNotNull(dischWi5);
            assertNotNull(dischWi6);

            // Make them twin on the QC
            ControlTestUtils.twinUpPlans(dischWi5, dischWi6);

            // Save primary keys to be reloaded
            Serializable wi5Key = dischWi5.getPrimaryKey();
            Serializable wi6Key = dischWi6.getPrimaryKey();

            // Keep the load unit keys so we can reload them later
            Serializable uyvKey1 = loadWi1.getWiUyv().getPrimaryKey();
            Serializable uyvKey2 = loadWi2.getWiUyv().getPrimaryKey();
            Serializable ufvKey1 = loadWi1.getWiUfv().getPrimaryKey();
            loadWi2.getWiUfv().getPrimaryKey();

            // Disc UYVs
            Serializable uyvKey3 = dischWi3.getWiUyv().getPrimaryKey();
            Serializable uyvKey4 = dischWi4.getWiUyv().getPrimaryKey();
            Serializable uyvKey5 = dischWi5.getWiUyv().getPrimaryKey();
            Serializable uyvKey6 = dischWi6.getWiUyv().getPrimaryKey();

            // AGV1 later carries the second load part, AGV2 the backbeach discharge twin, and AGV3
            // the platform discharge twin.
            Che theAGV1 = ControlTestUtils.initLiftAgvChe("AGVXYZ01");
            Che theAGV2 = ControlTestUtils.initLiftAgvChe("AGVXYZ02");
            Che theAGV3 = ControlTestUtils.initLiftAgvChe("AGVXYZ03");

            endHibernate();
            startHibernateAtYard1111();

            ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
            PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);

            // One ASC with the 0ACMP block and its transfer zone assigned
            Che cheAsc = findOrCreateAscAssignZones("ASC_BLOCK_H", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
            cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
            Serializable ascKey = cheAsc.getPrimaryKey();

            endHibernate();
            startHibernateAtYard1111();

            // Work instructions will be stale so reload.
            loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
            loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

            // Assign only the first part of the load twin, leaving the other part.
            CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyvKey1, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            // Only the first half of the load twin is assigned, and it goes to the ASC itself. The
            // second half is dispatched much later on AGV1.
            CheAssignment cheAssignment1 = new CheAssignment(cheAsc.getCheGkey(), Arrays.asList(cheUnitAssignment1), WaMovePurposeEnum.ITV_RECEIVE);


            // The same dispatcher, with redecking preference NONE, is used for all four dispatches
            // in this test.
            TestControlDispatcher controlDispatcher = new TestControlDispatcher(TransferZoneRedeckingPreference.NONE);
            // Dispatching this single unit.
            controlDispatcher.dispatch(cheAssignment1);

            // The first half is decked to WA0431.1. The temp block below covers this stack and
            // WA0411.
            assertEquals("WA0431.1", loadWi1.getWiFromPosition().getPosSlot());

            endHibernate();
            startHibernateAtYard1111();

            dischWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi3Key);
            dischWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi4Key);

            // One Twin (from backbeach discharges)
            CheUnitAssignment cheUnitAssignment3 = new CheUnitAssignment(uyvKey3, dischWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            CheUnitAssignment cheUnitAssignment4 = new CheUnitAssignment(uyvKey4, dischWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            CheAssignment cheAssignment2 = new CheAssignment(theAGV2.getCheGkey(), Arrays.asList(cheUnitAssignment3, cheUnitAssignment4), WaMovePurposeEnum.ITV_RECEIVE);

            // Both discharge twins are dispatched before the second load half, so they are already
            // present when its position is decided.
            controlDispatcher.dispatch(cheAssignment2);

            endHibernate();
            startHibernateAtYard1111();

            dischWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi5Key);
            dischWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi6Key);

            // One Twin (from platform discharges)
            CheUnitAssignment cheUnitAssignment5 = new CheUnitAssignment(uyvKey5, dischWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            CheUnitAssignment cheUnitAssignment6 = new CheUnitAssignment(uyvKey6, dischWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            CheAssignment cheAssignment3 = new CheAssignment(theAGV3.getCheGkey(), Arrays.asList(cheUnitAssignment5, cheUnitAssignment6), WaMovePurposeEnum.ITV_RECEIVE);

            controlDispatcher.dispatch(cheAssignment3);

            endHibernate();
            startHibernateAtYard1111();

            // The ASC entity from the earlier session is stale, so it is hydrated again by key.
            cheAsc = Che.hydrate(ascKey);

            // Take the first load's next work instruction and walk the ASC through to laden at the transfer zone.
            UnitFacilityVisit theUfv1 = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
            WorkInstruction ascWi = theUfv1.getNextWorkInstruction();
            ascWi.getPrimaryKey();

            findOrCreateWorkAssignment(cheAsc, ascWi);
            // These steps must run in this order: moving to lift, then lifted, then at the
            // transfer zone laden. The assertion below expects the ASC to end in LADENATROW.
            _ascTasks.processAscMovingToLiftContainer(ascWi.getWiCheWorkAssignment(), new Date());
            _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
            _ascTasks.processAscAtTzLaden(ascWi.getWiCheWorkAssignment(), new Date());

            assertTrue(CheJobStepStateEnum.LADENATROW.equals(cheAsc.getCheJobStepStateEnum()));

            // Temp block the transfer zone stacks WA0411 and WA0431
            StackStatus stackStatusTempBlock = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WA0411"));
            // Both WA0411 and WA0431 are temp blocked, so a fresh search for a transfer zone slot
            // would have to avoid them.
            stackStatusTempBlock.setStackstatusStatusChars(StackStatusUtils.getStatusCharsForTempBlocked("      D", true));


            stackStatusTempBlock = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WA0431"));
            stackStatusTempBlock.setStackstatusStatusChars(StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

            endHibernate();
            startHibernateAtYard1111();

            // Reloaded in the new session so the dispatch below sees the committed stack statuses.
            loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

            // Second part of the load twin
            CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyvKey2, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));

            // The variable is reused for a new assignment. AGV2's discharge assignment was already
            // dispatched, so nothing still needs the old value.
            cheAssignment2 = new CheAssignment(theAGV1.getCheGkey(), Arrays.asList(cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);

            controlDispatcher.dispatch(cheAssignment2);


            // Even though WA0411 is temp blocked, the second half keeps WA0411.1. This shows its
            // position was not searched for again after the first half was dispatched.
            assertEquals("WA0411.1", loadWi2.getWiFromPosition().getPosSlot());

            endHibernate();

        } finally {
            startHibernateAtYard1111();

            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);

            endHibernate();
        }
    }
    

}
