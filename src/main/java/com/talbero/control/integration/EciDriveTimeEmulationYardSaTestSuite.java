/*
 * Compares the N4 drive times with the emulated ECI drive times for the two legs of an inter-block
 * yard job. getData supplies the inter-block job data. runMainTestMethod reads both sources for
 * each leg in one session and checks them against fixed expected values.
 */
package com.talbero.control.integration;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class EciDriveTimeEmulationYardSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

	public EciDriveTimeEmulationYardSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	/**
	 * The only test method allowed in this suite.
	 */
	@SuppressWarnings(value = {"EmptyMethod"})
	public void testEciDriveTimes() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		runTest();

		assertNotNull("passed!");
	}

	@Override
	protected void runMainTestMethod() {
		// All four drive times are read in this one session on yard model "39184".
		changeModelForYard1111("39184");
		startHibernateWithEciUser();
		// Leg 1 runs from the AGV to the work instruction's origin transfer point. Leg 2 runs from
		// the origin to the destination transfer point.
		double n4DriveTime1 = getN4DriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint());
		double n4DriveTime2 = getN4DriveTime(getWiOriginWsTpWaypoint(), getWiDestinationWsTpWaypoint());

		// The ECI lookup also takes the job step state for the leg: collecting on leg 1 and
		// dropping on leg 2.
		double eciDriveTime1 = getEciDriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint(), CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		double eciDriveTime2 = getEciDriveTime(getWiOriginWsTpWaypoint(), getWiDestinationWsTpWaypoint(), CheJobStepStateEnum.TOROWTODROPCNTR);

		LOGGER.info("----------------------------------------------------");
		LOGGER.info("n4DriveTime1 is " + n4DriveTime1);
		LOGGER.info("eciDriveTime1 is " + eciDriveTime1);
		LOGGER.info("n4DriveTime2 is " + n4DriveTime2);
		LOGGER.info("eciDriveTime2 is " + eciDriveTime2);
		LOGGER.info("----------------------------------------------------");

		// Each check allows a delta of 1, so an ECI time of 7.9 against 7.0 passes and 8.1 fails.
		assertEquals(6.9, n4DriveTime1, 1);
		assertEquals(7.0, eciDriveTime1, 1);
		assertEquals(6.9, n4DriveTime2, 1);
		assertEquals(7.0, eciDriveTime2, 1);
		endHibernate();
	}

	@Override
	protected BaseSingleCntrMoveTestData getData() {
		return BasicInterBlockJobTestData.getTestData();
	}

	@SuppressWarnings(value = {"UnusedDeclaration", "Ununsed"})
	private static final Logger LOGGER = Logger.getLogger(EciDriveTimeEmulationYardSaTestSuite.class);
}
