package com.talbero.control.business.model.decking;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;

public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);

    public void testGetPairedWI() throws BizViolation {
        String equipmentId1 = "TEST0C01";
        String equipmentId2 = "TEST0C02";
        String equipmentId3 = "TEST0C03";
        String equipmentId4 = "TEST0C04";

        try {
            startHibernateAtYard1111();

            // create two ASC / TZ block pairs, both facing EAST
            DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
            FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
            fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
            blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", fieldChanges);
            fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
            fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
            blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", fieldChanges);

            DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
            fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
            fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
            blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0DCMP", fieldChanges);
            fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
            fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
            blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WD", fieldChanges);

            // Use default settings for the third block pair.  Clear out any associations.
            DeckingTestUtils.BlockTZPair blTzPair3 = new DeckingTestUtils.BlockTZPair();
            blTzPair3._ascBlock = YardTestUtils.findOrCreateStackBlock("0ECMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair3._tzBlock = YardTestUtils.findOrCreateStackBlock("WE", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            // Existing associations are purged first so the ASC block ends up with only the
            // ROWHIGH association created next.
            YardTestUtils.purgeAllTZAssociations(blTzPair3._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair3._ascBlock, blTzPair3._tzBlock, TZBlockAssociationEnum.ROWHIGH);

            // Associate TZ with ASC block
            YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWHIGH);

            // The session is ended and restarted after each setup stage so later lookups run
            // against persisted data, not objects from the previous session.
            endHibernate();
            startHibernateAtYard1111();

            // Stack status is set up only for the two TZ blocks the transfers use.
            ControlTestUtils.initializeStackStatusForBlock("WC");
            ControlTestUtils.initializeStackStatusForBlock("WD");

            // For each TZ block to be tested mark TZ allowed for Move Kind of WS
            setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
            setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

            endHibernate();
            startHibernateAtYard1111();

            WorkInstruction priorYardWi1 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0011.1", "0011.1", equipmentId1, null, "0C", "0D");

            // The primary key is kept so the WI can be rehydrated after each session restart.
            Serializable priorYardWi1Key = priorYardWi1.getPrimaryKey();

            // create two twin vessel load moves
            WorkInstruction loadWi1 =
                    DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0211.1", equipmentId1, priorYardWi1.getWiUfv(), "0D", true);

            WorkInstruction loadWi2 =
                    DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0011.2", equipmentId2, null, "0D", true);

            Serializable uyvGkey1 = priorYardWi1.getWiUyv().getUyvGkey();
            Serializable uyvGkey2 = loadWi2.getWiUyv().getUyvGkey();
            // The prior yard move is 1 and both twin loads are 2, so the yard move comes first for
            // the same unit.
            priorYardWi1.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0d);
            loadWi1.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0d);
            loadWi2.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0d);

            // The loads share move number 2 so they can be twinned.
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

            // stack to TP moves followed by twin vessel loads
            WorkInstruction transferWi3 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0011.1", "0411.1", equipmentId3, null, "0C", "WC");

            Serializable transferWi3Key = transferWi3.getPrimaryKey();

            WorkInstruction transferWi4 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0031.2", "0411.1", equipmentId4, null, "0D", "WD");

            Serializable transferWi4Key = transferWi4.getPrimaryKey();

            WorkInstruction loadWi3 =
                    DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0411.1", equipmentId1, transferWi3.getWiUfv(), "WC", true);

            WorkInstruction loadWi4 =
                    DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0011.2", equipmentId2, transferWi4.getWiUfv(), "0D", true);

            transferWi3.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0d);
            transferWi4.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0d);
            loadWi3.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0d);
            loadWi4.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0d);
            // The stack-to-TP transfers are given the VeslLoad kind; the later pairing asserts
            // expect VeslLoad for the returned partner.
            transferWi3.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
            transferWi4.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);

            ControlTestUtils.twinUpPlans(loadWi3, loadWi4);
            endHibernate();
            startHibernateAtYard1111();

            // Entities from the closed session are reloaded by key before use.
            priorYardWi1 = WorkInstruction.hydrate(priorYardWi1Key);
            // A yard WI whose unit also has a twinned load must not be paired with that load.
            WorkInstruction pairedWi = ControlUtils.getPairedWIConsiderCompleted(priorYardWi1, false);
            LOGGER.debug("Twin WI from ASC stack and has intra-block previous WI:1 Twin LOAD should not be paired");
            assertNull(pairedWi);

            WorkInstruction transferWi1 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0011.1", "0411.1", equipmentId1, priorYardWi1.getWiUfv(), "0C", "WC");

            assertNotNull(transferWi1);

            UnitYardVisit uyv1 = (UnitYardVisit)_hibernateApi.load(UnitYardVisit.class, uyvGkey1);
            UnitYardVisit uyv2 = (UnitYardVisit)_hibernateApi.load(UnitYardVisit.class, uyvGkey2);
            // assertSame compares Integer references, so it passes only because Integer.valueOf
            // returns cached instances for small values (-128 to 127); a count above 127 would
            // fail even when equal.
            assertSame("Unexpected number of moves for the uyv1 ", Integer.valueOf(3), Integer.valueOf(uyv1.getUyvWiList().size()));
            assertSame("Unexpected number of moves for the uyv2 ", Integer.valueOf(1), Integer.valueOf(uyv2.getUyvWiList().size()));

            pairedWi = ControlUtils.getPairedWIConsiderCompleted(priorYardWi1, false);
            LOGGER.debug("Twin WI from ASC stack and has intra-block previous WI:2 Twin LOAD should not be paired");
            assertNull(pairedWi);

            assertEquals("WC", transferWi1.getWiPosition().getBlockName());
            // The cargo's last known position is moved onto the TZ before the transfer is
            // completed, then the prior yard WI is put under way.
            transferWi1.getWiUfv().updateLastKnownPositionForCargo(transferWi1.getWiPosition());
            transferWi1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            priorYardWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            endHibernate();
            startHibernateAtYard1111();

            priorYardWi1 = WorkInstruction.hydrate(priorYardWi1Key);
            transferWi1 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0411.1", "0011.1", equipmentId1, priorYardWi1.getWiUfv(), "WC", "0D");

            assertNotNull(transferWi1);

            // move the prior yard WI onto the TZ
            LocPosition tzLocPos = LocPosition.createYardPosition(getYrd1111(), "WD0411", null, EquipBasicLengthEnum.BASIC20, true);
            priorYardWi1.updateWiPosition(tzLocPos);

            uyv1 = (UnitYardVisit)_hibernateApi.load(UnitYardVisit.class, uyvGkey1);
            uyv2 = (UnitYardVisit)_hibernateApi.load(UnitYardVisit.class, uyvGkey2);
            // One more move than before: the new WC-to-0D transfer is now in uyv1's list, while
            // uyv2 still has only its load.
            assertSame("Unexpected number of moves for the uyv1 ", Integer.valueOf(4), Integer.valueOf(uyv1.getUyvWiList().size()));
            assertSame("Unexpected number of moves for the uyv2 ", Integer.valueOf(1), Integer.valueOf(uyv2.getUyvWiList().size()));

            pairedWi = ControlUtils.getPairedWIConsiderCompleted(priorYardWi1, false);
            LOGGER.debug("Twin WI from ASC stack and has intra-block previous WI:2 Twin LOAD should not be paired");
            assertNull(pairedWi);
            endHibernate();
            startHibernateAtYard1111();

            transferWi3 = WorkInstruction.hydrate(transferWi3Key);
            transferWi4 = WorkInstruction.hydrate(transferWi4Key);
            pairedWi = ControlUtils.getPairedWIConsiderCompleted(transferWi3, false);
            LOGGER.debug("Twin WI from TP and has stack to TP previous WI: stack to TP WI should be paired");
            LOGGER.debug("paired for " + transferWi3.describeWi() + " : " + pairedWi.describeWi());
            assertEquals(WiMoveKindEnum.VeslLoad, pairedWi.getWiMoveKind());
            assertEquals("Y-YRD1111-WD0411.1", pairedWi.getWiToPosition().getPosName());

            // Only the partner transfer is marked carry-complete; transferWi3 keeps its earlier
            // stage so the next two lookups differ only by the flag.
            transferWi4.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_COMPLETE);
            endHibernate();
            startHibernateAtYard1111();

            transferWi3 = WorkInstruction.hydrate(transferWi3Key);
            // With transferWi4 at CARRY_COMPLETE, passing true still returns the stack-to-TP
            // partner ending at WD0411.1.
            pairedWi = ControlUtils.getPairedWIConsiderCompleted(transferWi3, true);
            LOGGER.debug("Twin WI from TP and has stack to TP previous WI CARRY_COMPLETE: stack to TP WI should be paired");
            LOGGER.debug("paired for " + transferWi3.describeWi() + " : " + pairedWi.describeWi());
            assertEquals(WiMoveKindEnum.VeslLoad, pairedWi.getWiMoveKind());
            assertEquals("Y-YRD1111-WD0411.1", pairedWi.getWiToPosition().getPosName());

            // Passing false instead returns the twin vessel load at 01.03.82 rather than the
            // carry-complete transfer, so the flag decides which partner is seen.
            pairedWi = ControlUtils.getPairedWIConsiderCompleted(transferWi3, false);
            assertEquals(WiMoveKindEnum.VeslLoad, pairedWi.getWiMoveKind());
            assertEquals("V-OBVS2-01.03.82", pairedWi.getWiToPosition().getPosName());
            LOGGER.debug("Twin WI from TP and has stack to TP previous WI CARRY_COMPLETE: Twin LOAD TP-Vesselshould be paired");
            LOGGER.debug("paired for " + transferWi3.describeWi() + " : " + pairedWi.describeWi());
            assertEquals(WiMoveKindEnum.VeslLoad, pairedWi.getWiMoveKind());
            assertEquals("V-OBVS2-01.03.82", pairedWi.getWiToPosition().getPosName());

            // Both transfers are completed and flushed so the units are on the TPs before the
            // moves back to the ASC stack are created.
            transferWi3.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            transferWi4.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            _hibernateApi.flush();
            endHibernate();
            startHibernateAtYard1111();

            transferWi3 = WorkInstruction.hydrate(transferWi3Key);
            transferWi4 = WorkInstruction.hydrate(transferWi4Key);

            // moves from the TP back to an ASC stack
            WorkInstruction transferWi5 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0011.1", "0011.1", equipmentId3, transferWi3.getWiUfv(), "WC", "0E");

            assertNotNull(transferWi5);


            transferWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            transferWi5.updateWiMoveKind(WiMoveKindEnum.YardMove);
            // Move number 1.5 sits between the completed transfers (1.0) and the loads (2.0), so
            // these TP-to-ASC moves fall between them in sequence.
            transferWi5.updateWiMoveNumber(1.5d);


            WorkInstruction transferWi6 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0031.2", "0011.2", equipmentId4, transferWi4.getWiUfv(), "WD", "0E");

            assertNotNull(transferWi6);


            transferWi6.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            transferWi6.updateWiMoveKind(WiMoveKindEnum.YardMove);
            transferWi6.updateWiMoveNumber(1.5d);


            // Each TP-to-ASC move must pair with the other one: transferWi5 with 0E0011.2 and
            // transferWi6 with 0E0011.1.
            pairedWi = ControlUtils.getPairedWIConsiderCompleted(transferWi5,false);

            LOGGER.debug("Twin WI from TP stack and next WI to ASC stack: next ASC WI should be paired");
            LOGGER.debug("paired for " + transferWi5.describeWi() + " : " + pairedWi.describeWi());
            assertEquals(WiMoveKindEnum.YardMove, pairedWi.getWiMoveKind());
            assertEquals("Y-YRD1111-0E0011.2", pairedWi.getWiToPosition().getPosName());

            pairedWi = ControlUtils.getPairedWIConsiderCompleted(transferWi6,false);

            LOGGER.debug("Twin WI from TP stack and next WI to ASC stack: next ASC WI should be paired");
            LOGGER.debug("paired for " + transferWi6.describeWi() + " : " + pairedWi.describeWi());
            assertEquals(WiMoveKindEnum.YardMove, pairedWi.getWiMoveKind());
            assertEquals("Y-YRD1111-0E0011.1", pairedWi.getWiToPosition().getPosName());

            endHibernate();
        } finally {
            // The finally block opens a new session so the four test units are purged whether or
            // not the assertions pass.
            startHibernateAtYard1111();
            // purge the test units
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
            endHibernate();
        }
    }

    public void testTpDistToBlock() throws BizViolation {
        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0A02";

        startHibernateAtYard1111();

        WorkInstruction loadWi1 =
                DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", true);

        WorkInstruction loadWi2 =
                DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0012.1", equipmentId2, null, "0A", true);

        assertNotNull(loadWi1);
        assertNotNull(loadWi2);

        // Both loads get the same door direction before twinning.
        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
        endHibernate();
        startHibernateAtYard1111();

        Serializable wi1Key = loadWi1.getPrimaryKey();
        Serializable wi2Key = loadWi2.getPrimaryKey();
        endHibernate();
        startHibernateAtYard1111();
        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        endHibernate();
        startHibernateAtYard1111();
        List<WorkInstruction> wiList = new ArrayList<>();
        loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
        wiList.add(loadWi1);
        loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);
        wiList.add(loadWi2);

        // closeness of the two TPs to the stowage block must be reciprocal
        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null,
                new ArrayList<QueueJob>(),
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                null,
                null,
                QueueJob.JobUrgency.UNDEFINED);
        endHibernate();

        // tzWiList must hold at least two entries, one TP per load; get(1) below throws if fewer
        // come back.
        AbstractBin stowageBlock = tzWiList.get(0).getWiToPosition().getPosBin().getAbnParentBin();

        // The comparison must be antisymmetric: if both orders returned false for two equidistant
        // TPs, the left side would be false and the right side true, and the assert would fail.
        assertEquals("isTpACloserToStowageBlockThanTpB() - expected reciprical results for which TP is closer to Block",
                TransferZoneDeckerUtils.isTpACloserToStowageBlockThanTpB(tzWiList.get(0).getWiToPosition().getPosBin(), tzWiList.get(1).getWiToPosition().getPosBin(), stowageBlock),
                !TransferZoneDeckerUtils.isTpACloserToStowageBlockThanTpB(tzWiList.get(1).getWiToPosition().getPosBin(), tzWiList.get(0).getWiToPosition().getPosBin(), stowageBlock));

    }
}
