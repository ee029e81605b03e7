package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusProcessor;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * This is a test which feeds an ASC status message into the system, and relies on the ASC status event bus processor
 * to update the things we want it to be updated.
 * <p>
 * Some tests publish through the event bus; others call the ASC status event bus processor directly.
 */

public class AscStatusEventBusProcessorSaTestSuite extends BaseMockEciControlTestCase {
	private static final String ASC_STATUS_EVENT_BUS_TEST_COMPONENT = "ascStatusEventBusTestComponent";

	/**
	 * Seconds to wait for the bus round trip.
	 */
	private static final int TIMEOUT = 30;

	private static final Serializable CHE_AUTO_CHE_WORK_STATUS = "JOB EXECUTION";
	private static final Serializable CHE_AUTO_CHE_OPERATIONAL_STATUS = "AUTOMATIC";
	private static final Serializable CHE_AUTO_CHE_TECHNICAL_STATUS = "GREEN";
	/**
	 * Expected status after processing. getTestEventOffline also uses UNAVAIL as the starting
	 * status of every offline scenario.
	 */
	private static final Serializable CHE_STATUS_ENUM = CheStatusEnum.UNAVAIL;

	private static final Logger LOGGER = Logger.getLogger(AscStatusEventBusProcessorSaTestSuite.class);


	public AscStatusEventBusProcessorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}


	public void testAscStatusEvent() throws BizViolation {
		resetTestData();

		final SimpleFuture<String> testResultFuture = new SimpleFuture<String>();

		MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS, ASC_STATUS_EVENT_BUS_TEST_COMPONENT);
		testComponent.setActive(true);

		testComponent.setEventCallback(new EventCallback() {
			public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
				LOGGER.debug("The context " + inContext);
				MuleMessage message = inContext.getMessage();
				assertTrue(message.getPayload() instanceof BaseBusEvent);
				IBusEvent event = (IBusEvent) message.getPayload();

				// Only ECI_ASC_STATUS_UPDATED completes the future. Other bus events reaching the
				// component are ignored.
				if (BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getKey().equals(event.getEventType())) {
					// The database state is checked inside the callback, after the event has
					// reached the test component.
					testResultFuture.setValue(getDatabaseFinalStateComplaintOrNull());
				}
			}
		});

		try {
			publishEvent();
			String testResultMessage = testResultFuture.getValue(TIMEOUT, TimeUnit.SECONDS);
			LOGGER.debug("test Result" + testResultMessage);
			// A null result means every field check in getDatabaseFinalStateComplaintOrNull
			// passed. Otherwise the message names the first field that did not match.
			assertNull("test failed: " + testResultMessage, testResultMessage);

		} finally {
			// Detaching the callback and deactivating the component keeps later tests from
			// triggering this callback.
			testComponent.setEventCallback(null);
			testComponent.setActive(false);
		}
	}

	/**
	 * This test is to test the offline alarm business logic. We are
	 * ensuring the following things are done correctly.
	 *
	 * 1. available to unavailable alarm raise/clear
	 * 2. unavailable to available alarm raise/clear
	 * 3. available to available
	 * 4. t/v status update during unavailable status
	 *
	 * Also ensuring that having the same value for the old vs new values
	 * does not create an error.
	 */
	public void testAscStatusUpdateOfflineWithEventChanges() throws BizViolation
	{
		resetTestData();

		//Update CHE from available state to unavailable state and verify if an alarm is raised.
		Date eventLastTime = new Date();
		// Event reports RED and OUTOFSERVICE against a stored UNAVAIL status, with the suspend
		// flag set to true. One dispatch-error alarm is expected.
		IBusEvent busEventGreenOOS = getTestEventOffline("RED",CheStatusEnum.OUTOFSERVICE, true, true, eventLastTime);

		try
		{
			LOGGER.debug("Publishing Event");
			IEventBusProcessor ascStatusEventBusProcessor = new AscStatusEventBusProcessor();
			ascStatusEventBusProcessor.process(busEventGreenOOS, null, MessageCollectorFactory.createMessageCollector());
		}
		catch (Exception e)
		{
			fail("Publish could not be completed: " +e.getMessage());
		}
		LOGGER.debug("Event published successfully." + busEventGreenOOS);

		assertEventRecordedForOffline(1);

		//Update CHE from unavailable to available state and verify if the alarm got cleared properly.
		IBusEvent busEventGreenWorking = getTestEventOffline("GREEN", CheStatusEnum.WORKING, true, false, eventLastTime);
		try
		{
			LOGGER.debug("Publishing Event");
			IEventBusProcessor ascStatusEventBusProcessor = new AscStatusEventBusProcessor();
			ascStatusEventBusProcessor.process(busEventGreenWorking, null, MessageCollectorFactory.createMessageCollector());
		}
		catch (Exception e)
		{
			fail("Publish could not be completed: " + e.getMessage());
		}
		LOGGER.debug("Event published successfully." + busEventGreenWorking);
		// The earlier alarm was acknowledged by assertEventRecordedForOffline, so zero
		// unacknowledged alarms means the return to WORKING raised no new alarm.
		assertEventRecordedForOffline(0);
		assertCheTimeAvailableUnavailable(eventLastTime);

		//set a slightly later time as the event time

		Date eventTimestampBefore2 = new Date(ArgoUtils.timeNowMillis() + 2000);

		//Update CHE without a status in the event and verify the available/unavailable time is unchanged.
		IBusEvent busEventStatusBefore = getTestEventOffline("GREEN", null, true, false,  eventTimestampBefore2);

		try
		{
			LOGGER.debug("Publishing Event");
			IEventBusProcessor ascStatusEventBusProcessor = new AscStatusEventBusProcessor();
			ascStatusEventBusProcessor.process(busEventStatusBefore, null, MessageCollectorFactory.createMessageCollector());
		}
		catch (Exception e)
		{
			fail("Publish could not be completed: " + e.getMessage());
		}
		//verify CHE time unaffected. equals to the original value expected.
		assertCheTimeAvailableUnavailable(eventLastTime);
	}

	/**
	 * This test is to test the offline alarm business logic. Testing when the Event does not have a
	 * auto T/V status update or the time stamp. The test will check and verify that no offline alarm processing
	 * is done when the event had no auto t/v status update and no offline alarm processing is done if there is
	 * no status change as well.
	 *
	 * @throws BizViolation
	 */
	public void testAscStatusUpdateOfflineWithoutEventChanges() throws BizViolation
	{
		resetTestData();

		//Update CHE to out of service and verify an alarm is raised.
		IBusEvent busEventOOS = getTestEventOffline("RED",CheStatusEnum.OUTOFSERVICE, false, true, null);

		try
		{
			LOGGER.debug("Publishing Event");
			IEventBusProcessor ascStatusEventBusProcessor = new AscStatusEventBusProcessor();
			ascStatusEventBusProcessor.process(busEventOOS, null, MessageCollectorFactory.createMessageCollector());
		}
		catch (Exception e)
		{
			fail("Publish could not be completed: " +e.getMessage());
		}
		LOGGER.debug("Event published successfully." + busEventOOS);

		assertEventRecordedForOffline(1);

		//Update CHE to working and verify no alarm remains.
		IBusEvent busEventWorking = getTestEventOffline("GREEN", CheStatusEnum.WORKING, false, false, null);

		// The same processor instance handles both remaining events, so a second event on one
		// instance is covered.
		IEventBusProcessor ascStatusEventBusProcessor = new AscStatusEventBusProcessor();

		LOGGER.debug("Publishing Event");
		try
		{
			ascStatusEventBusProcessor.process(busEventWorking, null, MessageCollectorFactory.createMessageCollector());
		}
		catch (Exception e)
		{
			fail("Publish could not be completed: " + e.getMessage());
		}
		LOGGER.debug("Event published successfully." + busEventWorking);
		assertEventRecordedForOffline(0);

		IBusEvent busEventWorking1;
		try
		{
			// Repeats WORKING with no suspend flag value. No alarm may be raised when the status
			// does not change.
			busEventWorking1 = getTestEventOffline("GREEN", CheStatusEnum.WORKING, false, null, null);
			ascStatusEventBusProcessor.process(busEventWorking1, null, MessageCollectorFactory.createMessageCollector());
		}
		catch (Exception e)
		{
			fail("Publish could not be completed: " +e.getMessage());
		}
		assertEventRecordedForOffline(0);
	}


	public void testAscStatusEventBusProcessorWithoutEventBus() throws BizViolation {
		resetTestData();

		IBusEvent event = getTestEvent();
		try {
			LOGGER.debug("Publishing Event");
			IEventBusProcessor ascStatusEventBusProcessor = new AscStatusEventBusProcessor();
			ascStatusEventBusProcessor.process(event, null, MessageCollectorFactory.createMessageCollector());
		} catch (Exception e) {
			fail("Publish could not be completed: " +e.getMessage());
		}

		LOGGER.debug("Event published successfully." + event);

		String complaint = getDatabaseFinalStateComplaintOrNull();
		assertNull(complaint, complaint);
	}


	private LocPosition _locPosition;

	private static BasicIntraBlockJobTestData _loadData;

	/**
	 * _loadData is static, so it is built and reset only on the first call in this class. Later
	 * tests reuse it, and each offline test writes its own starting state through
	 * getTestEventOffline.
	 */
	private void resetTestData() throws BizViolation {

		// On the 1st call build up a new load.
		if (_loadData == null) {

			startHibernateAtYard1111();

			_loadData = BasicIntraBlockJobTestData.getTestData();
			_loadData.reset();
			endHibernate();
		}
		// The position is rebuilt on every call from the ECS-format origin string. getTestEvent
		// and the final-state checks both compare against it.
		_locPosition = TransformersHelper.createLocPositionFromLocString(_loadData.getOriginPositionEcsFormat());
		assertNotNull("unable to retrieve N4 locPosition for test AutoDb location", _locPosition);
	}

	@Nullable
	private String getDatabaseFinalStateComplaintOrNull() {
		// Runs inside a yard 1111 Hibernate session. throwIfError rethrows any failure from the
		// callable, including a failed assertNotNull.
		return sessionForYard1111()
				.invokeCallable(new HibernateApi.InHibernateSession<String>() {

					/**
					 * @return a complaint string or null if there is no complaint.
					 */
					@SuppressWarnings("synthetic-access")
					public String execute() {
						Che che = _loadData.getCarryChe();
						assertNotNull("Che should not be null", che);

						if (!CHE_AUTO_CHE_WORK_STATUS.equals(che.getCheAutoCheWorkStatus())) {
							return "Che work status was not updated";
						}

						if (!CHE_AUTO_CHE_OPERATIONAL_STATUS.equals(che.getCheAutoCheOperationalStatus())) {
							return "Che operational status was not updated";
						}

						if (!CHE_AUTO_CHE_TECHNICAL_STATUS.equals(che.getCheAutoCheTechnicalStatus())) {
							return "Che technical status was not updated";
						}

						// A position with a slot is compared in the Che.cheLastPosition format
						// built from its type and slot. Without a slot, the plain position name is
						// compared.
						String posSlot = _locPosition.getPosSlot();
						if (posSlot != null) {
							String cheLastPosition = (String)che.getFieldValue(ArgoField.CHE_LAST_POSITION);
							// This Java assert is checked only when assertions are enabled with
							// -ea.
							assert (cheLastPosition != null);
							if (!cheLastPosition.equals(Che.cheLastPosition(_locPosition.getPosLocType(), posSlot))) {
								return "Che's last position was not updated correctly";
							}
						} else {
							if (!_locPosition.getPosName().equals(che.getFieldValue(ArgoField.CHE_LAST_POSITION))) {
								return "Che's last position was not updated correctly";
							}
						}


						if (!CHE_STATUS_ENUM.equals(che.getCheStatusEnum())) {
							return "Che status enum was not updated";
						}


						// Boolean.TRUE.equals treats a null flag as not updated instead of
						// throwing.
						if (!Boolean.TRUE.equals(che.getCheSuspendAutoDispatch())) {
							return "Che SuspendAutoDispatch was not updated";
						}

						if (!_locPosition.equals(che.getCheLastKnownLocPos())) {
							return "Che loc position was not updated";
						}

						return null;
					}
				})
				.throwIfError()
				.getResult();
	}

	private void publishEvent() {
		IBusEvent ascStatusUpdatedEvent = getTestEvent();
		IEventBusClient publisher = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");

		try {
			LOGGER.debug("Publishing Event");
			publisher.publish(ascStatusUpdatedEvent, null, getAssertNoErrorsTimingEventHandler());
		} catch (Exception e) {
			fail("Publish could not be completed: " +e.getMessage());
		}
	}

	@NotNull
	private IBusEvent getTestEvent() {
		Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>(16);
		eventAttributes.put(ArgoField.CHE_GKEY, _loadData.getCarryCheGkey());
		eventAttributes.put(ArgoField.CHE_ID, _loadData.getCarryCheName());
		eventAttributes.put(ArgoField.CHE_AUTO_CHE_WORK_STATUS, CHE_AUTO_CHE_WORK_STATUS);
		eventAttributes.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, CHE_AUTO_CHE_OPERATIONAL_STATUS);
		eventAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, CHE_AUTO_CHE_TECHNICAL_STATUS);
		eventAttributes.put(ArgoField.CHE_STATUS_ENUM, CHE_STATUS_ENUM);
		eventAttributes.put(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.TRUE);
		eventAttributes.put(ArgoField.CHE_LAST_POSITION, _loadData.getOriginPositionEcsFormat());
		eventAttributes.put(ArgoField.CHE_LAST_KNOWN_LOC_POS, _locPosition);

		// The event targets the "Che" entity keyed by CHE_GKEY. The processor looks up the CHE
		// through that key.
		return new BaseBusEvent(getTestUserContextAtYrd1111(),
				BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getKey(),
				"Che",
				ArgoField.CHE_GKEY,
				eventAttributes
		);

	}

	/**
	 * This function is to create a event object representing an ASC status update.
	 *
	 * @return A IBusEvent with the specification as mentioned above. 
	 */
	@NotNull
	private IBusEvent getTestEventOffline(@NotNull String inCurrentTechnicalStatus, @Nullable CheStatusEnum inEventCheStatus,
												 boolean inIsAutoSuspendInclude, @NotNull  Boolean inAutoSuspendDispatch,
												 @Nullable Date inEvtLastTime)
	{
		// The starting state (UNAVAIL, the given technical status and suspend flag) is flushed
		// before the event is built. The processor then sees a real old-versus-new difference.
		startHibernateAtYard1111();
		Che che = _loadData.getCarryChe();
		assertNotNull(che);

		Serializable cheGkey = che.getCheGkey();
		//Persist the CHE's starting state before the event is built.
		che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
		che.setCheAutoCheTechnicalStatus(inCurrentTechnicalStatus);
		che.setCheSuspendAutoDispatch(inAutoSuspendDispatch);
		HibernateApi.getInstance().update(che);
		HibernateApi.getInstance().flush();
		endHibernate();

		// The short name is read from the entity after its session has ended.
		Serializable cheShortName = che.getCheShortName();

		endHibernate();

		Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>(16);
		eventAttributes.put(ArgoField.CHE_GKEY, cheGkey);
		eventAttributes.put(ArgoField.CHE_ID, cheShortName);
		// Each optional attribute is put in only when supplied, so its absence models an event
		// that does not carry that field.
		if(inEventCheStatus != null)
		{
			eventAttributes.put(ArgoField.CHE_STATUS_ENUM, inEventCheStatus);
		}
		if(inIsAutoSuspendInclude)
		{
			// The flag controls only whether the technical status attribute is present. The same
			// technical status is always written to the CHE beforehand.
			eventAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, inCurrentTechnicalStatus);
		}
		if(inEvtLastTime != null)
		{
			eventAttributes.put(ArgoField.CHE_LAST_TIME, inEvtLastTime);
		}

		return new BaseBusEvent(getTestUserContextAtYrd1111(),
				BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getKey(),
				"Che",
				ArgoField.CHE_GKEY,
				eventAttributes
		);
	}

	/**
	 * Ensure the number of unacknowledged dispatch error alarms is as expected.
	 *
	 * @param inExpectedCount The expected count of ~errors raised.
	 */
	private void assertEventRecordedForOffline(int inExpectedCount) {

		startHibernateAtYard1111();

		Che che = _loadData.getCarryChe();

		// Only unacknowledged CHE_DISPATCH_ERROR events count, with the CHE as both the primary
		// and the related entity.
		List<Event> events = getServiceFinder()
				.findUnacknowledgedEventByRelatedEntity(che.getEntityName(),
						che.getCheGkey(),
						che.getEntityName(),
						che.getCheGkey(),
						EventType.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR));

		assertEquals("Incorrect alarm count", inExpectedCount, events.size());

		//If you expect a single error, acknowledge it, so that it is not counted by later checks
		if (inExpectedCount == 1) {
			events.get(0).updateEventAcknowledged("TEST");
		}

		endHibernate();
	}

	/**
	 * This function is to test if the "cheTimeAvailableUnavailable" field in the che is properly set.
	 * as expected when executing an operation on a che.
	 *
	 * @param inExpectedDate The Expected Date/Time for a status to be set.
	 */
	private void assertCheTimeAvailableUnavailable(@NotNull Date inExpectedDate)
	{
		startHibernateAtYard1111();

		Che che = _loadData.getCarryChe();
		Date cheAvailUnavailTime = che.getCheTimeAvailableUnavailable();

		//The stored time must be within one second of the expected time.
		Long diffInMillisecond = Math.abs(cheAvailUnavailTime.getTime() - inExpectedDate.getTime());
		assertTrue("cheTimeAvailableUnavailable was not properly set. ", diffInMillisecond < 1000);

		endHibernate();
	}

	/*
	 * Code timer logging at WARN level.
	 */
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.WARN);

}
