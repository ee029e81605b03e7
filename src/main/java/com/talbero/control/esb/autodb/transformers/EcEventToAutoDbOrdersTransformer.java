package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.autodb.AutoDbOrderGenerator;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.control.esb.autodb.util.DoorDirectionUtil;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Class implements {@link IBusEventToEciMessageGenerator}
 * to populate metadata for outbound AutoDB messages for ECI adapter.
 * For QC_ORDERS, additional data is populated for Work Instructions having the specified WA_REF.
 */
public class EcEventToAutoDbOrdersTransformer implements IBusEventToEciMessageGenerator {

    /**
     * Shared by the static handlers below.
     */
    private static final Logger LOGGER = Logger.getLogger(EcEventToAutoDbOrdersTransformer.class);

    private static final String MSGTEMPLATE_NULLFIELDVALUE = "null '%s' field value";

    public EcEventToAutoDbOrdersTransformer() {
        LOGGER.debug("created");
    }

    /**
     * Generate ECI messages for an ESB message with an ECEVENT primary entity: QC_ORDERS updates for quay crane
     * events, and an AGV container update for a CHE corrected event.
     */
    @Override
    public void generateEciMessages(@NotNull IBusEvent inEsbMessage, @NotNull Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {

        // This check and the one on the type value run only with assertions enabled. Without them,
        // a non-Long type fails with ClassCastException.
        assert ("EcEvent".equals(inEsbMessage.getPrimaryEntityName())) : String.format("wrong type of primary entity(%s)", inEsbMessage.getPrimaryEntityName());
        final Long ecEventType = (Long)inEsbMessage.getFieldValue(ArgoField.ECEVENT_TYPE);
        assert (null != ecEventType) : String.format("null value for metafield(%s) in message(%s)", ArgoField.ECEVENT_TYPE, inEsbMessage);

        // ecEventType is unboxed here. If the type is null and assertions are off, this throws
        // NullPointerException.
        if (isQuayCraneEvent(ecEventType)) {

            // All quay crane types go to this handler. Only 45, 46, 47 and 50 produce a message;
            // 9, 42, 43 and 51 reach only its debug log.
            handleQuayCraneEcEvent(inEsbMessage, inOutEciMessages);

        } else if (35L == ecEventType) {

            // CHE corrected event
            handleCheCorrectedEcEvent(inEsbMessage, inOutEciMessages);

        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("not handling unrecognized EC event (type=%s)", ecEventType));
            }
        }
    }

    /**
     * Adds an ECI message updating the QC_ORDERS entry for a quay crane EcEvent: transfer allowed, OCR status, or
     * unit capture identify, depending on the event type.
     *
     * @param inEsbMessage     Details of the ESB message
     * @param inOutEciMessages Collection of ECI messages that the message should be added to
     * @throws BizViolation
     */
    private static void handleQuayCraneEcEvent(@NotNull IBusEvent inEsbMessage, @NotNull Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
        // A quay crane event without a work assignment key adds nothing. This is checked before
        // the event type.
        final Long waRef = (Long) inEsbMessage.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY);
        if (null == waRef) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("handleQuayCraneEcEvent(%s); ignoring null WA_REF", inEsbMessage));
            }
            return;
        }

        // The type is read again here rather than passed in. A null value fails as a BizViolation
        // instead of an assertion.
        final Long ecEventType = (Long) inEsbMessage.getFieldValue(ArgoField.ECEVENT_TYPE);

        if (null == ecEventType) {
            throw AutoDbWorkInstructionUtil.newBizViolation(String.format(MSGTEMPLATE_NULLFIELDVALUE, ArgoField.ECEVENT_TYPE));
        }
        // The three type tests are mutually exclusive, so at most one message is added per event.
        if (isTransferAllowedEvent(ecEventType)) {
            inOutEciMessages.add(getTransferAllowedUpdateEciMessageMap(waRef, ecEventType));

        } else if (isUnitCaptureEvent(ecEventType)) {
            inOutEciMessages.add(getOcrStatusUpdateEciMessageMap(waRef, ecEventType));

        } else if (isUnitIdentifyEvent(ecEventType)) {
            inOutEciMessages.add(getUnitIdentifyUpdateEciMessageMap(inEsbMessage, waRef, ecEventType));

        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("not handling unrecognized EC event (type=%s); WA_REF(%s)", ecEventType, waRef));
        }
    }

    /**
     * Construct and return an ECI message to update OCR status in the QC_ORDERS container block. The EC event type
     * is transformed to its ECI value for the OCR status.
     * <br>ESB to ECI Field Mapping:<ul>
     *  <li>ECEVENT.WA_GKEY -> QCORD_WAREF
     *  <li>ECEVENT.TYPE -> QCORD_OCRSTATUS
     * </ul>
     *
     * @param inEcEventType ecEvent event type
     * @return new method-local ECI message map
     */
    @NotNull
    private static Map<String, Object> getOcrStatusUpdateEciMessageMap(@NotNull Serializable inWaRef, @NotNull Long inEcEventType) {

        // The event type is sent after transformN4ToEci maps it for this adapter, not as the raw
        // numeric value.
        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
        final EciMessageAccessor eciMessageAccessor = new EciMessageMutator("qc_orders_ocr_status")
                .setEciMessageField("eciAdapterId", eciAdapterId)
                .setEciMessageField("QCORD_WAREF", inWaRef)
                .setEciMessageField("QCORD_OCRSTATUS", EciExtensionUtils.transformN4ToEci(eciAdapterId, ArgoField.ECEVENT_TYPE, inEcEventType));
        return eciMessageAccessor.getEciMessage();
    }

    /**
     * Construct and return an ECI message to update the TransferAllowed flag in the QC_ORDERS container block.
     *
     * @param inEcEventType ecEvent event type
     * @return new method-local ECI message map
     */
    @NotNull
    private static Map<String, Object> getTransferAllowedUpdateEciMessageMap(@NotNull Serializable inWaRef, @NotNull Long inEcEventType) {

        final String transferAllowed;
        // Only types 47 and 50 reach this method, so 47 yields "YES" and 50 yields "NO".
        if (47L == inEcEventType) {
            transferAllowed = "YES";
        } else {
            transferAllowed = "NO";
        }
        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
        final EciMessageAccessor eciMessageAccessor = new EciMessageMutator("qc_orders_transfer_allowed")
                .setEciMessageField("eciAdapterId", eciAdapterId)
                .setEciMessageField("QCORD_WAREF", inWaRef)
                .setEciMessageField("QCORD_TRANSFERALLOWED", transferAllowed);
        return eciMessageAccessor.getEciMessage();
    }

    /**
     * Construct and return an ECI message for a unit capture identify update of the QC_ORDERS container block,
     * including the work instruction, container id, door direction at the QC, and WI and work queue status updates.
     *
     * @param inEcEventType ecEvent event type
     * @return new method-local ECI message map
     */
    @NotNull
    private static Map<String, Object> getUnitIdentifyUpdateEciMessageMap(@NotNull IBusEvent inEsbMessage, @NotNull Serializable inWaRef, @NotNull Long inEcEventType) throws BizViolation {

        // An event without a user context throws NullPointerException, because every facade call
        // below needs it.
        final UserContext userContext = Preconditions.checkNotNull(inEsbMessage.getUserContext());
        final String unitId = (String) inEsbMessage.getFieldValue(ArgoField.ECEVENT_UNIT_ID_NAME);

        final IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
        final Serializable eventGkey = (Serializable) inEsbMessage.getFieldValue(ArgoField.ECEVENT_GKEY);

        // One collector is shared by all facade calls. It is checked after each call, so the first
        // reported error aborts with a BizViolation and the remaining lookups are skipped.
        final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

        final Serializable wiRef = controlBizFacade.findWorkInstructionForEcEvent(userContext, messageCollector, eventGkey);
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }

        // Determine the door direction at QC given the vessel location.
        final DoorDirectionEnum doorDirection = controlBizFacade.getDoorDirectionForVesselPosition(userContext, messageCollector, Preconditions.checkNotNull(wiRef));
        // wiRef was passed through checkNotNull on the line above. If no work instruction was
        // found and no error was collected, that throws NullPointerException.
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }

        String autodbQcDoorDirection;
        // With no door direction, the compass, bollard and tank lookups are skipped and "UNKNOWN"
        // is sent.
        if (null == doorDirection) {
            LOGGER.error("ufvDoorDirectionEnum is null for wiRef: " + wiRef);
            autodbQcDoorDirection = "UNKNOWN";
        } else {
            final CompassDirectionEnum vesselCompassDirection = controlBizFacade.findVesselCompassDirectionForWiGkey(userContext, messageCollector, wiRef);
            if (messageCollector.hasError()) {
                throw CarinaUtils.convertToBizViolation(messageCollector);
            }
            final Boolean isHighBollardFwd = controlBizFacade.findVesselHighBollardForwardIndicatorForWiGkey(userContext, messageCollector, wiRef);
            if (messageCollector.hasError()) {
                throw CarinaUtils.convertToBizViolation(messageCollector);
            }
            // For a non-specific door direction, find out whether the WI is for a tank.
            boolean isTankWithSpecifiedDoorDirection = false;
            // isTankWithSpecifiedDoorDirection stays false for a specific door direction. The tank
            // query is made only for a non-specific one.
            if (DoorDirectionUtil.isNonSpecificDoorDirection(doorDirection)) {
                isTankWithSpecifiedDoorDirection = controlBizFacade.isWiForTank(userContext, messageCollector, wiRef);
                if (messageCollector.hasError()) {
                    throw CarinaUtils.convertToBizViolation(messageCollector);
                }
            }
            // A null result also falls back to "UNKNOWN", so QCORD_DOORDIRECTIONATQC is never
            // null.
            autodbQcDoorDirection = DoorDirectionUtil.getAutoDbQcDoorDirection(doorDirection, vesselCompassDirection, isHighBollardFwd, isTankWithSpecifiedDoorDirection);
            if (null == autodbQcDoorDirection) {
                LOGGER.error(String.format("could not determine door direction for(QC_ORDERS); setting to(%s)", "UNKNOWN"));
                autodbQcDoorDirection = "UNKNOWN";
            }
        }

        // Only these work assignment fields are loaded. loadWiOrDiValuesForWa and the status
        // loader below work from them.
        final ValueSource waValues = AutoDbOrderGenerator.getWaValues(userContext, inWaRef,
                ArgoField.WORKASSIGNMENT_GKEY,
                ControlCompoundField.WA_CHE_KIND_ENUM,
                ArgoField.WORKASSIGNMENT_CHE,
                ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
                ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        final Collection<ValueSource> wiValuesCollection = new LinkedList<ValueSource>();
        AutoDbOrderGenerator.loadWiOrDiValuesForWa(userContext, wiValuesCollection, waValues);
        // The WI count is only a capacity hint for both lists; the loader below decides how many
        // entries each gets.
        final int expectedNumWisAndWqsToBeLoaded = wiValuesCollection.size();
        final Collection<Map<String, Object>> wiUpdatesMessages = new ArrayList<Map<String, Object>>(expectedNumWisAndWqsToBeLoaded);
        final Collection<Map<String, Object>> wqStatusUpdatesMessages = new ArrayList<Map<String, Object>>(expectedNumWisAndWqsToBeLoaded);
        // Both lists are filled here and embedded whole as the nested WI_CONTAINER and
        // QCWQ_CONTAINER values of the single message.
        AutoDbOrderGenerator.loadQcWqStatusAndWiStatusMessageMaps(userContext, wiUpdatesMessages, wqStatusUpdatesMessages, wiValuesCollection);

        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
        // Besides the identify data, this message carries the transformed OCR status, the same as
        // the capture-only message does.
        final EciMessageAccessor eciMessageAccessor = new EciMessageMutator("qc_orders_unit_capture_identify")
                .setEciMessageField("eciAdapterId", eciAdapterId)
                .setEciMessageField("QCORD_OCRSTATUS", EciExtensionUtils.transformN4ToEci(eciAdapterId, ArgoField.ECEVENT_TYPE, inEcEventType))
                .setEciMessageField("QCORD_WAREF", inWaRef)
                .setEciMessageField("QCORD_CONTAINERWIREF", wiRef)
                .setEciMessageField("QCORD_CONTAINERID", unitId)
                .setEciMessageField("QCORD_DOORDIRECTIONATQC", autodbQcDoorDirection)
                .setEciMessageField("WI_CONTAINER", wiUpdatesMessages)
                .setEciMessageField("QCWQ_CONTAINER", wqStatusUpdatesMessages);

        return eciMessageAccessor.getEciMessage();
    }

    /**
     * A type outside this set falls through to the type 35 test and otherwise to the debug log.
     */
    private static boolean isQuayCraneEvent(long inEcEventType) {
        return 42L == inEcEventType || 43L == inEcEventType ||
                9L == inEcEventType || 45L == inEcEventType ||
                46L == inEcEventType || 51L == inEcEventType ||
                47L == inEcEventType || 50L == inEcEventType;
    }

    private static boolean isTransferAllowedEvent(long inEcEventType) {
        return 47L == inEcEventType || 50L == inEcEventType;
    }

    private static boolean isUnitCaptureEvent(long inEcEventType) {
        return 46L == inEcEventType;
    }

    private static boolean isUnitIdentifyEvent(long inEcEventType) {
        return 45L == inEcEventType;
    }

    /**
     * Construct an ECI message for updating AGV container status and add it to {@code inOutEciMessages}.
     * @param inEsbMessage message with an ECEVENT as a primary
     * @param inOutEciMessages collection to which ECI messages should be added
     */
    private static void handleCheCorrectedEcEvent( @NotNull IBusEvent inEsbMessage, @NotNull Collection<Map<String, Object>> inOutEciMessages) {

        // These asserts run only with assertions enabled. Without them, a null CHE, container or
        // location value is put into the message as-is.
        final String cheName = (String) inEsbMessage.getFieldValue(ArgoField.ECEVENT_CHE_NAME);
        assert (null != cheName) : String.format("null value for metafield(%s) in(%s)", ArgoField.ECEVENT_CHE_NAME, inEsbMessage);
        final String containerId = (String) inEsbMessage.getFieldValue(ArgoField.ECEVENT_UNIT_ID_NAME);
        assert (null != containerId) : String.format("null value for metafield(%s) in(%s)", ArgoField.ECEVENT_UNIT_ID_NAME, inEsbMessage);
        final String location = (String) inEsbMessage.getFieldValue(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID);
        assert (null != location) : String.format("null value for metafield(%s) in(%s)", ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID, inEsbMessage);
        final String typeDescription = (String) inEsbMessage.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION);
        assert (null != typeDescription) : String.format("null value for metafield(%s) in(%s)", ArgoField.ECEVENT_TYPE_DESCRIPTION, inEsbMessage);

        final String containerState;
        // With assertions disabled, a null type description makes the String switch throw
        // NullPointerException.
        switch (typeDescription) {
            // Only the UC1C and UC0C descriptions produce a message. Any other description is
            // logged at error and adds nothing.
            case "UC1C":
                containerState = "LOADED";
                break;
            case "UC0C":
                containerState = "UNLOADED";
                break;
            default:
                LOGGER.error(String.format("ignoring Che Corrected EcEvent due to unrecognized type description(%s): %s", typeDescription, inEsbMessage));
                return;
        }
        // Unlike the QC_ORDERS messages, no eciAdapterId field is set on this message.
        final EciMessageAccessor eciMessageAccessor = new EciMessageMutator("agv_container_update")
                .setEciMessageField("AGVCNTRUPDATE_CHEID", cheName)
                .setEciMessageField("AGVCNTRUPDATE_CONTAINERID", containerId)
                .setEciMessageField("AGVCNTRUPDATE_CONTAINERSTATE", containerState)
                .setEciMessageField("AGVCNTRUPDATE_LOCATION", location);

        inOutEciMessages.add(eciMessageAccessor.getEciMessage());
    }
}
