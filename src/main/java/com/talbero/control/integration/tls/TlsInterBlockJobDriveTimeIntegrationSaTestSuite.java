package com.talbero.control.integration.tls;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Provides Eci drive time test for inter block jobs.
 */
public class TlsInterBlockJobDriveTimeIntegrationSaTestSuite extends BaseTlsDriveTimeEmulationTestCase {

	public TlsInterBlockJobDriveTimeIntegrationSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
        // The class log level is set to ALL so the LOGGER.info drive time lines below are printed.
        LogUtils.setLogLevel(TlsInterBlockJobDriveTimeIntegrationSaTestSuite.class, Level.ALL);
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
	 * 1. Fetch job (AGV -> Origin WS TP, ToRowToCollectCntr).
	 * 2. Carry job (Origin WS TP -> Destination WS TP, ToRowToDropCntr).
	 * @see BaseTlsDriveTimeEmulationTestCase
	 */
	@Override
	protected void runMainTestMethod() {
		startHibernateWithEciUser();

		// The fetch leg ends at the origin WS TP, so it uses TOROWTOCOLLECTCNTR.
		double eciDriveTime1 = getEciDriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint(), CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		double eciDriveTime2 = getEciDriveTime(getWiOriginWsTpWaypoint(), getWiDestinationWsTpWaypoint(), CheJobStepStateEnum.TOROWTODROPCNTR);

		double n4DriveTime1 = getN4DriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint());
		double n4DriveTime2 = getN4DriveTime(getWiOriginWsTpWaypoint(), getWiDestinationWsTpWaypoint());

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
		// Both the origin and the destination transfer zone blocks are returned, since both legs
		// end at a WS TP.
		return Arrays.asList(_testData.getOriginWsTzBlock(), _testData.getDestinationWsTzBlock());
	}

	@Override
	protected String getYardModelCode() {
		return "851873";
	}

	@Override
	protected BaseSingleCntrMoveTestData getData() {
		return TlsInterblockJobTestData.getTestData();
	}

	private static final Logger LOGGER = Logger.getLogger(TlsInterBlockJobDriveTimeIntegrationSaTestSuite.class);
}
