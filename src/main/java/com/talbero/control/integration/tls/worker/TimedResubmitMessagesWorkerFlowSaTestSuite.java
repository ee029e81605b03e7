/*
 * Checks that ECI messages published to the TLS dead-letter retry queue with the QCAS
 * container-identified service type raise ECI_QC_CONTAINER_IDENTIFIED bus events. setUp purges
 * moves and history in yard 1111 and finds or creates the QC01 CHE in the AGV pool, with a POW at
 * its location. It keeps a WorkAssignment for that CHE in _qcWa. For each unit id the helper first
 * creates an EC event tied to that assignment and then publishes the ids, and createJmsMessage
 * maps each id with the adapter, user context, service type and shared reference. Every returned
 * event must point at _qcWa and carry one of the ids.
 */
package com.talbero.control.integration.tls.worker;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.framework.events.eventbus.AbstractBusEvent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Worker Flow Tests on Timed ECI TimedResubmitMessages
 */
public class TimedResubmitMessagesWorkerFlowSaTestSuite extends BaseTlsWorkerFlowTestCase {
    private static final String UNIT_C = "UNIT_C";
    /**
     * One reference is shared by every unit: the EC events and the messages both use it, and each
     * bus event must carry it back.
     */
    private static final String UNIT_REF = "32345678";
    private static final String UNIT_D = "UNIT_D";
    private static final String QC_PORTAL_HIGH_POS_ID = "QCSPREADER.QC01.P.C.H";
    private static final String QCNAME = "QC01";

    /**
     * Created in setUp for the QC01 CHE; the EC events are tied to it, and every bus event must
     * carry its gkey.
     */
    private WorkAssignment _qcWa;
    public TimedResubmitMessagesWorkerFlowSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        // Moves and history are purged in their own session before the CHE and its assignment are
        // set up in the next one.
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.purgeMovesAndHistory());
        sessionForYard1111().invokeRunnable(() -> {
            String cheLocation = ControlTestUtils.generateCheTZLocation(QCNAME);
            ChePool chePool = AgvTestUtils.getAgvChePool();
            // The POW is found or created at the CHE's location in the AGV pool before the CHE is
            // found or created in the same pool.
            ControlTestUtils.findOrCreatePow(cheLocation, chePool);
            Che che = ControlTestUtils.findOrCreateChe(QCNAME, CheKindEnum.QC, chePool, null);
            _qcWa = WorkAssignment.create(che);
        });

        Set<String> event = Collections.singleton("ECI_QC_CONTAINER_IDENTIFIED");
        createEvents(event);
    }

    public void testEmptyResubmissionOfMessages() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        // The test asks for one event while publishing nothing, so only a BizFailure from
        // getBusEvents lets it pass.
        getEventBusTestReceiver().setCount(1);
        try {
            //expected to fail with BizFailure when no event was published
            getEventBusTestReceiver().getBusEvents();
            fail("Exception was not caught, so event bus contained ECI_QC_CONTAINER_IDENTIFIED event");
        } catch(BizFailure ex) {
            LOGGER.info("Exception caught, so event bus did not contain ECI_QC_CONTAINER_IDENTIFIED event");
        }
    }

    public void testResubmissionOfMessages() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        List<Serializable> unitIdList = Arrays.asList(UNIT_C);
        createJmsMessagesAndAssertBusEvents(unitIdList);
    }

    public void testMultipleResubmissionOfMessages() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        // Both units share UNIT_REF, so only the unit id tells their events apart.
        List<Serializable> unitIdList = Arrays.asList(UNIT_C, UNIT_D);
        createJmsMessagesAndAssertBusEvents(unitIdList);
    }

    private void createJmsMessagesAndAssertBusEvents(List<Serializable> inUnitIdList) throws Exception {
        for(Serializable unitId : inUnitIdList) {
            // Each unit gets an EC event at the high portal position with the QCFL value, tied to
            // _qcWa, before any message is published.
            sessionForYard1111().invokeRunnable(() -> ControlTestUtils.createEcEvent(unitId.toString(), UNIT_REF, QC_PORTAL_HIGH_POS_ID,
                    "QCFL", _qcWa));
        }
        // Publishes the whole id list in one call, and the count argument stays 1 whether one or
        // two units were given.
        List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(inUnitIdList, 1);
        assertNotNull(payload);
        for(AbstractBusEvent byValue :payload) {
            assert byValue instanceof BaseBusEvent;
            BaseBusEvent baseBusEvent = (BaseBusEvent) byValue;
            assertEquals("WorkAssignment", baseBusEvent.getPrimaryEntityName());
            assertEquals(ArgoField.WORKASSIGNMENT_GKEY, baseBusEvent.getPrimaryKeyField());
            assertEquals(_qcWa.getWorkassignmentGkey(), (Long) baseBusEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY));
            // The unit id is checked for membership, so the test does not depend on the order of
            // the returned events.
            assertTrue(inUnitIdList.contains((Serializable) baseBusEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID)));
            assertEquals(UNIT_REF, baseBusEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE));
            // The message sets no transaction id, and each event must carry none either.
            assertEquals(null, baseBusEvent.getFieldValue(EciBizMetafield.ECI_TRANSACTION_ID));
        }
    }

    @Override
    protected void createAndSendMessage(Map<Object, Object> inObject) throws Exception {
        // Sends the map to the performQcasEciServiceFlowEndPoint destination service through the
        // test producer.
        getJmsProducer().createAndSendJmsMessageWithParamDestinationService(inObject, "performQcasEciServiceFlowEndPoint");
    }

    @Override
    protected String getQueueName() {
        return EciQueues.TLS_DLQRETRY_QUEUE.getValue();
    }

    @Override
    protected LinkedHashMap<Object, Object> createJmsMessage(Serializable inObject) {
        // Keys are ECI metafields kept in insertion order, and the unit id is the only value that
        // changes from one message to the next.
        LinkedHashMap<Object, Object> object = new LinkedHashMap<>();
        object.put("eciAdapterId", getEciAdapterId());
        object.put(EciBizMetafield.ECI_USER_CONTEXT, getTestUserContextAtYrd1111());
        object.put(EciBizMetafield.CAS_SERVICE_TYPE,"ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED");
        object.put(EciBizMetafield.ECI_UNIT_REFERENCE, UNIT_REF);
        object.put(EciBizMetafield.ECI_UNIT_ID, inObject);
        return object;
    }
    public static final Logger LOGGER = Logger.getLogger(TimedResubmitMessagesWorkerFlowSaTestSuite.class);

}
