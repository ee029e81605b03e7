/*
 * Turns work-assignment bus events into TLS requests, choosing the kind of request from the
 * assignment status carried in the event. A SENDING assignment gets container add or update
 * requests plus one AddJobOrderRequest, built inside a persistence transaction. A PENDING_DISPATCH
 * assignment gets a DriveTimeRequest, and the cancel statuses get a CancelJobOrderRequest. Job IDs
 * take the form "WA-<gkey>" in both the add and the cancel path, so a cancel names the job an
 * earlier add created. The transaction-based builders hand their list back through setResult and
 * getResult and throw a BizViolation when the returned collector has errors or the result is null.
 */
package com.talbero.control.esb.tls.transformers.outbound;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CancelJobOrderRequest;
import com.talbero.control.beans.tls.ContainerErrorReasonEnum;
import com.talbero.control.beans.tls.DriveTimePositionBase;
import com.talbero.control.beans.tls.DriveTimeQuery;
import com.talbero.control.beans.tls.DriveTimeRequest;
import com.talbero.control.beans.tls.InvalidJobReasonEnum;
import com.talbero.control.beans.tls.Job;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.JobRejectionReasonEnum;
import com.talbero.control.beans.tls.JobStep;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.JobsToCancelEnum;
import com.talbero.control.beans.tls.Request;
import com.talbero.control.beans.tls.TargetBase;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.basetls.transformers.outbound.TlsTargetDoorInfo;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates TLS requests (AddJob, DriveTime, CancelJob) for Work Assignment events
 *
 */
public class WaEventToJobRequestTransformer extends AbstractRequestTransformer {

	/**
	 * Checks the statuses in a fixed order and returns null for any status it does not handle.
	 * REJECTED leads to a cancel only when the error details match the hard-reset text exactly;
	 * any other REJECTED event produces nothing.
	 */
	@Override
	@Nullable
	protected List<Request> generateTlsRequest(@NotNull IBusEvent inBusEvent,
											   @NotNull UserContext inUserContext,
											   @NotNull String inAdapterId,
											   @NotNull BusEventTypeEnum inEventType) throws BizViolation {
		final Long workAssignmentGkey = (Long) inBusEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
		// These asserts run only when assertions are enabled, so a null gkey is not stopped here
		// in normal runs.
		assert workAssignmentGkey != null : "null work assignment gkey";
        assert "WorkAssignment".equals(inBusEvent.getPrimaryEntityName()) : String
                .format("wrong primary key type(%s)", inBusEvent.getPrimaryEntityName());

		//Set some variables to check if we need to do a work assignment PENDING/REJECT/ABORT
		final WaStatusEnum waStatus = (WaStatusEnum) inBusEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		// String.valueOf turns a missing field value into the text "null", so the equals check
		// below never sees a null reference.
		final String waErrorDetails = String.valueOf(inBusEvent.getFieldValue(ArgoField.WORKASSIGNMENT_ERROR_DETAILS));

		if (WaStatusEnum.SENDING.equals(waStatus)) {
			return createWaSendingRequests(inUserContext, inAdapterId, workAssignmentGkey);
		} else if (WaStatusEnum.PENDING_DISPATCH.equals(waStatus)) {
			return createDriveTimeRequest(inUserContext, workAssignmentGkey);
		} else if ((WaStatusEnum.REJECTED.equals(waStatus) && "CHE hard-reset by the user".equals(waErrorDetails))
			  	   || WaStatusEnum.PENDING_REJECTION.equals(waStatus) || WaStatusEnum.ABORTED.equals(waStatus)) {
			return createCancelOrderRequest(inUserContext, workAssignmentGkey);
		}

        //might not generate anything since WA is not on the right status.
        return null;
	}

	/**
	 * Creates an add job and target(+addContainer) request for sending WA to the TOS and CHE
	 *
	 * @param inUserContext  - context for transaction
	 * @param inAdapterId    - TLS-adapter id
	 * @param inWaGkey       - WA primary key
	 * @return               - the container and AddJob requests for TLS
	 * @throws BizViolation  - if the transaction reported errors or no request could be created
	 */
	private List<Request> createWaSendingRequests(@NotNull final UserContext inUserContext,
												  @NotNull final String inAdapterId,
												  @NotNull final Long inWaGkey) throws BizViolation {
		// The callback's body runs inside the transaction opened by PersistenceTemplate.invoke.
		// Its output reaches the caller only through setResult, which is read back with getResult
		// after invoke returns.
		CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {

			@Override
			protected void doInTransaction() {
				WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
				// The capacity is only a starting size; the list grows to one container request
				// per WI, any other-UTR requests, and the job request last.
				List<Request> requests = new ArrayList<>(2);

				//For the WA, get the list of WIs that are to be executed
				List<WorkInstruction> wis = ControlUtils.listWisForWa(wa);
				//If there are WIs, process them into a place that the TLS-CHE can use.
				if (wis != null && !wis.isEmpty()) {
					// A BizViolation from any WI abandons the whole batch. It returns before
					// setResult, so container requests already built for earlier WIs are dropped.
					try {
						for(WorkInstruction wi : wis) {
							LocPosition fromPos = wi.getWiFromPosition();
							// A WI with no from-position adds no container request but is still
							// passed to the job builder below.
							if (fromPos != null) {
								Request contRequest = null;
								//If WI is not RECEIVE, then check if we should add a new container.
								if (!wi.isGateReceive() && TlsTransformerUtils.isTlsContainerExchangeLocation(fromPos)) {
									//since exChange - call add that will set it to correct exchange pos if any
									contRequest = createAddContainerRequest(wi.getWiUfv(), fromPos, inAdapterId);
									// Appends straight to requests, so these other-UTR requests
									// land ahead of this WI's own container request.
									addOtherUtrContainerRequests(true, wi.getWiUfv(), fromPos, inAdapterId, requests);
								}
								//for WI's that are starting to carry AND QC-Accessible -> update, but prio to AddToJob
								if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wi.getWiMoveStage()) && fromPos.isQcAccessiblePosition()) {
									// Replaces any add request chosen above, so the update wins
									// when both conditions hold; other-UTR requests already
									// appended stay in the list.
									contRequest = createUpdateContainerRequest(wi, fromPos, inAdapterId);
								}
								//If any container request managed to be created add it.
								if (contRequest != null) {
									requests.add(contRequest);
								}
							}
						}
						//Create the job, each target gets 1 job step.
						Request jobRequest = createAddJobOrderRequest(inUserContext, inAdapterId, wa, wis);
						if (jobRequest != null) {
							requests.add(jobRequest);
						}
					} catch (BizViolation bizViolation) {
						LOGGER.info(ExceptionUtils.getCaughtThrowableMessage(bizViolation, "caught"));
						ContextHelper.getThreadMessageCollector().registerExceptions(bizViolation);
						return;
					}
					setResult(requests);

				} else if (wa.isWorkAssignmentWowi()) {
					DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(wa);
					if (di != null) {
						//Create the job, each target gets 1 job step.
						Request jobRequest = createAddJobOrderRequest(inUserContext, inAdapterId, wa, di);
						if (jobRequest != null) {
							requests.add(jobRequest);
						}
						setResult(requests);
					} else {
						TlsTransformerUtils.logAtInfo(LOGGER, "can't do it since no WIs or DI found for WA(%s)", wa);
						// A null result makes the outer method throw ECI_PROCESSING_ERROR after
						// the transaction.
						setResult(null);
					}
				} else {
					TlsTransformerUtils.logAtInfo(LOGGER, "can't do it since no WIs or DI found for WA(%s)", wa);
					setResult(null);
				}
			}
		};

		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
		MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
		// Errors collected during the transaction are rethrown as one BizViolation before the
		// result is read.
		if (messageCollector.hasError()) {
			throw CarinaUtils.convertToBizViolation(messageCollector);
		}
		// Unchecked cast of the value the callback stored with setResult.
		List<Request> requests = (List<Request>) persistenceTemplate.getResult();
		if (requests == null) {
			throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
			                          "could not create any TLS request for WA SENDING due to previous error");
		}
		return requests;
	}

	/**
	 * Creates an {@link AddJobOrderRequest} with single- or twin-targets based on the given WI(s).
	 *
	 * @param inUserContext  - context for transaction
	 * @param inAdapterId    - TLS-adapter id
	 * @param inWa           - WA bizObj
	 * @param inWis          - given WI(s) to be reflected in the job
	 * @return               - an AddJob request for TLS, or null if none could be created
	 */
	@Nullable
	protected AddJobOrderRequest createAddJobOrderRequest(@NotNull UserContext inUserContext,
														  @NotNull String inAdapterId,
														  @NotNull WorkAssignment inWa,
														  @NotNull List<WorkInstruction> inWis) {
		// Either target stays null when its step is excluded by move purpose or when the target
		// factory returns null.
		TargetBase pickTarget = null;
		TargetBase groundTarget = null;
		try {
			// One WI gives single targets. The pick and ground targets are built with the same
			// TlsTargetDoorInfo instance, so whatever one factory call stores there is visible to
			// the next.
			if (inWis.size() == 1) {
				WorkInstruction wi = inWis.get(0);
				TlsTargetDoorInfo targetDoorInfo = new TlsTargetDoorInfo();

				if (shouldIncludePickStep(inWa)) {
					pickTarget = getTargetFactory().createSingleTargetSubclass(JobTypeEnum.PICK, wi, targetDoorInfo, inAdapterId);
				}
				if (shouldIncludeGroundStep(inWa)) {
					groundTarget = getTargetFactory().createSingleTargetSubclass(JobTypeEnum.GROUND, wi, targetDoorInfo, inAdapterId);
				}
			} else if (inWis.size() == 2) {
				// Two WIs give twin targets; both targets again share one TlsTargetDoorInfo.
				TlsTargetDoorInfo targetDoorInfo = new TlsTargetDoorInfo();

				if (shouldIncludePickStep(inWa)) {
					pickTarget = getTargetFactory().createTwinTargetSubclass(JobTypeEnum.PICK, inWis, targetDoorInfo, inAdapterId);
				}
				if (shouldIncludeGroundStep(inWa)) {
					groundTarget = getTargetFactory().createTwinTargetSubclass(JobTypeEnum.GROUND, inWis, targetDoorInfo, inAdapterId);
				}
			} else {
				// Counts other than one or two end here. From the sending path the list is never
				// empty, so this covers three or more WIs.
				TlsTransformerUtils.logAtInfo(LOGGER, "no support for more than twin work instructions(%s)", inWis);
				return null;
			}
		} catch (BizViolation bizViolation) {
			LOGGER.info(ExceptionUtils.getCaughtThrowableMessage(bizViolation, "caught"));
			ContextHelper.getThreadMessageCollector().registerExceptions(bizViolation);
			return null;
		}

		// Pick is excluded only for ITV_DELIVER and ground only for ITV_RECEIVE, so both being
		// null means the factory produced no target for the steps that were requested.
		if(pickTarget == null && groundTarget == null) {
			TlsTransformerUtils.logAtDebug(LOGGER, "No pick/ground target is generated for %s with status %s"
					, inWa.describeWa(), inWa.getWorkassignmentStatusEnum());
			return null;
		}

		Job.JobSteps jobSteps = new Job.JobSteps();
		if (pickTarget != null && shouldIncludePickStep(inWa)) {
			// Only the first WI decides whether the pick step may complete, even for twin jobs.
			// Pick is added before ground, so with both present pick gets step ID 1 and ground ID
			// 2.
			addJobStep(jobSteps, JobTypeEnum.PICK, pickTarget, isAllowedToComplete(inWis.get(0), inWa));
		}
		if (groundTarget != null && shouldIncludeGroundStep(inWa)) {
			// The ground step is always marked allowed to complete.
			addJobStep(jobSteps, JobTypeEnum.GROUND, groundTarget, true);
		}

		JobIdentification jobId = new JobIdentification();
		// For gkey 1234 this gives job ID "WA-1234", the same value createCancelOrderRequest sends
		// as the job to cancel.
		jobId.setValue("WA-" + inWa.getWorkassignmentGkey());
		// A new job always starts with update counter 1.
		jobId.setUpdateCounter(1L);

		Job job = new Job();
		// The assignment's CHE is dereferenced without a null check, so a WA without a CHE throws
		// here.
		job.setCHEID(inWa.getWorkassignmentChe().getCheShortName());
		job.setID(jobId);
		job.setJobSteps(jobSteps);

		AddJobOrderRequest addJobOrderRequest = new AddJobOrderRequest();
		//Request ID is "WA-(gkey)-ADD" while the job ID is "WA-(gkey)"
		addJobOrderRequest.setRequestID("WA-" + inWa.getWorkassignmentGkey() + "-ADD");
		addJobOrderRequest.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
		addJobOrderRequest.setJob(job);

		TlsTransformerUtils.logAtDebug(LOGGER, "Created AddJobOrderRequest for WA(%s)", inWa.getWorkassignmentGkey());

		return addJobOrderRequest;
	}

	/**
	 * Creates a AddJob message used for single Drive Instruction (WOWI) WA for parking.
	 *
	 * @param inUserContext  - context for transaction
	 * @param inAdapterId    - TLS-adapter id
	 * @param inWa           - WA bizObj
	 * @param inDriveInstruction  - park position to go to
	 * @return               - AddJob request for TLS
	 */
	@Nullable
	protected AddJobOrderRequest createAddJobOrderRequest(@NotNull UserContext inUserContext,
														  @NotNull String inAdapterId,
														  @NotNull WorkAssignment inWa,
														  @NotNull DriveInstruction inDriveInstruction) {
		TargetBase parkTarget;
		Job.JobSteps jobSteps = new Job.JobSteps();
		try {
			// A factory failure is logged and registered on the thread message collector, and the
			// method returns null instead of throwing.
			parkTarget = getTargetFactory().createParkTargetSubclass(inDriveInstruction, inAdapterId);
		} catch (BizViolation bizViolation) {
			LOGGER.info(ExceptionUtils.getCaughtThrowableMessage(bizViolation, "caught"));
			ContextHelper.getThreadMessageCollector().registerExceptions(bizViolation);
			return null;
		}

		// Defaults to PARK. Maintenance is tested before recharge, so a position that is both
		// becomes MAINTENANCE, and a null position stays PARK.
		JobTypeEnum jobType = JobTypeEnum.PARK;
		LocPosition locPos = inDriveInstruction.getDiPosition();
		if (locPos != null) {
			if (locPos.isMaintenance()) {
				jobType = JobTypeEnum.MAINTENANCE;
			}
			else if (locPos.isRecharge()) {
				jobType = JobTypeEnum.FUEL;
			}
		}
		// A drive-instruction job always has exactly one step, with ID 1, and it is always allowed
		// to complete.
		addJobStep(jobSteps, jobType, parkTarget, true);

		JobIdentification jobId = new JobIdentification();
		jobId.setValue("WA-" + inWa.getWorkassignmentGkey());
		jobId.setUpdateCounter(1L);

		Job job = new Job();
		job.setCHEID(inWa.getWorkassignmentChe().getCheShortName());
		job.setID(jobId);
		job.setJobSteps(jobSteps);

		AddJobOrderRequest addJobOrderRequest = new AddJobOrderRequest();
		//Request ID is WA-(gkey)-ADD, NOT WA-(gkey)
		addJobOrderRequest.setRequestID("WA-" + inWa.getWorkassignmentGkey() + "-ADD");
		addJobOrderRequest.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
		addJobOrderRequest.setJob(job);
		// Unlike the WI-based builder, this log line prints the request ID with its "-ADD" suffix
		// rather than the bare gkey.
		TlsTransformerUtils.logAtDebug(LOGGER, "Created AddJobOrderRequest for WA(%s)", inWa.getWorkassignmentGkey() + "-ADD");

		return addJobOrderRequest;
	}

	/**
	 * Builds at most one DriveTimeRequest, holding a single query for the assignment's CHE and
	 * first WI, inside its own transaction.
	 */
	@Nullable
	private List<Request>  createDriveTimeRequest(@NotNull final UserContext inUserContext, @NotNull final Long inWaGkey) throws BizViolation {
		CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
				WaMovePurposeEnum purposeEnum = wa.getWorkassignmentMovePurposeEnum();
				// Non-ITV_RECEIVE assignments return an empty list rather than null, so the caller
				// gets no requests and no exception.
				if (!WaMovePurposeEnum.ITV_RECEIVE.equals(purposeEnum)) {
					TlsTransformerUtils.logAtInfo(LOGGER, "WA(%s) is not ITV_RECEIVE", inWaGkey);
					setResult(Collections.<Request>emptyList());
					return;
				}

				List<Request> requests = new ArrayList<>(1);
				Che che = wa.getWorkassignmentChe();
				// Returns without calling setResult; the missing-WI and missing-position branches
				// below do the same, so all three reach the null-result check after invoke.
				if (che == null) {
					LogUtils.forceLogAtInfo(LOGGER, String.format("Unknown Che for WA(%s)", inWaGkey));
					return;
				}
				List<WorkInstruction> wis = ControlUtils.listWisForWa(wa);
				if (wis != null && !wis.isEmpty()) {
					// Only the first WI is used for the drive-time position, even when the
					// assignment has more.
					WorkInstruction wi = wis.get(0);

					DriveTimeRequest dtRequest = new DriveTimeRequest();
					// For gkey 1234 the request ID is "DT-1234".
					dtRequest.setRequestID("DT-" + String.valueOf(inWaGkey));
					dtRequest.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
					JobTypeEnum jobTypeEnum = JobTypeEnum.PICK; //Default jobtype

					//The drive time position is always created for the PICK job type
					DriveTimePositionBase dtPos = getPositionFactory().createDriveTimePosition(wi, jobTypeEnum);

					if (dtPos == null) {
						TlsTransformerUtils.logAtInfo(LOGGER, "Unable to create a DriveTimePositionBase for WA(%s)", inWaGkey);
						return;
					}

					DriveTimeQuery query = new DriveTimeQuery();
					// Every request carries exactly one query, so a fixed query ID of "1" is
					// enough to tell it apart.
					query.setID(DEFAULT_DRIVETIME_QUERY_ID);
					query.setCHEID(che.getCheShortName());
					query.setPosition(dtPos);
					dtRequest.getDriveTimeQuery().add(query);
					TlsTransformerUtils.logAtDebug(LOGGER, "Created DriveTimeRequest for WA(%s) and CHE(%s)", inWaGkey, che.getCheShortName());

					requests.add(dtRequest);
					setResult(requests);
				} else {
					LogUtils.forceLogAtInfo(LOGGER, String.format("No WI(s) for WA(%s)", inWaGkey));
				}
			}
		};

		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
		MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
		// Same error handling as the SENDING path: collector errors are rethrown first, then a
		// null result becomes ECI_PROCESSING_ERROR.
		if (messageCollector.hasError()) {
			throw CarinaUtils.convertToBizViolation(messageCollector);
		}
		List<Request> requests = (List<Request>) persistenceTemplate.getResult();
		if (requests == null) {
			throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
			                          "could not create TLS DriveTimeRequest for WA PENDING_DISPATCH due to previous error");
		}
		return requests;
	}

	/**
	 * Reads the CHE short name and error details through the ECI facade rather than a persistence
	 * callback. It returns a one-element list, or throws if loading fails or a value is missing.
	 */
	@Nullable
	private List<Request> createCancelOrderRequest(@NotNull final UserContext inUserContext, @NotNull final Long inWorkAssignmentGkey) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		List<Request> cancelRequests = new ArrayList<>();

		ValueSource waVao = EciConfigurationHelper.getEciBizFacade().loadWaValues(inUserContext, mc, inWorkAssignmentGkey, ControlCompoundField.WA_CHE_SHORT_NAME, ArgoField.WORKASSIGNMENT_ERROR_DETAILS);
		// Load errors collected in mc are checked before the loaded values are used.
		AbstractEciEventGenerator.assertNoErrors(mc);

		Preconditions.checkNotNull(waVao, "loadWaValues failed for WA-gkey(%s)", inWorkAssignmentGkey);
		// The error details are only logged here; the cancel decision was already made in
		// generateTlsRequest.
		String errorDetails = (String) waVao.getFieldValue(ArgoField.WORKASSIGNMENT_ERROR_DETAILS);
		// Preconditions.checkNotNull throws NullPointerException with this message when the
		// assignment has no CHE short name.
		String cheId = Preconditions.checkNotNull((String) waVao.getFieldValue(ControlCompoundField.WA_CHE_SHORT_NAME), "Che short name is null");
		TlsTransformerUtils.logAtDebug(LOGGER, "Found WA-errordetails(%s)", errorDetails);

		CancelJobOrderRequest cancelJobOrderRequest = new CancelJobOrderRequest();
		// For gkey 1234 this sends request "WA-1234-CANCEL" cancelling only the specific job
		// "WA-1234" on that CHE.
		cancelJobOrderRequest.setRequestID("WA-" + inWorkAssignmentGkey + "-CANCEL");
		cancelJobOrderRequest.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
		cancelJobOrderRequest.setCancelType(JobsToCancelEnum.SPECIFIC_JOB);
		cancelJobOrderRequest.setJobID("WA-" + inWorkAssignmentGkey);
		cancelJobOrderRequest.setCHEID(cheId);

		TlsTransformerUtils.logAtDebug(LOGGER, "Created CancelJobOrderRequest for WA(%s) and CHE(%s)", inWorkAssignmentGkey, cheId);
		cancelRequests.add(cancelJobOrderRequest);

		return cancelRequests;
	}

	/**
	 * Returns false in one case only: the from-position is a transfer zone, the CHE is an
	 * automated ITV, and the unit's last known position is not yet that from-position. Every other
	 * combination returns true.
	 */
	private boolean isAllowedToComplete(@NotNull WorkInstruction inWi, @NotNull WorkAssignment inWa) {
		UnitFacilityVisit ufv = inWi.getWiUfv();
		LocPosition fromPos = inWi.getWiFromPosition();
		if (fromPos == null) {
			return true;
		}

		boolean unitReadyToPick = false;
		// A unit with no visit or no last known position counts as not ready to pick.
		if (ufv != null && ufv.getUfvLastKnownPosition() != null) {
			unitReadyToPick = ufv.getUfvLastKnownPosition().isSamePosition(fromPos);
		}

		boolean ashTowardsTz = fromPos.isTransferZone()
		                       && inWa.getWorkassignmentChe().isAutomatedItv();

		// Example: transfer-zone pick by an automated ITV with the unit still elsewhere gives
		// ashTowardsTz=true and unitReadyToPick=false, so the result is false. With the unit
		// already at the from-position the result is true.
		boolean allowedToComplete = !ashTowardsTz || unitReadyToPick;
		TlsTransformerUtils.logAtDebug(LOGGER,
		                               "AllowedToComplete = %s (unitReadyToPick=%s, ashTowardsTz=%s) @ WA-status %s",
		                               allowedToComplete, unitReadyToPick, ashTowardsTz, inWa.getWorkassignmentStatusEnum());

		return allowedToComplete;
	}

	/**
	 * Tries the rejection, invalid-job and container-error enums in that order and returns true as
	 * soon as one fromValue accepts the text. It returns false for null or when all three throw
	 * IllegalArgumentException.
	 */
	private static boolean isReasonTlsJobRelated(@Nullable final String inReason) {
		if (inReason == null) {
			return false;
		}
		//Checks whether the reason is a TLS job rejection, invalid job or container error reason
		try {
			JobRejectionReasonEnum.fromValue(inReason);
			return true;
		} catch (IllegalArgumentException e) {
			//pass on to check if InvalidJobReasonEnum
			try {
				InvalidJobReasonEnum.fromValue(inReason);
				return true;
			} catch (IllegalArgumentException e2) {
				try {
					ContainerErrorReasonEnum.fromValue(inReason);
					return true;
				} catch (IllegalArgumentException e3) {
					return false;
				}
			}
		}
	}

	/**
	 * Checks whether the ground step should be included based on the Move purpose enum
	 *
	 * @param inWa       - WA bizObj
	 * @return           - true if ground step should be included
	 */
	protected static boolean shouldIncludeGroundStep(@NotNull WorkAssignment inWa) {
		// True for every move purpose except ITV_RECEIVE, including a null purpose.
		return !WaMovePurposeEnum.ITV_RECEIVE.equals(inWa.getWorkassignmentMovePurposeEnum());
	}

	/**
	 * Checks whether the pick step should be included based on the Move purpose enum
	 *
	 * @param inWa - WA bizObj
	 * @return - true if pick step should be included
	 */
	protected static boolean shouldIncludePickStep(@NotNull WorkAssignment inWa) {
		// True for every move purpose except ITV_DELIVER, including a null purpose.
		return !WaMovePurposeEnum.ITV_DELIVER.equals(inWa.getWorkassignmentMovePurposeEnum());
	}

	/**
	 * Step IDs are one-based and follow the order of calls, since each new step takes the current
	 * list size plus one. A first call gives ID 1 and a second gives ID 2.
	 */
	protected static JobStep addJobStep(@NotNull Job.JobSteps inJobSteps, @NotNull JobTypeEnum inJobType, @NotNull TargetBase inTarget, boolean inAllowedToComplete) {
		JobStep jobStep = new JobStep();
		jobStep.setID(inJobSteps.getJobStep().size() + 1);
		jobStep.setType(inJobType);
		jobStep.setTarget(inTarget);
		jobStep.setAllowedToComplete(inAllowedToComplete);

		inJobSteps.getJobStep().add(jobStep);
		return jobStep;
	}

	private static final Logger LOGGER = Logger.getLogger(WaEventToJobRequestTransformer.class);

	/**
	 * Used as the ID of the single query in each DriveTimeRequest.
	 */
	private static final String DEFAULT_DRIVETIME_QUERY_ID = "1";

}
