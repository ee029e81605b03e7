/*
 * Runs the ASC status transformation end to end. It empties ASC_STATUS, registers a callback on
 * the test component, inserts one status row and then waits up to 120 seconds for an
 * ECI_ASC_STATUS_UPDATED bus event. The callback checks the event's fields against the constants
 * that were inserted and passes either null or a complaint string through a SimpleFuture to the
 * waiting test thread. setUp enables the test only when ECI is initialized. resetTestData must run
 * before the insert so that the expected LocPosition is ready.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * test for ASC Status transformer & corresponding EventGenerator classes
 */
@SuppressWarnings({"JavaDoc"})
public class AscStatusTransformerSaTestSuite extends TeamsTestCase
{

	/*
	 * constructor
	 */
	public AscStatusTransformerSaTestSuite(@NotNull String inName)
	{
		super(inName);
	}

	public void testAscStatusTransformer() throws BizViolation
	{
		// The test returns and passes without checking anything when setUp found ECI not
		// initialized.
		if (!_isInitialized)
		{
			LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
			return;
		}

		// This must come before the insert because it computes _locPosition, which the callback
		// compares against the event.
		resetTestData();

		// set up event callback on context-bound transformer component, in order to get the event/complaint reported at end of test
		final String insertSqlStatment = "INSERT INTO ASC_STATUS  (CHE_ID, WORK_STATUS, OPERATIONAL_STATUS, TECHNICAL_STATUS, LOCATION )  VALUES ('%s','%s','%s','%s','%s')";
		final DatabaseHelper helper = getDatabaseHelper();
		helper.execute("TRUNCATE TABLE ASC_STATUS");
		// Bridges the callback thread and the test thread; the value is null on success or a text
		// listing the mismatched fields.
		final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();
		// The callback is registered before the row is inserted, so an event caused by the insert
		// cannot arrive before anything is listening.
		getTestComponent().setEventCallback(new EventCallback()
		{
			public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent)
			{
				// get the returned bus event that got published to the BUS
				final MuleMessage message = inContext.getMessage();
				// if event is the one(only) that we are interested in, then return its complaint
				final Object payload = message.getPayload();
				Assert.assertTrue(payload instanceof IBusEvent);
				final IBusEvent busEvent = (IBusEvent)payload;
				// Only ASC status update events set the future; every other event is just logged.
				if (BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getKey().equals(busEvent.getEventType()))
				{
					testResultCollector.setValue(getEventDataComplaints(busEvent));
				}
				LOGGER.debug("context message from transformer" + inContext.getMessage().toString());

			}
		});

		// Arguments follow the column order: CHE_ID "ASC01", work status IDLE, operational status
		// AUTOMATIC, technical status RED, and the yard position string as LOCATION.
		helper.execute(String.format(insertSqlStatment, "ASC01", CHE_AUTO_CHE_WORK_STATUS, CHE_AUTO_CHE_OPERATIONAL_STATUS, CHE_AUTO_CHE_TECHNICAL_STATUS, CHE_LAST_POSITION ));


		_codeTimer.reportInterval("Start Execution Timer", true);
		try
		{
			// wait for the results of the workflow to get checked at the end
			final String testResult = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
			_codeTimer.report("flow finished; success indicator = " + testResult);
			assertNull("Unexpected complaints: " + testResult, testResult);
			LOGGER.debug("Successfully finished");
		}
		catch (BizFailure timeoutException)
		{
			_codeTimer.report("flow timed out");
			fail("Test failed, timed out");
		}
		_codeTimer.reportTotalInterval("End Execution Timer");
	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();

		_codeTimer.report("BEGIN test: " + getName());

		// This is the only place the flag is set, so the test body runs only after a successful
		// ECI initialization.
		if(isEciInitialized())
		{
			_isInitialized = true;
		}
	}

	@Override
	protected void tearDown() throws Exception
	{
		_codeTimer.report("END test: " + getName());
		super.tearDown();
	}


	// Resets the vessel load job data inside a Hibernate session opened with the ECI user context,
	// then closes the session before parsing the expected position.
	private void resetTestData() throws BizViolation
	{
		startHibernateWithUser(getEciUserContext());

		_loadData.reset();

		endHibernate();

		// A null result makes the assertNotNull below fail the test before any row is inserted.
		_locPosition = TransformersHelper.createLocPositionFromLocString(CHE_LAST_POSITION);
		
		assertNotNull("could not determine N4 locPosition from CHE last position", _locPosition);
	}

	// Uses two kinds of checks: a mismatch in the short name, the last position string or the
	// LocPosition is added to the returned text, while a mismatch in the technical, operational or
	// CHE status throws an assertion error instead of being listed.
	@Nullable
	private String getEventDataComplaints(@NotNull final IBusEvent inBusEvent)
	{
		LOGGER.debug("testData: checking event generator values: " + inBusEvent);

		final List<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>();

		if (!"ASC01".equals(inBusEvent.getFieldValue(ArgoField.CHE_SHORT_NAME)))
		{
			mismatchedFields.add(ArgoField.CHE_SHORT_NAME);
		}

		final String teamsOperationalStatus = (String)inBusEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS);
		final String teamsTechnicalStatus = (String)inBusEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
		final CheStatusEnum teamsCheStatus = (CheStatusEnum)inBusEvent.getFieldValue(ArgoField.CHE_STATUS_ENUM);

		assertEquals(CHE_AUTO_CHE_TECHNICAL_STATUS, teamsTechnicalStatus);
		assertEquals(CHE_AUTO_CHE_OPERATIONAL_STATUS, teamsOperationalStatus);

		// The expected enum is derived from the same constants (ASC, technical RED, operational
		// AUTOMATIC), so the event must carry exactly what TransformersHelper yields for them.
		final CheStatusEnum cheStatusEnum = TransformersHelper.getCheStatus(CheKindEnum.ASC, CHE_AUTO_CHE_TECHNICAL_STATUS, CHE_AUTO_CHE_OPERATIONAL_STATUS);
		assertNotNull("could not transform test TEAMS status values N4 CHE status value", cheStatusEnum);

		assertEquals(cheStatusEnum, teamsCheStatus);

		if (!CHE_LAST_POSITION.equals(inBusEvent.getFieldValue(ArgoField.CHE_LAST_POSITION)))
		{
			mismatchedFields.add(ArgoField.CHE_LAST_POSITION);
		}

		if (!_locPosition.equals(inBusEvent.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS)))
		{
			mismatchedFields.add(ArgoField.CHE_LAST_KNOWN_LOC_POS);
		}

		// For example, if only the short name differs, the result is "mis-matched field(s): ["
		// followed by that field id and "]".
		return (mismatchedFields.isEmpty() ? null : "mis-matched field(s): " + mismatchedFields.toString());
	}


	private final CodeTimer _codeTimer = new CodeTimer(LOGGER); // instance code timer
	private final BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
	// Set only by setUp; it starts false.
	private boolean _isInitialized;
	// Filled by resetTestData from CHE_LAST_POSITION and compared with the event's
	// CHE_LAST_KNOWN_LOC_POS.
	private LocPosition _locPosition;

	// test constants
	private static final int MAX_TEST_WAIT_TIME_SEC = 120;
	// These values are both written into the inserted row and expected back unchanged in the
	// event.
	private static final String CHE_AUTO_CHE_WORK_STATUS = "IDLE";
	private static final String CHE_AUTO_CHE_OPERATIONAL_STATUS = "AUTOMATIC";
	private static final String CHE_AUTO_CHE_TECHNICAL_STATUS = "RED";
	// Expected verbatim as CHE_LAST_POSITION and, once parsed, as CHE_LAST_KNOWN_LOC_POS.
	private static final String CHE_LAST_POSITION = "YARD.01ASC.1.014.1";

	private static final Logger LOGGER = Logger.getLogger(AscStatusTransformerSaTestSuite.class);

}
