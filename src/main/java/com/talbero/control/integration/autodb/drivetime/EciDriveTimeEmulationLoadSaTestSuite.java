package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Small collection of Drive Time tests for load jobs.
 * <p/>
 * See class EciDriveTimeEmulationDschSaTestSuite.java for reference and details.
 */
public class EciDriveTimeEmulationLoadSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

    public EciDriveTimeEmulationLoadSaTestSuite(@NotNull final String inName) {
        super(inName);
    }

    /**
     * Test that compares N4 and ECI drive time calculations given the same input.
     *
     * @throws BizViolation If anything goes wrong in the test suite setup.
     */
    public void testEciDriveTimes() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        runDriveTimeEmulationTest();
    }

    /**
     * Runs the load drive time checks.
     */
    @Override
    protected void runMainTestMethod() {
        // Same model as the discharge suite, so drive times come from the same layout.
        changeModelForYard1111("39184");
        startHibernateWithEciUser();

        // Determine if both drive times of the load job are in the valid range.
        double eciDriveTime1 = getEciDriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint(), CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        // The second leg runs from the origin waypoint to the QC with the drop state.
        double eciDriveTime2 = getEciDriveTime(getWiOriginWsTpWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTODROPCNTR);

        // N4 lookups take no step state, so the same two legs are requested without one.
        double n4DriveTime1 = getN4DriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint());
        double n4DriveTime2 = getN4DriveTime(getWiOriginWsTpWaypoint(), getQcWaypoint());

        LOGGER.info("----------------------------------------------------");
        LOGGER.info("n4DriveTime1 is " + n4DriveTime1);
        LOGGER.info("eciDriveTime1 is " + eciDriveTime1);
        LOGGER.info("n4DriveTime2 is " + n4DriveTime2);
        LOGGER.info("eciDriveTime2 is " + eciDriveTime2);
        LOGGER.info("----------------------------------------------------");

        // Only range checks here. Unlike the discharge suite, this suite does not assert whether
        // ECI and N4 agree.
        assertDriveTimeInValidRange(n4DriveTime1);
        assertDriveTimeInValidRange(n4DriveTime2);
        assertDriveTimeInValidRange(eciDriveTime1);
        assertDriveTimeInValidRange(eciDriveTime2);
        endHibernate();
    }

    @Override
    protected BaseSingleCntrMoveTestData getData() {
        return BasicVesselLoadJobTestData.getVesselLoadJobTestData(); 
    }

    private static final Logger LOGGER = Logger.getLogger(EciDriveTimeEmulationLoadSaTestSuite.class);
    
}
