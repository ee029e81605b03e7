/*
 * Base class for JUnit tests that check whether crane slot occupant events reach the event bus
 * while a quay crane moves a container. A test calls subscribeForOccupantUpdatedEventAtPositions
 * before driving the moves. That puts one WaitForEvent per position and occupant pair in a static
 * map, and each one registers a Mule test callback. The callback completes its future when a
 * matching created or updated CraneSlotOccupant event arrives.
 * assertSlotOccupantUpdatedEventObserved then waits on every entry, destroys and removes it, and
 * fails with the keys that got no event.
 */
package com.talbero.control.business.qc.craneinventory;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.qc.CsoPosition;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.yard.YardField;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public abstract class BaseCraneInventoryTest extends BaseN4Test {

  /**
   * Static logger for the static subscribe method, which cannot reach the instance-level
   * getLogger.
   */
  private static final Logger LOGGER = Logger.getLogger(BaseCraneInventoryTest.class);
  /**
   * Seconds per key, because isEventFound waits in TimeUnit.SECONDS; six pending keys that all
   * miss can take up to 60 seconds.
   */
  private static final Long WAIT_TIME = 10L;
  /**
   * Keyed by "position:occupant" from getWaitForEventKey; the callbacks read it with get while the
   * assert loop removes entries.
   */
  private static final Map<String, WaitForEvent> WAIT_FOR_EVENT_MAP = new ConcurrentHashMap<String, WaitForEvent>(); // todo: Different wait for events maps for each test thread.

  /**
   * Set lazily by getMuleTestComponent; every WaitForEvent adds its callback to this one
   * component.
   */
  private static MuleTestComponent _muleTestComponent;

  @BeforeClass
  public static final void setLogLevels() {
    LogUtils.setLogLevel("com.talbero.control.business.taskhandlers.qc", Level.DEBUG);
    LogUtils.setLogLevel("com.talbero.control.testharness.execution", Level.DEBUG);
  }

  protected abstract Logger getLogger();

  @After
  public void disableEventDistribution() {
    EventBusTestUtils.setEventDistribution(false);
  }

  public void enableEventDistribution() {
    EventBusTestUtils.setEventDistribution(true);
  }

  @Override
  protected Collection<TestFixture> getFixtures() {
    return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE);
  }


  /**
   * Waits on each pending subscription in turn, then empties the map, so a later test starts with
   * no leftover waits.
   */
  protected void assertSlotOccupantUpdatedEventObserved() {
    StringBuilder missedKeys = new StringBuilder();
    for (Map.Entry<String, WaitForEvent> entry : WAIT_FOR_EVENT_MAP.entrySet()) {
      WaitForEvent event = entry.getValue();
      String eventKey = entry.getKey();

      // Must come before isEventFound, since the field is otherwise 0.
      event.setWaitTime(WAIT_TIME);
      getLogger().debug("starting wait for update event " + event);
      boolean result = false;
      try {
        // A BizFailure from the wait leaves result false, so the key is reported as missed.
        result = event.isEventFound();
      } catch (BizFailure inE) {

      } finally {
        // destroy unregisters the callback and nulls the future, so the entry must leave the map
        // and never be waited on again.
        event.destroy();
        // Removing during iteration is allowed because ConcurrentHashMap iterators are weakly
        // consistent.
        WAIT_FOR_EVENT_MAP.remove(eventKey);
        assert !WAIT_FOR_EVENT_MAP.containsValue(event);
      }
      getLogger().debug("wait for update on " + event + " " + (result ? "succeeded" : "failed"));
      if (!result) {
        // Keys are space-separated, for example "P1:U1 P2:U1 ".
        missedKeys.append(eventKey).append(' ');
      }
    }
    Assert.assertTrue("slot occupant updated event not observed for " + missedKeys, missedKeys.length() == 0);
  }

  /**
   * Adds one wait per position, keyed by position and occupant; a repeated pair replaces the
   * earlier map entry.
   */
  public static synchronized void subscribeForOccupantUpdatedEventAtPositions(@NotNull String inOccupantId, @NotNull CsoPosition... inCsoPositions) {
    for (CsoPosition csoPosition : inCsoPositions) {
      String eventKey = getWaitForEventKey(csoPosition.getPosition(), inOccupantId);
      BaseCraneInventoryTest.WaitForEvent waitEcEvent = new WaitForEvent(eventKey, csoPosition.getPosition(), inOccupantId);
      WAIT_FOR_EVENT_MAP.put(eventKey, waitEcEvent);
      LOGGER.debug("listening for occupant " + inOccupantId + ", at position " + csoPosition.getPosition());
    }
  }

  /**
   * Class that helps set up waits for specific eventc messages. You create it with all the info,
   * then call {@link #isEventFound()} to perform the wait and find out if it was true. To clean
   * up against creation of lots of listeners, call {@link #destroy()}. You must call
   * {@link #destroy()}.
   */
  private static class WaitForEvent {

    /**
     * The callback only ever sets true, so a miss shows up as a null value from the timed wait.
     */
    private SimpleFuture<Boolean> _simpleFuture = new SimpleFuture<Boolean>();
    private long _waitTime;
    private EventCallback _eventCallback;

    /**
     * Registers the filtering callback and activates the test component; destroy must be called to
     * unregister it.
     */
    WaitForEvent(@NotNull String inEventKey, @NotNull String inCraneOpsPosId, @NotNull String inOccupantId) {

      _eventCallback = newWaitForEventCallback(inEventKey, inCraneOpsPosId, inOccupantId);
      getMuleTestComponent().addEventCallback(_eventCallback);
      getMuleTestComponent().setActive(true);
    }

    public boolean isEventFound() {
      Boolean booleanValue = _simpleFuture.getValue(_waitTime, TimeUnit.SECONDS);
      // A null from a timed-out wait counts as not found.
      return (booleanValue != null && booleanValue);
    }

    public void destroy() {
      assert _eventCallback != null;
      // Removes the exact callback instance added in the constructor.
      getMuleTestComponent().removeEventCallback(_eventCallback);
      _eventCallback = null;
      _simpleFuture = null;
    }

    public void setSimpleFuture(boolean inSimpleFuture) {
      _simpleFuture.setValue(inSimpleFuture);
    }

    public void setWaitTime(long inWaitTime) {
      _waitTime = inWaitTime;
    }
  }

  /**
   * Completes a wait only for a created or updated CraneSlotOccupant event at the crane position
   * whose unit id or unit reference equals the occupant id. Every other message is ignored.
   */
  @NotNull
  private static EventCallback newWaitForEventCallback(@NotNull final String inEventKey,
                                                       @NotNull final String inCraneOpsPosId,
                                                       @NotNull final String inOccupantId) {
    // Each check returns early, so only an event that passes all of them completes the wait.
    return new EventCallback() {

      @SuppressWarnings("unchecked")
      public void eventReceived(final MuleEventContext inContext, final Object inComponent) {

        final MuleMessage message = inContext.getMessage();
        if (message == null) {
          return;
        }

        final Object messagePayload = message.getPayload();
        if (!(messagePayload instanceof IBusEvent)) {
          return;
        }

        final IBusEvent busEvent = (IBusEvent) messagePayload;

        // An unknown type string yields an enum that equals neither accepted type, so the event is
        // dropped.
        final BusEventTypeEnum eventTypeEnum = BusEventTypeEnum.getEnum(busEvent.getEventType());
        if (!(BusEventTypeEnum.DB_ENTITY_UPDATED.equals(eventTypeEnum)
          || BusEventTypeEnum.DB_ENTITY_CREATED.equals(eventTypeEnum))) {

          return;
        }

        if (!("CraneSlotOccupant".equals(busEvent.getPrimaryEntityName()))) {
          return;
        }

        // Compared from the subscribed side, so a missing position field simply fails the match.
        if (!inCraneOpsPosId.equals(busEvent.getFieldValue(YardField.CSO_OPERATIONAL_POS_ID))) {
          return;
        }

        String unitId = (String) busEvent.getFieldValue(YardField.CSO_UNIT_ID);
        String unitReference = (String) busEvent.getFieldValue(YardField.CSO_UNIT_REFERENCE);
        // Matches either identifier, because tests subscribe some slots by unit reference and
        // others by unit id.
        if (inOccupantId.equals(unitId) || inOccupantId.equals(unitReference)) {
          // Looked up at event time, so an entry already removed by the assert loop is left
          // untouched.
          WaitForEvent waitEcEvent = WAIT_FOR_EVENT_MAP.get(inEventKey);
          if (waitEcEvent != null) {
            waitEcEvent.setSimpleFuture(true);
          }
        }
      }

    };
  }

  @NotNull
  private static String getWaitForEventKey(@NotNull String inCheShortName, @NotNull String inEcEventType) {
    // For example position "P1" and occupant "U1" give "P1:U1".
    return inCheShortName + ":" + inEcEventType;
  }

  /**
   * Synchronized so that concurrent first calls fetch the component once.
   */
  private static synchronized MuleTestComponent getMuleTestComponent() {
    if (_muleTestComponent == null) {
      _muleTestComponent = EventBusTestUtils.getTestComponent();
    }
    return _muleTestComponent;
  }
}
