/*
 * Turns an invalid-request reply into bus events. The request ID is parsed for a work-assignment
 * gkey and checked by prefix to mark it as a drive-time ("DT-") or CHE-status ("CHE_") request.
 * When a gkey exists, the WA's status and CHE kind are loaded. The error subtype then decides the
 * outcome: a generic error on a CHE-status request marks the CHE unavailable, or only logs if it
 * already is. Otherwise problem attributes are built and either an order-aborted event or a
 * progress update carrying the error text is emitted, chosen by the WA status.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.ContainerErrorReasonEnum;
import com.talbero.control.beans.tls.ErrorBase;
import com.talbero.control.beans.tls.ErrorContainer;
import com.talbero.control.beans.tls.ErrorGeneric;
import com.talbero.control.beans.tls.ErrorJob;
import com.talbero.control.beans.tls.InvalidJobReasonEnum;
import com.talbero.control.beans.tls.InvalidRequestResponse;
import com.talbero.control.beans.tls.Response;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InvalidRequestResponseGenerator extends AbstractTlsResponseGenerator {

	@Override
	protected void handleTlsResponse(@NotNull final Response inResponse, @NotNull final String inAdapterId, @NotNull final Collection<IBusEvent> inOutEvents)
			throws BizFailure {
		handleInvalidRequestResponse((InvalidRequestResponse)inResponse, inAdapterId, inOutEvents);
	}

	private void handleInvalidRequestResponse(@NotNull final InvalidRequestResponse inInvalidRequestResponse, @NotNull final String inAdapterId, @NotNull final Collection<IBusEvent> inOutEvents) {
		final EciEventHelper eciEventHelper = getEciEventHelper(inAdapterId);

		// The gkey may be null; in that case waStatus and cheKind stay null through the rest of
		// the method.
		final Long waGkey = TlsEventGeneratorUtils.getWaGkeyFromRequestId(inInvalidRequestResponse.getRequestID(), inInvalidRequestResponse);
		final boolean isDriveTimeResponse = inInvalidRequestResponse.getRequestID().startsWith("DT-");
		final boolean isCHEStatusResponse = inInvalidRequestResponse.getRequestID().startsWith("CHE_");
		
		final String cheName;
		final WaStatusEnum waStatus;
		final CheKindEnum cheKind;

		// A CHE name is only parsed from CHE_-prefixed request IDs; every other request leaves it
		// null, which keeps it out of the CHE branch below.
		if (isCHEStatusResponse) {
			cheName = TlsEventGeneratorUtils.getCheIdFromRequestID(inInvalidRequestResponse.getRequestID(), inInvalidRequestResponse);
		} else {
			cheName = null;
		}

		if (waGkey == null) {
			waStatus = null;
			cheKind = null;
		} else {

			// The collector gathers problems from the load, and assertNoErrors inspects it before
			// waVao is used.
			MessageCollector mc = MessageCollectorFactory.createMessageCollector();

			ValueSource waVao = EciConfigurationHelper.getEciBizFacade()
					.loadWaValues(eciEventHelper.getUserContext(), mc, waGkey,
							ArgoField.WORKASSIGNMENT_STATUS_ENUM,
							ControlCompoundField.WA_CHE_KIND_ENUM,
							ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM
					);

			AbstractEciEventGenerator.assertNoErrors(mc);

			TlsEventGeneratorUtils.failOnNull(waVao
					, "%s for WA(%s) while processing(%s)"
					, "loadWaValues failed"
					, waGkey
					, inInvalidRequestResponse
			);

			// The WA status chosen here later decides between an abort and a progress update.
			waStatus = (WaStatusEnum)waVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
			TlsEventGeneratorUtils.failOnNull(
					waStatus
					, "%s for WA(%s) while processing(%s)"
					, "missing field(%s) value"
					, ArgoField.WORKASSIGNMENT_STATUS_ENUM
					, waGkey
					, inInvalidRequestResponse
			);

			// The CHE kind selects between the ASC and AGV variants of the events and problem
			// codes built further down.
			cheKind = (CheKindEnum)waVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
			TlsEventGeneratorUtils.failOnNull(
					waStatus
					, "%s for WA(%s) while processing(%s)"
					, "missing field(%s) value"
					, ControlCompoundField.WA_CHE_KIND_ENUM
					, waGkey
					, inInvalidRequestResponse
			);

		}


		final ErrorBase error = inInvalidRequestResponse.getError();
		TlsEventGeneratorUtils.failOnNull(error, "no error available for(%s)", inInvalidRequestResponse);
		String errorReason;
		String errorMessage;
		Map<MetafieldId, Serializable> rejectAttrs = new HashMap<MetafieldId, Serializable>(2);
		if (error instanceof ErrorGeneric) {
			final ErrorGeneric genError = (ErrorGeneric)error;
			TlsEventGeneratorUtils.failOnNull(genError.getMessage(), "no message available for(%s)", inInvalidRequestResponse);
			// The reason is the runtime class's simple name, for example ErrorGeneric when the
			// error is exactly that class.
			errorReason = error.getClass().getSimpleName();
			// abbreviate to 150 characters
			errorMessage = StringUtils.abbreviate(genError.getMessage(), 150);
			if (isCHEStatusResponse && (cheName != null)) {
				MessageCollector mc = MessageCollectorFactory.createMessageCollector();

				ValueSource cheVao = EciConfigurationHelper.getEciBizFacade()
						.loadCheValues(eciEventHelper.getUserContext(), mc, cheName,
								ArgoField.CHE_STATUS_ENUM,
								ArgoField.CHE_KIND_ENUM,
								ArgoField.CHE_SHORT_NAME
						);
				// get CHE kind details
				CheKindEnum cheKindEnum = (CheKindEnum)cheVao.getFieldValue(ArgoField.CHE_KIND_ENUM);

				// check if CHE is already unavailable or not
				if (getControlBizFacade().isCHEUnavailable(eciEventHelper.getUserContext(), mc, cheName)) {
					LogUtils.forceLogAtInfo(LOGGER, "Ignoring InvalidRequestResponse received for CHE " + cheName + " as the CHE is already " + CheStatusEnum.UNAVAIL);
					return;
				} else {
					// create CHE unavailability event
					final Map<MetafieldId, Serializable> cheStatusEventAttributes = new HashMap<MetafieldId, Serializable>();
					cheStatusEventAttributes.put(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
					// Both CHE-status outcomes return early, so a generic error on a CHE-status
					// request never produces a work-assignment event.
					final IBusEvent cheBusEvent = eciEventHelper.createEciCheEvent(TlsEventGeneratorUtils.chooseCheSpecificBusEvent(
									cheKindEnum,
									BusEventTypeEnum.ECI_ASC_UNAVAILABLE,
									BusEventTypeEnum.ECI_AHT_UNAVAILABLE
							)
							, cheName
							, cheStatusEventAttributes
					);
					// add bus event to be populated
					inOutEvents.add(cheBusEvent);
					return;
				}
			} else {
				// A generic error outside the CHE-status path has no reason code to map, so it
				// gets the fixed code ECI_UNRECOGNIZED and uses the shortened message as its
				// detail.
				rejectAttrs.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ECI_UNRECOGNIZED");
				rejectAttrs.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, errorMessage);
			}
		} else if (error instanceof ErrorJob) {
			final ErrorJob jobError = (ErrorJob)error;
			TlsEventGeneratorUtils.failOnNull(jobError.getReasonCode(), "no reason code available for (%s)", inInvalidRequestResponse);
			// The enum's value() serves as the reason, the log text and the problem detail, while
			// the problem code is mapped by CHE kind.
			final InvalidJobReasonEnum invalidJobReasonCode = ((ErrorJob)error).getReasonCode();
			errorReason = invalidJobReasonCode.value();
			errorMessage = errorReason;
			rejectAttrs.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, convertJobReasonCode2ProblemCode(cheKind, invalidJobReasonCode));
			rejectAttrs.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, errorReason);
		} else if (error instanceof ErrorContainer) {
			final ErrorContainer ctrError = (ErrorContainer)error;
			TlsEventGeneratorUtils.failOnNull(ctrError.getReasonCode(), "no reason code available for (%s)", inInvalidRequestResponse);
			// Handled in the same way as job errors, but through the container reason mapping.
			final ContainerErrorReasonEnum invalidCtrReason = ctrError.getReasonCode();
			errorReason = invalidCtrReason.value();
			errorMessage = errorReason;
			rejectAttrs.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, convertContainerReasonCode2ProblemCode(cheKind, invalidCtrReason));
			rejectAttrs.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, errorReason);
		} else {
			// Setting both to null keeps them assigned for the logging below, which reads
			// errorMessage on every path that reaches it.
			errorReason = null;
			errorMessage = null;
			TlsEventGeneratorUtils.failOnNull(null, "unsupported error(%s) received", error);
		}

		// The gkey is checked only here, after the CHE-status branch may already have returned, so
		// a CHE-status request with no work assignment can still mark its CHE unavailable.
		TlsEventGeneratorUtils.failOnNull(waGkey, "%s(%s) ignored for %s", error.getClass().getSimpleName(), errorMessage, inInvalidRequestResponse.getRequestID());
		TlsTransformerUtils.logAtDebug(LOGGER, "%s(%s) received for %s", error.getClass().getSimpleName(), errorMessage, inInvalidRequestResponse.getRequestID());

		// A drive-time request always takes the update branch. For other requests, an abort is
		// sent only when the WA is not already ACCEPTED, PENDING_COMPLETION, REJECTED or
		// PENDING_REJECTION. For example, a job error on a WA in one of those four states becomes
		// a progress update instead of an abort.
		if (!isDriveTimeResponse &&
				!WaStatusEnum.ACCEPTED.equals(waStatus) &&
				!WaStatusEnum.PENDING_COMPLETION.equals(waStatus) &&
				!WaStatusEnum.REJECTED.equals(waStatus) &&
				!WaStatusEnum.PENDING_REJECTION.equals(waStatus)) {

			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(
					TlsEventGeneratorUtils.chooseCheSpecificBusEvent(
							cheKind,
							BusEventTypeEnum.ECI_ASC_ORDER_ABORTED,
							BusEventTypeEnum.ECI_AGV_ORDER_ABORTED
					),
					waGkey,
					rejectAttrs
			));
		} else {
			// add Error details to successful WA
			Map<MetafieldId, Serializable> updateAttrs = new HashMap<MetafieldId, Serializable>(1);
			// The detail is "TLS:noDriveTimeResponse" for drive-time requests, and otherwise
			// "TLS:" followed by errorReason. rejectAttrs is not used on this path.
			updateAttrs.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, String.format(ERROR_DETAILS, isDriveTimeResponse ? ERROR_DETAILS_NO_DT : errorReason));

			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(
					TlsEventGeneratorUtils.chooseCheSpecificBusEvent(
							cheKind,
							BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED,
							BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED
					),
					waGkey,
					updateAttrs
			));
		}
	}

	@NotNull
	private static Serializable convertJobReasonCode2ProblemCode(@NotNull final CheKindEnum inCheKind, @Nullable final InvalidJobReasonEnum inReason) {
		if (inReason == null) {
			return "ECI_UNRECOGNIZED";
		}
		switch (inReason) {
			case CHE_NOT_AVAILABLE:
			case UNKNOWN_CHE:
			case WRONG_CONTROL_ENTITY:
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind, "ASC_NOT_AVAILABLE", "AGV_NOT_AVAILABLE");
			case NO_CONTAINER:
			case INVALID_TARGET_CONTAINER:
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind, "BLOCKMAP_ERROR", "DESTINATION_INVALID");
			case INVALID_TARGET:
			case INVALID_TARGET_ON_CHASSIS:
			case UNKNOWN_LOCATION:
			case JOBS_CANCELLING:
			case TARGET_REACHED_UPDATE_NOT_POSSIBLE:
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind, "VALIDATION_ERROR", "DESTINATION_INVALID");
			// Both variants name the same code, so the CHE kind makes no difference for
			// UNKNOWN_REASON.
			case UNKNOWN_REASON:
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind, "ECI_UNRECOGNIZED", "ECI_UNRECOGNIZED");
			default:
				return "ECI_UNRECOGNIZED";
		}
	}

	@NotNull
	private static Serializable convertContainerReasonCode2ProblemCode(@NotNull final CheKindEnum inCheKind, @NotNull final ContainerErrorReasonEnum inReason) {
		switch (inReason) {
			case CONTAINER_ALREADY_KNOWN:
			case INVALID_TIER:
			case TARGET_LOCATION_BLOCKED_BY_OTHER_CONTAINERS:
			case TARGET_STACK_FULL:
			case UNKNOWN_LOCATION:
			case UNKNOWN_CONTAINER:
			case STACK_BLOCKED:
			case MULTIPLE_CONTAINERS_FOUND:
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind, "BLOCKMAP_ERROR", "DESTINATION_INVALID");
			default:
				return "ECI_UNRECOGNIZED";
		}
	}

	/**
	 * Looks up the facade by the bean name "controlBizFacade" from the portal context on every
	 * call instead of holding it in a field.
	 */
	private static IControlBizFacade getControlBizFacade() {
		return (IControlBizFacade)PortalApplicationContext.getBean("controlBizFacade");
	}

	private static final Logger LOGGER = Logger.getLogger(InvalidRequestResponseGenerator.class);
	/**
	 * The format wraps the error reason or ERROR_DETAILS_NO_DT in a fixed TLS prefix for the WA's
	 * error-details field.
	 */
	private static final String ERROR_DETAILS = "TLS:%s";
	private static final String ERROR_DETAILS_NO_DT = "noDriveTimeResponse";
}
