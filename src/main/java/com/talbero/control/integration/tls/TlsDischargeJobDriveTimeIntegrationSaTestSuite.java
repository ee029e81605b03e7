package com.talbero.control.integration.tls;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Provides Eci drive time test for discharge jobs.
 */
public class TlsDischargeJobDriveTimeIntegrationSaTestSuite extends BaseTlsDriveTimeEmulationTestCase {

	public TlsDischargeJobDriveTimeIntegrationSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
        // Log level ALL for this class so the LOGGER.info drive time lines below are printed.
        LogUtils.setLogLevel(TlsDischargeJobDriveTimeIntegrationSaTestSuite.class, Level.ALL);
    }

	/**
	 * Tests that the drive times provided by ECI match the drive times computed by N4.
	 *
	 * @throws BizViolation
	 */
	public void testEciDriveTimes() throws BizViolation {
		failIfNoTlsEci();
		runDriveTimeEmulationTest();
	}

	/**
	 * Compares drive times provided by N4 and ECI for the following work instructions:
	 * 1. Fetch job (AGV -> Quay Crane, ToShipToCollectCntr).
	 * 2. Carry job (Quay Crane -> Destination WS TP, ToRowToDropCntr).
	 * @see BaseTlsDriveTimeEmulationTestCase
	 */
	@Override
	protected void runMainTestMethod() {
		startHibernateWithEciUser();

		// ECI drive times are requested with the job step state of each leg, while N4 drive times
		// below use only the two waypoints.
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

		// The session is closed before the asserts, so a failing assertion cannot skip
		// endHibernate().
		endHibernate();

		assertDriveTimes(n4DriveTime1, eciDriveTime1);
		assertDriveTimes(n4DriveTime2, eciDriveTime2);
	}

	@Override
	protected List<StackBlock> getTzBlocks() {
		// Only the destination transfer zone block is returned, because the origin of a discharge
		// is the quay crane.
		return Collections.singletonList(_testData.getDestinationWsTzBlock());
	}

	@Override
	protected String getYardModelCode() {
		return "851872";
	}

	@Override
	protected BaseSingleCntrMoveTestData getData() {
		return TlsVesselDischargeJobTestData.getTestData();
	}

	private static final Logger LOGGER = Logger.getLogger(TlsDischargeJobDriveTimeIntegrationSaTestSuite.class);
}
