/*
 * Runs the drive-time status flow end to end. It registers a callback, empties drive_time_status,
 * inserts one row from WS1 to ParallelBuffer102 with a drive time of 4, and waits up to 120
 * seconds for an ECI_DRIVE_TIME_STATUS_UPDATED event. getEventDataComplaints compares the event's
 * three fields with those values, and its result travels through a SimpleFuture: null passes, and
 * any text fails the test. setUp sets the initialized flag only when ECI is initialized, and
 * tearDown clears it.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class DriveTimeStatusTransformerSaTestSuite  extends TeamsTestCase
{
	public DriveTimeStatusTransformerSaTestSuite(@NotNull String inName)
	{
		super(inName);
	}

	public void testDriveTimeStatusTransformer() throws BizViolation
	{
		// The test is skipped without failing when setUp did not find ECI initialized.
		if (!_isInitialized)
		{
			LOGGER.info("skipping");
			return;
		}
		
		final SimpleFuture<String> testComplaintFuture = new SimpleFuture<String>();
		// The same Integer is inserted into the table and compared with equals against the event's
		// drive time field.
		final Integer driveTime = 4;
		getTestComponent().setEventCallback(new EventCallback()
		{
			public void eventReceived(@NotNull MuleEventContext inContext, @Nullable Object inComponent)
			{
				final MuleMessage message = inContext.getMessage();
				Object payload = message.getPayload();
				Assert.assertTrue(payload instanceof IBusEvent);
				IBusEvent event = (IBusEvent)payload;
				// Only drive-time update events set the future; any other event is ignored.
				if (BusEventTypeEnum.ECI_DRIVE_TIME_STATUS_UPDATED.getKey().equals(event.getEventType()))
				{
					testComplaintFuture.setValue(getEventDataComplaints(event, driveTime));
				}
			}
		});
		
		getDatabaseHelper().execute("truncate table drive_time_status");
		
		// The %d value is written quoted, as '4', into the drive_time column.
		getDatabaseHelper().execute(String.format("insert into drive_time_status  (from_tp_id, to_tp_id, drive_time ) "+
				" values ('%s','%s', '%d' )", FROM_TP_ID1, TO_TP_ID1, driveTime));
		
		_codeTimer.reportInterval("Start Execution Timer", true);
		
		try
		{
			// wait for the results of the workflow to get checked at the end
			final String complaint = testComplaintFuture.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
			// Null means that all three checked fields matched.
			if (complaint == null)
			{
				LOGGER.info("test succeeded");
			}
			else
			{
				LOGGER.error("test failed; complaint = " + complaint);
				fail(complaint);
			}
		}
		catch (BizFailure inE)
		{
			// A BizFailure from getValue is treated as no event having arrived within
			// MAX_TEST_WAIT_TIME_SEC.
			fail("test timed out");
		}
		finally
		{
			// The total time is reported on the success, complaint and timeout paths alike.
			_codeTimer.reportTotalInterval("End Execution Timer");
		}
		
	}
	
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();

		LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: logger(%s) level is %s", LOGGER.getName(), LOGGER.getLevel()));
		if(isEciInitialized())
		{
			_isInitialized = true;
		}
	}

	@Override
	protected void tearDown() throws Exception
	{
		// Cleared so that the next run depends only on its own setUp.
		_isInitialized = false;
		super.tearDown();
	}

	/**
	 * A field counts as mismatched when it is null or differs from the expected value, and the
	 * casts expect a String, a String and an Integer. For example, an event with a drive time of 5
	 * but correct TP ids yields "mis-matched field(s): [" plus only the time field id and "]".
	 */
	@Nullable
	private static String getEventDataComplaints(@NotNull final ValueSource inBusEvent, @NotNull final Integer inDriveTime)
	{
		LOGGER.debug("testData: checking event generator values: " + inBusEvent);

		final Collection<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>();

		String fromTpId = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_DRIVE_TIME_STATUS_FROM_TP_ID);
		if ((fromTpId ==null ) || (!FROM_TP_ID1.equals(fromTpId)))
		{
			mismatchedFields.add(EciBizMetafield.ECI_DRIVE_TIME_STATUS_FROM_TP_ID);
		}

		String toTpId = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TO_TP_ID);
		if ((toTpId == null ) || (!TO_TP_ID1.equals(toTpId)))
		{
			mismatchedFields.add(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TO_TP_ID);
		}
		
		// This check runs only when the JVM has assertions enabled.
		assert(inDriveTime != null );
		Integer driveTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME);
		if ((driveTime == null ) || (!driveTime.equals(inDriveTime)))
		{
			mismatchedFields.add(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME);
		}

		return (mismatchedFields.isEmpty() ? null : "mis-matched field(s): " + mismatchedFields.toString());
	}
	
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER); // instance code timer
	/**
	 * Written into the inserted row and expected back as the event's from and to TP ids.
	 */
	private static final String FROM_TP_ID1 = "WS1";
	private static final String TO_TP_ID1 = "ParallelBuffer102";
	private static final int MAX_TEST_WAIT_TIME_SEC = 120;
	private static final Logger LOGGER = Logger.getLogger(DriveTimeStatusTransformerSaTestSuite.class);
	private boolean _isInitialized;
}
