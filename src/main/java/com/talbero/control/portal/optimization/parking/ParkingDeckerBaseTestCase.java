/*
 * Test base class that builds a small AGV yard and runs the parking decker solver against it.
 * setUp switches the yard model, loads the shipped problem solutions, builds four transfer-zone
 * blocks, their stowage blocks and associations plus two AGVs, and stores the keys in fields and
 * in a ParkingDeckerSolveContext. Tests then add work instructions, work assignments or drive
 * instructions with the create helpers, and call a runSolver method that runs the
 * AGV_PARKING_DECKER problem and checks the chosen parking spot. Most helpers open and close their
 * own Hibernate session. The getters, createDriveInstruction and the setStackStatus methods need a
 * session the caller already has open.
 */
package com.talbero.control.portal.optimization.parking;

import com.google.common.base.Throwables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.parking.ParkingDeckerTestConfigurationProvider;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ParkingDeckerBaseTestCase extends BaseControlTestCase {

    /**
     * Returned by getYardModelCode, which setUp passes to changeModelForYard1111.
     */
    private static final String YARD_MODEL_CODE = "45660";

    protected static final String TEST_AGV_ID = "AGV01";
    /**
     * Static, so it outlives one test instance. getTestAgv reads it, so createTestData must have
     * run first in this JVM.
     */
    protected static Serializable _testAgvGkey;
    protected static final String OTHER_AGV_ID = "AGV02";
    /**
     * Same as _testAgvGkey, but for the second AGV. getOtherAgv and tearDown use it.
     */
    protected static Serializable _otherAgvGkey;

    // Transfer Zone names
    protected static final String AGV_TZ_NAME = "A";
    protected static final String TZ1_NAME = "B";
    protected static final String TZ2_NAME = "C";
    protected static final String TZ3_NAME = "D";
    protected static final String AGV_TZ_STOW_BLOCK_NAME = "AST";
    private static final String TZ1_STOW_BLOCK_NAME = "BST";
    private static final String TZ2_STOW_BLOCK_NAME = "CST";
    private static final String TZ3_STOW_BLOCK_NAME = "DST";
    /**
     * Primary keys of the four transfer-zone blocks that createTestData sets. Only the keys for B,
     * C and D go into the solve context's zone list.
     */
    protected Serializable _agvTzBlockGkey;
    protected Serializable _tz1BlockGkey;
    protected Serializable _tz2BlockGkey;
    protected Serializable _tz3BlockGkey;

    /**
     * Raises this class's logger to DEBUG each time an instance is built.
     */
    public ParkingDeckerBaseTestCase(final String inS) {
        super(inS);
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Writes one projection per step, in list order. Each step starts 10 minutes after the
     * previous step's start and lasts 5 minutes. Starting from now T, four steps give T+10..T+15,
     * T+20..T+25, T+30..T+35 and T+40..T+45.
     */
    private static void createDefaultJobStepProjections(@NotNull WorkAssignment inWa, @NotNull List<CheJobStepStateEnum> inJobSteps) {
        Date startTime = Calendar.getInstance().getTime();
        for (CheJobStepStateEnum jobStep : inJobSteps) {
            startTime = incrementByMinute(startTime, 10);
            Date endTime = incrementByMinute(startTime, 5);
            JobStepProjection.createOrUpdateJobStepProjection(inWa, jobStep, JobExecutionOrderEnum.SINGLE, startTime, endTime);
        }
    }

    /**
     * Opens no session of its own, so the caller must already be in one. It builds a 20-foot yard
     * position from the slot string and finds or creates a REPOSITION drive instruction to it. It
     * then attaches a new pending-dispatch reposition work assignment.
     */
    protected void createDriveInstruction(@NotNull final Serializable inCheKey, @NotNull final String inDestinationStr) {
        Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheKey);
        LocPosition destination = null;
        try {
            destination = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inDestinationStr, null, EquipBasicLengthEnum.BASIC20, true);
        } catch (BizViolation bv) {
            // If the slot string does not resolve, the test fails here instead of carrying on.
            fail("Could not create yard position for " + inDestinationStr + bv);
        }
        // The work assignment is created after the drive instruction and linked afterwards, so the
        // instruction exists before it is given the assignment.
        DriveInstruction di = DriveInstruction.findOrCreateDriveInstructionToPosition(che, destination, DriveInstructionTypeEnum.REPOSITION);
        WorkAssignment workAssignment = this.getWorkAssignmentManager().createPendingDispatchWorkAssignment(che, WaMovePurposeEnum.ITV_REPOSITION);

        di.setDiWorkAssignment(workAssignment);
    }

    /**
     * Runs in its own session and returns the WI key, not the entity, because the session closes
     * in the finally block. A BizViolation is rethrown unchecked, so the test errors out, and the
     * session still ends.
     */
    protected Long createWiFromSlotToSlotForUnit(@NotNull final String inFromSlotStr, @NotNull final String inToSlotStr, @NotNull final String inUnitId) {
        startHibernateAtYard1111();
        try {
            CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
            assertNotNull(vesselVisit);
            Serializable vesselVisitKey = vesselVisit.getPrimaryKey();
            // Builds an inter-block decking move on the complex's generic vessel visit for the
            // given unit. The two empty strings and the null are passed as they stand.
            WorkInstruction wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(vesselVisitKey, inFromSlotStr, inToSlotStr, inUnitId, null, "", "");
            assertNotNull(wi);

            // Set the estimated move time of the WI instruction
            Date moveTime = new Date(TimeUtils.getCurrentTimeMillis() + 300_000L); // add 5 minutes
            // 300,000 ms is 5 minutes, so the WI is due five minutes after the current time from
            // TimeUtils.
            wi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, moveTime);
            return wi.getWiGkey();
        } catch (BizViolation bv) {
            throw Throwables.propagate(bv);
        } finally {
            endHibernate();
        }
    }

    /**
     * Uses two sessions. The first creates the WI for the fixed unit TEST0000002, marks it
     * imminent and links it to a work assignment for the given CHE. The second writes the job step
     * projections for that assignment. A BizViolation is only logged, and the later
     * assertNotNull(wa) is what fails the test in that case.
     */
    protected WorkAssignment createWiAndWaBetweenSlots(@NotNull final Serializable inCheToUseGkey, @NotNull final String inFromSlotStr, @NotNull final String inToSlotStr) {
        WorkInstruction wi = null;
        WorkAssignment wa = null;
        try {
            startHibernateAtYard1111();
            CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
            assertNotNull(vesselVisit);
            Serializable vesselVisitKey = vesselVisit.getPrimaryKey();
            wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(vesselVisitKey, inFromSlotStr, inToSlotStr, "TEST0000002", null, "", "");
            assertNotNull(wi);

            wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);

            Che agv = (Che) HibernateApi.getInstance().get(Che.class, inCheToUseGkey);
            // link the WI to a WA
            wa = ControlTestUtils.findOrCreateWorkAssignment(agv, wi);
            assertNotNull(wa);
            wa.setWorkassignmentJobType(CheInstructionTypeEnum.AGV_ROW_DELIVER);
            wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);

            // Pushes the new assignment and its job type and purpose to the database before the WI
            // is pointed at it in the next step.
            HibernateApi.getInstance().flush();

            wi.updateWiItvWorkAssignment(wa);
            endHibernate();
        } catch (BizViolation bv) {
            LOGGER.error("could not setup data", bv);
        }
        assertNotNull(wa);
        startHibernateAtYard1111();
        // Four projections in delivery order: to the ship, at the ship, to the row, at the row.
        // With the spacing in createDefaultJobStepProjections, the last step ends about 45 minutes
        // from now.
        createDefaultJobStepProjections(wa, Arrays.asList(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, CheJobStepStateEnum.TOROWTODROPCNTR, CheJobStepStateEnum.ATROWTODROPCNTR));
        endHibernate();
        return wa;
    }

    /**
     * Uses Calendar arithmetic on a copy, so the Date passed in is left unchanged.
     */
    private static Date incrementByMinute(@NotNull final Date inTime, final int inMinutes) {
        Calendar now = Calendar.getInstance();
        now.setTime(inTime);
        now.add(Calendar.MINUTE, inMinutes);
        return now.getTime();
    }

    /**
     * Uses the context built in setUp. It asserts the chosen spot equals the expected name and
     * that decking did not fail.
     */
    protected void runSolverAndAnalyzeResult(final String inExpectedResult) {
        runSolverAndAnalyzeResult(inExpectedResult, _solveContext);
    }

    protected void runSolverAndAnalyzeResult(final String inExpectedResult, ParkingDeckerSolveContext inSolveContext) {
        ParkingSpotCompletionEvent solveCompletionEvent = runSolverWithDefaultConfigProvider(inSolveContext);

        String chosenParkingSpot = solveCompletionEvent.getChosenParkingSpot();
        assertEquals(inExpectedResult, chosenParkingSpot);
        assertFalse(solveCompletionEvent.isFailedToDeck());
    }

    protected void runSolverWithTpPrepositioningOnAndAnalyzeResult(final String inExpectedResult) {
        runSolverWithTpPrepositioningOnAndAnalyzeResult(inExpectedResult, _solveContext);
    }

    /**
     * Same checks as runSolverAndAnalyzeResult, but transfer-point prepositioning is switched on
     * in the test configuration provider before the solve.
     */
    protected void runSolverWithTpPrepositioningOnAndAnalyzeResult(final String inExpectedResult, ParkingDeckerSolveContext inSolveContext) {
        // turn Transfer Point Prepositioning on
        ParkingSpotCompletionEvent solveCompletionEvent = runSolverWithTpPrepositioningOnOff(inSolveContext, TRANSFER_POINT_PREPOSITIONING_ON);

        String chosenParkingSpot = solveCompletionEvent.getChosenParkingSpot();
        assertEquals(inExpectedResult, chosenParkingSpot);
        assertFalse(solveCompletionEvent.isFailedToDeck());
    }

    /**
     * Despite the name, this runs with whatever override the context already carries. The timeout
     * 15 * 60 * 1000 is 900,000 ms, or 15 minutes.
     */
    protected ParkingSpotCompletionEvent runSolverWithDefaultConfigProvider(ParkingDeckerSolveContext inSolveContext) {

        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111(),
                ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(),
                inSolveContext,
                15 * 60 * 1000L);

        // Any status other than SUCCESS fails the test with the solver's messages.
        if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(solveStatusEvent.getSolveStatusCode())) {
            fail("Solve Method failed: " + solveStatusEvent.getMessages());
        }

        assertNotNull("Solve Completion Event should not be null", solveStatusEvent.getCompletionEvent());

        // The cast assumes the parking decker problem always reports a ParkingSpotCompletionEvent,
        // and a ClassCastException would surface otherwise.
        return (ParkingSpotCompletionEvent) solveStatusEvent.getCompletionEvent();
    }

    protected ParkingSpotCompletionEvent runSolverWithTpPrepositioningOnOff(final boolean inTransferPointPrepositioningOn) {
        return runSolverWithTpPrepositioningOnOff(_solveContext, inTransferPointPrepositioningOn);
    }

    /**
     * Sets the flag on the shared test configuration provider and installs that provider as the
     * context's override before solving.
     */
    protected ParkingSpotCompletionEvent runSolverWithTpPrepositioningOnOff(ParkingDeckerSolveContext inSolveContext, final boolean inTransferPointPrepositioningOn) {
        // get the test configuration provider
        ParkingDeckerTestConfigurationProvider configProvider = DriveTimeTestUtils.getParkingDeckerTestConfigurationProvider();
        // turn Transfer Point Prepositioning on/off
        configProvider.setTransferPointPrepositioning(inTransferPointPrepositioningOn);
        inSolveContext.setConfigProviderOverride(configProvider);

        return runSolverWithDefaultConfigProvider(inSolveContext);
    }

    /**
     * Same flow as the transfer-point variant, but for the parallel-buffer prepositioning flag.
     */
    protected ParkingSpotCompletionEvent runSolverWithPbPrepositioningOnOff(ParkingDeckerSolveContext inSolveContext, final boolean inParallelBufferPrepositioningOn) {
        // get the test configuration provider
        ParkingDeckerTestConfigurationProvider configProvider = DriveTimeTestUtils.getParkingDeckerTestConfigurationProvider();
        // turn Parallel Buffer Prepositioning on/off
        configProvider.setParallelBufferPrepositioning(inParallelBufferPrepositioningOn);
        inSolveContext.setConfigProviderOverride(configProvider);

        return runSolverWithDefaultConfigProvider(inSolveContext);
    }

    /**
     * A repositioning result means the AGV's current position was rejected and a spot was still
     * found, so both flags must be false.
     */
    protected void assertEventIsForRepositioning(final ParkingSpotCompletionEvent inEvent) {
        assertFalse(inEvent.isCurrentPositionOK());
        assertFalse(inEvent.isFailedToDeck());
    }

    ////////////////////////////////////////////////
    //   STACK STATUS related methods
    ////////////////////////////////////////////////

    private static final String STACK_STATUS_DIRECT = "      D";
    /**
     * Status strings written verbatim to StackStatus by the setters below. Tests pick a stack's
     * behaviour by choosing which constant is stored.
     */
    private static final String STACK_STATUS_RACK = "      R";
    private static final String STACK_STATUS_BLOCK_DIRECT = "X     D";
    private static final String STACK_STATUS_BLOCK_RACK = "X     R";
    private static final String STACK_STATUS_MEN_WORKING_DIRECT = "   M  D";

    /**
     * Needs an open session. It creates the status row if the stack has none and then overwrites
     * its characters. The other setters follow the same pattern with a different constant.
     */
    protected static void setStackStatusDirect(@NotNull final String inStackName) {
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
        assertNotNull(stackStatus);
        stackStatus.setStackstatusStatusChars(STACK_STATUS_DIRECT);
    }

    protected void setStackStatusRack(@NotNull final String inStackName) {
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
        assertNotNull(stackStatus);
        stackStatus.setStackstatusStatusChars(STACK_STATUS_RACK);
    }

    protected static void setStackStatusBlockedDirect(@NotNull final String inStackName) {
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
        assertNotNull(stackStatus);
        stackStatus.setStackstatusStatusChars(STACK_STATUS_BLOCK_DIRECT);
    }

    protected static void setStackStatusBlockedRack(@NotNull final String inStackName) {
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
        assertNotNull(stackStatus);
        stackStatus.setStackstatusStatusChars(STACK_STATUS_BLOCK_RACK);
    }

    protected static void setStackStatusMenWorkingDirect(@NotNull final String inStackName) {
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
        assertNotNull(stackStatus);
        stackStatus.setStackstatusStatusChars(STACK_STATUS_MEN_WORKING_DIRECT);
    }

    /**
     * Order matters. The yard model is switched and problem solutions are loaded before test data
     * is built, and WIs, WAs and units are purged last so each test starts without moves.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        changeModelForYard1111(getYardModelCode());
        // Control Framework Logging
        Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(Level.DEBUG);
        // Problem Solver logging
        Logger.getLogger("ParkingDeckerSolveStrategy").setLevel(Level.DEBUG);
        Logger.getLogger("ParkingDeckerDataProvider").setLevel(Level.DEBUG);

        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();

        ControlTestUtils.loadSystemProvidedProblemSolutions();

        // The field starts null on every new instance, so test data is rebuilt unless the context
        // was set before setUp.
        if (_solveContext == null) {
            createTestData("ABCD");
        }

        purgeWisWasAndUnits();
    }

    /**
     * Overridable hook so a subclass can run the same setup against another yard model.
     */
    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

    /**
     * Purges moves before clearing the AGV positions, then hands over to the parent teardown. It
     * finally turns the code-extension logging back down from the verbose level set in setUp.
     */
    @Override
    protected void tearDown() throws Exception {
        purgeWisWasAndUnits();
        startHibernateAtYard1111();
        getTestAgv().setCheLastKnownLocPos(null);
        getOtherAgv().setCheLastKnownLocPos(null);
        endHibernate();
        super.tearDown();
        ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
    }

    /**
     * Builds an ASC block with the default block and section field changes. The four 1 arguments
     * are passed as they stand.
     */
    protected StackBlock initTestAscBlock(String inAscBlockName) {
        return ControlTestUtils.initAscBlock(inAscBlockName, YardTestUtils.getDefaultAscBlockFieldChanges(),
                YardTestUtils.getDefaultAscSectionFieldChanges(), 1, 1, 1, 1);
    }

    /**
     * The first session purges all AGVs and deletes every transfer-zone association of the yard
     * model, and it is committed before anything new is created. The second session builds AGVs,
     * blocks, stack statuses and associations. Yard layout runs in a third session so it sees the
     * committed data.
     */
    protected void createTestData(@NotNull final String inTzaGroupName) throws BizViolation {
        startHibernateAtYard1111();
        ControlTestUtils.purgeAllAgvs();
        // Remove all TZAs for the yard
        List<TransferZoneAssociation> tzAssociations = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(ControlTestUtils.getYardBinModel());
        for (TransferZoneAssociation association : tzAssociations) {
            _hibernateApi.delete(association);
        }
        endHibernate();
        startHibernateAtYard1111();

        // Each AGV is re-created idle, with a full lift and no last known position. Its key is
        // kept so later sessions can reload it.
        Che testAgv = initAgv(TEST_AGV_ID);
        _testAgvGkey = testAgv.getCheGkey();

        Che otherAgv = initAgv(OTHER_AGV_ID);
        _otherAgvGkey = otherAgv.getCheGkey();

        AbstractBin agvTzBlock = createTZ(AGV_TZ_NAME);
        assertNotNull(agvTzBlock);
        _agvTzBlockGkey = agvTzBlock.getPrimaryKey();

        AbstractBin tz1Block = createTZ(TZ1_NAME);
        assertNotNull(tz1Block);
        _tz1BlockGkey = tz1Block.getPrimaryKey();

        AbstractBin tz2Block = createTZ(TZ2_NAME);
        assertNotNull(tz2Block);
        _tz2BlockGkey = tz2Block.getPrimaryKey();

        AbstractBin tz3Block = createTZ(TZ3_NAME);
        assertNotNull(tz3Block);
        _tz3BlockGkey = tz3Block.getPrimaryKey();

        // direct slots
        setStackStatusDirect("A001001");
        setStackStatusDirect("B001001");
        setStackStatusDirect("C001001");
        setStackStatusDirect("D001001");

        // rack slots
        setStackStatusRack("A001003");
        setStackStatusRack("B001003");
        setStackStatusRack("C001003");
        setStackStatusRack("D001003");

        // block direct slots
        setStackStatusBlockedDirect("A002001");
        setStackStatusBlockedDirect("B002001");
        setStackStatusBlockedDirect("C002001");
        setStackStatusBlockedDirect("D002001");
        setStackStatusBlockedDirect("A003001");
        setStackStatusBlockedDirect("B003001");
        setStackStatusBlockedDirect("C003001");
        setStackStatusBlockedDirect("D003001");

        // block rack slots
        setStackStatusBlockedRack("A002003");
        setStackStatusBlockedRack("B002003");
        setStackStatusBlockedRack("C002003");
        setStackStatusBlockedRack("D002003");
        setStackStatusBlockedRack("A003003");
        setStackStatusBlockedRack("B003003");
        setStackStatusBlockedRack("C003003");
        setStackStatusBlockedRack("D003003");

        // Create stowage block for the test AGV TZ.
        AbstractBin agvTzStowageBlock = initTestAscBlock(AGV_TZ_STOW_BLOCK_NAME);
        assertNotNull(agvTzStowageBlock);

        AbstractBin tz1StowageBlock = initTestAscBlock(TZ1_STOW_BLOCK_NAME);
        assertNotNull(tz1StowageBlock);

        AbstractBin tz2StowageBlock = initTestAscBlock(TZ2_STOW_BLOCK_NAME);
        assertNotNull(tz2StowageBlock);

        AbstractBin tz3StowageBlock = initTestAscBlock(TZ3_STOW_BLOCK_NAME);
        assertNotNull(tz3StowageBlock);

        // Block A's association uses the fixed group origGroup. B, C and D use the caller's group
        // name, which is "ABCD" when called from setUp.
        TransferZoneAssociation assnA = YardTestUtils.findOrCreateTransferZoneAssociation(agvTzStowageBlock, agvTzBlock, "origGroup", TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
        assertNotNull(assnA);

        TransferZoneAssociation assnB = YardTestUtils.findOrCreateTransferZoneAssociation(tz1StowageBlock, tz1Block, inTzaGroupName, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
        assertNotNull(assnB);

        TransferZoneAssociation assnC = YardTestUtils.findOrCreateTransferZoneAssociation(tz2StowageBlock, tz2Block, inTzaGroupName, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
        assertNotNull(assnC);

        TransferZoneAssociation assnD = YardTestUtils.findOrCreateTransferZoneAssociation(tz3StowageBlock, tz3Block, inTzaGroupName, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
        assertNotNull(assnD);

        // The zone list is filled in the order B, D, C and handed to the solve context unchanged.
        _tzKeyList.add(_tz1BlockGkey);
        _tzKeyList.add(_tz3BlockGkey);
        _tzKeyList.add(_tz2BlockGkey);

        // Binds the test AGV and the zone key list. The default runSolver methods use this
        // context.
        _solveContext = new ParkingDeckerSolveContext(_testAgvGkey, _tzKeyList);

        endHibernate();
        // Do layouts in a separate transaction.
        startHibernateAtYard1111();
        ControlTestUtils.layoutYard();
        endHibernate();
    }

    /**
     * Diagnostic only. For every association it logs the stowage block and its ABM_STACK
     * descendants, then the transfer-zone block and its stacks, each with name and primary key. A
     * null list logs nothing.
     */
    public void outputNamesOfAllStowageAndTransferZoneStacks() {
        startHibernateAtYard1111();

        List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(ControlTestUtils.getYardBinModel());

        if (tzaList != null) {
            for (TransferZoneAssociation tza : tzaList) {
                AbstractBin stowageBlock = tza.getTzaStowageBin();
                List<AbstractBin> stowageStacks = stowageBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                LOGGER.info("***** stowage *****");
                LOGGER.info("stowage block " + stowageBlock.getAbnName() + ", " + stowageBlock.getPrimaryKey());
                for (AbstractBin stowageStack : stowageStacks) {
                    LOGGER.info("stowage stack " + stowageStack.getAbnName() + ", " + stowageStack.getPrimaryKey());
                }

                AbstractBin transferZoneBlock = tza.getTzaTransferZoneBin();
                List<AbstractBin> transferZoneStacks = transferZoneBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                LOGGER.info("***** transfer *****");
                LOGGER.info("transfer zone block " + transferZoneBlock.getAbnName() + ", " + transferZoneBlock.getPrimaryKey());
                for (AbstractBin transferZoneStack : transferZoneStacks) {
                    LOGGER.info("transfer zone stack " + transferZoneStack.getAbnName() + ", " + transferZoneStack.getPrimaryKey());
                }
            }
        }
        endHibernate();
    }

    /**
     * Must run inside a session. Stale stack statuses for the name are purged before the block is
     * found or created.
     */
    protected StackBlock createTZ(final String inTzName) {
        YardTestUtils.purgeStackStatusEntities(inTzName);
        StackBlock tz = YardTestUtils.findOrCreateStackBlock(inTzName, YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        assertNotNull(tz);
        // Flushes so the block is written before the purge below runs for its key.
        HibernateApi.getInstance().flush();
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{tz.getAbnGkey()}));
        // Lays out sections and stacks with the given counts. It then allows vessel load, vessel
        // discharge and yard moves, and finally sets initial stack statuses for the new stacks.
        YardTestUtils.createOrUpdateSectionsAndStacks(tz, 1, 3, 1, 2, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
        YardTestUtils.createOrUpdateMoveKindsAllowed(tz, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});
        YardTestUtils.initializeStackStatusForBlock(tz);
        return tz;
    }

    protected Che initAgv(@NotNull final String inAgvName) {
        Che agv = ControlTestUtils.initAhtChe(inAgvName, CheKindEnum.AGV);
        assertNotNull(agv);
        agv.setCheLastKnownLocPos(null);
        agv.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        agv.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        return agv;
    }

    /**
     * Deletes only statuses that StackStatusUtils classes as charging, then flushes before the
     * session ends.
     */
    protected void deleteAllChargingStackStatuses() {
        startHibernateAtYard1111();
        List<StackStatus> stackStatusList = StackStatus.getAllStackStatusList(ContextHelper.getThreadYard().getPrimaryKey());
        for (StackStatus stackStatus : stackStatusList) {
            if (StackStatusUtils.isCharging(stackStatus.getStackstatusStatusChars())) {
                _hibernateApi.delete(stackStatus, true);
            }
        }
        _hibernateApi.flush();
        endHibernate();
    }

    /**
     * Unlike the charging variant, removes every stack status of the thread's yard, including
     * those written by createTestData.
     */
    protected void deleteAllStackStatuses() {
        startHibernateAtYard1111();
        List<StackStatus> stackStatusList = StackStatus.getAllStackStatusList(ContextHelper.getThreadYard().getPrimaryKey());
        for (StackStatus stackStatus : stackStatusList) {
            _hibernateApi.delete(stackStatus, true);
        }
        _hibernateApi.flush();
        endHibernate();
    }

    /**
     * Clears moves and their history, then units referencing the B, C and D transfer-zone blocks,
     * all in one session.
     */
    protected void purgeWisWasAndUnits() {
        startHibernateAtYard1111();
        purgeMovesAndHistory();
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(_tz1BlockGkey));
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(_tz2BlockGkey));
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(_tz3BlockGkey));
        endHibernate();
    }

    /**
     * Needs an open session. It reloads the test AGV by its static key, so changes apply to an
     * entity attached to the current session.
     */
    protected Che getTestAgv() {
        return (Che) HibernateApi.getInstance().get(Che.class, _testAgvGkey);
    }

    protected Che getOtherAgv() {
        return (Che) HibernateApi.getInstance().get(Che.class, _otherAgvGkey);
    }

    /**
     * Same clearing that tearDown does, for tests that need both AGVs without a position in the
     * middle of a run.
     */
    protected void setAgvLastKnownPositionsToNull() {
        startHibernateAtYard1111();
        getTestAgv().setCheLastKnownLocPos(null);
        getOtherAgv().setCheLastKnownLocPos(null);
        endHibernate();
    }

    /**
     * Transfer-zone keys passed to the solve context. createTestData appends to this list.
     */
    protected List<Serializable> _tzKeyList = new ArrayList<>();
    protected ParkingDeckerSolveContext _solveContext = null;

    // Default values for our tests
    protected static final boolean TRANSFER_POINT_PREPOSITIONING_ON = true;
    protected static final boolean TRANSFER_POINT_PREPOSITIONING_OFF = false;
    protected static final boolean PARALLEL_BUFFER_PREPOSITIONING_ON = true;
    protected static final boolean PARALLEL_BUFFER_PREPOSITIONING_OFF = false;

    private static final Logger LOGGER = Logger.getLogger(ParkingDeckerBaseTestCase.class);
}
