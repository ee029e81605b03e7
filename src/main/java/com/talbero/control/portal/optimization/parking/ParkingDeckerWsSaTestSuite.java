/*
 * Exercises the AGV parking decker solver on a small yard built for the purpose: four
 * transfer-zone blocks named A to D, each tied to its own stowage block, plus two AGVs. setUp
 * builds that fixture once per class load through createTestData, which keeps keys and blocks in
 * static fields, and then lays out the yard each time. Each case opens a session at yard 1111,
 * sets AGV positions, stack status characters or work instructions, and ends the session. It then
 * runs the solver through runSolver or runSolverAndAnalyzeResult, which check the chosen parking
 * spot and that decking did not fail. testAllCases runs the cases in one fixed order, and some of
 * them depend on data that earlier ones leave behind.
 */
package com.talbero.control.portal.optimization.parking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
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
import org.jetbrains.annotations.Nullable;

/**
 * Test cases for ParkingDeckerWsSa solver
 */
public class ParkingDeckerWsSaTestSuite extends BaseControlTestCase {

    /**
     * Model code passed to changeModelForYard1111, both in setUp and in createTestData.
     */
    private static final String YARD_MODEL_CODE = "45661";

    private static final String TEST_AGV_ID = "AGV01";
    /**
     * Key of the AGV the solver parks. It stays 0 until createTestData runs, and is then read by
     * getTestAgv and by the solve contexts.
     */
    private static Serializable _testAgvGkey = 0;

    private static final String OTHER_AGV_ID = "AGV02";
    /**
     * Key of the second AGV, which serves as an obstacle or, in runTest4_1, as the owner of the
     * work assignment. It stays 0 until createTestData runs.
     */
    private static Serializable _otherAgvGkey = 0;

    private static final String AGV_TZ_NAME = "A";
    private static final String TZ1_NAME = "B";
    private static final String TZ2_NAME = "C";
    private static final String TZ3_NAME = "D";

    private static final String AGV_TZ_STOW_BLOCK_NAME = "AST";
    private static final String TZ1_STOW_BLOCK_NAME = "BST";
    private static final String TZ2_STOW_BLOCK_NAME = "CST";
    private static final String TZ3_STOW_BLOCK_NAME = "DST";

    /**
     * The four blocks made by createTZ. As static fields they outlive each test instance, together
     * with _solveContext.
     */
    private static AbstractBin _agvTzBlock;
    private static AbstractBin _tz1Block;
    private static AbstractBin _tz2Block;
    private static AbstractBin _tz3Block;
    /**
     * Receives tz1, tz2 and tz3 in createTestData, the same three blocks whose keys go into the
     * solve context. The AGV block is left out.
     */
    private static List<AbstractBin> _tzList = new ArrayList<AbstractBin>();

    /**
     * Seven-character status strings written as-is through setStackstatusStatusChars. The rack
     * value marks B001003, C001003 and D001003, and the clear value resets B001001.
     */
    private static final String STACK_STATUS_RACK = "      R";
    private static final String STACK_STATUS_CLEAR = "       ";

    /**
     * Null means the fixture has not been built yet. Once it is set, createTestData returns early,
     * so AGVs and blocks are created only once while the class stays loaded.
     */
    private static ParkingDeckerSolveContext _solveContext = null;

    private static final Logger LOGGER = Logger.getLogger(ParkingDeckerWsSaTestSuite.class);

    public ParkingDeckerWsSaTestSuite(String inS) {
        super(inS);
        // Raises this suite's logger and the solver strategy logger to DEBUG. tearDown lowers only
        // this suite's logger, and a few others, back to INFO through setLoggerLevels.
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger("ParkingDeckerSolveStrategy").setLevel(Level.DEBUG);
    }

    /**
     * Runs every case in one sequence against shared data, so order matters. runTestQcLocation and
     * runTestQcTz reset the default discharge data, and runTest3_4 creates and then removes a
     * parallel buffers block. runTest4_2 neither purges nor resets, so it relies on the D001001 to
     * B001001 instruction and assignment that runTest4_1 left.
     */
    public void testAllCases() {
        runTestQcLocation();
        runTest1_1();
        runTest1_2();
        runTest1_3();
        runTest1_4();
        runTest1_7();
        runTest2_1();
        runTest3_1();
        runTest3_2();
        runTest3_3();
        runTest3_4();
        runTest3_5();
        runTest4_1();
        runTest4_2();
        runTestI1_1();
        runTestQcTz();
        runTestI2_1();
    }

    public void runTest1_1() {
        //
        //                    9999                    8888
        //
        //                   | A01 |                 | A01 |

        LOGGER.debug("test1_1");
        // Baseline: the test AGV stands on A001001 and the other AGV has no position, so the
        // expected spot is B001001 in tz1.
        startHibernateAtYard1111();

        // make sure resetStackStatus() is called before placeAgv*() calls.
        resetStackStatus();
        placeAgvInTp(getTestAgv(), "A001001");
        // A null last known position takes the other AGV out of play for this case.
        getOtherAgv().setCheLastKnownLocPos(null);

        endHibernate();

        runSolverAndAnalyzeResult("B001001");
    }


    public void runTest1_2() {
        //
        //                   | A00 |                  | A00 |

        LOGGER.debug("test1_2");
        startHibernateAtYard1111();
        resetStackStatus();
        placeAgvInTp(getTestAgv(), "A001001");
        // With the other AGV already on B001001, the expected spot moves on to C001001.
        placeAgvInTp(getOtherAgv(), "B001001");

        endHibernate();

        runSolverAndAnalyzeResult("C001001");
    }

    public void runTest1_3() {
        //
        //                       9999                   8888
        //
        //                       | BR1 |              | BR1 |

        LOGGER.debug("test1_3");
        startHibernateAtYard1111();
        resetStackStatus();
        placeAgvInTp(getTestAgv(), "A001001");
        getOtherAgv().setCheLastKnownLocPos(null);
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("B001001"));
        // Sets B001001 to the temporary-blocked status after resetStackStatus cleared it, so
        // C001001 is expected instead.
        stackStatus.setStackstatusStatusChars(StackStatusUtils.STACK_STATUS_TEMP_BLOCKED);

        endHibernate();

        runSolverAndAnalyzeResult("C001001");
    }

    public void runTest1_4() {
        //                       9999                   8888
        //
        //                       | A01 |              | B03 |

        LOGGER.debug("test1_4");
        startHibernateAtYard1111();
        resetStackStatus();
        placeAgvInTp(getTestAgv(), "A001001");
        // The other AGV sits on the rack spot B001003 while B001001 stays clear, yet C001001 is
        // expected.
        placeAgvInTp(getOtherAgv(), "B001003");

        endHibernate();

        runSolverAndAnalyzeResult("C001001");
    }

    public void runTest1_7() {
        //
        //                       9999                   8888
        //
        //                       | A01 |               | B03 |
        LOGGER.debug("test1_7");
        startHibernateAtYard1111();
        resetStackStatus();
        placeAgvInTp(getTestAgv(), "A001001");
        getOtherAgv().setCheLastKnownLocPos(null);

        endHibernate();

        // Limit search in only one TZ.
        List<Serializable> tzKeyList = new ArrayList<Serializable>();
        // Only tz2's key is passed, so the solver may search only block C, and C001001 is
        // expected.
        tzKeyList.add(_tz2Block.getPrimaryKey());
        // A context made just for this case; the shared _solveContext keeps all three blocks for
        // the cases that follow.
        ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, tzKeyList,
                "driveTimeManager");

        runSolverAndAnalyzeResult("C001001", solveContext);
    }


    public void runTest2_1() {
        //
        //                   | . |  9999              | . |  8888
        //
        LOGGER.debug("test2_1");

        startHibernateAtYard1111();

        resetStackStatus();
        // Neither AGV has a known position here, and B001001 is still expected.
        getTestAgv().setCheLastKnownLocPos(null);
        getOtherAgv().setCheLastKnownLocPos(null);

        endHibernate();

        runSolverAndAnalyzeResult("B001001");
    }

    public void runTest3_1() {

        //
        //                    9999                   8888
        //
        //                   | CR1 |                | C03 |
        LOGGER.debug("test3_1");

        startHibernateAtYard1111();

        // make sure resetStackStatus() is called before placeAgv*() calls.
        resetStackStatus();
        // The test AGV already stands on C001001, so the result is checked through
        // isCurrentPositionOK rather than through a spot name.
        placeAgvInTp(getTestAgv(), "C001001");
        getOtherAgv().setCheLastKnownLocPos(null);

        endHibernate();

        ParkingSpotCompletionEvent solveCompletionEvent = runSolver(_solveContext);

        assertTrue(solveCompletionEvent.isCurrentPositionOK());
        assertFalse(solveCompletionEvent.isFailedToDeck());
    }


    public void runTest3_2() {
        //                       9999               8888
        // |--------|--------|
        // | C03    | CRN    | B01 |             | B03 |
        LOGGER.debug("test3_2");
        startHibernateAtYard1111();
        resetStackStatus();
        // The test AGV stands on the rack spot B001003, and the expected spot is C001001 rather
        // than the clear B001001.
        placeAgvInTp(getTestAgv(), "B001003");
        getOtherAgv().setCheLastKnownLocPos(null);

        endHibernate();

        runSolverAndAnalyzeResult("C001001");
    }

    public void runTest3_3() {
        //                       9999                   8888
        //
        //                   | BR0 |                | B01 |
        LOGGER.debug("test3_3");
        startHibernateAtYard1111();
        resetStackStatus();
        // The AGV is placed on B001001, which is then set to temporary-blocked, so it is expected
        // to move to C001001.
        placeAgvInTp(getTestAgv(), "B001001");
        getOtherAgv().setCheLastKnownLocPos(null);
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("B001001"));
        stackStatus.setStackstatusStatusChars(StackStatusUtils.STACK_STATUS_TEMP_BLOCKED);

        endHibernate();

        runSolverAndAnalyzeResult("C001001");
    }


    public void runTest3_4() {
        //
        //                    9999                   8888
        //
        //                   | P01 |                |      |

        LOGGER.debug("test3_4");
        startHibernateAtYard1111();

        // Setup parallel buffers block, and set location of the test AGV
        ControlTestUtils.createParallelBuffersBlock(1, 25);

        // The AGV is placed at P001 after createParallelBuffersBlock has run. resetStackStatus is
        // not called, the other AGV keeps its position, and staying put is expected to be
        // acceptable.
        placeAgvInTp(getTestAgv(), "P001");

        endHibernate();

        ParkingSpotCompletionEvent solveCompletionEvent = runSolver(_solveContext);

        assertTrue(solveCompletionEvent.isCurrentPositionOK());
        assertFalse(solveCompletionEvent.isFailedToDeck());

        // A new session is opened only to delete the block again, so the cases that follow do not
        // see it.
        startHibernateAtYard1111();
        // Delete block after the test case is over
        ControlTestUtils.deleteParallelBuffersBlock();
        endHibernate();
    }


    /**
     * Builds an imminent yard move from D001001.1 to B001001.1, assigned to the given AGV as a row
     * delivery, with four job step projections. It first resets stack status and purges all work
     * instructions, all work assignments and the units in blocks B and D, so each call starts from
     * the same state. runTest3_5 uses it with the test AGV and runTest4_1 with the other AGV.
     */
    private void createWiAndWaFromDtoB(Serializable inAgvToUseGkey) {
        startHibernateAtYard1111();

        // make sure resetStackStatus() is called before placeAgv*() calls.
        resetStackStatus();

        ControlTestUtils.purgeAllWorkInstructions();
        ControlTestUtils.purgeAllWorkAssignments();

        // Purge units from both tzBlock1 and tzBlock3 which are used in Dto B
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{_tz1Block.getAbnGkey()}));
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{_tz3Block.getAbnGkey()}));

        endHibernate();

        WorkInstruction wi = null;
        WorkAssignment wa = null;
        try {
            startHibernateAtYard1111();
            // Create WI from tzBlock3 to tzBlock1
            CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
            assertNotNull(vesselVisit);
            Serializable _vesselVisitKey = vesselVisit.getPrimaryKey();

            // Creates the instruction with the id TEST0000002 under the generic vessel visit of
            // the thread complex.
            wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "D001001.1", "B001001.1", "TEST0000002",
                    null, "", "");
            assertNotNull(wi);
            wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);

            Che agv = (Che)HibernateApi.getInstance().get(Che.class, inAgvToUseGkey);

            // Create WA and set it as a delivery WA.
            wa = ControlTestUtils.findOrCreateWorkAssignment(agv, wi);
            assertNotNull(wa);
            wa.setWorkassignmentJobType(CheInstructionTypeEnum.AGV_ROW_DELIVER);
            wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);
            // The assignment is saved and flushed before updateWiItvWorkAssignment links it to the
            // instruction.
            HibernateApi.getInstance().saveOrUpdate(wa);
            HibernateApi.getInstance().flush();

            wi.updateWiItvWorkAssignment(wa);

            endHibernate();
        } catch (BizViolation bv) {
            LOGGER.error("could not setup data", bv);
        }

        // Projections are written in a separate session, after the one that created the assignment
        // has ended.
        startHibernateAtYard1111();
        // Create projections.
        createDefaultJobStepProjections(wa, Arrays.asList(new CheJobStepStateEnum[]
                {CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR,
                        CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR,
                        CheJobStepStateEnum.TOROWTODROPCNTR,
                        CheJobStepStateEnum.ATROWTODROPCNTR
                }));
        endHibernate();
    }

    public void runTest3_5() {
        LOGGER.debug("AGV about to become idle");

        //                      9999                   8888
        //
        //                         |    B01   |                    |          |     <- end destination B01-->C01-->D01-->B01
        //
        //          ------- DtoB.WA -------->
        //                                    <-------     DtoB.WA --------------
        //
        // | trailer |                       |          |   | trailerAtTzB2 - 8888 |
        //

        createWiAndWaFromDtoB(_testAgvGkey);

        startHibernateAtYard1111();

        // The test AGV owns the assignment and stands on B001001, the destination of that move, so
        // the solver is expected to accept the current position.
        placeAgvInTp(getTestAgv(), "B001001");
        getOtherAgv().setCheLastKnownLocPos(null);

        endHibernate();

        ParkingSpotCompletionEvent solveCompletionEvent = runSolver(_solveContext);

        assertTrue(solveCompletionEvent.isCurrentPositionOK());
        assertFalse(solveCompletionEvent.isFailedToDeck());
    }

    public void runTest4_1() {

        LOGGER.debug("AGV is on a TP which is used for an inbound move");
        //                      9999               8888
        //
        //                   | B01 |    =>       | C01 |  cos still used for DtoB TZ2->TZ3
        //
        createWiAndWaFromDtoB(_otherAgvGkey);
        startHibernateAtYard1111();

        // Here the assignment belongs to the other AGV, so the test AGV standing on B001001 is
        // expected to move on to C001001.
        placeAgvInTp(getTestAgv(), "B001001");
        getOtherAgv().setCheLastKnownLocPos(null);

        endHibernate();

        runSolverAndAnalyzeResult("C001001");
    }

    public void runTest4_2() {
        LOGGER.debug("AGV is on a TP which is used for an outbound move");

        //                      9999                  8888
        //
        //                   | D01 |    =>           | C01 |  // cos still used for DtoB  TZ2->TZ3

        startHibernateAtYard1111();

        // D001001 is the source of the move that runTest4_1 left in place. No purge or stack reset
        // happens in this case, and C001001 is expected.
        placeAgvInTp(getTestAgv(), "D001001");
        getOtherAgv().setCheLastKnownLocPos(null);
        endHibernate();

        runSolverAndAnalyzeResult("C001001");
    }

    public void runTestI1_1() {
        //
        //                        9999                   8888
        //
        //                       | A01 |              | B03 |

        LOGGER.debug("testI1_1");
        startHibernateAtYard1111();
        resetStackStatus();

        // Purge all units from tzBlock1 and tzBlock3
        ControlTestUtils.purgeAllWorkInstructions();
        // Removes the instructions, assignments and units left in blocks B and D by the cases from
        // runTest3_5 to runTest4_2.
        ControlTestUtils.purgeAllWorkAssignments();
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{_tz1Block.getAbnGkey()}));
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{_tz3Block.getAbnGkey()}));
        endHibernate();

        startHibernateAtYard1111();

        placeAgvInTp(getTestAgv(), "A001001");
        getOtherAgv().setCheLastKnownLocPos(null);

        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("B001003"));
        // Replaces the rack status on B001003 with another seven-character value. The next
        // resetStackStatus writes the rack value back.
        stackStatus.setStackstatusStatusChars("X     R");

        endHibernate();

        // B001001 stays clear after resetStackStatus, and it is the expected spot.
        runSolverAndAnalyzeResult("B001001");
    }

    public void runTestI2_1() {
        LOGGER.debug("testI2_1");

        startHibernateAtYard1111();

        resetStackStatus();

        // The other AGV is not touched here and keeps the position that earlier cases left it. In
        // testAllCases, runTestQcTz has just cleared that position.
        placeAgvInTp(getTestAgv(), "A001001");

        AbstractBin resetBinC13 = getYardBinFromBinName("C001003");
        assertNotNull(resetBinC13);
        StackStatus resetStackStatusC13 = YardTestUtils.findOrCreateStackStatus(resetBinC13);
        // Clears the rack status on C001003 for this case only.
        resetStackStatusC13.setStackstatusStatusChars("       ");

        endHibernate();

        ParkingSpotCompletionEvent solveCompletionEvent = runSolver(_solveContext);

        // Only the prefix C001 is asserted, so any spot in that stack passes.
        String chosenParkingSpot = solveCompletionEvent.getChosenParkingSpot();

        assertFalse(solveCompletionEvent.isFailedToDeck());

        // Chosen spot is one of C001
        assertTrue(chosenParkingSpot.startsWith("C001"));

        // restore to original value after test case.
        startHibernateAtYard1111();
        // Writes the rack status back, so later cases see C001003 as createTestData set it.
        resetStackStatusC13.setStackstatusStatusChars(STACK_STATUS_RACK);
        endHibernate();
    }


    public void runTestQcLocation() {
        //
        //                      9999                   8888
        //
        //          Q02 | Q01  |   |    B01   |      |      |

        LOGGER.debug("testQcLocation");

        startHibernateAtYard1111();

        resetStackStatus();

        // Resets the default discharge data and lays out the yard with parallel buffers. A
        // BizViolation is only logged, so the case still runs.
        BasicVesselDschOnAgvJobTestData _dschData = BasicVesselDschOnAgvJobTestData.getDefaultData();

        try {
            _dschData.reset();
            ControlTestUtils.layoutYardWithParallelBuffers();    // *** get block and associated models
        }
        catch (BizViolation bv) {
            LOGGER.warn("could not create discharge data", bv);
        }

        // The test AGV starts at QC102, and B001001 is expected as the spot.
        placeAgvInTp(getTestAgv(), "QC102");
        getOtherAgv().setCheLastKnownLocPos(null);

        endHibernate();

        runSolverAndAnalyzeResult("B001001");
    }

    public void runTestQcTz() {
        //
        //                      9999                   8888
        //
        //          TQ02 | TQ01  |  |    B01   |      |      |

        LOGGER.debug("testQcTz");

        startHibernateAtYard1111();

        resetStackStatus();
        BasicVesselDschOnAgvJobTestData _dschData = BasicVesselDschOnAgvJobTestData.getDefaultData();

        try {
            _dschData.reset();
            ControlTestUtils.layoutYardWithParallelBuffers();    // *** get block and associated models
        }
        catch (BizViolation bv) {
            LOGGER.warn("could not create discharge data", bv);
        }

        // Same setup as runTestQcLocation, but with the AGV at QC102T instead of QC102.
        placeAgvInTp(getTestAgv(), "QC102T");
        getOtherAgv().setCheLastKnownLocPos(null);

        endHibernate();

        runSolverAndAnalyzeResult("B001001");
    }

    /**
     * Gives each step a projection that starts 10 minutes after the previous start and lasts 5
     * minutes. Example: with current time T, the four steps get T+10 to T+15, T+20 to T+25, T+30
     * to T+35 and T+40 to T+45, in list order.
     */
    private void createDefaultJobStepProjections(WorkAssignment inWa, List<CheJobStepStateEnum> inJobSteps) {
        // Setup up job step projections of WA.

        Date startTime = Calendar.getInstance().getTime();

        for (CheJobStepStateEnum jobStep : inJobSteps) {
            // startTime advances from the previous start, not from the previous end, so each step
            // starts 10 minutes after the last and 5-minute gaps are left between steps.
            startTime = incrementByMinute(startTime, 10);
            Date endTime = incrementByMinute(startTime, 5);

            JobStepProjection.createOrUpdateJobStepProjection(inWa,
                    jobStep, JobExecutionOrderEnum.SINGLE, startTime, endTime);
        }
    }

    /**
     * Adds inMinutes on a fresh Calendar and returns a new Date, leaving the Date passed in
     * unchanged. Negative values move the time backwards.
     */
    private static Date incrementByMinute(Date inTime, int inMinutes) {
        Calendar now = Calendar.getInstance();
        now.setTime(inTime);
        now.add(Calendar.MINUTE, inMinutes);
        return now.getTime();
    }

    private void runSolverAndAnalyzeResult(String inExpectedResult) {
        runSolverAndAnalyzeResult(inExpectedResult, _solveContext);
    }

    /**
     * Fails unless the chosen spot equals inExpectedResult exactly and decking did not fail. Cases
     * that expect the AGV to stay put call runSolver directly instead.
     */
    private void runSolverAndAnalyzeResult(String inExpectedResult, ParkingDeckerSolveContext inSolveContext) {
        ParkingSpotCompletionEvent solveCompletionEvent = runSolver(inSolveContext);
        String chosenParkingSpot = solveCompletionEvent.getChosenParkingSpot();
        assertEquals(inExpectedResult, chosenParkingSpot);
        assertFalse(solveCompletionEvent.isFailedToDeck());
    }

    /**
     * Runs the AGV parking decker problem type with the given context and 360000L as the last
     * argument. It fails the test with the solver messages unless the status is SUCCESS, asserts
     * that a completion event exists, and casts that event to ParkingSpotCompletionEvent.
     */
    private ParkingSpotCompletionEvent runSolver(ParkingDeckerSolveContext inSolveContext) {

        ISolveStatusEvent solveStatusEvent
                = OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111(),
                ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(), inSolveContext,
                360000L);

        if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(solveStatusEvent.getSolveStatusCode())) {
            fail("Solve Method failed: " + solveStatusEvent.getMessages());
        }
        assertNotNull("Solve Completion Event should not be null", solveStatusEvent.getCompletionEvent());
        return (ParkingSpotCompletionEvent)solveStatusEvent.getCompletionEvent();
    }

    /**
     * Builds a yard position for the slot name with BASIC20 length and sets it as the AGV's last
     * known position. If the position cannot be created, only a warning is logged and the AGV
     * keeps its previous position, so a bad slot name shows up as a wrong solver result rather
     * than as an exception.
     */
    private static void placeAgvInTp(Che inAgv, String inTp) {
        try {
            LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inTp, "",
                    EquipBasicLengthEnum.BASIC20, true);
            inAgv.setCheLastKnownLocPos(yardPosition);
        }
        catch (BizViolation bv) {
            LOGGER.warn("could not create yard position " + inTp, bv);
        }
    }


    /**
     * Sets this suite's logger and those of BinBackedDriveDataProvider, Che and ControlTestUtils
     * to the given level. tearDown calls it with INFO.
     */
    protected static void setLoggerLevels(Level inLevel) {
        LOGGER.setLevel(inLevel);
        Logger.getLogger(BinBackedDriveDataProvider.class).setLevel(inLevel);
        Logger.getLogger(Che.class).setLevel(inLevel);
        Logger.getLogger(ControlTestUtils.class).setLevel(inLevel);
    }

    @Override
    protected void setUp() throws Exception {
        // The yard model is switched and the system problem solutions are loaded before
        // createTestData builds the fixture. The yard layout then runs in its own session on every
        // setUp.
        super.setUp();
        super.changeModelForYard1111(YARD_MODEL_CODE);
        ControlTestUtils.loadSystemProvidedProblemSolutions();
        createTestData();

        startHibernateAtYard1111();
        ControlTestUtils.layoutYard();
        endHibernate();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        setLoggerLevels(Level.INFO);
    }

    /**
     * Looks up a bin by its trimmed internal slot string, under the STOWAGE_CONTAINERS context of
     * the thread yard's bin model. Returns null for a null name, when no yard is bound to the
     * thread, or when the yard has no bin model.
     */
    @Nullable
    public static AbstractBin getYardBinFromBinName(final String inBinName) {
        if (inBinName == null)
            return null;

        BinContext yardStowContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        Yard yrd = ContextHelper.getThreadYard();
        AbstractBin ybm = yrd == null ? null : yrd.getYrdBinModel();
        return ybm == null ? null : ybm.findDescendantBinFromInternalSlotString(inBinName.trim(), yardStowContext);
    }

    /**
     * Builds the shared fixture once. It purges all AGVs and creates AGV01 and AGV02, creates
     * blocks A to D, marks the rack spots, and pairs each block with its own stowage block.
     * Setting _solveContext last is what makes later calls return early.
     */
    private void createTestData() {
        if (_solveContext != null)
            return;

        changeModelForYard1111(YARD_MODEL_CODE);
        startHibernateAtYard1111();
        // Delete AGVs and create new ones
        ControlTestUtils.purgeAllAgvs();

        Che testAgv = ControlTestUtils.initAgvChe(TEST_AGV_ID);
        assertNotNull(testAgv);
        _testAgvGkey = testAgv.getCheGkey();


        Che otherAgv = ControlTestUtils.initAgvChe(OTHER_AGV_ID);
        assertNotNull(otherAgv);
        // The other AGV starts idle with no position; cases that need it elsewhere place it
        // themselves.
        otherAgv.setCheLastKnownLocPos(null);
        otherAgv.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        _otherAgvGkey = otherAgv.getCheGkey();

        // Create the transfer zone blocks
        // __ following layout to test all cases described
        //                         9999                    8888
        //
        //                        | BR1 |               | B03 |   // tzBlock1
        //
        //
        //
        //
        //                                               | CR1 |  // tzBlock2  (or C03)
        //
        //
        //
        //                                               | DR0 | // tzBlock3
        //
        //   P01
        //
        //                  | A01 |                     | A01 | (or A02)  // agvTzBlock
        _agvTzBlock = createTZ(AGV_TZ_NAME);
        assertNotNull(_agvTzBlock);
        _tz1Block = createTZ(TZ1_NAME);
        assertNotNull(_tz1Block);
        _tz2Block = createTZ(TZ2_NAME);
        assertNotNull(_tz2Block);
        _tz3Block = createTZ(TZ3_NAME);
        assertNotNull(_tz3Block);

        // Note: front tiers may not always be present
        // Set up rack spot at B001003 (static data must exist)
        AbstractBin binB13 = getYardBinFromBinName("B001003");
        if (binB13 != null) {
            StackStatus stackStatusB13 = YardTestUtils.findOrCreateStackStatus(binB13);
            stackStatusB13.setStackstatusStatusChars(STACK_STATUS_RACK);
        }

        // Set up rack spot at C001003 (static data must exist)
        AbstractBin binC13 = getYardBinFromBinName("C001003");
        if (binC13 != null) {
            StackStatus stackStatusC13 = YardTestUtils.findOrCreateStackStatus(binC13);
            stackStatusC13.setStackstatusStatusChars(STACK_STATUS_RACK);
        }

        // Set up rack spot at D001003 (static data must exist)
        AbstractBin binD13 = getYardBinFromBinName("D001003");
        if (binD13 != null) {
            StackStatus stackStatusD13 = YardTestUtils.findOrCreateStackStatus(binD13);
            stackStatusD13.setStackstatusStatusChars(STACK_STATUS_RACK);
        }

        // Each stowage block is linked below to its own transfer zone: AST with A, BST with B, CST
        // with C and DST with D. Each link has its own group, ROWHIGH, and 0 for both numeric
        // arguments.
        AbstractBin agvTzStowageBlock = ControlTestUtils.initAscBlock(AGV_TZ_STOW_BLOCK_NAME);
        assertNotNull(agvTzStowageBlock);
        AbstractBin tz1StowageBlock = ControlTestUtils.initAscBlock(TZ1_STOW_BLOCK_NAME);
        assertNotNull(tz1StowageBlock);
        AbstractBin tz2StowageBlock = ControlTestUtils.initAscBlock(TZ2_STOW_BLOCK_NAME);
        assertNotNull(tz2StowageBlock);
        AbstractBin tz3StowageBlock = ControlTestUtils.initAscBlock(TZ3_STOW_BLOCK_NAME);
        assertNotNull(tz3StowageBlock);

        TransferZoneAssociation assnA = YardTestUtils.findOrCreateTransferZoneAssociation(agvTzStowageBlock,
                _agvTzBlock, "groupA", TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
        assertNotNull(assnA);

        TransferZoneAssociation assnB = YardTestUtils.findOrCreateTransferZoneAssociation(tz1StowageBlock,
                _tz1Block, "groupB", TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
        assertNotNull(assnB);

        TransferZoneAssociation assnC = YardTestUtils.findOrCreateTransferZoneAssociation(tz2StowageBlock,
                _tz2Block, "groupC", TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
        assertNotNull(assnC);

        TransferZoneAssociation assnD = YardTestUtils.findOrCreateTransferZoneAssociation(tz3StowageBlock,
                _tz3Block, "groupD", TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
        assertNotNull(assnD);

        endHibernate();

        // These blocks are the ones where the solver will search for parking spots.
        _tzList.add(_tz1Block);
        _tzList.add(_tz2Block);
        _tzList.add(_tz3Block);

        // Set up solve context
        List<Serializable> tzKeyList = new ArrayList<Serializable>();
        tzKeyList.add(_tz1Block.getPrimaryKey());
        tzKeyList.add(_tz2Block.getPrimaryKey());
        tzKeyList.add(_tz3Block.getPrimaryKey());

        // Holds the test AGV key, the three block keys and the drive time manager name. Every case
        // except runTest1_7 uses this context.
        _solveContext = new ParkingDeckerSolveContext(_testAgvGkey, tzKeyList,
                "driveTimeManager");
    }

    /**
     * Recreates one transfer-zone block. It clears stored stack statuses for the name, finds or
     * creates the block, flushes, and removes units that reference it. It then builds the block's
     * sections and stacks and allows vessel load, vessel discharge and yard moves.
     */
    private static StackBlock createTZ(String inTzName) {
        YardTestUtils.purgeStackStatusEntities(inTzName);
        StackBlock tz = YardTestUtils.findOrCreateStackBlock(inTzName, YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        assertNotNull(tz);
        // The block is flushed before tz.getAbnGkey() is read for the unit purge.
        HibernateApi.getInstance().flush();

        // purge any units using this yard ABN
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{tz.getAbnGkey()}));

        YardTestUtils.createOrUpdateSectionsAndStacks(tz,
                1, 1, 1, 2, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);

        YardTestUtils.createOrUpdateMoveKindsAllowed(tz, new WiMoveKindEnum[]
                {WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});
        return tz;
    }

    /**
     * Restores block B to its starting state, with B001001 clear and B001003 a rack spot. Both
     * bins must exist or the assertions fail. Blocks C and D are not touched here.
     */
    private void resetStackStatus() {
        // Note: front tiers may not always be present

        // Clear B001001 and set up rack spot at B001003 (static data must exist)
        AbstractBin resetBinB11 = getYardBinFromBinName("B001001");
        assertNotNull(resetBinB11);
        StackStatus resetStackStatusB11 = YardTestUtils.findOrCreateStackStatus(resetBinB11);
        resetStackStatusB11.setStackstatusStatusChars(STACK_STATUS_CLEAR);

        AbstractBin resetBinB13 = getYardBinFromBinName("B001003");
        assertNotNull(resetBinB13);
        StackStatus resetStackStatusB13 = YardTestUtils.findOrCreateStackStatus(resetBinB13);
        resetStackStatusB13.setStackstatusStatusChars(STACK_STATUS_RACK);
    }

    /**
     * Loads the AGV by key in the current session. In this suite it is called only between
     * startHibernateAtYard1111 and endHibernate.
     */
    private static Che getTestAgv() {
        return (Che)HibernateApi.getInstance().get(Che.class, _testAgvGkey);
    }

    private static Che getOtherAgv() {
        return (Che)HibernateApi.getInstance().get(Che.class, _otherAgvGkey);
    }
}
