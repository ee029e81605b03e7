/*
 * Checks that drive times reported by the TLS ECI match N4's own values for a vessel-load job,
 * over two legs: AGV waypoint to the origin WS transfer-point waypoint, then that waypoint to the
 * QC waypoint. testEciDriveTimes fails at once if no TLS ECI is present, then starts the base
 * class's drive-time emulation. runMainTestMethod does the comparison. Test data comes from
 * TlsVesselLoadJobTestData, and the transfer-zone blocks are limited to the origin WS block.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TlsLoadJobDriveTimeIntegrationSaTestSuite extends BaseTlsDriveTimeEmulationTestCase
{

    public TlsLoadJobDriveTimeIntegrationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
        // Sets this class's logger to ALL so the drive-time info lines are always written.
        LogUtils.setLogLevel(TlsLoadJobDriveTimeIntegrationSaTestSuite.class, Level.ALL);
    }

	public void testEciDriveTimes() throws BizViolation {
        failIfNoTlsEci();
        runDriveTimeEmulationTest();
    }

    @Override
    protected void runMainTestMethod() {
        startHibernateWithEciUser();

        //ECI drive times
        double eciDriveTime1 = getEciDriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint(), CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        // Each ECI time is read for the job step state that matches its leg: collecting at the
        // row, then dropping at the ship.
        double eciDriveTime2 = getEciDriveTime(getWiOriginWsTpWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTODROPCNTR);

        // Compare with N4 values
        double n4DriveTime1 = getN4DriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint());
        double n4DriveTime2 = getN4DriveTime(getWiOriginWsTpWaypoint(), getQcWaypoint());

        LOGGER.info("----------------------------------------------------");
        LOGGER.info("n4DriveTime1 is " + n4DriveTime1);
        LOGGER.info("eciDriveTime1 is " + eciDriveTime1);
        LOGGER.info("n4DriveTime2 is " + n4DriveTime2);
        LOGGER.info("eciDriveTime2 is " + eciDriveTime2);
        LOGGER.info("----------------------------------------------------");

        // The session is closed before the assertions, so a failed comparison does not leave it
        // open.
        endHibernate();

        assertDriveTimes(n4DriveTime1, eciDriveTime1);
        assertDriveTimes(n4DriveTime2, eciDriveTime2);
    }

    @Override
    protected List<StackBlock> getTzBlocks() {
        // Only the origin WS transfer-zone block is used for this load job.
        return Collections.singletonList(_testData.getOriginWsTzBlock());
    }

    @Override
    protected String getYardModelCode() {
        return "851871";
    }

    @Override
    protected BaseSingleCntrMoveTestData getData() {
        return TlsVesselLoadJobTestData.getTestData();
    }

    private static final Logger LOGGER = Logger.getLogger(TlsLoadJobDriveTimeIntegrationSaTestSuite.class);
}
