/*
 * Tests how the AGV parking decker solver handles charge requests when several other AGVs are
 * already charging. Each test first clears all four AGVs' last known positions. Inside a Hibernate
 * session it places other AGVs on given stacks and sets their charging flags, then closes the
 * session. It then solves the AGV_PARKING_DECKER problem for one AGV, using a test configuration
 * provider whose TZ charging ranges are overridden. The returned ParkingSpotCompletionEvent is
 * checked for either a chosen spot or a failure to deck.
 */
package com.talbero.control.portal.optimization.parking;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.parking.ParkingDeckerTestConfigurationProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParkingDeckerChargingMaxTpsSaTestSuite extends ParkingDeckerBaseTestCase {

    public ParkingDeckerChargingMaxTpsSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Testing max charge tps limit in SA
     * With the charging tps limit reached, a charge request for the tested agv cannot be decked.
     * @throws BizViolation - the auto generated template test harness exception
     */
    public void testMaxChargingTpsOccupied() throws BizViolation {
        // Positions are cleared in their own session before this test opens one, so AGVs placed by
        // an earlier test don't stay on stacks.
        clearAgvPositions();
        startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_otherAgvGkey, "C002003");
        getOtherAgv().setCheIsCharging(true);

        DriveTimeTestUtils.placeAgvInPosition(_agv3Gkey, "C003003");
        getAgv3().setCheIsCharging(true);

        DriveTimeTestUtils.placeAgvInPosition(_agv4Gkey, "C004003");
        getAgv4().setCheIsCharging(true);

        endHibernate();
        // With the other AGV, AGV3 and AGV4 all charging, a charge request for the test AGV must
        // come back as failed to deck.
        createContextRunSolverAndExpectFailedToDeck();
    }


    /**
     * Testing max charge tps limit in SA
     * After one more AGV is sent to a charging spot and the limit is reached, a further charge request
     * cannot be decked.
     * @throws BizViolation - the auto generated template test harness exception
     */
    public void testAgvOverLimitNotSentToCharge() throws BizViolation {
        clearAgvPositions();
        startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_otherAgvGkey, "C002003");
        getOtherAgv().setCheIsCharging(true);

        DriveTimeTestUtils.placeAgvInPosition(_agv3Gkey, "C003003");
        getAgv3().setCheIsCharging(true);

        endHibernate();
        // Only two AGVs are charging here, so AGV4's charge request is decked, and the first
        // charging rack, B001003, is expected.
        createContextRunSolverAndAnalyzeResult(_agv4Gkey, true, "B001003");

        // Predispatches a real service move for AGV4, so its drive instruction now targets B001003
        // as well.
        assertServiceMoveDestSlot(_agv4Gkey, true, "B001003");

        // With AGV4's move now pending, the same charge request for the test AGV is expected to
        // fail to deck.
        createContextRunSolverAndExpectFailedToDeck();

        startHibernateAtYard1111();
        // Removes the moves created by the predispatch, so later tests start with no pending
        // service moves.
        ControlTestUtils.purgeMovesAndHistory();
        endHibernate();
    }

    /**
     * Testing max charge tps limit in SA
     * after setting up the agvs over the max charging tps limit, the tested
     * agv should be parked in one of his qualified parking spots not in the charging spots.
     * @throws BizViolation - the auto generated template test harness exception
     */
    public void testOverTheLimitAgvComesToParkNotToCharge() throws BizViolation {
        clearAgvPositions();
        startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_otherAgvGkey, "B002003");
        getOtherAgv().setCheIsCharging(true);

        DriveTimeTestUtils.placeAgvInPosition(_agv3Gkey, "B003003");
        getAgv3().setCheIsCharging(true);

        DriveTimeTestUtils.placeAgvInPosition(_agv4Gkey, "B004003");
        getAgv4().setCheIsCharging(true);

        endHibernate();
        // This is a parking request, not a charge request, so the solver searches _tzKeyList and
        // the expected result is the ordinary stack B001001.
        createContextRunSolverAndAnalyzeResult(_testAgvGkey, false, "B001001");
    }

    /**
     * Testing max charge tps limit in SA
     * @throws BizViolation - the auto generated template test harness exception
     */
    public void testMaxChargingTpsOccupiedButOneAgvIsNotCharging() throws BizViolation {
        clearAgvPositions();
        startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_otherAgvGkey, "B002003");
        getOtherAgv().setCheIsCharging(true);

        DriveTimeTestUtils.placeAgvInPosition(_agv3Gkey, "B003003");
        getAgv3().setCheIsCharging(true);

        DriveTimeTestUtils.placeAgvInPosition(_agv4Gkey, "B004003");
        // AGV4 stands on a charging rack but is not flagged as charging, so the test AGV's charge
        // request is still decked to B001003.
        getAgv4().setCheIsCharging(false);

        endHibernate();
        createContextRunSolverAndAnalyzeResult(_testAgvGkey, true, "B001003");
    }

    /**
     * A charge request searches an empty TZ list, with the isChargeRequest property set. A parking
     * request passes _tzKeyList and null properties. In both cases the test AGV must have to move
     * (current position not OK) and must not fail to deck.
     */
    private void createContextRunSolverAndAnalyzeResult(@NotNull Serializable inAgvKey, boolean inIsChargeRequest, @NotNull
    String inExpectedResult) {

        List tzKeyList = (inIsChargeRequest) ? new ArrayList() : _tzKeyList;
        IOptionalProperties deckingProperties = createDeckingPropertiesWithChargeRequestTrue(inIsChargeRequest);
        ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(inAgvKey, tzKeyList, deckingProperties);
        ParkingSpotCompletionEvent solveCompletionEvent = runSolverWithTestConfProvider(solveContext);
        LOGGER.info(solveCompletionEvent);

        String chosenParkingSpot = solveCompletionEvent.getChosenParkingSpot();

        assertFalse(solveCompletionEvent.isCurrentPositionOK());
        assertFalse(solveCompletionEvent.isFailedToDeck());
        assertEquals(inExpectedResult, chosenParkingSpot);
    }

    /**
     * Always sends a charge request for the test AGV with an empty TZ list, and passes only if the
     * solver reports failed to deck.
     */
    private void createContextRunSolverAndExpectFailedToDeck() {
        IOptionalProperties deckingProperties = createDeckingPropertiesWithChargeRequestTrue(true);
        ParkingDeckerSolveContext solveContext =
                new ParkingDeckerSolveContext(_testAgvGkey, new ArrayList(), deckingProperties);
        ParkingSpotCompletionEvent solveCompletionEvent = runSolverWithTestConfProvider(solveContext);
        assertTrue(solveCompletionEvent.isFailedToDeck());
    }

    /**
     * Replaces the solve context's configuration with the shared test provider, after setting the
     * charging ranges on it, so every solve in this suite uses the same ranges.
     */
    private ParkingSpotCompletionEvent runSolverWithTestConfProvider(ParkingDeckerSolveContext inSolveContext) {
        ParkingDeckerTestConfigurationProvider configProvider = DriveTimeTestUtils.getParkingDeckerTestConfigurationProvider();
        configProvider.setTzChargingRanges(TZ_CHARGING_RANGES);
        inSolveContext.setConfigProviderOverride(configProvider);

        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolver(
				getTestUserContextAtYrd1111(),
                ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(),
                inSolveContext,
                360000L);

        // Any status other than SUCCESS fails the test and shows the solver's messages. Only then
        // is the completion event cast to ParkingSpotCompletionEvent.
        if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(solveStatusEvent.getSolveStatusCode())) {
            fail("Solve Method failed: " + solveStatusEvent.getMessages());
        }

        assertNotNull("Solve Completion Event should not be null", solveStatusEvent.getCompletionEvent());
        return (ParkingSpotCompletionEvent) solveStatusEvent.getCompletionEvent();
    }

    @NotNull
    private static IOptionalProperties createDeckingPropertiesWithChargeRequestTrue(boolean inIsChargeRequest) {
        // Returns null for parking requests, so the solve context then gets no optional properties
        // at all.
        if (!inIsChargeRequest) {
            return null;
        }
        IOptionalProperties deckingProperties = new BasicOptionalProperties();
        deckingProperties.setOptionalProperty("isChargeRequest", true);
        return deckingProperties;
    }

    @Override
    protected void createTestData(@NotNull String inTzaGroupName) throws BizViolation {
        deleteAllChargingStackStatuses();
        super.createTestData("ABCD");
        startHibernateAtYard1111();

        Che agv3 = initAgv(AGV3_ID);
        _agv3Gkey = agv3.getCheGkey();

        Che agv4 = initAgv(AGV4_ID);
        _agv4Gkey = agv4.getCheGkey();

        // Marks five stacks, B001003 to B005003, as charging racks; these are the only stacks the
        // tests expect a charge request to be decked to.
        setStackStatusChargingRack("B001003");
        setStackStatusChargingRack("B002003");
        setStackStatusChargingRack("B003003");
        setStackStatusChargingRack("B004003");
        setStackStatusChargingRack("B005003");

        endHibernate();
    }

    @Override
    protected StackBlock createTZ(String inTzName)
	{
		// Old stack statuses are purged before the block is found or created, so stale statuses
		// don't reach the new sections.
		YardTestUtils.purgeStackStatusEntities(inTzName);
		StackBlock tz = YardTestUtils.findOrCreateStackBlock(inTzName, YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
		assertNotNull(tz);

		// Flushes the created block to the database before the purge and section steps that
		// follow.
		HibernateApi.getInstance().flush();

		//Setting up 1-5 x 1-2 sections for the block

		YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{tz.getAbnGkey()}));
		YardTestUtils.createOrUpdateSectionsAndStacks(tz, 1, 5, 1, 2, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);

		// Allows vessel load, vessel discharge and yard moves on the block; stack statuses are
		// then initialized for the sections just created.
		YardTestUtils.createOrUpdateMoveKindsAllowed(tz, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});
		YardTestUtils.initializeStackStatusForBlock(tz);
		return tz;

	}

    /**
     * Loads the Che by key in the current session; callers use it only between
     * startHibernateAtYard1111 and endHibernate.
     */
    @NotNull
    private Che getAgv3() {
        return (Che) HibernateApi.getInstance().get(Che.class, _agv3Gkey);
    }

    @NotNull
    private Che getAgv4() {
        return (Che) HibernateApi.getInstance().get(Che.class, _agv4Gkey);
    }

    @Nullable
    private void assertServiceMoveDestSlot(@NotNull Serializable inAgvKey, boolean inIsChargeRequest, @NotNull
    String inExpectedBinName) {
        WorkAssignment wa = getServiceMoveWa(inAgvKey, inIsChargeRequest);
        assertNotNull(wa);
        startHibernateAtYard1111();
        DriveInstruction di = DriveInstruction.findBy(wa);
        assertNotNull(di);
        AbstractBin diBin = di.getDiPosition().getPosBin();
        assertNotNull(diBin);

        String diBinName = diBin.getAbnName();
        endHibernate();
        assertEquals(inExpectedBinName, diBinName);
    }

    @Nullable
    private WorkAssignment getServiceMoveWa(@NotNull Serializable inAgvKey, boolean inIsChargeRequest) {
        try {
            startHibernateAtYard1111();
            IOptionalProperties deckingProperties = new BasicOptionalProperties();
            List<Serializable> tzGkeys = new LinkedList<Serializable>();
            if (inIsChargeRequest) {
                deckingProperties.setOptionalProperty("isChargeRequest", inIsChargeRequest);
            } else {
                tzGkeys.add(_tz1BlockGkey);
            }
            WorkAssignment wa = getControlDispatcher().preDispatchItvServiceMove(inAgvKey, tzGkeys, deckingProperties);
            endHibernate();
            return wa;
        } catch (BizViolation inBizViolation) {
            endHibernate();
            fail("could not predispatch service move");
        }
        return null;
    }

    /**
     * Finds or creates the status of the named yard bin and sets its status characters to the
     * charging-rack value; the caller must have a session open.
     */
    private static void setStackStatusChargingRack(@NotNull String inStackName) {
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
        assertNotNull(stackStatus);
        stackStatus.setStackstatusStatusChars(STACK_STATUS_CHARGING_RACK);
    }

    /**
     * Nulls the last known position of all four AGVs in a single session, so only the placements
     * made by the test itself are in effect.
     */
    private void clearAgvPositions() {
        startHibernateAtYard1111();
        getTestAgv().setCheLastKnownLocPos(null);
        getOtherAgv().setCheLastKnownLocPos(null);
        getAgv3().setCheLastKnownLocPos(null);
        getAgv4().setCheLastKnownLocPos(null);
        endHibernate();
    }

    /**
     * Key of the third AGV, set in createTestData and used to reload it in each session.
     */
    private Serializable _agv3Gkey;
    private static final String AGV3_ID = "AGV03";

    private Serializable _agv4Gkey;
    private static final String AGV4_ID = "AGV04";

    /**
     * Passed to setTzChargingRanges on every solver run in this suite.
     */
    private static final String TZ_CHARGING_RANGES = "B,C;D;" ;
    private static final String STACK_STATUS_CHARGING_RACK = "      R  C";
    private static final Logger LOGGER = Logger.getLogger(ParkingDeckerChargingMaxTpsSaTestSuite.class);

}
