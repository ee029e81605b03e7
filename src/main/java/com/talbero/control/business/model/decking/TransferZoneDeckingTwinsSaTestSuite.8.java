package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * This unit test validates automated generation of Transfer Zone WIs for import and export twins.
 */

public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

    // -----------------------------------------------------------
    /**
     * Inbound: create TZ WIs for two discharge twin pairs, the first pair landing on the end TZ "WA" and the second
     * pair on the additional TZ "SA".
     */
    public void testCreateInboundMultipleTransferZoneTwinWorkInstructions() throws BizViolation {
        // The four equipment IDs are purged in the finally block, so a rerun starts without units
        // left over from a failed run.
        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0A02";
        String equipmentId3 = "TEST0A03";
        String equipmentId4 = "TEST0A04";

        try {
            // Each setup stage runs in its own Hibernate session, and endHibernate() closes it
            // before the next stage starts.
            startHibernateAtYard1111();
            purgeMovesAndHistory();
            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            // Drops every existing TZ association of the block first, so only WA (ROWLOW) and SA
            // (COLLOW), added next, are in play.
            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWLOW);
            // Add the "SA" transfer zone on the low column side of the block
            findOrCreateAdditionalTZ(blTzPair._ascBlock, "SA", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
            // SA is looked up as a StackBlock after being created so its row and column bounds can
            // be used for the move-kind setup below.
            StackBlock additionalTZ = YardTestUtils.findOrCreateStackBlock("SA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            endHibernate();

            startHibernateAtYard1111();
            ControlTestUtils.initializeStackStatusForBlock("WA");
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
            endHibernate();

            startHibernateAtYard1111();
            purgeMovesAndHistory();
            endHibernate();

            startHibernateAtYard1111();
            // Turns off move kinds along WA's max row across all its columns; the next call
            // reopens discharge only at rows 21 to 22, column 4.
            invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(),
                    blTzPair._tzBlock.getMaxColumn());
            allowMoveKindsForTzRange(blTzPair._tzBlock, 21L, 22L, 4L, 4L, Arrays.asList(WiMoveKindEnum.VeslDisch));
            // Set TP to allow envelop
            allowMoveKindsForTzRange(additionalTZ, additionalTZ.getMinRow(), additionalTZ.getMaxRow(), additionalTZ.getMinColumn(),
                    additionalTZ.getMaxColumn(), Arrays.asList(WiMoveKindEnum.VeslDisch));
            // Applied to WA only, after its move kinds are set.
            setTPRackStatusesForEndTZDecking("WA");
            endHibernate();

            startHibernateAtYard1111();
            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1",
                    equipmentId1, null, "0A", true);
            assertNotNull(dischWi1);
            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00300.1", "0031.1",
                    equipmentId2, null, "0A", true);
            WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00101.1", "0012.1",
                    equipmentId3, null, "0A", true);
            assertNotNull(dischWi1);
            WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00301.1", "0032.1",
                    equipmentId4, null, "0A", true);
            assertNotNull(dischWi2);
            // The window opens 10 minutes from now (600,000 ms) and closes 20 minutes from now
            // (1,200,000 ms); both offsets are added to the current time in millis.
            QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60 * 1000),
                    new Date(ArgoUtils.timeNowMillis() + 20 * 60 * 1000));

            // Pairs are twinned 1 with 2 and 3 with 4, and each pair is sent to the manager
            // together below.
            ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
            ControlTestUtils.twinUpPlans(dischWi3, dischWi4);

            // All four discharge WIs get the same move stage before the session ends.
            dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

            // Keys are kept because the entities belong to the session that ends below; each later
            // session reloads them by key.
            Serializable wiKey1 = dischWi1.getPrimaryKey();
            Serializable wiKey2 = dischWi2.getPrimaryKey();
            Serializable wiKey3 = dischWi3.getPrimaryKey();
            Serializable wiKey4 = dischWi4.getPrimaryKey();

            // All four units get the same AFT door direction.
            dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

            endHibernate();

            startHibernateAtYard1111();
            // Only the first pair is loaded here; the second pair is reloaded in a later session.
            dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
            dischWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey2);
            List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
            wiList.add(dischWi1);
            wiList.add(dischWi2);
            Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

            // Asynchronous request with a bin key of 0; the second pair below uses a synchronous
            // request.
            List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
                    QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,QueueJob.JobUrgency.UNDEFINED);
            // Neither call is expected to change any reservation.
            assertTrue(updatedReservations.isEmpty());
            // The first two entries of the result are read as the TZ WIs for the pair.
            WorkInstruction tzWi1 = tzWiList.get(0);
            WorkInstruction tzWi2 = tzWiList.get(1);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

            // The discharge WIs' own positions are checked, so the call is expected to move them
            // onto TZ bins; the first pair stays on WA.
            assertEquals("WA0414", dischWi1.getWiPosition().getPosBin().getAbnName());
            assertEquals("WA0434", dischWi2.getWiPosition().getPosBin().getAbnName());
            endHibernate();
            
            startHibernateAtYard1111();
            dischWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey3);
            dischWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey4);
            // The list and the reservation collection are reused, so both are cleared to keep the
            // first pair out of this call and keep the isEmpty check meaningful.
            wiList.clear();
            wiList.add(dischWi3);
            wiList.add(dischWi4);
            updatedReservations.clear();

            // Verify the "envelop" rule: the second pair goes to the additional TZ
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
                    QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null,QueueJob.JobUrgency.UNDEFINED);
            assertTrue(updatedReservations.isEmpty());
            tzWi1 = tzWiList.get(0);
            tzWi2 = tzWiList.get(1);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

            // The second pair is expected on SA rather than WA.
            assertEquals("SA0039", dischWi3.getWiPosition().getPosBin().getAbnName());
            assertEquals("SA0019", dischWi4.getWiPosition().getPosBin().getAbnName());
            endHibernate();
        }
        finally {
            // Cleanup gets a fresh session because it runs even when an assertion has ended the
            // test early.
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
            endHibernate();
        }
    }

    /**
     * Inbound: create a TZ twin WI pair on the side TZ "SI" and check that it stays there when the discharge
     * positions move within the block.
     */
    public void testCreateInboundSideTransferZoneTwinWorkInstructions() throws BizViolation {
        String equipmentId1 = "TEST0I01";
        String equipmentId2 = "TEST0I02";

        try {
            startHibernateAtYard1111();
            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            // Finds or creates the block and the SI transfer zone without adding or purging TZ
            // associations, unlike the first test.
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("SI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            endHibernate();

            startHibernateAtYard1111();
            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1",
                    equipmentId1, null, "0I", true);
            assertNotNull(dischWi1);
            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00300.1", "0031.1",
                    equipmentId2, null, "0I", true);
            assertNotNull(dischWi2);
            // The bin of the first discharge's planned yard position is captured now, before the
            // call reassigns that position, and is passed as the bin key in all three calls.
            Serializable binKeyToDeckClose = dischWi1.getWiPosition().getPosBin().getPrimaryKey();

            ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
            dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

            Serializable wiKey1 = dischWi1.getPrimaryKey();
            Serializable wiKey2 = dischWi2.getPrimaryKey();

            dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

            endHibernate();

            startHibernateAtYard1111();
            dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
            dischWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey2);
            List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
            wiList.add(dischWi1);
            wiList.add(dischWi2);
            Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

            // No time window is given here, unlike the first test.
            List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, binKeyToDeckClose,
                    QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,QueueJob.JobUrgency.UNDEFINED);
            assertTrue(updatedReservations.isEmpty());
            WorkInstruction tzWi1 = tzWiList.get(0);
            WorkInstruction tzWi2 = tzWiList.get(1);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

            // Both WIs of the twin pair land on SI.
            assertEquals("SI0711", dischWi1.getWiPosition().getPosBin().getAbnName());
            assertEquals("SI0731", dischWi2.getWiPosition().getPosBin().getAbnName());


            // Move the first WI to a new yard position and create the TZ WIs again
            LocPosition newBlockPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "0I0011.2", null, dischWi1.getWiUfv().getBasicLength(),
                    true);
            // Moves the first WI back to a block position, a different one from its original plan,
            // within the same session.
            dischWi1.updateWiPosition(newBlockPosition);
            // Flushes so the manager's lookups see the new position before the TZ WIs are
            // requested again.
            HibernateApi.getInstance().flush();
            // Same list, same bin key and same request type as the first call; only the first WI's
            // position differs.
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, binKeyToDeckClose,
                    QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,QueueJob.JobUrgency.UNDEFINED);
            assertTrue(updatedReservations.isEmpty());
            tzWi1 = tzWiList.get(0);
            tzWi2 = tzWiList.get(1);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

            // The same SI bins are expected as before, so moving a WI within the block doesn't
            // change the chosen TZ bins.
            assertEquals("SI0711", dischWi1.getWiPosition().getPosBin().getAbnName());
            assertEquals("SI0731", dischWi2.getWiPosition().getPosBin().getAbnName());

            // Move the second WI to a new yard position and create the TZ WIs again
            newBlockPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "0I0031.2", null, dischWi2.getWiUfv().getBasicLength(),
                    true);
            // Now the second WI of the pair gets a new block position.
            dischWi2.updateWiPosition(newBlockPosition);
            HibernateApi.getInstance().flush();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, binKeyToDeckClose,
                    QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,QueueJob.JobUrgency.UNDEFINED);
            assertTrue(updatedReservations.isEmpty());
            tzWi1 = tzWiList.get(0);
            tzWi2 = tzWiList.get(1);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

            // Still the same SI bins after both WIs have moved.
            assertEquals("SI0711", dischWi1.getWiPosition().getPosBin().getAbnName());
            assertEquals("SI0731", dischWi2.getWiPosition().getPosBin().getAbnName());
            
            // All three calls share this one session, so each sees the changes made by the
            // previous one.
            endHibernate();
        }
        finally {
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            endHibernate();
        }
    }

    // -----------------------------------------------------------
    /**
     * Sets the direction of the QC01TZ block to south.
     */
    private void addBlockDirToQcTzBlock() {
        // Runs in its own session and closes it at the end, so the direction change is committed
        // there.
        startHibernateAtYard1111();
        Yard yard = ContextHelper.getThreadYard();
        assertNotNull("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() - yard is null", yard);
        AbstractBin model = yard.getYrdBinModel();
        BinType binType = BinType.findBinType("ABM_BLOCK");
        assertNotNull("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() - binType is null");
        BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        assertNotNull("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() - binContext is null");
        // Looks for QC01TZ among the yard bin model's descendants, limited to the given bin
        // context and bin type.
        AbstractBin qcTzBin = model.findDescendantBinByNameAndType("QC01TZ", binContext, binType);
        assertNotNull("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() - qcTzBin is null");
        // The lookup returns an AbstractBin, and the direction setter is on StackBlock, so the bin
        // is downcast first.
        StackBlock qcTzBlock = (StackBlock)HibernateApi.getInstance().downcast(qcTzBin, StackBlock.class);
        assertNotNull("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks(): qcTzBlock unexpectedly null", qcTzBlock);
        qcTzBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
        endHibernate();
    }

}
