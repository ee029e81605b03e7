/*
 * Tests ResubmitFailedQcasMessageComponent.collectMessagesToResubmit against JMS_DLQ
 * IntegrationError rows inserted by the test itself. setUp empties the integration errors table,
 * and each test saves its rows inside a PersistenceTemplate transaction through
 * createTestIntegrationErrorForRetry. It then calls the component and checks the returned map,
 * which is keyed by error gkey. One case expects its single fresh ERROR row to be collected with a
 * property map holding a crane lift mode. The other also adds a RETRIED_SUCCESS row dated 31
 * minutes back, expects nothing to be collected, and reads the fresh row back to confirm it is now
 * RETRIED_ERROR.
 */
package com.talbero.control.esb;

import com.talbero.argo.ArgoIntegrationField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.IntegrationActionStatusEnum;
import com.talbero.argo.business.atoms.IntegrationTypeEnum;
import com.talbero.argo.business.integration.IntegrationError;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.ResubmitFailedQcasMessageComponent;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.test.TestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ResubmitFailedQcasMessageComponentSaTestSuite extends BaseArgoTestCase {


    @SuppressWarnings({"deprecation"})
    public ResubmitFailedQcasMessageComponentSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Emptying the table first means the expected counts of 1 and 0 depend only on rows the
        // current test inserts.
        ArgoTestUtil.purgeIntegrationErrorsTable();
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Calls the Resubmit Failed Messages Component with a recently failed message.
     * Asserts that its a valid failed message with appropriate scope
     */
    public void testResubmitComponentForFailedCntrId() {
        // The event id is stored both as the row's ierrEventId and as the casServiceType entry
        // inside the saved message body.
        resubmitComponentForFailedMessages("ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED");
    }

    /**
     * Creates a new failed message with given Properties returns the map,
     * Calls the Resubmit Failed Messages Component with the current scope.
     * Asserts that it's a valid failed message with appropriate scope
     *
     * @param inErr the event id of the failed message
     */
    @SuppressWarnings("unchecked")
    public void resubmitComponentForFailedMessages(final String inErr) {
        // A final list carries the gkeys out of the anonymous callback, because an anonymous class
        // can read an outer local but cannot assign to it.
        final List<Serializable> errorGkeys = new ArrayList<Serializable>();
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(getTestUserContextAtYrd1111());
        // invoke runs doInTransaction and returns a MessageCollector, and the assertion below
        // requires it to report success, so a failed save stops the test before the component is
        // queried.
        final MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                errorGkeys.addAll(createTestIntegrationErrorForRetry(inErr, false));
            }
        });
        TestUtils.assertTrueResponseSuccess(messageCollector);
        // With inRetriedSuccess false, exactly one row is saved, so exactly one gkey must come
        // back.
        assertEquals("Number of inserted records is incorrect,", 1, errorGkeys.size());

        try {

            // Called after the insert transaction has returned; the result maps each collected
            // error gkey to that message's property map.
            Map<Long, Map<String, Serializable>> failedMessagesForRetry =
                    ResubmitFailedQcasMessageComponent.collectMessagesToResubmit("tls1");

            assertNotNull("Failed messages list is null", failedMessagesForRetry);
            assertEquals("Failed messages list has unexpected number of entries.", 1, failedMessagesForRetry.size());
            // The saved gkey is typed Serializable, so it is cast to Long to match the map's key
            // type for containsKey.
            assertTrue("Failed messages list gkey does not match expected value.",
                    failedMessagesForRetry.containsKey((Long) errorGkeys.get(0)));


            LOGGER.warn("Found messages to retry: " + failedMessagesForRetry.size());
            checkForCraneLiftMode(failedMessagesForRetry);

        } catch (BizViolation inBizViolation) {
            fail("Exception fetch failed messages to retry: " + inBizViolation);
        }
    }

    /**
     * There should be an instance of EciCraneLiftMode in the properties for at least one failed message in the list.
     * This test verifies the results are sane.
     *
     * @param inFailedMessagesForRetry the list to search.
     */
    private void checkForCraneLiftMode(Map<Long, Map<String, Serializable>> inFailedMessagesForRetry) {
        boolean foundLiftMode = false;
        // The entry is raw, so each value is checked and cast to Map by hand before it is read.
        for (Map.Entry msg : inFailedMessagesForRetry.entrySet()) {
            // The instanceof check skips null values and any value that is not a map.
            if (msg.getValue() instanceof Map
                    && ((Map) msg.getValue()).containsKey(EciBizMetafield.ECI_CONTAINER_LIFT_MODE.getFieldId())) {
                // The inserted body carries eciContainerLiftMode=SINGLE, so this branch runs only
                // if the component exposes that entry under this field id.
                Serializable propertyValue = (Serializable) ((Map) msg.getValue()).get(EciBizMetafield.ECI_CONTAINER_LIFT_MODE.getFieldId());
                try {
                    // The flag is set as soon as the key is present, before conversion; a bad
                    // value is caught by the assertion below, not by this flag.
                    foundLiftMode = true;
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // EciCraneLiftMode constant, which leaves the raw string in place. A value
                    // that is not a String throws ClassCastException, which is not caught here.
                    propertyValue = EciCraneLiftMode.valueOf((String) propertyValue);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Failed to convert " + propertyValue + " to an EciCraneLiftMode:" + e);
                }
                // This passes only when the conversion above replaced the string with an enum
                // constant.
                assertTrue("Failed cast of EciCraneLiftMode property", propertyValue instanceof EciCraneLiftMode);
            }
        }
        // Fails when no entry carries the lift mode key, including when the map is empty.
        assertTrue("No EciCraneLiftMode property found in IntegrationError record", foundLiftMode);
    }

    /**
     * Create two entries: a current failed one and an older one that was already retried successfully.
     * Ensure nothing is collected for resubmission and the first entry ends up marked as RETRIED_ERROR.
     */
    @SuppressWarnings("unchecked")
    public void testResubmitComponentForFailedMessagesPastCutOff() {
        final List<Serializable> errorGkeys = new ArrayList<Serializable>();
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(getTestUserContextAtYrd1111());
        final MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // true makes the helper save two rows: a fresh ERROR row, then an older
                // RETRIED_SUCCESS row.
                errorGkeys.addAll(createTestIntegrationErrorForRetry("ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED", true));
            }
        });
        TestUtils.assertTrueResponseSuccess(messageCollector);
        assertEquals("Number of inserted records is incorrect,", 2, errorGkeys.size());

        try {

            Map<Long, Map<String, Serializable>> failedMessagesForRetry =
                    ResubmitFailedQcasMessageComponent.collectMessagesToResubmit("tls1");

            assertNotNull("Failed messages list is null", failedMessagesForRetry);
            // Neither row may be collected: the test expects the ERROR row to have been marked
            // instead, and the RETRIED_SUCCESS row to stay out.
            assertEquals("Failed messages list has unexpected number of entries.", 0, failedMessagesForRetry.size());

            // A second transaction reads the stored status back after the component has run.
            MessageCollector mc = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {

                    // Matches on type, status and the primary key of errorGkeys.get(0), the fresh
                    // ERROR row, so exactly one hit means that row's status changed from ERROR to
                    // RETRIED_ERROR.
                    DomainQuery retriedErrorMessagesQuery = QueryUtils.createDomainQuery("IntegrationError")
                            .addDqPredicate(PredicateFactory.eq(ArgoIntegrationField.IERR_INTEGRATION_TYPE, IntegrationTypeEnum.JMS_DLQ))
                            .addDqPredicate(PredicateFactory.eq(ArgoIntegrationField.IERR_INTEGRATION_STATUS, IntegrationActionStatusEnum.RETRIED_ERROR))
                            .addDqPredicate(PredicateFactoryBase.pkEq(errorGkeys.get(0)));
                    List<IntegrationError> retriedErrorList = HibernateApi.getInstance().findEntitiesByDomainQuery(retriedErrorMessagesQuery);

                    TestCase.assertTrue("One RETRIED_ERROR record was expected", retriedErrorList.size() == 1);
                }
            });
            // The read-back transaction must also report success.
            TestUtils.assertTrueResponseSuccess(mc);
        } catch (BizViolation inBizViolation) {
            fail("Exception fetch failed messages to retry: " + inBizViolation);
        }
    }


    /**
     * create integration error entries for the retry tests
     *
     * @param inIErrEventId      represents errors received for given IErr Event Id
     * @param inRetriedSuccess   if true, create additional entry marked as successfully updated
     * @return the gkeys of the new records being created
     */
    private static List<Serializable> createTestIntegrationErrorForRetry(String inIErrEventId, boolean inRetriedSuccess) {
        IntegrationError retryError = null;

        // Both rows share this body; its eciContainerLiftMode entry is what checkForCraneLiftMode
        // later looks for.
        String messageBodyString = "{eciContainerLiftMode=SINGLE, eciUnitUpdatedPositionLocation=VICT, cheShortName=QC01, eciUnitUpdatedPositionRow=01, casServiceType=" + inIErrEventId + "}";

        List<Serializable> errorGkeys = new ArrayList<Serializable>();

        ///////////////////////////////////////////////////////////
        // Set failed message within the acceptable timeframe
        ///////////////////////////////////////////////////////////
        Long timeNow = TimeUtils.getCurrentTimeMillis();
        // First row: status ERROR, first recorded at the current time.
        retryError = new IntegrationError();

        retryError.setIerrIntegrationType(IntegrationTypeEnum.JMS_DLQ);
        retryError.setIerrIntegrationStatus(IntegrationActionStatusEnum.ERROR);
        retryError.setIerrErrorFirstRecorded(TimeUtils.getCurrentTime());
        retryError.setException("Exceeded redelivery policy limit");
        // Only the JMSTimestamp part varies, taking timeNow; the rest of the log text is fixed.
        retryError.setIerrExceptionLog("JMSMessageID:  ID:USOAK2-L9616-49256-1497335659979-16:1:3:1:1" + "\n" + "JMSExpiration:  0" + "\n" + "JMSRedelivered:  false" + "\n" + "dlqDeliveryFailureCause:  Exceeded redelivery policy limit" + "\n" + "JMSTimestamp:  " + timeNow + "\n" + "JMSDeliveryMode:  2" + "\n" + "MULE_ENCODING:  UTF-8" + "\n" + "MULE_SESSION:  rO0ABX...");
        retryError.setIerrDescription("The ESB message from " + SCOPE + " has been delivered to the Dead Letter Queue.");
        retryError.setIerrMessageBody(messageBodyString);
        retryError.setIerrEventId(inIErrEventId);
        retryError.setIerrBusinessKey("TVLD1234567");
        // The facility comes from whatever context is on the current thread when the callback
        // runs.
        retryError.setIerrFacility(ContextHelper.getThreadFacility());
        // save returns the generated gkey. Keys are added in insert order, so index 0 is the ERROR
        // row in both tests.
        errorGkeys.add(HibernateApi.getInstance().save(retryError));

        if (inRetriedSuccess) {
            ///////////////////////////////////////////////////////////
            // Set failed message outside the acceptable timeframe
            ///////////////////////////////////////////////////////////
            timeNow = TimeUtils.getCurrentTimeMillis();
            retryError = new IntegrationError();

            retryError.setIerrIntegrationType(IntegrationTypeEnum.JMS_DLQ);
            // Second row: already retried successfully, so the component has no reason to resend
            // it.
            retryError.setIerrIntegrationStatus(IntegrationActionStatusEnum.RETRIED_SUCCESS);
            // 31 * 60 * 1000 = 1,860,000 ms, so this row is recorded 31 minutes before now, while
            // the first row is recorded at the current time.
            retryError.setIerrErrorFirstRecorded(new Date(ArgoUtils.timeNowMillis() - (31L * 60 * 1000)));
            retryError.setException("Exceeded redelivery policy limit");
            retryError.setIerrExceptionLog("JMSMessageID:  ID:USOAK2-L9616-49256-1497335659979-16:1:3:1:1" + "\n" + "JMSExpiration:  0" + "\n" + "JMSRedelivered:  false" + "\n" + "dlqDeliveryFailureCause:  Exceeded redelivery policy limit" + "\n" + "JMSTimestamp:  " + timeNow + "\n" + "JMSDeliveryMode:  2" + "\n" + "MULE_ENCODING:  UTF-8" + "\n" + "MULE_SESSION:  rO0ABX...");
            retryError.setIerrDescription("The ESB message from " + SCOPE + " has been delivered to the Dead Letter Queue.");
            retryError.setIerrMessageBody(messageBodyString);
            retryError.setIerrEventId(inIErrEventId);
            retryError.setIerrBusinessKey("TVLD1234567");
            retryError.setIerrFacility(ContextHelper.getThreadFacility());
            errorGkeys.add(HibernateApi.getInstance().save(retryError));
        }
        // Holds one gkey, or two when inRetriedSuccess is true.
        return errorGkeys;
    }

    private static final Logger LOGGER = LogManager.getLogger(ResubmitFailedQcasMessageComponentSaTestSuite.class);
    /**
     * Used only inside the description text of the saved rows.
     */
    private static final String SCOPE = "OPR1/CPX11/OPR111/FCY1111";
}
