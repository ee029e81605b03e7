/*
 * Tests the listen-then-wait mechanism in ControlTestUtils for three kinds of che events: EC
 * events registered through the control manager, ECI events published on the event bus, and
 * service events recorded through the inventory recorder. Each test first registers a listener,
 * with each listen call made in its own short Hibernate session. It then raises matching or
 * non-matching events, either at once on the test thread or later from Timer threads. Finally it
 * waits with a timeout, asserting true when a matching event arrives and false when the wait runs
 * out. setUp creates three AGV ches, caches their gkeys and the service event type gkey in static
 * fields, and clears all listeners, so each test method starts with no pending listeners. The
 * tests expect listen, then register, then wait; waiting without a live listener throws
 * IllegalStateException.
 */
package com.talbero.control.business;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.eventbus.processors.AssertNoErrorsEventBusResponseHandler;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.BasicInventoryServiceEventRecorder;
import com.talbero.services.business.rules.EventType;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Gkeys and the resolved service event type live in static fields, so values cached by one setUp
 * are still there when JUnit builds a fresh instance for the next test method.
 */
public class WaitForEventSaTestSuite extends BaseArgoTestCase {

    /**
     * Turns on debug logging for this class and switches off event distribution before any test
     * runs; tearDown switches distribution back on once the suite's tests are done.
     */
    public WaitForEventSaTestSuite(String inS) {
        super(inS);
        LOGGER.setLevel(Level.DEBUG);
        EventBusTestUtils.setEventDistribution(false);
    }

    /**
     * super.tearDown runs first, and only then is distribution re-enabled, so the base teardown
     * still runs with distribution off.
     */
    protected void tearDown() throws Exception {
        super.tearDown();
        EventBusTestUtils.setEventDistribution(true);
    }

    /**
     * Both listeners exist before either event is registered, so each wait must pick out only its
     * own che and type from two pending events.
     */
    public void testListenWaitForRegisteredEvent() {
        LOGGER.info("test starting");
        // listen, register same ec event type
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        listenForEcEvent(CHE_SHORT_NAME2, EC_EVENT_TYPE2, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        registerEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1);
        registerEvent(CHE_SHORT_NAME2, EC_EVENT_TYPE2);
        // Both events were registered before the waits began, so these waits should return well
        // within the five second timeout.
        assertTrue(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
        assertTrue(waitForEvent(CHE_SHORT_NAME2, EC_EVENT_TYPE2, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
    }

    /**
     * Same flow for ECI events, which go out on the event bus and carry the che gkey and short
     * name as attributes instead of passing through the control manager.
     */
    public void testListenWaitForRegisteredEciEvent() {
        LOGGER.info("test starting");
        // listen, register same eci event type
        listenForEcEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
        listenForEcEvent(CHE_SHORT_NAME2, ECI_EVENT_TYPE2, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
        registerEciEvent(_cheGkey1, CHE_SHORT_NAME1, ECI_EVENT_TYPE1);
        registerEciEvent(_cheGkey2, CHE_SHORT_NAME2, ECI_EVENT_TYPE2);
        assertTrue(waitForEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT));
        assertTrue(waitForEvent(CHE_SHORT_NAME2, ECI_EVENT_TYPE2, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT));
    }

    /**
     * The service event path matches on the event key plus the event type gkey resolved once in
     * setUp for CHE_DISPATCH_ERROR.
     */
    public void testListenWaitForRegisteredServiceEvent() {
        LOGGER.info("test starting");
        // listen, register same event type
        listenForServiceEvent(CHE_SHORT_NAME1, _serviceEvent1.getKey(), _serviceEventType1Gkey);
        registerServiceEvent(CHE_SHORT_NAME1, _serviceEventType1Gkey);
        assertTrue(waitForServiceEvent(CHE_SHORT_NAME1, _serviceEvent1.getKey(), _serviceEventType1Gkey, WAIT_TIMEOUT_SECS));
    }

    public void testClearWaitForEventListeners() {

        // Listen, register for ec event
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        registerEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1);

        // Clearing after the event is registered removes the listener, so the following wait has
        // nothing to wait on and is expected to throw.
        ControlTestUtils.clearWaitForEventListeners();

        // The flag is set only in the catch block, so a wait that returns normally leaves it false
        // and fails the assertion at the end.
        boolean sawTheException = false;
        try {
            waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        } catch (IllegalStateException ex) {
            LOGGER.info("saw as expected: " + ex);
            sawTheException = true;
        }
        assertTrue(sawTheException);
    }

    /**
     * Checks that a satisfied listener can be renewed, and that a listener renewed with no new
     * event does not match an event raised before it was renewed.
     */
    public void testListenWaitForRegisteredEvents() {
        LOGGER.info("test starting");
        // listen, register another ec event type, then wait
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        listenForEcEvent(CHE_SHORT_NAME2, EC_EVENT_TYPE2, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        registerEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1);
        registerEvent(CHE_SHORT_NAME2, EC_EVENT_TYPE2);
        assertTrue(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
        // This listener for che 1 is renewed after its wait succeeded, but no new event is
        // registered for it until later, so the wait that follows must time out.
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        // listen again for the second che's event inside an open session
        startHibernateAtYard1111();
        try {
            // A direct call made inside an explicitly opened session; an
            // UnsupportedOperationException from it is tolerated, and its boolean result is not
            // checked.
            ControlTestUtils.listenForCheEvent(CHE_SHORT_NAME2, EC_EVENT_TYPE2, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        } catch (UnsupportedOperationException ex) {
            assertNotNull(ex);
        }
        endHibernate();
        // The che 2 event registered earlier still satisfies this wait, even though che 2 was
        // listened to again above.
        assertTrue(waitForEvent(CHE_SHORT_NAME2, EC_EVENT_TYPE2, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
        // Uses the short two second timeout because a false result is expected, so the test does
        // not sit through the full five seconds.
        assertFalse(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, SHORT_WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        registerEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1);
        assertTrue(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
    }

    /**
     * Timers fire at 3, 4 and 5 seconds for che 1, 2 and 3. Waiting for che 2 first returns at
     * about 4 s, and che 3 follows about a second later. By the time the che 1 wait starts, its
     * event fired at about 3 s, before the wait began. That event must still count, because it
     * arrived after its listener was registered.
     */
    public void testListenWaitForDelayedRegisteredEvents() {
        LOGGER.info("test starting");
        // listen, delay-register another ec event type, then wait
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        listenForEcEvent(CHE_SHORT_NAME2, EC_EVENT_TYPE2, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        listenForEcEvent(CHE_SHORT_NAME3, EC_EVENT_TYPE3, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        scheduleDelayedEcEventRegistering(CHE_SHORT_NAME1, EC_EVENT_TYPE1, EVENT_DELAY_SECS);
        scheduleDelayedEcEventRegistering(CHE_SHORT_NAME2, EC_EVENT_TYPE2, EVENT_DELAY_SECS + 1);
        scheduleDelayedEcEventRegistering(CHE_SHORT_NAME3, EC_EVENT_TYPE3, EVENT_DELAY_SECS + 2);
        // we're waiting for event 2 first
        assertTrue(waitForEvent(CHE_SHORT_NAME2, EC_EVENT_TYPE2, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
        assertTrue(waitForEvent(CHE_SHORT_NAME3, EC_EVENT_TYPE3, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
        assertTrue(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
    }


    /**
     * Same timing as the three-che test, but all three types target one che, so the listeners must
     * be kept apart by event type and not only by che.
     */
    public void testListenWaitForDelayedRegisteredEventsForSameChe() {
        LOGGER.info("test starting");
        // listen, delay-register another ec event type for same che, then wait
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE2, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE3, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        scheduleDelayedEcEventRegistering(CHE_SHORT_NAME1, EC_EVENT_TYPE1, EVENT_DELAY_SECS);
        scheduleDelayedEcEventRegistering(CHE_SHORT_NAME1, EC_EVENT_TYPE2, EVENT_DELAY_SECS + 1);
        scheduleDelayedEcEventRegistering(CHE_SHORT_NAME1, EC_EVENT_TYPE3, EVENT_DELAY_SECS + 2);
        // we're waiting for event 2 first
        assertTrue(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE2, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
        assertTrue(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE3, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
        assertTrue(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
    }

    /**
     * ECI variant of the same-che ordering test; the Timer tasks publish on the bus directly and
     * need no persistence transaction.
     */
    public void testListenWaitForDelayedRegisteredEciEventsForSameChe() {
        LOGGER.info("test starting");
        // listen, delay-register another eci event type for same che, then wait
        listenForEcEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
        listenForEcEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE2, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
        listenForEcEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE3, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
        scheduleDelayedEciEventRegistering(CHE_SHORT_NAME1, _cheGkey1, ECI_EVENT_TYPE1, EVENT_DELAY_SECS);
        scheduleDelayedEciEventRegistering(CHE_SHORT_NAME1, _cheGkey1, ECI_EVENT_TYPE2, EVENT_DELAY_SECS + 1);
        scheduleDelayedEciEventRegistering(CHE_SHORT_NAME1, _cheGkey1, ECI_EVENT_TYPE3, EVENT_DELAY_SECS + 2);
        // we're waiting for event 2 first
        assertTrue(waitForEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE2, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT));
        assertTrue(waitForEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE3, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT));
        assertTrue(waitForEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT));
    }

    /**
     * Mixes EC and ECI listeners on one che to show that the event class is part of the match key.
     */
    public void testListenWaitForDelayedRegisteredAllEventsForSameChe() {
        LOGGER.info("test starting");
        // listen for mixed ec and eci event types for same che, delay-register them, then wait
        listenForEcEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE2, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        listenForEcEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE3, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
        scheduleDelayedEciEventRegistering(CHE_SHORT_NAME1, _cheGkey1, ECI_EVENT_TYPE1, EVENT_DELAY_SECS);
        scheduleDelayedEcEventRegistering(CHE_SHORT_NAME1, EC_EVENT_TYPE2, EVENT_DELAY_SECS + 1);
        scheduleDelayedEciEventRegistering(CHE_SHORT_NAME1, _cheGkey1, ECI_EVENT_TYPE3, EVENT_DELAY_SECS + 2);
        assertTrue(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE2, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
        assertTrue(waitForEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE3, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT));
        assertTrue(waitForEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT));

        // an ec event registered before listening must not satisfy the new wait
        registerEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE2);
        // The pause separates the earlier registration from the new listen, so the pre-listen
        // event cannot be counted as arriving after the listener.
        sleep(1);
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE2, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        // These events arrive after the listen but differ in type or class, so none of them may
        // satisfy the EC type 2 wait.
        registerEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1);
        registerEciEvent(_cheGkey1, CHE_SHORT_NAME1, ECI_EVENT_TYPE2);
        assertFalse(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE2, SHORT_WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));

        // same for an eci event registered before listening
        registerEciEvent(_cheGkey1, CHE_SHORT_NAME1, ECI_EVENT_TYPE1);
        sleep(1);
        listenForEcEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
        registerEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1);
        registerEciEvent(_cheGkey1, CHE_SHORT_NAME1, ECI_EVENT_TYPE2);
        assertFalse(waitForEvent(CHE_SHORT_NAME1, ECI_EVENT_TYPE1, SHORT_WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT));
    }

    /**
     * Neither delayed event matches: che 1 gets a different EC type, and che 2 gets an ECI event.
     * Both arrive at 3 s, inside the 5 s wait, which must still return false.
     */
    public void testListenWaitForDelayedUnregisteredEvent() {
        // listen, delay-register another ec event type, then wait
        LOGGER.info("test starting");
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        // The literal "Diff" is only an EC type different from EC_EVENT_TYPE1 for the same che.
        scheduleDelayedEcEventRegistering(CHE_SHORT_NAME1, "Diff", EVENT_DELAY_SECS);
        scheduleDelayedEciEventRegistering(CHE_SHORT_NAME2, _cheGkey2, ECI_EVENT_TYPE1, EVENT_DELAY_SECS);
        assertFalse(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
    }

    /**
     * Shows that a listener can be set up again for the same che and type after a successful wait,
     * and that it is satisfied by a later event.
     */
    public void testListenWaitForDelayedRegisteredEvent() {
        // listen same ec event type, register later, then wait
        LOGGER.info("test starting");
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        scheduleDelayedEcEventRegistering(CHE_SHORT_NAME1, EC_EVENT_TYPE1, EVENT_DELAY_SECS);
        assertTrue(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));

        // listen again, register same ec event type later, then wait
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        scheduleDelayedEcEventRegistering(CHE_SHORT_NAME1, EC_EVENT_TYPE1, EVENT_DELAY_SECS);
        assertTrue(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
    }

    /**
     * Three service event listeners are set up, but only che 1 with the real type gkey gets an
     * event. The other two listeners check that neither a different type gkey nor a different che
     * is matched by mistake.
     */
    public void testListenWaitForDelayedServiceEvent() {
        // listen same service event, register later, then wait

        LOGGER.info("test starting");
        listenForServiceEvent(CHE_SHORT_NAME1, _serviceEvent1.getKey(), _serviceEventType1Gkey);
        // - also listen to another service event type, so we can make sure that non-matching events don't affect the wait
        listenForServiceEvent(CHE_SHORT_NAME1, _serviceEvent1.getKey(), -1L);
        // - also listen to another che, so we can make sure that events from other ches don't affect the wait
        listenForServiceEvent(CHE_SHORT_NAME2, _serviceEvent1.getKey(), _serviceEventType1Gkey);

        scheduleDelayedServiceEventRegistering(CHE_SHORT_NAME1, _serviceEventType1Gkey, EVENT_DELAY_SECS);

        // matching event type will succeed
        assertTrue(waitForServiceEvent(CHE_SHORT_NAME1, _serviceEvent1.getKey(), _serviceEventType1Gkey, WAIT_TIMEOUT_SECS));
        // non-matching event type won't match
        assertFalse(waitForServiceEvent(CHE_SHORT_NAME1, _serviceEvent1.getKey(), -1L, SHORT_WAIT_TIMEOUT_SECS));
        // che mismatch of course won't match
        assertFalse(waitForServiceEvent(CHE_SHORT_NAME2, _serviceEvent1.getKey(), _serviceEventType1Gkey, SHORT_WAIT_TIMEOUT_SECS));
    }

    /**
     * Covers all three outcomes in turn: a timeout with no event, a success once the event is
     * registered, and a timeout again after re-listening, because the earlier event must not
     * satisfy the new listener.
     */
    public void testTimedOutWaitForEcEvent() {
        // listen same ec event type, but we never register it
        LOGGER.info("test starting");
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        assertFalse(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, SHORT_WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));

        // listen same ec event type, register same event first, then wait
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        registerEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1);
        assertTrue(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));

        // but then we listen again for same event and don't register. That should time out again
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        assertFalse(waitForEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, SHORT_WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));
    }

    /**
     * Calls ControlTestUtils.waitForCheEvent directly, without the logging wrapper, to show that a
     * wait needs a live listener for the exact che and type it waits on.
     */
    public void testWaitWithoutListener() {
        // listen, register for ec event, wait...should succeed
        LOGGER.info("test starting");
        listenForEcEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        registerEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1);
        assertTrue(ControlTestUtils.waitForCheEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT));

        // wait again without creating a new listener...should throw illegal state exception
        boolean sawTheException1 = false;
        try {
            // The listener for this che and type was used by the successful wait above, so this
            // second wait is expected to throw.
            ControlTestUtils.waitForCheEvent(CHE_SHORT_NAME1, EC_EVENT_TYPE1, SHORT_WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        } catch (IllegalStateException ex) {
            LOGGER.info("saw as expected: " + ex);
            sawTheException1 = true;
        }
        assertTrue(sawTheException1);

        // wait for different event without creating a new listener... should throw illegal state exception
        boolean sawTheException2 = false;
        try {
            // No listener was ever registered for che 2 with EC type 2 in this test, so this wait
            // is expected to throw as well.
            ControlTestUtils.waitForCheEvent(CHE_SHORT_NAME2, EC_EVENT_TYPE2, SHORT_WAIT_TIMEOUT_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        } catch (IllegalStateException ex) {
            LOGGER.info("saw as expected: " + ex);
            sawTheException2 = true;
        }
        assertTrue(sawTheException2);
    }

    // ----------------------------------------------------------------------------
    // Setup
    // ----------------------------------------------------------------------------
    protected void setUp() throws Exception {
        // Runs inside one Hibernate session at yard 1111, so the che lookups and the event type
        // lookup share a transaction that ends before any test runs.
        super.setUp();

        startHibernateAtYard1111();

        // Removes service events and alarms left from earlier tests before the ches are looked up
        // or created.
        ControlTestUtils.purgeAllServiceEventsAndAlarms();

        Che che1 = findOrCreateChe(CHE_SHORT_NAME1);
        assertNotNull("Che could not be created forAGV11", che1);
        // The gkeys are kept for building ECI event attributes later, outside any session.
        _cheGkey1 = che1.getCheGkey();

        Che che2 = findOrCreateChe(CHE_SHORT_NAME2);
        assertNotNull("Che could not be created forAGV12", che2);
        _cheGkey2 = che2.getCheGkey();

        Che che3 = findOrCreateChe(CHE_SHORT_NAME3);
        assertNotNull("Che could not be created forAGV13", che3);
        _cheGkey3 = che3.getCheGkey();

        // The event type gkey is resolved only on the first setUp; later instances reuse the
        // static values.
        if (_serviceEvent1 == null) {
            _serviceEvent1 = EventEnum.CHE_DISPATCH_ERROR;
            _serviceEventType1Gkey = EventType.resolveIEventType(_serviceEvent1).getEvnttypeGkey();
        }

        endHibernate();
        // and clear out the wait for listeners from the previous test method
        ControlTestUtils.clearWaitForEventListeners();
    }

    /**
     * Creates or looks up an AGV che through ControlTestUtils.initAhtChe; setUp asserts that the
     * result is not null.
     */
    private Che findOrCreateChe(String inCheShortName) {
        return ControlTestUtils.initAhtChe(inCheShortName, CheKindEnum.AGV);
    }

    /**
     * The task runs on a Timer thread, where the test thread's Hibernate session is not available.
     * It therefore opens its own transaction through PersistenceTemplate as the test user, and
     * looks up the che again inside it.
     */
    private void scheduleDelayedEcEventRegistering(final String inCheShortName, final String inEcEventType, final int inDelaySeconds) {
        // Schedule delayed registering of ec event type
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                LOGGER.info("registering delayed " + inEcEventType + " for " + inCheShortName);
                PersistenceTemplate p = new PersistenceTemplate(getTestUser());
                p.invoke(new CarinaPersistenceCallback() {
                    protected void doInTransaction() {
                        Che che = Che.findCheByShortNameProxy(inCheShortName);
                        _controlManager.registerEcEvent(inEcEventType, new Date(), che);
                    }
                });
            }
        };
        LOGGER.info("will register delayed " + inEcEventType + " for " + inCheShortName + " in " + inDelaySeconds + " seconds");
        Timer timer = new Timer();
        // Multiplying by 1000L does the arithmetic in long milliseconds; for example, 3 seconds
        // gives a delay of 3000 ms. Each call creates its own Timer, so delayed registrations run
        // independently of one another.
        timer.schedule(timerTask, inDelaySeconds * 1000L);
    }


    /**
     * Records a service event on a Timer thread inside its own transaction. The che passed in is
     * used for both of the recorder's che arguments.
     */
    private void scheduleDelayedServiceEventRegistering(final String inCheShortName, final Long inEventTypeGkey, final int inDelaySeconds) {
        // Schedule delayed registering of service event
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                LOGGER.info("registering delayed service event for " + inCheShortName);
                PersistenceTemplate p = new PersistenceTemplate(getTestUser());
                p.invoke(new CarinaPersistenceCallback() {
                    protected void doInTransaction() {
                        Che che = Che.findCheByShortNameProxy(inCheShortName);

                        try {
                            BasicInventoryServiceEventRecorder eventRecorder =
                                    new BasicInventoryServiceEventRecorder();
                            eventRecorder.recordServiceEventAfterCheckingForDuplicates(
                                    che, che, EventType.hydrate(inEventTypeGkey), "WaitForEventSaTestSuite Service Event");
                        } catch (BizViolation bv) {
                            // TestCase.fail is called on the Timer thread here, not on the test
                            // thread.
                            TestCase.fail(bv.getLocalizedMessage());
                        }
                    }
                });
            }
        };
        LOGGER.info("will register delayed service event for " + inCheShortName + " in " + inDelaySeconds + " seconds");
        Timer timer = new Timer();
        timer.schedule(timerTask, inDelaySeconds * 1000L);
    }

    /**
     * Needs no persistence transaction, because publishing the ECI event only builds an event from
     * attributes and hands it to the bus publisher.
     */
    private void scheduleDelayedEciEventRegistering(final String inCheShortName, final Serializable inCheGkey, final String inEciEventType, final int inDelaySeconds) {
        // Schedule delayed registering of eci event type
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                LOGGER.info("registering delayed " + inEciEventType + " for " + inCheShortName);
                registerEciEvent(inCheGkey, inCheShortName, inEciEventType);
            }
        };
        LOGGER.info("will register delayed " + inEciEventType + " for " + inCheShortName + " in " + inDelaySeconds + " seconds");
        Timer timer = new Timer();
        timer.schedule(timerTask, inDelaySeconds * 1000L);
    }

    /**
     * Logs before and after a waitForCheEvent call and returns its result. The wait time is given
     * in seconds, and an IllegalStateException raised when there is no listener passes through to
     * the caller.
     */
    private boolean waitForEvent(String inCheShortName, String inEcEventType, long inWaitTime, @NotNull ControlTestUtils.WaitForEventClassEnum inEventClassEnum) {
        LOGGER.info("waiting for event..." + inEcEventType + " for che..." + inCheShortName);
        boolean isWaitOk = ControlTestUtils.waitForCheEvent(inCheShortName, inEcEventType, inWaitTime, inEventClassEnum);
        LOGGER.info(String.format("wait ended; waitOk=%s...", isWaitOk));
        return isWaitOk;
    }

    /**
     * Service event wait: the event type gkey is passed as an extra key, and the class is always
     * SERVICE_EVENT.
     */
    private boolean waitForServiceEvent(String inCheShortName, @NotNull String inEventType, @NotNull Long inEventTypeGkey, long inWaitTime) {
        LOGGER.info("waiting for service event for che..." + inCheShortName);
        boolean isWaitOk = ControlTestUtils.waitForCheEvent(inCheShortName, inEventType, inEventTypeGkey, inWaitTime, ControlTestUtils.WaitForEventClassEnum.SERVICE_EVENT);
        LOGGER.info(String.format("wait ended; waitOk=%s...", isWaitOk));
        return isWaitOk;
    }

    /**
     * The listen call runs inside a session at yard 1111, which is closed before the assertion so
     * that a failed listen does not leave it open.
     */
    private void listenForEcEvent(@NotNull String inCheShortName, @NotNull String inEcEventType, @NotNull ControlTestUtils.WaitForEventClassEnum inEventClassEnum) {
        startHibernateAtYard1111();
        boolean isListenOk = ControlTestUtils.listenForCheEvent(inCheShortName, inEcEventType, inEventClassEnum);
        endHibernate();
        assertTrue(isListenOk);
    }

    /**
     * Service event counterpart of listenForEcEvent: the event type gkey becomes part of the
     * listener key, and the session is closed before the assertion.
     */
    private void listenForServiceEvent(@NotNull String inCheShortName, @NotNull String inEventType, @NotNull Long inEventTypeGkey) {
        startHibernateAtYard1111();
        boolean isListenOk = ControlTestUtils.listenForCheEvent(inCheShortName, inEventType, inEventTypeGkey, ControlTestUtils.WaitForEventClassEnum.SERVICE_EVENT);
        endHibernate();
        assertTrue(isListenOk);
    }

    /**
     * Registers an EC event stamped with the current time on the test thread, inside a short
     * session, using a proxy che found by its short name.
     */
    private void registerEvent(String inCheShortName, String inEcEventType) {
        LOGGER.info("registering " + inEcEventType + " for " + inCheShortName);
        startHibernateAtYard1111();
        Che che = Che.findCheByShortNameProxy(inCheShortName);
        _controlManager.registerEcEvent(inEcEventType, new Date(), che);
        endHibernate();
    }

    /**
     * Builds and publishes an ECI bus event synchronously from the caller's thread; it is also
     * used from Timer tasks.
     */
    private void registerEciEvent(Serializable inCheGkey, String inCheShortName, String inEciEvent) {
        Map<MetafieldId, Serializable> eventAttributes = new HashMap<>();
        // Each attribute is added only when its value is non-null; every call in this suite passes
        // both the gkey and the short name.
        if (inCheGkey != null) {
            eventAttributes.put(ArgoField.CHE_GKEY, inCheGkey);
        }
        if (inCheShortName != null) {
            eventAttributes.put(ArgoField.CHE_ID, inCheShortName);
        }

        // The event type name becomes the bus event name, and the entity is given as
        // "WorkAssignment" with the work assignment gkey field.
        IBusEvent eciEvent = new BaseBusEvent(this.getTestUser(),
                inEciEvent,
                "WorkAssignment",
                ArgoField.WORKASSIGNMENT_GKEY,
                eventAttributes);

        IEventBusClient publisher = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
        LOGGER.info("registering " + inEciEvent + " for " + inCheShortName);
        // The response handler asserts that the bus reported no errors; the second argument is
        // passed as null.
        publisher.publish(eciEvent, null, new AssertNoErrorsEventBusResponseHandler());
    }


    /**
     * Synchronous counterpart of scheduleDelayedServiceEventRegistering: it records the service
     * event inside the test thread's session, and a BizViolation fails the test.
     */
    private void registerServiceEvent(String inCheShortName, Long inEventTypeGkey) {
        LOGGER.info("registering service event for " + inCheShortName);
        startHibernateAtYard1111();
        Che che = Che.findCheByShortNameProxy(inCheShortName);

        try {
            BasicInventoryServiceEventRecorder eventRecorder =
                    new BasicInventoryServiceEventRecorder();
            eventRecorder.recordServiceEventAfterCheckingForDuplicates(
                    che, che, EventType.hydrate(inEventTypeGkey), "WaitForEventSaTestSuite Service Event");
        } catch (BizViolation bv) {
            fail(bv.getLocalizedMessage());
        }
        endHibernate();
    }

    /**
     * Fetched from Roastery for each test instance; it is used both on the test thread and inside
     * the Timer tasks.
     */
    private final IControlManager _controlManager = (IControlManager) Roastery.getBean("controlManager");

    /**
     * Short names of the three AGV ches that setUp creates or looks up.
     */
    private static final String CHE_SHORT_NAME1 = "AGV11";
    private static final String CHE_SHORT_NAME2 = "AGV12";
    private static final String CHE_SHORT_NAME3 = "AGV13";
    /**
     * EC event types are passed as literal codes.
     */
    private static final String EC_EVENT_TYPE1 = "DSPT";
    private static final String EC_EVENT_TYPE2 = "LARW";
    private static final String EC_EVENT_TYPE3 = "EARW";

    /**
     * ECI event types are taken from the bus event enum names, so they match the names used when
     * the events are published.
     */
    private static final String ECI_EVENT_TYPE1 = BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getName();
    private static final String ECI_EVENT_TYPE2 = BusEventTypeEnum.ECI_QC_ORDER_PROGRESS_UPDATED.getName();
    private static final String ECI_EVENT_TYPE3 = BusEventTypeEnum.ECI_QC_STATUS_UPDATED.getName();

    /**
     * Delays of 3, 4 and 5 seconds all fall within the 5 second wait timeout. The 2 second timeout
     * is used only where a timeout is the expected result.
     */
    private static final long WAIT_TIMEOUT_SECS = 5;
    private static final long SHORT_WAIT_TIMEOUT_SECS = 2;
    private static final int EVENT_DELAY_SECS = 3;

    /**
     * Set in every setUp; the third gkey is stored but not used by any test.
     */
    private static Serializable _cheGkey1;
    private static Serializable _cheGkey2;
    private static Serializable _cheGkey3;

    /**
     * Left null until the first setUp resolves it, which is what the null check there relies on.
     */
    private static EventEnum _serviceEvent1;
    private static Long _serviceEventType1Gkey;

    private static final Logger LOGGER = Logger.getLogger(WaitForEventSaTestSuite.class);
}
