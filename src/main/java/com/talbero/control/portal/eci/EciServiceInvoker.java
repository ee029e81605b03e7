/*
 * Builds parameter maps for ECI service requests (CHE work-assignment cancel or reset, AGV arrival
 * at destination, QCAS unit captured and unit position updated) and sends each one to a named
 * queue and service flow. Each public entry point fills a Map with metafield keys and chooses a
 * queue name, a flow reference and a group id, then passes them to one of two inner senders. The
 * senders attach message properties, and the property reader's isEciServiceEnabled flag decides
 * the route: enqueue through an IJmsMessageEnqueuer, or send a synchronous notification through
 * the ESB client. Collaborators come from the constructors or setter, and the enqueuer and ESB
 * client are looked up by bean name at call time when left null.
 */
package com.talbero.control.portal.eci;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.IEciServiceInvoker;
import com.talbero.control.eci.api.IQcasServiceParms;
import com.talbero.control.eci.api.IUnitCapturedParms;
import com.talbero.control.eci.api.IUnitPositionUpdatedParms;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.esb.api.IJmsMessageEnqueuer;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.transformers.IGroupIdValueTransformer;
import com.talbero.framework.esb.transformers.IdentityGroupIdValueTransformer;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.inventory.MovesField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class for posting service request to ECI services for execution.
 */
public class EciServiceInvoker implements IEciServiceInvoker {

    @SuppressWarnings("UnusedDeclaration")
    public EciServiceInvoker() {
        // Delegates with an IdentityGroupIdValueTransformer, so group ids go through that
        // transformer before being set as JMSXGroupID.
        this(new IdentityGroupIdValueTransformer());
    }

    /**
     * Leaves _jmsMessageEnqueuer null, so every send looks up an enqueuer bean by name. The
     * property reader is fetched from the portal context here, so that context must already be
     * available when the object is built.
     */
    public EciServiceInvoker(@NotNull IGroupIdValueTransformer inGroupIdValueTransformer) {
        _groupIdValueTransformer = inGroupIdValueTransformer;
        _propertyReader = (IEciClientPropertyReader) PortalApplicationContext.getBean("eciClientPropertyReader");
    }

    /**
     * An enqueuer supplied here is used by both the transaction-aware path and the cancel path, so
     * neither bean lookup happens.
     */
    public EciServiceInvoker(@NotNull IGroupIdValueTransformer inGroupIdValueTransformer,
                             @NotNull IJmsMessageEnqueuer inJmsMessageEnqueuer,
                             @NotNull IEciClientPropertyReader inPropertyReader) {
        _groupIdValueTransformer = inGroupIdValueTransformer;
        _jmsMessageEnqueuer = inJmsMessageEnqueuer;
        _propertyReader = inPropertyReader;
    }

    /**
     * Injects the ESB client.
     *
     * @param inEsbClient the injectable ESB client.
     */
    public void setEsbClient(@NotNull IESBClient inEsbClient) {
        // If this is never called, getEsbClient falls back to a bean lookup on every ESB send.
        _esbClient = inEsbClient;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void enqueueWaCancelRequest(@NotNull UserContext inUserContext,
                                       @NotNull Long inWaGkey,
                                       @NotNull CheKindEnum inCheKindEnum,
                                       @NotNull String inReason,
                                       boolean inHardReset) {
        // A hard reset and a normal reset share the same queue, flow and group id and differ only
        // in this event type key.
        BusEventTypeEnum busEventTypeEnum = inHardReset ? BusEventTypeEnum.ECI_CHE_HARD_RESET : BusEventTypeEnum.ECI_CHE_RESET;

        Map<Serializable, Serializable> serviceParams = new HashMap<Serializable, Serializable>(16);
        ((Map) serviceParams).put(EciBizMetafield.ECI_BUS_EVENT_TYPE, busEventTypeEnum.getKey());
        ((Map) serviceParams).put(EciBizMetafield.ECI_USER_CONTEXT, inUserContext);
        ((Map) serviceParams).put(EciBizMetafield.ECI_WORK_ASSIGNMENT, inWaGkey);
        ((Map) serviceParams).put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, inReason);

        //A-CHE
        String eciServiceQueuename;
        // ITV and SC kinds are tested first, so a kind that also passed the yard-crane test would
        // still go to agv_commands. Any kind matching neither test throws before anything is sent.
        if (Che.isItv(inCheKindEnum) || inCheKindEnum == CheKindEnum.SC) {
            eciServiceQueuename = "agv_commands";
        }
        //S-CHE
        else if (Che.isYardCrane(inCheKindEnum)) {
            eciServiceQueuename = "asc_commands";
        }
        else {
            throw new IllegalArgumentException(String.format("unsupported CheKindEnum(%s)", inCheKindEnum));
        }

        // Uses the cancel-specific sender, which posts to a fixed vm endpoint and sets no txAware
        // flag. The group id is the WA gkey as text, so gkey 42 gives "42", and cancels for one
        // work assignment share a group value.
        innerEnqueueEciServiceRequestForWaCancel(
                eciServiceQueuename,
                "performCheCancelEciServiceFlowEndPoint",
                String.valueOf(inWaGkey),
                serviceParams);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void enqueueAgvDestinationServiceRequest(@NotNull UserContext inUserContext,
                                                    @NotNull Long inWaGkey,
                                                    @NotNull Serializable inWiGkey) {

        Map<Serializable, Serializable> serviceParams = new HashMap<>(16);
        ((Map) serviceParams).put(EciBizMetafield.ECI_BUS_EVENT_TYPE, BusEventTypeEnum.ECI_AGV_AT_DESTINATION.getKey());
        ((Map) serviceParams).put(EciBizMetafield.ECI_USER_CONTEXT, inUserContext);
        ((Map) serviceParams).put(EciBizMetafield.ECI_WORK_ASSIGNMENT, inWaGkey);
        // The work-instruction key is stored beside the work-assignment key so the flow receives
        // both.
        serviceParams.put(MovesField.WI_GKEY, inWiGkey);

        String eciServiceQueuename = "agv_commands";
        // Not transaction-aware: txAware is false. The group id is the WA gkey, the same one the
        // cancel requests use.
        innerEnqueueEciServiceRequest(
                eciServiceQueuename,
                "performAgvDestinationUpdateEciServiceFlowEndPoint",
                String.valueOf(inWaGkey),
                serviceParams);
    }

    @Override
    public void enqueueQcasServiceRequest(@NotNull final IQcasServiceParms inQcasServiceParms) {
        // IUnitCapturedParms is tested first, so an object implementing both parameter interfaces
        // is handled as a unit capture.
        if (inQcasServiceParms instanceof IUnitCapturedParms) {
            enqueueQcasUnitCapturedServiceRequest((IUnitCapturedParms) inQcasServiceParms);
        } else if (inQcasServiceParms instanceof IUnitPositionUpdatedParms) {
            enqueueQcasUnitPositionUpdatedServiceRequest((IUnitPositionUpdatedParms) inQcasServiceParms);
        } else {
            // Any other parameter type is logged and rejected, and no message is sent.
            String complaint = String.format("unrecognized QCAS service parameter type(%s)", inQcasServiceParms);
            LOGGER.error(complaint);
            throw new IllegalArgumentException(complaint);
        }
    }

    @Override
    @Deprecated
    public void enqueueQcasServiceRequest(@NotNull final String inCasEciServiceType,
                                          @NotNull final UserContext inUserContext,
                                          @Nullable final String inCasTransactionId,
                                          @NotNull final String inCasUnitReference,
                                          @NotNull final String inCheShortName,
                                          @Nullable final String inUnitId,
                                          @Nullable final Integer inContainerLengthFt,
                                          @Nullable final Double inCasMeasuredWeightKg) {
        // Wraps the separate arguments in an anonymous IUnitCapturedParms so this deprecated form
        // builds exactly the same message as the object-based form. Each getter returns the
        // captured argument unchanged, including nulls for the nullable ones.
        IUnitCapturedParms unitCaptureParms = new IUnitCapturedParms() {
            @NotNull
            @Override
            public String getCasEciServiceType() {
                return inCasEciServiceType;
            }

            @Nullable
            @Override
            public String getCasTransactionId() {
                return inCasTransactionId;
            }

            @NotNull
            @Override
            public String getCasUnitReference() {
                return inCasUnitReference;
            }

            @NotNull
            @Override
            public String getCheShortName() {
                return inCheShortName;
            }

            @Nullable
            @Override
            public String getUnitId() {
                return inUnitId;
            }

            @Nullable
            @Override
            public Integer getContainerLengthFt() {
                return inContainerLengthFt;
            }

            @Nullable
            @Override
            public Double getCasMeasuredWeightKg() {
                return inCasMeasuredWeightKg;
            }

            @NotNull
            @Override
            public UserContext getUserContext() {
                return inUserContext;
            }
        };

        // Calls the private captured-unit path directly, with no instanceof dispatch.
        enqueueQcasUnitCapturedServiceRequest(unitCaptureParms);
    }

    /**
     * Enqueues an ECI service request for processing.
     *
     * @param inEciServiceQueueName          the name of the JMS queue for the service request.
     * @param inEciServiceFlowReference      the reference, whether a name or id, of the service flow that will process the request.
     * @param inGroupId                      optional identifier for grouping messages.
     * @param inEciServiceParameters         embedded java object hash.
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public void enqueueEciServiceRequest(@NotNull final String inEciServiceQueueName,
                                         @NotNull final String inEciServiceFlowReference,
                                         @Nullable final String inGroupId,
                                         @Nullable final Map inEciServiceParameters) {
        // Always sends with txAware false. The raw map is passed through as given, and on the
        // enqueue path the adapter id is added to it.
        innerEnqueueEciServiceRequest(inEciServiceQueueName, inEciServiceFlowReference, inGroupId, inEciServiceParameters);
    }

    /**
     * Enqueues a QCAS service request for processing.
     *
     * @param inUnitCapturedParms parameters used to process the service request.
     */
    @SuppressWarnings("unchecked")
    private void enqueueQcasUnitCapturedServiceRequest(@NotNull final IUnitCapturedParms inUnitCapturedParms) {
        // The unit reference is used both as a map value and inside the group id. Reference "U1"
        // gives "cntrRef:U1", so all QCAS messages for one container share a group value.
        String casUnitReference = inUnitCapturedParms.getCasUnitReference();

        Map<Serializable, Serializable> serviceParams = new HashMap<>(16);
        // Both QCAS request kinds go to the same flow, and this message type value is what
        // separates a capture from a position update.
        serviceParams.put("ECIMESSAGETYPE", "qcas_unit_captured");
        ((Map) serviceParams).put(EciBizMetafield.ECI_USER_CONTEXT, inUnitCapturedParms.getUserContext());
        ((Map) serviceParams).put(EciBizMetafield.CAS_SERVICE_TYPE, inUnitCapturedParms.getCasEciServiceType());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_REFERENCE, casUnitReference);
        ((Map) serviceParams).put(EciBizMetafield.ECI_TRANSACTION_ID, inUnitCapturedParms.getCasTransactionId());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_ID, inUnitCapturedParms.getUnitId());
        // Stored under the CHE short-name key, the same key the position-update path fills with
        // the crane name.
        serviceParams.put(ArgoField.CHE_SHORT_NAME, inUnitCapturedParms.getCheShortName());
        ((Map) serviceParams).put(EciBizMetafield.ECI_CONTAINER_LENGTH_FT, inUnitCapturedParms.getContainerLengthFt());
        ((Map) serviceParams).put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, inUnitCapturedParms.getCasMeasuredWeightKg());

        innerEnqueueTranAwareEciServiceRequest(
                "cntrRef",
                "performQcasEciServiceFlowEndPoint",
                "cntrRef:" + casUnitReference,
                true,
                serviceParams);
    }

    /**
     * Enqueues a QCAS service request for processing.
     *
     * @param inUnitPositionUpdatedParms parameters used to process the service request.
     */
    @SuppressWarnings("unchecked")
    private void enqueueQcasUnitPositionUpdatedServiceRequest(@NotNull final IUnitPositionUpdatedParms inUnitPositionUpdatedParms) {
        String casUnitReference = inUnitPositionUpdatedParms.getCasUnitReference();

        Map<Serializable, Serializable> serviceParams = new HashMap<>(16);
        // Message type matching the position-update case, paired with a fixed CAS service type set
        // at the end of the map.
        serviceParams.put("ECIMESSAGETYPE", "qcas_unit_position_updated");
        ((Map) serviceParams).put(EciBizMetafield.ECI_USER_CONTEXT, inUnitPositionUpdatedParms.getUserContext());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_REFERENCE, casUnitReference);
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_ID, inUnitPositionUpdatedParms.getUnitId());
        ((Map) serviceParams).put(EciBizMetafield.ECI_TRANSACTION_ID, inUnitPositionUpdatedParms.getCasTransactionReference());
        // The crane name goes under CHE_SHORT_NAME, so the flow reads the crane from the same key
        // for both QCAS kinds.
        serviceParams.put(ArgoField.CHE_SHORT_NAME, inUnitPositionUpdatedParms.getCraneName());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_LOC_TYPE, inUnitPositionUpdatedParms.getUnitUpdatedPositionLocType());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_LOCATION, inUnitPositionUpdatedParms.getUnitUpdatedPositionLocation());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_BLOCK, inUnitPositionUpdatedParms.getUnitUpdatedPositionBlock());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_ROW, inUnitPositionUpdatedParms.getUnitUpdatedPositionRow());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_COLUMN, inUnitPositionUpdatedParms.getUnitUpdatedPositionColumn());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_TIER, inUnitPositionUpdatedParms.getUnitUpdatedPositionTier());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_PREV_POSITION_LOC_TYPE, inUnitPositionUpdatedParms.getUnitPrevPositionLocType());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_PREV_POSITION_LOCATION, inUnitPositionUpdatedParms.getUnitPrevPositionLocation());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_PREV_POSITION_BLOCK, inUnitPositionUpdatedParms.getUnitPrevPositionBlock());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_PREV_POSITION_ROW, inUnitPositionUpdatedParms.getUnitPrevPositionRow());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_PREV_POSITION_COLUMN, inUnitPositionUpdatedParms.getUnitPrevPositionColumn());
        ((Map) serviceParams).put(EciBizMetafield.ECI_UNIT_PREV_POSITION_TIER, inUnitPositionUpdatedParms.getUnitPrevPositionTier());
        ((Map) serviceParams).put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, inUnitPositionUpdatedParms.getContainerLiftMode());
        ((Map) serviceParams).put(EciBizMetafield.CAS_SERVICE_TYPE, "ECISERVICE_TYPE_QCAS_CONTAINER_POSITION_UPDATE");

        // Same queue, flow and "cntrRef:" grouping as the capture path, so captures and position
        // updates for one container share a group value.
        innerEnqueueTranAwareEciServiceRequest(
                "cntrRef",
                "performQcasEciServiceFlowEndPoint",
                "cntrRef:" + casUnitReference,
                true,
                serviceParams);
    }

    /**
     *
     * @return the ESB client.
     */
    @NotNull
    IESBClient getEsbClient() {
        // A client set by setEsbClient takes precedence. Otherwise the "esbClient" bean is looked
        // up on every call and never stored.
        if (_esbClient != null) {
            return _esbClient;
        }

        return ((IESBClient) Roastery.getBean("esbClient"));
    }

    /**
     * Enqueues an ECI service request for processing.
     *
     * @param inEciServiceQueueName          the name of the JMS queue for the service request.
     * @param inEciServiceFlowReference      the reference, whether a name or id, of the service flow that will process the request.
     * @param inGroupId                      optional identifier for grouping messages.
     * @param inEciServiceParameters         embedded java object hash.
     */
    private void innerEnqueueEciServiceRequest(@NotNull final String inEciServiceQueueName,
                                               @NotNull final Serializable inEciServiceFlowReference,
                                               @Nullable final String inGroupId,
                                               @Nullable final Map inEciServiceParameters) {
        // Fixes the transaction-aware flag to false and otherwise forwards unchanged.
        innerEnqueueTranAwareEciServiceRequest(inEciServiceQueueName, inEciServiceFlowReference, inGroupId, false, inEciServiceParameters);
    }

    /**
     * Enqueues an ECI service request for processing.
     *
     * @param inEciServiceQueueName          the name of the JMS queue for the service request.
     * @param inEciServiceFlowReference      the reference, whether a name or id, of the service flow that will process the request.
     * @param inGroupId                      optional identifier for grouping messages.
     * @param inTransactionAware             whether the message should be enqueued on the JMS queue within the scope of the current transaction.
     * @param inEciServiceParameters         embedded java object hash.
     */
    void innerEnqueueTranAwareEciServiceRequest(@NotNull final String inEciServiceQueueName,
                                                @NotNull final Serializable inEciServiceFlowReference,
                                                @Nullable final String inGroupId,
                                                @NotNull final Boolean inTransactionAware,
                                                @Nullable final Map inEciServiceParameters) {
        // Only the ESB path sends to this address. The enqueue path uses the queue name property
        // instead, and the debug log shows the address either way.
        String jmsEciServiceQueueEndpointAddress = String.format("jms://a4.%s?connector=jmsActiveCenter", inEciServiceQueueName);

        Map<String, Object> msgProperties = new HashMap<String, Object>(16);
        msgProperties.put("paramDestinationService", inEciServiceFlowReference);
        // JMSXGroupID is set only when a group id is given and the transformer returns non-null,
        // so a null transform sends the message ungrouped.
        if (inGroupId != null) {
            Object transformedGroupId = _groupIdValueTransformer.transform(inGroupId);
            if (transformedGroupId != null) {
                msgProperties.put("JMSXGroupID", transformedGroupId);
            }
        }
        // txAware is carried on both routes. The queue name and adapter id are added only on the
        // enqueue route below.
        msgProperties.put("txAware", inTransactionAware);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("sending(%s) to(%s) with properties(%s)", inEciServiceParameters, jmsEciServiceQueueEndpointAddress, msgProperties));
        }


        // When the ECI service is enabled, the message goes through the transaction-aware enqueuer
        // with the queue name in its properties. Otherwise it is sent synchronously over the ESB
        // to the JMS address built above.
        if (_propertyReader.isEciServiceEnabled()) {
            msgProperties.put(ESB_QUEUE_NAME_PROPERTY, inEciServiceQueueName);
            // Changes the caller's map in place before it is enqueued, so the added "eciAdapterId"
            // entry travels with the message.
            addEciAdapterId(inEciServiceParameters);
            getTransactionAwareJmsMessageEnqueuer().enqueue(inEciServiceParameters, msgProperties);
        } else {
            getEsbClient().sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, jmsEciServiceQueueEndpointAddress, inEciServiceParameters, msgProperties);
        }

    }

    /**
     * Looks up the adapter id for the user context stored in the map and writes it under
     * "eciAdapterId", replacing any earlier value. A null map is skipped. A value under
     * ECI_USER_CONTEXT that is not a UserContext fails the cast.
     */
    @SuppressWarnings("unchecked")
    protected void addEciAdapterId(@Nullable Map inEciServiceParameters) {
        if (inEciServiceParameters != null) {
            final String adapterId = _propertyReader.getEnabledEciAdapterId((UserContext) inEciServiceParameters.get(EciBizMetafield.ECI_USER_CONTEXT));
            inEciServiceParameters.put("eciAdapterId", adapterId);
        }
    }

    /**
     * Enqueues an ECI service request for processing.
     *
     * @param inEciServiceQueueName          the name of the JMS queue for the service request.
     * @param inEciServiceFlowReference      the reference, whether a name or id, of the service flow that will process the request.
     * @param inGroupId                      optional identifier for grouping messages.
     * @param inEciServiceParameters         embedded java object hash.
     */
    void innerEnqueueEciServiceRequestForWaCancel(@NotNull final Serializable inEciServiceQueueName,
                                                  @NotNull final Serializable inEciServiceFlowReference,
                                                  @Nullable final String inGroupId,
                                                  @Nullable final Map inEciServiceParameters) {
        // Cancels always target this fixed vm endpoint on the ESB route. The real queue name
        // travels only as the a4QueueName property.
        final String cheCancelEciServiceFlowEndpointAddress = "vm://enqueueCheCancelEciServiceFlowEndPoint";

        // The property map holds at most three entries: destination service, queue name and an
        // optional group id. Unlike the general sender, it adds no txAware flag and no adapter id.
        Map<String, Object> msgProperties = new HashMap<String, Object>(3);
        msgProperties.put("paramDestinationService", inEciServiceFlowReference);
        msgProperties.put(ESB_QUEUE_NAME_PROPERTY, inEciServiceQueueName);
        if (inGroupId != null) {
            Object transformedGroupId = _groupIdValueTransformer.transform(inGroupId);
            if (transformedGroupId != null) {
                msgProperties.put("JMSXGroupID", transformedGroupId);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("sending(%s) to(%s) with properties(%s)", inEciServiceParameters, cheCancelEciServiceFlowEndpointAddress, msgProperties));
        }

        // When the ECI service is enabled, the cancel-specific enqueuer is used. Otherwise the
        // message goes as a synchronous ESB notification to the vm endpoint.
        if (_propertyReader.isEciServiceEnabled()) {
            final IJmsMessageEnqueuer messageEnqueuer = getJmsMessageEnqueuerForCancelling();
            messageEnqueuer.enqueue(inEciServiceParameters, msgProperties);
        } else {
            getEsbClient().sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, cheCancelEciServiceFlowEndpointAddress, inEciServiceParameters, msgProperties);
        }
    }

    /**
     * Without an injected enqueuer, the "transactionAwareEnqueuer" bean is fetched on every call.
     */
    private IJmsMessageEnqueuer getTransactionAwareJmsMessageEnqueuer() {
        if (_jmsMessageEnqueuer == null) {
            return (IJmsMessageEnqueuer) PortalApplicationContext.getBean("transactionAwareEnqueuer");
        }
        return _jmsMessageEnqueuer;
    }

    /**
     * Without an injected enqueuer, the "cheCancelEnqueuer" bean is fetched on every call. An
     * injected one is shared with the transaction-aware path.
     */
    private IJmsMessageEnqueuer getJmsMessageEnqueuerForCancelling() {
        if (_jmsMessageEnqueuer == null) {
            return (IJmsMessageEnqueuer) PortalApplicationContext.getBean("cheCancelEnqueuer");
        }
        return _jmsMessageEnqueuer;
    }

    private static final Logger LOGGER = Logger.getLogger(EciServiceInvoker.class);

    /**
     * Property key that carries the queue name. The cancel sender always sets it, and the general
     * sender sets it only on the enqueue route.
     */
    public static final String ESB_QUEUE_NAME_PROPERTY = "a4QueueName";

    /**
     * Applied to every non-null group id before it becomes JMSXGroupID. Set once in every
     * constructor.
     */
    private final IGroupIdValueTransformer _groupIdValueTransformer;

    /**
     * Optional. When null, getEsbClient resolves the client by bean name.
     */
    private IESBClient _esbClient;

    /**
     * Null unless given to the three-argument constructor. Null makes both enqueuer getters fall
     * back to their bean lookups.
     */
    private IJmsMessageEnqueuer _jmsMessageEnqueuer;

    /**
     * Decides on every send whether messages are enqueued or sent over the ESB, and supplies the
     * adapter id.
     */
    private IEciClientPropertyReader _propertyReader;
}
