/*
 * Checks how the parking decker responds to the parallel-buffer prepositioning setting for a
 * single test AGV. Setup collects every parallel-buffer section gkey except PB1's, so PB1 is never
 * offered as a candidate. runMainTestMethod then runs three scenarios, and each solves the same
 * context twice: once with prepositioning on and once off, through a test configuration provider
 * attached as an override. The scenarios share the AGV's stored state and run in a fixed order:
 * the second relies on the IDLE state left by the first, and the third restores IDLE at its end.
 */
package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.control.portal.parking.ParkingDeckerTestConfigurationProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ParkingDeckerPbPrepositioningSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

    public ParkingDeckerPbPrepositioningSaTestSuite(@NotNull String inS) {

        super(inS);
    }

    /**
     * Test Method.
     */
    public void testPbPrepositioning() throws BizViolation {

        failIfNoAutoDbOrTeamsEci();
        runDriveTimeEmulationTest();
        assertNotNull("passed!");
    }

    @Override
    protected void runMainTestMethod() {

        LOGGER.setLevel(Level.DEBUG);
        startHibernateWithEciUser();

        IDriveDataProvider dtm = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
        IAhtWaypoint dtmQcWaypoint = dtm.getWaypoint(getQcWaypoint().getNameKey());
        assertNotNull(dtmQcWaypoint);

        endHibernate();

        runTestAgvPbPrepositioningIdleLocationOk();
        runTestAgvPbPrepositioningIdleLocationNotOk();
        runTestAgvPbPrepositioningNotIdle();
    }

    // Pre-condition: AGV idle, in PB. Prepositioning ON - AGV is repositioned
    // Pre-condition: AGV idle, in PB. Prepositioning OFF - AGV is not repositioned
    public void runTestAgvPbPrepositioningIdleLocationOk() {

        startHibernateWithEciUser();
        // The AGV is placed in PB1, which is left out of the candidate list.
        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, _pb1Bin.getAbnName());
        getTestAgv().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        endHibernate();

        // The same context is reused for the ON and OFF runs. Only the override's prepositioning
        // flag differs between them.
        ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, _pbGkeysList);

        ParkingSpotCompletionEvent event1 = runSolverWithPbPrepositioningOnOff(solveContext, PARALLEL_BUFFER_PREPOSITIONING_ON);
        assertEventIsForRepositioning(event1);

        ParkingSpotCompletionEvent event2 = runSolverWithPbPrepositioningOnOff(solveContext, PARALLEL_BUFFER_PREPOSITIONING_OFF);
        assertTrue(event2.isCurrentPositionOK());
    }

    // Pre-condition: AGV idle, location unknown. Prepositioning ON - AGV is repositioned to one of the PBs
    // Pre-condition: AGV idle, location unknown. Prepositioning OFF - AGV is repositioned to one of the PBs
    public void runTestAgvPbPrepositioningIdleLocationNotOk() {

        startHibernateWithEciUser();
        // Only the position is cleared here. The job step state stays IDLE from the previous
        // scenario.
        getTestAgv().setCheLastKnownLocPos(null);
        endHibernate();

        ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, _pbGkeysList);

        ParkingSpotCompletionEvent event1 = runSolverWithPbPrepositioningOnOff(solveContext, PARALLEL_BUFFER_PREPOSITIONING_ON);
        assertEventIsForRepositioning(event1);

        ParkingSpotCompletionEvent event2 = runSolverWithPbPrepositioningOnOff(solveContext, PARALLEL_BUFFER_PREPOSITIONING_OFF);
        assertEventIsForRepositioning(event2);
    }

    // Pre-condition: AGV not idle, in PB. Prepositioning ON - AGV is repositioned to one of the PBs
    // Pre-condition: AGV not idle, in PB. Prepositioning OFF - AGV is not repositioned
    public void runTestAgvPbPrepositioningNotIdle() {

        startHibernateWithEciUser();
        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, _pb1Bin.getAbnName());
        // Setting ATPARALLELBUFFER makes the AGV not idle while it remains in PB1.
        getTestAgv().setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
        endHibernate();

        ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, _pbGkeysList);

        ParkingSpotCompletionEvent event1 = runSolverWithPbPrepositioningOnOff(solveContext, PARALLEL_BUFFER_PREPOSITIONING_ON);
        assertEventIsForRepositioning(event1);

        ParkingSpotCompletionEvent event2 = runSolverWithPbPrepositioningOnOff(solveContext, PARALLEL_BUFFER_PREPOSITIONING_OFF);
        assertTrue(event2.isCurrentPositionOK());

        // reset the AGV job step state to idle
        startHibernateAtYard1111();
        getTestAgv().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        endHibernate();
    }

    /**
     * Gets the parking decker test configuration provider, sets its prepositioning flag, attaches
     * it to the context as an override and runs the solver. The flag is set anew on each call, so
     * one context reused for ON and then OFF gives two solves that differ only in this setting.
     */
    protected ParkingSpotCompletionEvent runSolverWithPbPrepositioningOnOff(
            ParkingDeckerSolveContext inSolveContext,
            boolean inParallelBufferPrepositioningOn) {

        ParkingDeckerTestConfigurationProvider configProvider =
                DriveTimeTestUtils.getParkingDeckerTestConfigurationProvider();
        configProvider.setParallelBufferPrepositioning(inParallelBufferPrepositioningOn);

        inSolveContext.setConfigProviderOverride(configProvider);

        return runSolver(inSolveContext);
    }

    /**
     * Repositioning is checked only as neither flag being set. Which PB was chosen is not checked.
     */
    protected void assertEventIsForRepositioning(ParkingSpotCompletionEvent inEvent) {

        assertFalse(inEvent.isCurrentPositionOK());
        assertFalse(inEvent.isFailedToDeck());
    }

    @Override
    protected BaseSingleCntrMoveTestData getData() {

        return BasicVesselDschOnAgvJobTestData.getDefaultData();
    }

    @Override
    protected void runEmulationHelper() {

        startHibernateWithEciUser();

        awaitQcWorkQueueStatusRecord();

        _dteh = new AutoDbDriveTimeEmulationHelper();
        ChePool chePool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName());
        _dteh.createDriveTimesForAllAgvsAndWis(chePool.getPoolGkey());
        endHibernate();

        createTestSpecificData();

        startHibernateWithEciUser();

        _dteh.createDriveTimesForAllPbs(true, 0L);
        AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
        awaitEciDriveDataProviderCacheReady();

        endHibernate();
    }

    protected void createTestSpecificData() {

        startHibernateWithEciUser();

        Che testAgv = ControlTestUtils.initAhtChe(TEST_AGV_NAME, CheKindEnum.AGV);
        assertNotNull(testAgv);
        _testAgvGkey = testAgv.getCheGkey();

        _pb1Bin = DriveTimeTestUtils.getFirstParallelBufferBin();
        assertNotNull(_pb1Bin);
        StackBlock parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
        assertNotNull(parallelBuffersBlock);
        Serializable[] pbGkeysArray = YardSection.findAllSectionGkeys(parallelBuffersBlock.getAbnGkey());
        assertNotNull(pbGkeysArray);
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before PB1's
        // key is removed. remove(Object) drops only the first entry equal to that key, and leaves
        // the list unchanged if no entry is equal.
        _pbGkeysList = new ArrayList<>(Arrays.asList(pbGkeysArray));
        _pbGkeysList.remove(_pb1Bin.getPrimaryKey());

        endHibernate();
    }

    /**
     * Loads the test AGV in the current session, so a session must already be open. Each caller
     * here calls it between a session start and endHibernate.
     */
    protected Che getTestAgv() {
        return (Che) HibernateApi.getInstance().get(Che.class, _testAgvGkey);
    }

    private static final String TEST_AGV_NAME = "AGV01";
    /**
     * Static state filled by createTestSpecificData and read by all three scenarios. The gkey is
     * 0L and the other fields are null before setup.
     */
    private static Serializable _testAgvGkey = 0L;
    private static YardSection _pb1Bin;
    private static List<Serializable> _pbGkeysList;

    /**
     * Named values for the flag argument of runSolverWithPbPrepositioningOnOff.
     */
    protected static final boolean PARALLEL_BUFFER_PREPOSITIONING_ON = true;
    protected static final boolean PARALLEL_BUFFER_PREPOSITIONING_OFF = false;

    private static final Logger LOGGER =
            Logger.getLogger(ParkingDeckerPbPrepositioningSaTestSuite.class);

}
