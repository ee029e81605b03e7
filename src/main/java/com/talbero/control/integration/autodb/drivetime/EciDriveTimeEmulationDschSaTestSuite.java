/*
 * Runs discharge-job checks that compare drive times from the ECI emulation against N4 drive
 * times, for two legs: from the AGV to the quay crane (QC) and from the QC to the work
 * instruction's destination. The JUnit entry point fails early without AutoDb or ECI and then
 * hands off to the inherited runDriveTimeEmulationTest, while the runMainTestMethod override runs
 * four scenarios in a fixed order. The first two expect ECI and N4 times to differ while ECI data
 * is present. The last two empty the ECI drive time tables and expect the two sources to agree.
 * Each scenario opens its own Hibernate session as the ECI user and closes it at the end.
 */
package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Small collection of Drive Time tests for discharge jobs.
 */
public class EciDriveTimeEmulationDschSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

    public EciDriveTimeEmulationDschSaTestSuite(@NotNull final String inName) {
        super(inName);
    }

    /**
     * Test that compares N4 and ECI drive time calculations given the same input.
     *
     * @throws BizViolation If anything goes wrong in the test suite setup.
     */
    public void testEciDriveTimes() throws BizViolation {
        // Stops the test here when neither AutoDb nor the ECI team setup is available, so the
        // emulation never runs against a missing backend.
        failIfNoAutoDbOrTeamsEci();
        runDriveTimeEmulationTest();
    }

    /**
     * Runs the discharge drive time checks.
     */
    @Override
    protected void runMainTestMethod() {
        // The logger is static, so switching it to DEBUG here stays in effect for every later
        // scenario in this JVM.
        LOGGER.setLevel(Level.DEBUG);
        // Switches yard 1111 to the given model before any drive time is looked up, so all four
        // scenarios use the same model.
        changeModelForYard1111("39184");

        // The order matters: both scenarios that need ECI data run before the two that truncate
        // the ECI tables. The fourth scenario purges all moves and work queues, so it has to run
        // last.
        runTestForDriveTimes();
        runTestForNoAutoDbDataForNextQueue();
        runTestForNoAutoDbDataWqIsActive();
        runTestForNoAutoDbDataNoActiveQueues();
    }

    /**
     * Test that compares N4 and ECI drive times.
     */
    private void runTestForDriveTimes() {
        startHibernateWithEciUser();

        // Each leg pairs a waypoint route with the job step that CHE is in: TOSHIPTOCOLLECTCNTR
        // for driving to the QC to pick up the container, and TOROWTODROPCNTR for driving from the
        // QC to the drop row.
        double eciDriveTimeWsToQC = getEciDriveTime(getAgvWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        double eciDriveTimeQcToWs = getEciDriveTime(getQcWaypoint(), getWiDestinationWsTpWaypoint(), CheJobStepStateEnum.TOROWTODROPCNTR);
        double n4DriveTimeWsToQc = getN4DriveTime(getAgvWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        double n4DriveTimeQcToWs = getN4DriveTime(getQcWaypoint(), getWiDestinationWsTpWaypoint(), CheJobStepStateEnum.TOROWTODROPCNTR);

        LOGGER.info("--------------------------------------------");
        LOGGER.info("runTestForDriveTimes()");
        LOGGER.info("eciDriveTimeWsToQC is " + eciDriveTimeWsToQC);
        LOGGER.info("eciDriveTimeQcToWs is " + eciDriveTimeQcToWs);
        LOGGER.info("n4DriveTimeWsToQc is " + n4DriveTimeWsToQc);
        LOGGER.info("n4DriveTimeQcToWs is " + n4DriveTimeQcToWs);
        LOGGER.info("--------------------------------------------");

        assertDriveTimeInValidRange(eciDriveTimeWsToQC);
        assertDriveTimeInValidRange(eciDriveTimeQcToWs);
        assertDriveTimeInValidRange(n4DriveTimeWsToQc);
        assertDriveTimeInValidRange(n4DriveTimeQcToWs);

        // With ECI data loaded, each pair must differ exactly. The truncated-table scenarios below
        // expect the opposite, so inequality here shows that the ECI value came from ECI data.
        assertTrue(eciDriveTimeWsToQC != n4DriveTimeWsToQc);
        assertTrue(eciDriveTimeQcToWs != n4DriveTimeQcToWs);
        endHibernate();
    }

    /**
     * Compares N4 and ECI drive times for the work queue of a second discharge job.
     */
    private void runTestForNoAutoDbDataForNextQueue() {

        startHibernateWithEciUser();
        String testDataXml = "testdata/steadystate/EciDtm2ndDschQueueTestData.xml";
        startHibernateWithEciUser();
        BasicVesselDschOnAgvJobTestData dischTestData = VesselDischargeTestDataProvider.getTestData(testDataXml).get(0);
        assertNotNull(dischTestData);

        // test2 is the same object as dischTestData, not a copy, so the setters below change the
        // loaded test data itself.
        BasicVesselDschOnAgvJobTestData test2 = dischTestData;
        // Gives the second discharge job the same fetch CHE as the base job. That CHE is also
        // passed into the QC waypoint below.
        test2.setFetchCheName(_testData.getFetchCheName());
        test2.setFetchCheGkey(_testData.getFetchCheGkey());
        try {
            // initUnits may throw BizViolation. This method declares no checked exceptions, so the
            // violation becomes a test failure that carries its message.
            test2.initUnits();
        }
        catch (BizViolation bv) {
            fail(bv.getLocalizedMessage());
        }

        WorkInstruction carryWi = test2.getCarryWi();
        assertNotNull(carryWi);
        // The carry work instruction's work queue identifies the second discharge queue that the
        // QC waypoint is built from.
        WorkQueue carryWq = carryWi.getWiWorkQueue();
        assertNotNull(carryWq);

        // Closes the session used to set up the second job and opens a new one before the drive
        // time lookups.
        endHibernate();
        startHibernateWithEciUser();

        // Replaces getQcWaypoint with a QC waypoint for the second job's work queue, built from
        // its key and name and the base job's fetch CHE.
        QcWorkQueueAhtWaypoint qcWqWaypoint = new QcWorkQueueAhtWaypoint(carryWq.getPrimaryKey(), carryWq.getWqName(), _testData.getFetchCheGkey(), _testData.getFetchCheName());

        double eciDriveTimeWsToQC = getEciDriveTime(getAgvWaypoint(), qcWqWaypoint, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        double eciDriveTimeQcToWs = getEciDriveTime(qcWqWaypoint, getWiDestinationWsTpWaypoint(), CheJobStepStateEnum.TOROWTODROPCNTR);
        double n4DriveTimeWsToQc = getN4DriveTime(getAgvWaypoint(), qcWqWaypoint, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        double n4DriveTimeQcToWs = getN4DriveTime(qcWqWaypoint, getWiDestinationWsTpWaypoint(), CheJobStepStateEnum.TOROWTODROPCNTR);

        LOGGER.info("--------------------------------------------");
        LOGGER.info("runTestForNoAutoDbDataForNextQueue()");
        LOGGER.info("eciDriveTimeWsToQC is " + eciDriveTimeWsToQC);
        LOGGER.info("eciDriveTimeQcToWs is " + eciDriveTimeQcToWs);
        LOGGER.info("n4DriveTimeWsToQc is " + n4DriveTimeWsToQc);
        LOGGER.info("n4DriveTimeQcToWs is " + n4DriveTimeQcToWs);
        LOGGER.info("--------------------------------------------");

        assertDriveTimeInValidRange(eciDriveTimeWsToQC);
        assertDriveTimeInValidRange(eciDriveTimeQcToWs);
        assertDriveTimeInValidRange(n4DriveTimeWsToQc);
        assertDriveTimeInValidRange(n4DriveTimeQcToWs);

        assertTrue(eciDriveTimeWsToQC != n4DriveTimeWsToQc);
        assertTrue(eciDriveTimeQcToWs != n4DriveTimeQcToWs);
        endHibernate();
    }

    /**
     * Verifies that with the ECI drive time tables emptied, ECI drive times equal the N4 drive times
     * while the base discharge job is still queued up and active.
     */
    private void runTestForNoAutoDbDataWqIsActive() {
        startHibernateWithEciUser();

        // Removes all ECI drive time rows, so ECI has no data to answer from.
        AutoDbDriveTimeEmulationHelper.truncateEciDriveTimeTables();
        // Invalidates the cached ECI data so that lookups do not return values read before the
        // truncation.
        AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(false);

        double eciDriveTimeWsToQC = getEciDriveTime(getAgvWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        double eciDriveTimeQcToWs = getEciDriveTime(getQcWaypoint(), getWiDestinationWsTpWaypoint(), CheJobStepStateEnum.TOROWTODROPCNTR);
        double n4DriveTimeWsToQc = getN4DriveTime(getAgvWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        double n4DriveTimeQcToWs = getN4DriveTime(getQcWaypoint(), getWiDestinationWsTpWaypoint(), CheJobStepStateEnum.TOROWTODROPCNTR);

        LOGGER.info("--------------------------------------------");
        LOGGER.info("runTestForNoAutoDbDataWqIsActive()");
        LOGGER.info("eciDriveTimeWsToQC is " + eciDriveTimeWsToQC);
        LOGGER.info("eciDriveTimeQcToWs is " + eciDriveTimeQcToWs);
        LOGGER.info("n4DriveTimeWsToQc is " + n4DriveTimeWsToQc);
        LOGGER.info("n4DriveTimeQcToWs is " + n4DriveTimeQcToWs);
        LOGGER.info("--------------------------------------------");

        assertDriveTimeInValidRange(eciDriveTimeWsToQC);
        assertDriveTimeInValidRange(eciDriveTimeQcToWs);
        assertDriveTimeInValidRange(n4DriveTimeWsToQc);
        assertDriveTimeInValidRange(n4DriveTimeQcToWs);

        // With the tables empty, each ECI time must equal the N4 time exactly, while the base
        // job's queue is still active.
        assertTrue(eciDriveTimeWsToQC == n4DriveTimeWsToQc);
        assertTrue(eciDriveTimeQcToWs == n4DriveTimeQcToWs);
        endHibernate();
    }

    /**
     * Verifies that with the ECI drive time tables emptied and all moves and work queues purged,
     * ECI drive times equal the N4 drive times.
     */
    private void runTestForNoAutoDbDataNoActiveQueues() {
        startHibernateWithEciUser();

        // Deletes all moves, history and work queues, so no queue is active. This destroys the
        // base job's data, which is why this scenario runs last.
        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeAllWorkQueues();
        AutoDbDriveTimeEmulationHelper.truncateEciDriveTimeTables();
        AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(false);
        // Restarts the session after the purge and truncation, so the lookups below run in a new
        // session.
        endHibernate();
        startHibernateWithEciUser();

        double eciDriveTimeWsToQC = getEciDriveTime(getAgvWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        double eciDriveTimeQcToWs = getEciDriveTime(getQcWaypoint(), getWiDestinationWsTpWaypoint(), CheJobStepStateEnum.TOROWTODROPCNTR);
        double n4DriveTimeWsToQc = getN4DriveTime(getAgvWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        double n4DriveTimeQcToWs = getN4DriveTime(getQcWaypoint(), getWiDestinationWsTpWaypoint(), CheJobStepStateEnum.TOROWTODROPCNTR);

        LOGGER.info("--------------------------------------------");
        LOGGER.info("runTestForNoAutoDbDataNoActiveQueues()");
        LOGGER.info("eciDriveTimeWsToQC is " + eciDriveTimeWsToQC);
        LOGGER.info("eciDriveTimeQcToWs is " + eciDriveTimeQcToWs);
        LOGGER.info("n4DriveTimeWsToQc is " + n4DriveTimeWsToQc);
        LOGGER.info("n4DriveTimeQcToWs is " + n4DriveTimeQcToWs);
        LOGGER.info("--------------------------------------------");

        assertDriveTimeInValidRange(eciDriveTimeWsToQC);
        assertDriveTimeInValidRange(eciDriveTimeQcToWs);
        assertDriveTimeInValidRange(n4DriveTimeWsToQc);
        assertDriveTimeInValidRange(n4DriveTimeQcToWs);

        // Even with no active queues, ECI must still give exactly the N4 values.
        assertTrue(eciDriveTimeWsToQC == n4DriveTimeWsToQc);
        assertTrue(eciDriveTimeQcToWs == n4DriveTimeQcToWs);
        endHibernate();
    }

    @Override
    protected BaseSingleCntrMoveTestData getData() {
        // Supplies the default discharge-on-AGV job whose AGV, QC and destination waypoints the
        // first, third and fourth scenarios use.
        return BasicVesselDschOnAgvJobTestData.getDefaultData(); 
    }

    private static final Logger LOGGER = Logger.getLogger(EciDriveTimeEmulationDschSaTestSuite.class);
}
