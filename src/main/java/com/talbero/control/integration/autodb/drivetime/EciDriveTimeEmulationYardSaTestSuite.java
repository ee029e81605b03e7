/*
 * Compares ECI and N4 drive times between yard transfer point waypoints of an inter-block job. It
 * then checks that ECI lookups give the same result whether the transfer point ids in
 * drive_time_status carry extra position segments or not. Those ids are rewritten directly through
 * a JDBC ECI adapter, and the drive data provider cache is reloaded after each rewrite before
 * reading again.
 */
package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This tests ECI drive time getters with different driving times come from Yard location waypoints
 *

 */
@SuppressWarnings({"JUnitTestCaseWithNoTests", "JUnitTestClassNamingConvention"})
public class EciDriveTimeEmulationYardSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

	public EciDriveTimeEmulationYardSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	public void testEciDriveTimes() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		runDriveTimeEmulationTest();
	}


	/**
	 * Checks that the ECI drive time stays the same whether the transfer point ids carry slots and tiers or not.
	 */
	private void runTestForEciDriveTimeForPositionWithSlotAndWithoutSlot() {

		 // This provider bean is fetched once and reused for both later lookups, each of which
		 // invalidates and reloads its cache.
		 IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");

		startHibernateWithEciUser();
		Serializable yrdGkey = ContextHelper.getThreadYard().getYrdGkey();
		// The baseline is read before any id in drive_time_status is rewritten.
		double driveTimeWithSlots = getEciDriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint(), CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		endHibernate();

		JdbcEciAdapter jdbcEciAdapter = EciAdapterHelper.getEciAdapterFactory().getEciAdapter(
				JdbcEciAdapter.class, EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
				"autodb", "teams"));

		EcsDbDatabaseHelper databaseHelper = new EcsDbDatabaseHelper(jdbcEciAdapter);
		// The first round shortens WSTP.01WS.1.042 to WSTP.01WS.1, and likewise for the 02WS
		// transfer point, in both the from and to columns.
		databaseHelper.execute(String.format("update drive_time_status set from_tp_id='%s' where from_tp_id='%s'", "WSTP.01WS.1", "WSTP.01WS.1.042"));
		databaseHelper.execute(String.format("update drive_time_status set from_tp_id='%s' where from_tp_id='%s'", "WSTP.02WS.1", "WSTP.02WS.1.042"));
		databaseHelper.execute(String.format("update drive_time_status set to_tp_id='%s' where to_tp_id='%s'", "WSTP.01WS.1", "WSTP.01WS.1.042"));
		databaseHelper.execute(String.format("update drive_time_status set to_tp_id='%s' where to_tp_id='%s'", "WSTP.02WS.1", "WSTP.02WS.1.042"));

		double driveTimeFromTpWithoutSlots = getDriveData(driveDataProvider, yrdGkey);

		assertEquals(driveTimeWithSlots, driveTimeFromTpWithoutSlots);


		// The second round matches the short ids written by the first round and lengthens them to
		// WSTP.01WS.1.042.1, so it depends on running after the first; otherwise its WHERE clauses
		// would match no rows.
		databaseHelper.execute(String.format("update drive_time_status set from_tp_id='%s' where from_tp_id='%s'", "WSTP.01WS.1.042.1", "WSTP.01WS.1"));
		databaseHelper.execute(String.format("update drive_time_status set from_tp_id='%s' where from_tp_id='%s'", "WSTP.02WS.1.042.1", "WSTP.02WS.1"));
		databaseHelper.execute(String.format("update drive_time_status set to_tp_id='%s' where to_tp_id='%s'", "WSTP.01WS.1.042.1", "WSTP.01WS.1"));
		databaseHelper.execute(String.format("update drive_time_status set to_tp_id='%s' where to_tp_id='%s'", "WSTP.02WS.1.042.1", "WSTP.02WS.1"));

		double driveTimeFromTpWithSlotsAndTiers = getDriveData(driveDataProvider, yrdGkey);
		assertEquals(driveTimeWithSlots, driveTimeFromTpWithSlotsAndTiers);

	}


	// Reads N4 and ECI drive times for the AGV-to-origin leg and the origin-to-destination leg in
	// one session. Each value must be within 1.0 of its expected value: an ECI time of 7.8 passes
	// and 8.1 fails.
	private void runBasicTest() {
		startHibernateWithEciUser();
		double n4DriveTime1 = getN4DriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint());
		double n4DriveTime2 = getN4DriveTime(getWiOriginWsTpWaypoint(), getWiDestinationWsTpWaypoint());

		double eciDriveTime1 = getEciDriveTime(getAgvWaypoint(), getWiOriginWsTpWaypoint(), CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		double eciDriveTime2 = getEciDriveTime(getWiOriginWsTpWaypoint(), getWiDestinationWsTpWaypoint(), CheJobStepStateEnum.TOROWTODROPCNTR);

		LOGGER.info("----------------------------------------------------");
		LOGGER.info("n4DriveTime1 is " + n4DriveTime1);
		LOGGER.info("eciDriveTime1 is " + eciDriveTime1);

		LOGGER.info("n4DriveTime2 is " + n4DriveTime2);
		LOGGER.info("eciDriveTime2 is " + eciDriveTime2);
		LOGGER.info("----------------------------------------------------");

		assertEquals(6.9, n4DriveTime1, 1.0);
		assertEquals(7.0, eciDriveTime1, 1.0);

		assertEquals(6.9, n4DriveTime2, 1.0);
		assertEquals(7.0, eciDriveTime2, 1.0);

		endHibernate();
	}

	// Sets the yard model before both checks. The basic test runs first, before any
	// drive_time_status id is rewritten.
	@Override
	protected void runMainTestMethod() {
		changeModelForYard1111("39184");
		runBasicTest();
		runTestForEciDriveTimeForPositionWithSlotAndWithoutSlot();
	}


	@Override
	protected BaseSingleCntrMoveTestData getData() {
		return BasicInterBlockJobTestData.getTestData();

	}


	// Invalidates the provider cache with true and waits until it is ready, so the lookup reflects
	// the rows just rewritten. It then asks for the AGV-to-origin drive time for
	// TOROWTOCOLLECTCNTR. The session is ended in finally, and a BizViolation fails the test
	// through fail, which throws.
	private double getDriveData(IDriveDataProvider inDriveDataProvider, Serializable inYrdGkey) {
		double driveData = 0.0d;
		try {
			startHibernateWithEciUser();
			inDriveDataProvider.invalidate(ContextHelper.getThreadYardKey(), true);

			awaitEciDriveDataProviderCacheReady();

			driveData = inDriveDataProvider.getDriveData(getAgvWaypoint(), getWiOriginWsTpWaypoint(),
					CheJobStepStateEnum.TOROWTOCOLLECTCNTR, null, null);
		} catch (BizViolation bv) {
			fail(bv.getMessage());
		} finally {
			endHibernate();
		}
		return driveData;
	}

	private static final Logger LOGGER = Logger.getLogger(EciDriveTimeEmulationYardSaTestSuite.class);
}
