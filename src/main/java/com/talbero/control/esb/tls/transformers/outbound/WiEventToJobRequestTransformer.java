/*
 * Turns a work-instruction bus event into at most one TLS UpdateJobOrderRequest for an automated
 * machine. generateTlsRequest passes on only events that carry a position and a primary key.
 * createWiUpdateRequests loads the instruction in a persistence transaction and picks the first
 * qualifying work assignment, checking ITV before CHE. createUpdateJobOrderRequest builds a full
 * add-job request through the inherited createAddJobOrderRequest, then keeps only its IDs, CHE,
 * request metadata and the GROUND step's target. Errors the transaction collects are rethrown as a
 * BizViolation.
 */
package com.talbero.control.esb.tls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.JobStep;
import com.talbero.control.beans.tls.JobStepUpdateInfo;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.Request;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gets the TLS AddJobOrderRequest and turns it into an UpdateJobOrderRequest.
 */
@SuppressWarnings("unused")
public class WiEventToJobRequestTransformer extends WaEventToJobRequestTransformer {

    @Override
    protected
    @Nullable
    List<Request> generateTlsRequest(@NotNull IBusEvent inBusEvent, @NotNull UserContext inUserContext, @NotNull String inAdapterId, @NotNull BusEventTypeEnum inEventType) throws BizViolation {
        // Other events return null rather than an empty list.
        if (inBusEvent.getFieldValue(MovesField.WI_POSITION) != null && inBusEvent.getEntityPrimaryKey() != null) {
            // The cast assumes the key is a Long; any other key type throws ClassCastException.
            long wiGkey = (Long) inBusEvent.getEntityPrimaryKey();
            return createWiUpdateRequests(inUserContext, inAdapterId, wiGkey);
        }
        return null;
    }

    @Nullable
    private List<Request> createWiUpdateRequests(@NotNull final UserContext inUserContext, @NotNull final String inAdapterId, @NotNull final Long inWiGkey) throws BizViolation {
        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                List<Request> requests = new ArrayList<>();
                // The result is registered before any work, so the early return for a completed
                // instruction still hands back an empty list, not null.
                setResult(requests);
                WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
                if (wi.isCarryOrPutComplete()) {
                    return;
                }
                // The ITV assignment goes in first, so when both assignments qualify the ITV one
                // is used.
                List<WorkAssignment> was = new ArrayList<>(2);
                was.add(wi.getWiItvWorkAssignment());
                was.add(wi.getWiCheWorkAssignment());
                for (WorkAssignment wa : was) {
                    if (wa == null || !wa.getWorkassignmentChe().isAutomatedChe()) {
                        continue;
                    }
                    WaStatusEnum waStatus = wa.getWorkassignmentStatusEnum();
                    // Only SENT or ACCEPTED assignments get an update; any other status is
                    // skipped.
                    if (!WaStatusEnum.SENT.equals(waStatus) && !WaStatusEnum.ACCEPTED.equals(waStatus)) {
                        continue;
                    }
                    Request req = createUpdateJobOrderRequest(inUserContext, inAdapterId, wa, ControlUtils.listWisForWa(wa));
                    if (req != null) {
                        requests.add(req);
                    }
                    // The loop stops at the first qualifying assignment even when no request was
                    // built, so a failed ITV build never falls back to the CHE assignment.
                    break;
                }
            }
        };

        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        // The callback runs inside the template's transaction, and its errors are collected here
        // rather than thrown.
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }

        @SuppressWarnings("unchecked")
        List<Request> requests = (List<Request>) persistenceTemplate.getResult();
        // A null result means the callback never stored its list.
        if (requests == null) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "could not create any TLS request for WI UPDATE due to previous error");
        }

        return requests;
    }

    @Nullable
    private UpdateJobOrderRequest createUpdateJobOrderRequest(@NotNull UserContext inUserContext, @NotNull String inAdapterId, @NotNull WorkAssignment inWa, @NotNull List<WorkInstruction> inWis) {

        AddJobOrderRequest addJobOrderRequest = createAddJobOrderRequest(inUserContext, inAdapterId, inWa, inWis);
        if (addJobOrderRequest == null) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("No UpdateJobOrderRequest generated for WA(%s) because AddJobOrderRequest was missing", inWa.getWorkassignmentGkey()));
            return null;
        }

        // Only the step list is null-checked; getJob() and getJobSteps() must already be non-null.
        List<JobStep> jobSteps = addJobOrderRequest.getJob().getJobSteps().getJobStep();
        if (jobSteps == null) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("No UpdateJobOrderRequest generated for WA(%s) because JobSteps was missing", inWa.getWorkassignmentGkey()));
            return null;
        }

        JobStep groundJobStep = null;
        // If several steps are GROUND, the first one wins.
        for (JobStep jobStep : jobSteps) {
            if (JobTypeEnum.GROUND == jobStep.getType()) {
                groundJobStep = jobStep;
                break;
            }
        }

        if (groundJobStep == null) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("No UpdateJobOrderRequest generated for WA(%s) because no GROUND JobStep found", inWa.getWorkassignmentGkey()));
            return null;
        }

        JobIdentification jobId = addJobOrderRequest.getJob().getID();
        // The job ID object from the add request is reused, with its update counter replaced by
        // the inherited getUpdateCounter value.
        jobId.setUpdateCounter(getUpdateCounter());

        UpdateJobOrderRequest.UpdateJobSteps updateJobSteps = new UpdateJobOrderRequest.UpdateJobSteps();

        // Only the GROUND step's ID and target go into the update; other steps and fields are
        // dropped.
        JobStepUpdateInfo updateJobStep = new JobStepUpdateInfo();
        updateJobStep.setID(groundJobStep.getID());
        updateJobStep.setTarget(groundJobStep.getTarget());
        updateJobSteps.getJobStep().add(updateJobStep);

        UpdateJobOrderRequest updateJobOrderRequest = new UpdateJobOrderRequest();
        // The request ID and timestamp are copied, so the update carries the same identity as the
        // add request it was derived from.
        updateJobOrderRequest.setRequestID(addJobOrderRequest.getRequestID());
        updateJobOrderRequest.setTimestamp(addJobOrderRequest.getTimestamp());
        updateJobOrderRequest.setCHEID(addJobOrderRequest.getJob().getCHEID());
        updateJobOrderRequest.setID(jobId);
        updateJobOrderRequest.setUpdateJobSteps(updateJobSteps);

        TlsTransformerUtils.logAtDebug(LOGGER, "Created UpdateJobOrderRequest for WA(%s)", inWa.getWorkassignmentGkey());

        return updateJobOrderRequest;

    }

    private static final Logger LOGGER = Logger.getLogger(WiEventToJobRequestTransformer.class);
}
