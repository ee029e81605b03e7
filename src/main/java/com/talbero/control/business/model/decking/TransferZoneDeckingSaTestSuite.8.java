package com.talbero.control.business.model.decking;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Transfer zone decking tests: each step runs in its own PersistenceTemplate transaction, and
 * state passes between steps only through the key and window fields below.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);


    /**
     * Work instructions are kept as primary keys and reloaded in each later transaction. These are
     * fields because the anonymous callbacks cannot assign to the method's local variables.
     */
    private Long _wiKey1;
    private Long _wiKey2;
    private Long _wiKey3;

    /**
     * Primitive long, so the (Long) cast on assignment unboxes and throws if the key is null.
     */
    private long _che1Key;

    /**
     * Taken from the first load WI's last known bin and passed as the same bin key to all three
     * decking calls.
     */
    private Long _binKeyToDeckClose;

    /**
     * Set in step 6 and read in step 7, which runs in a separate callback.
     */
    private QueueTimeWindow _timeWindow;

    public void testTpSlotsWithLeastPerpendicularDist() throws Exception {

        String equipmentId1 = "TEST0N01";
        String equipmentId2 = "TEST0N02";
        String equipmentId3 = "TEST0N03";

        final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        String vesselBinName = "01.01.82";

        try {
            // 1. purge containers and work instructions.
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    // Purging before the run keeps units left by an earlier, aborted run from
                    // clashing with these equipment ids.
                    purgeUnitsByEquipId(Arrays.asList("TEST0N01", "TEST0N02", "TEST0N03"));
                }
            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist: 1", msg.containsMessage());

            // 2. Find the ASC and TZ blocks and allow any section length on the TZ block
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0NCMP",
                            YardTestUtils.getDefaultAscBlockFieldChanges());
                    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("SN",
                            YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
                    updateSectionsLengthForBlock(blTzPair._tzBlock.getAbnGkey(), SectionLengthsAllowedEnum.ANY);
                }

            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist: 2", msg.containsMessage());

            // 3. create load work instructions and the AGV
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                            _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0N", false);

                        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                            _vesselVisitKey, "01.01.82", _qcCheKey, "0011.2", equipmentId2, null, "0N", false);

                        WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                            _vesselVisitKey, "01.01.82", _qcCheKey, "0012.1", equipmentId3, null, "0N", false);

                        // Only wi1's bin is recorded; wi2 and wi3 are created with the same vessel
                        // bin name.
                        _binKeyToDeckClose = (Long) loadWi1.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();

                        assertNotNull(loadWi1);
                        assertNotNull(loadWi2);
                        assertNotNull(loadWi3);
                        _wiKey1 = (Long) loadWi1.getPrimaryKey();
                        _wiKey2 = (Long) loadWi2.getPrimaryKey();
                        _wiKey3 = (Long) loadWi3.getPrimaryKey();

                        Che agv = ControlTestUtils.initLiftAgvChe("AUTOTRUCK");
                        _che1Key = (Long) agv.getPrimaryKey();

                        assertNotNull(agv);

                    } catch (BizViolation ve) {
                        LOGGER.error(ve.getMessage());
                    }
                }
            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist 3", msg.containsMessage());

            // This one list is handed to all three decking calls. It is effectively final, so the
            // callbacks can capture it.
            List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
            // call TZ decking for wi1 and mark its TP slot as occupied

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wiKey1);
                        // The three calls differ in request type: synchronous(false) here,
                        // synchronous(true) for wi2, and asynchronous(false) with a CHE for wi3.
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                            Collections.singletonList(loadWi1), null, updatedReservations,
                            _binKeyToDeckClose, QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

                        WorkInstruction tzWi = tzWiList.get(0);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        // The expected slots depend on order. SN0751 is chosen first, then marked
                        // occupied so the wi2 call cannot be handed it again.
                        assertEquals("SN0751", tzWi.getWiPosition().getPosBin().getAbnName());

                        // Now set this pos as not available;
                        markSideTzTpAsOccupied("SN0751");

                    } catch (BizViolation ve) {
                        LOGGER.error(ve.getMessage());
                    }
                }
            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist 4", msg.containsMessage());

            // call TZ decking for wi2 - should be on SN0731

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wiKey2);
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                            Collections.singletonList(loadWi2), null, updatedReservations,
                            _binKeyToDeckClose, QueueServerClass.getSynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

                        WorkInstruction tzWi = tzWiList.get(0);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertNotNull(tzWi.getWiPosition().getPosBin().getAbnName());
                        assertEquals("SN0731", tzWi.getWiPosition().getPosBin().getAbnName());

                        // Occupying SN0731 as well leaves SN0771 as the slot expected for wi3.
                        markSideTzTpAsOccupied("SN0731");

                    } catch (BizViolation ve) {
                        LOGGER.error(ve.getMessage());
                    }
                }
            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist 5", msg.containsMessage());


            // Now set the CHE out of service.
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    // The out-of-service status is set in its own transaction, so it is committed
                    // before wi3 is decked with this CHE.
                    Che autotruck = Che.hydrate(_che1Key);
                    autotruck.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.OUTOFSERVICE);
                }
            });

            // Now do TZ decking on wi3 with the out-of-service CHE - should be on SN0771
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wiKey3);
                        Che agv = Che.hydrate(_che1Key);
                        // Unlike the first two calls, this one passes the hydrated AGV as the CHE
                        // argument.
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                            Collections.singletonList(loadWi7), null, updatedReservations,
                            _binKeyToDeckClose, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, agv, QueueJob.JobUrgency.UNDEFINED);

                        WorkInstruction tzWi = tzWiList.get(0);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("SN0771", tzWi.getWiPosition().getPosBin().getAbnName());

                    } catch (BizViolation ve) {
                        LOGGER.error(ve.getMessage());
                    }
                }
            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist 6", msg.containsMessage());


        } finally {
            // Purge units and WIs.
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            // This runs even when an assertion above fails, so the three test units never outlive
            // the test.
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    purgeUnitsByEquipId(Arrays.asList("TEST0N01", "TEST0N02", "TEST0N03"));
                }
            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist finally", msg.containsMessage());
        }
    }

     /**
      * A discharge WI is decked onto an end transfer zone that already holds reservations for
      * three planned containers. The updated reservations must come back ordered on one server.
      */
     public void testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations() throws Exception {
         final String equipmentId1 = "TEST0C01";
         final String equipmentIdToTz1 = "TESTTOTZ001";
         final String equipmentIdToTz2 = "TESTTOTZ002";
         final String equipmentIdToTz3 = "TESTTOTZ003";

         // Purge the test units and the added positionables.
         PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
         // This purge runs before the try, so if its assertion fails, the finally-block purge does
         // not run.
         MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {

             @Override
             protected void doInTransaction() {
                 InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                 InventoryTestUtils.purgeUnitsByEqId(equipmentIdToTz1);
                 InventoryTestUtils.purgeUnitsByEqId(equipmentIdToTz2);
                 InventoryTestUtils.purgeUnitsByEqId(equipmentIdToTz3);
                 purgeAddedPositionables(false);
             }
         });
         assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations: purge", msg.containsMessage());

         try {

             final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
             // 1. Purge the existing TZ associations of the ASC block.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {
                     blTzPair._ascBlock =
                             YardTestUtils.findOrCreateStackBlock("0CCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                     // Clearing all associations of the ASC block leaves the ROWHIGH association
                     // from step 2 as its only one.
                     YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations: purge TZ assc", msg.containsMessage());

             // 2. Associate the ASC block to the TZ block with 'ROWHIGH' placement.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {
                     // The block is looked up again because this is a new transaction; the object
                     // from step 1 belonged to the previous one.
                     blTzPair._ascBlock =
                             YardTestUtils.findOrCreateStackBlock("0CCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                     blTzPair._tzBlock =
                             YardTestUtils.findOrCreateStackBlock("WC", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
                     YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations: create TZ assc", msg.containsMessage());

             // 3. Set Stack status for this combination.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {
                     ControlTestUtils.initializeStackStatusForBlock("WC");
                     setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations: stack status ", msg.containsMessage());

             // 5. Add plans.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {
                     // The three TOTZ units supply the existing reservations. Step 7 expects
                     // exactly three updated reservations, one per unit.
                     String containerIDs[] = {equipmentIdToTz1, equipmentIdToTz2, equipmentIdToTz3};
                     long plannedToTzColumns[] = {1, 1};
                     long posAtTzColumns[] = {1};
                     try {
                         addPlansToContainersForTZDeckingTest(containerIDs, 3, blTzPair._ascBlock, blTzPair._tzBlock,
                                 21L, "AGV9", "ASC9", plannedToTzColumns, posAtTzColumns);
                     } catch (BizViolation ve) {
                         LOGGER.error(ve.getMessage());
                     }
                     // Rack statuses are set after the plans, in the same transaction.
                     setTPRackStatusesForEndTZDecking("WC");
                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations: add plans", msg.containsMessage());

             // 6. Create a discharge wi for equipmentId1 and set the time window.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {

                     WorkInstruction dischWi1 = null;
                     try {
                         dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
                                 _vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId1, null, "0C", false);
                     } catch (BizViolation ve) {
                         LOGGER.error(ve.getMessage());
                     }

                     assertNotNull(dischWi1);
                     // The window opens 25 min from now (25*60*1000 = 1,500,000 ms) and closes at
                     // 32 min (1,920,000 ms), so it is 7 minutes wide.
                     _timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
                             new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));
                     _wiKey1 = (Long) dischWi1.getPrimaryKey();
                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations-1", msg.containsMessage());

             // 7. Create the transfer WI and check the updated reservations.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {
                     WorkInstruction dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wiKey1);
                     List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
                     wiList.add(dischWi1);
                     Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                     List<WorkInstruction> tzWiList = null;
                     try {
                         // The bin key argument here is Integer 0, not a Long bin key as in the
                         // first test.
                         tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                                 wiList, _timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                     } catch (BizViolation ve) {
                         LOGGER.error(ve.getMessage());
                     }

                     // The count of 3 matches the three containers planned in step 5.
                     assertEquals(3, updatedReservations.size());
                     QueueJob prevJob = null;
                     // prevJob is assigned only on the first pass. Every later job is therefore
                     // compared with the first job: same server key, and a start equal to or after
                     // the first job's end.
                     for (QueueJob job : updatedReservations) {
                         if (prevJob != null) {
                             assertTrue(job.getServerKey().equals(prevJob.getServerKey()));
                             // A start exactly equal to the previous end counts as no overlap, so
                             // back-to-back reservations pass.
                             assertTrue(job.getReservationStart().equals(prevJob.getReservationEnd())
                                     || job.getReservationStart().after(prevJob.getReservationEnd()));
                         } else {
                             prevJob = job;
                         }
                     }

                     WorkInstruction tzWi = tzWiList.get(0);
                     assertNotNull(tzWi);
                     assertNotNull(tzWi.getWiPosition());
                     assertNotNull(tzWi.getWiPosition().getPosBin());
                     // The transfer WI must be a separate instruction, not the discharge WI
                     // returned as is.
                     assertFalse(tzWi.getWiGkey().equals(dischWi1.getWiGkey()));

                     // This checks the discharge WI's own position after the call, not the
                     // transfer WI's.
                     assertEquals("WC0412", dischWi1.getWiPosition().getPosBin().getAbnName());
                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations-2", msg.containsMessage());
         } finally {
             // pt and msg are the variables declared before the try and are reused here.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {
                     InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                     InventoryTestUtils.purgeUnitsByEqId(equipmentIdToTz1);
                     InventoryTestUtils.purgeUnitsByEqId(equipmentIdToTz2);
                     InventoryTestUtils.purgeUnitsByEqId(equipmentIdToTz3);
                     // Passing false matches the purge done before the try, so both purges remove
                     // the same positionables.
                     purgeAddedPositionables(false);
                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations: finally", msg.containsMessage());
         }
     }

}
