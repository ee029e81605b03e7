/*
 * Integration tests that insert rows into the ASC_COMMANDS table with JDBC and then wait for the
 * bus event the flow publishes for that row. Each test first resets the vessel-load test data and
 * registers an event callback on the test component, then runs the insert and blocks on a
 * SimpleFuture for up to 200 seconds. The callback runs on the delivering thread, so results reach
 * the test thread through the future and through one-element arrays. setUp sets _isInitialized
 * from isEciInitialized(); when it is false, each test logs and returns without asserting
 * anything.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.DatabaseHelper;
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
import org.springframework.jdbc.core.JdbcTemplate;

public class AscCommandsTransformerSaTestSuite extends TeamsTestCase {

	//----------------------------------------------------------------------------
	// Instance data and methods needed for Test methods below.
	//----------------------------------------------------------------------------

	public AscCommandsTransformerSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Expects an ECI_ASC_UNORDERED_ENTERED event whose measured weight equals
	 * UNIT_MEASURED_WEIGHT_KG (23456); the callback stores getEventDataComplaints' result, so the
	 * future yields null on a match and a mismatch description otherwise.
	 */
	public void testAscCommandsTransformer() throws BizViolation {
		if (!_isInitialized) {
			LOGGER.debug("skipping");
			return;
		}

		// Inserting an ASC command row leads to an ECI_ASC_UNORDERED_ENTERED event; the test waits for that event
		// and checks its data.

		resetTestData();

		DatabaseHelper helper = getDatabaseHelper();
		// Empties AREA_STATUS before the insert, so rows left from earlier runs are gone when the
		// flow runs.
		helper.execute("TRUNCATE TABLE AREA_STATUS");

		final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();
		// The callback is registered before the insert; registering it afterwards could miss an
		// event published quickly. Events of other types are only logged, so they never complete
		// the future.
		getTestComponent().setEventCallback(new EventCallback() {
			public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
				MuleMessage message = inContext.getMessage();
				Object payload = message.getPayload();

				Assert.assertTrue(payload instanceof IBusEvent);
				IBusEvent busEvent = (IBusEvent) payload;

				if (BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED.getKey().equals(busEvent.getEventType())) {
					String eventDataComplaints = getEventDataComplaints(busEvent);
					testResultCollector.setValue(eventDataComplaints); // null is the success indication
				}

				LOGGER.debug("context message from transformer" + inContext.getMessage().toString());
			}
		});

		JdbcTemplate template = new JdbcTemplate(helper.getDataSource());
		try {
			// Values bind in the template's column order: COMMAND_VERSION 1, ORDER_VERSION 0,
			// STATUS "WORKING", ORDER_PROGRESS "LIFTING_AFTER_PICK", ACTUAL_DESTINATION,
			// LIFT_TIME, MEASURED_WEIGHT_KG 23456, CHE_ID "ASC01".
			template.update(
					SQLTEMPLATE_INSERT_ASCCOMMANDS_RECORD,
					new Object[]{
							ASC_COMMAND_VERSION,
							ASC_ORDER_VERSION,
							CHE_STATUS,
							ORDER_PROGRESS,
              "WSTP.01WS.1", // This should be a valid destination position
							new Date(new java.util.Date().getTime()), // lift time: the current time
							UNIT_MEASURED_WEIGHT_KG,
							ASC_NAME
					});
		} catch (DataAccessException e) {
			LOGGER.error(String.format("caught %s(%s) from execution of failed sql(%s)", e.getClass().getSimpleName(), e.getMessage(), SQLTEMPLATE_INSERT_ASCCOMMANDS_RECORD), e);
			// A failed insert ends the test here, before any waiting, with the SQL text in the
			// log.
			throw BizFailure.wrap(e);
		}

    // The interval starts after the insert, so the reported time covers only the wait for the
    // event.
    _codeTimer.reportInterval("Start Execution Timer", true);
		try {
			// A BizFailure from the bounded wait is handled below as a timeout and turned into a
			// test failure.
			String testResult = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
			_codeTimer.report("flow finished; success indicator = " + testResult);
			assertNull("Unexpected complaints: " + testResult, testResult);
			LOGGER.debug("Successfully finished");
		} catch (BizFailure timeoutException) {
			_codeTimer.report("flow timed out");
			fail("Test failed, timed out");
		}
    _codeTimer.reportTotalInterval("End Execution Timer");
	}

  /**
   * Inserts a row with status "ABORTED", abort code 999 and a description, and expects an
   * ECI_ASC_ORDER_ABORTED event that carries both values unchanged.
   */
  public void testVerifyAbortedAscCommand() throws BizViolation {
    if (!_isInitialized) {
      LOGGER.debug("skipping");
      return;
    }

    // Inserting an aborted ASC command row leads to an ECI_ASC_ORDER_ABORTED event; the test checks the
    // abort code and description carried by that event.

    resetTestData();

    DatabaseHelper helper = getDatabaseHelper();

    // The future's value is only a completion marker; the abort code and text travel in
    // one-element arrays because the anonymous callback can only capture final locals, but it can
    // write into array slots.
    final SimpleFuture<Object> testResultCollector = new SimpleFuture<Object>();
    final Integer[] abortCode = new Integer[1];
    final String[] abortDesc = new String[1];
    getTestComponent().setEventCallback(new EventCallback() {
      public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
        MuleMessage message = inContext.getMessage();
        Object payload = message.getPayload();

        Assert.assertTrue(payload instanceof IBusEvent);
        IBusEvent busEvent = (IBusEvent) payload;

        if (BusEventTypeEnum.ECI_ASC_ORDER_ABORTED.getKey().equals(busEvent.getEventType())) {
          abortCode[0] = (Integer) busEvent.getFieldValue(EciBizMetafield.ECI_CRANE_ABORT_CODE);
          abortDesc[0] = (String) busEvent.getFieldValue(EciBizMetafield.ECI_CRANE_ABORT_DETAIL);
          // The marker is set only after both slots are written, so the test thread reads them
          // once the wait ends.
          testResultCollector.setValue(new Object());
        }

        LOGGER.debug("context message from transformer" + inContext.getMessage().toString());
      }
    });

    JdbcTemplate template = new JdbcTemplate(helper.getDataSource());
    // Boxed as Integer so assertEquals compares it with equals against the Integer read from the
    // event.
    Integer craneAbortCode = 999;
    String craneAbortDescription = "Abort Description";
    try {
      // Binding order: COMMAND_VERSION 1, ORDER_VERSION 1 (ASC_ORDER_VERSION + 1), ORDER_GKEY 0
      // (ASC_ORDER_VERSION), STATUS "ABORTED", ORDER_PROGRESS, ACTUAL_DESTINATION, LIFT_TIME,
      // CHE_ID "ASC01", CRANE_ABORT_CODE 999, CRANE_ABORT_DESCRIPTION.
      template.update(
          SQLTEMPLATE_INSERT_ASCCOMMANDS_WITHCRANEABORTDESC,
          new Object[]{
              ASC_COMMAND_VERSION,
              ASC_ORDER_VERSION + 1,
              ASC_ORDER_VERSION,
              "ABORTED",
              ORDER_PROGRESS,
              "WSTP.01WS.1", // This should be a valid destination position
              new Date(new java.util.Date().getTime()), // lift time: the current time
              ASC_NAME,
              craneAbortCode, // abort code and description
              craneAbortDescription
          });
    } catch (DataAccessException e) {
      LOGGER.error(String.format("caught %s(%s) from execution of failed sql(%s)", e.getClass().getSimpleName(), e.getMessage(), SQLTEMPLATE_INSERT_ASCCOMMANDS_WITHCRANEABORTDESC), e);
      throw BizFailure.wrap(e);
    }

    _codeTimer.reportInterval("Start Execution Timer", true);
    try {
      Object testResult = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
      _codeTimer.report("flow finished; success indicator = " + testResult);
      // Slots still null mean the event arrived without the fields; these assertions then fail
      // with the expected values shown.
      assertEquals("Crane Abort Code should be ", craneAbortCode, abortCode[0]);
      assertEquals("Crane Abort description should be ", craneAbortDescription, abortDesc[0]);
      LOGGER.debug("Successfully finished");
    } catch (BizFailure timeoutException) {
      _codeTimer.report("flow timed out");
      fail("Test failed, timed out");
    }
    _codeTimer.reportTotalInterval("End Execution Timer");
  }


	/**
	 * _isInitialized is only ever set to true here, so it stays false for a run where ECI isn't
	 * initialized.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_codeTimer.report("BEGIN test: " + getName());
    if (isEciInitialized()) {
      _isInitialized = true;
    }

		// force debug logging for this suite and for the ASC commands event generator
		Logger.getLogger(AscCommandsTransformerSaTestSuite.class.getName()).setLevel(Level.DEBUG);
		// Raises the event generator's logger to DEBUG as well, so its output appears alongside
		// this suite's.
		Logger.getLogger(AscCommandsEventGenerator.class.getName()).setLevel(Level.DEBUG);
	}


	@Override
	protected void tearDown() throws Exception {
		_codeTimer.report("END test: " + getName());
		super.tearDown();
	}

	//----------------------------------------------------------------------------
	// Helper methods & data
	//----------------------------------------------------------------------------

	private void resetTestData() throws BizViolation {

		// The test data reset runs inside a Hibernate session opened with the ECI user context and
		// ended straight afterwards.
		startHibernateWithUser(getEciUserContext());

		_loadData.reset();

		endHibernate();

		// the next assertion fails if the ICS is not set up for the CHE last position

		LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(CHE_LAST_POSITION);

		// Fails setup early when CHE_LAST_POSITION ("YARD.01ASC.1.014.1") can't be parsed into a
		// LocPosition.
		assertNotNull("could not determine N4 locPosition from CHE last position", locPosition);
	}

	@Nullable
	private static String getEventDataComplaints(@NotNull ValueSource inBusEventValues) {
		LOGGER.debug("testData: checking event generator values: " + inBusEventValues);
		Collection<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>();
		Object measuredWeightObj = inBusEventValues.getFieldValue(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
		Integer measuredWeightInt;
		// the measured weight may arrive as a BigDecimal
		if (measuredWeightObj instanceof BigDecimal) {
			measuredWeightInt = ((BigDecimal) measuredWeightObj).intValue();
		} else {
			measuredWeightInt = (Integer) measuredWeightObj;
		}
		if (!Integer.valueOf(UNIT_MEASURED_WEIGHT_KG).equals(measuredWeightInt)) {
			mismatchedFields.add(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("bus event(%s) had measured weight(%s)", inBusEventValues,
					inBusEventValues.getFieldValue(EciBizMetafield.ECI_MEASURED_WEIGHT_KG)));
		}
		if (mismatchedFields.isEmpty()) {
			return null;
		}
		return "mis-matched field(s): " + mismatchedFields.toString();
	}

	//----------------------------------------------------------------------------
	// Instance data
	//----------------------------------------------------------------------------

  private static final int MAX_TEST_WAIT_TIME_SEC = 200;

  private static final String CHE_STATUS = "WORKING";
  private static final String ORDER_PROGRESS = "LIFTING_AFTER_PICK";
	/**
	 * Checked only in resetTestData, which requires it to parse into a LocPosition.
	 */
	private static final String CHE_LAST_POSITION = "YARD.01ASC.1.014.1";
	private static final int ASC_COMMAND_VERSION = 1;
	private static final int ASC_ORDER_VERSION = 0;

  private static final int UNIT_MEASURED_WEIGHT_KG = 23456;
  private static final String ASC_NAME = "ASC01";

  /**
   * Column order here must match the order of the values passed in testAscCommandsTransformer.
   */
  private static final String SQLTEMPLATE_INSERT_ASCCOMMANDS_RECORD =
			"INSERT INTO ASC_COMMANDS  (COMMAND_VERSION, ORDER_VERSION, STATUS, ORDER_PROGRESS, ACTUAL_DESTINATION, LIFT_TIME, MEASURED_WEIGHT_KG, CHE_ID ) VALUES (?, ?, ?, ?, ?, ? , ?, ?)";

	/**
	 * Ten placeholders; the values in testVerifyAbortedAscCommand must keep the same column order.
	 */
	private static final String SQLTEMPLATE_INSERT_ASCCOMMANDS_WITHCRANEABORTDESC = "INSERT INTO ASC_COMMANDS  (COMMAND_VERSION, ORDER_VERSION, ORDER_GKEY, STATUS, ORDER_PROGRESS, ACTUAL_DESTINATION, LIFT_TIME, CHE_ID, CRANE_ABORT_CODE,CRANE_ABORT_DESCRIPTION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String CAUGHT_S_S_FROM_EXECUTION_OF_FAILED_SQL_S = "caught %s(%s) from execution of failed sql(%s)";


	private static final Logger LOGGER = Logger.getLogger(AscCommandsTransformerSaTestSuite.class);


  /**
   * Reports elapsed time through the suite's logger for the setUp, tearDown and wait markers.
   */
  private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

  private final BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

  /**
   * Starts false; setUp decides whether the tests actually run.
   */
  private boolean _isInitialized;
}
