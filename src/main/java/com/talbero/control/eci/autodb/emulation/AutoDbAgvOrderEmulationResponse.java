package com.talbero.control.eci.autodb.emulation;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.autodb.AutoDbPositionHelper;
import com.talbero.control.eci.emulation.AbstractDbEcsOrderEmulationResponse;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationHandshakeUtil;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the state of the AutoDb AGVORDER emulation.
 */
public class AutoDbAgvOrderEmulationResponse extends AbstractDbEcsOrderEmulationResponse {
    public AutoDbAgvOrderEmulationResponse(
            @NotNull EciEmulationContext inEciEmulationContext,
            @NotNull IEciMapProcessor<Object> inEciMessageRouter,
            @NotNull Map<String, Object> inAutoDbEciAgvOrderMap) {
        super(inEciEmulationContext, inEciMessageRouter);
        loadInitialCommandResponseMap(inAutoDbEciAgvOrderMap);
    }

    /**
     * If processing of the update results in @code{true} then process updates to the order.
     *
     * @param inAutoDbEciAgvOrderMap the update.
     */
    @Override
    public boolean update(@NotNull Map<String, Object> inAutoDbEciAgvOrderMap) {
        // A false result from processOrderUpdate means the update is to be ignored, so the
        // canceled handling is skipped as well.
        if (!processOrderUpdate(inAutoDbEciAgvOrderMap)) {
            return false;
        }

        boolean wasJobTerminating = isJobTerminating();
        // The order and command status fields and their CANCELED values are passed so the base
        // class can carry an order cancellation over to the command.
        updateAndHandleCanceled(
                "AGVORD_STATUS",
                "CANCELED",
                "AGVCOM_STATUS",
                "CANCELED");
        if (!wasJobTerminating && isJobTerminating()) {
            releaseHandoffLocationIfReached();
        }
        return true;
    }

    /**
     * If processing advances emulation one step it will return @code{true} to indicate that the
     * changes should be delivered to the subscriber and the driver should pause the simulation
     * until then.  Otherwise, processing is complete and there is nothing to deliver.
     *
     * @return see above.
     */
    @Override
    public boolean advance() {
        if (isJobTerminating()) {
            return false; // nothing to do
        }

        boolean isAdvanced = advanceEmulation();
        if (isAdvanced) {
            // The pause holds the emulation until deliver has sent this step's response.
            pause(); // will watch for that response to be delivered
        }
        return isAdvanced;
    }

    /**
     * Delivers the results of processing to the message router.
     *
     * @return @code{true} if delivery was successful.
     */
    @Override
    public boolean deliver() {
        // queued messages are delivered before the order response
        deliverQueuedMessages();
        // The command gkey identifies the agv_commands row, and the command and order versions
        // identify the revision being answered.
        return deliverEciOrderResponse(AGV_COMMANDS_PRIMARY_KEY_FIELDS, AGV_COMMANDS_RESPONSE_VERSION_FIELDS);
    }

    /**
     * Returns zero, one or two ids in field order and skips nulls. For example, if only
     * AGVORD_CONTAINERID2 is set, the result is an array of length one holding that id.
     */
    @NotNull
    public String[] getOrderContainerIds() {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        List<String> containerIds = new ArrayList<String>(2);
        for (final String containerIdField : Arrays.asList("AGVORD_CONTAINERID1", "AGVORD_CONTAINERID2")) {
            String containerId = eciMessageMutator.getEciMessageFieldValue(String.class, containerIdField);
            if (null != containerId) {
                containerIds.add(containerId);
            }
        }
        return containerIds.toArray(new String[containerIds.size()]);
    }

    /**
     * An AGVORDER is terminating if:
     *
     * The job itself is terminated.
     * The command status field indicates a terminal status.
     */
    @Override
    public boolean isJobTerminating() {
        if (super.isJobTerminating()) {
            return true;
        }
        // A null command status is not in the set, so a command without a status is not treated as
        // terminating.
        return TERMINAL_STATUS_SET.contains(
                getCurrentEciOrderAndResponseMutator().getEciMessageFieldValue(String.class, "AGVCOM_STATUS"));
    }

    @Override
    protected void incrementEciVersion() {
        // The command version is keyed by the command gkey, and each advance step increments it
        // once.
        incrementEciVersion("AGVCOM_COMMANDVERSION", "AGVCOM_COMMANDGKEY");
    }

    @NotNull
    private String getAgvCommandMessageId() {
        // The identifier names this command in the handoff manager and is built from the CHE id
        // and the command key and version fields.
        return getCurrentEciOrderAndResponseMutator().
                format("AGV_COMMAND(%s,c%sv%s,o%sv%s)",
                        "AGVORD_CHEID",
                        "AGVCOM_COMMANDGKEY",
                        "AGVCOM_COMMANDVERSION",
                        "AGVCOM_COMMANDGKEY",
                        "AGVCOM_COMMANDVERSION",
                        "AGVCOM_CHEID");
    }

    /**
     * Loads the command response map with the response status and problem description
     * from the AutoDb ECI order map.
     *
     * @param inAutoDbEciAgvInitialOrderMap the AutoDb order map.
     */
    private void loadInitialCommandResponseMap(@NotNull Map<String, Object> inAutoDbEciAgvInitialOrderMap) {
        // The order update is processed first so the order fields exist before the command status
        // is initialized from them. The command's CHE id is then copied from the order.
        processOrderUpdate(inAutoDbEciAgvInitialOrderMap);
        loadInitialResponseStatusAndProblemDescription(
                inAutoDbEciAgvInitialOrderMap,
                "AGVORD_ORDERGKEY",
                "AGVORD_STATUS",
                "ENTERED",
                null,
                "CANCELED",
                "agv_commands",
                "AGVCOM_ORDERGKEY",
                "AGVCOM_STATUS",
                "ENTERED",
                "REJECTED",
                "AGVCOM_COMMANDVERSION",
                "AGVCOM_PROBLEMDESCRIPTION", null);

        // The remaining command fields are initialized from the order data.

        getCurrentEciOrderAndResponseMutator().copyEciMessageField("AGVCOM_CHEID", "AGVORD_CHEID");
    }

    /**
     * Advancing the order emulation results in certain updates to fields and potentially
     * one or more queued messages to notify the other systems; for example, by marking a
     * field value with a value and sending the message @code{agv_status}.
     * This method delegates the actual updates to individual handlers and stops as soon
     * as one reports that the emulation has been advanced by one step.
     * <p>
     * The sequence of updates is:
     * <p>
     * 1. Handle order entered operation.
     * 2. Handle exit from origin.
     * 3. Handle parallel buffer entry.
     * 4. Handle parallel buffer exit.
     * 5. Handle CHE at destination.
     * 6. Handle complete operation.
     *
     * @return @code{true} if the emulation was advanced.
     */
    private boolean advanceEmulation() {
        // The handlers run in this order, and the first one that reports progress ends the step,
        // so each advance changes exactly one stage and bumps the command version once. Each stage
        // handler guards itself with null checks on its timestamp fields, so a stage runs once and
        // is skipped once a later stage is recorded.
        if (handleOrderEnteredOperation()) {
            incrementEciVersion();
            return true;
        }

        if (handleExitedOrigin()) {
            incrementEciVersion();
            return true;
        }

        if (handleParallelBufferEntry()) {
            incrementEciVersion();
            return true;
        }

        if (handleParallelBufferExit()) {
            incrementEciVersion();
            return true;
        }

        if (handleCheAtDestination()) {
            incrementEciVersion();
            return true;
        }

        if (completeEmulation()) {
            incrementEciVersion();
            return true;
        }

        return false;
    }


    /**
     * Transitions the AGV command from state ENTERED to WORKING iff it was ENTERED.
     *
     * @return @code{true} if the AGV command was transitioned from ENTERED to WORKING.
     */
    private boolean handleOrderEnteredOperation() {
        // Only an ENTERED command starts work. Any other status falls through to the later stages.
        if (!"ENTERED".equals(
                getCurrentEciOrderAndResponseMutator().getEciMessageFieldValue("AGVCOM_STATUS"))) {
            return false;
        }
        getCurrentEciOrderAndResponseMutator().setEciMessageField("AGVCOM_STATUS", "WORKING");
        // Moving to WORKING also reports the order and command keys in an agv_status message.
        updateAgvWorkingStatus(true);
        return true;
    }

    /**
     * Processes the AGV when the AGV is exiting its origin.
     *
     * @return @code{true} if the event occurred.
     */
    private boolean handleExitedOrigin() {
        // Every stage handler checks for a forced abort first. An abort sets the terminal ABORTED
        // status and reports the AGV as OFFLINE/RED, and returning true makes the abort the
        // delivered step.
        if (handleForcedOrderAbort()) {
            return true;
        }

        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        // Skip processing if the AGV is already at its destination.
        if (eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_TIMEATDESTINATION")) {
            return false;
        }

        // Skip processing if the AGV is in the parallel buffer.
        if (eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_PARALLELBUFENTRY") ||
                eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_PARALLELBUFEXIT")) {
            return false;
        }

        // Skip processing if the AGV has already exited its origin.
        if (eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_TIMEOFORIGINEXIT")) {
            return false;
        }

        eciMessageMutator.setEciMessageField("AGVCOM_TIMEOFORIGINEXIT", getMessageTimeNow());
        return true;
    }

    /**
     * Processes the AGV when the AGV is entering the parallel buffer.
     *
     * @return @code{true} if the event occurred.
     */
    private boolean handleParallelBufferEntry() {
        if (handleForcedOrderAbort()) {
            return true;
        }

        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        // Skip processing if the AGV is already at its destination.
        if (eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_TIMEATDESTINATION")) {
            return false;
        }

        // Skip processing if the AGV has already entered or exited the parallel buffer.
        if (eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_PARALLELBUFENTRY") ||
                eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_PARALLELBUFEXIT")) {
            return false;
        }

        eciMessageMutator.setEciMessageField("AGVCOM_PARALLELBUFENTRY", getMessageTimeNow());
        return true;
    }

    /**
     * Processes the AGV when the AGV is exiting the parallel buffer.
     *
     * @return @code{true} if the event occurred.
     */
    private boolean handleParallelBufferExit() {
        if (handleForcedOrderAbort()) {
            return true;
        }

        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        // Skip processing if the AGV is already at its destination.
        if (eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_TIMEATDESTINATION")) {
            return false;
        }

        // Skip processing if the AGV is not in the parallel buffer or has already exited.
        if (!eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_PARALLELBUFENTRY") ||
                eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_PARALLELBUFEXIT")) {
            return false;
        }

        eciMessageMutator.setEciMessageField("AGVCOM_PARALLELBUFEXIT", getMessageTimeNow());
        return true;
    }

    /**
     * Handle the forced abort by updating the command status and AGV current status.
     *
     * @return @code{true} if the abort occurred.
     */
    private boolean handleForcedOrderAbort() {
        if (!isForceOrderAbort()) {
            return false;
        }

        getCurrentEciOrderAndResponseMutator().setEciMessageField("AGVCOM_STATUS", "ABORTED");
        releaseHandoffLocationIfReached();
        // An aborted order reports the AGV as OFFLINE with technical status RED.
        updateAgvStatus("OFFLINE", "RED");
        return true;
    }

    /**
     * Releases the limited access to the handoff position that was obtained on arrival, for an
     * order that ends before completeEmulation runs.
     */
    private void releaseHandoffLocationIfReached() {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        if (eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_TIMEATDESTINATION")) {
            String handoffLocation = getHandoffLocation(getNextLocation());
            if (handoffLocation != null) {
                getEciEmulationContext().getTransferZoneAccessManager().release(
                        eciMessageMutator.getRequiredNonNullEciMessageFieldValue(String.class, "AGVORD_CHEID"),
                        handoffLocation);
            }
        }
    }

    /**
     * Updates the AGV position to the next location.  If the AGV is already in its
     * destination do nothing.
     *
     * @return @code{true} if the AGV reached its destination.
     */
    private boolean handleCheAtDestination() {
        if (handleForcedOrderAbort()) {
            return true;
        }

        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        // Skip processing if the AGV is already at its destination.
        if (eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_TIMEATDESTINATION")) {
            return false;
        }

        // Get the handoff location and wait for the limited AGV access to it.
        String nextLocation = getNextLocation();
        String handoffLocation = getHandoffLocation(nextLocation);

        String agvId = eciMessageMutator.getRequiredNonNullEciMessageFieldValue(String.class, "AGVORD_CHEID");
        if (handoffLocation == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("not waiting for access for(%s) to null handoff location", agvId));
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("waiting for access for(%s) to handoff location(%s)", agvId, handoffLocation));
            }
            try {
                // This call may block until the access manager grants this AGV the transfer zone
                // position. The grant is released in completeEmulation or on a forced abort, both
                // of which read the same cached handoff location.
                getEciEmulationContext().getTransferZoneAccessManager().obtain(agvId, handoffLocation);
            } catch (InterruptedException | TimeoutException exception) {
                String complaint = String.format(
                        "caught exception(%s(%s)) while waiting for access to(%s) for(%s)",
                        exception.getClass().getSimpleName(),
                        exception.getMessage(),
                        handoffLocation,
                        agvId);
                LOGGER.error(complaint, exception);
                // A timeout or interrupt aborts the command but still returns true, so the abort
                // and its problem code are delivered as this step. ABORTED is terminal, so later
                // calls to advance do nothing.
                recordProblemWithAgvCommandUpdate("DESTINATION_UNREACHABLE", complaint);
                eciMessageMutator.setEciMessageField("AGVCOM_STATUS", "ABORTED");
                return true;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("received access for(%s) to handoff location(%s)", agvId, handoffLocation));
            }
        }

        // Time of destination arrival.
        eciMessageMutator.setEciMessageField("AGVCOM_TIMEATDESTINATION", new Timestamp(new Date().getTime()));

        // Set the actual destination to the handoff location if there is one, else to the next location.
        eciMessageMutator.
                setEciMessageField("AGVCOM_ACTUALDESTINATION", handoffLocation != null ? handoffLocation : nextLocation);

        // This runs after AGVCOM_ACTUALDESTINATION is set, so getNextLocation now returns the
        // actual destination. The handoff location is still the cached value from the arrival
        // check.
        setFinalPositions();

        updateAgvStatusLocation();
        return true;
    }

    /**
     * Final locations are set only when there is a transfer zone handoff location, the order type
     * is DELIVER, and at least one WI reference is present. Otherwise the final location fields
     * are left untouched.
     */
    private void setFinalPositions() {
        String nextLocation = getNextLocation();
        String handoffLocation = getHandoffLocation(nextLocation);
        if (handoffLocation == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("final locations not set since(%s) is not a container handoff position", nextLocation));
            }
            return;
        }
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        String agvOrderType = eciMessageMutator.getRequiredNonNullEciMessageFieldValue(String.class, "AGVORD_AGVORDERTYPE");
        if (!"DELIVER".equals(agvOrderType)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("final locations not set since order type(%s) is not DELIVER", agvOrderType));
            }
            return;
        }
        final Number[] wiGkeys = new Number[]{
                eciMessageMutator.getEciMessageFieldValue(Long.class, "AGVORD_CONTAINERWIREF1"),
                eciMessageMutator.getEciMessageFieldValue(Long.class, "AGVORD_CONTAINERWIREF2")
        };
        if ((wiGkeys[0] == null) && (wiGkeys[1] == null)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("final locations not set since no WI REFs found in order");
            }
            return;
        }

        final String eciAdapterId =
                eciMessageMutator.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
        UserContext eciUserContext = EciAdapterHelper.getUserContext(eciAdapterId);
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(eciUserContext);
        final String[] finalLocations = new String[wiGkeys.length];
        // The lookup runs in a transaction under the adapter's user context. Slot i of
        // finalLocations maps to AGVCOM_FINALLOCATION(i+1). A missing WI or a null to-position
        // leaves that slot null, and the other slot is still filled.
        CarinaPersistenceCallback carinaPersistenceCallback = new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                HibernateApi hibernateApi = HibernateApi.getInstance();
                for (int i = 0; i < wiGkeys.length; i++) {
                    Number wiGkey = wiGkeys[i];
                    if (wiGkey != null) {
                        WorkInstruction workInstruction =
                                (WorkInstruction) hibernateApi.get(WorkInstruction.class, wiGkey.longValue());
                        if (workInstruction == null) {
                            LOGGER.warn(
                                    String.format(
                                            "no final location available for WI%s_REF(%s); %s",
                                            i + 1,
                                            wiGkey,
                                            "WI record not found")
                            );
                        } else {
                            LocPosition locPosition = workInstruction.getWiToPosition();
                            if (locPosition == null) {
                                LOGGER.error(
                                        String.format(
                                                NO_FINAL_LOC_AVAIL_FOR_WI_S_REF_S_BECAUSE_S,
                                                i + 1,
                                                wiGkey,
                                                "getWiToPosition() returns null")
                                );
                            } else {
                                ValueObject toPosVao = new ValueObject("");
                                toPosVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, locPosition);
                                // The to-position is translated with the CHE kind fixed to ASC and
                                // the unit's basic length, which are the values the slot
                                // transformation reads.
                                toPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASC);
                                toPosVao.setFieldValue(
                                        InventoryField.UFV_PRIMARY_EQ_BASIC_LENGTH,
                                        workInstruction.getWiUfv().getBasicLength());
                                finalLocations[i] =
                                        (String) EciExtensionUtils.transformN4ToEci(
                                                eciAdapterId,
                                                InventoryBizMetafield.WI_TO_POS_SLOT,
                                                toPosVao);
                            }
                        }
                    }
                }
            }
        };

        MessageCollector messageCollector = persistenceTemplate.invoke(carinaPersistenceCallback);
        // Errors from the transaction are traced and then ignored. The final location fields are
        // still written below, possibly as null.
        if (messageCollector.hasError()) {
            BizViolation ignoredThrowable = CarinaUtils.convertToBizViolation(messageCollector);
            assert ignoredThrowable != null;
            ExceptionUtils.traceIgnoredException(LOGGER, ignoredThrowable);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("finalLocations for handoffLocation(%s) set to(%s)", handoffLocation, Arrays.asList(finalLocations)));
        }

        eciMessageMutator.
                setEciMessageField("AGVCOM_FINALLOCATION1", finalLocations[0]).
                setEciMessageField("AGVCOM_FINALLOCATION2", finalLocations[1]);
    }

    private void recordProblemWithAgvCommandUpdate(
            @NotNull String inAgvProblemCode,
            @NotNull String inProblemDescription) {
        getCurrentEciOrderAndResponseMutator().
                setEciMessageField("AGVCOM_PROBLEMCODE", inAgvProblemCode).
                setEciMessageField("AGVCOM_PROBLEMDESCRIPTION", inProblemDescription);
    }

    /**
     * Performs the container handoff at the actual destination and waits for all handoffs to complete.
     * At a QC transfer point the handed off QC unit references are acknowledged in the command.
     *
     * @return @code{true} if container handoff was performed.
     */
    private boolean doContainerHandoff(@NotNull String inHandoffMode) {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        // Get the list of references handed off or waiting.
        String handoffVisitKey =
                eciMessageMutator.getRequiredNonNullEciMessageFieldValue(String.class, "AGVCOM_ACTUALDESTINATION");

        // At a QC transfer point the handoff is keyed by the scenario's QC unit references.
        // Everywhere else it is keyed by the order's container ids, which number at most two.
        final boolean isContainerHandoffByUnitReferences = AutoDbPositionHelper.isQcTp(handoffVisitKey);

        // For the non-QC path the order supplies at most two container ids.
        String[] containerHandoffReferenceIds;
        if (!isContainerHandoffByUnitReferences) {
            containerHandoffReferenceIds = getOrderContainerIds(); // first 2 is the most we will get
        } else {
            containerHandoffReferenceIds =
                    getEciEmulationContext().getEciEmulationScenario().getQcReferences(handoffVisitKey);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                        "retrieved container handoff reference ids(%s) using handoff visit key(%s)",
                        containerHandoffReferenceIds == null ? null : Arrays.asList(containerHandoffReferenceIds),
                        handoffVisitKey));
            }
        }

        boolean nullContainerHandoffReferenceIds = containerHandoffReferenceIds == null;
        // A null or empty reference list cannot be handed off. The problem is recorded as
        // WAITING_FOR_SEQUENCE, and returning false makes the caller abort the command.
        if (nullContainerHandoffReferenceIds || (containerHandoffReferenceIds.length == 0)) {
            String complaint = String.format(
                    "probable AutoDb emulation misconfiguration; %s handoff reference(s) for(%s)",
                    nullContainerHandoffReferenceIds ? "missing" : "empty",
                    getCurrentEciOrderAndResponseMutator());
            LOGGER.error(complaint);
            // The same problem code is used for missing references and for failed handoffs, and
            // the complaint text tells them apart.
            recordProblemWithAgvCommandUpdate("WAITING_FOR_SEQUENCE", complaint);
            return false;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("expecting handoff of(%s)", Arrays.asList(containerHandoffReferenceIds)));
        }

        Future<String>[] handoffFutures =
                EciEmulationHandshakeUtil.createMultipleSynchronousHandoffFutures(
                        getEciEmulationContext().getActiveObjectHandoffManager(), getAgvCommandMessageId(),
                        inHandoffMode,
                        handoffVisitKey,
                        containerHandoffReferenceIds);
        // Wait for the handoff.
        List<String> handedOffValueList = new ArrayList<String>(containerHandoffReferenceIds.length);
        for (Future<String> handoffFuture : handoffFutures) {
            try {
                // Future.get() has no timeout here, so this waits until each handoff completes.
                // The first failure aborts the whole handoff, even if some futures have already
                // completed.
                handedOffValueList.add(handoffFuture.get());
            } catch (InterruptedException | ExecutionException exception) {
                String complaint = String.format(
                        "caught %s(%s) while waiting for handoff of(%s) at(%s) mode(%s)",
                        exception.getClass().getSimpleName(),
                        exception.getMessage(),
                        Arrays.asList(containerHandoffReferenceIds),
                        handoffVisitKey,
                        inHandoffMode);
                LOGGER.error(complaint, exception);
                recordProblemWithAgvCommandUpdate("WAITING_FOR_SEQUENCE",
                        complaint);
                return false;
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("received handoff result(%s)", handedOffValueList));
        }

        if (isContainerHandoffByUnitReferences) {
            // Acknowledge the handed off unit reference IDs.
            final String[] unitReferenceFieldNames = new String[]{"AGVCOM_QCREFERENCEID1", "AGVCOM_QCREFERENCEID2"};

            // Copy the handed off values.
            int nHandedOffValues = handedOffValueList.size();
            // Only one or two values fit the two QC reference fields. A count outside that range
            // is logged, and at most the first two values are stored. For example, three
            // handed-off values fill AGVCOM_QCREFERENCEID1 and AGVCOM_QCREFERENCEID2, and the
            // third is dropped.
            if (nHandedOffValues < 1 || nHandedOffValues > 2) {
                LOGGER.error(String.format("unsupported number(%s) of handed off values", nHandedOffValues));
            }
            // Caps the count at the two QC reference fields.
            int nAcknowledgedHandedOffValues = nHandedOffValues <= 2 ? nHandedOffValues : 2;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        String.format(
                                "acknowledging first(%s) handed off QC unit references",
                                nAcknowledgedHandedOffValues));
            }
            for (int unitIndex = 0; unitIndex < nAcknowledgedHandedOffValues; unitIndex++) {
                eciMessageMutator.setEciMessageField(unitReferenceFieldNames[unitIndex], handedOffValueList.get(unitIndex));
            }
        }

        return true;
    }

    /**
     * Finally, we are complete.
     *
     * @return @code{true} if the order is marked complete.
     */
    private boolean completeEmulation() {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        // Skip processing if the AGV has already completed its operation.
        if ("COMPLETE".equals(
                eciMessageMutator.getEciMessageFieldValue("AGVCOM_STATUS"))) {
            // completeEmulation has no forced-abort check. It runs whenever the status is not
            // COMPLETE, including when doCompleteEmulation has just set ABORTED. In that case the
            // transfer zone access is still released and the AGV is still reported as no longer
            // working.
            return false;
        }
        // Update the AGV command status.
        doCompleteEmulation();

        // Release any limited access to the handoff position.
        String handoffLocation = getHandoffLocation(getNextLocation());
        if (handoffLocation != null) {
            String agvId = eciMessageMutator.getRequiredNonNullEciMessageFieldValue(String.class, "AGVORD_CHEID");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("releasing access for(%s) to handoff location(%s)", agvId, handoffLocation));
            }
            getEciEmulationContext().getTransferZoneAccessManager().release(agvId, handoffLocation);
        }

        // Update the AGV status.
        updateAgvWorkingStatus(false);
        return true;
    }

    private void doCompleteEmulation() {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        String handoffMode = null;
        String agvOrderType =
                eciMessageMutator.getRequiredNonNullEciMessageFieldValue(String.class, "AGVORD_AGVORDERTYPE");
        if ("DELIVER".equals(agvOrderType)) {
            handoffMode = "HANDOFFMODE_ALWAYS_PRODUCER";
        } else if ("RECEIVE".equals(agvOrderType)) {
            handoffMode = "HANDOFFMODE_ALWAYS_CONSUMER";
        }
        // DELIVER hands containers off as producer and RECEIVE as consumer. Any other order type
        // skips the handoff and goes straight to COMPLETE. A failed handoff leaves the status
        // ABORTED rather than COMPLETE.
        if ((handoffMode != null) && !doContainerHandoff(handoffMode)) {
            eciMessageMutator.setEciMessageField("AGVCOM_STATUS", "ABORTED");
            return;
        }

        eciMessageMutator.setEciMessageField("AGVCOM_STATUS", "COMPLETE");
    }



    /**
     * Copies the AGV order data to a map with the AutoDb ECI @code{agv_status} message structure.
     * <p>
     * Requires that @code{update(inAutoDbEciAgvOrderMap)} was called previously.
     */
    private void updateAgvStatusLocation() {
        String nextLocation = getNextLocation();

        // Use the AGV order field data.
        Map<String, Object> eciMessage = getCurrentEciOrderAndResponseMutator().getEciMessage();

        // The new message is sized after the one from which it is derived.
        EciMessageMutator eciAgvStatusUpdateMutator =
                new EciMessageMutator(new HashMap<String, Object>(eciMessage.size() + 4), eciMessage).
                        copyEciMessageField("eciAdapterId", "eciAdapterId").
                        setEciMessageType("agv_status").
                        copyEciMessageField("CHEID", "AGVORD_CHEID").
                        copyEciMessageField("LOCATION", "AGVCOM_ACTUALDESTINATION").
                        copyEciMessageField("UPDATED", "AGVCOM_TIMEATDESTINATION").
                        setEciMessageField("NEXTLOCATION", nextLocation);

        enqueueMessage(eciAgvStatusUpdateMutator.getEciMessage());
    }

    /**
     * Reports the AGV operational and technical status.
     * <p>
     * @param inNewAgvOperationalStatus the new AGV operational status.
     * @param inNewAgvTechnicalStatus the new AGV technical status.
     */
    private void updateAgvStatus(
            @NotNull String inNewAgvOperationalStatus,
            @NotNull String inNewAgvTechnicalStatus) {

        // Use the AGV order field data.
        Map<String, Object> eciMessage = getCurrentEciOrderAndResponseMutator().getEciMessage();

        // The new message is sized after the one from which it is derived.
        EciMessageMutator eciAgvStatusUpdateMutator =
                new EciMessageMutator(new HashMap<String, Object>(eciMessage.size() + 4), eciMessage).
                        copyEciMessageField("eciAdapterId", "eciAdapterId").
                        setEciMessageType("agv_status").
                        copyEciMessageField("CHEID", "AGVORD_CHEID").
                        setEciMessageField("OPERATIONALSTATUS", inNewAgvOperationalStatus).
                        setEciMessageField("TECHNICALSTATUS", inNewAgvTechnicalStatus);

        enqueueMessage(eciAgvStatusUpdateMutator.getEciMessage());
    }

    /**
     * Reports the AGV working status.
     * <p/>
     * @param inIsWorking @code{true} if the AGV is working, else @code{false} if done.
     */
    private void updateAgvWorkingStatus(boolean inIsWorking) {

        // Use the AGV order field data.
        Map<String, Object> eciMessage = getCurrentEciOrderAndResponseMutator().getEciMessage();

        // The new message is sized after the one from which it is derived.
        EciMessageMutator eciAgvStatusUpdateMutator =
                new EciMessageMutator(new HashMap<String, Object>(eciMessage.size() + 4), eciMessage).
                        copyEciMessageField("eciAdapterId", "eciAdapterId").
                        setEciMessageType("agv_status").
                        copyEciMessageField("CHEID", "AGVORD_CHEID");
        if (inIsWorking) {
            eciAgvStatusUpdateMutator.
                    copyEciMessageField("ORDERGKEY", "AGVCOM_ORDERGKEY").
                    copyEciMessageField("COMMANDGKEY", "AGVCOM_COMMANDGKEY");

        } else {
            // When work ends, zero order and command keys are sent in place of the real ones to
            // show that the AGV has no current order.
            eciAgvStatusUpdateMutator.
                    setEciMessageField("ORDERGKEY", 0L).
                    setEciMessageField("COMMANDGKEY", 0L);
        }

        enqueueMessage(eciAgvStatusUpdateMutator.getEciMessage());
    }

    /**
     * Returns the designated handoff location if inNextLocation is a TZ, otherwise null.
     * The result is determined on the first call and reused afterwards.
     *
     * @param inNextLocation - the location to examine.
     * @return - transfer zone position, or null if not a TZ.
     */
    @Nullable
    private String getHandoffLocation(@Nullable String inNextLocation) {
        // Only the first call decides the handoff location; later calls return the cached value
        // and ignore their argument. This matters because handleCheAtDestination computes it
        // before AGVCOM_ACTUALDESTINATION is set, and setFinalPositions and completeEmulation call
        // it again afterwards, so the location released at completion is always the one obtained
        // at arrival.
        if (_isHandoffLocationAssigned.compareAndSet(false, true)) {
            if (AutoDbPositionHelper.isTransferZone(inNextLocation)) {
                _handoffLocation = inNextLocation;
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("handoff location not set since nextLocation(%s) is not a TZ", inNextLocation));
                }
                _handoffLocation = null;
            }
        }
        return _handoffLocation;
    }

    /**
     * Gets the next location from the command actual destination or order planned destination.
     *
     * @return the location or @code{null} if none has been assigned.
     */
    @Nullable
    private String getNextLocation() {
        EciMessageAccessor eciMessageAccessor = getCurrentEciOrderAndResponseMutator();

        // The actual destination, once set, takes precedence over the planned one. The result is
        // null if neither field is set.
        String actualLocation = eciMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_ACTUALDESTINATION");
        if (actualLocation != null) {
            return actualLocation;
        }

        return eciMessageAccessor.getEciMessageFieldValue(String.class, "AGVORD_PLANNEDDESTINATION");
    }

    /**
     * Processes the order update.
     *
     * @param inAutoDbEciAgvOrderMap the order update.
     *
     * @return @code{true} if successful and @code{false} to indicate that the update should be ignored.
     */
    private boolean processOrderUpdate(@NotNull Map<String, Object> inAutoDbEciAgvOrderMap) {
        // Passes the command's order version field, the incoming order version field and the
        // AGVORD_ prefix so the base class can compare versions and pick out the order fields.
        return processOrderUpdate(inAutoDbEciAgvOrderMap, "AGVCOM_ORDERVERSION", "AGVORD_ORDERVERSION", "AGVORD_");
    }

    private static final Logger LOGGER = Logger.getLogger(AutoDbAgvOrderEmulationResponse.class);

    /**
     * AGV Commands are final when they're assigned one of these statuses, so this set may be used to
     * determine when the command must be removed from further processing.
     */
    private static final Collection<String> TERMINAL_STATUS_SET =
            new HashSet<String>(Arrays.asList("REJECTED", "COMPLETE", "CANCELED", "ABORTED"));

    // -----------------------------------------------------------------------
    // Fields for the ECI message handlers.
    // -----------------------------------------------------------------------

    // The ECI field names of the AGV command table.  The primary key for sending agv_commands update messages included
    // in the response is the command GKEY.
    private static final String[] AGV_COMMANDS_PRIMARY_KEY_FIELDS = new String[]{"AGVCOM_COMMANDGKEY"};
    /**
     * Both the command version and the order version identify the revision of the command response
     * being delivered.
     */
    private static final String[] AGV_COMMANDS_RESPONSE_VERSION_FIELDS = new String[]{"AGVCOM_COMMANDVERSION", "AGVCOM_ORDERVERSION"};

    private static final String NO_FINAL_LOC_AVAIL_FOR_WI_S_REF_S_BECAUSE_S =
            "no final location available for WI%s_REF(%s); %s";
    // The TZ handoff location. May be null.
    private String _handoffLocation;

    // Set once the handoff location has been determined.
    private final AtomicBoolean _isHandoffLocationAssigned = new AtomicBoolean(false);
}
