/*
 * Emulates one ASC order and its command as a step-by-step job over a single current
 * order-and-response message. The constructor first copies a stored command record into that
 * message, then applies the initial order map and seeds the response fields. Each advance call
 * performs at most one lifecycle step and bumps the command version: ENTERED to WORKING,
 * transfer-zone entry, lift, transfer-zone exit, entry, set, exit, then COMPLETE. The steps that
 * need to run are found by testing which timestamp fields are still null. Lifts and sets at a
 * transfer zone may block on the context's shared handoff manager. Status changes queue asc_status
 * messages for deliver.
 */
package com.talbero.control.eci.teams.emulation;

import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationHandshakeUtil;
import com.talbero.control.eci.teams.TeamsPositionHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeamsAscOrderEmulationResponse extends AbstractTeamsOrderEmulationResponse {

    public TeamsAscOrderEmulationResponse(
            @NotNull EciEmulationContext inEciEmulationContext,
            @NotNull IEciMapProcessor<Object> inEciMessageRouter,
            @NotNull Map<String, Object> inTeamsEciAscOrderMap) {
        super(inEciEmulationContext, inEciMessageRouter);
        // The command record is copied in first, so the order fields and initial response values
        // applied next are written on top of it rather than being overwritten by it.
        loadInitialCommandStateMap(inTeamsEciAscOrderMap);
        loadInitialCommandResponseMap(inTeamsEciAscOrderMap);
    }

    @Override
    public boolean update(@NotNull Map<String, Object> inTeamsEciAscOrderMap) {
        // A map that processOrderUpdate does not accept leaves the job unchanged. The cancellation
        // check runs only after a map has been merged.
        if (!processOrderUpdate(inTeamsEciAscOrderMap)) {
            return false;
        }
        updateAndHandleCanceled("ASCORD_STATUS", "CANCELED",
                "ASCCOM_STATUS", "CANCELED");
        return true;
    }

    @Override
    public boolean advance() {
        // Once the command status is terminal, for example after COMPLETE or ABORTED, every
        // further advance returns false. This is how the step chain below ends.
        if (isJobTerminating()) {
            // cannot advance a terminating ASC job
            return false;
        }

        final boolean isAdvanced = advanceEmulation();
        // pause() runs only when a step actually happened, so a finished job does not pause.
        if (isAdvanced) {
            pause();
        }
        return isAdvanced;
    }

    @Override
    public boolean deliver() {
        // Queued asc_status messages are handed over before the order response is delivered. The
        // response is keyed by the command gkey and versioned by both the command version and the
        // order version.
        deliverQueuedMessages();
        return deliverEciOrderResponse(
                ASC_COMMANDS_PRIMARY_KEY_FIELDS, ASC_COMMANDS_RESPONSE_VERSION_FIELDS);
    }

    @Override
    public boolean isJobTerminating() {
        if (super.isJobTerminating()) {
            return true;
        }

        // Adds the command status to the base check. REJECTED, COMPLETE, CANCELED and ABORTED all
        // count as terminal.
        return TERMINAL_STATUS_SET.contains(
                getCurrentEciOrderAndResponseMutator().getEciMessageFieldValue("ASCCOM_STATUS"));
    }

    @Override
    protected void incrementEciVersion() {
        // The command version is bumped once per successful advance step, so each emitted response
        // carries a new version.
        incrementEciVersion(
                "ASCCOM_COMMANDVERSION", "ASCCOM_COMMANDGKEY");
    }

    private static boolean isAsynchronousVehicleType(
            @Nullable Short inOrigVehicleType) {
        // A missing vehicle type is treated as not in the set, so the transfer-zone handoff is
        // still attempted.
        if (inOrigVehicleType == null) {
            return false;
        }
        return ASC_PEER_VEHICLE_TYPES_ASYNCHRONOUS.contains(inOrigVehicleType);
    }

    @NotNull
    private String getAscCommandMessageId() {
        // Builds an id from the current field values. For example, CHE "X1", command 7 version 2
        // and order 5 version 3 give "ASC_COMMAND(X1,c7v2,o5v3)". The id is passed to the handoff
        // manager.
        return getCurrentEciOrderAndResponseMutator().format(
                "ASC_COMMAND(%s,c%sv%s,o%sv%s)",
                "ASCORD_CHEID", "ASCCOM_COMMANDGKEY", "ASCCOM_COMMANDVERSION",
                "ASCCOM_ORDERGKEY", "ASCCOM_ORDERVERSION");
    }

    private void loadInitialCommandResponseMap(
            @NotNull Map<String, Object> inTeamsEciAscInitialOrderMap) {
        processOrderUpdate(inTeamsEciAscInitialOrderMap);
        loadInitialResponseStatusAndProblemDescription(
                inTeamsEciAscInitialOrderMap,
                "ASCORD_ORDERGKEY",
                "ASCORD_STATUS", "ENTERED", "WORKING", "CANCELED",
                "asc_commands", "ASCCOM_ORDERGKEY", "ASCCOM_STATUS", "ENTERED", "REJECTED",
                "ASCCOM_COMMANDVERSION", "ASCCOM_PROBLEMDESCRIPTION");
        // ACTUALDESTINATION is seeded from the planned destination. Because of this,
        // getNextLocation returns the planned destination until a set overwrites it.
        getCurrentEciOrderAndResponseMutator().setEciMessageField(
                "ASCCOM_ORDERPROGRESS", "UNDEFINED")
                .copyEciMessageField("ASCCOM_ACTUALDESTINATION", "ASCORD_PLANNEDDESTINATION")
                .copyEciMessageField("ASCCOM_CHEID", "ASCORD_CHEID")
                .copyEciMessageField("ASCCOM_ORIGIN", "ASCORD_ORIGIN");
    }

    private void loadInitialCommandStateMap(
            @NotNull Map<String, Object> inTeamsEciAscMap) {
        Object commandGkey = inTeamsEciAscMap.get("ASCORD_COMMANDGKEY");
        // Without a command gkey nothing is retrieved, and the job starts from the order fields
        // alone.
        if (commandGkey == null) {
            return;
        }
        Object retrievedObject = getEciMessageRouter().processMap(
                new EciMessageMutator("asc_commands_retrieval")
                        .setEciMessageField("ASCCOM_COMMANDGKEY", commandGkey)
                        .getEciMessage());
        // The router may answer with a map or a list. Only a list of exactly one entry is used. An
        // empty list, a list of two or more entries, or any other type falls through to the
        // warning.
        Map<String, Object> commandEntry = null;
        if (retrievedObject instanceof List) {
            List retrievedList = (List) retrievedObject;
            if (retrievedList.size() == 1) {
                commandEntry = (Map<String, Object>) retrievedList.get(0);
            }
        } else if (retrievedObject instanceof Map) {
            commandEntry = (Map<String, Object>) retrievedObject;
        }
        if (commandEntry == null) {
            LOGGER.warn(String.format("initial %s not retrieved from(%s:%s); retrieved(%s)",
                    "ASC_COMMANDS",
                    "asc_commands_retrieval", commandGkey, retrievedObject));
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("retrieved existing %s fields(%s)",
                    "ASC_COMMANDS", commandEntry));
        }
        // Every retrieved field is copied into the current message except the message id, type and
        // unknown-data fields, so the current message keeps its own identity.
        new EciMessageMutator(
                getCurrentEciOrderAndResponseMutator().getEciMessage(), commandEntry)
                .copyAllEciMessageFieldsExcept(
                        "eciMessageId", "ECIMESSAGETYPE", "eciUnknownData");
    }

    /**
     * The first handler that returns true wins, and the rest are skipped for this call. Each
     * handler declines once its own timestamp or status is set, so repeated calls walk forward.
     * Trace for a transfer-zone origin, a non-transfer-zone destination and a container id: the
     * six calls give WORKING, entry, lift, exit, set, then COMPLETE. The seventh call is refused
     * by isJobTerminating.
     */
    private boolean advanceEmulation() {
        if (handleOrderEnteredOperation()) {
            incrementEciVersion();
            return true;
        } else if (handleTzEntryBeforeLiftOperation()) {
            incrementEciVersion();
            return true;
        } else if (handleCheContainerLiftOperation()) {
            incrementEciVersion();
            return true;
        } else if (handleTzExitAfterLiftOperation()) {
            incrementEciVersion();
            return true;
        } else if (handleTzEntryBeforeSetOperation()) {
            incrementEciVersion();
            return true;
        } else if (handleCheContainerSetOperation()) {
            incrementEciVersion();
            return true;
        } else if (handleTzExitAfterSetOperation()) {
            incrementEciVersion();
            return true;
        } else if (completeEmulation()) {
            incrementEciVersion();
            return true;
        }
        return false;
    }

    private boolean handleTzEntryBeforeLiftOperation() {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        if (!TeamsPositionHelper.isTransferZone(
                eciMessageMutator.getEciMessageFieldValue(String.class, "ASCORD_ORIGIN"))) {
            return false;
        }
        // Fires only once per command: the entry timestamp must still be null and no lift must
        // have happened yet.
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_TRANSFERPOINTENTRY")) {
            return false;
        }
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_LIFTTIME")) {
            return false;
        }

        eciMessageMutator.setEciMessageField("ASCCOM_TRANSFERPOINTENTRY", getMessageTimeNow());
        return true;
    }

    private boolean handleTzExitAfterLiftOperation() {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        if (!TeamsPositionHelper.isTransferZone(
                eciMessageMutator.getEciMessageFieldValue(String.class, "ASCORD_ORIGIN"))) {
            return false;
        }
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_TRANSFERPOINTEXIT")) {
            return false;
        }
        // check if waiting on lift
        if (!eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_LIFTTIME")) {
            return false;
        }

        eciMessageMutator.setEciMessageField("ASCCOM_TRANSFERPOINTEXIT", getMessageTimeNow());
        return true;
    }

    private boolean handleTzEntryBeforeSetOperation() {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        // Uses the next location, not the origin, so this step applies only when the destination
        // is a transfer zone.
        if (!TeamsPositionHelper.isTransferZone(getNextLocation())) {
            return false;
        }
        // The same TRANSFERPOINTENTRY field is shared with the before-lift step. If that step
        // already stamped it, this one declines.
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_TRANSFERPOINTENTRY")) {
            return false;
        }
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_SETTIME")) {
            return false;
        }

        eciMessageMutator.setEciMessageField("ASCCOM_TRANSFERPOINTENTRY", getMessageTimeNow());
        return true;
    }

    private boolean handleTzExitAfterSetOperation() {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        if (!TeamsPositionHelper.isTransferZone(getNextLocation())) {
            return false;
        }
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_TRANSFERPOINTEXIT")) {
            return false;
        }
        // check if waiting on set
        if (!eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_SETTIME")) {
            return false;
        }

        eciMessageMutator.setEciMessageField("ASCCOM_TRANSFERPOINTEXIT", getMessageTimeNow());
        return true;
    }

    private boolean handleOrderEnteredOperation() {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        // Only an ENTERED command moves to WORKING here. The asc_status message built next reports
        // JOB_EXECUTION.
        if (!"ENTERED".equals(eciMessageMutator.getEciMessageFieldValue(
                "ASCCOM_STATUS"))) {
            return false;
        }

        eciMessageMutator.setEciMessageField("ASCCOM_STATUS", "WORKING");
        updateAscWorkingStatus(true);
        return true;
    }

    private void recordProblemWithAscCommandUpdate(
            @NotNull String inAscProblemCode, @NotNull String inProblemDescription) {
        getCurrentEciOrderAndResponseMutator()
                .setEciMessageField("ASCCOM_PROBLEMTYPE", inAscProblemCode)
                .setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", inProblemDescription);
    }

    /**
     * A null container id or origin makes this step decline, so the chain moves on without a lift
     * time.
     */
    private boolean handleCheContainerLiftOperation() {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_LIFTTIME")) {
            return false;
        }
        String containerId = eciMessageMutator.getEciMessageFieldValue(String.class, "ASCORD_CONTAINERID");
        if (containerId == null) {
            return false;
        }
        String origin = eciMessageMutator.getEciMessageFieldValue(String.class, "ASCORD_ORIGIN");
        if (origin == null) {
            return false;
        }
        Short origVehicleType = eciMessageMutator.getEciMessageFieldValue(Short.class, "ASCORD_ORIGVEHICLETYPE");
        boolean isExternalTruck = isAsynchronousVehicleType(origVehicleType);
        // A handoff is attempted only when the origin is a transfer zone and the vehicle type is
        // not in the asynchronous set. A failed handoff sets ABORTED and still returns true, so
        // the version is bumped and the next advance is refused as terminal.
        if (TeamsPositionHelper.isTransferZone(origin)) {
            if (!isExternalTruck) {
                if (!doContainerHandoff(
                        containerId, origin, "HANDOFFMODE_ALWAYS_CONSUMER")) {
                    eciMessageMutator.setEciMessageField("ASCCOM_STATUS", "ABORTED");
                    return true;
                }
            }
        }

        // LIFTTIME is written before the status update because that update copies it into the
        // UPDATED field.
        eciMessageMutator.setEciMessageField("ASCCOM_LIFTTIME", getMessageTimeNow());
        updateAscStatusLocation("ASCORD_ORIGIN", "ASCCOM_LIFTTIME");
        return true;
    }

    private boolean handleCheContainerSetOperation() {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_SETTIME")) {
            return false;
        }
        String containerId = eciMessageMutator.getEciMessageFieldValue(String.class, "ASCORD_CONTAINERID");
        if (containerId == null) {
            return false;
        }
        Short destVehicleType = eciMessageMutator.getEciMessageFieldValue(Short.class, "ASCORD_DESTVEHICLETYPE");
        boolean isExternalTruck = isAsynchronousVehicleType(destVehicleType);
        // This is the actual destination if set, otherwise the planned one. The value is written
        // back as the actual destination below.
        String setLocation = getNextLocation();
        if (TeamsPositionHelper.isTransferZone(setLocation)) {
            if (!isExternalTruck) {
                // The set side uses the producer handoff mode, while the lift side uses the
                // consumer mode. The rest of the handoff rule is the same as for a lift.
                if (!doContainerHandoff(
                        containerId, setLocation, "HANDOFFMODE_ALWAYS_PRODUCER")) {
                    eciMessageMutator.setEciMessageField("ASCCOM_STATUS", "ABORTED");
                    return true;
                }
            }
        }

        eciMessageMutator
                .setEciMessageField("ASCCOM_SETTIME", getMessageTimeNow())
                .setEciMessageField("ASCCOM_ACTUALDESTINATION", setLocation);
        updateAscStatusLocation("ASCCOM_ACTUALDESTINATION", "ASCCOM_SETTIME");
        return true;
    }


    private boolean completeEmulation() {
        EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
        // Reached only after every earlier step has declined. That includes the case of a null
        // container id, where the lift and set steps never fire.
        if ("COMPLETE".equals(eciMessageMutator.getEciMessageFieldValue("ASCCOM_STATUS"))) {
            return false;
        }

        eciMessageMutator.setEciMessageField("ASCCOM_STATUS", "COMPLETE");
        updateAscWorkingStatus(false);
        return true;
    }

    private boolean processOrderUpdate(
            @NotNull Map<String, Object> inTeamsEciAscOrderMap) {
        // Passes the command and order version field names and the ASCORD_ field prefix to the
        // shared merge.
        return processOrderUpdate(inTeamsEciAscOrderMap,
                "ASCCOM_ORDERVERSION", "ASCORD_ORDERVERSION", "ASCORD_");
    }

    private void updateAscWorkingStatus(boolean inIsWorking) {
        // The status message is built in a new map, with only the chosen fields copied from the
        // current message. The current message itself is not changed.
        EciMessageMutator eciAscStatusMessageMutator =
                new EciMessageMutator(
                        new HashMap(), getCurrentEciOrderAndResponseMutator().getEciMessage())
                .setEciMessageType("asc_status")
                .copyEciMessageField("CHEID", "ASCORD_CHEID");
        if (inIsWorking) {
            eciAscStatusMessageMutator
                    .setEciMessageField("WORKSTATUS", "JOB_EXECUTION");
        } else {
            // When going idle, the command and order gkeys are reported as 0 instead of being
            // copied.
            eciAscStatusMessageMutator
                    .setEciMessageField("WORKSTATUS", "IDLE")
                    .setEciMessageField("COMMANDGKEY", 0L)
                    .setEciMessageField("ORDERGKEY", 0L);
        }
        enqueueMessage(eciAscStatusMessageMutator.getEciMessage());
    }

    private void updateAscStatusLocation(
            @NotNull String inEciLocationFieldName, @NotNull String inEciUpdatetimeFieldName) {
        EciMessageAccessor currentEciOrderAndResponseAccessor =
                getCurrentEciOrderAndResponseMutator();
        String currentEciLocation = currentEciOrderAndResponseAccessor.getEciMessageFieldValue(
                String.class, inEciLocationFieldName);
        // If the location field is null, no status message is queued and the method only logs at
        // debug level.
        if (currentEciLocation == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                        "not updating ASC_STATUS; unknown current location(%s) for(%s)",
                        inEciLocationFieldName, this));
            }
            return;
        }
        // UPDATED is copied from the timestamp field named by the caller: LIFTTIME for a lift,
        // SETTIME for a set.
        EciMessageMutator eciAscStatusMessageMutator =
                new EciMessageMutator(new HashMap(), currentEciOrderAndResponseAccessor.getEciMessage())
                .setEciMessageType("asc_status")
                .setEciMessageField("LOCATION", currentEciLocation)
                .copyEciMessageField("CHEID", "ASCORD_CHEID")
                .copyEciMessageField("CONTAINERID", "ASCORD_CONTAINERID")
                .copyEciMessageField("ORDERGKEY", "ASCCOM_ORDERGKEY")
                .copyEciMessageField("COMMANDGKEY", "ASCCOM_COMMANDGKEY")
                .copyEciMessageField("UPDATED", inEciUpdatetimeFieldName);
        enqueueMessage(eciAscStatusMessageMutator.getEciMessage());
    }

    @NotNull
    private String getNextLocation() {
        EciMessageAccessor eciMessageAccessor = getCurrentEciOrderAndResponseMutator();
        String actualLocation = eciMessageAccessor
                .getEciMessageFieldValue(String.class, "ASCCOM_ACTUALDESTINATION");
        // The actual destination wins once set. Otherwise the planned destination is read through
        // the required non-null accessor.
        if (actualLocation != null) {
            return actualLocation;
        } else {
            return eciMessageAccessor.getRequiredNonNullEciMessageFieldValue(
                    String.class, "ASCORD_PLANNEDDESTINATION");
        }
    }

    private boolean doContainerHandoff(@NotNull String inContainerId,
                                       @NotNull String inTransferLocation, @NotNull String inHandoffMode) {
        // The handoff key combines the transfer location and the container id. The asynchronous
        // flag comes from the location, not from the vehicle type.
        String handoffKey = EciEmulationHandshakeUtil.getObjectHandoffKey(inTransferLocation, inContainerId);
        try {
            getEciEmulationContext().getActiveObjectHandoffManager().handoff(
                    getAscCommandMessageId(), handoffKey, inContainerId,
                    TeamsPositionHelper.isAsynchronousTransferZone(inTransferLocation), inHandoffMode);
            return true;
        } catch (InterruptedException | TimeoutException exception) {
            String complaint = String.format(
                    "caught %s(%s) while waiting for handoff of(%s) key(%s) mode(%s)",
                    exception.getClass().getSimpleName(), exception.getMessage(),
                    inContainerId, handoffKey, inHandoffMode);
            LOGGER.error(complaint, exception);
            recordProblemWithAscCommandUpdate("EXECUTION_FAILED", complaint);
            return false;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(TeamsAscOrderEmulationResponse.class);
    /**
     * Statuses that make isJobTerminating return true and stop advance.
     */
    private static final Collection<String> TERMINAL_STATUS_SET = new HashSet<>(
            Arrays.asList("REJECTED", "COMPLETE", "CANCELED", "ABORTED"));

    /**
     * Key field used by deliver to identify the command response.
     */
    private static final String[] ASC_COMMANDS_PRIMARY_KEY_FIELDS = new String[]{
            "ASCCOM_COMMANDGKEY"};

    /**
     * Version fields passed to deliver alongside the key; the command version is the one bumped on
     * each step.
     */
    private static final String[] ASC_COMMANDS_RESPONSE_VERSION_FIELDS = new String[]{
            "ASCCOM_COMMANDVERSION", "ASCCOM_ORDERVERSION"};

    /**
     * Vehicle type codes for which isAsynchronousVehicleType returns true. For these types, the
     * lift and set steps skip the handoff at a transfer zone.
     */
    private static final Collection<Short> ASC_PEER_VEHICLE_TYPES_ASYNCHRONOUS = new HashSet<>(
            Arrays.asList(
                    ((short) 3), ((short) 4), ((short) 5), ((short) 6), ((short) 7),
                    ((short) 8), ((short) 9)));
}
