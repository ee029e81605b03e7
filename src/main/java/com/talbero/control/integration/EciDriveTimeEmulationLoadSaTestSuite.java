/*
 * Runs the base class's drive-time comparison for loading. getData picks the test data, and from
 * its work queue type the base class decides which waypoints to build. runMainTestMethod measures
 * two legs, from the AGV's position to the origin WS transfer point and from that point to the QC,
 * with both ECI and N4. It logs the four times and requires each to lie strictly between 0 and
 * 100.
 */
package com.talbero.control.integration;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This concrete class tests ECI versus N4 drive times for load jobs. The test data for this test comes from the
 * {@link BasicVesselLoadJobTestData#getVesselLoadJobTestData()} method.
 */
public class EciDriveTimeEmulationLoadSaTestSuite extends EciDriveTimeEmulationBaseTestCase {


    public EciDriveTimeEmulationLoadSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    public void testEciDriveTimes() throws BizViolation {
        // The inherited runTest repeats this check, so a run without ECI passes with no drive time
        // assertions.
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        runTest();
        assertNotNull("passed!");
    }


    @Override
    protected void runMainTestMethod() {
        changeModelForYard1111(YARD_MODEL_CODE);
        // Both drive time services are queried inside this session, which endHibernate closes
        // after the assertions.
        startHibernateWithEciUser();
        {
            // The ECI job step names each leg: collecting at the row first, then dropping at the
            // ship.
            double eciDriveTime1 = getEciDriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint(), CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
            double eciDriveTime2 = getEciDriveTime(getWiOriginWsTpWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTODROPCNTR);
            double n4DriveTime1 = getN4DriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint());
            double n4DriveTime2 = getN4DriveTime(getWiOriginWsTpWaypoint(), getQcWaypoint());
            LOGGER.info("----------------------------------------------------");
            LOGGER.info("n4DriveTime1 is " + n4DriveTime1);
            LOGGER.info("eciDriveTime1 is " + eciDriveTime1);
            LOGGER.info("n4DriveTime2 is " + n4DriveTime2);
            LOGGER.info("eciDriveTime2 is " + eciDriveTime2);
            LOGGER.info("----------------------------------------------------");
            // All four times must fall in the open range 0.0 to 100.0, so 0.0 or 100.0 itself
            // fails.
            assertDriveTimeInValidRange(n4DriveTime1);
            assertDriveTimeInValidRange(n4DriveTime2);
            assertDriveTimeInValidRange(eciDriveTime1);
            assertDriveTimeInValidRange(eciDriveTime2);
        }
        endHibernate();
    }

    @Override
    protected BaseSingleCntrMoveTestData getData() {
        // The base setData reads the carry work instruction and its work queue from this object.
        return BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    }

    private static final Logger LOGGER = Logger.getLogger(EciDriveTimeEmulationLoadSaTestSuite.class);

}
