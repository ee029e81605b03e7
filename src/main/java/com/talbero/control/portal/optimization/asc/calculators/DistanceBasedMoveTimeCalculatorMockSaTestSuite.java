/*
 * Checks the unladen travel, laden carry, set and lift times that DistanceBasedMoveTimeCalculator
 * returns, building each case from EasyMock mocks of waypoints, coordinates, moves, workers and
 * kinematic constants. Each test records expectations, replays the mocks, asks a calculator
 * obtained through getMoveTimeCalculator for one time, compares it with a hand-derived value and
 * then verifies the mocks. Each kind of time is tested with constants off, where the mocked
 * kinematic values drive the result, and with constants on, where the expectation comes from the
 * default configuration's constant getters plus any remote-operation seconds stored as optional
 * properties on the move. testHousekeepingLadenMoveTime changes the housekeeping laden factor
 * between assertions to show how it scales carry and lift times for each move purpose.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import static com.talbero.argo.business.atoms.WaMovePurposeEnum.HOUSEKEEPING;
import static com.talbero.argo.business.atoms.WaMovePurposeEnum.REHANDLE;
import static com.talbero.argo.business.atoms.WaMovePurposeEnum.TRANSFER_IN;
import static com.talbero.argo.business.atoms.WaMovePurposeEnum.TRANSFER_OUT;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * A JUnit 3 TestCase, so each public method whose name starts with test runs on its own instance
 * created through the name constructor.
 */
public class DistanceBasedMoveTimeCalculatorMockSaTestSuite extends TestCase {

    public DistanceBasedMoveTimeCalculatorMockSaTestSuite(@NotNull final String inTestName) {
        super (inTestName);
        // Sets the shared static logger to DEBUG on every construction, so the debug traces in
        // testHousekeepingLadenMoveTime and assertLadenMoveTimesAreCorrect are not dropped by this
        // logger's own level; the level stays set after the test ends.
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Both waypoints lie in block "BLOCK" and outside any transfer zone, with bays 550 − 50 = 500
     * apart, cells 1000 − 10 = 990 apart and an unladen gantry velocity of 2.0.
     */
    public void testGetUnladenCarryTimeWithoutConstant() {
        IAscWaypoint mockToWaypoint = createMock(IAscWaypoint.class);
        IAscWaypoint mockFromWaypoint = createMock(IAscWaypoint.class);
        // anyTimes lets the calculator read the transfer-zone flag and block name, or skip them,
        // without failing verify.
        expect(mockToWaypoint.isInTransferZone()).andReturn(FALSE).anyTimes();
        expect(mockFromWaypoint.isInTransferZone()).andReturn(FALSE).anyTimes();
        IAscCoordinates mockToCoordinates = createMock(IAscCoordinates.class);
        IAscCoordinates mockFromCoordinates = createMock(IAscCoordinates.class);
        expect(mockToWaypoint.getCoordinates()).andReturn(mockToCoordinates).atLeastOnce();
        expect(mockFromWaypoint.getCoordinates()).andReturn(mockFromCoordinates).atLeastOnce();
        expect(mockToCoordinates.getBlockName()).andReturn("BLOCK").anyTimes();
        expect(mockFromCoordinates.getBlockName()).andReturn("BLOCK").anyTimes();
        // The calculator must read the cell coordinates at least once, yet the assertion passes
        // only if the 990 cell gap leaves the result at the value derived from the bay gap alone.
        expect(mockToCoordinates.getCellCoord()).andReturn(10.0d).atLeastOnce();
        expect(mockFromCoordinates.getCellCoord()).andReturn(1000.0d).atLeastOnce();
        expect(mockToCoordinates.getBayCoord()) .andReturn(550.0d).atLeastOnce();
        expect(mockFromCoordinates.getBayCoord()).andReturn(50.0d).atLeastOnce();
        IAscKinematicConstants mockKinematicConstants = createMock(IAscKinematicConstants.class);
        IAscWorker mockWorker = createMock(IAscWorker.class);
        expect(mockKinematicConstants.getAverageUnladenGantryVelocity()).andReturn(2.0d).atLeastOnce();
        expect(mockWorker.getKinematicConstants()).andReturn(mockKinematicConstants).atLeastOnce();
        // replay ends recording; from here any call that was not recorded throws, because
        // createMock builds default mocks rather than nice ones.
        replay(mockToWaypoint, mockFromWaypoint, mockToCoordinates, mockFromCoordinates, mockKinematicConstants,
                       mockWorker);

        // The default configuration supplies both the calculator registry and, in the constant
        // tests, the expected constants, so expectations follow whatever that configuration holds.
        IAscConfigurationProvider configurationProvider = AscTestUtils.getDefaultAscidConfigProvider();
        DistanceBasedMoveTimeCalculator calculator = getMoveTimeCalculator(configurationProvider, false);
        // 500 is the mocked bay gap and 200 is a hundred times the mocked velocity of 2.0, giving
        // 2.5.
        double expectedUnladenTime = 500.0d / 200.0d;
        double calculatedUnladenTime = calculator.getUnladenTravelTime(mockWorker, mockFromWaypoint, mockToWaypoint);
        // With no delta, this resolves to assertEquals(String, Object, Object) on boxed doubles,
        // so the match is exact; reordering the calculator's floating-point steps can break it.
        assertEquals(
                "The unladen travel time is not as expected",
                expectedUnladenTime, calculatedUnladenTime);
        // verify fails if any once, times or atLeastOnce expectation went uncalled; anyTimes stubs
        // are exempt.
        verify(mockToWaypoint, mockFromWaypoint, mockToCoordinates, mockFromCoordinates, mockKinematicConstants,
               mockWorker);
    }

    public void testGetUnladenCarryTimeWithConstant() {
        IAscWaypoint mockToWaypoint = createMock(IAscWaypoint.class);
        IAscWaypoint mockFromWaypoint = createMock(IAscWaypoint.class);
        expect(mockToWaypoint.isInTransferZone()).andReturn(FALSE).anyTimes();
        expect(mockFromWaypoint.isInTransferZone()).andReturn(FALSE).anyTimes();
        IAscCoordinates mockToCoordinates = createMock(IAscCoordinates.class);
        IAscCoordinates mockFromCoordinates = createMock(IAscCoordinates.class);
        expect(mockToWaypoint.getCoordinates()).andReturn(mockToCoordinates).atLeastOnce();
        expect(mockFromWaypoint.getCoordinates()).andReturn(mockFromCoordinates).atLeastOnce();
        expect(mockToCoordinates.getBlockName()).andReturn("BLOCK").anyTimes();
        expect(mockFromCoordinates.getBlockName()).andReturn("BLOCK").anyTimes();
        expect(mockToCoordinates.getCellCoord()).andReturn(10.0d).atLeastOnce();
        expect(mockFromCoordinates.getCellCoord()).andReturn(1000.0d).atLeastOnce();
        expect(mockToCoordinates.getBayCoord()) .andReturn(550.0d).atLeastOnce();
        expect(mockFromCoordinates.getBayCoord()).andReturn(50.0d).atLeastOnce();
        IAscKinematicConstants mockKinematicConstants = createMock(IAscKinematicConstants.class);
        IAscWorker mockWorker = createMock(IAscWorker.class);
        expect(mockKinematicConstants.getAverageUnladenGantryVelocity()).andReturn(2.0d).atLeastOnce();
        expect(mockWorker.getKinematicConstants()).andReturn(mockKinematicConstants).atLeastOnce();
        replay(mockToWaypoint, mockFromWaypoint, mockToCoordinates, mockFromCoordinates, mockKinematicConstants,
                mockWorker);

        IAscConfigurationProvider configurationProvider = AscTestUtils.getDefaultAscidConfigProvider();
        DistanceBasedMoveTimeCalculator calculator = getMoveTimeCalculator(configurationProvider, true);
        // Turning constants on adds the configured unladen constant to the same 2.5 distance term
        // rather than replacing it, and the worker's velocity must still be read.
        double expectedUnladenTime = (500.0d / 200.0d) + configurationProvider.getUnladenTravelTimeConstantInSecs();
        double calculatedUnladenTime = calculator.getUnladenTravelTime(mockWorker, mockFromWaypoint, mockToWaypoint);
        assertEquals(
                "The unladen travel time is not as expected",
                expectedUnladenTime, calculatedUnladenTime);
        verify(mockToWaypoint, mockFromWaypoint, mockToCoordinates, mockFromCoordinates, mockKinematicConstants,
               mockWorker);
    }

    /**
     * Only bay coordinates are recorded for laden carry, so any read of cells, block names or
     * transfer zones would throw.
     */
    public void testGetLadenCarryTimeWithoutConstant() {
        IAscCoordinates mockCoordinates1 = createMock(IAscCoordinates.class);
        expect(mockCoordinates1.getBayCoord()).andReturn(2000.0d).atLeastOnce();
        IAscWaypoint mockWaypoint1 = createMock(IAscWaypoint.class);
        expect(mockWaypoint1.getCoordinates()).andReturn(mockCoordinates1).atLeastOnce();
        IAscCoordinates mockCoordinates2 = createMock(IAscCoordinates.class);
        expect(mockCoordinates2.getBayCoord()).andReturn(1000.0d).atLeastOnce();
        IAscWaypoint mockWaypoint2 = createMock(IAscWaypoint.class);
        expect(mockWaypoint2.getCoordinates()).andReturn(mockCoordinates2).atLeastOnce();
        IAscMove mockMove = createMock(IAscMove.class);
        expect(mockMove.getStartWaypoint()).andReturn(mockWaypoint1).atLeastOnce();
        expect(mockMove.getEndWaypoint()).andReturn(mockWaypoint2).atLeastOnce();
        // The move purpose must be read at least once; TRANSFER_OUT is one of the purposes for
        // which testHousekeepingLadenMoveTime expects no factor scaling.
        expect(mockMove.getMovePurpose()).andReturn(TRANSFER_OUT).atLeastOnce();
        IAscKinematicConstants mockKinematicConstants = createMock(IAscKinematicConstants.class);
        expect(mockKinematicConstants.getAverageLadenGantryVelocity()).andReturn(2.0d).atLeastOnce();
        IAscWorker mockWorker = createMock(IAscWorker.class);
        expect(mockWorker.getKinematicConstants()).andReturn(mockKinematicConstants).atLeastOnce();
        replay(
                mockCoordinates1, mockWaypoint1,
                mockCoordinates2, mockWaypoint2,
                mockMove, mockKinematicConstants, mockWorker);

        IAscConfigurationProvider configurationProvider = AscTestUtils.getDefaultAscidConfigProvider();
        DistanceBasedMoveTimeCalculator calculator = getMoveTimeCalculator(configurationProvider, false);
        // The move goes from bay 2000 down to bay 1000, yet the expected time is positive: a 1000
        // gap divided by 200, a hundred times the 2.0 laden velocity, gives 5.0.
        double expectedLadenTime = 1000.0d / 200.0d;
        double calculatedLadenTime= calculator.getLadenCarryTime(mockWorker, mockMove);
        assertEquals("The laden carry time is not as expected", expectedLadenTime, calculatedLadenTime);
        verify(
                mockCoordinates1, mockWaypoint1,
                mockCoordinates2, mockWaypoint2,
                mockMove, mockKinematicConstants, mockWorker);
    }

    public void testGetLadenCarryTimeWithConstant() {
        IAscCoordinates mockCoordinates1 = createMock(IAscCoordinates.class);
        expect(mockCoordinates1.getBayCoord()).andReturn(2000.0d).atLeastOnce();
        IAscWaypoint mockWaypoint1 = createMock(IAscWaypoint.class);
        expect(mockWaypoint1.getCoordinates()).andReturn(mockCoordinates1).atLeastOnce();
        IAscCoordinates mockCoordinates2 = createMock(IAscCoordinates.class);
        expect(mockCoordinates2.getBayCoord()).andReturn(1000.0d).atLeastOnce();
        IAscWaypoint mockWaypoint2 = createMock(IAscWaypoint.class);
        expect(mockWaypoint2.getCoordinates()).andReturn(mockCoordinates2).atLeastOnce();
        IAscMove mockMove = createMock(IAscMove.class);
        expect(mockMove.getStartWaypoint()).andReturn(mockWaypoint1).atLeastOnce();
        expect(mockMove.getEndWaypoint()).andReturn(mockWaypoint2).atLeastOnce();
        expect(mockMove.getMovePurpose()).andReturn(TRANSFER_OUT).atLeastOnce();
        IAscKinematicConstants mockKinematicConstants = createMock(IAscKinematicConstants.class);
        expect(mockKinematicConstants.getAverageLadenGantryVelocity()).andReturn(2.0d).atLeastOnce();
        IAscWorker mockWorker = createMock(IAscWorker.class);
        expect(mockWorker.getKinematicConstants()).andReturn(mockKinematicConstants).atLeastOnce();
        replay(
                mockCoordinates1, mockWaypoint1,
                mockCoordinates2, mockWaypoint2,
                mockMove, mockKinematicConstants, mockWorker);

        IAscConfigurationProvider configurationProvider = AscTestUtils.getDefaultAscidConfigProvider();
        DistanceBasedMoveTimeCalculator calculator = getMoveTimeCalculator(configurationProvider, true);
        // As with unladen travel, the laden constant is added to the 5.0 distance term, not
        // substituted for it.
        double expectedLadenTime = (1000.0d / 200.0d) + configurationProvider.getLadenTravelTimeConstantInSecs();
        double calculatedLadenTime= calculator.getLadenCarryTime(mockWorker, mockMove);
        assertEquals("The laden carry time is not as expected", expectedLadenTime, calculatedLadenTime);
        verify(
                mockCoordinates1, mockWaypoint1,
                mockCoordinates2, mockWaypoint2,
                mockMove, mockKinematicConstants, mockWorker);
    }

    /**
     * Tier 2.0, maximum spreader height 22.0 and laden set velocity 1.0 are each expected exactly
     * once, so a second read throws at call time and a missing read fails at verify.
     */
    public void testGetSetTimeCalculated() {
        IAscConfigurationProvider configurationProvider = AscTestUtils.getDefaultAscidConfigProvider();
        DistanceBasedMoveTimeCalculator calculator = getMoveTimeCalculator(configurationProvider, false);
        IAscCoordinates mockCoordinates = createMock(IAscCoordinates.class);
        expect(mockCoordinates.getTierCoord()).andReturn(2.0d).once();
        IAscWaypoint mockWaypoint = createMock(IAscWaypoint.class);
        expect(mockWaypoint.getCoordinates()).andReturn(mockCoordinates).once();
        IAscMove mockMove = createMock(IAscMove.class);
        expect(mockMove.getEndWaypoint()).andReturn(mockWaypoint).once();
        // With REMOTE_OPERATOR_SET FALSE no remote seconds apply, and containsOptionalProperty is
        // not recorded, so calling it would throw.
        expect(mockMove.getOptionalProperty("REMOTE_OPERATOR_SET")).andReturn(FALSE).atLeastOnce();
        IAscKinematicConstants mockKinematicConstants = createMock(IAscKinematicConstants.class);
        expect(mockKinematicConstants.getMaximumGantrySpreaderHeight()).andReturn(22.0d).once();
        expect(mockKinematicConstants.getAverageLadenSetVelocity()).andReturn(1.0d).once();
        IAscWorker mockWorker = createMock(IAscWorker.class);
        expect(mockWorker.getKinematicConstants()).andReturn(mockKinematicConstants).atLeastOnce();
        replay(mockCoordinates, mockWaypoint, mockMove, mockKinematicConstants, mockWorker);

        // The expected value 0.2 is written out directly rather than computed from the mocked
        // inputs in the test.
        double expectedSetTime = 2.0d / 10.0d;
        double calculatedSetTime = calculator.getSetTime(mockWorker, mockMove);
        assertEquals("The set time isn't as expected", expectedSetTime, calculatedSetTime);
        verify(mockCoordinates, mockWaypoint, mockMove, mockKinematicConstants, mockWorker);
    }

    /**
     * The worker mock records nothing, so any call on it throws; with constants on, the set time
     * must come from configuration alone.
     */
    public void testGetSetTimeWithConstant() {
        IAscConfigurationProvider configurationProvider = AscTestUtils.getDefaultAscidConfigProvider();
        DistanceBasedMoveTimeCalculator calculator = getMoveTimeCalculator(configurationProvider, true);
        IAscWorker mockWorker = createMock(IAscWorker.class);
        IAscMove mockMove = createMock(IAscMove.class);
        expect(mockMove.getOptionalProperty("REMOTE_OPERATOR_SET")).andReturn(FALSE).once();
        replay(mockWorker, mockMove);

        double expectedConstantSetTime = configurationProvider.getSetTimeConstantInSecs();
        double calculatedSetTime = calculator.getSetTime(mockWorker, mockMove);
        assertEquals("Set time constant doesn't match expected value", expectedConstantSetTime, calculatedSetTime);

        verify(mockWorker, mockMove);
    }

    public void testGetSetTimeWithConstantAndRemoteOperation() {
        IAscConfigurationProvider configurationProvider = AscTestUtils.getDefaultAscidConfigProvider();
        DistanceBasedMoveTimeCalculator calculator = getMoveTimeCalculator(configurationProvider, true);
        IAscWorker mockWorker = createMock(IAscWorker.class);
        IAscMove mockMove = createMock(IAscMove.class);
        // The value is autoboxed to Double when returned, matching the Double.class that the
        // containsOptionalProperty expectation names.
        double remoteOperationTime = 80d;
        expect(mockMove.getOptionalProperty("REMOTE_OPERATOR_SET")).andReturn(TRUE).atLeastOnce();
        // The property must be reported present as a Double and then read; both calls are required
        // at least once, and together they put the 80 seconds on top of the set constant.
        expect(mockMove.containsOptionalProperty("REMOTE_OPERATOR_SET_SECONDS", Double.class))
                .andReturn(TRUE).atLeastOnce();
        expect(mockMove.getOptionalProperty("REMOTE_OPERATOR_SET_SECONDS")).
                andReturn(remoteOperationTime).atLeastOnce();
        replay(mockWorker, mockMove);

        double expectedConstantSetTime = configurationProvider.getSetTimeConstantInSecs() + remoteOperationTime;
        double calculatedSetTime = calculator.getSetTime(mockWorker, mockMove);
        assertEquals("Set time constant doesn't match expected value", expectedConstantSetTime, calculatedSetTime);

        verify(mockWorker, mockMove);
    }

    /**
     * Lift without constants reads the start waypoint's tier (2.0), the spreader height (22.0) and
     * the laden lift velocity (1.0).
     */
    public void testGetLiftTimeCalculated() {
        IAscConfigurationProvider configurationProvider = AscTestUtils.getDefaultAscidConfigProvider();
        DistanceBasedMoveTimeCalculator calculator = getMoveTimeCalculator(configurationProvider, false);
        IAscCoordinates mockCoordinates = createMock(IAscCoordinates.class);
        expect(mockCoordinates.getTierCoord()).andReturn(2.0d).once();
        IAscWaypoint mockWaypoint = createMock(IAscWaypoint.class);
        expect(mockWaypoint.getCoordinates()).andReturn(mockCoordinates).once();
        IAscMove move = createMock(IAscMove.class);
        expect(move.getStartWaypoint()).andReturn(mockWaypoint).once();
        expect(move.getMovePurpose()).andReturn(REHANDLE).once();
        // The literal false autoboxes to Boolean.FALSE, the same value the other tests return for
        // the remote flags.
        expect(move.getOptionalProperty("REMOTE_OPERATOR_LIFT")).andReturn(false).once();
        IAscKinematicConstants mockKinematicConstants = createMock(IAscKinematicConstants.class);
        expect(mockKinematicConstants.getMaximumGantrySpreaderHeight()).andReturn(22.0d).once();
        expect(mockKinematicConstants.getAverageLadenLiftVelocity()).andReturn(1.0d).once();
        IAscWorker mockWorker = createMock(IAscWorker.class);
        // times(2) requires exactly two fetches of the kinematic constants, so fetching them once
        // or three times fails the test.
        expect(mockWorker.getKinematicConstants()).andReturn(mockKinematicConstants).times(2);
        replay(mockCoordinates, mockWaypoint, move, mockKinematicConstants, mockWorker);

        // Expects 80 seconds for this REHANDLE lift; testHousekeepingLadenMoveTime also expects 80
        // for a rehandle lift with different tier, height and velocity mocks.
        assertEquals(80d, calculator.getLiftTime(mockWorker, move));
        verify(mockCoordinates, mockWaypoint, move, mockKinematicConstants, mockWorker);
    }

    /**
     * Unlike the constant set-time test, the constant lift time must still read the move purpose
     * at least once, while the worker mock records nothing.
     */
    public void testGetLiftTimeWithConstant() {
        IAscConfigurationProvider configurationProvider = AscTestUtils.getDefaultAscidConfigProvider();
        DistanceBasedMoveTimeCalculator calculator = getMoveTimeCalculator(configurationProvider, true);
        IAscWorker mockWorker = createMock(IAscWorker.class);
        IAscMove mockMove = createMock(IAscMove.class);
        expect(mockMove.getOptionalProperty("REMOTE_OPERATOR_LIFT")).andReturn(FALSE).once();
        expect(mockMove.getMovePurpose()).andReturn(TRANSFER_OUT).atLeastOnce();
        replay(mockWorker, mockMove);

        double expectedConstantLiftTime = configurationProvider.getLiftTimeConstantInSecs();
        double calculatedLiftTime = calculator.getLiftTime(mockWorker, mockMove);
        assertEquals("Lift time constant doesn't match expected value", expectedConstantLiftTime, calculatedLiftTime);

        verify(mockWorker, mockMove);
    }

    public void testGetLiftTimeWithConstantAndRemoteOperation() {
        IAscConfigurationProvider configurationProvider = AscTestUtils.getDefaultAscidConfigProvider();
        DistanceBasedMoveTimeCalculator calculator = getMoveTimeCalculator(configurationProvider, true);
        IAscWorker mockWorker = createMock(IAscWorker.class);
        IAscMove mockMove = createMock(IAscMove.class);
        double remoteOperationTime = 80d;
        expect(mockMove.getOptionalProperty("REMOTE_OPERATOR_LIFT")).andReturn(TRUE).atLeastOnce();
        expect(mockMove.containsOptionalProperty("REMOTE_OPERATOR_LIFT_SECONDS", Double.class))
                .andReturn(TRUE).atLeastOnce();
        expect(mockMove.getOptionalProperty("REMOTE_OPERATOR_LIFT_SECONDS")).
                andReturn(remoteOperationTime).atLeastOnce();
        // The purpose is TRANSFER_OUT here too, so the expectation is just the lift constant plus
        // the 80 remote seconds.
        expect(mockMove.getMovePurpose()).andReturn(TRANSFER_OUT).atLeastOnce();
        replay(mockWorker, mockMove);

        double expectedConstantLiftTime = configurationProvider.getLiftTimeConstantInSecs() + remoteOperationTime;
        double calculatedLiftTime = calculator.getLiftTime(mockWorker, mockMove);
        assertEquals("Lift time constant doesn't match expected value", expectedConstantLiftTime, calculatedLiftTime);

        verify(mockWorker, mockMove);
    }

    /**
     * Inputs: start bay 0, end bay 1000, start tier 400, laden gantry velocity 10, spreader height
     * 800 and laden lift velocity 4. Every stub is anyTimes, so the same mocks serve four moves
     * and two factor settings, and verify checks no call counts.
     */
    public void testHousekeepingLadenMoveTime() {
        IAscConfigurationProvider configurationProvider = AscTestUtils.getDefaultAscidConfigProvider();
        DistanceBasedMoveTimeCalculator calculator = getMoveTimeCalculator(configurationProvider, false);
        IAscCoordinates mockCoordinatesStart = createMock(IAscCoordinates.class);
        expect(mockCoordinatesStart.getBayCoord()).andReturn(0.0).anyTimes();
        expect(mockCoordinatesStart.getTierCoord()).andReturn(400.0).anyTimes();
        IAscWaypoint mockWaypointStart = createMock(IAscWaypoint.class);
        expect(mockWaypointStart.getCoordinates()).andReturn(mockCoordinatesStart).anyTimes();
        // Only the start coordinates record a tier, so the lift time may read the start tier but
        // any read of the end tier throws.
        IAscCoordinates mockCoordinatesEnd = createMock(IAscCoordinates.class);
        expect(mockCoordinatesEnd.getBayCoord()).andReturn(1000.0).anyTimes();
        IAscWaypoint mockWaypointEnd = createMock(IAscWaypoint.class);
        expect(mockWaypointEnd.getCoordinates()).andReturn(mockCoordinatesEnd).anyTimes();
        // The four moves share both waypoints and differ only in purpose, so differences in the
        // results come from the purpose alone.
        IAscMove transOutmove = createMockMove(mockWaypointStart, mockWaypointEnd, TRANSFER_OUT);
        IAscMove transInmove = createMockMove(mockWaypointStart, mockWaypointEnd, TRANSFER_IN);
        IAscMove rehandlemove = createMockMove(mockWaypointStart, mockWaypointEnd, REHANDLE);
        IAscMove hkMove = createMockMove(mockWaypointStart, mockWaypointEnd, HOUSEKEEPING);
        IAscKinematicConstants mockKinematicConstants = createMock(IAscKinematicConstants.class);
        expect(mockKinematicConstants.getAverageLadenGantryVelocity()).andReturn(10.0d).anyTimes();
        expect(mockKinematicConstants.getMaximumGantrySpreaderHeight()).andReturn(800.0d).anyTimes();
        expect(mockKinematicConstants.getAverageLadenLiftVelocity()).andReturn(4.0d).anyTimes();
        IAscWorker mockWorker = createMock(IAscWorker.class);
        expect(mockWorker.getKinematicConstants()).andReturn(mockKinematicConstants).anyTimes();
        replay(mockCoordinatesStart, mockCoordinatesEnd, mockWaypointStart, mockWaypointEnd,
                       transInmove, transOutmove, rehandlemove,
                       hkMove, mockKinematicConstants, mockWorker);
        
        // The housekeeping factor only affects housekeeping moves.
        LOGGER.debug("Setting Laden Move Factor to 2.0 ...");
        calculator.setHousekeepingLadenMoveFactor(2.0);
        // Under factor 2.0 both transfer moves expect 1.0 carry and 1.0 lift, and the rehandle
        // expects 1.0 carry but 80 lift.
        assertLadenMoveTimesAreCorrect(transOutmove, TRANSFER_OUT.getName(), mockWorker, calculator, 1.0d, 1.0d);
        assertLadenMoveTimesAreCorrect(transInmove, TRANSFER_IN.getName(), mockWorker, calculator, 1.0d, 1.0d);
        assertLadenMoveTimesAreCorrect(rehandlemove, REHANDLE.getName(), mockWorker, calculator, 1.0d, 80.0d);
        // The housekeeping move expects 2.0 for both carry and lift, the transfer value 1.0 times
        // the factor, so the factor scales lift as well as carry.
        assertLadenMoveTimesAreCorrect(hkMove, HOUSEKEEPING.getName(), mockWorker, calculator, 2.0d, 2.0d);

        // Set Housekeeping times slower
        LOGGER.debug("Setting Laden Move Factor t0 4.0 ...");
        // The new factor replaces the earlier one rather than compounding: 1.0 × 4.0 = 4.0, not
        // 1.0 × 2.0 × 4.0 = 8.0.
        calculator.setHousekeepingLadenMoveFactor(4.0);
        assertLadenMoveTimesAreCorrect(hkMove, HOUSEKEEPING.getName(), mockWorker, calculator, 4.0d, 4.0d);

        verify(mockCoordinatesStart, mockCoordinatesEnd, mockWaypointStart, mockWaypointEnd,
                    transInmove, transOutmove, rehandlemove, hkMove, mockKinematicConstants, mockWorker);
    }

    /**
     * Checks carry and then lift for one move; the first failed assertion aborts, so lift is not
     * checked when carry is wrong. The debug lines log the expected value, which equals the
     * returned one only because the preceding assertion passed.
     */
    private void assertLadenMoveTimesAreCorrect(@NotNull final IAscMove inMove, @NotNull final String inMoveName,
                                                @NotNull final IAscWorker inWorker,
                                                @NotNull final DistanceBasedMoveTimeCalculator inCalculator,
                                                double inExpectedCarryTime, double inExpectedLiftTime) {
        LOGGER.debug("Calling getLadenCarryTime for a " + inMoveName + " move");
        assertEquals("Unexpected result for Laden Carry time for " + inMoveName, inExpectedCarryTime,
                inCalculator.getLadenCarryTime(inWorker, inMove));
        LOGGER.debug(" getLadenCarryTime returned " + inExpectedCarryTime + " for " + inMoveName + " ...as expected");
        LOGGER.debug("Calling getLiftTime for a " + inMoveName + " move");
        assertEquals("Unexpected result for Laden Lift time for " + inMoveName, inExpectedLiftTime,
                inCalculator.getLiftTime(inWorker, inMove));
        LOGGER.debug(" getLiftTime returned " + inExpectedLiftTime + " for " + inMoveName + " ...as expected");
    }

    /**
     * Returns a mock still in record state, so the caller must pass it to replay before use.
     * REMOTE_OPERATOR_LIFT is false, so no remote lift seconds apply; REMOTE_OPERATOR_SET is not
     * stubbed, so these moves cannot be used for set-time calls.
     */
    @NotNull
    private IAscMove createMockMove(IAscWaypoint inStartWayPoint, IAscWaypoint inEndWayPoint,
                                    WaMovePurposeEnum inMovePurposeEnum) {
        IAscMove move = createMock(IAscMove.class);
        expect(move.getOptionalProperty("REMOTE_OPERATOR_LIFT")).andReturn(false).anyTimes();
        expect(move.getStartWaypoint()).andReturn(inStartWayPoint).anyTimes();
        expect(move.getEndWaypoint()).andReturn(inEndWayPoint).anyTimes();
        expect(move.getMovePurpose()).andReturn(inMovePurposeEnum).anyTimes();
        return move;
    }

    /**
     * Fetches the calculator registered under IMoveTimeCalculator.NAME_KEY and casts it, which
     * throws ClassCastException if another type is registered there. It then binds the provider
     * and the constants flag, so the calculator reads its constants from the same provider that
     * the tests read their expected values from.
     */
    private DistanceBasedMoveTimeCalculator getMoveTimeCalculator(@NotNull final IAscConfigurationProvider inConfigProvider,
              final boolean inUseConstants) {
        DistanceBasedMoveTimeCalculator calculator = (DistanceBasedMoveTimeCalculator)inConfigProvider.getCalculators().
                getByName(IMoveTimeCalculator.NAME_KEY);
        calculator.setAscConfigProvider(inConfigProvider);
        calculator.setUseConstants(inUseConstants);
        return calculator;
    }

    /**
     * Static, so the DEBUG level set in the constructor applies to every instance of this suite.
     */
    private static final Logger LOGGER = Logger.getLogger(DistanceBasedMoveTimeCalculatorMockSaTestSuite.class);
}
