package com.talbero.control.business.dispatch;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import org.jetbrains.annotations.NotNull;

public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {


    /**
     * Dispatch an intra-yard transfer-move for SC. The pickup location is a RTG-TP location that is blocked. Dispatch
     * should fail due transfer validation.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          the {@link com.talbero.framework.util.BizViolation} to throw.
     */
    public void testDispatchTpBlockedAscIbMove() throws BizViolation {
        BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
        final String filePath
                = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testDispatchTpBlockedAscIbMove.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = dataTestCase.writeModelToDatabase(excelModel);
        Long wiGkey = getWiGkeyForCntr("09XY000002", dataTestCase, blockGkey);
        assertNotNull("The work instruction gkey should not be null", wiGkey);

        startHibernateAtYard1111();
        Long cheGkey;
        // Only the gkey leaves the session. The finally block closes the session even if the
        // lookup fails.
        try {

            Che che = Che.findCheByShortName("C09XY2", ContextHelper.getThreadYard());
            cheGkey = che.getCheGkey();
        } finally {
            endHibernate();
        }

        MessageCollector messageCollector = manualDispatch(cheGkey, wiGkey);
        assertTrue(messageCollector.containsMessage(ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_BLOCKED_POS));
    }

    /**
     * Dispatch an intra-yard transfer-move for an automated RTG. The pickup location is blocked. Dispatch
     * should fail due transfer validation.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          the {@link com.talbero.framework.util.BizViolation} to throw.
     */
    public void testDispatchTpBlockedRtgIbMove() throws BizViolation {
        initiateTestDispatchTpBlockedIbMove(CheKindEnum.RTG);
    }

    /**
     * Dispatch an intra-yard transfer-move for an automated RMG. The pickup location is blocked. Dispatch
     * should fail due transfer validation.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          the {@link com.talbero.framework.util.BizViolation} to throw.
     */
    public void testDispatchTpBlockedRmgIbMove() throws BizViolation {
        initiateTestDispatchTpBlockedIbMove(CheKindEnum.RMG);
    }

    /**
     * Shared body of the RTG and RMG tests. It converts the test CHE into an automated CHE of the
     * given kind, dispatches the blocked-pickup move and expects the blocked-position message.
     */
    private void initiateTestDispatchTpBlockedIbMove(@NotNull CheKindEnum inCheKindEnum) throws BizViolation {
        BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
        final String filePath
                = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testDispatchTpBlockedAscIbMove.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = dataTestCase.writeModelToDatabase(excelModel);
        Long wiGkey = getWiGkeyForCntr("09XY000002", dataTestCase, blockGkey);
        assertNotNull("The work instruction gkey should not be null", wiGkey);

        //Turn the CHE into an automated CHE of the requested kind
        startHibernateAtYard1111();
        Long cheGkey;
        try {
            Che che = Che.findCheByShortName("C09XY2", ContextHelper.getThreadYard());
            // The same spreadsheet, container and CHE as the ASC test are used, and only the CHE
            // kind and automated flag change. The blocked pickup must therefore give the same
            // validation message for RTG and RMG.
            che.updateCheKindEnum(inCheKindEnum);
            che.setCheIsAutomated(true);
            cheGkey = che.getCheGkey();
        } finally {
            endHibernate();
        }

        MessageCollector messageCollector = manualDispatch(cheGkey, wiGkey);
        assertTrue(messageCollector.containsMessage(ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_BLOCKED_POS));
    }

    /**
     * Looks up, in its own session, the work instruction gkey of the move for a container in the
     * given block.
     */
    private Long getWiGkeyForCntr(String inCntrId, BaseAscDataTestCase inDataTestCase, Serializable inBlockGkey) {
        startHibernateAtYard1111();
        try {
            AscMove moveEntity = inDataTestCase.findMoveForContainer(inCntrId, inBlockGkey);
            // Fails fast if the spreadsheet has no move for this container in the written block.
            // The returned gkey may still be null, so callers assert on it.
            assertNotNull("A move should have been found in the database for " + inCntrId, moveEntity);
            Long wiGkey = moveEntity.getAscmoveWorkInstructionGkey();
            return wiGkey;
        } finally {
            endHibernate();
        }
    }

    /**
     * Test dispatch of unladen intra yard move to AGV. No NullPointerException should be thrown.
     * @throws BizViolation if the move can not be completed.
     */
    public void testNPEOnUnladenAgvDispatch() throws BizViolation {
        final String testUnit = "TEST1100010";
        // Configure the test case
        startHibernateAtYard1111();
        //Purge the previous test data
        ControlTestUtils.purgeUnit(testUnit);
        //Setup the default block and layout required for ASC
        AbstractBin apronBlock = YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);
        // The apron block needs its bin ancestors generated before the yard layout and ASC block
        // set up below rely on it.
        apronBlock.generateBinAncestors();
        //Yard layout
        ControlTestUtils.layoutYard();
        //Initialize ASC block and CHE
        ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "ASC1");
        //Initialize AGVs
        Che agv1 = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
        endHibernate();

        // Wraps the AGV after its setup session has ended. Only its gkey is used for the dispatch.
        MockChe che1 = new MockChe(agv1);
        startHibernateAtYard1111();
        //Create the Container in the yard
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testUnit, "2200", null);
        //Put the unit in the ASC block
        AscTestUtils.correctContainerPositionInAscBlock("010381.1", uyv.getUyvUfv());
        endHibernate();
        startHibernateAtYard1111();
        //Create work Instruction for the move
        LocPosition fromPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010381.1", null, EquipBasicLengthEnum.BASIC20, true);
        LocPosition toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010324.1", null, EquipBasicLengthEnum.BASIC20, true);
        //Note: these are mock WIs, only the positions are provided.
        final MockWorkInstruction wi1 = new MockWorkInstruction();
        wi1.setWiFromPosition(fromPos);
        wi1.setWiToPosition(toPos);
        endHibernate();
        startHibernateAtYard1111();
        //Create the assignment for AGV
        List<CheUnitAssignment> cheUnitAssignments1 = Arrays.asList(new CheUnitAssignment(uyv.getUyvGkey(), toPos));

        // Either outcome passes. The dispatch may build a WorkAssignment, or it may be refused
        // with the intra-move transfer-zone violation. Any other BizViolation key fails the equals
        // check, and an unchecked exception such as a NullPointerException fails the test
        // outright.
        try {
            //Dispatch the unladen work instruction of ASC to AGV
            final WorkAssignment wa1 = ControlTestUtils.getControlDispatcher().dispatch(new CheAssignment(che1.getCheGkey(), cheUnitAssignments1));
            assertNotNull("WorkAssignment creation expected to fail, but was successfully created", wa1);
        } catch (BizViolation inBizViolation) { //If the move can't be generated, the violation must be the intra-move one.
            assertEquals(ControlPropertyKeys.TZWI_NA_FOR_INTRA_MOVES, inBizViolation.getMessageKey());
        }
        endHibernate();
    }



    /**
     * Transfer claim validation for a UTR carrying twin companion loads to the same wheeled transfer position
     * should report no violation.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          the {@link com.talbero.framework.util.BizViolation} to throw.
     */
    public void testTransferClaimValidationForUtrTwinCarryCompanin() throws BizViolation {
        DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
        assertNotNull(testData);

        startHibernateAtYard1111();
        // disable default decoupled ops so twin companions on carry are SC job elements
        ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
        endHibernate();

        try {
            //create UTR carries
            startHibernateAtYard1111();
            // Set before any instruction is loaded or changed, so all updates in this session
            // carry the automation data source.
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
            WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
            WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());
            // Neither load is marked as twinned. Each one therefore goes through its own dispatch
            // below, and the companion relation comes only from sharing the work assignment.
            loadWi1.updateWiTwinWith(TwinWithEnum.NONE);
            loadWi2.updateWiTwinWith(TwinWithEnum.NONE);
            HibernateApi.getInstance().flush();
            // make two TZ instructions to the same wheeled transfer position
            final WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
            final LocPosition wheelTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);

            HibernateApi.getInstance().flush();
            // Both loads get a transfer plan to the same wheeled position. Only the second plan is
            // kept, because the claim validation runs against it.
            TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, wheelTzPos1, true);
            WorkInstruction transferLoad2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, wheelTzPos1, true);
            HibernateApi.getInstance().flush();

            Che utr1 = Che.hydrate(testData.getAgv1Gkey());
            //Pick the first loading container
            WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(loadWi1), utr1);
            assertNotNull(itvWa);
            HibernateApi.getInstance().flush();
            //Pick other container
            WorkAssignment itvWa2 = dispatchCarryWis(Arrays.asList(loadWi2), utr1);
            assertNotNull(itvWa2);
            HibernateApi.getInstance().flush();
            // Put the UTR mid-job: an ITV at the first load's pickup, collecting. The first load
            // is already carrying, and the second load is attached to the first work assignment.
            // That makes the two loads companions on one carry.
            utr1.updateCheKindEnum(CheKindEnum.ITV);
            utr1.setCheLastKnownLocPos(loadWi1.getWiFromPosition());
            utr1.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
            HibernateApi.getInstance().save(utr1);
            loadWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            loadWi1.getWiUfv().updateLastKnownPositionForCargo(loadWi1.getWiFromPosition());
            loadWi1.updateWiEcStateItvDispatch(true);
            HibernateApi.getInstance().save(loadWi1);
            loadWi2.updateWiItvWorkAssignment(itvWa);
            HibernateApi.getInstance().save(loadWi2);
            HibernateApi.getInstance().flush();
            //Check the validations for twin containers, the twin companion container is similar to the currently dispatching container

            BizViolation violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferLoad2.getWiGkey());
            // Both transfer plans target WD0011.1, so the context is expected to report exactly
            // two positionables there.
            List<IPositionable> positionables = _compositeValidatorContext.findPositionableForPosition(wheelTzPos1);
            assertEquals("Only Reservation Stack should be stack of interest", positionables.size(), 2);
            assertNoViolation(violation);
        } finally {
            endHibernate();
        }

    }


    /**
     * Transfer claim validation for an inbound UTR carry with a twin companion at the same wheeled transfer position
     * should report no violation, also once a completed previous instruction exists.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          the {@link com.talbero.framework.util.BizViolation} to throw.
     */
    public void testTransferClaimValidationForInboundUtrTwinCarryCompanion() throws BizViolation {
        DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
        assertNotNull(testData);

        startHibernateAtYard1111();
        // disable default decoupled ops so twin companions on carry are SC job elements
        ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
        endHibernate();

        try {
            //create UTR carries
            startHibernateAtYard1111();
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
            WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
            WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());
            ControlTestUtils.findOrCreateTransferQueue();
            final LocPosition wheelTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);

            HibernateApi.getInstance().flush();
            UnitFacilityVisit ufv1 = dischWi1.getWiUfv();
            UnitFacilityVisit ufv2 = dischWi2.getWiUfv();
            // Both discharge units are placed on the same wheeled transfer position, so they
            // occupy it together when the claim is checked.
            ufv1.updateLastKnownPositionForCargo(wheelTzPos1);
            ufv2.updateLastKnownPositionForCargo(wheelTzPos1);

            Che utr1 = Che.hydrate(testData.getAgv1Gkey());
            //Start the carry of one of the companions
            WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(dischWi2), utr1);
            assertNotNull(itvWa);
            HibernateApi.getInstance().flush();
            // The UTR is dropping, one companion is carrying and the other is still planned on the
            // same work assignment. The validation then checks the carrying instruction.
            utr1.updateCheKindEnum(CheKindEnum.ITV);
            utr1.setCheLastKnownLocPos(dischWi1.getWiFromPosition());
            utr1.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTODROPCNTR);
            HibernateApi.getInstance().save(utr1);
            dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            HibernateApi.getInstance().save(dischWi1);
            dischWi2.updateWiMoveStage(WiMoveStageEnum.PLANNED);
            dischWi2.updateWiItvWorkAssignment(itvWa);
            HibernateApi.getInstance().save(dischWi2);
            HibernateApi.getInstance().flush();
            //Check the validations for twin containers, the twin companion container is similar to the currently dispatching container

            BizViolation violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, dischWi1.getWiGkey());
            assertNoViolation(violation);
            //Initiate a case to test the pre-delivered check
            WorkInstruction prevWi = WorkInstruction.createWorkInstructionToPosition(dischWi1, WorkInstruction.WiChainInsertionPoint.PREV, dischWi1.getWiWorkQueue(), dischWi1.getWiUfv().getUfvLastKnownPosition());
            prevWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

            violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, dischWi1.getWiGkey());
            assertNoViolation(violation);
        } finally {
            endHibernate();
        }

    }
}
