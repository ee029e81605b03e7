/*
 * Integration tests checking that a row written to the AGV_STATUS table for vehicle AGV01 leads to
 * an update of the matching Che's last known position. Each test empties the table and registers
 * an event-bus callback that completes a future when a DB_ENTITY_UPDATED event for "Che" carrying
 * the carry Che's gkey arrives. It then inserts the row and waits up to 240 seconds. Afterwards it
 * parses the same location string through the autodb/teams ECI transform, resolves a LocPosition
 * from the parsed type, id and slot, and compares it with what the Che holds. setUp resets the
 * shared load-job data and sets _isInitialized only when ECI is initialized; otherwise every test
 * returns early.
 */
package com.talbero.control.esb.autodb.interactions;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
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

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class CheLastKnownPositionSaTestSuite extends AutoDbTestCase {

	/**
	 * A travelling location string; the travelling test expects its resolved position to have no
	 * bin.
	 */
	private static final String AUTODB_AGV_POS_TRAVELLING = "AGV.AGV01.U.F";
	/**
	 * Used as CHE_ID in the inserted row and again to look up the Che in the assertions, so both
	 * steps refer to the same vehicle.
	 */
	private static final String AGV_SHORT_NAME = "AGV01";

	public CheLastKnownPositionSaTestSuite(@NotNull String inName) {
		super(inName);
	}

	public void testAgvArrivesWS() throws InterruptedException, BizViolation {
		if (!_isInitialized) {
			LOGGER.debug("skipping");
			return;
		}

		// A station location; unlike the travelling case, it is expected to resolve to a position
		// with a bin.
		insertIntoAutoDbTableAndWaitForN4Update("WSTP.01WS.1");

		LOGGER.debug("Che table is updated with the new record in agv_status table.");
		assertCheLocPosAsExpected("WSTP.01WS.1", true);
		LOGGER.debug("Test finished successfully.");
	}

	public void testAgvAtQcTP() throws InterruptedException, BizViolation {
		if (!_isInitialized) {
			LOGGER.debug("skipping");
			return;
		}

		insertIntoAutoDbTableAndWaitForN4Update("QCTP.QC101");

		LOGGER.debug("Che table is updated with the new record in agv_status table.");
		assertCheLocPosAsExpected("QCTP.QC101", true);
		LOGGER.debug("Test finished successfully.");
	}

	public void testAgvTravelling() throws InterruptedException, BizViolation {
		if (!_isInitialized) {
			LOGGER.debug("skipping");
			return;
		}

		insertIntoAutoDbTableAndWaitForN4Update(AUTODB_AGV_POS_TRAVELLING);

		LOGGER.debug("Che table is updated with the new record in agv_status table.");
		assertCheLocPosAsExpected(AUTODB_AGV_POS_TRAVELLING, false);
		LOGGER.debug("Test finished successfully.");
	}


	/**
	 * The table is truncated first so earlier rows are cleared before the new one is inserted. The
	 * carry Che gkey is read in its own session before the callback is registered, because the
	 * callback compares event keys against it. The callback is installed before the INSERT so the
	 * resulting update event is not missed.
	 */
	private void insertIntoAutoDbTableAndWaitForN4Update(@NotNull String inLastPosition) {
		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		autodbEciTestMethods.truncateDbEcsTables("AGV_STATUS");

		final SimpleFuture<Void> testResultCollector = new SimpleFuture<>();

		// get test data
		startHibernateWithUser(getEciUserContext());
		Serializable cheGkey = _loadJobTestData.getCarryCheGkey();
		endHibernate();

		// wait for the Che being updated
		this.getTestComponent().setEventCallback(new EventCallback() {
			@Override
			public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
				final MuleMessage muleMessage = inContext.getMessage();
				final Object payload = muleMessage.getPayload();
				Assert.assertTrue(payload instanceof IBusEvent);

				IBusEvent busEvent = (IBusEvent) payload;
				Serializable entityPrimaryKey = busEvent.getEntityPrimaryKey();
				Assert.assertNotNull(entityPrimaryKey);

				// Events for other entity types, for other Ches, or of a type other than
				// DB_ENTITY_UPDATED are ignored, so the future completes only on an update of the
				// carry Che.
				if (BusEventTypeEnum.DB_ENTITY_UPDATED.getKey().equals(busEvent.getEventType())
						&& busEvent.getPrimaryEntityName().equals("Che")
						&& entityPrimaryKey.equals(cheGkey)) {
					testResultCollector.setValue(null);
				}
			}
		});


		// Insert into agv_status table
		String insertSqlStatment = "INSERT INTO AGV_STATUS "
				+ " (CHE_ID, OPERATIONAL_STATUS,TECHNICAL_STATUS, LOCATION, ORDER_GKEY, COMMAND_GKEY,LIFT_CAPABILITY,FUEL_TYPE ) "
				+ " VALUES ('%s','%s','%s', '%s','1','2','YES', 'BATTERY' )";

		// The template is filled as CHE_ID AGV01, operational status AUTOMATIC, technical status
		// GREEN and the given location; the remaining columns are fixed literals.
		autodbEciTestMethods.getDatabaseHelper().execute(String.format(insertSqlStatment, AGV_SHORT_NAME, "AUTOMATIC", "GREEN", inLastPosition));

		try {
			// A timeout surfaces as BizFailure, which is logged and turned into a test failure
			// instead of propagating.
			testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
		} catch (BizFailure timeOutException) {
			ExceptionUtils.traceIgnoredException(LOGGER, timeOutException);
			fail("Test failed, timed out.");
		}
	}

	/**
	 * Builds the expected position independently of the Che record by running the raw AutoDB
	 * string through the adapter's ECI-to-N4 transform. Type, id and slot must all be non-null
	 * before a LocPosition can be resolved.
	 */
	private void assertCheLocPosAsExpected(@NotNull String inCheLastPosition, boolean inExpectABin) {
		// The parsed value
		ValueSource autodbEciPositionVao = (ValueSource) EciExtensionUtils.transformEciToN4(EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
				"autodb", "teams"),
				ArgoField.CHE_LAST_KNOWN_LOC_POS, inCheLastPosition);

		// Location type.
		LocTypeEnum locTypeEnum = (LocTypeEnum) autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE);
		assertNotNull(locTypeEnum);
		// Location id.
		String locId = (String) autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_ID);
		assertNotNull(locId);
		// Location slot.
		String locSlot = (String) autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_SLOT);
		assertNotNull(locSlot);
		LOGGER.info("LocTypeEnum is:" + locTypeEnum + "locId:" + locId + "locSlot:" + locSlot + " inCheLastPosition:" + inCheLastPosition);

		startHibernateWithUser(getEciUserContext());

		ValueSource che = Che.findCheByShortNameProxy(AGV_SHORT_NAME);
		assertNotNull(che);
		// The facility is taken from the ECI user context's scope coordinate at facility level.
		Serializable scopeLevelCoord = getEciUserContext().getScopeCoordinate().getScopeLevelCoord(ArgoScope.FACILITY.intValue());
		assert scopeLevelCoord != null;
		// The operational position id is set to the raw AutoDB string so that the expected
		// position compares equal to the one stored on the Che.
		LocPosition locPosition = LocPosition.resolvePosition(Facility.hydrate(scopeLevelCoord),
				locTypeEnum, locId, locSlot, null, EquipBasicLengthEnum.BASIC20);
		// set the position operational id of location
		locPosition.updatePosOperationalPosId(inCheLastPosition);

		assertEquals("Che's locPosition did not updated correctly.", locPosition, che.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS));
		String posSlot = locPosition.getPosSlot();
		// With a slot, the expected CHE_LAST_POSITION is built by Che.cheLastPosition from the
		// location type and slot; without one, it is simply the position name.
		if (posSlot != null) {
			assertEquals("Che's last position did not updated correctly.",
					Che.cheLastPosition(locPosition.getPosLocType(), posSlot), (String) che.getFieldValue(ArgoField.CHE_LAST_POSITION));
		} else {
			assertEquals("Che's last position did not updated correctly.", locPosition.getPosName(), (String) che.getFieldValue(ArgoField.CHE_LAST_POSITION));
		}

		if (inExpectABin) {
			assertTrue("There is not any bin.", locPosition.getPosBin() != null);
		} else {
			assertTrue("There is a bin.", locPosition.getPosBin() == null);
		}

		endHibernate();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_codeTimer.report("BEGIN test: " + getName());

		// If ECI is not initialized, the data is not reset and the flag stays false, so each test
		// logs "skipping" and returns.
		if (isEciInitialized()) {
			resetTestData();
			_isInitialized = true;
		}
	}

	@Override
	protected void tearDown() throws Exception {
		_isInitialized = false;
		_codeTimer.report("END test: " + getName());
		super.tearDown();
	}

	/**
	 * Reset the test data. Call this at the beginning of each test.
	 *
	 * @throws BizViolation in case of an ECI problem that affects the test.
	 */
	private void resetTestData() throws BizViolation {
		startHibernateWithUser(getEciUserContext());
		_loadJobTestData.reset();
		endHibernate();
	}

	private static final Logger LOGGER = Logger.getLogger(CheLastKnownPositionSaTestSuite.class);

	/**
	 * The upper bound in seconds for the wait in insertIntoAutoDbTableAndWaitForN4Update.
	 */
	private static final int MAX_TEST_WAIT_TIME_SEC = 240;

	private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

	static {
		// Forces DEBUG so the skip and progress messages of these tests are logged.
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * The shared load-job data set; it supplies the carry Che gkey and is reset before each test.
	 */
	private final BasicVesselLoadJobTestData _loadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();


	private boolean _isInitialized;
}
