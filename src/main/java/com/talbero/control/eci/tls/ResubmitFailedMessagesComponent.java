/*
 * Resends messages that an ECI adapter's JMS dead-letter handling recorded as integration errors
 * in ERROR status. The payload's adapter id selects the user context. collectMessagesToResubmit
 * runs findFailedMessagesInIntegrationErrors in a transaction, which parses each error's body and
 * exception log into a property map. It drops records whose unit reference matches a
 * RETRIED_SUCCESS record first recorded over 30 minutes ago, flagging those RETRIED_ERROR. Each
 * remaining map is split into HEADER- headers and message properties and sent synchronously to the
 * JMS destination. The record is then flagged RETRIED_SUCCESS with event id IDENTIFY_ plus unit
 * reference, which is the key later runs match on.
 */
package com.talbero.control.eci.tls;

import com.talbero.argo.ArgoIntegrationField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.IntegrationActionStatusEnum;
import com.talbero.argo.business.atoms.IntegrationTypeEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.integration.IntegrationError;
import com.talbero.argo.portal.IArgoBizFacade;
import com.talbero.control.configuration.EciAdapterHelper;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.annotations.param.Payload;

public class ResubmitFailedMessagesComponent {

    /**
     * Key, parsed from the message body, that identifies the original call and ties retries of the
     * same unit together.
     */
    private static final String UNIT_REF_FIELD = "eciUnitReference";
    private static final String USER_CONTEXT_FIELD = "eciUserContext";
    /**
     * Prefix of the event id written on flagged records; the same prefix builds the candidate
     * keys, so the two must stay equal.
     */
    private static final String ERROR_KEY_PREFIX = "IDENTIFY_";
    /**
     * Keys carrying this prefix are produced by extractRelevantHeaderProperties and are sent as
     * JMS headers with the prefix stripped.
     */
    private static final String HEADER_KEY_PREFIX = "HEADER-";
    private static final String CORRELATION_ID_PROPERTY = "correlationId";
    private static final String COMMA_SEPARATOR = ",";
    private static final String EQUALS_SEPARATOR = "=";
    private static final String NEWLINE_SEPARATOR = "\n";
    private static final String COLON_SEPARATOR = ":";
    /**
     * Converted to 30 * 60 * 1000 = 1,800,000 ms for the age cutoff of the retried-record query.
     */
    private static final int ERROR_CUTOFF_MINUTES = 30;

    private static final String DESTINATION = "jms://a4.dlqretry?connector=jmsActiveCenter";
    private static final String PROCESSING_ENDPOINT = "performQcasEciServiceFlowEndPoint";
    /**
     * LIKE pattern whose % wildcards match any body containing this text.
     */
    private static final String ERROR_MESSAGE_FILTER_STRING = "%ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED%";

    /**
     * Republishes the failed messages recorded as integration errors for the adapter named in the payload.
     *
     * @return an empty list
     */
    @SuppressWarnings("unchecked")

    @Nullable
    public List<Map> resubmitIfFound(@Payload Map inPayload) throws BizViolation {

        // A null payload or missing adapter id returns an empty list without querying.
        if (inPayload == null) {
            LOGGER.debug("Received null as payload");
            return ListUtils.EMPTY_LIST;
        }

        if (inPayload.get("eciAdapterId") == null) {
            LOGGER.debug("Received null for eciAdapterId");
            return ListUtils.EMPTY_LIST;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("start to resubmitIfFound");
        }

        // The value must be a String; any other type throws ClassCastException.
        String adapterId = (String) inPayload.get("eciAdapterId");

        // A BizViolation from the lookup transaction propagates to the caller.
        Map<Long, Map<String, Serializable>> msgs = collectMessagesToResubmit(adapterId);
        if (msgs == null) {
            return ListUtils.EMPTY_LIST;
        }

        // The returned list stays empty whatever is republished; nothing is added to it.
        final List<Map> list = Collections.emptyList();
        Map<String, Serializable> messageProperties;
        Map<String, Object> headerProperties;

        // Each key is an integration error gkey, and each value is the property map parsed from
        // that error.
        for (Map.Entry msg : msgs.entrySet()) {
            if (msg.getValue() instanceof Map) {
                // Without a unit reference the record is later flagged with event id
                // IDENTIFY_UNKNOWN.
                String unitReference = "UNKNOWN";
                if (((Map) msg.getValue()).containsKey(UNIT_REF_FIELD)) {
                    unitReference = String.valueOf(((Map) msg.getValue()).get(UNIT_REF_FIELD));
                }
                messageProperties = new HashMap<>();
                headerProperties = new HashMap<>();
                for (Object key : ((Map) msg.getValue()).keySet()) {
                    String keyString = String.valueOf(key);
                    // For example HEADER-JMSPriority becomes header JMSPriority; every other key,
                    // including eciUnitReference, is sent as a message property.
                    if (keyString.startsWith(HEADER_KEY_PREFIX)) {
                        headerProperties.put(keyString.substring(HEADER_KEY_PREFIX.length()), ((Map) msg.getValue()).get(key));
                    } else {
                        messageProperties.put(keyString, (Serializable) ((Map) msg.getValue()).get(key));
                    }
                }
                // Sending comes before flagging, so if the send throws, the record keeps ERROR
                // status and a later run finds it again.
                publishFailedMessageDirectlyToTargetQueueSynchronously(messageProperties, headerProperties);
                // Each flag runs in its own transaction; a BizViolation here stops the loop,
                // leaving later entries unsent and unflagged.
                flagMessageRecordsAsRepublished(adapterId, (Long) msg.getKey(), unitReference);
            }

        }

        return list;
    }

    /**
     * Publish the message directly to a queue synchronously
     */
    @Nullable
    private static Object publishFailedMessageDirectlyToTargetQueueSynchronously(@NotNull Map<String, Serializable> inMessageProperties,
                                                                                 @NotNull Map<String, Object> inHeaderProperties) {
        final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");

        // This mutates the caller's header map. The correlation id copies JMSMessageID, which is
        // null when the exception log had no such line.
        inHeaderProperties.put("paramDestinationService", PROCESSING_ENDPOINT);
        inHeaderProperties.put(CORRELATION_ID_PROPERTY, inHeaderProperties.get("JMSMessageID"));
        inHeaderProperties.put("txAware", true);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Republishing message from integration error with message " + inMessageProperties + " and header " + inHeaderProperties + " to " + DESTINATION);
        }
        // The caller ignores the returned result.
        return esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, DESTINATION, inMessageProperties, inHeaderProperties);

    }

    /**
     * Runs the search in a transaction under the adapter's user context and turns collected errors
     * into a BizViolation. It may return null, or an empty map, which makes the caller send
     * nothing.
     */
    @Nullable
    public static Map<Long, Map<String, Serializable>> collectMessagesToResubmit(@NotNull final String inAdapterId) throws BizViolation {

        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                setResult(findFailedMessagesInIntegrationErrors(inAdapterId));
            }
        };

        final UserContext userContext = EciAdapterHelper.getUserContext(inAdapterId);
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }

        // The unchecked cast relies on the callback storing the map built by
        // findFailedMessagesInIntegrationErrors.
        Map<Long, Map<String, Serializable>> msgs = (Map<Long, Map<String, Serializable>>) persistenceTemplate.getResult();
        if (msgs == null || msgs.isEmpty()) {
            LOGGER.info("Found no messages to resubmit");
        }
        return msgs;
    }

    /**
     * @param inAdapterId ID for the ECI Adapter needed to get the user context
     */
    private static Map<Long, Map<String, Serializable>> findFailedMessagesInIntegrationErrors(@NotNull final String inAdapterId) {
        // Keyed by integration error gkey; entries are removed later when their unit was already
        // retried.
        Map<Long, Map<String, Serializable>> integrationErrorRecords = new HashMap<>();
        // Selects JMS dead-letter errors still in ERROR status whose non-null body contains the
        // filter text.
        DomainQuery integrationErrorQuery = QueryUtils.createDomainQuery("IntegrationError")
                .addDqPredicate(PredicateFactory.eq(ArgoIntegrationField.IERR_INTEGRATION_TYPE, IntegrationTypeEnum.JMS_DLQ))
                .addDqPredicate(PredicateFactory.eq(ArgoIntegrationField.IERR_INTEGRATION_STATUS, IntegrationActionStatusEnum.ERROR))
                .addDqPredicate(PredicateFactory.isNotNull(ArgoIntegrationField.IERR_MESSAGE_BODY))
                .addDqPredicate(PredicateFactory.like(ArgoIntegrationField.IERR_MESSAGE_BODY, ERROR_MESSAGE_FILTER_STRING));

        List<IntegrationError> errorList = HibernateApi.getInstance().findEntitiesByDomainQuery(integrationErrorQuery);
        // With no errors, an empty map is returned rather than null.
        if (errorList.isEmpty()) {
            return integrationErrorRecords;
        }
        // Key is "IDENTIFY_" plus the unit reference. When two errors share a reference, all their
        // gkeys are kept under that key.
        Map<String, Set<Long>> candidateRecordIdentifiers = new HashMap<String, Set<Long>>();

        for (IntegrationError error : errorList) {

            Long errorKey = error.getIerrGkey();
            error.getIerrEventGkey();
            String errorExceptionLog = error.getIerrExceptionLog();

            Map<String, Serializable> messagePropertyMap = getSerializableValue(error.getIerrMessageBody(), errorExceptionLog, inAdapterId);

            //Identify this message's original method call by its unique unit reference so that we can compare it to messages that were previously retried
            if (messagePropertyMap instanceof Map &&
                    messagePropertyMap.containsKey(UNIT_REF_FIELD)) {

                // For example unit reference U1 gives IDENTIFY_U1, the same form
                // flagMessageRecordsAsRepublished writes as the event id.
                String candidateKey = ERROR_KEY_PREFIX + messagePropertyMap.get(UNIT_REF_FIELD);
                if (!candidateRecordIdentifiers.containsKey(candidateKey)) {
                    candidateRecordIdentifiers.put(candidateKey, new HashSet<Long>());
                }
                candidateRecordIdentifiers.get(candidateKey).add(errorKey);
            }

            // Every error is kept, including those without a unit reference; those are never
            // candidates, so they cannot be filtered out below.
            integrationErrorRecords.put(errorKey, messagePropertyMap);
        }

        // Finds earlier successful retries of the same units whose error was first recorded more
        // than 30 minutes before now.
        DomainQuery oldRetriedMessagesQuery = QueryUtils.createDomainQuery("IntegrationError")
                .addDqPredicate(PredicateFactory.eq(ArgoIntegrationField.IERR_INTEGRATION_TYPE, IntegrationTypeEnum.JMS_DLQ))
                .addDqPredicate(PredicateFactory.eq(ArgoIntegrationField.IERR_INTEGRATION_STATUS, IntegrationActionStatusEnum.RETRIED_SUCCESS))
                .addDqPredicate(PredicateFactory.in(ArgoIntegrationField.IERR_EVENT_ID, candidateRecordIdentifiers.keySet()))
                .addDqPredicate(PredicateFactory.lt(ArgoIntegrationField.IERR_ERROR_FIRST_RECORDED,
                        new Date(ArgoUtils.timeNowMillis() - Long.valueOf(ERROR_CUTOFF_MINUTES * 60 * 1000))));

        List<IntegrationError> retriedErrorList = HibernateApi.getInstance().findEntitiesByDomainQuery(oldRetriedMessagesQuery);
        // The set collapses several retried records with the same event id into one lookup.
        Set<String> errorEventIdSet = new HashSet<String>();
        for (IntegrationError error : retriedErrorList) {
            errorEventIdSet.add(error.getIerrEventId());
        }

        for (String error : errorEventIdSet) {
            if (candidateRecordIdentifiers.keySet().contains(error)) {
                for (Long errGkey : candidateRecordIdentifiers.get(error)) {
                    // Every gkey sharing the matched unit key is removed, so a unit retried long
                    // ago is not sent again.
                    integrationErrorRecords.remove(errGkey);
                    LOGGER.warn("Removing Integration Error record " + errGkey + " from republish list because the original event was " +
                            "published over " + ERROR_CUTOFF_MINUTES + " minutes ago.");
                    // A flagging failure is only logged: the record is left out of this run but
                    // keeps ERROR status, so a later run matches it again.
                    try {
                        flagMessageRecordsAsObsolete(inAdapterId, errGkey, error);
                    }
                    catch (BizViolation inBizViolation) {
                        LOGGER.error("Failed to flag obsolete integration error record: " + errGkey + " for " + error + " due to " + inBizViolation);
                    }
                }
            }
        }

        return integrationErrorRecords;
    }

    /**
     * helper method to flag the record as republished so that it will be ignored in future search
     *
     * @param inIRGkey    The Integration Error GKEY we want to flag
     */
    private static void flagMessageRecordsAsRepublished(@NotNull final String inAdapterId, @NotNull final Long inIRGkey, @NotNull final String inUnitRef) throws BizViolation {

        // Setting RETRIED_SUCCESS keeps the record out of the first query of later runs, and the
        // event id lets later errors for the same unit be matched by the second query.
        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            @SuppressWarnings("unchecked")
            protected void doInTransaction() {
                IntegrationError ir = (IntegrationError) HibernateApi.getInstance().get(IntegrationError.class, inIRGkey);
                ir.setIerrIntegrationStatus(IntegrationActionStatusEnum.RETRIED_SUCCESS);
                ir.setIerrEventId(ERROR_KEY_PREFIX + inUnitRef);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Flagged integration error " + ir.getIerrGkey() + " for " + inUnitRef + " as republished.");
                }
            }
        };

        // Each flag opens its own transaction under the adapter's user context; collected errors
        // become a BizViolation.
        final UserContext userContext = EciAdapterHelper.getUserContext(inAdapterId);
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }
    }

    /**
     * helper method to flag the record so that it will not be considered for republishing
     *
     * @param inIRGkey             The Integration Error GKEY we want to flag
     */
    private static void flagMessageRecordsAsObsolete(@NotNull final String inAdapterId, @NotNull final Long inIRGkey, @NotNull final String inMessageIdentifier) throws BizViolation {

        // RETRIED_ERROR also keeps the record out of the ERROR query; the identifier passed in
        // already carries the IDENTIFY_ prefix.
        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            @SuppressWarnings("unchecked")
            protected void doInTransaction() {

                IntegrationError ir = (IntegrationError) HibernateApi.getInstance().get(IntegrationError.class, inIRGkey);
                ir.setIerrIntegrationStatus(IntegrationActionStatusEnum.RETRIED_ERROR);
                ir.setIerrEventId(inMessageIdentifier);

                LOGGER.debug("Flagged integration error " + ir.getIerrGkey() + " as republished.");
            }
        };

        final UserContext userContext = EciAdapterHelper.getUserContext(inAdapterId);
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }
    }

    /**
     * Header entries go in first, then body entries; an equal key from the body overwrites the
     * header entry.
     */
    private static Map<String, Serializable> getSerializableValue(Object inValue, String inExtraProperties, String inAdapterId) {

        Map<String, Serializable> valueMap = new HashMap<>();
        // An empty exception log adds no header entries.
        if (!inExtraProperties.isEmpty()) {
            Map<String, Serializable> extendedPropertyMap = extractRelevantHeaderProperties(inExtraProperties);
            valueMap.putAll(extendedPropertyMap);
        }

        //extract the values for the method call
        String valueString = "";
        // Only a String body is parsed; for any other value valueString stays empty and the loop
        // adds nothing.
        if (inValue instanceof String) {
            valueString = (String) inValue;
        } else {
            valueString.toString();
        }

        // Only text between the last '{' and the next '}' after it (or the end of the body) is
        // parsed. For example, "call{eciUnitReference=U1, a=2}" yields "eciUnitReference=U1, a=2".
        int beginIndex = valueString.lastIndexOf('{') + 1;
        // With no '{', lastIndexOf gives -1, so beginIndex is 0 and the whole body is parsed.
        int endIndex = valueString.indexOf('}', beginIndex);
        if (endIndex < 0) {
            endIndex = valueString.length();
        }

        valueString = valueString.substring(beginIndex, endIndex);
        // A value containing a comma is cut. In "a=1, b=x,y", the piece "y" has no '=' and is
        // dropped.
        String[] valueStringComponents = valueString.split(COMMA_SEPARATOR);

        if (valueStringComponents.length > 0) {
            for (String valueStringComponent : valueStringComponents) {
                // Only the first two parts are used, so "k=a=b" gives key k with value a.
                String[] entryComponents = valueStringComponent.split(EQUALS_SEPARATOR);
                if (entryComponents.length > 1) {
                    String entryKey = entryComponents[0].trim();
                    String entryValue = entryComponents[1].trim();
                    // The text value is ignored and replaced by a system user context scoped to
                    // the yard. The yard is taken from the thread, or else from the active yard of
                    // the thread's facility.
                    if (entryKey.equalsIgnoreCase(USER_CONTEXT_FIELD)) {
                        Serializable yardGkey = ContextHelper.getThreadYardKey();
                        if (yardGkey == null) {
                            IArgoBizFacade argoBizFacade = (IArgoBizFacade) PortalApplicationContext.getBean("argoBizFacade");
                            UserContext userContext = EciAdapterHelper.getUserContext(inAdapterId);
                            MessageCollector mc = MessageCollectorFactory.createMessageCollector();
                            yardGkey = argoBizFacade.getActiveYardForFacility(userContext, mc, ContextHelper.getThreadFacilityKey());
                        }
                        if (yardGkey == null) {
                            // The BizFailure propagates out of the parse and ends the whole
                            // search.
                            throw BizFailure.create("Could not compute the Yard gkey to resubmit the message ");
                        }
                        valueMap.put(entryKey, ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGkey));
                    } else {
                        // All other values stay trimmed strings, so numbers are not converted.
                        valueMap.put(entryKey, entryValue);
                    }
                }
            }
        }

        return valueMap;
    }

    /**
     * Keeps only the JMS header lines needed for resending, each stored under a HEADER- prefixed
     * key.
     */
    private static Map<String, Serializable> extractRelevantHeaderProperties(String inExtraProperties) {

        //extract only some extra properties
        Map<String, Serializable> extendPropertiesMap = new HashMap<>();

        String[] extraProperties = inExtraProperties.split(NEWLINE_SEPARATOR);
        for (int i = 0; i < extraProperties.length; i++) {
            String propertyEntry = extraProperties[i];
            // Message ids contain colons, so everything after the first colon is kept untrimmed.
            // For example "JMSMessageID:ID:abc:1" gives "ID:abc:1"; a line with no colon keeps the
            // whole line.
            if (propertyEntry.startsWith("JMSMessageID")) {
                extendPropertiesMap.put(HEADER_KEY_PREFIX + "JMSMessageID", propertyEntry.substring(propertyEntry.indexOf(COLON_SEPARATOR) + 1));
            } else {
                String[] extraEntry = propertyEntry.split(COLON_SEPARATOR);
                // Lines with more than one colon are dropped. JMSXGroupID is kept as text;
                // JMSPriority and JMSXGroupSeq are parsed with Integer.valueOf and JMSExpiration
                // with Long.valueOf, which throw NumberFormatException on a non-numeric or
                // out-of-range value.
                if (extraEntry.length == 2) {
                    String extraEntryKey = extraEntry[0].trim();
                    // Keys match case-insensitively but are stored as written in the log, so
                    // "jmspriority" becomes HEADER-jmspriority.
                    if ("JMSXGroupID".equalsIgnoreCase(extraEntryKey)) {
                        extendPropertiesMap.put(HEADER_KEY_PREFIX + extraEntryKey, extraEntry[1].trim());
                    }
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

    private static final Logger LOGGER = Logger.getLogger(ResubmitFailedMessagesComponent.class);

}
