/*
 * Converts an inbound TLS job event into at most one ECI work-assignment bus event, which is
 * appended to the caller's output collection. handleTlsEvent casts the event and hands it to
 * handleJobEvent. That method resolves the work-assignment gkey from the job ID, loads the WA's
 * CHE kind, status and move purpose, and then branches on the concrete job-information subtype:
 * status updates, target-locked notices, rejections and interruptions. The static helpers map job
 * statuses and rejection reasons onto bus event types and problem codes, using the CHE kind to
 * pick yard-crane (ASC) or auto-shuttle (AGV) variants. Any case that cannot be mapped is logged
 * and produces no event.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.beans.tls.JobEvent;
import com.talbero.control.beans.tls.JobInformation;
import com.talbero.control.beans.tls.JobInformationBase;
import com.talbero.control.beans.tls.JobInformationTargetLocked;
import com.talbero.control.beans.tls.JobInterruptedInformation;
import com.talbero.control.beans.tls.JobInterruptionReasonEnum;
import com.talbero.control.beans.tls.JobRejectedInformation;
import com.talbero.control.beans.tls.JobRejectionReasonEnum;
import com.talbero.control.beans.tls.JobStatusEnum;
import com.talbero.control.beans.tls.ReportingContainerIdentification;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns TLS job events into ECI work-assignment bus events.
 */
public class JobEventGenerator extends AbstractTlsEventGenerator {

	// ----------------------------------------------------
	@Override
	protected void handleTlsEvent(@NotNull Event inEvent
			, @NotNull String inAdapterId
			, @NotNull Collection<IBusEvent> inOutEvents) throws BizFailure {
		// The cast expects the caller to route only JobEvent instances here; any other Event
		// subtype would raise ClassCastException.
		JobEvent jobEvent = (JobEvent) inEvent;
		handleJobEvent(jobEvent, inAdapterId, inOutEvents);
	}

	// ----------------------------------------------------
	/**
	 * Creates the bus event matching the kind of job information carried by the event.
	 *
	 * @param inJobEvent
	 * @param inAdapterId
	 * @param inOutEvents
	 */
	private void handleJobEvent(@NotNull final JobEvent inJobEvent
			, @NotNull final String inAdapterId
			, @NotNull final Collection<IBusEvent> inOutEvents) {

		// Every branch below needs the job information, so a missing one is rejected before any
		// lookup is done.
		JobInformationBase jobInfoBase = inJobEvent.getJobInformation();
		TlsEventGeneratorUtils.failOnNull(jobInfoBase, "null getJobInformation() returned for(%s)", inJobEvent);

		// The WA gkey is derived from the TLS job ID by the shared utility; the event is attached
		// to this WA in every branch.
		Long waGkey = TlsEventGeneratorUtils.getWaGkeyFromJobID(jobInfoBase.getJobID(), inJobEvent);
		if (waGkey == null) {
			return; // NOOP; bad jobID
		}
		EciEventHelper eciEventHelper = getEciEventHelper(inAdapterId);

		// The collector gathers problems reported by the facade load, and assertNoErrors inspects
		// it before the loaded values are read.
		final MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		// Only these three fields are requested; they are all the later branches read from the WA.
		ValueSource waVao = EciConfigurationHelper.getEciBizFacade().loadWaValues(
				eciEventHelper.getUserContext(), mc, waGkey,
				ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		AbstractEciEventGenerator.assertNoErrors(mc);
		TlsEventGeneratorUtils.failOnNull(waVao, "%s for WA(%s) while processing(%s)", "loadWaValues failed", waGkey, inJobEvent);

		// CHE kind is the one loaded field treated as mandatory, because every mapping below
		// chooses between ASC and AGV variants by it.
		CheKindEnum cheKind = (CheKindEnum) waVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
		TlsEventGeneratorUtils.failOnNull(cheKind, "%s for WA(%s) while processing(%s)", "missing field(%s) value", ControlCompoundField.WA_CHE_KIND_ENUM, waGkey, inJobEvent);

		// Status and move purpose may be null. The status mapping treats a null status as unknown,
		// and the target-locked check compares against a constant, so a null purpose simply yields
		// no event.
		WaStatusEnum waStatus = (WaStatusEnum) waVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		WaMovePurposeEnum waMovePurpose = (WaMovePurposeEnum) waVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);

		if (jobInfoBase instanceof JobInformation) {
			JobInformation jobInfo = (JobInformation) jobInfoBase;
			JobStatusEnum jobStatus = jobInfo.getStatus();
			// A null result means the status has no bus event for this CHE kind, or the WA already
			// holds the state the event would report.
			BusEventTypeEnum busEventType = convertJobStatus2BusEventType(cheKind, jobStatus, waStatus);
			if (busEventType == null) {
				LogUtils.forceLogAtInfo(LOGGER, String.format(LOG_JOB_EVENT_STATUS, "No BusEvent send", waGkey, waStatus, jobStatus));
				return;
			}

			// All bus-events require WA-gkey and a set of attributes
			Map<MetafieldId,Serializable> attrMap;
			// Only rejected and aborted events carry problem data. For a yard crane with job
			// status CANCELLED and WA status REJECTED, this receives ECI_ASC_ORDER_REJECTED and
			// fills three attributes, whereas CANCEL_ACCEPTED gets an empty map.
			if (isErrorBusEvent(busEventType)) {
				attrMap = new HashMap<>(3);
				attrMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, TlsEventGeneratorUtils.chooseCheSpecificError(cheKind, "ABORTED_BY_OPERATOR", "ROUTE_REJECTED"));
				attrMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, jobStatus.value());
				attrMap.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, jobStatus.value());
			} else {
				// The empty map is immutable, so nothing downstream can add attributes to it.
				attrMap = Collections.emptyMap();
			}

			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(busEventType, waGkey, attrMap));

		} else if (jobInfoBase instanceof JobInformationTargetLocked) {
			// Target-locked notices are forwarded only for ITV_RECEIVE moves; any other purpose,
			// including null, is logged at debug and dropped.
			if (!WaMovePurposeEnum.ITV_RECEIVE.equals(waMovePurpose)) {
				LOGGER.debug(String.format("Target locked message is applicable only for ITV_RECEIVE, no BusEvent sent for WA gkey %s and status %s", waGkey, waStatus));
				return;
			}
			JobInformationTargetLocked jobInfo = (JobInformationTargetLocked) jobInfoBase;
			TlsEventGeneratorUtils.failOnNull(jobInfo, "%s for WA(%s) while processing(%s)", "target locked job info", waGkey, inJobEvent);
			List<ReportingContainerIdentification> targetList = jobInfo.getTargetContainerID();
			TlsEventGeneratorUtils.failOnNull(targetList, "%s for WA(%s) while processing(%s)", "target container ids", waGkey, inJobEvent);
			// An empty target list leaves nothing to report, so no event is sent.
			if (targetList.isEmpty()) {
				LogUtils.forceLogAtInfo(LOGGER, String.format(LOG_JOB_EVENT_LOCKED, "No BusEvent send", waGkey, waStatus, "no containers found"));
				return;
			}

			// Container IDs are joined with single spaces, for example targets A and B give "A B".
			// The first ID is also kept on its own for the QC lookup below.
			String firstCntrRefId = null;
			StringBuilder cntrRefIds = new StringBuilder();
			for (ReportingContainerIdentification target : targetList) {
				if (target.getContainerID() != null && target.getContainerID().getID() != null) {

					if (firstCntrRefId == null) {
						firstCntrRefId = target.getContainerID().getID();
						cntrRefIds.append(firstCntrRefId);
					} else {
						cntrRefIds.append(" " + target.getContainerID().getID());
					}
				} else {
					// One target without a container ID drops the whole event, including the IDs
					// already collected.
					LogUtils.forceLogAtInfo(LOGGER, String.format(LOG_JOB_EVENT_LOCKED, "No BusEvent send", waGkey, waStatus, "no container-id"));
					return;
				}
			}

			// The QC-side work assignment is looked up from the first container ID only, reusing
			// the same message collector.
			ValueSource qcWaVao = EciConfigurationHelper.getEciBizFacade()
					.loadWaValuesForCntrRefId(eciEventHelper.getUserContext(), mc, firstCntrRefId, ArgoField.WORKASSIGNMENT_GKEY);
			if (qcWaVao == null) {
				LogUtils.forceLogAtInfo(LOGGER, String.format(LOG_JOB_EVENT_LOCKED, "No BusEvent send", waGkey, waStatus, "no proper QC wa-gkey"));
				return;
			}
			Long qcWaGkey = (Long) qcWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);

			// The event is still raised against the job's own WA gkey, while the QC WA gkey
			// travels only as an attribute.
			BusEventTypeEnum busEventType = BusEventTypeEnum.ECI_ASH_LIFT_TARGET_LOCKED;
			Map<MetafieldId,Serializable> attrMap = new HashMap<>(3);
			// The joined ID string is used both as the unit references and as the transaction ID.
			attrMap.put(EciBizMetafield.ECI_UNIT_REFERENCES, cntrRefIds.toString());
			attrMap.put(EciBizMetafield.ECI_WORK_ASSIGNMENT, qcWaGkey);
			attrMap.put(EciBizMetafield.ECI_TRANSACTION_ID, cntrRefIds.toString());

			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(busEventType, waGkey, attrMap));

		} else if (jobInfoBase instanceof JobRejectedInformation) {
			JobRejectedInformation jobAbortedInfo = (JobRejectedInformation) jobInfoBase;
			// mis-using this JobEvent as a JobCancelled subst
			JobStatusEnum jobStatus = JobStatusEnum.CANCELLED;

			// The reason code is dereferenced directly here, so this branch expects one to be
			// present, unlike the interrupted branch.
			TlsTransformerUtils.logAtDebug(LOGGER, "TLS JobEvent for job(%s) returned abort code(%s)", waGkey, jobAbortedInfo.getReasonCode().value());

			// With the status fixed to CANCELLED, the event type depends only on CHE kind and WA
			// status: PENDING_REJECTION gives cancel-accepted, REJECTED gives rejected, and
			// anything else gives aborted.
			BusEventTypeEnum busEventType = convertJobStatus2BusEventType(cheKind, jobStatus, waStatus);
			if (busEventType == null) {
				LogUtils.forceLogAtInfo(LOGGER, String.format(LOG_JOB_EVENT_STATUS, "No BusEvent send", waGkey, waStatus, jobStatus));
				return;
			}

			// All bus-events require WA-gkey and a set of attributes
			Map<MetafieldId, Serializable> attrMap = new HashMap<>(4);
			JobRejectionReasonEnum jobAbortReasonCode = jobAbortedInfo.getReasonCode();
			String problemCode = convertReasonCode2ProblemCode(cheKind, jobAbortReasonCode);

			// Unlike the status branch, problem code and detail are attached whatever cancel event
			// type was chosen.
			attrMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, problemCode);
			attrMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, jobAbortReasonCode.value());
			// Only INVALID_DOOR_DIRECTION adds an abort type; every other reason leaves that
			// attribute unset.
			switch(jobAbortReasonCode) {
				case INVALID_DOOR_DIRECTION:
					attrMap.put(EciBizMetafield.ECI_ABORT_TYPE, WaAbortTypeEnum.ABORT_ON_DOOR_DIRECTION);
					break;

				default:
					break;
			}
			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(busEventType, waGkey, attrMap));

		} else if (jobInfoBase instanceof JobInterruptedInformation) {
			JobInterruptedInformation jobInterruptedInfo = (JobInterruptedInformation) jobInfoBase;

			// The interruption reason may be absent, so it is null-guarded both when logged and
			// when written to the attributes.
			TlsTransformerUtils.logAtDebug(LOGGER, "TLS JobEvent for job(%s) returned interrupted code(%s)", waGkey,
					jobInterruptedInfo.getReasonCode() != null ? jobInterruptedInfo.getReasonCode().value() : null);

			// Interruptions are reported as order progress updates rather than as aborts, chosen
			// by CHE kind.
			BusEventTypeEnum busEventType = TlsEventGeneratorUtils.chooseCheSpecificBusEvent(cheKind, BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED, BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED);
			Map<MetafieldId,Serializable> attrMap = new HashMap<>(1);

			JobInterruptionReasonEnum jobReasonCode = jobInterruptedInfo.getReasonCode();
			// String concatenation turns a missing reason into the text "TLS-interrupted:null".
			attrMap.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, "TLS-interrupted:" + (jobReasonCode != null ? jobReasonCode.value() : null));
			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(busEventType, waGkey, attrMap));

		} else {
			// Unknown job-information subtypes are logged with their class name and produce no
			// event.
			LogUtils.forceLogAtInfo(LOGGER, String.format("unsupported InformationBase instance of type(%s)", jobInfoBase.getClass().getName()));
		}
	}

	// ----------------------------------------------------
	/**
	 * Simple mapping of JobEventStatus onto BusEventType.
	 *
	 * @param inCheKind
	 * @param inJobStatus
	 * @param inWaStatus
	 * @return See mapping above; or null (NOOP)
	 */
	@Nullable
	private static BusEventTypeEnum convertJobStatus2BusEventType(
			@Nullable CheKindEnum inCheKind
			, @NotNull JobStatusEnum inJobStatus
			, @Nullable WaStatusEnum inWaStatus) {
		// CHE kinds that are neither yard crane nor auto shuttle skip both switches and reach the
		// null return below.
		if (Che.isYardCrane(inCheKind)) {
			switch (inJobStatus) {
			case QUEUED:
				return BusEventTypeEnum.ECI_ASC_ORDER_ENTERED;
			// Example: job PROCESSING with WA status ACCEPTED returns null, so nothing is sent.
			// With WA status null, ECI_ASC_ORDER_ACCEPTED is returned.
			case PROCESSING:
				return ifWaStatusDiffers(
							BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED
							, WaStatusEnum.ACCEPTED
							, inWaStatus);
			case CANCELLED:
				// The current WA status tells apart a cancel the WA was waiting for, a rejection
				// already recorded, and an unexpected cancel.
				if(WaStatusEnum.PENDING_REJECTION.equals(inWaStatus)) {
					return BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED;
				}
				if(WaStatusEnum.REJECTED.equals(inWaStatus)) {
					return BusEventTypeEnum.ECI_ASC_ORDER_REJECTED;
				}
				// actually some odd status was met; but cancelled is still the best fit
				return BusEventTypeEnum.ECI_ASC_ORDER_ABORTED;
			// Completion with and without deviation raise the same completed event.
			case COMPLETED:
			case COMPLETED_WITH_DEVIATION:
				return BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED;
			}

		} else if (Che.isAutoShuttle(inCheKind)) {
			// This mirrors the yard-crane mapping case for case with the AGV event types.
			switch (inJobStatus) {
			case QUEUED:
				return BusEventTypeEnum.ECI_AGV_ORDER_ENTERED;
			case PROCESSING:
				return ifWaStatusDiffers(
						BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED
						, WaStatusEnum.ACCEPTED
						, inWaStatus);
			case CANCELLED:
				if(WaStatusEnum.PENDING_REJECTION.equals(inWaStatus)) {
					return BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED;
				}
				if(WaStatusEnum.REJECTED.equals(inWaStatus)) {
					return BusEventTypeEnum.ECI_AGV_ORDER_REJECTED;
				}
				// actually some odd status was met; but cancelled is still the best fit
				return BusEventTypeEnum.ECI_AGV_ORDER_ABORTED;
			case COMPLETED:
			case COMPLETED_WITH_DEVIATION:
				return BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED;
			}
		}

		// Reached for job statuses that no case handles, and for unsupported CHE kinds; the caller
		// then logs and sends nothing.
		TlsTransformerUtils.logAtDebug(LOGGER, "unsupported TLS JobEvent status(%s) to handle for CheKind(%s); response ignored", inJobStatus, inCheKind != null ? inCheKind.getName(): null);
		return null;
	}

	// ----------------------------------------------------
	/**
	 * Simple comparison of WA statuses and returning result.
	 *
	 * @param inBusEventType
	 * @param inEventWaStatus
	 * @param inCurrentWaStatus
	 * @return Original bus-type if WA-statuses differ; null otherwise (noop)
	 */
	@Nullable
	private static BusEventTypeEnum ifWaStatusDiffers(@NotNull BusEventTypeEnum inBusEventType
			, @NotNull WaStatusEnum inEventWaStatus
			, @Nullable WaStatusEnum inCurrentWaStatus) {
		// An unknown current status cannot be compared, so the event is sent rather than
		// suppressed.
		if (inCurrentWaStatus == null) { /** we dont know wa status yet... */
			return inBusEventType;
		}
		// Suppresses duplicates. Sending ACCEPTED to a WA already ACCEPTED yields null, while any
		// other current status passes the event through.
		return (inEventWaStatus.equals(inCurrentWaStatus) ? null : inBusEventType);
	}

	// ----------------------------------------------------
	/**
	 * Whether the bus event reports a rejected or aborted order.
	 *
	 * @param inBusEventType
	 * @return true for the rejected and aborted ASC/AGV order events
	 */
	private static boolean isErrorBusEvent(@NotNull BusEventTypeEnum inBusEventType) {
		// Cancel-accepted, entered, accepted and completed events are not counted as errors, so
		// they carry no problem attributes.
		return BusEventTypeEnum.ECI_ASC_ORDER_REJECTED.equals(inBusEventType)
			|| BusEventTypeEnum.ECI_AGV_ORDER_REJECTED.equals(inBusEventType)
			|| BusEventTypeEnum.ECI_ASC_ORDER_ABORTED.equals(inBusEventType)
			|| BusEventTypeEnum.ECI_AGV_ORDER_ABORTED.equals(inBusEventType);
	}

	// ----------------------------------------------------
	/**
	 * Mapping of TLS rejection reasons onto ECI problem codes.
	 * @param inCheKind
	 * @param inReason
	 * @return Specific description of ProblemCode.
	 */
	@NotNull
	private static String convertReasonCode2ProblemCode(@Nullable CheKindEnum inCheKind
			, @NotNull JobRejectionReasonEnum inReason) {

		// Each group returns one of two candidate codes, chosen by CHE kind in
		// chooseCheSpecificError. The group comments list the two candidates in call order.
		switch (inReason) {
			// === VALIDATION_ERROR, DESTINATION_INVALID ===
			case INVALID_DOOR_DIRECTION:
			case CONTAINER_CARRIED_BY_VEHICLE:
			case CONTAINER_NOT_CARRIED_BY_VEHICLE:
			case CONTAINER_NOT_FOUND:
			case INVALID_COMPOSITION_ORDER:
			case INVALID_CONTAINER_CARRIED_BY_VEHICLE:
			case UNKNOWN_DOOR_DIRECTION:
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind
						, "VALIDATION_ERROR"
						, "DESTINATION_INVALID");

			// === CHE_RESTRICTION_ERROR, CHE_RESTRICTION_ERROR ===
			case CHE_RESTRICTION_ERROR:
				// Both candidates are identical, so the CHE kind does not affect the result here.
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind
						, "CHE_RESTRICTION_ERROR"
						, "CHE_RESTRICTION_ERROR");

			// === BLOCKMAP_ERROR, INVALID_TIER ===
			case INVALID_TIER:
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind
						, "BLOCKMAP_ERROR"
						, "INVALID_TIER");

			// === BLOCKMAP_ERROR, DESTINATION_INVALID ===
			case CONTAINER_NOT_ON_TOP_OF_STACK:
			case CONTAINER_DOES_NOT_FIT_TO_STACK:
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind
						, "BLOCKMAP_ERROR"
						, "DESTINATION_INVALID");

			// === BLOCKMAP_ERROR, DESTINATION_UNREACHABLE ===
			case INVALID_STACK_DURING_EXECUTION:
			case NEIGHBOUR_STACK_TOO_HIGH:
			case STACK_NOT_ALLOWED_FOR_GROUNDING:
			case STACK_TOO_HIGH:
			case STACK_BLOCKED:
			case TRANSFER_AREA_NOT_AVAILABLE:
			case TARGET_STACK_NOT_REACHABLE:
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind
						, "BLOCKMAP_ERROR"
						, "DESTINATION_UNREACHABLE");

			// === VALIDATION_ERROR, DESTINATION_INVALID ===
			case FROM_UI_CHASSIS_NOT_THERE:
			case FROM_UI_INVALID_CHASSIS:
			case FROM_UI_INVALID_DOOR_DIRECTION:
			case FROM_UI_REJECTED:
			// Interruption timeouts are reported with the same validation codes as the
			// UI-originated rejections.
			case INTERRUPTION_TIMEOUT:
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind
						, "VALIDATION_ERROR"
						, "DESTINATION_INVALID");

			// === COULD_NOT_PICK_AS_TWIN, COULD_NOT_PICK_AS_TWIN
			case COULD_NOT_PICK_AS_TWIN:
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind
						, "COULD_NOT_PICK_AS_TWIN"
						, "COULD_NOT_PICK_AS_TWIN");

			// === COULD_NOT_PICK, COULD_NOT_PICK
			case COULD_NOT_PICK_CONTAINER:
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind
						, "COULD_NOT_PICK"
						, "COULD_NOT_PICK");

			// === null, NO_IDENTIFIED_CTR_AVAILABLE_AT_BR
			case NO_IDENTIFIED_CONTAINER_AVAILABLEIN_BACKREACH:
				// The first candidate is null, so for one CHE kind the code is whatever
				// chooseCheSpecificError yields for a null choice.
				return TlsEventGeneratorUtils.chooseCheSpecificError(inCheKind
						, null
						, "NO_IDENTIFIED_CTR_AVAILABLE_AT_BR");

			// === ECI_UNRECOGNIZED
			default:
                // Any reason not listed gets this fixed code, whatever the CHE kind.
                return "ECI_UNRECOGNIZED";
		}
	}

	// ----------------------------------------------------
	// --------------- Data Members and Types -------------
	// ----------------------------------------------------
	private static final Logger LOGGER = Logger.getLogger(JobEventGenerator.class);

	/**
	 * Four placeholders: action text, WA gkey, current WA status and the job status that found no
	 * mapping.
	 */
	private static final String LOG_JOB_EVENT_STATUS = "%s for WA-gkey(%s), Current WA status(%s), JobEventStatus(%s)";
	/**
	 * Four placeholders: action text, WA gkey, current WA status and a short reason why the
	 * target-locked event was dropped.
	 */
	private static final String LOG_JOB_EVENT_LOCKED = "%s for WA-gkey(%s), Current WA status(%s), Targets(%s)";
	/**
	 * Three placeholders: event name, WA gkey and rejection reason.
	 */
	private static final String LOG_JOB_EVENT_REJECT = "Sending %s for WA-gkey(%s), RejectReason(%s)";
}
