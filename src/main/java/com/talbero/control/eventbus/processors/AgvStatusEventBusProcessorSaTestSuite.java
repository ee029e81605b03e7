/*
 * Drives the AGV status event processor two ways and checks what it leaves in the database for one
 * test AGV. One way publishes events on the event bus and waits for the processor's after-test
 * component to emit a matching message; the other way calls process directly. resetTestData must
 * run first in each test: it rebuilds the AGV and sets the shared fields _cheGkey, _locPosition
 * and _updatedTime. getTestEvent reads those fields to build events, and the assertion helpers
 * reload the AGV by _cheGkey inside their own Hibernate session. Most field mismatches go to
 * _assertionCollector so several can be reported at once, while timeouts and exceptions fail at
 * once.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * testAgvStatusUpdatedEvent: publishes an AGV status event on the event bus and checks the persisted CHE state.
 * testAgvStatusUpdatedEventForLastTime: compares the old last time, the time after an update event, and the newest time.
 */
public class AgvStatusEventBusProcessorSaTestSuite extends BaseMockEciControlTestCase {

  /**
   * The name is handed to the base test case, which uses it to pick the test method to run.
   */
  public AgvStatusEventBusProcessorSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Runs the full bus round trip with a GREEN battery state, auto dispatch not suspended and
   * charging off, then expects exactly those values, plus the fixed test data, on the stored AGV.
   */
  public void testAgvStatusUpdatedEvent() throws BizViolation, InterruptedException {
    String autoDbPosition = AGV_LAST_POS_NAME;
    resetTestData(autoDbPosition);

    // Looks up the test component that the processor exposes after its processing step, so the
    // test observes the processor's own output rather than the published input.
    MuleTestComponent _agvStatusEventBusProcessorTestComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS, _agvStatusEventBusProcessor.getAfterTestComponentBeanId());
    // Use the predictive matcher:
    String expectedEventBusMessageType = BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.getName();
    // The queue is registered before anything is published, so a message produced quickly cannot
    // be missed; only messages of the status-updated type reach it.
    BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(_agvStatusEventBusProcessorTestComponent, new BusEventMatcher(expectedEventBusMessageType));


    // Default event
    boolean suspendAutoDispatch = false;
    // These two locals feed both the event and the later database check, so changing one keeps the
    // expectation in step.
    Boolean isCharging = Boolean.FALSE;


    try {
      _agvStatusEventBusProcessorTestComponent.setActive(true);
      publishEvent(getTestEvent("GREEN", suspendAutoDispatch, isCharging));
      // Waits up to TIMEOUT seconds; a null result means no matching message arrived in that time.
      Object actualBusMessage = busEventQueue.poll(TIMEOUT, TimeUnit.SECONDS);
      if (null == actualBusMessage) {
        fail(String.format(WAIT_FOR_EVENTBUS_MESSAGE_S_TIMEOUT_MESSAGE, expectedEventBusMessageType));
      }
    } finally {
      // The callback is cleared and the component deactivated even on failure, so a later test
      // does not receive this test's messages.
      _agvStatusEventBusProcessorTestComponent.setEventCallback(null);
      _agvStatusEventBusProcessorTestComponent.setActive(false);
    }

    // Runs after the bus message is seen, when the processor is expected to have stored the
    // update.
    assertDatabaseStateAsExpected(suspendAutoDispatch, isCharging);
  }


  // A previously set last time (2 minutes old) must be updated by each status event,
  // while an undefined position must leave the last known position unchanged.
  public void testAgvStatusUpdatedEventForLastTime() throws BizViolation, InterruptedException {

    // With "UNDEFINED", getTestEvent sends an unknown last position and no last-known location, so
    // the processor has no new bin to store.
    String oldPosition = "UNDEFINED";

    boolean suspendAutoDispatch = false;
    Boolean isCharging = Boolean.FALSE;

    // Also sets _locPosition from "UNDEFINED", which may be null or of unknown type; getTestEvent
    // handles both.
    resetTestData(oldPosition);  // sets _updatedTime.
    // Gives the AGV a real bin and a last time two minutes in the past, so a stored update can be
    // told apart from the old value.
    updateCheLastKnownPosAndTime();

    startHibernateAtYard1111();
    Che che = Che.hydrate(_cheGkey);
    // Bin key from the position set just above; it must survive both events unchanged.
    Long oldAbnGkey = che.getCheLastKnownLocPos().getPosBin().getAbnGkey();
    endHibernate();

    MuleTestComponent _agvStatusEventBusProcessorTestComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS, _agvStatusEventBusProcessor.getAfterTestComponentBeanId());
    // Use the predictive matcher:
    String expectedEventBusMessageType = BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.getName();
    // The same queue catches both the first and the second status message in this test.
    BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(_agvStatusEventBusProcessorTestComponent, new BusEventMatcher(expectedEventBusMessageType));

    Object actualBusMessage;
    try {
      // The pause keeps the event's time stamp apart from _updatedTime, which compareTime needs to
      // detect an update.
      sleep(1);
      _agvStatusEventBusProcessorTestComponent.setActive(true);
      publishEvent(getTestEvent("GREEN", suspendAutoDispatch, isCharging));
      actualBusMessage  = busEventQueue.poll(TIMEOUT, TimeUnit.SECONDS);

      if (null == actualBusMessage) {
        fail(String.format(WAIT_FOR_EVENTBUS_MESSAGE_S_TIMEOUT_MESSAGE, expectedEventBusMessageType));
        return;
      }

      startHibernateAtYard1111();
      che = Che.hydrate(_cheGkey);
      assertNotNull("unexpected null test data Carry CHE", che);


      // compareTime is true when the times are less than 100 ms apart; here that means the stored
      // last time was not moved by the event.
      if (compareTime(_updatedTime,che.getCheLastTime()))
        _assertionCollector.fail(String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, _updatedTime, che.getCheLastTime()));
      Long newAbnGkey = che.getCheLastKnownLocPos().getPosBin().getAbnGkey();
      // Equal keys show the undefined position left the last known bin as it was.
      if (!oldAbnGkey.equals(newAbnGkey)) {
        _assertionCollector.fail(String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, oldAbnGkey, newAbnGkey));
      }

      //track the new time for the next time
      _updatedTime = che.getCheLastTime();
      endHibernate();

      // A second pause so the second event's time stamp can differ from the time just recorded.
      sleep(1);

      // Second time:
      publishEvent(getTestEvent("GREEN", suspendAutoDispatch, isCharging));
      // The result is checked after the finally block, once the component has been deactivated.
      actualBusMessage = busEventQueue.poll(TIMEOUT, TimeUnit.SECONDS);

    } finally {

      _agvStatusEventBusProcessorTestComponent.setEventCallback(null);
      _agvStatusEventBusProcessorTestComponent.setActive(false);
    }
    // A null here means the second message timed out.
    if (null != actualBusMessage) {

      startHibernateAtYard1111();
      che = Che.hydrate(_cheGkey);
      // After the second event, the last time must lie 100 ms or more from the value recorded after
      // the first event, or a failure is collected.
      if (compareTime(_updatedTime, che.getCheLastTime()))
        _assertionCollector.fail(String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, _updatedTime, che.getCheLastTime()));
      endHibernate();
    } else {
      fail(String.format(WAIT_FOR_EVENTBUS_MESSAGE_S_TIMEOUT_MESSAGE, expectedEventBusMessageType));
    }
  }

  /**
   * Expects suspended auto dispatch and charging on, the reverse of the bus test, to show these
   * flags are copied from the event; the null route argument is accepted by process here.
   */
  public void testAgvStatusEventProcessorWithoutEventBus() throws BizViolation {

    String autoDbPosition = AGV_LAST_POS_NAME;
    resetTestData(autoDbPosition);


    boolean suspendAutoDispatch = true;
    Boolean isCharging = Boolean.TRUE;
    IBusEvent busEvent = getTestEvent("GREEN", suspendAutoDispatch, isCharging);

    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("processing event(%s)", busEvent));
      }
      // process directly, bypassing the event bus
      _agvStatusEventBusProcessor.process(busEvent, null, MessageCollectorFactory.createMessageCollector());
    } catch (Exception e) {
      // Any exception from process turns into a test failure carrying its message.
      fail(ExceptionUtils.getCaughtThrowableMessage(e, "processing generated exception"));
      return;
    }

    assertDatabaseStateAsExpected(suspendAutoDispatch, isCharging);

  }



  /**
   * Each step includes the suspend flag in the event: going out of service with dispatch suspended
   * raises one dispatch-error alarm, and the later WORKING updates raise none.
   */
  public void testAgvStatusUpdateOfflineWithEventChanges() throws BizViolation {
    String autoDbPosition = AGV_LAST_POS_NAME;
    resetTestData(autoDbPosition);

    // assertEventRecordedForOffline acknowledges the single alarm it finds, so the next check
    // starts from zero open alarms.
    updateCheStatus("RED", CheStatusEnum.OUTOFSERVICE, true, Boolean.TRUE);
    assertEventRecordedForOffline(1);

    updateCheStatus("GREEN", CheStatusEnum.WORKING, true, Boolean.FALSE);
    assertEventRecordedForOffline(0);

    // Same as the step before but with a null suspend flag stored on the AGV.
    updateCheStatus("GREEN", CheStatusEnum.WORKING, true, null);
    assertEventRecordedForOffline(0);
  }

  /**
   * Same sequence with the suspend flag left out of the event, so the processor sees only the
   * status and the flag already stored.
   */
  public void testAgvStatusUpdateOfflineWithoutEventChanges() throws BizViolation {
    String autoDbPosition = AGV_LAST_POS_NAME;
    resetTestData(autoDbPosition);

    updateCheStatus("RED", CheStatusEnum.OUTOFSERVICE, false, Boolean.TRUE);
    assertEventRecordedForOffline(1);

    // The first alarm was acknowledged, so a count of 1 here means a second, new alarm was
    // recorded for the repeated out-of-service update.
    updateCheStatus("RED", CheStatusEnum.OUTOFSERVICE, false, Boolean.TRUE);
    assertEventRecordedForOffline(1);

    updateCheStatus("GREEN", CheStatusEnum.WORKING, false, Boolean.FALSE);
    assertEventRecordedForOffline(0);

    updateCheStatus("GREEN", CheStatusEnum.WORKING, false, null);
    assertEventRecordedForOffline(0);
  }

  /**
   * Helper to update the AGV and process a status event for it.
   * * @param inCurrentTechnicalStatus technical status set on the AGV before processing.
   * * @param inEventCheStatus CHE status carried by the event
   * * @param inIsAutoSuspendInclude whether the event carries the suspend auto dispatch value
   * * @param inAutoSuspendDispatch the suspend auto dispatch value.
   */

  private void updateCheStatus(@NotNull String inCurrentTechnicalStatus, @NotNull CheStatusEnum inEventCheStatus, boolean inIsAutoSuspendInclude, @NotNull Boolean inAutoSuspendDispatch) {
    // The AGV is changed and flushed in its own session before processing, so the processor reads
    // these values from the database.
    startHibernateAtYard1111();
    Che agv = Che.hydrate(_cheGkey);
    assertNotNull(agv);
    Serializable cheGkey = agv.getCheGkey();
    // Status is forced to UNAVAIL first, so the event's status is always a change from the stored
    // one.
    agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
    agv.setCheAutoCheTechnicalStatus(inCurrentTechnicalStatus);
    agv.setCheSuspendAutoDispatch(inAutoSuspendDispatch);

    HibernateApi.getInstance().update(agv);
    HibernateApi.getInstance().flush();
    endHibernate();

    // This event carries only the gkey, the status and optionally the suspend flag, unlike
    // getTestEvent's full attribute set.
    Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>(16);
    eventAttributes.put(ArgoField.CHE_GKEY, cheGkey);
    eventAttributes.put(ArgoField.CHE_STATUS_ENUM, inEventCheStatus);

    if (inIsAutoSuspendInclude) {
      eventAttributes.put(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, inAutoSuspendDispatch);
    }

    String eventType = BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.getKey();
    // Built as a status-updated event keyed on the CHE gkey, the same type the bus tests publish.
    IBusEvent busEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), eventType, "Che", ArgoField.CHE_GKEY, eventAttributes);

    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("processing event(%s)", busEvent));
      }

      MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
      // The collector must stay empty; any message, even a non-error one, fails the assertion
      // below.
      _agvStatusEventBusProcessor.process(busEvent, null, messageCollector);
      assertFalse(
          "testAgvStatusUpdateAfterServicing(): messageCollector contains more messages.",
          messageCollector.containsMessage());

    } catch (Exception e) {
      fail(ExceptionUtils.getCaughtThrowableMessage(e, "processing generated exception"));
      return;
    }
    startHibernateAtYard1111();

    Che agvAfterUpdate = Che.hydrate(_cheGkey);
    assertNotNull(agvAfterUpdate);

    // Whatever the event status, the job step must end as IDLE.
    CheJobStepStateEnum cheJobStep = agvAfterUpdate.getCheJobStepStateEnum();
    assertEquals(CheJobStepStateEnum.IDLE, cheJobStep);

    endHibernate();
  }

  /**
   * Counts unacknowledged dispatch-error events whose related entity is this AGV, both the entity
   * and the related-entity arguments being the AGV itself.
   */
  private void assertEventRecordedForOffline(int inExpectedCount) {
    startHibernateAtYard1111();
    Che che = Che.hydrate(_cheGkey);
    List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(che.getEntityName(),
        che.getCheGkey(),
        che.getEntityName(),
        che.getCheGkey(),
        EventType.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR));

    assertEquals("Incorrect alarm count", inExpectedCount, events.size());
    // Acknowledging the found alarm means a later count of 1 can only come from a newly recorded
    // alarm.
    if (inExpectedCount == 1) {
      events.get(0).updateEventAcknowledged("TEST");
    }

    endHibernate();
  }

  /**
   * Null-safe equality check: returns null when both values are null or equal by equals, otherwise
   * a text naming both; for example expected true and actual null gives "(expected(true) !=
   * actual(null))".
   */
  @Nullable
  private static String getMismatchIfUpdatedValueNotAsExpected(@Nullable Object inExpectedValue, @Nullable Object inActualValue) {
    if (inExpectedValue == null) {
      if (inActualValue == null) {
        return (null);
      }
    } else {
      if (inExpectedValue.equals(inActualValue)) {
        return (null);
      }
    }
    return String.format("(expected(%s) != actual(%s))", inExpectedValue, inActualValue);
  }

  /**
   * Builds one battery-station factor entry: a YardStack value object keyed by the bin of the
   * given location, holding the lane preference text.
   */
  @NotNull
  private static ValueHolder createValueHolderForBatteryFactors(@NotNull String inAutoDbLoc, @NotNull String inPreference) {
    LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(inAutoDbLoc);
    // The assert only runs with assertions enabled; without it a null position fails at getPosBin
    // with a NullPointerException.
    assert locPosition != null;

    ValueObject vh = new ValueObject("YardStack");
    vh.setEntityPrimaryKey(locPosition.getPosBin().getPrimaryKey());
    vh.setFieldValue(EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE, inPreference);
    return vh;
  }

  /**
   * Reloads the AGV and compares every field the full status event sets; each mismatch is
   * collected, so one run reports all wrong fields.
   */
  private void assertDatabaseStateAsExpected(boolean inExpectCheAutoSuspendDispatch, @NotNull Boolean inExpectedCheIsCharging) {
    startHibernateAtYard1111();
    Che che = Che.hydrate(_cheGkey);
    assertNotNull("unexpected null test data Carry CHE", che);

    String mismatch = getMismatchIfUpdatedValueNotAsExpected(CHE_NAME, che.getCheShortName());
    if (mismatch != null) {
      _assertionCollector.fail(String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, "_data.getCarryCheName(), che.getCheShortName()", mismatch));
    }

    mismatch = getMismatchIfUpdatedValueNotAsExpected(TESTDATA_CHE_AUTO_CHE_OPERATIONAL_STATUS, che.getCheAutoCheOperationalStatus());
    if (mismatch != null) {
      _assertionCollector.fail(String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, "TESTDATA_CHE_AUTO_CHE_OPERATIONAL_STATUS, che.getCheAutoCheOperationalStatus()", mismatch));
    }

    mismatch = getMismatchIfUpdatedValueNotAsExpected(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS, che.getCheAutoCheTechnicalStatus());
    if (mismatch != null) {
      _assertionCollector.fail(String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, "TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS, che.getCheAutoCheTechnicalStatus()", mismatch));
    }

    // When the position has a slot, the expected last position is built from its type and slot,
    // otherwise it is the plain position name.
    String posSlot = _locPosition.getPosSlot();
    Object cheLastPositionFromField = che.getFieldValue(ArgoField.CHE_LAST_POSITION);
    if (posSlot != null) {
      mismatch = getMismatchIfUpdatedValueNotAsExpected(Che.cheLastPosition(_locPosition.getPosLocType(), posSlot), cheLastPositionFromField);
      if (mismatch != null) {
        _assertionCollector.fail(String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, "Che.cheLastPosition(_locPosition.getPosLocType(), posSlot), cheLastPositionFromField", mismatch));
      }
    } else {
      mismatch = getMismatchIfUpdatedValueNotAsExpected(_locPosition.getPosName(), cheLastPositionFromField);
      if (mismatch != null) {
        _assertionCollector.fail(String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, "_locPosition.getPosName(), cheLastPositionFromField", mismatch));
      }
    }

    // Compares the whole LocPosition by equals against what the processor stored.
    mismatch = getMismatchIfUpdatedValueNotAsExpected(_locPosition, che.getCheLastKnownLocPos());
    if (mismatch != null) {
      _assertionCollector.fail(String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, "_locPosition, che.getCheLastKnownLocPos()", mismatch));
    }

    mismatch = getMismatchIfUpdatedValueNotAsExpected(TESTDATA_CHE_L_AGV_LIFT_MODE, che.getCheLiftOperationalStatus());
    if (mismatch != null) {
      _assertionCollector.fail(String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, "TESTDATA_CHE_L_AGV_LIFT_MODE, che.getCheLiftOperationalStatus()", mismatch));
    }

    // The primitive expectation is boxed, so it is compared by Boolean equals with the stored
    // value.
    mismatch = getMismatchIfUpdatedValueNotAsExpected(inExpectCheAutoSuspendDispatch, che.getCheSuspendAutoDispatch());
    if (mismatch != null) {
      _assertionCollector.fail(String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, String.format("%s, che.getCheSuspendAutoDispatch()", inExpectCheAutoSuspendDispatch), mismatch));
    }

    mismatch = getMismatchIfUpdatedValueNotAsExpected(inExpectedCheIsCharging, che.getCheIsCharging());
    if (mismatch != null) {
      _assertionCollector.fail(String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, String.format("%s, che.getCheIsCharging()", inExpectedCheIsCharging), mismatch));
    }

    endHibernate();
  }

  /**
   * Returns true when the two times are less than 100 ms apart either way; for example 1000 and
   * 1050 give -50, so true, while 1000 and 1200 give -200, so false.
   */
  private static boolean compareTime(@NotNull Date inDate1, @NotNull Date inDate2) {
    long difference = inDate1.getTime() - inDate2.getTime();
    LogUtils.forceLogAtDebug(LOGGER, "The difference between time is " + difference);
    // Both bounds are exclusive, so a gap of exactly 100 ms counts as different.
    return difference > -100 && difference < 100;
  }



  /**
   * Publishes through the application's event bus publisher bean; delivery to the processor and
   * its test component then happens on the bus side.
   */
  private void publishEvent(@NotNull IBusEvent inBusEvent) {
    IEventBusClient publisher = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");

    try {
      LOGGER.debug(String.format("publishing event(%s)", inBusEvent));
      // The timing handler passed here asserts that publishing reported no errors.
      publisher.publish(inBusEvent, null, getAssertNoErrorsTimingEventHandler());
    } catch (Exception e) {
      fail(ExceptionUtils.getCaughtThrowableMessage(e, "publish could not be completed"));
    }
  }

  /**
   * Builds either a battery-state event for "YELLOW" or a full status-updated event for any other
   * state, always carrying the AGV gkey, id, energy state and charging flag.
   */
  @NotNull
  private IBusEvent getTestEvent(@NotNull String inBatteryState, boolean inCheSuspendAutoDispatch, @NotNull Boolean inCheIsCharging) {
    // The AGV is read in a short session only to get its gkey and id; the event itself is built
    // outside any session.
    startHibernateAtYard1111();
    Che che = Che.hydrate(_cheGkey);
    assertNotNull(che); // static test data.
    Serializable cheGkey = che.getCheGkey();
    Serializable cheId = che.getCheId();
    endHibernate();

    Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>(16);
    eventAttributes.put(ArgoField.CHE_GKEY, cheGkey);
    eventAttributes.put(ArgoField.CHE_ID, cheId);
    eventAttributes.put(ArgoField.CHE_ENERGY_STATE_ENUM, inBatteryState);
    eventAttributes.put(ArgoField.CHE_IS_CHARGING, inCheIsCharging);

    String eventType;
    // In the YELLOW case the event carries two station factors, preference 100 and 60, and the
    // stored AGV is set to YELLOW as well.
    if ("YELLOW".equals(inBatteryState)) {
      Collection<ValueHolder> result = new LinkedList<ValueHolder>();
      result.add(createValueHolderForBatteryFactors(BATTERY_STATION1, PREFERENCE1));
      result.add(createValueHolderForBatteryFactors(BATTERY_STATION2, PREFERENCE2));
      // The list is cast to Serializable because the map only accepts Serializable values.
      eventAttributes.put(EciBizMetafield.ECI_AGV_STATUS_BATTERY_STATION_FACTORS, (Serializable) result);
      eventType = BusEventTypeEnum.ECI_AGV_BATTERY_STATE_UPDATED.getKey();
      startHibernateAtYard1111();
      che.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
      _hibernateApi.saveOrUpdate(che);
      endHibernate();
    } else {
      eventAttributes.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, TESTDATA_CHE_AUTO_CHE_OPERATIONAL_STATUS);
      eventAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS);
      // A usable position adds both the name and the LocPosition; the raw Map cast skips the
      // compile-time check on the map's Serializable value type.
      if (_locPosition != null && !LocTypeEnum.UNKNOWN.equals(_locPosition.getPosLocType())) {
        eventAttributes.put(ArgoField.CHE_LAST_POSITION, _locPosition.getPosName());
        ((Map) eventAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, _locPosition);
      } else {
        // An unknown or missing position is sent as the unknown-type prefix plus "UNDEFINED", with
        // no last-known location attribute.
        eventAttributes.put(ArgoField.CHE_LAST_POSITION, LocPosition.getPositionPrefixChar(LocTypeEnum.UNKNOWN) + ":" + "UNDEFINED");
      }
      eventAttributes.put(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
      eventAttributes.put(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, TESTDATA_CHE_L_AGV_LIFT_MODE);
      eventAttributes.put(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, inCheSuspendAutoDispatch);
      // The event's last time is taken when the event is built, which is what the last-time test
      // compares against _updatedTime.
      eventAttributes.put(ArgoField.CHE_LAST_TIME, ArgoUtils.timeNow());
      eventType = BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.getKey();
    }

    return new BaseBusEvent(getTestUserContextAtYrd1111(), eventType, "Che", ArgoField.CHE_GKEY, eventAttributes);
  }

  /**
   * Rebuilds the test yard state and the AGV named CHE_NAME, then resolves the given location text
   * into _locPosition.
   */
  private void resetTestData(String inAutoDbPosition) throws BizViolation {
    OptimizationTestUtils.loadSystemProvidedProblemSolutions();
    startHibernateAtYard1111();
    // Moves and history are purged before the AGV is set up, so earlier tests leave no work
    // behind.
    purgeMovesAndHistory();
    ControlTestUtils.initServiceOrXrayTz("BACKREACH", "03WS");
    ControlTestUtils.initServiceOrXrayTz("RECHARGE", "01WS");
    Che agv = ControlTestUtils.initAgvChe(CHE_NAME);
    _cheGkey = agv.getCheGkey();

    endHibernate();
    // Only a real location is required to resolve; "UNDEFINED" may leave _locPosition null.
    if ("UNDEFINED".equals(inAutoDbPosition)) {
      // an undefined position is not required to resolve to a location
      _locPosition = TransformersHelper.createLocPositionFromLocString(inAutoDbPosition);
    } else {
      _locPosition = TransformersHelper.createLocPositionFromLocString(inAutoDbPosition);
      assertNotNull("unable to retrieve N4 locPosition from test AutoDb location value", _locPosition);
    }
    // Taken after setup, so it is later than any time stored during setup.
    _updatedTime = ArgoUtils.timeNow();
  }

  /**
   * Places the AGV at AGV_LAST_POS_NAME with a last time two minutes before now, giving the
   * last-time test a known old state.
   */
  private void updateCheLastKnownPosAndTime() {
    startHibernateAtYard1111();
    Che che = Che.hydrate(_cheGkey);

    LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(AGV_LAST_POS_NAME);
    che.updateCheLastPosition(locPosition.getPosName());
    che.setCheLastKnownLocPos(locPosition);

    // Two minutes back is far outside compareTime's 100 ms window, so a stored event time is
    // clearly newer.
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.MINUTE, -2);
    che.setCheLastTime(calendar.getTime());
    endHibernate();
  }

  /**
   * Gkey of the AGV created by resetTestData; every helper reloads the AGV by this key.
   */
  private long _cheGkey;
  /**
   * Expected position, also sent in status events; may be null after an "UNDEFINED" reset.
   */
  private LocPosition _locPosition;
  /**
   * Reference time for the last-time test, moved forward after the first event.
   */
  private Date _updatedTime;

  /**
   * One processor instance per test object, used both for direct process calls and to find its
   * after-test component.
   */
  private final AgvStatusEventBusProcessor _agvStatusEventBusProcessor = new AgvStatusEventBusProcessor();

  /**
   * In seconds, as the queue polls use TimeUnit.SECONDS.
   */
  private static final int TIMEOUT = 60;

  // Charging stations and their lane preferences.
  private static final String BATTERY_STATION1 = "RECH.01WS.1";
  private static final String BATTERY_STATION2 = "RECH.01WS.2";
  private static final String PREFERENCE1 = "100";
  private static final String PREFERENCE2 = "60";

  /**
   * Sent in every status event and expected back unchanged on the AGV.
   */
  private static final Serializable TESTDATA_CHE_AUTO_CHE_OPERATIONAL_STATUS = "OFFLINE";
  private static final Serializable TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS = "RED";

  /**
   * Lift status sent in status events and checked against the stored lift operational status.
   */
  private static final Serializable TESTDATA_CHE_L_AGV_LIFT_MODE = CheLiftOperationalStatusEnum.FULL;

  //Values needed to test this CHE.
  private static final String CHE_NAME = "AGV01";
  /**
   * Also used as the fixed starting bin in the last-time test.
   */
  private static final String AGV_LAST_POS_NAME = "WSTP.03WS.1";

  /**
   * First placeholder names the compared values, second holds the mismatch or the two values.
   */
  private static final String COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE = "%s was not updated as expected: %s";
  private static final String WAIT_FOR_EVENTBUS_MESSAGE_S_TIMEOUT_MESSAGE = "expected event bus message(%s) not produced within allowed timeframe";

  private static final Logger LOGGER = Logger.getLogger(AgvStatusEventBusProcessorSaTestSuite.class);

}
