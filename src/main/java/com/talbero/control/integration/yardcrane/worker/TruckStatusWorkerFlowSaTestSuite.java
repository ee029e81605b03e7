package com.talbero.control.integration.yardcrane.worker;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.framework.events.eventbus.AbstractBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.road.RoadField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.util.CaseInsensitiveHashMap;

/**
 * Responsible for testing the path taken from JMS queue, through the
 * ECI agent, and landing onto the event bus.
 */
public class TruckStatusWorkerFlowSaTestSuite extends BaseYcWorkerFlowTestCase {

  /**
   * Filled inside the setUp yard session and handed back in tearDown. It stays null if setUp fails
   * before reading the current model.
   */
  private Serializable _previousYardModel = null;
  private static final String ECI_UTR_STATUS_UPDATED = "ECI_UTR_STATUS_UPDATED";
  private static final String ECI_OTR_STATUS_UPDATED = "ECI_OTR_STATUS_UPDATED";
  private static final String OTR01 = "OTR01";
  private static final String OTR02 = "OTR02";
  private static final String UTR01 = "UTR01";
  private static final String UTR02 = "UTR02";

  private static final String CHE_ID = "RMG03";
  private static final String LOC_BLOCK = "A";
  private static final String LOC_BAY = "001";
  private static final String LOC_TZ = "01LS";

  public TruckStatusWorkerFlowSaTestSuite(@NotNull String inTestName) throws Exception {
    super(inTestName);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();

    //We need to ensure that the yard has slots reserved for the trucks.
    sessionForYard1111().invokeRunnable(() -> {
      // Read before the model change on the next line so that tearDown can put the prior model
      // back.
      _previousYardModel = YardTestUtils.getYardBinModelGkey();
      YardTestUtils.changeModelForYard1111("YARD190306");
      // The block id is LOC_TZ, the same value sent as YCTRS_TZ in every message. The slots
      // reserved here are the ones the message points at.
      StackBlock lsTZBlock = YardTestUtils.findOrCreateStackBlock(LOC_TZ, YardTestUtils.getDefaultRtgBlockFieldChanges());

      YardTestUtils.createOrUpdateSectionsAndStacks(lsTZBlock, 1, 5, 1, 2,
                                                    YardTestUtils.getDefaultAscSectionFieldChanges(), true);
      //We need to create UTR01 and UTR02 on the yard.
      ControlTestUtils.initUTRChe(UTR01);
      ControlTestUtils.initUTRChe(UTR02);
    });
  }

  @Override
  public void tearDown() throws Exception {
    super.tearDown();
    // Runs after the base teardown, using the value captured in setUp.
    restorePriorYardModel(_previousYardModel);
  }

  @Override
  protected String getQueueName() {
    return EciQueues.YC_TRUCK_STATUS_QUEUE.getValue();
  }

  @Override
  protected Map<Object, Object> createJmsMessage(Serializable inTruckId) throws ParseException {
    // The pattern has no millisecond field, so round-tripping the current time through its string
    // form leaves a date in whole seconds. Day and month names are read in the default locale, and
    // text in another form makes parse throw ParseException.
    DateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
    Date date = formatter.parse(ArgoUtils.timeNow().toString());
    // Keys are matched without regard to case, so the mixed-case "eciAdapterId" and the upper-case
    // keys are found however the reader spells them.
    CaseInsensitiveHashMap object = new CaseInsensitiveHashMap();
    object.put("YCTRS_TRUCK_ID", inTruckId);
    object.put("YCTRS_CHE_ID", CHE_ID);
    object.put("YCTRS_BLOCK", LOC_BLOCK);
    object.put("YCTRS_BAY", LOC_BAY);
    object.put("YCTRS_TZ", LOC_TZ);
    // UPDATED and CREATED hold the same Date instance.
    object.put("YCTRS_UPDATED", date);
    object.put("YCTRS_CREATED", date);
    object.put("ECIMESSAGETYPE", "yc_truck_status");
    object.put("eciAdapterId", getEciAdapterId());
    return object;
  }

  /**
   * Tests that the ECI agent will not create an event if there is no data in the truck status table.
   */
  public void testOtrEmptyTruckStatusEventOnEventBus() throws Exception {
    // Nothing is published in this test. It only checks that no ECI_OTR_STATUS_UPDATED event is
    // already on the bus. An event of that type from any other source makes it fail.
    if (EciTestHelper.isEciAdaptersNotConfiguredWarningLogged(getEciAdapterType())) {
      return;
    }
    getEventBusTestReceiver().setEventTypes(Collections.singleton(ECI_OTR_STATUS_UPDATED));
    //Ensure that we receive only 1 event.
    getEventBusTestReceiver().setCount(1);
    try {
      //We expect this to run until the receiver gives up without finding the event.
      getEventBusTestReceiver().getBusEvents();
      // Reached only if getBusEvents returns normally, that is, if it found the requested event
      // instead of throwing BizFailure.
      fail("Exception was not caught, so event bus contained event: " + ECI_OTR_STATUS_UPDATED);
    } catch (BizFailure ex) {
      //This is an expected test result.
      LOGGER.info("Exception caught, so event bus did not contain event: " + ECI_OTR_STATUS_UPDATED);
    }
  }

  /**
   * Tests that the ECI agent will create an ECI_OTR_STATUS_UPDATED event when a single OTR
   * has had it's status updated.
   */
  public void testOtrTruckStatusEventOnEventBus() throws Exception {
    if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
      return;
    }
    // OTR01 is not created in setUp, unlike the UTRs.
    List<Serializable> truckStatusObjects = Collections.singletonList(OTR01);

    LOGGER.info("Inserting message onto a4.yc_truck_status JMS queue");
    Set<String> eventTypes = Collections.singleton(ECI_OTR_STATUS_UPDATED);
    // Registered before publishing, so the expected event types are in place when the message
    // reaches the bus.
    createEvents(eventTypes);
    //One event is expected per event type.
    List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(truckStatusObjects, eventTypes.size());
    assertTruckStatusPayload(payload, ECI_OTR_STATUS_UPDATED);

  }

  /**
   * Tests that the ECI agent will create an ECI_OTR_STATUS_UPDATED event when multiple OTR's
   * have been updated.
   */
  public void testOtrMultipleTruckStatusEventsOnEventBus() throws Exception {
    if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
      return;
    }
    List<Serializable> truckStatusObjects = new ArrayList<>();
    truckStatusObjects.add(OTR01);
    // Two trucks are published, but the expected count stays at eventTypes.size(), which is 1.
    truckStatusObjects.add(OTR02);

    LOGGER.info("Inserting message onto a4.yc_truck_status JMS queue");
    Set<String> eventTypes = Collections.singleton(ECI_OTR_STATUS_UPDATED);
    createEvents(eventTypes);
    //One event is expected per event type.
    List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(truckStatusObjects, eventTypes.size());
    assertTruckStatusPayload(payload, ECI_OTR_STATUS_UPDATED);
  }

  /**
   * Tests that the ECI agent will not create an event if there is no data in the truck status table.
   */
  public void testUtrEmptyTruckStatusEventOnEventBus() throws Exception {
    if (EciTestHelper.isEciAdaptersNotConfiguredWarningLogged(getEciAdapterType())) {
      return;
    }
    // Same check as the OTR case, for ECI_UTR_STATUS_UPDATED.
    getEventBusTestReceiver().setEventTypes(Collections.singleton(ECI_UTR_STATUS_UPDATED));
    //Ensure that we receive only 1 event.
    getEventBusTestReceiver().setCount(1);
    try {
      //We expect this to run until the receiver gives up without finding the event.
      getEventBusTestReceiver().getBusEvents();
      fail("Exception was not caught, so event bus contained event: " + ECI_UTR_STATUS_UPDATED);
    } catch (BizFailure ex) {
      //This is an expected test result.
      LOGGER.info("Exception caught, so event bus did not contain event: " + ECI_UTR_STATUS_UPDATED);
    }
  }

  /**
   * Tests that the ECI agent will create an ECI_UTR_STATUS_UPDATED event when a single UTR
   * has had it's status updated.
   */
  public void testUtrTruckStatusEventOnEventBus() throws Exception {
    if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
      return;
    }
    // UTR01 exists because setUp calls initUTRChe for it.
    List<Serializable> truckStatusObjects = Collections.singletonList(UTR01);

    LOGGER.info("Inserting message onto a4.yc_truck_status JMS queue");
    Set<String> eventTypes = Collections.singleton(ECI_UTR_STATUS_UPDATED);
    createEvents(eventTypes);
    //One event is expected per event type.
    List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(truckStatusObjects, eventTypes.size());
    assertTruckStatusPayload(payload, ECI_UTR_STATUS_UPDATED);
  }

  /**
   * Tests that the ECI agent will create an ECI_UTR_STATUS_UPDATED event when multiple UTR's
   * have been updated.
   */
  public void testUtrMultipleTruckStatusEventsOnEventBus() throws Exception {
    if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
      return;
    }
    List<Serializable> truckStatusObjects = new ArrayList<>();
    truckStatusObjects.add(UTR01);
    // Both UTRs were created in setUp. The expected event count is still 1.
    truckStatusObjects.add(UTR02);

    LOGGER.info("Inserting message onto a4.yc_truck_status JMS queue");
    Set<String> eventTypes = Collections.singleton(ECI_UTR_STATUS_UPDATED);
    createEvents(eventTypes);
    //One event is expected per event type.
    List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(truckStatusObjects, eventTypes.size());
    assertTruckStatusPayload(payload, ECI_UTR_STATUS_UPDATED);
  }

  /**
   * Ensures that each Bus Event contains the correct information we set up in the JMS queue.
   */
  public void assertTruckStatusPayload(List<AbstractBusEvent> inEvents, String inEventType) {
    // An empty list passes without any assertion. The adapter id is checked for every event type.
    for (AbstractBusEvent event : inEvents) {
      assertEquals("the eci adapter id did not match", getEciAdapterId(), event.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID));
      //For a UTR the payload is checked for:
      //CHE_ID - The ID of the UTR.
      //CHE_GKEY - GKey of the CHE entity.
      //POS_SLOT - The location that the UTR resides on.
      if(ECI_UTR_STATUS_UPDATED.equals(inEventType)){
        assertNotNull(event.getFieldValue(ArgoField.CHE_ID));
        assertNotNull(event.getFieldValue(ArgoField.CHE_GKEY));
        assertNotNull(event.getFieldValue(ArgoField.POS_SLOT));
        continue;
      }
      //For an OTR the payload is checked for:
      //TVDTLS_TRUCK_ID - The ID of the OTR.
      assertNotNull(event.getFieldValue(RoadField.TVDTLS_TRUCK_ID));

      //POS_SLOT - The location that the OTR resides on.
      assertNotNull(event.getFieldValue(ArgoField.POS_SLOT));
    }
  }

  private static final Logger LOGGER = Logger.getLogger(TruckStatusWorkerFlowSaTestSuite.class);
}
