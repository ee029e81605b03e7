/*
 * Unit tests for AgvStartTimeProvider, in JUnit 3 style with EasyMock partial mocks, covering
 * shouldDispatchNow and calculateStartTime. Each test builds the provider with createMockBuilder,
 * so only the listed helper methods are stubbed and the method under test runs its real code. It
 * then assigns the package-visible fields that method reads, records expectations, replays,
 * asserts and verifies. Replayed mocks reject unexpected calls and verify reports missing ones, so
 * each test also fixes which collaborators a path may touch and how often. Expected dates reuse
 * the same pushrate Date object, so comparisons are exact.
 */
package com.talbero.control.business.agv;

import com.talbero.control.business.dtm.DriveTimeManager;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.DateUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Extends TestCase, so JUnit 3 runs every public void method whose name starts with test; there is
 * no setUp, and each test creates its own mocks and provider.
 */
public class AgvStartTimeProviderMockTestSuite extends TestCase {

    /**
     * Twenty seconds that the load-move expectations add once per container on top of drive and
     * travel times; the discharge tests use it only to build their unladen drive times. It is
     * never passed to the provider, so these expectations assume the provider adds the same amount
     * itself.
     */
    private static final double ASC_SET_TIME = 20.0;

    /**
     * Named-test constructor in the JUnit 3 style, passing the test name to TestCase.
     */
    public AgvStartTimeProviderMockTestSuite(String inName) {
        super(inName);
    }

    // shouldDispatchNow related Tests
    public void testShouldDispatchNowWhenConfigProviderIsNull() throws BizViolation {
        // The control action mock is handed to the real four-argument constructor, whose other
        // arguments, the configuration provider among them, are null.
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        AgvStartTimeProvider agvStartTimeProvider = new AgvStartTimeProvider(null, null, ahtControlAction, null);
        IAhtMove iAhtMove = createMock(IAhtMove.class);

        // Neither mock is replayed or verified here, so the test checks only that a provider
        // without a configuration provider answers true.
        assertTrue(agvStartTimeProvider.shouldDispatchNow(iAhtMove));
    }

    /**
     * Configuration present but pushrate off: the answer must be true after a single pushrate
     * check.
     */
    public void testShouldDispatchNowWhenUsePushrateIsFalse() throws BizViolation {
        IAhtMove ahtMove = createMock(IAhtMove.class);
        // Partial mock: only isPushrateOn is stubbed, and shouldDispatchNow runs its real code.
        // EasyMock creates such class mocks without running a constructor, so the fields the
        // method reads are assigned by hand below.
        AgvStartTimeProvider agvStartTimeProvider =
                createMockBuilder(AgvStartTimeProvider.class).addMockedMethod("isPushrateOn").createMock();

        // A non-null configuration provider keeps the method from taking the null-provider path of
        // the previous test.
        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        expect(agvStartTimeProvider.isPushrateOn()).andReturn(false).once();

        // The move mock has no expectations, so any call the method makes on it during this path
        // fails the test.
        replay(agvStartTimeProvider, ahtMove);
        assertTrue(agvStartTimeProvider.shouldDispatchNow(ahtMove));
        verify(agvStartTimeProvider, ahtMove);
    }

    /**
     * Pushrate on and the AGV possibly blocking others: the answer is true without any call on the
     * move.
     */
    public void testShouldDispatchNowWhenAgvInTrafficBlockingPosition() throws BizViolation {
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        AgvStartTimeProvider agvStartTimeProvider =
                createMockBuilder(AgvStartTimeProvider.class)
                        .addMockedMethod("isPushrateOn")
                        .addMockedMethod("isAgvPossiblyBlockingOtherAgvs")
                        .createMock();

        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        // The control action is injected but given no expectations, so verify proves this path
        // calls nothing on it.
        agvStartTimeProvider._ahtControlAction = ahtControlAction;
        expect(agvStartTimeProvider.isPushrateOn()).andReturn(true).once();
        // A true blocking answer must settle the result; the move mock has no expectations, so the
        // status and kind of the move are not examined on this path.
        expect(agvStartTimeProvider.isAgvPossiblyBlockingOtherAgvs()).andReturn(true).once();

        replay(agvStartTimeProvider, ahtMove, ahtControlAction);
        assertTrue(agvStartTimeProvider.shouldDispatchNow(ahtMove));
        verify(agvStartTimeProvider, ahtMove, ahtControlAction);
    }

    /**
     * Pushrate on, no blocking, but the move is not in planned status: the answer is still true.
     */
    public void testShouldDispatchNowWhenMoveStatusIsNotPlanned() throws BizViolation {
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        AgvStartTimeProvider agvStartTimeProvider =
                createMockBuilder(AgvStartTimeProvider.class)
                        .addMockedMethod("isPushrateOn")
                        .addMockedMethod("isAgvPossiblyBlockingOtherAgvs")
                        .addMockedMethod("isAhtMoveStatusPlanned")
                        .createMock();

        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        agvStartTimeProvider._ahtControlAction = ahtControlAction;
        expect(agvStartTimeProvider.isPushrateOn()).andReturn(true).once();
        expect(agvStartTimeProvider.isAgvPossiblyBlockingOtherAgvs()).andReturn(false).once();
        // A false planned-status answer gives true, and the status check is made with the same
        // move object that was passed in.
        expect(agvStartTimeProvider.isAhtMoveStatusPlanned(ahtMove)).andReturn(false).once();
        // The move's key is read exactly once on this path; removing or repeating that call fails
        // the test.
        expect(ahtMove.getGkey()).andReturn(1L).once();

        replay(agvStartTimeProvider, ahtControlAction, ahtMove);
        assertTrue(agvStartTimeProvider.shouldDispatchNow(ahtMove));
        verify(agvStartTimeProvider, ahtControlAction, ahtMove);
    }

    /**
     * A planned move whose kind is YARD still gets a true answer.
     */
    public void testShouldDispatchNowWhenMoveKindIsYard() throws BizViolation {
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        AgvStartTimeProvider agvStartTimeProvider =
                createMockBuilder(AgvStartTimeProvider.class)
                        .addMockedMethod("isPushrateOn")
                        .addMockedMethod("isAgvPossiblyBlockingOtherAgvs")
                        .addMockedMethod("isAhtMoveStatusPlanned")
                        .addMockedMethod("getAhtMoveKind")
                        .createMock();

        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        agvStartTimeProvider._ahtControlAction = ahtControlAction;
        expect(agvStartTimeProvider.isPushrateOn()).andReturn(true).once();
        expect(agvStartTimeProvider.isAgvPossiblyBlockingOtherAgvs()).andReturn(false).once();
        expect(agvStartTimeProvider.isAhtMoveStatusPlanned(ahtMove)).andReturn(true).once();
        // The kind is asked for once, for the same move, and the value YARD leads to true; the key
        // is again read exactly once.
        expect(agvStartTimeProvider.getAhtMoveKind(ahtMove)).andReturn("YARD").once();
        expect(ahtMove.getGkey()).andReturn(1L).once();

        replay(agvStartTimeProvider, ahtControlAction, ahtMove);
        assertTrue(agvStartTimeProvider.shouldDispatchNow(ahtMove));
        verify(agvStartTimeProvider, ahtControlAction, ahtMove);
    }

    /**
     * A planned LOAD move reaches the drive-stage and crane-time lookup; a missing crane move time
     * gives true.
     */
    public void testShouldDispatchNowWhenPushrateTimeIsNull() throws BizViolation {
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        // Stage name returned by the stubbed determineDriveStage and reused to build the expected
        // AhtDriveStage argument.
        String driveStage = "Fetch";
        AgvStartTimeProvider agvStartTimeProvider =
                createMockBuilder(AgvStartTimeProvider.class)
                        .addMockedMethod("isPushrateOn")
                        .addMockedMethod("isAgvPossiblyBlockingOtherAgvs")
                        .addMockedMethod("isAhtMoveStatusPlanned")
                        .addMockedMethod("getAhtMoveKind")
                        .addMockedMethod("determineDriveStage")
                        .createMock();

        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        agvStartTimeProvider._ahtControlAction = ahtControlAction;
        expect(agvStartTimeProvider.isPushrateOn()).andReturn(true).once();
        expect(agvStartTimeProvider.isAgvPossiblyBlockingOtherAgvs()).andReturn(false).once();
        expect(agvStartTimeProvider.isAhtMoveStatusPlanned(ahtMove)).andReturn(true).once();
        expect(agvStartTimeProvider.getAhtMoveKind(ahtMove)).andReturn("LOAD").once();
        expect(agvStartTimeProvider.determineDriveStage(ahtMove)).andReturn(driveStage).once();
        expect(ahtMove.getGkey()).andReturn(1L).once();
        // EasyMock matches the AhtDriveStage argument with equals, so this expectation holds only
        // if the stage the provider builds from the Fetch name equals a fresh AhtDriveStage made
        // from the same name. Returning null here makes the method answer true.
        expect(ahtMove.getEstimatedCraneMoveTime(new AhtDriveStage(driveStage))).andReturn(null).once();

        replay(agvStartTimeProvider, ahtControlAction, ahtMove);
        assertTrue(agvStartTimeProvider.shouldDispatchNow(ahtMove));
        verify(agvStartTimeProvider, ahtControlAction, ahtMove);
    }

    // calculateStartTime related Tests
    public void testCalculateStartTimeWhenAgvLastKnownPositionIsUnknown() throws BizViolation {
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        IAhtWorker ahtWorker = createMock(IAhtWorker.class);

        Date dispatchTime = new Date();
        // The test uses -1.0 as the unladen drive time for an AGV whose last position is unknown.
        double unladenAgvDriveTimeInSeconds = -1.0;
        String driveStage = "Fetch";

        DriveTimeManager driveTimeManager = createMock(DriveTimeManager.class);
        IDriveTimeManagerProvider agvSchedulerSolveStatusHandler = createMock(IDriveTimeManagerProvider.class);
        // shouldDispatchNow is stubbed so that calculateStartTime's own logic is tested alone;
        // getCurrentTime is stubbed so the expected Date is fixed in advance.
        AgvStartTimeProvider agvStartTimeProvider = createMockBuilder(AgvStartTimeProvider.class)
                .addMockedMethod("getCurrentTime")
                .addMockedMethod("shouldDispatchNow")
                .addMockedMethod("calculateUnladenDriveTime")
                .createMock();

        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        agvStartTimeProvider._ahtControlAction = ahtControlAction;
        // Only driveTimeManager, not this provider mock, is listed in replay and verify below.
        agvStartTimeProvider._driveTimeManagerProvider = agvSchedulerSolveStatusHandler;

        // A false answer sends calculateStartTime down the path that computes a start time instead
        // of dispatching at once.
        expect(agvStartTimeProvider.shouldDispatchNow(ahtMove)).andReturn(false).once();
        expect(agvStartTimeProvider.getCurrentTime()).andReturn(dispatchTime).once();
        expect(agvStartTimeProvider._ahtControlAction.getMove()).andReturn(ahtMove).once();
        expect(agvStartTimeProvider._driveTimeManagerProvider.getDriveTimeManager()).andReturn(driveTimeManager).once();
        expect(agvStartTimeProvider.calculateUnladenDriveTime()).andReturn(unladenAgvDriveTimeInSeconds).once();
        // On this path the worker is fetched from the control action and its name key read exactly
        // once.
        expect(agvStartTimeProvider._ahtControlAction.getWorker()).andReturn(ahtWorker).once();
        expect(ahtWorker.getNameKey()).andReturn("name").once();
        // EasyMock uses the once() getMove expectation first and this one for any further getMove
        // calls.
        expect(agvStartTimeProvider._ahtControlAction.getMove()).andReturn(ahtMove).anyTimes();

        replay(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager);
        // The result equals dispatchTime, the value getCurrentTime was stubbed to return.
        assertEquals(agvStartTimeProvider.calculateStartTime(), dispatchTime);
        verify(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager);
    }

    /**
     * A discharge move subtracts only the unladen drive time from the pushrate time.
     */
    public void testCalculateStartTimeWhenMoveKindIsDischarge() throws BizViolation {
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        Date dispatchTime = new Date();
        // Pushrate target 60 seconds ahead; the same Date is injected into _pushrateTime below, so
        // provider and expectation share one value.
        Date pushrateTime = DateUtil.getDateSecondsFromNow(60L);
        // 20 + 6 gives 26 seconds of unladen driving.
        double unladenAgvDriveTimeInSeconds = ASC_SET_TIME + 6.0;

        DriveTimeManager driveTimeManager = createMock(DriveTimeManager.class);
        IDriveTimeManagerProvider agvSchedulerSolveStatusHandler = createMock(IDriveTimeManagerProvider.class);
        AgvStartTimeProvider agvStartTimeProvider = createMockBuilder(AgvStartTimeProvider.class)
                .addMockedMethod("getCurrentTime")
                .addMockedMethod("shouldDispatchNow")
                .addMockedMethod("calculateUnladenDriveTime")
                .addMockedMethod("getAhtMoveKind")
                .createMock();

        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        agvStartTimeProvider._ahtControlAction = ahtControlAction;
        agvStartTimeProvider._driveTimeManagerProvider = agvSchedulerSolveStatusHandler;
        // No twin control action for a single discharge move.
        agvStartTimeProvider._twinAhtControlAction = null;
        agvStartTimeProvider._pushrateTime = pushrateTime;

        expect(agvStartTimeProvider.shouldDispatchNow(ahtMove)).andReturn(false).once();
        expect(agvStartTimeProvider.getCurrentTime()).andReturn(dispatchTime).once();
        expect(agvStartTimeProvider._ahtControlAction.getMove()).andReturn(ahtMove).once();
        expect(agvStartTimeProvider._driveTimeManagerProvider.getDriveTimeManager()).andReturn(driveTimeManager).once();
        expect(agvStartTimeProvider.calculateUnladenDriveTime()).andReturn(unladenAgvDriveTimeInSeconds).once();
        // DSCH is the kind that selects the discharge branch; no laden time, ASC travel time or
        // twin check is stubbed or expected.
        expect(agvStartTimeProvider.getAhtMoveKind(ahtMove)).andReturn("DSCH").once();

        replay(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager);
        // Expected start is pushrate minus 26 s, about 34 s from now and still after dispatchTime,
        // so the computed time is kept. The cast to long drops any fractional seconds before
        // conversion to milliseconds.
        assertEquals(agvStartTimeProvider.calculateStartTime(), new Date(pushrateTime.getTime() - TimeUnit.SECONDS.toMillis((long) unladenAgvDriveTimeInSeconds)));
        verify(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager);
    }

    /**
     * When the computed start falls before the current time, the current time is returned instead.
     */
    public void testCalculateStartTimeWhenMoveKindIsDischargeAndDispatchTimeIsStale() throws BizViolation {
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        Date dispatchTime = new Date();
        // Pushrate target only 20 seconds ahead.
        Date pushrateTime = DateUtil.getDateSecondsFromNow(20L);
        // 20 + 6 + 20 gives a 46-second unladen drive, longer than the time left before the
        // pushrate target.
        double unladenAgvDriveTimeInSeconds = ASC_SET_TIME + 6.0 + 20.0;

        DriveTimeManager driveTimeManager = createMock(DriveTimeManager.class);
        IDriveTimeManagerProvider agvSchedulerSolveStatusHandler = createMock(IDriveTimeManagerProvider.class);
        AgvStartTimeProvider agvStartTimeProvider = createMockBuilder(AgvStartTimeProvider.class)
                .addMockedMethod("getCurrentTime")
                .addMockedMethod("shouldDispatchNow")
                .addMockedMethod("calculateUnladenDriveTime")
                .addMockedMethod("getAhtMoveKind")
                .createMock();

        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        agvStartTimeProvider._ahtControlAction = ahtControlAction;
        agvStartTimeProvider._driveTimeManagerProvider = agvSchedulerSolveStatusHandler;
        agvStartTimeProvider._twinAhtControlAction = null;
        agvStartTimeProvider._pushrateTime = pushrateTime;

        expect(agvStartTimeProvider.shouldDispatchNow(ahtMove)).andReturn(false).once();
        expect(agvStartTimeProvider.getCurrentTime()).andReturn(dispatchTime).once();
        expect(agvStartTimeProvider._ahtControlAction.getMove()).andReturn(ahtMove).once();
        expect(agvStartTimeProvider._driveTimeManagerProvider.getDriveTimeManager()).andReturn(driveTimeManager).once();
        expect(agvStartTimeProvider.calculateUnladenDriveTime()).andReturn(unladenAgvDriveTimeInSeconds).once();
        expect(agvStartTimeProvider.getAhtMoveKind(ahtMove)).andReturn("DSCH").once();

        replay(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager);
        // Pushrate minus 46 s lands about 26 s before dispatchTime, so the expected result is
        // dispatchTime itself rather than a time in the past.
        assertEquals(agvStartTimeProvider.calculateStartTime(), dispatchTime);
        verify(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager);
    }

    public void testCalculateStartTimeWhenMoveKindIsLoadAndUnLadenDriveTimeIsLarger() throws BizViolation {
        // unladen drive times are larger here. It is expected that unladen drive time is used in calculating dispatch time.
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        Date dispatchTime = new Date();
        Date pushrateTime = DateUtil.getDateSecondsFromNow(600L);
        double unladenAgvDriveTimeInSeconds = 26.0;
        double ladenAgvDriveTimeInSeconds = 7.0;
        // ASC travel time of 5 s, below the 26 s unladen drive, so it does not set the first leg.
        long ascTravelTimeInSecs = 5L;

        DriveTimeManager driveTimeManager = createMock(DriveTimeManager.class);
        IDriveTimeManagerProvider agvSchedulerSolveStatusHandler = createMock(IDriveTimeManagerProvider.class);
        AgvStartTimeProvider agvStartTimeProvider = createMockBuilder(AgvStartTimeProvider.class)
                .addMockedMethod("getCurrentTime")
                .addMockedMethod("shouldDispatchNow")
                .addMockedMethod("calculateUnladenDriveTime")
                .addMockedMethod("getAhtMoveKind")
                .addMockedMethod("calculateLadenDriveTimeForSingleLoadMove")
                .addMockedMethod("isFirstTwinControlAction")
                .addMockedMethod("getAscTravelTimeInSecs")
                .createMock();

        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        agvStartTimeProvider._ahtControlAction = ahtControlAction;
        agvStartTimeProvider._driveTimeManagerProvider = agvSchedulerSolveStatusHandler;
        agvStartTimeProvider._twinAhtControlAction = null;
        agvStartTimeProvider._pushrateTime = pushrateTime;

        expect(agvStartTimeProvider.shouldDispatchNow(ahtMove)).andReturn(false).once();
        expect(agvStartTimeProvider.getCurrentTime()).andReturn(dispatchTime).once();
        expect(agvStartTimeProvider._ahtControlAction.getMove()).andReturn(ahtMove).once();
        expect(agvStartTimeProvider._driveTimeManagerProvider.getDriveTimeManager()).andReturn(driveTimeManager).once();
        expect(agvStartTimeProvider.calculateUnladenDriveTime()).andReturn(unladenAgvDriveTimeInSeconds).once();
        expect(agvStartTimeProvider.getAhtMoveKind(ahtMove)).andReturn("LOAD").once();
        // Laden drive time for the single load move is fetched once and added after the larger of
        // unladen and ASC travel time.
        expect(agvStartTimeProvider.calculateLadenDriveTimeForSingleLoadMove()).andReturn(ladenAgvDriveTimeInSeconds).once();
        // Not the first of a twin pair, so the single-move calculation applies and the control
        // action is not asked for a related action.
        expect(agvStartTimeProvider.isFirstTwinControlAction()).andReturn(false).once();
        expect(agvStartTimeProvider.getAscTravelTimeInSecs()).andReturn(ascTravelTimeInSecs).once();

        replay(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager);
        // Expected offset: max(26 unladen, 5 ASC) + 7 laden + 20 = 53 s, putting the start about
        // 547 s from now.
        assertEquals(agvStartTimeProvider.calculateStartTime(), new Date(pushrateTime.getTime() - TimeUnit.SECONDS.toMillis((long) (unladenAgvDriveTimeInSeconds + ladenAgvDriveTimeInSeconds + ASC_SET_TIME))));
        verify(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager);
    }

    /**
     * Same single load move, but the ASC travel time now exceeds the unladen drive and replaces it
     * in the offset.
     */
    public void testCalculateStartTimeForSingleLoadMoveWhenAscTravelTimeIsLarger() throws BizViolation {
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        Date dispatchTime = new Date();
        Date pushrateTime = DateUtil.getDateSecondsFromNow(600L);
        double unladenAgvDriveTimeInSeconds = 6.0;
        double ladenAgvDriveTimeInSeconds = 7.0;
        // 15 s of ASC travel time against only 6 s of unladen driving.
        long ascTravelTimeInSecs = 15L;

        DriveTimeManager driveTimeManager = createMock(DriveTimeManager.class);
        IDriveTimeManagerProvider agvSchedulerSolveStatusHandler = createMock(IDriveTimeManagerProvider.class);
        AgvStartTimeProvider agvStartTimeProvider = createMockBuilder(AgvStartTimeProvider.class)
                .addMockedMethod("getCurrentTime")
                .addMockedMethod("shouldDispatchNow")
                .addMockedMethod("calculateUnladenDriveTime")
                .addMockedMethod("getAhtMoveKind")
                .addMockedMethod("calculateLadenDriveTimeForSingleLoadMove")
                .addMockedMethod("isFirstTwinControlAction")
                .addMockedMethod("getAscTravelTimeInSecs")
                .createMock();

        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        agvStartTimeProvider._ahtControlAction = ahtControlAction;
        agvStartTimeProvider._driveTimeManagerProvider = agvSchedulerSolveStatusHandler;
        agvStartTimeProvider._twinAhtControlAction = null;
        agvStartTimeProvider._pushrateTime = pushrateTime;

        expect(agvStartTimeProvider.shouldDispatchNow(ahtMove)).andReturn(false).once();
        expect(agvStartTimeProvider.getCurrentTime()).andReturn(dispatchTime).once();
        expect(agvStartTimeProvider._ahtControlAction.getMove()).andReturn(ahtMove).once();
        expect(agvStartTimeProvider._driveTimeManagerProvider.getDriveTimeManager()).andReturn(driveTimeManager).once();
        expect(agvStartTimeProvider.calculateUnladenDriveTime()).andReturn(unladenAgvDriveTimeInSeconds).once();
        expect(agvStartTimeProvider.getAhtMoveKind(ahtMove)).andReturn("LOAD").once();
        expect(agvStartTimeProvider.calculateLadenDriveTimeForSingleLoadMove()).andReturn(ladenAgvDriveTimeInSeconds).once();
        expect(agvStartTimeProvider.isFirstTwinControlAction()).andReturn(false).once();
        expect(agvStartTimeProvider.getAscTravelTimeInSecs()).andReturn(ascTravelTimeInSecs).once();

        replay(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager);
        // Expected offset: max(6, 15) + 7 + 20 = 42 s, about 558 s from now; the unladen drive
        // time no longer counts.
        assertEquals(agvStartTimeProvider.calculateStartTime(), new Date(pushrateTime.getTime() - TimeUnit.SECONDS.toMillis((long) (ascTravelTimeInSecs + ladenAgvDriveTimeInSeconds + ASC_SET_TIME))));
        verify(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager);
    }

    /**
     * Twin load moves where the 15 s ASC travel time exceeds the unladen drive and the second
     * laden drive.
     */
    public void testCalculateStartTimeForTwinLoadMovesWhenAscTravelTimesAreLarger() throws BizViolation {
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        IAhtControlAction twinAhtControlAction = createMock(IAhtControlAction.class);
        Date dispatchTime = new Date();
        Date pushrateTime = DateUtil.getDateSecondsFromNow(600L);
        double unladenAgvDriveTimeInSeconds = 4.0;
        // Laden drive times for the first and second container; element 0 is also what the
        // single-move laden calculation returns.
        double[] twinLadenDriveTimeInSeconds = {3.0, 5.0};
        long ascTravelTimeInSecs = 15L;

        DriveTimeManager driveTimeManager = createMock(DriveTimeManager.class);
        IDriveTimeManagerProvider agvSchedulerSolveStatusHandler = createMock(IDriveTimeManagerProvider.class);
        AgvStartTimeProvider agvStartTimeProvider = createMockBuilder(AgvStartTimeProvider.class)
                .addMockedMethod("getCurrentTime")
                .addMockedMethod("shouldDispatchNow")
                .addMockedMethod("calculateUnladenDriveTime")
                .addMockedMethod("getAhtMoveKind")
                .addMockedMethod("calculateLadenDriveTimeForSingleLoadMove")
                .addMockedMethod("isFirstTwinControlAction")
                .addMockedMethod("getAscTravelTimeInSecs")
                .addMockedMethod("calculateLadenDriveTimeForTwinLoadMove")
                .createMock();

        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        agvStartTimeProvider._ahtControlAction = ahtControlAction;
        agvStartTimeProvider._driveTimeManagerProvider = agvSchedulerSolveStatusHandler;
        // Starts null; the twin action is obtained through getRelatedControlAction, expected
        // exactly once below.
        agvStartTimeProvider._twinAhtControlAction = null;
        agvStartTimeProvider._pushrateTime = pushrateTime;

        expect(agvStartTimeProvider.shouldDispatchNow(ahtMove)).andReturn(false).once();
        expect(agvStartTimeProvider.getCurrentTime()).andReturn(dispatchTime).once();
        expect(agvStartTimeProvider._ahtControlAction.getMove()).andReturn(ahtMove).once();
        expect(agvStartTimeProvider._driveTimeManagerProvider.getDriveTimeManager()).andReturn(driveTimeManager).once();
        expect(agvStartTimeProvider.calculateUnladenDriveTime()).andReturn(unladenAgvDriveTimeInSeconds).once();
        expect(agvStartTimeProvider.getAhtMoveKind(ahtMove)).andReturn("LOAD").once();
        expect(agvStartTimeProvider.calculateLadenDriveTimeForSingleLoadMove()).andReturn(twinLadenDriveTimeInSeconds[0]).once();
        // First of a twin pair, which makes the provider fetch the related action and the twin
        // laden times.
        expect(agvStartTimeProvider.isFirstTwinControlAction()).andReturn(true).once();
        expect(agvStartTimeProvider.getAscTravelTimeInSecs()).andReturn(ascTravelTimeInSecs).once();
        expect(agvStartTimeProvider._ahtControlAction.getRelatedControlAction()).andReturn(twinAhtControlAction).once();
        expect(agvStartTimeProvider.calculateLadenDriveTimeForTwinLoadMove()).andReturn(twinLadenDriveTimeInSeconds).once();
        // After the first once() call, getAscTravelTimeInSecs may be called any number of further
        // times, each returning 15 s.
        expect(agvStartTimeProvider.getAscTravelTimeInSecs()).andReturn(ascTravelTimeInSecs).anyTimes();

        // twinAhtControlAction has no expectations, so verify proves the provider only receives it
        // and calls nothing on it.
        replay(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager, twinAhtControlAction);
        // Offset 3 + 30 + 40 = 73 s, where 30 is twice the 15 s ASC time and 40 twice
        // ASC_SET_TIME. It fits a first leg of max(4 unladen, 15 ASC) + 3 laden + 20 and a second
        // of max(5 laden, 15 ASC) + 20.
        assertEquals(agvStartTimeProvider.calculateStartTime(), new Date(pushrateTime.getTime() - TimeUnit.SECONDS.toMillis((long) (twinLadenDriveTimeInSeconds[0] + 30.0 + 40.0))));
        verify(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager, twinAhtControlAction);
    }

    /**
     * Twin load moves where the drive times exceed the 6 s ASC travel time in both legs.
     */
    public void testCalculateStartTimeForTwinLoadMovesWhenDriveTimesAreLarger() throws BizViolation {
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        IAhtControlAction twinAhtControlAction = createMock(IAhtControlAction.class);
        Date dispatchTime = new Date();
        Date pushrateTime = DateUtil.getDateSecondsFromNow(600L);
        double unladenAgvDriveTimeInSeconds = 26.0;
        double[] twinLadenDriveTimeInSeconds = {5.0, 8.0};
        // 6 s of ASC travel, below both the 26 s unladen drive and the 8 s second laden drive.
        long ascTravelTimeInSecs = 6L;

        DriveTimeManager driveTimeManager = createMock(DriveTimeManager.class);
        IDriveTimeManagerProvider agvSchedulerSolveStatusHandler = createMock(IDriveTimeManagerProvider.class);
        AgvStartTimeProvider agvStartTimeProvider = createMockBuilder(AgvStartTimeProvider.class)
                .addMockedMethod("getCurrentTime")
                .addMockedMethod("shouldDispatchNow")
                .addMockedMethod("calculateUnladenDriveTime")
                .addMockedMethod("getAhtMoveKind")
                .addMockedMethod("calculateLadenDriveTimeForSingleLoadMove")
                .addMockedMethod("isFirstTwinControlAction")
                .addMockedMethod("getAscTravelTimeInSecs")
                .addMockedMethod("calculateLadenDriveTimeForTwinLoadMove")
                .createMock();

        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        agvStartTimeProvider._ahtControlAction = ahtControlAction;
        agvStartTimeProvider._driveTimeManagerProvider = agvSchedulerSolveStatusHandler;
        agvStartTimeProvider._twinAhtControlAction = null;
        agvStartTimeProvider._pushrateTime = pushrateTime;

        expect(agvStartTimeProvider.shouldDispatchNow(ahtMove)).andReturn(false).once();
        expect(agvStartTimeProvider.getCurrentTime()).andReturn(dispatchTime).once();
        expect(agvStartTimeProvider._ahtControlAction.getMove()).andReturn(ahtMove).once();
        expect(agvStartTimeProvider._driveTimeManagerProvider.getDriveTimeManager()).andReturn(driveTimeManager).once();
        expect(agvStartTimeProvider.calculateUnladenDriveTime()).andReturn(unladenAgvDriveTimeInSeconds).once();
        expect(agvStartTimeProvider.getAhtMoveKind(ahtMove)).andReturn("LOAD").once();
        expect(agvStartTimeProvider.calculateLadenDriveTimeForSingleLoadMove()).andReturn(twinLadenDriveTimeInSeconds[0]).once();
        expect(agvStartTimeProvider.isFirstTwinControlAction()).andReturn(true).once();
        expect(agvStartTimeProvider.getAscTravelTimeInSecs()).andReturn(ascTravelTimeInSecs).once();
        expect(agvStartTimeProvider._ahtControlAction.getRelatedControlAction()).andReturn(twinAhtControlAction).once();
        expect(agvStartTimeProvider.calculateLadenDriveTimeForTwinLoadMove()).andReturn(twinLadenDriveTimeInSeconds).once();
        expect(agvStartTimeProvider.getAscTravelTimeInSecs()).andReturn(ascTravelTimeInSecs).anyTimes();

        replay(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager, twinAhtControlAction);
        // Offset 26 + 5 + 8 + 40 = 79 s: max(26, 6) + 5 + 20 for the first container and max(8, 6)
        // + 20 for the second, about 521 s from now.
        assertEquals(agvStartTimeProvider.calculateStartTime(), new Date(pushrateTime.getTime() - TimeUnit.SECONDS.toMillis((long) (unladenAgvDriveTimeInSeconds + twinLadenDriveTimeInSeconds[0] + twinLadenDriveTimeInSeconds[1] + 40.0))));
        verify(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager, twinAhtControlAction);
    }

    /**
     * Mixed twin case: the drive time wins in the first leg and the ASC travel time in the second.
     */
    public void testCalculateStartTimeForTwinLoadMoves() throws BizViolation {
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IAhtControlAction ahtControlAction = createMock(IAhtControlAction.class);
        IAhtControlAction twinAhtControlAction = createMock(IAhtControlAction.class);
        Date dispatchTime = new Date();
        Date pushrateTime = DateUtil.getDateSecondsFromNow(600L);
        double unladenAgvDriveTimeInSeconds = 26.0;
        // The second laden drive of 1 s is shorter than the 3 s ASC travel time set below.
        double[] twinLadenDriveTimeInSeconds = {3.0, 1.0};
        long ascTravelTimeInSecs = 3L;

        DriveTimeManager driveTimeManager = createMock(DriveTimeManager.class);
        IDriveTimeManagerProvider agvSchedulerSolveStatusHandler = createMock(IDriveTimeManagerProvider.class);
        AgvStartTimeProvider agvStartTimeProvider = createMockBuilder(AgvStartTimeProvider.class)
                .addMockedMethod("getCurrentTime")
                .addMockedMethod("shouldDispatchNow")
                .addMockedMethod("calculateUnladenDriveTime")
                .addMockedMethod("getAhtMoveKind")
                .addMockedMethod("calculateLadenDriveTimeForSingleLoadMove")
                .addMockedMethod("isFirstTwinControlAction")
                .addMockedMethod("getAscTravelTimeInSecs")
                .addMockedMethod("calculateLadenDriveTimeForTwinLoadMove")
                .createMock();

        agvStartTimeProvider._configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        agvStartTimeProvider._ahtControlAction = ahtControlAction;
        agvStartTimeProvider._driveTimeManagerProvider = agvSchedulerSolveStatusHandler;
        agvStartTimeProvider._twinAhtControlAction = null;
        agvStartTimeProvider._pushrateTime = pushrateTime;

        expect(agvStartTimeProvider.shouldDispatchNow(ahtMove)).andReturn(false).once();
        expect(agvStartTimeProvider.getCurrentTime()).andReturn(dispatchTime).once();
        expect(agvStartTimeProvider._ahtControlAction.getMove()).andReturn(ahtMove).once();
        expect(agvStartTimeProvider._driveTimeManagerProvider.getDriveTimeManager()).andReturn(driveTimeManager).once();
        expect(agvStartTimeProvider.calculateUnladenDriveTime()).andReturn(unladenAgvDriveTimeInSeconds).once();
        expect(agvStartTimeProvider.getAhtMoveKind(ahtMove)).andReturn("LOAD").once();
        expect(agvStartTimeProvider.calculateLadenDriveTimeForSingleLoadMove()).andReturn(twinLadenDriveTimeInSeconds[0]).once();
        expect(agvStartTimeProvider.isFirstTwinControlAction()).andReturn(true).once();
        expect(agvStartTimeProvider.getAscTravelTimeInSecs()).andReturn(ascTravelTimeInSecs).once();
        expect(agvStartTimeProvider._ahtControlAction.getRelatedControlAction()).andReturn(twinAhtControlAction).once();
        expect(agvStartTimeProvider.calculateLadenDriveTimeForTwinLoadMove()).andReturn(twinLadenDriveTimeInSeconds).once();
        // Further ASC travel time lookups after the first one also return 3 s.
        expect(agvStartTimeProvider.getAscTravelTimeInSecs()).andReturn(ascTravelTimeInSecs).anyTimes();

        replay(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager, twinAhtControlAction);
        // Offset 26 + 3 + 3 + 40 = 72 s: max(26, 3) + 3 + 20 for the first container and max(1, 3)
        // + 20 for the second, so each leg takes its own larger value.
        assertEquals(agvStartTimeProvider.calculateStartTime(), new Date(pushrateTime.getTime() - TimeUnit.SECONDS.toMillis((long) (unladenAgvDriveTimeInSeconds + twinLadenDriveTimeInSeconds[0] + ascTravelTimeInSecs + 40.0))));
        verify(agvStartTimeProvider, ahtControlAction, ahtMove, driveTimeManager, twinAhtControlAction);
    }
}
