/*
 * Tests QC status processing in two ways: by publishing a QC-status-updated event on the event bus
 * and waiting for a test component callback, and by calling QcStatusEventBusProcessor.process
 * directly. Both build the same event, carrying the test CHE's gkey, short name, technical status
 * and last position. Both then read the CHE back in a yard session and expect all three values to
 * match, using the first mismatch message as the failure text. Before each test, setUp resets the
 * load test data, stores the CHE gkey and waits for the control ESB context to start.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class QcAutoDbProcessorSaTestSuite extends BaseMockEciControlTestCase {  
  /**
   * Sent in the event and later compared with the CHE's stored technical status.
   */
  private static final String CHE_AUTO_CHE_TECHNICAL_STATUS = "RED";
  private static final String BOLLARD_NAME = "BollardName";
  /**
   * Upper bound, in seconds, that testQcStatus waits on the result future.
   */
  private static final int TIMEOUT = 30; // seconds

  public QcAutoDbProcessorSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  public void testQcStatus() throws BizViolation {
    final SimpleFuture<String> testResultFuture = new SimpleFuture<String>();
    // For testing
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    // Set Callback
    MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS, QC_STATUS_EVENT_BUS_TEST_COMPONENT);
    // Activated only for this test; the finally block clears the callback and deactivates the
    // component again.
    testComponent.setActive(true);
    testComponent.setEventCallback(new EventCallback() {
      public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
        MuleMessage message = inContext.getMessage();
        assertTrue(message.getPayload() instanceof BaseBusEvent);
        final BaseBusEvent event = (BaseBusEvent) message.getPayload();

        // Only QC-status events set the future, so other events reaching the component are
        // ignored; the database check runs inside the callback, after the event has arrived.
        if (BusEventTypeEnum.ECI_QC_STATUS_UPDATED.getName().equals(event.getEventType())) {
          testResultFuture.setValue(getDatabaseFinalStateComplaintOrNull());
        }
        LOGGER.debug("end of eventReceived");
      }
    });

    try {
      //Use test component to get result.
      ct.report("Start Timer");
      publishEvent();
      // Blocks for up to TIMEOUT seconds until the callback supplies the database check result.
      String testResultMessage = testResultFuture.getValue(TIMEOUT, TimeUnit.SECONDS);
      LOGGER.debug("test Result is " + testResultMessage);
      // A null result means all three CHE values matched.
      assertNull("test failed: " + testResultMessage, testResultMessage);
      ct.report("End Timer");
    } finally {
      testComponent.setEventCallback(null);
      testComponent.setActive(false);
    }
  }

  public void testQcStatusEventProcessorWithoutEventBus() throws BizViolation {
    LOGGER.info("Starting for event publishing");
    IBusEvent busEvent = getTestEvent();

    try {
      QcStatusEventBusProcessor qcStatusEventBusProcessor = new QcStatusEventBusProcessor();
      // Runs the processor synchronously with null properties and a fresh collector; any exception
      // fails the test, while messages left in the collector are not checked.
      qcStatusEventBusProcessor.process(busEvent, null, MessageCollectorFactory.createMessageCollector());
    } catch (Exception ex) {
      fail("Publish could not be completed"+ex);
    }
    String testResultMessage = getDatabaseFinalStateComplaintOrNull();
    assertNull("test failed: " + testResultMessage, testResultMessage);
    LOGGER.debug("Publish finished successfully.");
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    _timer.report("BEGIN test: " + getName());
    resetTestData();
    ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);
  }

  @Override
  protected void tearDown() throws Exception {
    _timer.report("END");
    super.tearDown();
  }

  private void publishEvent() {
    IEventBusClient publisher = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
    LOGGER.debug("Publishing Event");
    // Published with null properties and the response handler supplied by the base test case.
    publisher.publish(
            getTestEvent(),
            null,
            getAssertNoErrorsTimingEventHandler());
  }

  @NotNull
  private IBusEvent getTestEvent() {
    Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>();
    eventAttributes.put(ArgoField.CHE_GKEY, _cheGkey);
    eventAttributes.put(ArgoField.CHE_SHORT_NAME, "QC101");
    eventAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, CHE_AUTO_CHE_TECHNICAL_STATUS);
    eventAttributes.put(ArgoField.CHE_LAST_POSITION, BOLLARD_NAME);
    // The event names the entity "Che" with CHE_GKEY as its key field, and its type comes from the
    // enum's key.
    return new BaseBusEvent(getTestUserContext(), BusEventTypeEnum.ECI_QC_STATUS_UPDATED.getKey(), "Che", ArgoField.CHE_GKEY, eventAttributes);
  }

  @Nullable
  private String getDatabaseFinalStateComplaintOrNull() {
    // The checks run in order and return the first mismatch; throwIfError raises any error from
    // the session before the result is read.
    return (String)sessionForYard1111().invokeCallable(() -> {
        Che che = _loadData.getPutChe();
        assertNotNull("Che should not be null.", che);
        if (!"QC101".equals(che.getCheShortName())) {
          return String.format("che(%s) short name(%s) cannot be updated correctly", che, "QC101");
        }

        if (!CHE_AUTO_CHE_TECHNICAL_STATUS.equals(che.getCheAutoCheTechnicalStatus())) {
          return String.format("che(%s) technical status(%s) cannot be updated correctly", che, CHE_AUTO_CHE_TECHNICAL_STATUS);
        }

        if (!BOLLARD_NAME.equals(che.getCheLastPosition())) {
          return String.format("che(%s) last postion(%s) cannot be updated correctly", che, BOLLARD_NAME);
        }

        return null;
    }).throwIfError().getResult();
  }

  private void resetTestData() throws BizViolation {
    startHibernateAtYard1111();
    // The reset runs inside a yard 1111 session, and the CHE gkey is read before the session ends
    // so that getTestEvent can use it.
    _loadData.reset();
    _cheGkey = _loadData.getPutCheGkey();
    endHibernate();
  }

  private static final Logger LOGGER = Logger.getLogger(QcAutoDbProcessorSaTestSuite.class);
  private static final String QC_STATUS_EVENT_BUS_TEST_COMPONENT = "qcStatusEventBusTestComponent";

  private final CodeTimer _timer = new CodeTimer(LOGGER);
  private final BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
  /**
   * Set by resetTestData in setUp before each test.
   */
  private Serializable _cheGkey;
}
