/*
 * Turns EC event bus messages into ECI message maps and appends them to the caller's collection.
 * transformEsbMessage reads the event type and dispatches it. Type 33 goes to the quay crane
 * handler, type 35 goes to the CHE corrected handler, and any other type is only logged. The quay
 * crane handler splits again on subtype: it builds either a transfer-allowed message, whose work
 * instruction and door direction come from the control biz facade, or an OCR status message. At
 * most one map is added per event, and ignored or failing events add none.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.api.IEciEsbMessageTransformer;
import com.talbero.control.esb.teams.util.DoorDirectionUtil;
import com.talbero.control.esb.teams.util.TeamsWorkInstructionUtil;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * EC Event transformer.
 *
 */
public class EcEventToTeamsOrdersTransformer
		implements IEciEsbMessageTransformer {
	/**
	 * Transforms an EC event into ECI messages.
	 *
	 * @param inEsbMessage     BUS EVENT to transform
	 * @param inOutEciMessages collection the generated ECI messages are added to
	 */
	@Override
	public void transformEsbMessage(@NotNull IBusEvent inEsbMessage,
									@NotNull Collection<Map<String, Object>> inOutEciMessages)
			throws BizViolation {

		// These asserts only run when JVM assertions are enabled; with them off, a wrong entity
		// falls through to the type check.
		assert(EC_EVENT_PRIMARY_ENTITY_NAME.equals(inEsbMessage.getPrimaryEntityName()))
				: String.format("wrong type of primary entity(%s)", inEsbMessage.getPrimaryEntityName());

		final Long ecEventType = (Long) inEsbMessage.getFieldValue(ArgoField.ECEVENT_TYPE);
		// With assertions off, a null type reaches the comparisons below, where unboxing throws
		// NullPointerException.
		assert(ecEventType != null)
				: String.format("null value for metafield(%s) in message(%s)", ArgoField.ECEVENT_TYPE, inEsbMessage);

		// The Long is unboxed and compared by number against the long constants, so 33 selects the
		// quay crane path and 35 the CHE corrected path.
		if (ecEventType == ECEVENT_TYPE_QUAY_CRANE) {
			handleQuayCraneEcEvent(inEsbMessage, inOutEciMessages);
		} else if(ecEventType == ECEVENT_TYPE_CHE_CORRECTED) {
			handleCheCorrectedEcEvent(inEsbMessage, inOutEciMessages);
		} else {
			// Unrecognized types are logged at debug level only; nothing is added and no exception
			// is raised.
			LOGGER.debug(String.format("not handling unrecognized EC event (type=%s)", ecEventType));
		}
	}

	/**
	 * Requires a work assignment key and a subtype, and throws BizViolation if either is missing.
	 * Subtypes 47 and 50 build a transfer-allowed message, and 45 and 46 build an OCR status
	 * message. Any other subtype is logged and dropped.
	 */
	private static void handleQuayCraneEcEvent(@NotNull IBusEvent inEsbMessage,
									@NotNull Collection<Map<String, Object>> inOutEciMessages)
			throws BizViolation {

		/* The Quay Crane Work Assignment related to this ecEvent.
		 * This reference also needs to be in the EciMessage. */
		final Long waRef = (Long) inEsbMessage.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY);

		if (waRef == null) {
			throw TeamsWorkInstructionUtil.newBizViolation(String.format("null '%s' field value", ArgoField.ECEVENT_WORK_ASSIGNMENT_ID ));
		}
		final Long ecEventSubType = (Long) inEsbMessage.getFieldValue(ArgoField
																		  .ECEVENT_SUB_TYPE);
		if (ecEventSubType == null) {
			throw TeamsWorkInstructionUtil.newBizViolation(String.format(MSGTEMPLATE_NULLFIELDVALUE,
																	 ArgoField.ECEVENT_SUB_TYPE));
		}

		// The subtype is non-null here because of the check above, so unboxing into the long
		// parameters cannot throw.
		if(!isTransferAllowedEvent(ecEventSubType) && !isUnitCaptureEvent(ecEventSubType)) {
			LOGGER.debug(String.format("not handling unrecognized EC event (subtype=%s); WA_REF(%s)",
									   ecEventSubType, waRef));
			return;
		}

		EciMessageAccessor eciMessageAccessor = null;

		// The two predicates match disjoint subtype pairs, so the branch order does not change
		// which handler runs.
		if(isTransferAllowedEvent(ecEventSubType)) {
			eciMessageAccessor = handleTransferAllowedUpdate(inEsbMessage, inOutEciMessages, waRef, ecEventSubType);
		} else if(isUnitCaptureEvent(ecEventSubType)) {
			eciMessageAccessor = handleOcrStatusUpdate(inOutEciMessages, waRef, ecEventSubType);
		}

		LOGGER.debug(String.format("generated ECI message in response to Quay Crane EC event (subtype=%s, WA_REF=%s): %s",
									 ecEventSubType, waRef, eciMessageAccessor != null ? eciMessageAccessor.getEciMessage() :
																				   " no EciMessageAccessor returned"));
	}

	/*
	Key: WorkAssignment
	 */
	private static EciMessageAccessor handleOcrStatusUpdate(final Collection<Map<String, Object>> inOutEciMessages,
															final Serializable inWaRef, final Long inEcEventSubType) {

		// Builds a qc_orders_ocr_status message keyed by the work assignment ref. The OCR status
		// field is the subtype (45 or 46) passed through EciExtensionUtils.transformN4ToEci under
		// category teams1 and the ECEVENT_SUB_TYPE field.
		EciMessageAccessor eciMessageAccessor = (new EciMessageMutator(EXPORT_MESSAGE_QCORD_OCRSTATUS))
				.setEciMessageField(ECI_FIELD_QCORD_WAREF, inWaRef)
				.setEciMessageField(ECI_FIELD_QCORD_OCRSTATUS, EciExtensionUtils.transformN4ToEci(
						TRANSFORMER_CATEGORY, ArgoField.ECEVENT_SUB_TYPE, inEcEventSubType));
		// The map is appended here, and the accessor is returned only so the caller can log the
		// message.
		inOutEciMessages.add(eciMessageAccessor.getEciMessage());
		return eciMessageAccessor;
	}
	/**
	 * Constructs an EciMessageMutator using the fields in the inEsbMessage. The transfer allowed
	 * is populated based on EcEvent subtype. The work instruction and the door direction at
	 * QC are looked up through the control biz facade.
	 */
	private static EciMessageAccessor handleTransferAllowedUpdate(IBusEvent inEsbMessage,
																  Collection<Map<String, Object>> inOutEciMessages,
																  Serializable inWaRef, Long inEcEventSubType)
			throws BizViolation {

		// The container name gates every facade lookup. If it is null, the message carries a null
		// WI ref, a null container id and an UNKNOWN door direction.
		String containerName = (String)inEsbMessage.getFieldValue(ArgoField.ECEVENT_UNIT_ID_NAME);
		// This flag if true indicates the Che (or QC) should treat the front
		// bollard (or high bollard) as in front of the vessel.
		CompassDirectionEnum vesselCompassDirection = null;
		DoorDirectionEnum doorDirectionEnum = null;
		Boolean isHighBollardFwd = null;
		Serializable wiRef;
		if (containerName == null) {
			wiRef = null;
		} else {
			// The facade is fetched by bean name from the portal context on each call.
			IControlBizFacade controlBizFacade = (IControlBizFacade)PortalApplicationContext.getBean("controlBizFacade");
			Long eventGkey = (Long)inEsbMessage.getFieldValue(ArgoField.ECEVENT_GKEY);
			// One collector is shared by all facade calls and checked after each one. The first
			// error becomes a BizViolation and aborts the method before any message is added.
			MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
			// Get the work instructions for this EcEvent gkey.
			wiRef = controlBizFacade.findWorkInstructionForEcEvent(inEsbMessage.getUserContext(), messageCollector, eventGkey);
			if (messageCollector.hasError()) {
				throw CarinaUtils.convertToBizViolation(messageCollector);
			}
			// With assertions off, a null WI ref is passed on to the door direction lookup.
			assert(null != wiRef);
			doorDirectionEnum = controlBizFacade.getDoorDirectionForVesselPosition(inEsbMessage.getUserContext(), messageCollector, wiRef);
			if (messageCollector.hasError()) {
				throw CarinaUtils.convertToBizViolation(messageCollector);
			}
			// Compass direction and the high-bollard indicator are only looked up when a door
			// direction was found. Otherwise they stay null, which forces UNKNOWN below.
			if(doorDirectionEnum!=null){
				vesselCompassDirection =  controlBizFacade.findVesselCompassDirectionForWiGkey(
						inEsbMessage.getUserContext(), messageCollector, wiRef);
				if (messageCollector.hasError()) {
					throw CarinaUtils.convertToBizViolation(messageCollector);
				}
				isHighBollardFwd = controlBizFacade.findVesselHighBollardForwardIndicatorForWiGkey(
						inEsbMessage.getUserContext(), messageCollector, wiRef);
				if (messageCollector.hasError()) {
					throw CarinaUtils.convertToBizViolation(messageCollector);
				}
			}else{
				LOGGER.error("doorDirectionEnum is null for wiRef:"+wiRef);
			}
		}
		// This method is only reached for subtypes 47 or 50, so 47 yields YES and 50 yields NO.
		// The halted branch restates the default.
		String transferAllowed = "NO";
		if (ECEVENT_SUBTYPE_TRANSFER_ALLOWED == inEcEventSubType.longValue()) {
			transferAllowed = "YES";
		} else if (ECEVENT_SUBTYPE_TRANSFER_HALTED == inEcEventSubType.longValue()) {
			transferAllowed = "NO";
		}

		String doorDirection = null;

		// The door direction is non-null whenever these two are, because they are only assigned
		// inside its non-null branch.
		if(vesselCompassDirection!=null && isHighBollardFwd!=null )
		{
			doorDirection = DoorDirectionUtil.getTeamsQcDoorDirection(doorDirectionEnum, vesselCompassDirection, isHighBollardFwd);
		}
		// This also covers DoorDirectionUtil returning null for the combination it was given.
		if(doorDirection == null) {
			LOGGER.error(String.format("could not determine door direction for(QC_ORDERS); setting to(%s)",
									   DOOR_DIRECTION_UNKNOWN));
			doorDirection = DOOR_DIRECTION_UNKNOWN;
		}

		// The door direction is never null at this point. The WI ref and container id are null
		// when the event had no container name.
		EciMessageAccessor eciMessageAccessor = new EciMessageMutator(EXPORT_MESSAGE_QC_ORDERS_TRANSFERALLOWED)
				.setEciMessageField(ECI_FIELD_QCORD_WAREF, inWaRef)
				.setEciMessageField(ECI_FIELD_QCORD_CONTAINERWIREF, wiRef)
				.setEciMessageField(ECI_FIELD_QCORD_TRANSFERALLOWED, transferAllowed)
				.setEciMessageField(ECI_FIELD_QCORD_CONTAINERID, containerName)
				.setEciMessageField(ECI_FIELD_QCORD_DOORDIRECTIONATQC, doorDirection);
		inOutEciMessages.add(eciMessageAccessor.getEciMessage());
		return eciMessageAccessor;
	}

	/**
	 * Matches subtype 47 or 50, the pair handled as a transfer-allowed message.
	 */
	private static boolean isTransferAllowedEvent(final long inEcEventSubType) {
		return ECEVENT_SUBTYPE_TRANSFER_ALLOWED == inEcEventSubType || ECEVENT_SUBTYPE_TRANSFER_HALTED == inEcEventSubType;
	}

	/**
	 * Matches subtype 45 or 46, the pair handled as an OCR status message.
	 */
	private static boolean isUnitCaptureEvent(final long inEcEventSubType) {
		return ECEVENT_SUBTYPE_QUAY_CRANE_ODC_READY == inEcEventSubType || ECEVENT_SUBTYPE_QUAY_CRANE_ODC_UNAVAILABLE == inEcEventSubType;
	}


	/**
	 * Builds an agv_container_update message from the CHE name, container id, operational position
	 * and type description. Only UC1C and UC0C produce a message.
	 */
	private static void handleCheCorrectedEcEvent(@NotNull IBusEvent inEsbMessage,
												  @NotNull Collection<Map<String, Object>> inOutEciMessages) {

		// start off by getting the CHE name, container ID, location pos name and type description

		final String cheName = (String) inEsbMessage.getFieldValue(ArgoField.ECEVENT_CHE_NAME);
		// With assertions off these nulls pass through; a null type description then makes the
		// switch on String throw NullPointerException.
		assert(cheName != null)
				: String.format("null value for metafield(%s) in(%s)", ArgoField.ECEVENT_CHE_NAME, inEsbMessage);

		final String containerId = (String) inEsbMessage.getFieldValue(ArgoField.ECEVENT_UNIT_ID_NAME);
		assert(containerId != null)
				: String.format("null value for metafield(%s) in(%s)", ArgoField.ECEVENT_UNIT_ID_NAME, inEsbMessage);

		final String location = (String)inEsbMessage.getFieldValue(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID);
		assert(location != null)
				: String.format("null value for metafield(%s) in(%s)", ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID, inEsbMessage);

		final String typeDescription = (String)inEsbMessage.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION);
		assert(typeDescription != null)
				: String.format("null value for metafield(%s) in(%s)", ArgoField.ECEVENT_TYPE_DESCRIPTION, inEsbMessage);

		String containerState;
		// only handle the UC1C (Loaded) and UC0C (Unloaded) cases (All other type description should be ignored).
		switch (typeDescription) {
			// UC1C maps to LOADED and UC0C to UNLOADED, so a UC1C event yields
			// AGVCNTRUPDATE_CONTAINERSTATE=LOADED.
			case CHE_CORRECTED_TYPE_DESCRIPTION_CHE_LOADED:
				containerState = CHE_CORRECTED_CONTAINER_STATE_LOADED;
				break;
			case CHE_CORRECTED_TYPE_DESCRIPTION_CHE_UNLOADED:
				containerState = CHE_CORRECTED_CONTAINER_STATE_UNLOADED;
				break;
			// Unknown descriptions are logged at error level, and the method returns without
			// adding a message.
			default:
				LOGGER.error(String.format("ignoring Che Corrected EcEvent due to unrecognized type description(%s): %s",
										   typeDescription, inEsbMessage));
				return;
		}

		// pack up all the fields into an ECI message.
		EciMessageAccessor eciMessageAccessor = (new EciMessageMutator(EXPORT_MESSAGE_CHE_CORRECTED))
				.setEciMessageField(ECI_FIELD_CHE_ID, cheName)
				.setEciMessageField(ECI_FIELD_CONTAINER_ID, containerId)
				.setEciMessageField(ECI_FIELD_CONTAINER_STATE, containerState)
				.setEciMessageField(ECI_FIELD_LOCATION, location);

		// The message is appended before logging, so the debug output shows exactly what was
		// added.
		inOutEciMessages.add(eciMessageAccessor.getEciMessage());
		LOGGER.debug(String.format("generated ECI message in response to Che Corrected EC event (CHE_NAME=%s): %s",
								   cheName, eciMessageAccessor.getEciMessage()));
	}

	/**
	 * Used only for the null-subtype BizViolation text.
	 */
	private static final String MSGTEMPLATE_NULLFIELDVALUE = "null '%s' field value";

	private static final String EC_EVENT_PRIMARY_ENTITY_NAME = "EcEvent";

	/**
	 * Event type codes compared in transformEsbMessage.
	 */
	private static final long ECEVENT_TYPE_QUAY_CRANE = 33L;
	private static final long ECEVENT_TYPE_CHE_CORRECTED = 35L;

	/**
	 * Quay crane subtypes: 45 and 46 route to the OCR status message, and 47 and 50 route to the
	 * transfer-allowed message.
	 */
	private static final long ECEVENT_SUBTYPE_QUAY_CRANE_ODC_UNAVAILABLE = 45L;
	private static final long ECEVENT_SUBTYPE_QUAY_CRANE_ODC_READY = 46L;
	private static final long ECEVENT_SUBTYPE_TRANSFER_ALLOWED = 47L;
	private static final long ECEVENT_SUBTYPE_TRANSFER_HALTED = 50L;

	/**
	 * Category key passed to EciExtensionUtils.transformN4ToEci when converting the subtype.
	 */
	private static final String TRANSFORMER_CATEGORY = "teams1";
	/**
	 * Sent as the door direction whenever it cannot be computed.
	 */
	private static final String DOOR_DIRECTION_UNKNOWN = "UNKNOWN";

	/**
	 * ECI message names, one per kind of message this transformer emits.
	 */
	private static final String EXPORT_MESSAGE_QCORD_OCRSTATUS = "qc_orders_ocr_status";
	private static final String EXPORT_MESSAGE_QC_ORDERS_TRANSFERALLOWED = "qc_orders_transfer_allowed";
	private static final String EXPORT_MESSAGE_CHE_CORRECTED = "agv_container_update";

	/**
	 * Field keys of the two qc_orders messages; QCORD_WAREF is shared by both.
	 */
	private static final String ECI_FIELD_QCORD_WAREF = "QCORD_WAREF";
	private static final String ECI_FIELD_QCORD_OCRSTATUS = "QCORD_OCRSTATUS";
	private static final String ECI_FIELD_QCORD_CONTAINERWIREF = "QCORD_CONTAINERWIREF";
	private static final String ECI_FIELD_QCORD_TRANSFERALLOWED = "QCORD_TRANSFERALLOWED";
	private static final String ECI_FIELD_QCORD_CONTAINERID = "QCORD_CONTAINERID";
	private static final String ECI_FIELD_QCORD_DOORDIRECTIONATQC = "QCORD_DOORDIRECTIONATQC";

	/**
	 * Field keys of the agv_container_update message built for CHE corrected events.
	 */
	private static final String ECI_FIELD_CHE_ID = "AGVCNTRUPDATE_CHEID";
	private static final String ECI_FIELD_CONTAINER_ID = "AGVCNTRUPDATE_CONTAINERID";
	private static final String ECI_FIELD_CONTAINER_STATE = "AGVCNTRUPDATE_CONTAINERSTATE";
	private static final String ECI_FIELD_LOCATION = "AGVCNTRUPDATE_LOCATION";

	/**
	 * Type descriptions recognized for CHE corrected events and the container states they map to.
	 */
	private static final String CHE_CORRECTED_TYPE_DESCRIPTION_CHE_LOADED = "UC1C";
	private static final String CHE_CORRECTED_TYPE_DESCRIPTION_CHE_UNLOADED = "UC0C";
	private static final String CHE_CORRECTED_CONTAINER_STATE_LOADED = "LOADED";
	private static final String CHE_CORRECTED_CONTAINER_STATE_UNLOADED = "UNLOADED";

	private static final Logger LOGGER = Logger.getLogger(EcEventToTeamsOrdersTransformer.class);
}
