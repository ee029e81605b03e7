package com.talbero.control.business.dispatch;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import java.util.Arrays;
import org.apache.log4j.Logger;

/**
 * Tests for the transfer-zone dispatch and claim validators. Each test builds its data first, then
 * works inside a Hibernate session opened at yard 1111, which is always closed in the finally
 * block.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

    private static final Logger LOGGER = Logger.getLogger(DispatchValidatorSaTestSuite.class);

    public void testWrongTransferCheIsDispatchedToTransferLane() throws BizViolation {
        DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
        LOGGER.debug("test data created");
        assertNotNull(testData);
        try {
            startHibernateAtYard1111();
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

            WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
            WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
            WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
            WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());

            WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

            LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition straddleTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition straddleTzPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);

            Che agv1 = Che.hydrate(testData.getAgv1Gkey());
            Che agv2 = Che.hydrate(testData.getAgv2Gkey());

            // Load plans pass true and discharge plans pass false. Each load shares its straddle
            // position with one discharge, and transferLoad1 is the only plan given to the
            // validators.
            WorkInstruction transferLoad1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, straddleTzPos1, true);
            TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, straddleTzPos2, true);
            TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
            TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos2, false);


            // With no carrier dispatched yet, ASC01 may take the first load transfer.
            BizViolation violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferLoad1.getWiGkey());
            assertNoViolation(violation);

            // Carriers holding only the loads still leave the transfer free to claim.
            WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(loadWi1, loadWi2), agv1);
            violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferLoad1.getWiGkey());
            assertNoViolation(violation);

            // Each dispatch is cancelled before the next one, so only one work assignment is
            // active on agv1 at a time.
            cancelWorkAssignment(itvWa, agv1, Arrays.asList(loadWi1, loadWi2));
            itvWa = dispatchCarryWis(Arrays.asList(dischWi1, dischWi2), agv1);

            // Only the transfer-claim result is asserted here: the discharge plans target the same
            // straddle positions as the load plans, and with the discharges carried by agv1 the
            // claim of ASC01 must fail.
            violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferLoad1.getWiGkey());
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferLoad1.getWiGkey());
            assertViolation(violation);

            cancelWorkAssignment(itvWa, agv1, Arrays.asList(dischWi1, dischWi2));

            //straddle position 2 is made unavailable for rack drops
            StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(straddleTzPos2.getPosBin());
            StackStatusUtils.updateRackStatus(stackStatus, false);
            HibernateApi.getInstance().flush();

            // Mixed state: agv1 carries the discharge aimed at the blocked position and agv2
            // carries the load; the claim must fail.
            WorkAssignment itvDischWa = dispatchCarryWis(Arrays.asList(dischWi2), agv1);
            LOGGER.debug("dispatched " + dischWi2.describeWiInclDispatchStateInfo() + " to agv1 resulting in " + itvDischWa);

            WorkAssignment itvLoadWa = dispatchCarryWis(Arrays.asList(loadWi1), agv2);
            LOGGER.debug("dispatched " + loadWi1.describeWiInclDispatchStateInfo() + " to agv2 resulting in " + itvLoadWa);

            LOGGER.debug("About to try & dispatch " + transferLoad1.describeWiInclDispatchStateInfo() + " to ASC01 - should fail");
            violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferLoad1.getWiGkey());
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferLoad1.getWiGkey());
            assertViolation(violation);


            // Cancel both so no work assignments are left behind.
            cancelWorkAssignment(itvDischWa, agv1, Arrays.asList(dischWi2));
            cancelWorkAssignment(itvLoadWa, agv2, Arrays.asList(loadWi1));


        } finally {
            endHibernate();
        }
    }

    public void testTransferPositionIsOccupiedWithContainer() throws BizViolation {
        DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
        LOGGER.debug("test data created");
        assertNotNull(testData);
        try {
            startHibernateAtYard1111();
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

            UnitYardVisit load1 = UnitYardVisit.hydrate(testData.getUyv1Gkey());
            LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "AD0251.1", null, load1.getUyvUfv().getBasicLength(), true);
            UnitYardVisit disch1 = UnitYardVisit.hydrate(testData.getUyv3Gkey());
            WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());
            WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
            // The completed prior discharge is in place before any transfer plan is made.
            createPriorCompletedWorkInstruction(dischWi1);

            WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

            LocPosition wheelTzPos1 = LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition wheelTzPos2 = LocPosition.createYardPosition(getYrd1111(), "WD0012.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition straddleTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition straddleTzPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition straddleTzPos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001005.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition clTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition clTzPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);
            LocPosition clTzPos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0013.1", null, EquipBasicLengthEnum.BASIC20, true);

            WorkInstruction transferWi2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, wheelTzPos1, true);
            HibernateApi.getInstance().flush();

            //Transfer into occupied wheeled position should fail
            BizViolation violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            // Every unit move is flushed before the validator runs; without the flush the occupied
            // position would not be seen.
            disch1.getUyvUfv().moveOrCorrectPosition(wheelTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertViolation(violation);

            // The position object is changed in place to tier 2, so the plan is restored to the
            // tier-1 position afterwards.
            LocPosition secondTierPos = transferWi2.getWiPosition();
            secondTierPos.setPosTier(2l);
            transferWi2.updateWiPosition(secondTierPos);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            transferWi2.updateWiPosition(wheelTzPos1);

            // From here on, unit moves and validator runs use the TESTING data source.
            ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            // The load unit sitting in the target position is not reported, unlike the discharge
            // unit.
            load1.getUyvUfv().moveOrCorrectPosition(wheelTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            // For a wheeled position, a unit in the neighbouring position 2 does not block the
            // claim.
            disch1.getUyvUfv().moveOrCorrectPosition(wheelTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            load1.getUyvUfv().moveOrCorrectPosition(wheelTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            //straddle TZ pos
            transferWi2.updateWiPosition(straddleTzPos1);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(straddleTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertViolation(violation);

            secondTierPos = transferWi2.getWiPosition();
            secondTierPos.setPosTier(2l);
            transferWi2.updateWiPosition(secondTierPos);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            transferWi2.updateWiPosition(straddleTzPos1);

            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            load1.getUyvUfv().moveOrCorrectPosition(straddleTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            disch1.getUyvUfv().moveOrCorrectPosition(straddleTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            load1.getUyvUfv().moveOrCorrectPosition(straddleTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            //also check with the AGV
            disch1.getUyvUfv().moveOrCorrectPosition(straddleTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, loadWi2.getWiGkey());
            assertViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);

            //A single occupied position is not necessarily an issue
            disch1.getUyvUfv().moveOrCorrectPosition(straddleTzPos3, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            load1.getUyvUfv().moveOrCorrectPosition(straddleTzPos3, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            // The plan moves to position 3, and position 1 is now the one checked.
            transferWi2.updateWiPosition(straddleTzPos3);

            //with the plan at position 3, an occupied position 1 should fail while it is a rack

            disch1.getUyvUfv().moveOrCorrectPosition(straddleTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, loadWi2.getWiGkey());
            assertViolation(violation);

            // The block bin is the level-2 ancestor of the straddle position. Clearing its rack
            // status removes the violation, and it is set back to true for the checks that follow.
            AbstractBin blockBin = straddleTzPos1.getPosBin().findAncestorBinAtLevel(2L);
            ControlTestUtils.updateTzBlockRackStatus(StackBlock.downcast(blockBin), false);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, loadWi2.getWiGkey());
            assertNoViolation(violation);

            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            ControlTestUtils.updateTzBlockRackStatus(StackBlock.downcast(blockBin), true);
            HibernateApi.getInstance().flush();
            // The load unit stays in position 1 while the plans are untwinned.
            load1.getUyvUfv().moveOrCorrectPosition(straddleTzPos1, null);

            //A single load onto a TR or R will be detected
            loadWi2.updateWiTwinWith(TwinWithEnum.NONE);
            HibernateApi.getInstance().flush();
            assertNull(loadWi2.getTwinCompanion(true));
            violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, loadWi2.getWiGkey());
            assertViolation(violation);

            StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(straddleTzPos3.getPosBin());
            StackStatusUtils.updateRackStatus(stackStatus, false);
            violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, loadWi2.getWiGkey());
            assertNoViolation(violation);
            StackStatusUtils.updateRackStatus(stackStatus, true);

            //twin up the load plans again
            ControlTestUtils.twinUpPlans(WorkInstruction.hydrate(testData.getLoadWi1Gkey()), loadWi2);

            //Transfer to CL - again let's detect an occupied position
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);
            HibernateApi.getInstance().flush();
            transferWi2.updateWiPosition(clTzPos1);
            HibernateApi.getInstance().flush();
            // CL positions act like straddle positions: the target and position 2 block the claim,
            // a tier-2 plan passes, and position 3 does not block.
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(clTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertViolation(violation);
            secondTierPos = transferWi2.getWiPosition();
            secondTierPos.setPosTier(2l);
            transferWi2.updateWiPosition(secondTierPos);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);

            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            transferWi2.updateWiPosition(clTzPos1);
            load1.getUyvUfv().moveOrCorrectPosition(clTzPos1, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            disch1.getUyvUfv().moveOrCorrectPosition(clTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            load1.getUyvUfv().moveOrCorrectPosition(clTzPos2, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);

            disch1.getUyvUfv().moveOrCorrectPosition(clTzPos3, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            disch1.getUyvUfv().moveOrCorrectPosition(disch1.getUyvUfv().getUfvArrivePosition(), null);
            load1.getUyvUfv().moveOrCorrectPosition(clTzPos3, null);
            HibernateApi.getInstance().flush();
            violation = runTransferClaimValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
            assertNoViolation(violation);
            load1.getUyvUfv().moveOrCorrectPosition(yardPosition, null);


        } finally {
            endHibernate();
        }
    }


    /**
     * Gives the unit of inWi an earlier, completed vessel discharge on the same work queue. The
     * move number is half of inWi's (integer division), so for move numbers of 1 or more it is
     * lower, e.g. 10 -> 5 and 7 -> 3.
     */
    private static WorkInstruction createPriorCompletedWorkInstruction(WorkInstruction inWi) {
        WorkInstruction priorDischWi1 = InventoryTestUtils.createWorkInstruction(inWi.getWiUyv(), inWi.getWiWorkQueue(), WiMoveKindEnum.VeslDisch, WiMoveStageEnum.COMPLETE);
        priorDischWi1.updateWiMoveNumber(inWi.getWiMoveNumber() / 2);
        HibernateApi.getInstance().flush();
        return priorDischWi1;
    }

}
