/*
 * Checks that rows written into the ASC_COMMANDS table lead the running system to publish the
 * matching bus events. Each test inserts a row through a JdbcTemplate on the ECI database. A Mule
 * test component's EventCallback receives bus events on its own thread and completes a
 * SimpleFuture. The test thread then waits on that future with a timeout. setUp must run first,
 * because it sets the flag that lets the tests run at all; each test also resets the shared
 * load-job data before inserting.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;

public class AscCommandsTransformerSaTestSuite extends AutoDbTestCase {


	private static final Logger LOGGER = Logger.getLogger(AscCommandsTransformerSaTestSuite.class);
	/**
	 * Per-instance timer that logs through LOGGER; it marks test begin and end and the interval
	 * from the insert to the event.
	 */
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

	/**
	 * Shared vessel load-job fixture, reset at the start of every test by resetTestData.
	 */
	private final BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

	// the number of seconds our test will wait for a response from the system before assuming the test failed.
	private static final int MAX_TEST_WAIT_TIME_SEC = 200;

	/**
	 * These values are bound into the inserted row; UNIT_MEASURED_WEIGHT_KG is also the value
	 * getEventDataComplaints expects back in the event.
	 */
	private static final String CHE_STATUS = "WORKING";
	private static final String ORDER_PROGRESS = "LIFTING_AFTER_PICK";
	/**
	 * Used only in resetTestData, as a check that this string resolves to a location.
	 */
	private static final String CHE_LAST_POSITION = "YARD.01ASC.1.014.1";
	private static final int ASC_COMMAND_VERSION = 1;
	private static final int ASC_ORDER_VERSION = 0;
	private static final int UNIT_MEASURED_WEIGHT_KG = 23456;
	private static final String ASC_NAME = "ASC01";

	/**
	 * Eight placeholders, bound in column order by the argument array in
	 * testAscCommandsTransformer; reordering either breaks the insert.
	 */
	private static final String SQLTEMPLATE_INSERT_ASCCOMMANDS_RECORD =
			"INSERT INTO ASC_COMMANDS " +
			" (COMMAND_VERSION, ORDER_VERSION, STATUS, ORDER_PROGRESS, ACTUAL_DESTINATION, LIFT_TIME, MEASURED_WEIGHT_KG, CHE_ID ) VALUES" +
			" (?, ?, ?, ?, ?, ? , ?, ?)";

	/**
	 * Ten placeholders, bound in column order by testVerifyAbortedAscCommand, which binds
	 * ORDER_GKEY to 0.
	 */
	private static final String SQLTEMPLATE_INSERT_ASCCOMMANDS_WITHCRANEABORTDESC =
			"INSERT INTO ASC_COMMANDS " +
			" (COMMAND_VERSION, ORDER_VERSION, ORDER_GKEY, STATUS, ORDER_PROGRESS, ACTUAL_DESTINATION, LIFT_TIME, CHE_ID, CRANE_ABORT_CODE,CRANE_ABORT_DESCRIPTION) VALUES" +
			" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Filled with the exception's simple class name, its message and the SQL text, in that order.
	 */
	private static final String CAUGHT_S_S_FROM_EXECUTION_OF_FAILED_SQL_S = "caught %s(%s) from execution of failed sql(%s)";

	/**
	 * Set to true only in setUp, when ECI reports itself initialized; otherwise every test returns
	 * at once and passes without checking anything.
	 */
	private boolean _isInitialized;

	public AscCommandsTransformerSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Inserts an ASC_COMMANDS record and watches the event listener for the resulting unordered-entered event,
	 * checking its measured weight.
	 *
	 * @throws BizViolation
	 */
	public void testAscCommandsTransformer() throws BizViolation {

		if (!_isInitialized) {
			LOGGER.debug("skipping");
			return;
		}

		// reset before the test
		this.resetTestData();

		AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
		// Empties AREA_STATUS before the insert, so the run starts from no area status rows.
		autodbEciTestMethods.truncateDbEcsTables("AREA_STATUS");

		// Bridges the callback thread and the test thread; the value is the complaint string, and
		// null means the event matched.
		final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();

		final EventCallback eventCallback = new EventCallback() {

			/**
			 * Receives bus events and, for the ASC unordered-entered event, records the complaints about its data.
			 *
			 * @param inContext
			 * @param inComponent
			 */
			@Override
			public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull final Object inComponent) {

				MuleMessage message = inContext.getMessage();
				Object payload = message.getPayload();
				// Fails on the callback thread if a payload is not a bus event.
				Assert.assertTrue(payload instanceof IBusEvent);
				IBusEvent busEvent = (IBusEvent) payload;
				// Other event types are only logged, so only the unordered-entered event completes
				// the future.
				if (BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED.getKey().equals(busEvent.getEventType())) {
					// For this event we can now test if values in it are correct
					testResultCollector.setValue(getEventDataComplaints(busEvent));
				}
				LOGGER.debug("context message from transformer" + inContext.getMessage());
			}
		};

		// Registered before the insert so that an event produced by the row can reach this
		// callback.
		this.getTestComponent().setEventCallback(eventCallback);

		JdbcOperations template =
				new JdbcTemplate(autodbEciTestMethods.getDatabaseHelper().getDataSource());
		try {

			// Binds command version 1, order version 0, status WORKING, weight 23456 and CHE
			// ASC01, with LIFT_TIME set to the current day as a java.sql.Date.
			template.update(SQLTEMPLATE_INSERT_ASCCOMMANDS_RECORD,
					new Object[]{
							new Integer(ASC_COMMAND_VERSION),
							new Integer(ASC_ORDER_VERSION),
							CHE_STATUS,
							ORDER_PROGRESS,
							"WSTP.01WS.1",
							new Date(new java.util.Date().getTime()),
							UNIT_MEASURED_WEIGHT_KG,
							ASC_NAME}
			);
		} catch (DataAccessException e) {
			LOGGER.error(String.format(CAUGHT_S_S_FROM_EXECUTION_OF_FAILED_SQL_S,
					e.getClass().getSimpleName(),
					e.getMessage(),
					SQLTEMPLATE_INSERT_ASCCOMMANDS_RECORD)
					, e);

			// Logs the failed SQL above, then ends the test by rethrowing the wrapped exception,
			// before any waiting.
			throw BizFailure.wrap(e);
		}
		_codeTimer.reportInterval("Start Execution Timer", true);

		try {
			// Blocks for up to 200 seconds until the callback sets a value.
			String testResult = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
			_codeTimer.report("flow finished; success indicator = " + testResult);

			// Passes only when the callback reported no mismatched fields.
			assertNull("Unexpected complaints: " + testResult, testResult);

			LOGGER.debug("Successfully finished");

		} catch (BizFailure timeoutException) {
			// A BizFailure from the wait is treated as a timeout and turned into a test failure.
			ExceptionUtils.traceIgnoredException(LOGGER, timeoutException);
			_codeTimer.report("flow timed out");
			fail("Test failed, timed out");
		}
		_codeTimer.reportTotalInterval("End Execution Timer");
	}


	/**
	 * Inserts an aborted ASC_COMMANDS record and checks that the resulting order-aborted bus event carries
	 * the crane abort code and description.
	 *
	 * @throws BizViolation
	 */

	public void testVerifyAbortedAscCommand() throws BizViolation {

		if (!_isInitialized) {
			LOGGER.debug("skipping");
			return;
		}

		// reset before the test
		this.resetTestData();

		AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();

		JdbcOperations template =
				new JdbcTemplate(autodbEciTestMethods.getDatabaseHelper().getDataSource());
		// Expected back in the event as the string "999" and parsed again at the first assertion
		// below.
		Integer craneAbortCode = 999;
		String craneAbortDescription = "Abort Description";

		try {

			// Binds versions 1 and 1, ORDER_GKEY 0, status ABORTED, abort code 999 and the
			// description text.
			template.update(SQLTEMPLATE_INSERT_ASCCOMMANDS_WITHCRANEABORTDESC,
					new Object[]{
							new Integer(1),
							new Integer(1),
							0,
							"ABORTED",
							ORDER_PROGRESS,
							"WSTP.01WS.1",
							new Date(new java.util.Date().getTime()),
							ASC_NAME,
							craneAbortCode,
							"Abort Description"
					}
			);
		} catch (DataAccessException e) {
			LOGGER.error(String.format(CAUGHT_S_S_FROM_EXECUTION_OF_FAILED_SQL_S,
					e.getClass().getSimpleName(),
					e.getMessage(),
					SQLTEMPLATE_INSERT_ASCCOMMANDS_WITHCRANEABORTDESC)
					, e);

			throw BizFailure.wrap(e);
		}


		// Used only as a completion signal; its value carries no data.
		final SimpleFuture<Object> testResultCollector = new SimpleFuture<Object>();

		// One-element arrays let the anonymous callback hand values out, since captured locals
		// must be final.
		final String abortCode[] = new String[1];
		final String abortDesc[] = new String[1];

		this.getTestComponent().setEventCallback(new EventCallback() {

			/**
			 * Receives bus events and, for the ASC order-aborted event, captures the crane abort code and description.
			 *
			 * @param inContext
			 * @param inComponent
			 */
			@Override
			public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull final Object inComponent) {

				MuleMessage message = inContext.getMessage();
				Object payload = message.getPayload();
				Assert.assertTrue(payload instanceof IBusEvent);
				IBusEvent busEvent = (IBusEvent) payload;
				if (BusEventTypeEnum.ECI_ASC_ORDER_ABORTED.getKey().equals(busEvent.getEventType())) {
					// Both fields are read as strings; a missing abort code would make the Integer
					// parse below throw.
					abortCode[0] = (String) busEvent.getFieldValue(EciBizMetafield.ECI_CRANE_ABORT_CODE);
					abortDesc[0] = (String) busEvent.getFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL);
					// Set after both values are captured, so a completed wait means both slots
					// were written.
					testResultCollector.setValue(new Object());
				}
				LOGGER.debug("context message from transformer" + inContext.getMessage());
			}
		});
		_codeTimer.reportInterval("Start Execution Timer", true);

		try {


			Object testResult = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
			_codeTimer.report("flow finished; success indicator = " + testResult);

			// new Integer("999") parses the captured string back to 999 for comparison with the
			// bound code.
			assertEquals("Crane Abort Code should be ", craneAbortCode, new Integer(abortCode[0]));
			assertEquals("Crane Abort description should be ", "Abort Description", abortDesc[0]);

			LOGGER.debug("Successfully finished");

		} catch (BizFailure timeoutException) {
			ExceptionUtils.traceIgnoredException(LOGGER, timeoutException);
			_codeTimer.report("flow timed out");
			fail("Test failed, timed out");
		}
		_codeTimer.reportTotalInterval("End Execution Timer");
	}

	@Override
	protected void setUp() throws Exception {

		// The base fixture is set up first, so ECI state can be queried afterwards.
		super.setUp();

		_codeTimer.report("BEGIN test: " + this.getName());


		if (this.isEciInitialized()) {
			_isInitialized = true;
		}

		// Raises this suite and the event generator to DEBUG, so their debug output appears for
		// every test.
		Logger.getLogger(AscCommandsTransformerSaTestSuite.class.getName()).setLevel(Level.DEBUG);
		Logger.getLogger(AscCommandsEventGenerator.class.getName()).setLevel(Level.DEBUG);
	}

	@Override
	protected void tearDown() throws Exception {

		_codeTimer.report("END test: " + this.getName());

		super.tearDown();
	}
	/**
	 * Resets data for the test case and checks that the CHE last position resolves to an N4 position.
	 *
	 * @throws BizViolation
	 */
	private void resetTestData() throws BizViolation {

		// reset the load job test data, logged in as the ECI user
		startHibernateWithUser(this.getEciUserContext());

		_loadData.reset();

		endHibernate();

		LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(CHE_LAST_POSITION);
		// Stops the test before any insert if the position string does not resolve.
		assertNotNull("could not determine N4 locPosition from CHE last position", locPosition);

	}

	// takes in event and returns error message(s) as String meaning some data did not match, or null meaning everything checked out.
	@Nullable
	private static String getEventDataComplaints(@NotNull final ValueSource inBusEventValues) {
		LOGGER.debug("testData: checking event generator values: " + inBusEventValues);

		// Although 16 slots are reserved, only the measured weight is checked at present.
		Collection<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>(16);

		Object measuredWightObj = inBusEventValues.getFieldValue(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
		Integer measuredWeightInt;
		// A BigDecimal read from the database is truncated to int, so 23456 stays 23456 and
		// 23456.7 becomes 23456. Any other type is cast to Integer, so a type of another kind
		// throws ClassCastException.
		if (measuredWightObj instanceof BigDecimal) {
			measuredWeightInt = ((Number) measuredWightObj).intValue();
		} else {
			measuredWeightInt = (Integer) measuredWightObj;
		}

		// A null weight never equals 23456, so a missing field is reported as a mismatch.
		if (!new Integer(UNIT_MEASURED_WEIGHT_KG).equals(measuredWeightInt)) {
			mismatchedFields.add(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
		}

		// The guard skips building the format string when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("bus event(%s) had measured weight(%s)", inBusEventValues,
					inBusEventValues.getFieldValue(EciBizMetafield.ECI_MEASURED_WEIGHT_KG)));
		}

		if (mismatchedFields.isEmpty()) {

			return null;

		} else {

			// Yields text such as "mis-matched field(s): [" followed by the field ids, from the
			// collection's toString.
			return "mis-matched field(s): " + mismatchedFields;
		}
	}
}
