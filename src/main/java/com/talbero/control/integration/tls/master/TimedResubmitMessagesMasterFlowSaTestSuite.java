/*
 * Checks that an error record saved in the integration errors table is resubmitted to the TLS DLQ
 * retry queue. The table is purged before and after the test so that only this test's record can
 * be picked up. The test registers a one-message listener, saves the record in a transaction for
 * yard 1111, and waits up to 100 seconds. It then checks the destination service, the txAware flag
 * and the correlation id of the resubmitted message.
 */
package com.talbero.control.integration.tls.master;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.IntegrationActionStatusEnum;
import com.talbero.argo.business.atoms.IntegrationTypeEnum;
import com.talbero.argo.business.integration.IntegrationError;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.test.TestUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.TimeUtils;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

public class TimedResubmitMessagesMasterFlowSaTestSuite extends BaseTlsMasterFlowTestCase {

    public TimedResubmitMessagesMasterFlowSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        ArgoTestUtil.purgeIntegrationErrorsTable();
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        ArgoTestUtil.purgeIntegrationErrorsTable();
    }

    public void testResubmitMessages() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        // The listener is registered before the record is saved so that a resubmission happening
        // right after the commit is still captured.
        Future<List<Message>> future = getJmsConsumer().registerQueueListener(EciQueues.TLS_DLQRETRY_QUEUE.getValue(), 1);

        MessageCollector messageCollector = sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                IntegrationError retryError = new IntegrationError();
                retryError.setIerrIntegrationType(IntegrationTypeEnum.JMS_DLQ);
                retryError.setIerrIntegrationStatus(IntegrationActionStatusEnum.ERROR);
                retryError.setIerrErrorFirstRecorded(TimeUtils.getCurrentTime());
                // The expected correlation id, MessageId, is the text that follows the
                // JMSMessageID: prefix in this log.
                retryError.setIerrExceptionLog("JMSMessageID:MessageId\n");
                retryError.setIerrMessageBody("{dummyMessage_for_retry}");
                retryError.setIerrEventId("ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED");
                retryError.setIerrBusinessKey("TVLD1234567");
                retryError.setIerrFacility(ContextHelper.getThreadFacility());
                HibernateApi.getInstance().save(retryError);
            }
        });
        // Confirms that the transaction succeeded before waiting, so that a failed save is
        // reported as itself rather than as a 100-second timeout.
        TestUtils.assertTrueResponseSuccess(messageCollector);
        List<Message> messages = future.get(100, TimeUnit.SECONDS);
        assertNotNull(messages);
        assertEquals("performQcasEciServiceFlowEndPoint", messages.get(0).getStringProperty("paramDestinationService"));
        assertTrue(messages.get(0).getBooleanProperty("txAware"));
        assertEquals("MessageId", messages.get(0).getStringProperty("correlationId"));
    }
}
