package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.business.rgc.reader.IRgcModelReaderComponent;
import com.talbero.control.business.rgc.reader.RgcCheFinderComponent;
import com.talbero.control.business.rgc.reader.RgcHoldComponent;
import com.talbero.control.business.rgc.reader.RgcLayoutComponent;
import com.talbero.control.business.rgc.reader.RgcMoveValidationComponent;
import com.talbero.control.business.rgc.reader.RgcOngoingMoveComponent;
import com.talbero.control.business.rgc.reader.RgcWorkInstructionQueryComponent;
import com.talbero.control.portal.optimization.rgc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCalculators;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCalculators;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Test suite for verifying correct behavior for the RGC scheduler with RGC moves on men working stacks.
 */
public class RgcStackStatusForSchedulerSaTestSuite extends BaseRgcSchedulerTestCase {

    private RgcSchedulerTestData _data = null;

    public RgcStackStatusForSchedulerSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    protected void setUp() throws Exception {
        super.setUp();
        startHibernateAtYard1111();
        try {
            RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        } finally {
            endHibernate();
        }
    }

    /**
     * Tests the case where a single man working stack is in play. The created data is as follows:
     * <ul>
     * <li> RGC #1 on west side
     * <li> RGC #2 on east side
     * <li> Move MMW000001 is the closest move to RGC #1.  RGC #1 is busy, so
     * RGC #2 will be assigned the lone move.
     * <li> MMW000002 are moves in the same man working stack. These will be skipped and not assigned to any
     * RGCs because the man working stack logic will place them at the end of another stack.
     * </ul>
     *
     * @throws Exception if an unhandled exception was encountered.
     */
    public void testStackStatusSingleMenWorking() throws Exception {
        _data = new RgcSchedulerTestData(SS_MEN_WORKING_LAYOUT_DATA_XML, SS_RAIL_DISCHARGE_MOVE_DATA_XML);
        startHibernateAtYard1111();
        try {
            _data.initLayoutData();
            _data.initMoveData();
        } finally {
            endHibernate();
        }
        RgcTestConfigurationProvider configProvider = getTestConfig();
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey(), configProvider);

        RgcSchedulerSolveCompletionEvent completionEvent
                = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        for (RgcStatus rgc : completionEvent.getRgcStatusList()) {
            for (IRgcMove move : rgc.getSequencedMoveList()) {
                assertFalse("Move MMW000002 should have been skipped due to being in a men working stack",
                        "MMW000002".equals(move.getUnit().getUnitId()));
            }
        }
    }

    /**
     * Tests the case where a single man working stack is in play and there's not enough space to put the unworkable moves
     * at the end of other stacks. The created data is as follows:
     * <ul>
     * <li> RGC #1 on west side
     * <li> RGC #2 on east side
     * <li> Move MMW000001 is the closest move to RGC #1.  RGC #1 is busy, so
     * RGC #2 will be assigned the lone move.
     * <li> MMW000002 are moves in the same man working stack. These will be skipped and not assigned to any
     * RGCs because the man working stack logic will place them at the end of another stack - but
     * there's not that much space on the other stacks, so they'll be unassigned
     * </ul>
     *
     * @throws Exception if an unhandled exception was encountered.
     */
    public void testStackStatusSingleMenWorkingMovesThrownOut() throws Exception {
        _data = new RgcSchedulerTestData(SS_MEN_WORKING_LAYOUT_DATA_XML, SS_RAIL_DISCHARGE_MOVE_DATA_XML);
        List<String> blockedStackIds = new ArrayList<String>();
        blockedStackIds.add("T008001");
        startHibernateAtYard1111();
        try {
            _data.initLayoutData();
            _data.initMoveData();
        } finally {
            endHibernate();
        }
        RgcTestConfigurationProvider configProvider = getTestConfig();
        configProvider.setMinSeparationDistanceInCm(5000.0d);
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey(), configProvider);

        RgcSchedulerSolveCompletionEvent completionEvent
                = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        for (RgcStatus rgc : completionEvent.getRgcStatusList()) {
            for (IRgcMove move : rgc.getSequencedMoveList()) {
                assertFalse("Move MMW000002 should have been skipped due to being in a men working stack",
                        "MMW000002".equals(move.getUnit().getUnitId()));
            }
        }
    }

    /**
     * Tests the case where there are multiple men working stacks. The first man working stack has the closest move. This
     * move is skipped (along with one of the moves moved from this closest stack's unworkable moves to the end
     * of the next stack's workable moves). Then the next stack should be found and one of the moves unworkable moves moved
     * to the end of that stacks workable moves. This new set of workable moves will then be used for the placement
     * of the rest of the skipped moves. The created data is as follows:
     * <ul>
     * <li> RGC #1 on west side
     * <li> RGC #2 on east side
     * <li> Move MMW000001 is the closest move to RGC #1.  RGC #1 is busy, so
     * RGC #2 will be assigned the lone move.
     * <li> MMW00000[2-5] are moves in the same man working stack. These will be skipped and not assigned to any
     * RGCs because the man working stack logic will place them at the end of another stack.
     *
     * Now will try to put the two moves in the next stack -  one is in the next man working stack.
     *
     * <li> MMW00000[6-9] will be assigned to RGC #1
     *
     * Then will try to put the two moves in the next stack.
     *
     * @throws Exception if an unhandled exception was encountered.
     */
    public void testStackStatusMultipleMenWorkingMoveSkippedDueToMinimumSeparationNotAttainable() throws Exception {
        _data = new RgcSchedulerTestData(SS_MEN_WORKING_SKIP_MOVE_LAYOUT_DATA_XML, SS_RAIL_DISCHARGE_SKIP_MOVE_DATA_XML);
        startHibernateAtYard1111();
        try {
            _data.initLayoutData();
            _data.initMoveData();
        } finally {
            endHibernate();
        }
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());
        RgcSchedulerSolveCompletionEvent completionEvent
                = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        for (RgcStatus rgc : completionEvent.getRgcStatusList()) {
            for (IRgcMove move : rgc.getSequencedMoveList()) {
                assertFalse("Move MMW000002 should have been skipped due to being in a men working stack",
                        "MMW000002".equals(move.getUnit().getUnitId()));
            }
        }
    }

    /**
     * Tests the case where we skip an automation priority move due to being in a stack with unavailable TPs within the
     * FarZone distance. The stack selected for the next best move does not have an TP within the FarZone distance
     * so the move will be skipped. The created data is as follows:
     *
     * -10m-             -20m-             -20m-              - 10m
     * |M2-8 M1-9|      |M2-10 M1-11|      |M2-12 M1-13|      |Output Window|
     *
     *  FarZone = 60m
     *
     * <ul>
     * <li> RGC #1 on west side
     * <li> RGC #2 on east side
     * <li> Next AP move is MMW000001 which will be skipped because there is no available TP within the FarZone
     * distance. MMW000002 should be assigned to RGC #1 as well and the closest move to RGC #1. RGC is busy, so
     * MMW000002 will be assigned to RGC #2.
     * </ul>
     *
     * @throws Exception if an unhandled exception was encountered.
     */
    public void testStackStatusMenWorkingUnavailableTpsWithinFarZone() throws Exception {
        _data = new RgcSchedulerTestData(SS_UNAVAILABLE_FARZONE_LAYOUT_DATA_XML, SS_UNAVAILABLE_FARZONE_DISCHARGE_DATA_XML);
        startHibernateAtYard1111();
        try {
            _data.initLayoutData();
            _data.initMoveData();
            ControlRailTestUtils.createOrUpdateTzDeckerFarZoneEcParameter("60");
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            Double farZoneDistance = ArgoXpsUtils.getTzDeckerFarZoneDistanceInCentimeters();
            assertEquals("Far zone distance should be 60 meters", farZoneDistance.doubleValue(), 6000.0, .000001);
        } finally {
            endHibernate();
        }
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());
        RgcSchedulerSolveCompletionEvent completionEvent
                = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        boolean foundExcludedMove = false;
        for (IRgcMove excludedMove : completionEvent.getResultsModel().getExcludedRgcMoves()) {
            if (excludedMove.getUnit().getUnitId().equals("MMW000001")) {
                foundExcludedMove = true;
                break;
            }
        }
        assertTrue("Move MMW000001 should have been skipped due to being in a men working stack and the next available" +
                " TP is not within the far zone distance", foundExcludedMove);

        boolean foundMove = false;
        for (RgcStatus rgc : completionEvent.getRgcStatusList()) {
            for (IRgcMove move : rgc.getSequencedMoveList()) {
                if ("MMW000002".equals(move.getUnit().getUnitId())) {
                    foundMove = true;
                    break;
                }
            }
        }
        assertTrue("Move MMW000002 should have been planned", foundMove);
    }

    /**
     * Tests the case where we skip an automation priority move due to being in a stack with unavailable TPs within the
     * FarZone distance. Again, there is no available TP within the Farzone distance. MMW000001 will skipped because
     * of this. FarZone distance should be defaulted to 15000.
     *
     * MMW000002 will be assigned to RGC #1 as well; it's the closest move to RGC #1.  RGC is busy, so the other (RGC #2)
     * is free and should be assigned MMW000002.
     *
     * @throws Exception if an unhandled exception was encountered.
     */
    public void testStackStatusMenWorkingUnavailableTpsWithinFarZoneSetToIllegalValue() throws Exception {
        _data = new RgcSchedulerTestData(SS_UNAVAILABLE_FARZONE_LAYOUT_DATA_XML, SS_UNAVAILABLE_FARZONE_DISCHARGE_DATA_XML);
        startHibernateAtYard1111();
        try {
            _data.initLayoutData();
            _data.initMoveData();
            ControlRailTestUtils.createOrUpdateTzDeckerFarZoneEcParameter("asdf");
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            Double farZoneDistance = ArgoXpsUtils.getTzDeckerFarZoneDistanceInCentimeters();
            assertEquals("Far zone distance should default to be 15000.0 centimeters.", farZoneDistance.doubleValue(),
                    15000.0, .000001);
        } finally {
            endHibernate();
        }
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());
        RgcSchedulerSolveCompletionEvent completionEvent
                = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        boolean foundExcludedMove = false;
        for (IRgcMove excludedMove : completionEvent.getResultsModel().getExcludedRgcMoves()) {
            if (excludedMove.getUnit().getUnitId().equals("MMW000001")) {
                foundExcludedMove = true;
                break;
            }
        }
        assertTrue("Move MMW000001 should have been skipped due to being in a men working stack and the next available" +
                " TP is not within the far zone distance", foundExcludedMove);

        boolean foundMove = false;
        for (RgcStatus rgc : completionEvent.getRgcStatusList()) {
            for (IRgcMove move : rgc.getSequencedMoveList()) {
                if ("MMW000002".equals(move.getUnit().getUnitId())) {
                    foundMove = true;
                    break;
                }
            }
        }
        assertTrue("Move MMW000002 should have been planned", foundMove);
    }

    /**
     * Tests the case where we skip an automation priority move due to being in a stack with unavailable TPs within the
     * FarZone distance. Again, there is no available TP within the Farzone distance. MMW000001 will skipped because
     * of this. FarZone distance should be defaulted to 15000.
     *
     * MMW000002 will be assigned to RGC #1 as well; it's the closest move to RGC #1.  RGC is busy, so the other (RGC #2)
     * is free and should be assigned MMW000002.
     *
     * @throws Exception if an unhandled exception was encountered.
     */
    public void testStackStatusMenWorkingUnavailableTpsWithinFarZoneNotSet() throws Exception {
        _data = new RgcSchedulerTestData(SS_UNAVAILABLE_FARZONE_LAYOUT_DATA_XML, SS_UNAVAILABLE_FARZONE_DISCHARGE_DATA_XML);
        startHibernateAtYard1111();
        try {
            _data.initLayoutData();
            _data.initMoveData();
            ControlRailTestUtils.createOrUpdateTzDeckerFarZoneEcParameter(null);
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        Double farZoneDistance = ArgoXpsUtils.getTzDeckerFarZoneDistanceInCentimeters();
        assertEquals("Far zone distance should default to be 15000.0 centimeters.", farZoneDistance.doubleValue(),
                15000.0, .000001);
        endHibernate();
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());
        RgcSchedulerSolveCompletionEvent completionEvent
                = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        boolean foundExcludedMove = false;
        for (IRgcMove excludedMove : completionEvent.getResultsModel().getExcludedRgcMoves()) {
            if (excludedMove.getUnit().getUnitId().equals("MMW000001")) {
                foundExcludedMove = true;
                break;
            }
        }
        assertTrue("Move MMW000001 should have been skipped due to being in a men working stack and the next available" +
                " TP is not within the far zone distance", foundExcludedMove);

        boolean foundMove = false;
        for (RgcStatus rgc : completionEvent.getRgcStatusList()) {
            for (IRgcMove move : rgc.getSequencedMoveList()) {
                if ("MMW000002".equals(move.getUnit().getUnitId())) {
                    foundMove = true;
                    break;
                }
            }
        }
        assertTrue("Move MMW000002 should have been planned", foundMove);
    }

    private RgcTestConfigurationProvider getTestConfig() {
        return new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider()) {

                    @Override
                    @SuppressWarnings("unchecked")
                    public List<IRgcModelReaderComponent> getModelReaderComponents() {
                        List<IRgcModelReaderComponent> list = new ArrayList();
                        list.add(new RgcLayoutComponent());
                        list.add(new RgcCheFinderComponent());
                        list.add(new RgcOngoingMoveComponent());
                        list.add(new RgcWorkInstructionQueryComponent());
                        list.add(new RgcHoldComponent());
                        list.add(new RgcMoveValidationComponent());
                        return list;
                    }


                    @Override
                    public IRgcCalculators getCalculators() {
                        IRgcCalculators calculators = new RgcCalculators();
                        DistanceBasedMoveTimeCalculator distanceBasedMoveTimeCalculator =
                                new DistanceBasedMoveTimeCalculator();
                        RailAlignmentCalculator railAlignmentCalculator = new RailAlignmentCalculator();
                        RgcResultsModelCalculator resultsModelCalculator = new RgcResultsModelCalculator();
                        RgcCheZoneCalculator cheZoneCalculator = new RgcCheZoneCalculator();
                        RgcPositionCalculator positionCalculator = new RgcPositionCalculator();
                        calculators.addCalculator(IRailAlignmentCalculator.NAME_KEY, railAlignmentCalculator);
                        calculators.addCalculator(IRgcMoveTimeCalculator.NAME_KEY, distanceBasedMoveTimeCalculator);
                        calculators.addCalculator(IRgcResultsModelCalculator.NAME_KEY, resultsModelCalculator);
                        calculators.addCalculator(IRgcCheZoneCalculator.NAME_KEY, cheZoneCalculator);
                        calculators.addCalculator(IRgcPositionCalculator.NAME_KEY, positionCalculator);
                        return calculators;

                    }

                };
    }

    private static final String SS_MEN_WORKING_LAYOUT_DATA_XML =
            "testdata/rgcdata/StackStatusSingleMenWorkingLayoutData.xml";
    private static final String SS_RAIL_DISCHARGE_MOVE_DATA_XML =
            "testdata/rgcdata/StackStatusMultipleRailDischarge.xml";
    private static final String SS_RAIL_DISCHARGE_SKIP_MOVE_DATA_XML = "testdata/rgcdata/StackStatusMultipleRailDischargeWithSkippedMove.xml";
    private static final String SS_MEN_WORKING_SKIP_MOVE_LAYOUT_DATA_XML = "testdata/rgcdata/StackStatusSingleMenWorkingSkippedMoveLayoutData.xml";

    private static final String SS_UNAVAILABLE_FARZONE_DISCHARGE_DATA_XML = "testdata/rgcdata/StackStatusUnavailableFarZoneDischarge.xml";
    private static final String SS_UNAVAILABLE_FARZONE_LAYOUT_DATA_XML = "testdata/rgcdata/StackStatusFarZoneUnavailableLayoutData.xml";
    
    private static final String TRACK_PLAN_NAME = "TRPL1";
    private static final Logger LOGGER = Logger.getLogger(RgcStackStatusForSchedulerSaTestSuite.class);

}
