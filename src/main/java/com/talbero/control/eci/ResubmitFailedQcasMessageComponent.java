/*
 * Reads JMS dead-letter integration errors for the QCAS container identified event, rebuilds each
 * stored message body and exception log into message and header maps, and sends each one
 * synchronously to a fixed ESB destination. resubmitIfFound drives the flow:
 * collectMessagesToResubmit runs the query in a persistence transaction under the adapter's user
 * context, and findFailedMessagesInIntegrationErrors parses each record through
 * getSerializableValue and extractRelevantHeaderProperties. Each parsed message is then published
 * and its record set to RETRIED_SUCCESS, one record at a time. Header values travel inside the
 * parsed maps under the HEADER- key prefix, which resubmitIfFound strips again before sending.
 */
package com.talbero.control.eci;

import com.talbero.argo.ArgoIntegrationField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.IntegrationActionStatusEnum;
import com.talbero.argo.business.atoms.IntegrationTypeEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.integration.IntegrationError;
import com.talbero.argo.portal.IArgoBizFacade;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.annotations.param.Payload;

/**
 * Republishes QCAS container identified messages that ended up as JMS DLQ integration errors onto the
 * performQcasEciServiceFlowEndPoint processing chain.
 * Integration error records in status ERROR are republished and then flagged as RETRIED_SUCCESS.
 * If a RETRIED_SUCCESS record for the same business key was first recorded more than ERROR_CUTOFF_MINUTES ago,
 * the ERROR record is not republished but flagged as RETRIED_ERROR instead.
 */
public class ResubmitFailedQcasMessageComponent {
    /**
     * Body key whose value becomes the log-friendly unit reference; resubmitIfFound reads it into
     * a local that no later line uses.
     */
    private static final String UNIT_REF_FIELD = "eciUnitReference";
    /**
     * Body key whose text value is never republished; getSerializableValue swaps it for a freshly
     * built system user context.
     */
    private static final String USER_CONTEXT_FIELD = "eciUserContext";
    private static final String ERROR_KEY_PREFIX = "IDENTIFY_";
    /**
     * Marks parsed entries that must be sent as JMS headers rather than message properties;
     * extractRelevantHeaderProperties adds it and resubmitIfFound strips it, so both sides must
     * keep the same prefix.
     */
    private static final String HEADER_KEY_PREFIX = "HEADER-";
    private static final String CORRELATION_ID_PROPERTY = "correlationId";
    private static final String COMMA_SEPARATOR = ",";
    private static final String EQUALS_SEPARATOR = "=";
    private static final String NEWLINE_SEPARATOR = "\n";
    private static final String COLON_SEPARATOR = ":";
    /**
     * The cutoff is applied to the error-first-recorded time of RETRIED_SUCCESS records, not to
     * the ERROR records being retried.
     */
    public static final int ERROR_CUTOFF_MINUTES = 30;
    /**
     * Endpoint handed to sendSynchronousNotification; the processing chain name below travels
     * separately as the paramDestinationService header.
     */
    private static final String DESTINATION = "jms://a4.dlqretry?connector=jmsActiveCenter";
    private static final String PROCESSING_ENDPOINT = "performQcasEciServiceFlowEndPoint";

    /**
     * If there are integration errors of Unit Identified events, then
     * republish that event again to AMQ. After successful republish,
     * mark the IntegrationError as RETRIED_SUCCESS.
     *
     * @param inPayload Container returned by Adapter query
     * @throws BizViolation
     */
    public void resubmitIfFound(@Payload Map inPayload) throws BizViolation {
        // A null payload or one without an adapter id ends the run quietly, because the adapter id
        // is needed for every user context and transaction below.
        if (inPayload == null) {
            LOGGER.debug("Received null as payload");
            return;
        } else {
            if (inPayload.get("eciAdapterId") == null) {
                LOGGER.debug("Received null for eciAdapterId");
                return;
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("start to resubmitIfFound");
        }
        String adapterId = (String) inPayload.get("eciAdapterId");

        // starts a transaction to build the collection of messages to
        // resubmit
        Map<Long, Map<String, Serializable>> msgs = collectMessagesToResubmit(adapterId);

        // Null arrives when the persistence template produced no result; an empty map simply skips
        // the loop.
        if (msgs == null) {
            // don't retry anything
            return;
        }

        for (Map.Entry<Long, Map<String, Serializable>> msg : msgs.entrySet()) {
            // Each entry value is split in two: HEADER- keys become headers with the prefix
            // removed, so "HEADER-JMSPriority" is sent as "JMSPriority", and every other key
            // becomes a message property.
            if (msg.getValue() instanceof Map<?, ?>) {
                String unitReference = "UNKNOWN";
                if (((Map) msg.getValue()).containsKey(UNIT_REF_FIELD)){
                    unitReference = String.valueOf(((Map) msg.getValue()).get(UNIT_REF_FIELD));
                }

                Map<String, Serializable> messageProperties = new HashMap<>();
                Map<String, Object> headerProperties = new HashMap<>();

                for (Object key: ((Map) msg.getValue()).keySet()) {
                    String keyString = String.valueOf(key);
                    if(keyString.startsWith(HEADER_KEY_PREFIX)) {
                        headerProperties.put(keyString.substring(HEADER_KEY_PREFIX.length()), ((Map) msg.getValue()).get(key));
                    } else {
                        Serializable propertyValue = (Serializable) ((Map) msg.getValue()).get(key);
                        // The crane lift mode was stored as text, so it is turned back into the
                        // enum by constant name; a name with no matching constant falls back to
                        // UNKNOWN instead of stopping the batch.
                        if (EciBizMetafield.ECI_CONTAINER_LIFT_MODE.getFieldId().equals(keyString)) {
                            LOGGER.debug("resubmitIfFound converting CraneLiftMode - " + propertyValue);
                            try {
                                propertyValue = EciCraneLiftMode.valueOf((String) propertyValue);
                            } catch (IllegalArgumentException e) {
                                LOGGER.error("Failed to convert " + propertyValue + " to an EciCraneLiftMode.  Using Unknown.  " + e);
                                propertyValue = EciCraneLiftMode.UNKNOWN;
                            }
                        }
                        messageProperties.put(keyString, propertyValue);
                    }
                }

                // Publishing comes before flagging, so if the send throws, the record stays in
                // ERROR and the next run picks it up again.
                publishFailedMessageDirectlyToTargetQueueSynchronously(messageProperties, headerProperties);
                // Each record is flagged in its own transaction right after its send; a
                // BizViolation here leaves this method, so records later in the map are neither
                // sent nor flagged in this run.
                flagMessageRecordsAsRepublished(adapterId, msg.getKey());
            }
        }
    }

    /**
     * @param inMessageProperties
     * @param inHeaderProperties
     * @return The result of the synchronous notification.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    protected Object publishFailedMessageDirectlyToTargetQueueSynchronously(
        @NotNull final Map<String, Serializable> inMessageProperties, @NotNull final Map<String, Object> inHeaderProperties) {
        // The header map passed in is modified in place with the routing headers added below.
        IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
        inHeaderProperties.put("paramDestinationService", PROCESSING_ENDPOINT);
        // The correlation id reuses the original JMSMessageID header recovered from the exception
        // log; if that header was not found, the put stores null.
        inHeaderProperties.put(CORRELATION_ID_PROPERTY, inHeaderProperties.get("JMSMessageID"));
        inHeaderProperties.put("txAware", true);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Republishing message from integration error with message " + inMessageProperties + " and header " + inHeaderProperties + " to " + DESTINATION);
        }

        // Returns whatever the ESB client answers for the synchronous send; resubmitIfFound
        // ignores this value.
        return esbClient.sendSynchronousNotification(
                EsbConfigurationTypeEnum.CONTROL,
                DESTINATION,
                inMessageProperties,
                inHeaderProperties
        );
    }

    /**
     * Collects the messages for resubmission in a new transaction.
     * @params inAdapterId
     * @return Collection of messages to resubmit, keyed by integration error gkey.
     * @throws BizViolation if the query failed
     */

    @Nullable
    public static Map<Long, Map<String, Serializable>> collectMessagesToResubmit(@NotNull String inAdapterId) throws BizViolation {
        // The query and parsing run inside this callback, so flagging obsolete records inside
        // findFailedMessagesInIntegrationErrors also happens while this callback is running.
        CarinaPersistenceCallback persistenceCallback  = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                setResult(findFailedMessagesInIntegrationErrors(inAdapterId));
            }
        };

        UserContext userContext = EciAdapterHelper.getUserContext(inAdapterId);
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
        // Failures inside the callback come back through the message collector rather than as
        // thrown exceptions, and are rethrown here as one BizViolation.
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }

        Map<Long, Map<String, Serializable>> msgs = (Map<Long, Map<String, Serializable>>)persistenceTemplate.getResult();
        // An empty result is only logged; the empty or null map is still returned, and
        // resubmitIfFound treats both as nothing to do.
        if (msgs == null || msgs.isEmpty()) {
            LOGGER.info("Found no messages to resubmit");
        }
        return msgs;
    }

    private static Map<Long, Map<String, Serializable>> findFailedMessagesInIntegrationErrors(@NotNull String inAdapterId) {

        // Query for failed QCAS container identified messages
        Map<Long, Map<String, Serializable>> integrationErrorRecords = new HashMap<>();

        // Only records with a message body are selected, so every record reaching
        // getSerializableValue has a body to parse.
        DomainQuery integrationErrorQuery = QueryUtils.createDomainQuery("IntegrationError")
            .addDqPredicate(PredicateFactory.eq(ArgoIntegrationField.IERR_INTEGRATION_TYPE, IntegrationTypeEnum.JMS_DLQ))
            .addDqPredicate(PredicateFactory.eq(ArgoIntegrationField.IERR_INTEGRATION_STATUS, IntegrationActionStatusEnum.ERROR))
            .addDqPredicate(PredicateFactory.isNotNull(ArgoIntegrationField.IERR_MESSAGE_BODY))
            .addDqPredicate(PredicateFactory.eq(ArgoIntegrationField.IERR_EVENT_ID, "ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED"));

        List<IntegrationError> errorList = HibernateApi.getInstance().findEntitiesByDomainQuery(integrationErrorQuery);
        if (errorList.isEmpty()) {
            return integrationErrorRecords;
        }
        // Integration errors were found, so we get them
        Map<String, List<Long>> candidateRecordUnitRefGkeyMap = new HashMap<>();

        // Every ERROR record is parsed and queued first, grouped by business key, so that all
        // records sharing a key can be dropped together if that key turns out to be past the
        // cutoff.
        for (IntegrationError error:errorList) {
            Long errorGkey = error.getIerrGkey();
            String errorExceptionLog = error.getIerrExceptionLog();

            // put all records in a map for further processing later
            candidateRecordUnitRefGkeyMap.computeIfAbsent(error.getIerrBusinessKey(), k -> new ArrayList<>()).add(errorGkey);
            Map<String, Serializable> messagePropertyMap = getSerializableValue(error.getIerrMessageBody(),
                    errorExceptionLog, inAdapterId);
            integrationErrorRecords.put(errorGkey, messagePropertyMap);
        }

        // evict the candidates whose business key was already republished successfully more than ERROR_CUTOFF_MINUTES ago
        if (!candidateRecordUnitRefGkeyMap.keySet().isEmpty()) {

            // records in RETRIED_SUCCESS and older than ERROR_CUTOFF_MINUTES minutes
            DomainQuery retriedSuccessMessagesQuery = QueryUtils.createDomainQuery("IntegrationError")
                    .addDqPredicate(PredicateFactory.eq(ArgoIntegrationField.IERR_INTEGRATION_TYPE, IntegrationTypeEnum.JMS_DLQ))
                    .addDqPredicate(PredicateFactory.eq(ArgoIntegrationField.IERR_INTEGRATION_STATUS, IntegrationActionStatusEnum.RETRIED_SUCCESS))
                    .addDqPredicate(PredicateFactory.lt(ArgoIntegrationField.IERR_ERROR_FIRST_RECORDED, new Date(ArgoUtils.timeNowMillis() - 1000l * 60l * ERROR_CUTOFF_MINUTES)))
                    .addDqPredicate(PredicateFactory.in(ArgoIntegrationField.IERR_BUSINESS_KEY, candidateRecordUnitRefGkeyMap.keySet()));
            List<IntegrationError> retriedListPastCutOff = HibernateApi.getInstance().findEntitiesByDomainQuery(retriedSuccessMessagesQuery);

            // the unique IDs/GKEYs are carried by unitRefIerrPastCutOff object
            Map<String, Long> unitRefIerrPastCutOff = new HashMap<>();
            // When several past-cutoff records share a business key, only the gkey of the last one
            // listed is kept; it is used only in the warning text.
            for (IntegrationError error: retriedListPastCutOff) {
                unitRefIerrPastCutOff.put(error.getIerrBusinessKey(), error.getIerrGkey());
            }

            // check which units are present in both lists and remove those
            for (String unitRef: unitRefIerrPastCutOff.keySet()) {
                if (candidateRecordUnitRefGkeyMap.keySet().contains(unitRef)) {
                    // All ERROR records under that business key are removed, not just one; for
                    // example keys with gkeys 11 and 12 both leave the batch and both become
                    // RETRIED_ERROR.
                    for (Long errGkey : candidateRecordUnitRefGkeyMap.get(unitRef)) {
                        integrationErrorRecords.remove(errGkey);
                        // print a warning on why the IE was removed
                        LOGGER.warn("Removing Integration Error record " + errGkey + " from republish list because " +
                                "the original record " + unitRefIerrPastCutOff.get(unitRef) + " for the same business key " + unitRef +
                                " was published over " + ERROR_CUTOFF_MINUTES + " minutes ago.");

                        // A failure to mark one record obsolete is logged and the loop moves on;
                        // that record is still left out of the republish batch, so it stays in
                        // ERROR for the next run.
                        try {
                            // try to flag the IE as obsolete
                            flagMessageRecordsAsObsolete(inAdapterId, errGkey);
                        } catch (BizViolation inBizViolation) {
                            LOGGER.error("Failed to flag obsolete integration error record:[gkey= " + errGkey
                                    + "] " + inBizViolation);
                        }
                    }
                }
            }
        }

        // At this point, any messages that arrived to this line is to be reprocessed
        return integrationErrorRecords;
    }

    /**
     * Loads the record by gkey in a fresh persistence invocation under the adapter's user context
     * and sets RETRIED_SUCCESS; errors from the collector are rethrown as a BizViolation to
     * resubmitIfFound.
     */
    private static void flagMessageRecordsAsRepublished(@NotNull String inAdapterId, @NotNull final Long inIRGkey) throws BizViolation {
        CarinaPersistenceCallback persistenceCallback  = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                IntegrationError ir = (IntegrationError)HibernateApi.getInstance().get(IntegrationError.class, inIRGkey);
                ir.setIerrIntegrationStatus(IntegrationActionStatusEnum.RETRIED_SUCCESS);

                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Flagged integration error " + ir.getIerrGkey() + " as republished.");
            }
        };

        UserContext userContext = EciAdapterHelper.getUserContext(inAdapterId);
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }
    }

    /**
     * Same loading and error handling as the republished flag, but sets RETRIED_ERROR so the
     * record drops out of later ERROR queries.
     */
    private static void flagMessageRecordsAsObsolete(@NotNull String inAdapterId, @NotNull final Long inIRGkey) throws BizViolation {
        CarinaPersistenceCallback persistenceCallback  = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                IntegrationError ir = (IntegrationError)HibernateApi.getInstance().get(IntegrationError.class, inIRGkey);
                ir.setIerrIntegrationStatus(IntegrationActionStatusEnum.RETRIED_ERROR);
                LOGGER.debug("Flagged integration error " + ir.getIerrGkey() + " as republished.");
            }
        };

        UserContext userContext = EciAdapterHelper.getUserContext(inAdapterId);
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }
    }

    // convert the content of the message into a serializable map to re-publish it
    private static Map<String, Serializable> getSerializableValue(Object inValue, String inExtraProperties, String inAdapterId) {
        // Header entries from the exception log go in first, so a body entry with the same key
        // replaces them.
        Map<String, Serializable> valueMap = new HashMap<>();

        // check if there are any relevant header properties that are not avaiable as ESB params
        if (!inExtraProperties.isEmpty()) {
            Map<String, Serializable> extendedPropertyMap = extractRelevantHeaderProperties(inExtraProperties);
            valueMap.putAll(extendedPropertyMap);
        }

        String valueString = "";
        // A body that is not a String is parsed as empty text, giving a map with only the header
        // entries.
        if (inValue instanceof String) {
            valueString = (String) inValue;
        }

        // Only the text between the last '{' and the next '}' after it (or the end of the body)
        // is parsed. For example,
        // "Event{eciUnitReference=ABC1, eciAdapterId=7}" becomes "eciUnitReference=ABC1,
        // eciAdapterId=7", which is then split on commas into key=value entries.
        int beginIndex = valueString.lastIndexOf('{') + 1;
        // With no closing brace the text runs to the end; with an empty body both indexes are 0,
        // the split yields one empty entry, and that entry is skipped because it has no '='.
        int endIndex = valueString.indexOf('}', beginIndex);
        if (endIndex < 0) {
            endIndex = valueString.length();
        }
        valueString = valueString.substring(beginIndex, endIndex);
        String[] valueStringComponents = valueString.split(COMMA_SEPARATOR);

        if (valueStringComponents.length > 0) {
            for (String valueStringComponent : valueStringComponents) {
                String[] entryComponents = valueStringComponent.split(EQUALS_SEPARATOR);

                // Entries without '=' are skipped; split drops text after a second '=', so "a=b=c"
                // is stored as key a with value b.
                if (entryComponents.length > 1) {
                    String entryKey = entryComponents[0].trim();
                    String entryValue = entryComponents[1].trim();

                    if (entryKey.equalsIgnoreCase(USER_CONTEXT_FIELD)) {
                        // the user context is rebuilt as a system user context for the yard scope,
                        // taking the active yard of the thread facility if no yard is set on the thread
                        Serializable yardGkey = ContextHelper.getThreadYardKey();

                        // The thread yard key is preferred; only when it is missing is the
                        // facility's active yard looked up through the business facade.
                        if (yardGkey == null) {
                            IArgoBizFacade argoBizFacade = (IArgoBizFacade)PortalApplicationContext.getBean("argoBizFacade");
                            UserContext userContext = EciAdapterHelper.getUserContext(inAdapterId);
                            MessageCollector mc = MessageCollectorFactory.createMessageCollector();
                            yardGkey = argoBizFacade.getActiveYardForFacility(userContext, mc, ContextHelper.getThreadFacilityKey());
                        }

                        // Reaching here without a yard aborts the whole parse with a BizFailure,
                        // because the replacement user context needs a yard scope.
                        if (yardGkey == null) {
                            throw BizFailure.create("Could not compute the Yard gkey to resubmit the message ");
                        }

                        valueMap.put(entryKey, ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGkey));
                    } else {
                        valueMap.put(entryKey, entryValue);
                    }
                }
            }
        }

        return valueMap;
    }

    private static Map<String, Serializable> extractRelevantHeaderProperties(String inExtraProperties) {
        Map<String, Serializable> extendPropertiesMap = new HashMap<>();
        // The exception log is read one line per header, in "name:value" form; only four named
        // headers and JMSMessageID are kept, all under the HEADER- prefix.
        String[] extraProperties = inExtraProperties.split(NEWLINE_SEPARATOR);
        for (int i = 0; i < extraProperties.length; i++) {
            String propertyEntry = extraProperties[i];
            // JMS message ids start with "ID:", so splitting on ':' would give more than two
            // parts; everything after the first colon is kept untrimmed, for example
            // "JMSMessageID:ID:q-1:5" gives "ID:q-1:5".
            if (propertyEntry.startsWith("JMSMessageID")) {
                extendPropertiesMap.put(HEADER_KEY_PREFIX + "JMSMessageID", propertyEntry.substring(propertyEntry.indexOf(COLON_SEPARATOR) + 1));
            } else {
                String[] extraEntry = propertyEntry.split(COLON_SEPARATOR);
                // Lines with more than one colon, apart from JMSMessageID, are dropped because
                // they give more than two parts.
                if ( extraEntry.length == 2 ) {
                    String extraEntryKey = extraEntry[0].trim();

                    if ("JMSXGroupID".equalsIgnoreCase(extraEntryKey)) {
                        // The group id is a string header and is kept as text.
                        extendPropertiesMap.put(HEADER_KEY_PREFIX + extraEntryKey, extraEntry[1].trim());
                    }
                    // Priority, group sequence and expiration are typed as numbers; a non-numeric
                    // value makes valueOf throw NumberFormatException, which leaves this method.
                    if ("JMSPriority".equalsIgnoreCase(extraEntryKey)) {
                        extendPropertiesMap.put(HEADER_KEY_PREFIX + extraEntryKey, Integer.valueOf(extraEntry[1].trim()));
                    }
                    if ("JMSXGroupSeq".equalsIgnoreCase(extraEntryKey)) {
                        extendPropertiesMap.put(HEADER_KEY_PREFIX + extraEntryKey, Integer.valueOf(extraEntry[1].trim()));
                    }
                    if ("JMSExpiration".equalsIgnoreCase(extraEntryKey)) {
                        extendPropertiesMap.put(HEADER_KEY_PREFIX + extraEntryKey, Long.valueOf(extraEntry[1].trim()));
                    }
                }
            }
        }

        LOGGER.debug("Extended properties map has " + extendPropertiesMap);
        return extendPropertiesMap;
    }

    /**
     * Declared after the methods but initialised when the class loads, before any of them can run.
     */
    private static final Logger LOGGER = Logger.getLogger(ResubmitFailedQcasMessageComponent.class);

}
