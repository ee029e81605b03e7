package com.talbero.control.business.model.decking;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 *  Title: TransferZoneDeckingTwinsSaTestSuite
 *  Description: Test cases related to transfer zone work instructions with twins
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

    private Long _wiKey1;
    private Long _wiKey2;

    public void testSplitOutboundTwinsPlannedToDifferentRow() throws BizViolation {
        String equipmentId1 = "TEST3R01";
        String equipmentId2 = "TTST3R02";
        try {
            // A list rather than a local variable, because the lambda can only fill an effectively
            // final container; the AGV created in this session is read back in a later one.
            List<Che> cheList = new ArrayList<>();
            sessionForYard1111().invokeRunnable(() -> {

                DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

                blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("3RTCMP", YardTestUtils.getDefaultRtgBlockFieldChanges());
                blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("3TZ", YardTestUtils.getDefaultTranstainerTZBlockFieldChanges());
                YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.COLLOW);
                // Only this transfer zone range accepts vessel loads, which limits where the
                // transfer work instruction can land.
                allowMoveKindsForTzRange(blTzPair._tzBlock,
                        23L, 23L,
                        1L, 2L,
                        Arrays.asList(WiMoveKindEnum.VeslLoad));

                // create a transfer point of kind AGV
                ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
                PointOfWork pow = ControlTestUtils.findOrCreatePow("AGV", chePool);

                //Create AGVs
                Che agv = findOrCreateAgvAssignZones("AGV31", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
                // The AGV is turned into an automated truck before it is handed to the transfer
                // request below.
                ControlTestUtils.convertToAutoTruck(agv);
                cheList.add(agv);

                // initialize tz area
                ControlTestUtils.initializeStackStatusForBlock("3TZ");
            }).throwIfError();

            sessionForYard1111().invokeRunnable(() -> {
                WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0031.1", equipmentId1, null, "3R", false);
                WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0021.1", equipmentId2, null, "3R", false);
                assertNotNull(loadWi1);
                assertNotNull(loadWi2);
                loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
                loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
                // Pairing happens after the door direction is set on both twins, so the pair is
                // formed with matching doors.
                ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
                // Keys, not entities, are kept in fields so each later session can hydrate its own
                // copies.
                _wiKey1 = loadWi1.getWiGkey();
                _wiKey2 = loadWi2.getWiGkey();
            }).getResult();

            List<Long> tzWiList = sessionForYard1111().invokeCallable(() -> {
                Collection<QueueJob> updatedReservations = new ArrayList<>();
                // Only the first twin is passed in, so a single transfer work instruction is
                // expected and the second twin must keep its direct yard-to-vessel route.
                List<WorkInstruction> tzWis = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(WorkInstruction.hydrate(_wiKey1)),
                        null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, cheList.get(0), QueueJob.JobUrgency.UNDEFINED);
                assertNotNull(tzWis);
                assertEquals("Expecting the number of transfer zone work instructions to be ", 1, tzWis.size());
                WorkInstruction tzWi1 = tzWis.get(0);
                // Only the key is returned; the entity is hydrated again in the next session.
                return Lists.newArrayList(tzWi1.getWiGkey());
            }).getResult();

            sessionForYard1111().invokeRunnable(() -> {

                WorkInstruction wi1 = WorkInstruction.hydrate(_wiKey1);
                WorkInstruction wi2 = WorkInstruction.hydrate(_wiKey2);
                WorkInstruction tzWi1 = WorkInstruction.hydrate(tzWiList.get(0));
                assertNotNull("unexpected tzWi1 to be null", tzWi1);

                assertEquals("unexpected tzWi1FromPosition", "Y-YRD1111-3R0041.1", tzWi1.getWiFromPosition().getPosName());
                assertEquals("unexpected tzWi1ToPosition", "Y-YRD1111-3T04100.1", tzWi1.getWiToPosition().getPosName());
                // The load now starts from the transfer zone slot the transfer work instruction
                // delivers to, which chains the two moves.
                assertEquals("unexpected wi1FromPosition", "Y-YRD1111-3T04100.1", wi1.getWiFromPosition().getPosName());
                assertEquals("unexpected wi1ToPosition", "V-OBVS2-01.01.82", wi1.getWiToPosition().getPosName());
                // The second twin is left untouched: it still goes straight from its own yard row
                // to the vessel, confirming the pair was split.
                assertEquals("unexpected wi2FromPosition", "Y-YRD1111-3R0021.1", wi2.getWiFromPosition().getPosName());
                assertEquals("unexpected wi2ToPosition", "V-OBVS2-01.03.82", wi2.getWiToPosition().getPosName());

            }).throwIfError();
        } finally {
            // Units are purged even if an assertion fails, so a rerun does not find the same
            // equipment ids already in the yard.
            sessionForYard1111().invokeRunnable(() -> {
                // These literals must match equipmentId1 and equipmentId2 above.
                InventoryTestUtils.purgeUnitsByEqId("TEST3R01");
                InventoryTestUtils.purgeUnitsByEqId("TTST3R02");
            }).throwIfError();
        }
    }


    public void testSplitInboundTwinsPlannedToDifferentRow() throws BizViolation {
        String equipmentId1 = "TEST3R01";
        String equipmentId2 = "TTST3R02";
        try {
            List<Che> cheList = new ArrayList<>();
            sessionForYard1111().invokeRunnable(() -> {

                DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

                blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("3RTCMP", YardTestUtils.getDefaultRtgBlockFieldChanges());
                blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("3TZ", YardTestUtils.getDefaultTranstainerTZBlockFieldChanges());
                YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.COLLOW);
                // Same range as the outbound case, but open to discharges only, since these twins
                // come off the vessel.
                allowMoveKindsForTzRange(blTzPair._tzBlock,
                        23L, 23L,
                        1L, 2L,
                        Arrays.asList(WiMoveKindEnum.VeslDisch));

                // create a transfer point of kind AGV
                ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
                PointOfWork pow = ControlTestUtils.findOrCreatePow("AGV", chePool);

                //Create AGVs
                Che agv = findOrCreateAgvAssignZones("AGV31", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
                ControlTestUtils.convertToAutoTruck(agv);
                cheList.add(agv);

                // initialize tz area
                ControlTestUtils.initializeStackStatusForBlock("3TZ");
            }).throwIfError();

            sessionForYard1111().invokeRunnable(() -> {
                // Both twins are planned to different rows, which is what lets the pair be split
                // across a transfer move.
                WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "3R", true);
                WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00300.1", "0021.1", equipmentId2, null, "3R", true);
                assertNotNull(dischWi1);
                assertNotNull(dischWi2);
                // Door direction is set on the unit facility visit here, whereas the load test
                // sets it on the work instruction.
                dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
                dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
                ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
                _wiKey1 = dischWi1.getWiGkey();
                _wiKey2 = dischWi2.getWiGkey();
            }).throwIfError();

            List<Long> tzWiList = sessionForYard1111().invokeCallable(() -> {
                Collection<QueueJob> updatedReservations = new ArrayList<>();
                // Only the first discharge twin is handed over, with the AGV from setup, so
                // exactly one transfer work instruction is expected.
                List<WorkInstruction> tzWis = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(WorkInstruction.hydrate(_wiKey1)),
                        null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, cheList.get(0), QueueJob.JobUrgency.UNDEFINED);
                assertNotNull(tzWis);
                assertEquals("Expecting the number of transfer zone work instructions to be ", 1, tzWis.size());
                WorkInstruction tzWi1 = tzWis.get(0);
                return Lists.newArrayList(tzWi1.getWiGkey());
            }).getResult();

            sessionForYard1111().invokeRunnable(() -> {

                WorkInstruction wi1 = WorkInstruction.hydrate(_wiKey1);
                WorkInstruction wi2 = WorkInstruction.hydrate(_wiKey2);
                WorkInstruction tzWi1 = WorkInstruction.hydrate(tzWiList.get(0));
                assertNotNull("unexpected tzWi1 to be null", tzWi1);

                assertEquals("unexpected wi1FromPosition", "V-OBVS2-B00100.1", wi1.getWiFromPosition().getPosName());
                assertEquals("unexpected wi1ToPosition", "Y-YRD1111-3T04100.1", wi1.getWiToPosition().getPosName());
                // The transfer move picks up from the same transfer zone slot the discharge drops
                // into.
                assertEquals("unexpected tzWi1FromPosition", "Y-YRD1111-3T04100.1", tzWi1.getWiFromPosition().getPosName());
                assertEquals("unexpected tzWi1ToPosition", "Y-YRD1111-3R0011.1", tzWi1.getWiToPosition().getPosName());
                assertEquals("unexpected wi2FromPosition", "V-OBVS2-B00300.1", wi2.getWiFromPosition().getPosName());
                assertEquals("unexpected wi2ToPosition", "Y-YRD1111-3R0011.1", wi2.getWiToPosition().getPosName());
            }).throwIfError();
        } finally {
            sessionForYard1111().invokeRunnable(() -> {
                InventoryTestUtils.purgeUnitsByEqId("TEST3R01");
                InventoryTestUtils.purgeUnitsByEqId("TTST3R02");
            }).throwIfError();
        }
    }

    public void testSplitInboundTwinsPlannedToSameRow() throws BizViolation {
        String equipmentId1 = "TEST3R01";
        String equipmentId2 = "TTST3R02";
        try {
            // No AGV is created in this test; the transfer request below runs without a CHE.
            sessionForYard1111().invokeRunnable(() -> {

                DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

                blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("3RTCMP", YardTestUtils.getDefaultRtgBlockFieldChanges());
                blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("3TZ", YardTestUtils.getDefaultTranstainerTZBlockFieldChanges());
                YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.COLLOW);
                // The same discharge-only range is used here, so any difference in outcome comes
                // from the twins' planned rows.
                allowMoveKindsForTzRange(blTzPair._tzBlock,
                        23L, 23L,
                        1L, 2L,
                        Arrays.asList(WiMoveKindEnum.VeslDisch));

                // initialize tz area
                ControlTestUtils.initializeStackStatusForBlock("3TZ");
            }).throwIfError();
            sessionForYard1111().throwIfError().invokeRunnable(() -> {
                // The two twins are planned to adjacent slots of the same row.
                WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "3R", true);
                WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00101.1", "0012.1", equipmentId2, null, "3R", true);
                assertNotNull(dischWi1);
                assertNotNull(dischWi2);
                dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
                dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
                ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
                _wiKey1 = dischWi1.getWiGkey();
                _wiKey2 = dischWi2.getWiGkey();
            }).throwIfError();

            List<Long> tzWiList = sessionForYard1111().invokeCallable(() -> {
                Collection<QueueJob> updatedReservations = new ArrayList<>();
                List<WorkInstruction> workInstructionList = Lists.newArrayList(WorkInstruction.hydrate(_wiKey1), WorkInstruction.hydrate(_wiKey2));

                // Both twins are passed together and no CHE is given, unlike the split tests; two
                // transfer work instructions are expected, one per twin.
                List<WorkInstruction> tzWis = _controlManager.findOrCreateRequiredTransferWorkInstruction(workInstructionList, null,
                        updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null,
                        false, null, null, QueueJob.JobUrgency.UNDEFINED);
                assertNotNull(tzWis);
                assertEquals("Expecting the number of transfer zone work instructions to be ", 2, tzWis.size());
                WorkInstruction tzWi1 = tzWis.get(0);
                WorkInstruction tzWi2 = tzWis.get(1);
                return Lists.newArrayList(tzWi1.getWiGkey(), tzWi2.getWiGkey());
            }).getResult();

            sessionForYard1111().invokeRunnable(() -> {

                WorkInstruction wi1 = WorkInstruction.hydrate(_wiKey1);
                WorkInstruction wi2 = WorkInstruction.hydrate(_wiKey2);
                WorkInstruction tzWi1 = WorkInstruction.hydrate(tzWiList.get(0));
                WorkInstruction tzWi2 = WorkInstruction.hydrate(tzWiList.get(1));
                assertNotNull("unexpected tzWi1 to be null", tzWi1);
                assertNotNull("unexpected tzWi2 to be null", tzWi2);
                // Twins planned to neighbouring slots of one row must share a single transfer
                // point, so both transfer moves start from the same position.
                assertEquals("unexpected different tps used for twins", tzWi1.getWiFromPosition().getPosName(), tzWi2.getWiFromPosition().getPosName());

                assertEquals("unexpected wi1FromPosition", "V-OBVS2-B00100.1", wi1.getWiFromPosition().getPosName());
                assertEquals("unexpected wi1ToPosition", "Y-YRD1111-3T04100.1", wi2.getWiToPosition().getPosName());
                assertEquals("unexpected tzWi1FromPosition", "Y-YRD1111-3T04100.1", tzWi1.getWiFromPosition().getPosName());
                assertEquals("unexpected tzWi1ToPosition", "Y-YRD1111-3R0011.1", tzWi1.getWiToPosition().getPosName());
                assertEquals("unexpected wi2FromPosition", "V-OBVS2-B00101.1", wi2.getWiFromPosition().getPosName());
                assertEquals("unexpected wi2ToPosition", "Y-YRD1111-3T04100.1", wi2.getWiToPosition().getPosName());
                assertEquals("unexpected tzWi2FromPosition", "Y-YRD1111-3T04100.1", tzWi2.getWiFromPosition().getPosName());
                // Each transfer move still ends at its own twin's planned yard slot.
                assertEquals("unexpected tzWi2ToPosition", "Y-YRD1111-3R0012.1", tzWi2.getWiToPosition().getPosName());

            }).throwIfError();
        } finally {
            sessionForYard1111().invokeRunnable(() -> {
                InventoryTestUtils.purgeUnitsByEqId("TEST3R01");
                InventoryTestUtils.purgeUnitsByEqId("TTST3R02");
            }).throwIfError();
        }
    }
}
