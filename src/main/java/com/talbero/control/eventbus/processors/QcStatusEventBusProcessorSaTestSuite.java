package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusProcessor;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;
import java.util.HashMap;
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
 * Test event QCStatusEventBusProcessor
 * This is the test for SA.
 */
public class QcStatusEventBusProcessorSaTestSuite extends BaseMockEciControlTestCase {
	public QcStatusEventBusProcessorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * This test publishes a message on event bus which makes invocation of QC Status updates in CARINA
	 * and checks the CHE QC101 fields (short name, technical status, last known position)
	 * once the QC status event is received on the test component.
	 * @throws BizViolation
	 */
	public void testQcStatus() throws BizViolation {

		// Run test
		final SimpleFuture<String> testResultFuture = new SimpleFuture<String>();
		// Debug-level timer that brackets only the publish-and-wait part of the test.
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS, QC_STATUS_EVENT_BUS_TEST_COMPONENT);
		testComponent.setActive(true);

		// The callback fills the future only for ECI_QC_STATUS_UPDATED events; other event types
		// are ignored and the test keeps waiting for the right one.
		testComponent.setEventCallback(new EventCallback() {
			@Override
			public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
				MuleMessage message = inContext.getMessage();
				TestCase.assertTrue(message.getPayload() instanceof BaseBusEvent); //expected reply message
				IBusEvent event = (IBusEvent) message.getPayload();

				if (BusEventTypeEnum.ECI_QC_STATUS_UPDATED.getName().equals(event.getEventType())) {
					// The future carries the complaint string; a null value means the final
					// database state matched.
					testResultFuture.setValue(getDatabaseFinalStateComplaintOrNull());
				}
				LOGGER.debug("end of eventReceived");
			}
		});

		ct.report("Start Timer");
		try {
			// publish the test QC status event
			publishEvent();

			// ... assert database final state,
			String testResultMessage = (String) testResultFuture.getValue(TIMEOUT, TimeUnit.SECONDS);
			LOGGER.debug("test Result is " + testResultMessage);
			assertNull("test failed: " + testResultMessage, testResultMessage);
		} finally {
			// Detach the callback and deactivate the shared component even on failure, so later
			// tests do not receive or react to events meant for this one.
			testComponent.setEventCallback(null);
			testComponent.setActive(false);
		}
		ct.report("End Timer");
	}

	public void testQcStatusEventProcessorWithoutEventBus() throws BizViolation {
		// call the processor that handles the event received on event bus directly
		LOGGER.info("Starting for event publishing");
		IBusEvent busEvent = getTestEvent();
		try {
			IEventBusProcessor processor = new QcStatusEventBusProcessor();

			// Calls the processor directly with no properties and a fresh collector, skipping the
			// event bus and the test component.
			processor.process(busEvent, null, MessageCollectorFactory.createMessageCollector());
		} catch (Exception ex) {
			fail("Publish could not be completed" + ex);
		}

		// now check the final database state
		String testResultMessage = getDatabaseFinalStateComplaintOrNull();
		assertNull("test failed: " + testResultMessage, testResultMessage);

		LOGGER.debug("Publish finished successfully");
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		_timer.report("BEGIN test: " + getName());
		// Reset before every test so _cheGkey matches the put CHE of freshly reset data.
		resetTestData();
		// Position that the event carries and that the final check compares against the CHE's last
		// known position.
		_locPosition = TransformersHelper.getLocPositionForQc(getTestUserContextAtYrd1111(), "QC101", "100", 200);
		assert _locPosition != null : "_locPosition is null";
	}

	@Override
	protected void tearDown() throws Exception {
		_timer.report("END test: " + getName());
		super.tearDown();
	}

	/**
	 * Publish the test QC status event on the event bus
	 */
	private void publishEvent() {

		LOGGER.debug("Publishing Event");
		IEventBusClient publisher = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
		publisher.publish(getTestEvent(), null, getAssertNoErrorsTimingEventHandler());
	}

	/**
	 * Creates a base bus event with mock data which represents a QC status update of the put CHE of the
	 * vessel load job test data
	 * @return the QC status updated event
	 */
	@NotNull
	private IBusEvent getTestEvent() {
		Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>();
		// These three values must match what getDatabaseFinalStateComplaintOrNull expects:
		// "QC101", CHE_AUTO_CHE_TECHNICAL_STATUS and _locPosition.
		eventAttributes.put(ArgoField.CHE_GKEY, _cheGkey);
		eventAttributes.put(ArgoField.CHE_SHORT_NAME, "QC101");
		eventAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, CHE_AUTO_CHE_TECHNICAL_STATUS);
		((Map) eventAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, _locPosition);

		// Entity name "Che" with CHE_GKEY as the primary key field, so the event targets the put
		// CHE captured in setUp.
		return new BaseBusEvent(getTestUserContext(), BusEventTypeEnum.ECI_QC_STATUS_UPDATED.getKey(), "Che", ArgoField.CHE_GKEY, eventAttributes);
	}

	/**
	 * Get complaint if any for final database state after expected event received as last part of test case
	 * @return null if there is no error in final database state
	 */
	@Nullable
	private String getDatabaseFinalStateComplaintOrNull() {

		// Runs in a yard 1111 session and reports the first mismatch only: short name before
		// technical status. A position mismatch fails through assertEquals rather than returning a
		// message.
		return (String) sessionForYard1111().invokeCallable(() -> {
			Che che = _loadData.getPutChe();
			assertNotNull("Che should not be null.", che);

			if (!("QC101").equals(che.getCheShortName())) {
				return "Che short name cannot be updated correctly.";
			} else if (!CHE_AUTO_CHE_TECHNICAL_STATUS.equals(che.getCheAutoCheTechnicalStatus())) {
				return "Che technical status cannot be updated correctly.";
			}
			LocPosition actualLocPosition = che.getCheLastKnownLocPos();
			assertEquals(_locPosition, actualLocPosition);
			return null;
		}).throwIfError().getResult();
	}

	private void resetTestData() throws BizViolation {
		startHibernateAtYard1111();
		_loadData.reset();
		// The gkey is read while the hibernate session is still open.
		_cheGkey = _loadData.getPutCheGkey();
		endHibernate();
	}

	private final BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

	private final CodeTimer _timer = new CodeTimer(LOGGER);

	private Serializable _cheGkey;

	private LocPosition _locPosition;

	/**
	 * Technical status sent in the event and expected on the CHE afterwards.
	 */
	private static final String CHE_AUTO_CHE_TECHNICAL_STATUS = "RED";

	private static final String QC_STATUS_EVENT_BUS_TEST_COMPONENT = "qcStatusEventBusTestComponent";

	private static final int TIMEOUT = 30;

	private static final Logger LOGGER = Logger.getLogger(QcStatusEventBusProcessorSaTestSuite.class);



}
