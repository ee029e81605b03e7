/*
 * Turns a newly created yard move event into TLS requests. generateTlsRequest takes the event and
 * unit visit gkeys from the bus event and passes only DB_ENTITY_CREATED events to createRequests.
 * createRequests runs one transaction that reloads the move, drops moves that have no positions,
 * do not change position, or are not unit yard moves, and then picks a branch by destination. A
 * move from the yard to a TLS container exchange location (other than a gate move) yields remove
 * container requests. A move to a waterside transfer point yields an update job order request once
 * every container of its work assignment is available.
 */
package com.talbero.control.esb.tls.transformers.outbound;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.JobStepUpdateInfo;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.Request;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.esb.basetls.transformers.outbound.TlsTargetDoorInfo;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.ServicesField;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates TLS requests for newly created yard move events: remove container
 * requests when a unit moves from the yard to a TLS container exchange location,
 * and update job order requests when a unit reaches a waterside transfer point.
 */
public class MoveEventToRequestTransformer extends AbstractRequestTransformer {

	@SuppressWarnings("unchecked")
	@Override
	protected List<Request> generateTlsRequest(@NotNull IBusEvent inBusEvent, @NotNull UserContext inUserContext,
			@NotNull String inAdapterId, @NotNull BusEventTypeEnum inEventType) throws BizViolation {
		// Both gkeys are read as Long from the bus event; the asserts below only fire when Java
		// assertions are enabled.
		Long mveGkey = (Long)inBusEvent.getFieldValue(ServicesField.EVNT_GKEY);
		Long ufvGkey = (Long)inBusEvent.getFieldValue(ServicesMovesField.MVE_UFV);

		assert (mveGkey != null) : "null inMve gkey";
		assert (ufvGkey != null) : "null inUfv gkey";
		assert ("MoveEvent".equals(inBusEvent.getPrimaryEntityName())) :
				String.format("wrong primary entity type(%s)", inBusEvent.getPrimaryEntityName());

		List<Request> requests = null;
		// Any event type other than DB_ENTITY_CREATED returns null instead of an empty list.
		if (BusEventTypeEnum.DB_ENTITY_CREATED.equals(inEventType)) {
			requests = createRequests(inUserContext, inAdapterId, mveGkey, ufvGkey);
		}

		return (requests);
	}

	@Nullable
	private List<Request> createRequests(@NotNull final UserContext inUserContext,
										 @NotNull final String inAdapterId,
										 @NotNull final Long inMveGkey,
										 @NotNull final Long inUfvGkey) throws BizViolation {
		// The callback runs inside the transaction that PersistenceTemplate.invoke opens; each
		// early return skips setResult, so no request list is stored.
		CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				MoveEvent mve = MoveEvent.hydrate(inMveGkey);
				if (mve == null) {
					return;
				}

				LocPosition fromPos = mve.getMveFromPosition();
				if (fromPos == null) {
					return;
				}

				LocPosition toPos = mve.getMveToPosition();
				if (toPos == null) {
					return;
				}

				// A move whose from and to positions are the same has no physical change and
				// produces nothing.
				if (fromPos.isSamePosition(toPos)) {
					return;
				}

				if (!EventEnum.UNIT_YARD_MOVE.getId().equals(mve.getEventTypeId())) {
					return;
				}

				List<Request> requests = new ArrayList<>();

				try {

					if (TlsTransformerUtils.isTlsContainerExchangeLocation(toPos)) {

						if (fromPos.isYardPosition()) {
							if (!mve.isGateMove()) {
								// The request for the moved unit comes first;
								// addOtherUtrContainerRequests then appends to the same list, with
								// false as its first argument.
								requests.add(createRemoveContainerRequest(mve.getMveUfv(), toPos, null, inAdapterId));
								addOtherUtrContainerRequests(false, mve.getMveUfv(), toPos, inAdapterId, requests);
							}
						}

					} else if (toPos.isWatersideTransferPoint()) {
						UnitFacilityVisit ufv = mve.getMveUfv();
						if (ufv != null) {
							WorkInstruction itvWi = findItvWorkInstruction(ufv);
							// No ITV work instruction with a valid WA may have been found.
							boolean allowedToComplete = (itvWi != null);
							if (allowedToComplete) {
								WorkAssignment itvWa = itvWi.getWiItvWorkAssignment();
								if (itvWa == null) {
									TlsTransformerUtils.logAtError(LOGGER, "createRequests>doInTransaction() - itvWa is null for %s",
											itvWi.describeWi());
								} else {
									// Each work instruction of the assignment other than the ITV
									// one is checked for availability, and the flag keeps the
									// result of the last such check.
									List<WorkInstruction> twinWis = ControlUtils.listWisForWa(itvWa);
									for (WorkInstruction twinWi : twinWis) {

										if (!twinWi.equals(itvWi)) {
											allowedToComplete = isContainerAvailableForTransfer(twinWi);
										}
									}

									TlsTransformerUtils.logAtDebug(LOGGER, "MoveEvent@WS-TP WA-status %s, allowedToComplete=%s",
											itvWa.getWorkassignmentStatusEnum(), allowedToComplete);
									if (allowedToComplete) {
										WorkInstruction ascWi = getControlFinder().findRelatedAscWi(itvWi);
										// A pick target is added only when the related ASC work
										// instruction aimed elsewhere; if its to-position equals
										// this transfer point, the position is not updated.
										boolean updatePosition = (ascWi != null && !toPos.isSamePosition(ascWi.getWiToPosition()));
										requests.add(createUpdateJobOrderRequest(inUserContext, inAdapterId, itvWa, itvWi,
												ufv.getUfvLastKnownPosition(), allowedToComplete, updatePosition));
									}
								}
							}
						}
					}
					// The list is stored even when empty; for example, a gate move to an exchange
					// location returns an empty list.
					setResult(requests);

				} catch (BizViolation inBizViolation) {
					LOGGER.info(ExceptionUtils.getCaughtThrowableMessage(inBizViolation, "caught"));
					ContextHelper.getThreadMessageCollector().registerExceptions(inBizViolation);
				}

			}
		};

		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
		// If the collector returned by invoke has an error, it is turned into a BizViolation and
		// thrown, so the caller gets an exception instead of a partial result.
		MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
		if (messageCollector.hasError()) {
			throw CarinaUtils.convertToBizViolation(messageCollector);
		}

		return (List<Request>) persistenceTemplate.getResult();
	}

	/**
	 * A work assignment counts only if it is non-null and active, its status is neither UNKNOWN
	 * nor PENDING_REJECTION, and its move purpose is not ITV_DELIVER.
	 */
	private static boolean isWaStatusValid(WorkAssignment inWa) {
		return inWa != null &&
				inWa.hasSomeActiveStatus() &&
				!WaStatusEnum.UNKNOWN.equals(inWa.getWorkassignmentStatusEnum()) &&
				!WaStatusEnum.PENDING_REJECTION.equals(inWa.getWorkassignmentStatusEnum()) &&
				!WaMovePurposeEnum.ITV_DELIVER.equals(inWa.getWorkassignmentMovePurposeEnum());
	}

	@Nullable
	private static WorkInstruction findItvWorkInstruction(UnitFacilityVisit inUfv) {
		// Walks the unit's chain of next work instructions until one has an ITV work assignment
		// that passes isWaStatusValid; returns null if the chain is empty or ends without one.
		WorkInstruction wi = inUfv.getNextWorkInstruction();
		boolean found = (wi == null || isWaStatusValid(wi.getWiItvWorkAssignment()));

		while (!found && wi.getNextWorkInstruction() != null) {
			wi = wi.getNextWorkInstruction();
			found = (wi == null || isWaStatusValid(wi.getWiItvWorkAssignment()));
		}

		return (found ? wi : null);
	}

	private boolean isContainerAvailableForTransfer(WorkInstruction inWi) {
		LocPosition wiFromPos = inWi.getWiFromPosition();
		LocPosition ufvLastPos = inWi.getWiUfv().getUfvLastKnownPosition();

		// A collection position that is null, or is a yard position but not a transfer zone, means
		// the container is not collected from a transfer zone.
		boolean ctrCollectionPosIsNotTz = (wiFromPos == null || (wiFromPos.isYardPosition() && !wiFromPos.isTransferZone()));
		boolean ctrIsNotAtTz = (ufvLastPos == null || !ufvLastPos.isSamePosition(wiFromPos));

		// True only when the work instruction collects from a transfer zone (or from a non-yard
		// position) and the unit's last known position equals that from-position.
		return (!ctrCollectionPosIsNotTz && !ctrIsNotAtTz);
	}

	@Nullable
	private UpdateJobOrderRequest createUpdateJobOrderRequest(@NotNull final UserContext inUserContext,
															  @NotNull final String inAdapterId,
															  @NotNull WorkAssignment inWa,
															  @NotNull WorkInstruction inWi,
															  @Nullable LocPosition inLastKnownPosition,
															  boolean inAllowedToComplete,
															  boolean inUpdatePickPosition) {

		// The job id "WA-" + gkey matches the request id without the "-UPDATE" suffix, and carries
		// the inherited update counter.
		String waId = "WA-" + inWa.getWorkassignmentGkey();
		JobIdentification jobId = new JobIdentification();
		jobId.setValue(waId);
		jobId.setUpdateCounter(getUpdateCounter());

		UpdateJobOrderRequest updateJobOrderRequest = new UpdateJobOrderRequest();
		updateJobOrderRequest.setRequestID("WA-" + inWa.getWorkassignmentGkey() + "-UPDATE");
		updateJobOrderRequest.setTimestamp(getTimestamp());
		updateJobOrderRequest.setID(jobId);
		updateJobOrderRequest.setCHEID(inWa.getWorkassignmentChe().getCheShortName());

		UpdateJobOrderRequest.UpdateJobSteps jobSteps = new UpdateJobOrderRequest.UpdateJobSteps();
		updateJobOrderRequest.setUpdateJobSteps(jobSteps);

		JobStepUpdateInfo updInfo = new JobStepUpdateInfo();
		updInfo.setID(1L);

		// Allowed-to-complete is set only when true; otherwise the step leaves it unset.
		if (inAllowedToComplete) {
			updInfo.setAllowedToComplete(inAllowedToComplete);
		}

		// If building the PICK target fails, the error is registered on the thread collector and
		// the step is still added without a target.
		if (inUpdatePickPosition) {
			try {
				updInfo.setTarget(getTargetFactory().createSingleTargetSubclass(JobTypeEnum.PICK, inWi,
						inLastKnownPosition, new TlsTargetDoorInfo(), inAdapterId));
			} catch (BizViolation bizViolation) {
				LOGGER.info(ExceptionUtils.getCaughtThrowableMessage(bizViolation, "caught"));
				ContextHelper.getThreadMessageCollector().registerExceptions(bizViolation);
			}
		}

		// The request always carries exactly one job step, with id 1.
		jobSteps.getJobStep().add(updInfo);

		TlsTransformerUtils.logAtDebug(LOGGER, "Created UpdateJobOrderRequest for WA(%s)", inWa.getWorkassignmentGkey());
		return (updateJobOrderRequest);
	}

	private static final Logger LOGGER = Logger.getLogger(MoveEventToRequestTransformer.class);
}
