/*
 * Checks that the timed drive-time matrix flow, once its filter is active, puts a
 * DriveTimeMatrixRequest with a current timestamp on the TLS outbound queue. setUp purges moves,
 * CHEs, work queues, shifts, dispatched POWs and QC moves for yard 1111, and turns obsoletable
 * delete off after saving its old value. It also activates the timed filter and marks the
 * waterside drive time cache invalid. The test listens on the outbound queue, triggers the timed
 * endpoint with only the adapter id and unmarshals the first reply. tearDown restores the flag,
 * deactivates the filter and releases the listener.
 */
package com.talbero.control.integration.tls.worker;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.beans.tls.DriveTimeMatrixRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.esb.tls.util.TlsQueues;
import com.talbero.control.integration.JmsConsumer;
import com.talbero.control.integration.basetls.BaseTlsAssertRequests;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;

import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.commons.lang.time.DateUtils;

/**
 * Timed (Static) Worker Flow Tests on TLS DriveTimeMatrixRequest
 */
public class TimedDriveTimeMatrixWorkerFlowSaTestSuite extends BaseTlsWorkerFlowTestCase {
    /**
     * Holds the obsoletable-delete setting read in setUp so that tearDown can write it back.
     */
    boolean _isObsoleteDeleteEnabled;
    /**
     * Stays null unless the test ran, and tearDown deregisters it only when it is set.
     */
    JmsConsumer _jmsConsumer;
    
    public TimedDriveTimeMatrixWorkerFlowSaTestSuite(final String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        sessionForYard1111().invokeRunnable(() -> {
            ControlTestUtils.purgeMovesAndHistory();
            // The setting is read before it is set to false, so that tearDown restores the yard's
            // own value rather than false.
            _isObsoleteDeleteEnabled = _hibernateApi.getObsoletableDeleteEnabled();
            _hibernateApi.setObsoletableDeleteEnabled(false);
            ArgoTestUtil.purgeAllChes();
            ControlTestUtils.purgeAllWorkQueues();
            ControlTestUtils.purgeAllA4WorkShifts();
            ControlTestUtils.purgeAllA4DispatchedPows();
            ControlTestUtils.purgeAllQcMoves();
        });

        //make the active flag to true
        BaseTlsAssertRequests.activateTimedRequest(true, "processTimedDriveTimeMatrixRequestFlowFilter");
        //invalidate the waterside drive time cache status so the tests start from a clean cache
        new PersistenceTemplate(EciAdapterHelper.getUserContext(getEciAdapterId())).invokeRunnable(() -> {
            Yard yard = ContextHelper.getThreadYard();
            assert yard != null;
            // The cache key is the fixed prefix followed by the yard gkey, so gkey 5 gives
            // CONTROL:DRIVE_TIMES_WATERSIDE5.
            DriveTimeCacheAccessor.updateCacheStatus(DriveTimeCacheAccessor.getDriveTimeCacheStatusCacheForYard(yard.getYrdGkey()),
                    "CONTROL:DRIVE_TIMES_WATERSIDE" + yard.getYrdGkey(), DriveTimeCacheAccessor.CacheStatus.INVALID);
        });
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();

        // Restores the saved setting inside the same yard 1111 session in which it was read.
        sessionForYard1111().invokeRunnable(() -> _hibernateApi.setObsoletableDeleteEnabled(_isObsoleteDeleteEnabled));

        //reset the active flag to false
        BaseTlsAssertRequests.activateTimedRequest(false, "processTimedDriveTimeMatrixRequestFlowFilter");

        if (_jmsConsumer != null) {
            _jmsConsumer.deregisterQueue();
        }
    }

    @Override
    protected String getQueueName() {
        return EciQueues.TLS_TIMED_QUEUE.getValue();
    }

    @Override
    protected Map<Object, Object> createJmsMessage(Serializable inObject) {
        // Returns null because the test builds its own payload map and hands it straight to
        // createAndSendMessage.
        return null;
    }

    public void testTimedDriveTimeRequest() throws Exception {
        Map<Object, Object> callbackPayloadMsg = new HashMap<>();
        callbackPayloadMsg.put("eciAdapterId", getEciAdapterId());

        _jmsConsumer = new JmsConsumer();
        // The listener is registered before the message is sent, so a reply that comes back at
        // once is still collected; it waits for one message.
        final Future<List<Message>> future = _jmsConsumer.registerQueueListener(TlsQueues.TLS_OUTBOUND_QUEUE.getValue(), 1);
        createAndSendMessage(callbackPayloadMsg);
        // Waits at most 100 seconds; if no reply arrives, get throws TimeoutException and the test
        // fails.
        final List<Message> messages = future.get(100, TimeUnit.SECONDS);
        assertNotNull(messages);
        // Only the first message is read, and it is cast to an ActiveMQ text message to get its
        // XML body.
        String messagePayload = ((ActiveMQTextMessage)messages.get(0)).getText();

        final JAXBContext jaxbContext = JAXBContext.newInstance(DriveTimeMatrixRequest.class);
        final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        DriveTimeMatrixRequest driveTimeMatrixRequest = (DriveTimeMatrixRequest) unmarshaller.unmarshal(new StringReader(messagePayload));
        assertNotNull(driveTimeMatrixRequest);
        // The request timestamp must be within the last minute, so a request built before this run
        // does not satisfy the check.
        assertTrue(driveTimeMatrixRequest.getTimestamp().toGregorianCalendar().getTime().after(DateUtils.addMinutes(ArgoUtils.timeNow(), -1)));
    }

    @Override
    protected void createAndSendMessage(Map<Object, Object> inObject) throws Exception {
        // Sends the map to the timed-drive-time-matrix-request-endpoint destination service
        // through the test producer.
        getJmsProducer().createAndSendJmsMessageWithParamDestinationService(inObject, "timed-drive-time-matrix-request-endpoint");
    }

}
