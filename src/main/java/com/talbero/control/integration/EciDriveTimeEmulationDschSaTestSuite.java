/*
 * Runs the base class's drive-time comparison for discharge. getData picks the test data, and the
 * base class uses that data's work queue type to decide which waypoints to build.
 * runMainTestMethod then measures two legs, from the AGV's position to the QC and from the QC to
 * the destination WS transfer point, with both the ECI drive time manager and N4. It logs the four
 * times and requires each to lie strictly between 0 and 100.
 */
package com.talbero.control.integration;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This concrete class tests ECI versus N4 drive times for discharge (DSCH) jobs. The test data for this test comes
 * from the {@link BasicVesselDschOnAgvJobTestData#getDefaultData()} method.
 */
public class EciDriveTimeEmulationDschSaTestSuite extends EciDriveTimeEmulationBaseTestCase {


    public EciDriveTimeEmulationDschSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    public void testEciDriveTimes() throws BizViolation {
        // The inherited runTest repeats this check, so a run without ECI returns without any drive
        // time assertion.
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        runTest();
        assertNotNull("passed!");
    }


    @Override
    protected void runMainTestMethod() {

        // Only this class's logger is set here; runTest has already set DEBUG on this and the
        // other listed loggers.
        LOGGER.setLevel(Level.DEBUG);
        changeModelForYard1111(YARD_MODEL_CODE);
        // The waypoint and worker lookups behind both drive time calls run inside this session,
        // which is closed at the end.
        startHibernateWithEciUser();
        {
            // The job step state passed to ECI names the leg: collecting at the ship for the first
            // leg, dropping at the row for the second.
            double eciDriveTime1 = getEciDriveTime(getAgvWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
            double eciDriveTime2 = getEciDriveTime(getQcWaypoint(), getWiDestinationWsTpWaypoint(), CheJobStepStateEnum.TOROWTODROPCNTR);
            double n4DriveTime1 = getN4DriveTime(getAgvWaypoint(), getQcWaypoint());
            double n4DriveTime2 = getN4DriveTime(getQcWaypoint(), getWiDestinationWsTpWaypoint());
            LOGGER.info("----------------------------------------------------");
            LOGGER.info("n4DriveTime1 is " + n4DriveTime1);
            LOGGER.info("eciDriveTime1 is " + eciDriveTime1);
            LOGGER.info("n4DriveTime2 is " + n4DriveTime2);
            LOGGER.info("eciDriveTime2 is " + eciDriveTime2);
            LOGGER.info("----------------------------------------------------");
            // Each value must be above 0.0 and below 100.0, so a zero from a caught ECI failure
            // would also fail here.
            assertDriveTimeInValidRange(n4DriveTime1);
            assertDriveTimeInValidRange(n4DriveTime2);
            assertDriveTimeInValidRange(eciDriveTime1);
            assertDriveTimeInValidRange(eciDriveTime2);
        }
        endHibernate();
    }

    @Override
    protected BaseSingleCntrMoveTestData getData() {
        // The base setData calls this before any waypoint is built and uses the result without a
        // null check.
        return BasicVesselDschOnAgvJobTestData.getDefaultData();
    }

    private static final Logger LOGGER = Logger.getLogger(EciDriveTimeEmulationDschSaTestSuite.class);

}
