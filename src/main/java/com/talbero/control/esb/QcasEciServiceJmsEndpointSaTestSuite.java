package com.talbero.control.esb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.api.IEciServiceInvoker;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * These test cases exercise the JMS connection between the QCAS ESB
 * and the main part of the eci service.  In an ideal world, there is JMS
 * connections from the inbound message e.g. "anotherwitnesstime" to
 * the outbound message e.g. "eciunitupdated"; but that requires an ESB
 * to be running somewhere to establish the connection between the
 * two JMS end points.
 * <p/>
 * Testing of the JMS connection is a little tricky as we're sending messages
 * from the system under test, to the system under test.  Usual testing
 * approaches don't work.  Instead, a side channel connection has to be
 * registered to receive messages e.g. "eciqccontaineridentified" (that's
 * actually the wrong message type - should be unassigned, but our
 * end point connection doesn't know that).
 */
public class QcasEciServiceJmsEndpointSaTestSuite extends BaseControlTestCase {

    public QcasEciServiceJmsEndpointSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * One helper per test instance; setUp and tearDown drive its lifecycle around every test
     * method.
     */
    private final EciEmulationTestHelper _eciEmulationTestHelper = new EciEmulationTestHelper();
    private static final String TESTDATA_QC_TRANSACTION_ID = "TransactionRef12345";
    /**
     * The first three tests expect UNASSIGNED events and a null primary key, which go with a
     * reference that matches no existing work assignment.
     */
    private static final String TESTDATA_QC_CONTAINER_REF = "A Container Reference Which Does Not Exist In the ECEVENTS table";
    private static final String TESTDATA_QC_CONTAINER_ID = "CTRID12345";
    private static final String TESTDATA_QCID_DEFAULT = "QC9911";
    /**
     * poll returns null once this many seconds pass with no matching event, so the assertNotNull
     * that follows fails after two minutes.
     */
    private static final int MAX_WAIT_SECONDS = 120;

    /**
     * Confirm the anotherwitnesstime message (converted to casservicetype id) is
     * received and propagated into an ECI_QC_UNASSIGNED_IDENTIFIED message.
     *
     * @throws BizViolation         don't care
     * @throws InterruptedException don't care
     */
    public void testJmsEndpointForIdentified() throws BizViolation, InterruptedException {

        // Our testing channel - return a blocking queue that will contain
        // matched bus events.
        final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName(),
                        // this is the expected message we are hoping for
                        BusEventTypeEnum.ECI_QC_UNASSIGNED_IDENTIFIED.getName()));

        // The side-channel queue must be registered before the request is enqueued; an event
        // published before registration would never reach it.
        final IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker) PortalApplicationContext.getBean("eciServiceInvoker");

        // send a message on the internal JMS queue.  Our side-channel should pick it up.
        eciServiceInvoker.enqueueQcasServiceRequest("ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED",
                getTestUserContext(),
                TESTDATA_QC_TRANSACTION_ID,
                TESTDATA_QC_CONTAINER_REF,
                TESTDATA_QCID_DEFAULT,
                TESTDATA_QC_CONTAINER_ID,
                20, null);

        // At this point the message has travelled over the JMS bus somewhere, and been picked up and processed.
        // This post is the expected message

        final IBusEvent foundBusEvent = busEventQueue.poll(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
        // Null here means nothing matched within MAX_WAIT_SECONDS.
        assertNotNull(foundBusEvent); // make sure we found one.

        // The matcher accepts both the CONTAINER and the UNASSIGNED event names, so this check
        // decides which of the two actually arrived.
        assertEquals("wrong message type", BusEventTypeEnum.ECI_QC_UNASSIGNED_IDENTIFIED.getName(), foundBusEvent.getEventType());
        assertEquals("wrong unit id", TESTDATA_QC_CONTAINER_ID, foundBusEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID));
        assertEquals("wrong unit reference", TESTDATA_QC_CONTAINER_REF, foundBusEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE));
        // The primary entity is WorkAssignment even though no work assignment exists yet.
        assertEquals("wrong primary entity type", "WorkAssignment", foundBusEvent.getPrimaryEntityName());
        assertEquals("wrong QCID returned", TESTDATA_QCID_DEFAULT, foundBusEvent.getFieldValue(ArgoField.CHE_SHORT_NAME));

        // this bus event was sent before the new work assignment was created
        // therefore the gkey of the primary key should be null
        final MetafieldId primaryKeyField = foundBusEvent.getPrimaryKeyField();
        assertNotNull(primaryKeyField);
        // The key field is present but its value is null, because no work assignment gkey exists
        // at send time.
        assertNull("primary entity reference not null", foundBusEvent.getFieldValue(primaryKeyField));
    }

    /**
     * Confirm the anotherwitnessresults message is
     * received and propagated into an ECI_QC_UNASSIGNED_IMAGE_CAPTURED message.
     *
     * @throws BizViolation         don't care
     * @throws InterruptedException don't care
     */
    public void testJmsEndpointForImage() throws BizViolation, InterruptedException {

        // Our testing channel - return a blocking queue that will contain
        // matched bus events.
        final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName(),
                        // this is the expected message we are hoping for
                        BusEventTypeEnum.ECI_QC_UNASSIGNED_IMAGE_CAPTURED.getName()));

        // The side-channel queue is registered before this request is sent, for the same reason as
        // in the identified test.
        final IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker) PortalApplicationContext.getBean("eciServiceInvoker");

        // send a message on the internal JMS queue.  Our side-channel should pick it up.
        eciServiceInvoker.enqueueQcasServiceRequest("ECISERVICE_TYPE_QCAS_CONTAINER_IMAGE_CAPTURED",
                getTestUserContext(),
                TESTDATA_QC_TRANSACTION_ID,
                TESTDATA_QC_CONTAINER_REF,
                TESTDATA_QCID_DEFAULT,
                null, // QC unit id not used for image captured
                20, null);

        // At this point the message has travelled over the JMS bus somewhere, and been picked up and processed.
        // This post is the expected message

        final IBusEvent foundBusEvent = busEventQueue.poll(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
        assertNotNull(foundBusEvent); // make sure we found one.

        assertEquals("wrong message type", BusEventTypeEnum.ECI_QC_UNASSIGNED_IMAGE_CAPTURED.getName(), foundBusEvent.getEventType());
        // No unit id is checked because the request sent a null unit id.
        assertEquals("wrong unit reference", TESTDATA_QC_CONTAINER_REF, foundBusEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE));
        assertEquals("wrong primary entity type", "WorkAssignment", foundBusEvent.getPrimaryEntityName());
        assertEquals("wrong QCID returned", TESTDATA_QCID_DEFAULT, foundBusEvent.getFieldValue(ArgoField.CHE_SHORT_NAME));

        // this bus event was sent before the new work assignment was created
        // therefore the gkey of the primary key should be null
        final MetafieldId primaryKeyField = foundBusEvent.getPrimaryKeyField();
        assertNotNull(primaryKeyField);
        assertNull("primary entity reference not null", foundBusEvent.getFieldValue(primaryKeyField));

    }

    /**
     * Confirm the anotherwitnessunitidentity message (converted to casservicetype id) is
     * received and propagated into an ECI_QC_UNASSIGNED_MISIDENTIFIED message.
     *
     * @throws BizViolation         don't care
     * @throws InterruptedException don't care
     */
    public void testJmsEndpointForMisidentified() throws BizViolation, InterruptedException {

        // Our testing channel - return a blocking queue that will contain
        // matched bus events.
        final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_QC_CONTAINER_MISIDENTIFIED.getName(),
                        // this is the expected message we are hoping for
                        BusEventTypeEnum.ECI_QC_UNASSIGNED_MISIDENTIFIED.getName()));

        // The queue is registered before the request goes out, as in the other tests.
        final IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker) PortalApplicationContext.getBean("eciServiceInvoker");

        // send a message on the internal JMS queue.  Our side-channel should pick it up.
        eciServiceInvoker.enqueueQcasServiceRequest("ECISERVICE_TYPE_QCAS_CONTAINER_MISIDENTIFIED",
                getTestUserContext(),
                TESTDATA_QC_TRANSACTION_ID,
                TESTDATA_QC_CONTAINER_REF,
                TESTDATA_QCID_DEFAULT,
                TESTDATA_QC_CONTAINER_ID,
                20, null);

        // At this point the message has travelled over the JMS bus somewhere, and been picked up and processed.
        // This post is the expected message

        final IBusEvent foundBusEvent = busEventQueue.poll(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
        assertNotNull(foundBusEvent); // make sure we found one.

        // The matcher also accepts the CONTAINER_MISIDENTIFIED name, so this check separates the
        // two.
        assertEquals("wrong message type", BusEventTypeEnum.ECI_QC_UNASSIGNED_MISIDENTIFIED.getName(), foundBusEvent.getEventType());
        assertEquals("wrong unit id", TESTDATA_QC_CONTAINER_ID, foundBusEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID));
        assertEquals("wrong unit reference", TESTDATA_QC_CONTAINER_REF, foundBusEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE));
        assertEquals("wrong primary entity type", "WorkAssignment", foundBusEvent.getPrimaryEntityName());
        assertEquals("wrong QCID returned", TESTDATA_QCID_DEFAULT, foundBusEvent.getFieldValue(ArgoField.CHE_SHORT_NAME));

        // this bus event was sent before the new work assignment was created
        // therefore the gkey of the primary key should be null
        final MetafieldId primaryKeyField = foundBusEvent.getPrimaryKeyField();
        assertNotNull(primaryKeyField);
        assertNull("primary entity reference not null", foundBusEvent.getFieldValue(primaryKeyField));

    }

    /**
     * Confirm the containerupdated message  is
     * received and propagated into an ECI_QC_CONTAINER_UPDATED message.
     * This one requires a pre-existing work assignment.
     *
     * @throws BizViolation         don't care
     * @throws InterruptedException don't care
     */
    public void testJmsEndpointForContainerUpdate() throws BizViolation, InterruptedException {
        // The data is reset in its own session. That session is ended before a fresh one
        // dispatches the work assignment, so the dispatch runs against the reset data.
        startHibernateAtYard1111();
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        testData.reset();
        endHibernate();
        startHibernateAtYard1111();
        WorkAssignment wa = getControlDispatcher().dispatchQcAssignment(testData.getPutChe(), testData.getQcRefId(), String.valueOf(testData.getQcTransId()), testData.getUnitId(), null, null, ArgoUtils.timeNow());
        // The gkey is read while the dispatching session is still open; the final assertion
        // compares the event's primary key value against it.
        final Object waGkey = wa.getWorkassignmentGkey();
        endHibernate();

        // Our testing channel - return a blocking queue that will contain
        // matched bus events.
        final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_QC_CONTAINER_UPDATED.getName()));

        // This matcher names only CONTAINER_UPDATED, so no UNASSIGNED event can satisfy this test.
        final IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker) PortalApplicationContext.getBean("eciServiceInvoker");

        // send a message on the internal JMS queue.  Our side-channel should pick it up.
        eciServiceInvoker.enqueueQcasServiceRequest("ECISERVICE_TYPE_QCAS_CONTAINER_UPDATED",
                getTestUserContext(),
                String.valueOf(testData.getQcTransId()),
                testData.getQcRefId(),
                testData.getPutCheName(),
                testData.getUnitId(),
                20, null);

        // At this point the message has travelled over the JMS bus somewhere, and been picked up and processed.
        // This post is the expected message

        final IBusEvent foundBusEvent = busEventQueue.poll(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
        assertNotNull(foundBusEvent); // make sure we found one.

        assertEquals("wrong message type", BusEventTypeEnum.ECI_QC_CONTAINER_UPDATED.getName(), foundBusEvent.getEventType());
        // The Object casts make the Object-equality overload of assertEquals compare the test data
        // with the event field.
        assertEquals("wrong unit id", (Object) testData.getUnitId(), foundBusEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID));
        assertEquals("wrong unit reference", (Object) testData.getQcRefId(), foundBusEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE));
        assertEquals("wrong primary entity type", "WorkAssignment", foundBusEvent.getPrimaryEntityName());
        assertEquals("wrong QCID returned", (Object) testData.getPutCheName(), foundBusEvent.getFieldValue(ArgoField.CHE_SHORT_NAME));

        // the work assignment already exists, so the primary key should carry its gkey
        final MetafieldId primaryKeyField = foundBusEvent.getPrimaryKeyField();
        assertNotNull(primaryKeyField);  // the field exists
        // Unlike the unassigned cases, the key must carry the gkey of the assignment dispatched
        // above.
        assertEquals("work assignment gkey does not match", waGkey, foundBusEvent.getFieldValue(primaryKeyField));
    }


    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Options must be set before the helper's setUp, which applies them.
        _eciEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
        _eciEmulationTestHelper.setUp(this.getClass(), getName(), "base");
    }

    @Override
    protected void tearDown() throws Exception {
        // Helper teardown runs before the superclass teardown, the reverse of setUp.
        _eciEmulationTestHelper.tearDown();
        super.tearDown();
    }
}
