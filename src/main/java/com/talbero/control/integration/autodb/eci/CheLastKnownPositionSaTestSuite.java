/*
 * Checks that a row inserted into the AutoDb AGV_STATUS table updates the last-known-position
 * fields of the matching Che. Each test empties AGV_STATUS and registers a Mule event callback
 * that completes a SimpleFuture when a DB_ENTITY_UPDATED bus event arrives for the carry Che from
 * the vessel load job test data. It then inserts a row with a location string and waits up to 20
 * seconds. Afterwards it resolves the same string through TransformersHelper and LocPosition and
 * compares the result with the Che's stored fields.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class CheLastKnownPositionSaTestSuite extends AutoDbTestCase {

	private static final Logger LOGGER = Logger.getLogger(CheLastKnownPositionSaTestSuite.class);
	static {
		// Forces DEBUG for this class's logger, so the tests' debug lines are written.
		LOGGER.setLevel(Level.DEBUG);
	}
	/**
	 * Passed to getValue with TimeUnit.SECONDS.
	 */
	private static final int MAX_TEST_WAIT_TIME_SEC = 20;

	private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
	/**
	 * Shared by all tests in this class and reset in setUp through resetTestData when ECI is
	 * initialized.
	 */
	private final BasicVesselLoadJobTestData _loadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
	private boolean _isInitialized;
	/**
	 * Location used by testAgvTravelling, which expects no bin.
	 */
	private static final String AUTODB_AGV_POS_TRAVELLING = "AGV.AGV01.U.F";
	/**
	 * Written into CHE_ID of the inserted row, and used again to look up the Che by short name.
	 */
	private static final String AGV_SHORT_NAME = "AGV01";

	public CheLastKnownPositionSaTestSuite(@NotNull String inName) {
		super(inName);
	}

	public void testAgvArrivesWS() throws InterruptedException, BizViolation {
		failIfNoAutoDbOrTeamsEci();

		// When the adapter type is not initialized, the test returns early and passes without any
		// checks.
		if(isAutoDbEciAdapterTypeNotInitialized(LOGGER)) {
			return;
		}

		// For this location the Che's position is expected to carry a bin.
		insertIntoAutoDbTableAndWaitForN4Update("WSTP.01WS.1");

		LOGGER.debug("Che table is updated with the new record in agv_status table.");
		assertCheLocPosAsExpected("WSTP.01WS.1", true);

		LOGGER.debug("Test finished successfully.");
	}

	public void testAgvAtQcTP() throws InterruptedException, BizViolation {
		failIfNoAutoDbOrTeamsEci();

		if(isAutoDbEciAdapterTypeNotInitialized(LOGGER)) {
			return;
		}

		// This location is also expected to give a position with a bin.
		insertIntoAutoDbTableAndWaitForN4Update("QCTP.QC101");

		LOGGER.debug("Che table is updated with the new record in agv_status table.");
		assertCheLocPosAsExpected("QCTP.QC101", true);

		LOGGER.debug("Test finished successfully.");
	}

	public void testAgvTravelling() throws InterruptedException, BizViolation {
		failIfNoAutoDbOrTeamsEci();

		if(isAutoDbEciAdapterTypeNotInitialized(LOGGER)){
			return;
		}

		// This location is expected to give a position without a bin.
		insertIntoAutoDbTableAndWaitForN4Update(AUTODB_AGV_POS_TRAVELLING);

		LOGGER.debug("Che table is updated with the new record in agv_status table.");
		assertCheLocPosAsExpected(AUTODB_AGV_POS_TRAVELLING, false);

		LOGGER.debug("Test finished successfully.");
	}

	// -------------------------------------------------------------------------
	// Helper methods
	// -------------------------------------------------------------------------

	/**
	 * Insert data to autodb table and wait till the Che is updated
	 *
	 * @param inLastPosition - last position
	 */
	private void insertIntoAutoDbTableAndWaitForN4Update(@NotNull String inLastPosition) {
		final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		autodbEciTestMethods.truncateDbEcsTables("AGV_STATUS");

		final SimpleFuture<Void> testResultCollector = new SimpleFuture<Void>();
		startHibernateWithUser(getEciUserContext());
		// Read inside a session and held final, so the callback can compare event keys against it.
		final Serializable cheGkey = _loadJobTestData.getCarryCheGkey();
		endHibernate();

		// The callback is registered before the insert, so the update event cannot arrive before
		// anything is listening.
		getTestComponent().setEventCallback(new EventCallback() {
			public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
				final MuleMessage muleMessage = inContext.getMessage();
				final Object payload = muleMessage.getPayload();
				TestCase.assertTrue(payload instanceof IBusEvent);
				final IBusEvent busEvent = (IBusEvent) payload;
				final Serializable entityPrimaryKey = busEvent.getEntityPrimaryKey();
				TestCase.assertNotNull(entityPrimaryKey);
				// Other event types, entities and keys are ignored, so only the update of this Che
				// completes the future.
				if (BusEventTypeEnum.DB_ENTITY_UPDATED.getKey().equals(busEvent.getEventType())
						&& busEvent.getPrimaryEntityName().equals("Che")
						&& entityPrimaryKey.equals(cheGkey)) {
					// The future is typed Void, so completing it with null only signals that the
					// event arrived.
					testResultCollector.setValue(null);
				}

			}
		});

		String insertSqlStatment = "INSERT INTO AGV_STATUS  "
				+ "(CHE_ID, OPERATIONAL_STATUS,TECHNICAL_STATUS, LOCATION, "
				+ "ORDER_GKEY, COMMAND_GKEY, LIFT_CAPABILITY, FUEL_TYPE, IS_CHARGING) "
				+
				" VALUES ('%s','%s','%s', '%s','1','2','YES', 'BATTERY', 'NO')";
		// Operational status AUTOMATIC, technical status GREEN and the given location are filled
		// in. The other columns are fixed literals.
		autodbEciTestMethods.getDatabaseHelper().execute(String.format(insertSqlStatment, AGV_SHORT_NAME, "AUTOMATIC", "GREEN", inLastPosition));

		try {
			// As the catch shows, a timeout comes back as BizFailure, which is logged and turned
			// into a test failure.
			testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
		} catch (final BizFailure timeOutException) {
			ExceptionUtils.traceIgnoredException(LOGGER, timeOutException);
			fail("Test failed, timed out.");
		}
	}

	/**
	 * Builds the expected position from the same string through
	 * TransformersHelper.convertChePosLocString and LocPosition.resolvePosition, then compares it
	 * with the Che's stored last known position and last position. It also checks whether the
	 * position has a bin, according to inExpectABin.
	 */
	private void assertCheLocPosAsExpected(@NotNull String inCheLastPosition, boolean inExpectABin) {

		ValueSource autodbEciPositionVao = TransformersHelper.convertChePosLocString(inCheLastPosition, null, null);

		LocTypeEnum locTypeEnum = (LocTypeEnum) autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE);
		assertNotNull(locTypeEnum);

		String locId = (String) autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_ID);
		assertNotNull(locId);

		String locSlot = (String) autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_SLOT);
		assertNotNull(locSlot);

		LOGGER.info("LocTypeEnum is:" + locTypeEnum + "locId:" + locId + "locSlot:" + locSlot+ " inCheLastPosition:"+inCheLastPosition);

		startHibernateWithUser(getEciUserContext());
		Che che = Che.findCheByShortNameProxy(AGV_SHORT_NAME);
		assertNotNull(che);

		// The facility for resolvePosition comes from the ECI user context's facility-level scope
		// coordinate.
		Serializable scopeLevelCoord = getEciUserContext().getScopeCoordinate().getScopeLevelCoord(ArgoScope.FACILITY.intValue());

		assert scopeLevelCoord != null;
		LocPosition locPosition = LocPosition.resolvePosition (Facility.hydrate(scopeLevelCoord),
				locTypeEnum, locId, locSlot, null, EquipBasicLengthEnum.BASIC40);
		// Stores the raw location string on the resolved position before its name is compared with
		// the Che.
		locPosition.updatePosOperationalPosId(inCheLastPosition);

		// verify che's last known location position
		assertEquals("Che's locPosition did not updated correctly.",
				locPosition.getPosName(),
				String.valueOf(che.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS)));

		// With a slot, the expected last position is built by Che.cheLastPosition from the
		// location type and slot. Without one, it is the position name.
		String posSlot = locPosition.getPosSlot();
		//there is a slot
		if (posSlot != null) {
			// verify che's last position
			assertEquals("Che's last position did not updated correctly.",
					Che.cheLastPosition(locPosition.getPosLocType(), posSlot),
					(String) che.getFieldValue(ArgoField.CHE_LAST_POSITION));
		} else {
			assertEquals("Che's last position did not updated correctly.",
					locPosition.getPosName(),
					(String) che.getFieldValue(ArgoField.CHE_LAST_POSITION));
		}
		// Verify there is any bin
		if(inExpectABin) {
			assertTrue("There is not any bin.", locPosition.getPosBin() != null);
		}
		else {
			assertTrue("There is a bin.", locPosition.getPosBin() == null);
		}


		endHibernate();
	}

	@SuppressWarnings({"MethodDoesntCallSuperMethod"})
	@Override
	protected void setUp() throws Exception {
		// super.setUp runs first here, and the test data is reset only when ECI is initialized.
		super.setUp();
		_codeTimer.report("BEGIN test: " + getName()); // just tracking the current event
		if (isEciInitialized()) {
			resetTestData();
			_isInitialized = true;
		}
	}


	@Override
	@SuppressWarnings({"MethodDoesntCallSuperMethod"})
	protected void tearDown() throws Exception {
		// Cleared first, so the flag does not carry over into the next test.
		_isInitialized = false;
		_codeTimer.report("END test: " + getName()); // just tracking the current event
		super.tearDown();
	}	

	/**
	 * Resets the shared load job test data inside a session opened with the ECI user context.
	 */
	private void resetTestData() throws BizViolation {
		startHibernateWithUser(getEciUserContext());
		_loadJobTestData.reset();
		endHibernate();
	}
}
