/*
 * Verifies that a QC status update reaches the CHE record of the shared vessel load job test data,
 * both through the event bus and by calling QcStatusEventBusProcessor directly. setUp resets that
 * test data, stores the CHE gkey in _cheGkey and waits for the CONTROL ESB context, so the event
 * built by getTestEvent names a freshly reset CHE. Both tests send the same short name, technical
 * status and last position, then read the CHE back in a Hibernate session and compare each field.
 * In the bus test that comparison runs inside a Mule test component callback, and the result
 * reaches the test thread through a SimpleFuture.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusClient;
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

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Happy path test for QcStatusEventBusProcessor.
 * An ECI_QC_STATUS_UPDATED event carrying QC status data is published (or processed directly), and the
 * resulting state of the CHE in the database is verified.
 */
public class QcTeamsProcessorSaTestSuite extends TeamsTestCase {

    public QcTeamsProcessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Publishes the event and waits up to TIMEOUT seconds for the callback to report the database
     * check; a null result means every field matched.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void testQcStatus() throws BizViolation {
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        final SimpleFuture<String> testResultFuture = new SimpleFuture<String>();
        final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        MuleTestComponent testComponent = (MuleTestComponent) ESBServerHelper.getBean(
                EsbConfigurationTypeEnum.EVENT_BUS, QC_STATUS_EVENT_BUS_TEST_COMPONENT);
        assertNotNull("can't get TEAMS QC Status component", testComponent);
        testComponent.setActive(true);
        // Runs on the bus thread. The complaint-or-null result is computed only when an
        // ECI_QC_STATUS_UPDATED event arrives; other event types are only logged.
        testComponent.setEventCallback(new EventCallback() {
            @Override
            public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
                MuleMessage message = inContext.getMessage();
                Assert.assertTrue((message.getPayload() instanceof BaseBusEvent));
                BaseBusEvent event = (BaseBusEvent) message.getPayload();
                if (BusEventTypeEnum.ECI_QC_STATUS_UPDATED.getName().equals(event.getEventType())) {
                    testResultFuture.setValue(getDatabaseFinalStateComplaintOrNull());
                }
                LOGGER.debug("end of eventReceived");
            }
        });

        try {
            ct.report("Start Timer");
            // The event is published only after the callback is registered, so its arrival cannot
            // be missed.
            publishEvent();
            String testResultMessage = testResultFuture.getValue(TIMEOUT, TimeUnit.SECONDS);
            LOGGER.debug("test Result is " + testResultMessage);
            assertNull("test failed: " + testResultMessage, testResultMessage);
            ct.report("End Timer");
        } finally {
            // Runs even when an assertion fails, so the component stops forwarding events to this
            // test's future.
            testComponent.setEventCallback(null);
            testComponent.setActive(false);
        }
    }

    /**
     * Bypasses the bus and Mule: the processor is constructed and run on the test thread with a
     * null second argument and a new message collector, then the same database check is applied.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void testQcStatusEventProcessorWithoutEventBus() throws BizViolation {
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        LOGGER.info("Starting for event publishing");
        IBusEvent busEvent = getTestEvent();
        try {
            //noinspection deprecation
            QcStatusEventBusProcessor eventProcessor = new QcStatusEventBusProcessor();
            eventProcessor.process(busEvent, null, MessageCollectorFactory.createMessageCollector());
        } catch (Exception ex) {
            // Any exception from processing fails the test, with the exception text appended to
            // the message.
            fail("Publish could not be completed" + ex.toString());
        }

        String complaint = getDatabaseFinalStateComplaintOrNull();
        assertNull("test failed: " + complaint, complaint);

        LOGGER.debug("Publish finished successfully.");
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _timer.report("BEGIN test: " + getName());

        // Test data is reset and the CONTROL ESB context awaited only when the base setup
        // succeeded; otherwise _isInitialized stays false and both tests return early.
        if (isEciInitialized()) {
            resetTestData();
            ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);
            _isInitialized = true;
        }
    }

    @Override
    protected void tearDown() throws Exception {
        _isInitialized = false;
        _timer.report("END");
        super.tearDown();
    }

    private void publishEvent() {
        // Publishes through the portal's eventBusPublisher bean, using the base class handler that
        // wraps its AssertNoErrorsEventBusResponseHandler.
        IEventBusClient publisher = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
        LOGGER.debug("Publishing Event");
        publisher.publish(getTestEvent(), null, getAssertNoErrorsTimingEventHandler());
    }

    /**
     * Builds a new event on each call, for entity "Che" keyed by CHE_GKEY. _cheGkey is set only by
     * resetTestData, so this relies on setUp having run it.
     */
    @NotNull
    private IBusEvent getTestEvent() {
        Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>();
        eventAttributes.put(ArgoField.CHE_GKEY, _cheGkey);
        eventAttributes.put(ArgoField.CHE_SHORT_NAME, QC_SHORT_NAME);
        eventAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, CHE_AUTO_CHE_TECHNICAL_STATUS);
        eventAttributes.put(ArgoField.CHE_LAST_POSITION, BOLLARD_NAME);
        return new BaseBusEvent(getEciUserContext(), BusEventTypeEnum.ECI_QC_STATUS_UPDATED.getKey(),
                "Che", ArgoField.CHE_GKEY, eventAttributes);
    }

    /**
     * Checks the fields in the order short name, technical status, last position, and returns a
     * message for the first mismatch, or null when all three match the event's values. The finally
     * block ends the Hibernate session on every return and on a failed assertion.
     */
    @Nullable
    private String getDatabaseFinalStateComplaintOrNull() {
        startHibernateWithUser(getEciUserContext());
        try {
            // Reads the CHE held by the reset test data, the same one whose gkey was put into the
            // event.
            Che che = _loadData.getPutChe();
            assertNotNull("Che should not be null.", che);
            if (!QC_SHORT_NAME.equals(che.getCheShortName())) {
                return String.format("che(%s) short name(%s) cannot be updated correctly", che, QC_SHORT_NAME);
            }
            if (!CHE_AUTO_CHE_TECHNICAL_STATUS.equals(che.getCheAutoCheTechnicalStatus())) {
                return String.format("che(%s) technical status(%s) cannot be updated correctly", che, CHE_AUTO_CHE_TECHNICAL_STATUS);
            }
            if (BOLLARD_NAME.equals(che.getCheLastPosition())) {
                return null;

            }
            return String.format("che(%s) last postion(%s) cannot be updated correctly", che, BOLLARD_NAME);
        } finally {
            endHibernate();
        }
    }

    /**
     * Runs in its own ECI user session and must come before getTestEvent, so that _cheGkey holds
     * the current CHE's key.
     */
    private void resetTestData() throws BizViolation {
        startHibernateWithUser(getEciUserContext());
        _loadData.reset();
        _cheGkey = _loadData.getPutCheGkey();
        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(QcTeamsProcessorSaTestSuite.class);

    private static final String QC_SHORT_NAME = "QC101";
    private static final String CHE_AUTO_CHE_TECHNICAL_STATUS = "RED";
    private static final String BOLLARD_NAME = "BollardName";
    private static final String QC_STATUS_EVENT_BUS_TEST_COMPONENT = "qcStatusEventBusTestComponent";

    /**
     * Seconds, since it is always passed with TimeUnit.SECONDS.
     */
    private static final int TIMEOUT = 30;
    private final CodeTimer _timer = new CodeTimer(LOGGER);
    /**
     * Shared test data obtained from a static accessor; setUp resets it before each test.
     */
    private final BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();


    private boolean _isInitialized;

    private Serializable _cheGkey;
}
