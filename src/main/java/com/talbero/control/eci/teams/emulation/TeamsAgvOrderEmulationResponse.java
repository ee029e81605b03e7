package com.talbero.control.eci.teams.emulation;

import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationHandshakeUtil;
import com.talbero.control.eci.teams.TeamsPositionHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;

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

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Responsible for managing emulation state for a single agv_order and its agv_commands response.
 *
 * @see AbstractTeamsOrderEmulationResponse#processOrderUpdate
 */
public class TeamsAgvOrderEmulationResponse extends AbstractTeamsOrderEmulationResponse {

    public TeamsAgvOrderEmulationResponse(
            @NotNull final EciEmulationContext inEciEmulationContext,
            @NotNull final IEciMapProcessor<Object> inEciMessageRouter,
            @NotNull final Map<String, Object> inTeamsEciAgvOrderMap) {
        super(inEciEmulationContext, inEciMessageRouter);
        // The base class must be constructed first, because loading uses its order and response
        // mutator.
        loadInitialCommandResponseMap(inTeamsEciAgvOrderMap);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean update(@NotNull final Map<String, Object> inTeamsEciAgvOrderMap) {
        // A rejected update leaves the state untouched and skips cancel handling.
        if (!processOrderUpdate(inTeamsEciAgvOrderMap)) {
            return false;
        }
        // An order status of CANCELED is carried over to the command status as CANCELED.
        updateAndHandleCanceled("AGVORD_STATUS", "CANCELED", "AGVCOM_STATUS", "CANCELED");
        if (isJobTerminating()) {
            releaseHeldHandoffLocation();
        }
        return true;
    }

    @Override
    public boolean advance() {

        // A terminating job cannot advance.
        if (isJobTerminating()) {
            return false;
        }

        final boolean isAdvanced;
        isAdvanced = advanceEmulation();
        if (isAdvanced) {
            // The pause happens only after a step that changed state. A pass with no change
            // returns at once.
            pause();
        }
        return isAdvanced;
    }

    @Override
    public boolean deliver() {
        // Queued agv_status messages go out before the agv_commands response they belong to.
        deliverQueuedMessages();
        // Responses are keyed by COMMANDGKEY and versioned by both the command and order versions.
        return deliverEciOrderResponse(AGV_COMMANDS_PRIMARY_KEY_FIELDS, AGV_COMMANDS_RESPONSE_VERSION_FIELDS);
    }

    /**
     * Returns the container ids for the current state of this order.
     *
     * @return container ids for the current state of this order
     */
    @NotNull
    public String[] getOrderContainerIds() {
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        // Holds zero to two ids. Null container fields are skipped.
        final List<String> containerIds = new ArrayList<String>(2);
        for (final String containerIdField : Arrays.asList("AGVORD_CONTAINERID1", "AGVORD_CONTAINERID2")) {
            final String containerId = eciMessageMutator.getEciMessageFieldValue(String.class, containerIdField);
            if (containerId != null) {
                containerIds.add(containerId);
            }
        }
        return containerIds.toArray(new String[containerIds.size()]);
    }

    @Override
    public boolean isJobTerminating() {
        if (super.isJobTerminating()) {
            return true;
        }
        // Any of REJECTED, COMPLETE, CANCELED or ABORTED in the command status ends the job, on
        // top of the base class's own conditions.
        return TERMINAL_STATUS_SET.contains(getCurrentEciOrderAndResponseMutator().getEciMessageFieldValue("AGVCOM_STATUS"));
    }

    @Override
    protected void incrementEciVersion() {
        // Bumps COMMANDVERSION of the command identified by COMMANDGKEY. Called once per
        // state-changing step.
        incrementEciVersion("AGVCOM_COMMANDVERSION", "AGVCOM_COMMANDGKEY");
    }

    @NotNull
    private String getAgvCommandMessageId() {
        // The message id is built from the order and command field values, e.g. CHEID "A1", gkey
        // 7, version 3 gives "AGV_COMMAND(A1,c7v3,o7v3)". It identifies this command to the
        // handoff manager.
        return getCurrentEciOrderAndResponseMutator().format(
            "AGV_COMMAND(%s,c%sv%s,o%sv%s)",
            "AGVORD_CHEID",
            "AGVCOM_COMMANDGKEY",
            "AGVCOM_COMMANDVERSION",
            "AGVCOM_COMMANDGKEY",
            "AGVCOM_COMMANDVERSION");
    }

    /**
     * Initializes the agv_order and agv_commands response.
     *
     * @param inTeamsEciAgvInitialOrderMap initial agv_order
     */
    private void loadInitialCommandResponseMap(@NotNull final Map<String, Object> inTeamsEciAgvInitialOrderMap) {
        // The accept/reject result is ignored on the initial load. The response status is derived
        // from the initial map in the next call.
        processOrderUpdate(inTeamsEciAgvInitialOrderMap);
        loadInitialResponseStatusAndProblemDescription(
            inTeamsEciAgvInitialOrderMap,
            "AGVORD_ORDERGKEY", "AGVORD_STATUS", "ENTERED", "CANCELED", // from agv order
            "agv_commands",
            "AGVCOM_ORDERGKEY",
            "AGVCOM_STATUS", "ENTERED", "REJECTED",
            "AGVCOM_COMMANDVERSION",
            "AGVCOM_PROBLEMDESCRIPTION");
    }

    private boolean advanceEmulation() {
        // handlers are tried in this order; the first one that changes the state makes up a single emulation step
        if (handleOrderEnteredOperation()
            || handleParallelBufferEntry()      // arrive at buffer and set timestamp
            || handleParallelBufferExit()       // wait in buffer and then pop out (using different timestamp)
            || handleCheAtDestination()         // arrive at chokepoint
            || completeEmulation()              // leave chokepoint
        ) {
            incrementEciVersion();
            return true;
        }
        return false;
    }

    /**
     * Transitions command status from ENTERED to WORKING when AGV is starting to track movement along its route to
     * target.
     *
     * @return true if this step changed the emulation state
     */
    private boolean handleOrderEnteredOperation() {
        if (!"ENTERED".equals(getCurrentEciOrderAndResponseMutator().getEciMessageFieldValue("AGVCOM_STATUS"))) {
            return false;
        }
        // The agv_status message sent next copies the order and command keys, marking the AGV as
        // busy with this command.
        getCurrentEciOrderAndResponseMutator().setEciMessageField("AGVCOM_STATUS", "WORKING");
        updateAgvWorkingStatus(true);
        return true;
    }

    /**
     * Updates the response to the order when the AGV has arrived in queue buffer (just outside chokepoint)
     * and is waiting for any predecessor AGV to leave since only one at a time can be in chokepoint.
     *
     * @return true if handled
     */
    private boolean handleParallelBufferEntry() {

        // If this AGV is being forced to an ABORT, we set command status accordingly.
        if (handleForcedOrderAbort()) {
            return true;
        }
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        // Once the AGV is at its destination, the buffer steps no longer apply.
        if (eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_TIMEATDESTINATION")) {
            return false;
        }
        // Skip this step if parallel buffer entry/exit values are already set
        if (!eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_PARALLELBUFENTRY")
            && !eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_PARALLELBUFEXIT")) {
            eciMessageMutator.setEciMessageField("AGVCOM_PARALLELBUFENTRY", getMessageTimeNow());
            return true;
        }
        return false;
    }

    /**
     * Updates the response to the order when the AGV is exiting buffer (just outside chokepoint)
     * and will soon be able to enter chokepoint once any predecessor AGV leaves.
     *
     * @return true if handled
     */
    private boolean handleParallelBufferExit() {

        // If this AGV is being forced to an ABORT, we set command status accordingly.
        if (handleForcedOrderAbort()) {
            return true;
        }
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        if (eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_TIMEATDESTINATION")) {
            return false;
        }
        // Skip this step if parallel buffer entry not set yet, or if buffer exit already set
        if (eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_PARALLELBUFENTRY")
            && !eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_PARALLELBUFEXIT")) {
            eciMessageMutator.setEciMessageField("AGVCOM_PARALLELBUFEXIT", getMessageTimeNow());
            return true;
        }
        return false;
    }

    /**
     * If order abort is forced, the command is marked as aborted, and an agv_status update marked OFFLINE/RED is
     * enqueued.
     *
     * @return true, if this agv order is being forced to end with this step; false otherwise
     */
    private boolean handleForcedOrderAbort() {
        // The abort is applied only once. After ABORTED, isJobTerminating() is true, so advance()
        // returns before any handler runs again.
        if (isForceOrderAbort()) {
            getCurrentEciOrderAndResponseMutator().setEciMessageField("AGVCOM_STATUS", "ABORTED");
            releaseHeldHandoffLocation();
            // The AGV is also reported OFFLINE with technical status RED through a queued
            // agv_status message.
            updateAgvStatus("OFFLINE", "RED");
            return true;
        }
        return false;
    }

    /**
     * Updates the response to the order when the AGV has reached its handoff location.
     *
     * @return true if this step changed the emulation state
     */
    private boolean handleCheAtDestination() {

        // If this AGV is being forced to an ABORT, we set command status accordingly.
        if (handleForcedOrderAbort()) {
            return true;
        }

        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        if (eciMessageMutator.isEciMessageFieldNonNull("AGVCOM_TIMEATDESTINATION")) {
            return false;
        }

        final String handoffLocation = getHandoffLocation();
        final String agvId = eciMessageMutator.getRequiredNonNullEciMessageFieldValue(String.class, "AGVORD_CHEID");

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("waiting for access for(%s) to handoff location(%s)",
                agvId, handoffLocation));
        }
        // This waits until no other AGV holds the handoff location. On interruption or timeout the
        // command is aborted with DESTINATION_UNREACHABLE, and true is returned so the abort is
        // versioned and reported.
        try {
            getEciEmulationContext().getTransferZoneAccessManager().obtain(agvId, handoffLocation);
        } catch (InterruptedException | TimeoutException exception) {
            final String complaint = String.format(
                "caught exception(%s(%s)) while waiting for access to(%s) for(%s)",
                exception.getClass().getSimpleName(), exception.getMessage(), handoffLocation, agvId);
            LOGGER.error(complaint, exception);
            // The problem code and description are written before the status so the aborted
            // response carries the reason.
            recordProblemWithAgvCommandUpdate("DESTINATION_UNREACHABLE", complaint);
            eciMessageMutator.setEciMessageField("AGVCOM_STATUS", "ABORTED");
            return true;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("received access for(%s) to handoff location(%s)", agvId, handoffLocation));
        }
        _isHandoffLocationHeld = true;

        // Both fields must be set before updateAgvStatusLocation(), which copies them into
        // LOCATION and UPDATED of the agv_status message.
        eciMessageMutator
            .setEciMessageField("AGVCOM_TIMEATDESTINATION", new Timestamp(new Date().getTime()))
            .setEciMessageField("AGVCOM_ACTUALDESTINATION", handoffLocation);
        updateAgvStatusLocation();
        return true;
    }

    private void releaseHeldHandoffLocation() {
        if (!_isHandoffLocationHeld) {
            return;
        }
        final String agvId = getCurrentEciOrderAndResponseMutator()
            .getRequiredNonNullEciMessageFieldValue(String.class, "AGVORD_CHEID");
        getEciEmulationContext().getTransferZoneAccessManager().release(agvId, getHandoffLocation());
        _isHandoffLocationHeld = false;
    }

    private void recordProblemWithAgvCommandUpdate(
        @NotNull final String inAgvProblemCode,
        @NotNull final String inProblemDescription) {
        getCurrentEciOrderAndResponseMutator()
            .setEciMessageField("AGVCOM_PROBLEMCODE", inAgvProblemCode)
            .setEciMessageField("AGVCOM_PROBLEMDESCRIPTION", inProblemDescription);
    }

    /**
     * Performs synchronous handoff of container per inHandoffMode.
     *
     * @param inHandoffMode handoff mode
     * @return true if successful; false if the handoff failed
     */
    private boolean doContainerHandoff(@NotNull final String inHandoffMode) {

        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        final String destination =
            eciMessageMutator.getRequiredNonNullEciMessageFieldValue(String.class, "AGVCOM_ACTUALDESTINATION");

        // At a QC transfer point the handoff is keyed by the scenario's QC references for that
        // destination. Everywhere else it is keyed by the order's container ids.
        final boolean isContainerHandoffByUnitReferences = TeamsPositionHelper.isQcTp(destination);
        final String[] containerHandoffReferenceIds;
        if (!isContainerHandoffByUnitReferences) {
            containerHandoffReferenceIds = getOrderContainerIds();
        } else {
            containerHandoffReferenceIds = getEciEmulationContext().getEciEmulationScenario().getQcReferences(destination);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                    "retrieved container handoff reference ids(%s) using handoff visit key(%s)",
                    containerHandoffReferenceIds == null ? null : Arrays.asList(containerHandoffReferenceIds),
                    destination));
            }
        }
        // A missing or empty reference list fails the handoff with WAITING_FOR_SEQUENCE. The
        // caller then marks the command ABORTED.
        if (containerHandoffReferenceIds == null || containerHandoffReferenceIds.length == 0) {
            final String complaint = String.format(
                "probable TEAMS emulation misconfiguration; %s handoff reference(s) for(%s)",
                containerHandoffReferenceIds == null ? "missing" : "empty", getCurrentEciOrderAndResponseMutator());
            LOGGER.error(complaint);
            recordProblemWithAgvCommandUpdate("WAITING_FOR_SEQUENCE", complaint);
            return false;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                "expecting handoff of(%s)", Arrays.asList(containerHandoffReferenceIds)));
        }

        final Future<String>[] handoffFutures = EciEmulationHandshakeUtil
            .createMultipleSynchronousHandoffFutures(
                getEciEmulationContext().getActiveObjectHandoffManager(),
                getAgvCommandMessageId(),
                inHandoffMode,
                destination,
                containerHandoffReferenceIds);

        final List<String> handedOffValueList = new ArrayList<String>(containerHandoffReferenceIds.length);
        // The futures are awaited one at a time. The first failure records WAITING_FOR_SEQUENCE
        // and returns false without waiting for the rest.
        for (final Future<String> handoffFuture : handoffFutures) {
            try {
                handedOffValueList.add(handoffFuture.get());
            } catch (InterruptedException | ExecutionException exception) {
                final String complaint = String.format(
                    "caught %s(%s) while waiting for handoff of(%s) at(%s) mode(%s)",
                    exception.getClass().getSimpleName(), exception.getMessage(),
                    Arrays.asList(containerHandoffReferenceIds), destination, inHandoffMode);
                LOGGER.error(complaint, exception);
                recordProblemWithAgvCommandUpdate("WAITING_FOR_SEQUENCE", complaint);
                return false;
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("received handoff result(%s)", handedOffValueList));
        }

        if (isContainerHandoffByUnitReferences) {
            final String[] unitReferenceFieldNames = new String[] {"AGVCOM_QCREFERENCEID1", "AGVCOM_QCREFERENCEID2"};
            final int nHandedOffValues = handedOffValueList.size();
            // Only two QC reference fields exist. Extra values are logged as an error and dropped,
            // so 3 values store only the first 2.
            if (nHandedOffValues < 1 || nHandedOffValues > 2) {
                LOGGER.error(String.format("unsupported number(%s) of handed off values", nHandedOffValues));
            }
            final int nAcknowledgedHandedOffValues = nHandedOffValues <= 2 ? nHandedOffValues : 2;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                    "acknowledging first(%s) handed off QC unit references", nAcknowledgedHandedOffValues));
            }
            for (int i = 0; i < nAcknowledgedHandedOffValues; ++i) {
                eciMessageMutator.setEciMessageField(unitReferenceFieldNames[i], handedOffValueList.get(i));
            }
        }

        return true;
    }

    /**
     * Updates the response to the order when the order has completed (leaving handoff chokepoint).
     *
     * @return true when the order completion has been processed
     */
    private boolean completeEmulation() {
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        // COMPLETE is the only guard here. ABORTED is already excluded by isJobTerminating()
        // before any handler runs.
        if ("COMPLETE".equals(eciMessageMutator.getEciMessageFieldValue("AGVCOM_STATUS"))) {
            return false;
        }

        doCompleteEmulation();

        // regardless of whether order succeeded or failed, it is now over for the associated AGV

        final String handoffLocation = getHandoffLocation();
        if (handoffLocation != null) {
            // regardless of whether we handed over the container, allow next AGV into chokepoint
            final String agvId =
                eciMessageMutator.getRequiredNonNullEciMessageFieldValue(String.class, "AGVORD_CHEID");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("releasing access for(%s) to handoff location(%s)", agvId, handoffLocation));
            }
            getEciEmulationContext().getTransferZoneAccessManager().release(agvId, handoffLocation);
            _isHandoffLocationHeld = false;
        }

        // Zero keys detach the AGV from this order and command in the agv_status message.
        updateAgvWorkingStatus(false);
        return true;
    }

    private void doCompleteEmulation() {
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        String handoffMode = null;
        final String agvOrderType =
            eciMessageMutator.getRequiredNonNullEciMessageFieldValue(String.class, "AGVORD_AGVORDERTYPE");
        // DELIVER hands off as producer and RECEIVE as consumer. Any other order type skips the
        // handoff and goes straight to COMPLETE.
        if ("DELIVER".equals(agvOrderType)) {
            handoffMode = "HANDOFFMODE_ALWAYS_PRODUCER";
        } else if ("RECEIVE".equals(agvOrderType)) {
            handoffMode = "HANDOFFMODE_ALWAYS_CONSUMER";
        }

        if (handoffMode != null && !doContainerHandoff(handoffMode)) {
            eciMessageMutator.setEciMessageField("AGVCOM_STATUS", "ABORTED");
            return;
        }

        eciMessageMutator.setEciMessageField("AGVCOM_STATUS", "COMPLETE");
    }

    /**
     * Overwrites the agv status from AGV order and agv command fields and enqueues the agv_status response.
     */
    private void updateAgvStatusLocation() {
        final String nextLocation = getNextLocation();
        final EciMessageMutator eciAgvStatusUpdateMutator = new EciMessageMutator(
            new HashMap<String, Object>(), getCurrentEciOrderAndResponseMutator().getEciMessage())
            .setEciMessageType("agv_status")
            .copyEciMessageField("CHEID", "AGVORD_CHEID")
            .copyEciMessageField("LOCATION", "AGVCOM_ACTUALDESTINATION")
            .copyEciMessageField("UPDATED", "AGVCOM_TIMEATDESTINATION")
            .setEciMessageField("NEXTLOCATION", nextLocation);
        // The message is only queued here. deliver() sends it ahead of the command response.
        enqueueMessage(eciAgvStatusUpdateMutator.getEciMessage());
    }

    /**
     * Overwrites the operational and technical agv status and enqueues the agv_status response.
     *
     * @param inNewAgvOperationalStatus new operational status
     * @param inNewAgvTechnicalStatus   new technical status
     */
    private void updateAgvStatus(
        @NotNull final String inNewAgvOperationalStatus,
        @NotNull final String inNewAgvTechnicalStatus) {
        final EciMessageMutator eciAgvStatusUpdateMutator = new EciMessageMutator(
            new HashMap<String, Object>(), getCurrentEciOrderAndResponseMutator().getEciMessage())
            .setEciMessageType("agv_status")
            .copyEciMessageField("CHEID", "AGVORD_CHEID")
            .setEciMessageField("OPERATIONALSTATUS", inNewAgvOperationalStatus)
            .setEciMessageField("TECHNICALSTATUS", inNewAgvTechnicalStatus);
        // Only CHEID and the two statuses are sent.
        enqueueMessage(eciAgvStatusUpdateMutator.getEciMessage());
    }

    /**
     * Sets or clears the order and command keys of the agv status and enqueues the agv_status response.
     *
     * @param inIsWorking true if the AGV is starting a movement, false if it is finishing one
     */
    private void updateAgvWorkingStatus(
        final boolean inIsWorking) {
        final EciMessageMutator eciAgvStatusUpdateMutator = new EciMessageMutator(
            new HashMap<String, Object>(), getCurrentEciOrderAndResponseMutator().getEciMessage())
            .setEciMessageType("agv_status")
            .copyEciMessageField("CHEID", "AGVORD_CHEID");

        if (inIsWorking) {
            eciAgvStatusUpdateMutator
                .copyEciMessageField("ORDERGKEY", "AGVCOM_ORDERGKEY")
                .copyEciMessageField("COMMANDGKEY", "AGVCOM_COMMANDGKEY");
        } else {
            // Zero is sent rather than leaving the keys out, which clears any order and command
            // keys already reported for the AGV.
            eciAgvStatusUpdateMutator
                .setEciMessageField("ORDERGKEY", Long.valueOf(0L))
                .setEciMessageField("COMMANDGKEY", Long.valueOf(0L));
        }

        enqueueMessage(eciAgvStatusUpdateMutator.getEciMessage());
    }

    /**
     * Obtains and caches the handoff location, which defaults to the next location.
     *
     * @return handoff location where a container (if associated with the AGV order) will be handed off
     */
    @Nullable
    private String getHandoffLocation() {
        if (_handoffLocation == null) {
            _handoffLocation = getNextLocation();
        }
        return _handoffLocation;
    }

    @Nullable
    private String getNextLocation() {

        final EciMessageAccessor eciMessageAccessor = getCurrentEciOrderAndResponseMutator();
        final String actualLocation = eciMessageAccessor.getEciMessageFieldValue(
            String.class, "AGVCOM_ACTUALDESTINATION");
        // The actual destination, once set at arrival, takes priority over the planned one. Null
        // if neither is set.
        if (actualLocation != null) {
            return actualLocation;
        }

        return eciMessageAccessor.getEciMessageFieldValue(String.class, "AGVORD_PLANNEDDESTINATION");
    }

    /**
     * Processes new AGV order update ECI map.
     *
     * @param inTeamsEciAgvOrderMap new AGV order update
     * @return true if accepted
     */
    private boolean processOrderUpdate(@NotNull final Map<String, Object> inTeamsEciAgvOrderMap) {
        // Delegates with the command and order version field names and the AGVORD_ prefix of the
        // order fields.
        return processOrderUpdate(inTeamsEciAgvOrderMap,
            "AGVCOM_ORDERVERSION", "AGVORD_ORDERVERSION", "AGVORD_");
    }

    private final static Logger LOGGER = Logger.getLogger(TeamsAgvOrderEmulationResponse.class);

    private static final Collection<String> TERMINAL_STATUS_SET =
        new HashSet<String>(Arrays.asList("REJECTED", "COMPLETE", "CANCELED", "ABORTED"));
    private final static String[] AGV_COMMANDS_PRIMARY_KEY_FIELDS = new String[] {"AGVCOM_COMMANDGKEY"};
    private final static String[] AGV_COMMANDS_RESPONSE_VERSION_FIELDS =
        new String[] {"AGVCOM_COMMANDVERSION", "AGVCOM_ORDERVERSION"};

    private String _handoffLocation;

    private boolean _isHandoffLocationHeld;
}
