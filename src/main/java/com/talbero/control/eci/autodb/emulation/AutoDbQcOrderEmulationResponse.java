package com.talbero.control.eci.autodb.emulation;

import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.autodb.AutoDbPositionHelper;
import com.talbero.control.eci.emulation.AbstractDbEcsOrderEmulationResponse;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationHandshakeUtil;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.framework.util.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This version handles the QC emulation for AutoDb.  Start by constructing the instance with the initial
 * QC_ORDERS row, followed by processing of the initial QC_COMMANDS row.  Repeated invocation of
 * {@link #advance()} then drives the QC emulation, with matching {@link #deliver()} calls to provide the status
 * updates.
 *
 */
public class AutoDbQcOrderEmulationResponse extends AbstractDbEcsOrderEmulationResponse {

    /**
     * Constructor from initial QC_ORDERS row.  Immediately retrieves the QC_COMMANDS row for the order's command and
     * creates a response QC_COMMANDS row, but does NOT deliver this (must use {@link #deliver()} to do that).
     *
     * @param inEciEmulationContext current emulation system context.
     * @param inEciMessageRouter processor for message handling.
     * @param inAutoDbEciQcOrderMap current AutoDb ECI QC_ORDERS row map.
     */
    public AutoDbQcOrderEmulationResponse(@NotNull EciEmulationContext inEciEmulationContext,
                                          @NotNull IEciMapProcessor<Object> inEciMessageRouter,
                                          @NotNull Map<String, Object> inAutoDbEciQcOrderMap) {
        super(inEciEmulationContext, inEciMessageRouter);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("AutoDbQcOrderEmulationResponse(%s,%s,%s)",
                    inEciEmulationContext, inEciMessageRouter, inAutoDbEciQcOrderMap));
        }

        // Order matters here. The retrieved QC_COMMANDS fields are copied in first, then the order
        // row's key, version, status and type fields overwrite them.
        loadInitialCommandStateMap(inAutoDbEciQcOrderMap);
        loadInitialCommandResponseMap(inAutoDbEciQcOrderMap);
    }

    /**
     * The reference id also selects the scenario's step list in advance().
     */
    @SuppressWarnings("unused")
    public void setQcCommandsReferenceId(@NotNull final Object inCommandsReferenceId) {
        getCurrentEciOrderAndResponseMutator().setEciMessageField("QCCOM_REFERENCEID", inCommandsReferenceId);
    }

    @Override
    public boolean update(@NotNull final Map<String, Object> inAutoDbEciQcOrderMap) {
        return processOrderUpdate(inAutoDbEciQcOrderMap);
    }

    /**
     * Progress the emulation of the command by placing it at the next step emulation position.  This stalls
     * at platform positions only if the current position of the command does not match the specified position in
     * the emulation position list, and if transferAllowed is not YES.
     *
     * @return {@code true} iff the emulation step was applied, otherwise {@code false}.
     */
    @Override
    public boolean advance() {
        final EciMessageMutator eciQcCommandMessageMutator = getCurrentEciOrderAndResponseMutator();
        final String qcReferenceId
                = eciQcCommandMessageMutator.getEciMessageFieldValue(String.class, "QCCOM_REFERENCEID");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("processing emulation update to command(%s) for reference(%s)",
                    getQcCommandMessageId(), qcReferenceId));
        }
        // The asserts run only with assertions enabled. Without them, a null command version
        // throws NullPointerException when unboxed below.
        Long commandGkey = eciQcCommandMessageMutator.getEciMessageFieldValue(Long.class, "QCCOM_COMMANDGKEY");
        Integer commandVersion = eciQcCommandMessageMutator.getEciMessageFieldValue(Integer.class, "QCCOM_COMMANDVERSION");
        assert commandGkey != null : "null "; // This should have been set by now.
        assert qcReferenceId != null : "null qcReferenceId";        // This should have been set by now.
        assert commandVersion != null : "null commandVersion"; // Should have been set by now.

        final EciEmulationQcStepData[] qcSteps =
                getEciEmulationContext().getEciEmulationScenario().getQcSteps(qcReferenceId);
        if (qcSteps == null) {
            LOGGER.error(String.format("no QC emulation step list was supplied to AutoDb emulation at(%s)", qcReferenceId));
            return false; // TODO: Throw?
        }

        // Version 1 gives step 0 and version 3 gives step 2. The version must be at least 1,
        // because 0 gives index -1, which passes the length check and fails on the array access.
        final int listIndex = commandVersion - 1; // Command version is 1-based, so must subtract 1 to get list index.

        // Instrumentation for debugging.
        if (LOGGER.isDebugEnabled()) {
            // Mark start of emulation for this command.
            if (listIndex == 0) {
                LOGGER.debug(String.format("emulation steps list(%s) for reference(%s)",
                        Arrays.asList(qcSteps), qcReferenceId));
            }
            LOGGER.debug(String.format("listIndex(%s) for command(%s)", listIndex, getQcCommandMessageId()));
        }

        // Returning false here leaves the version unchanged, so later calls keep returning false.
        if (listIndex >= qcSteps.length) {
            return false; // No more emulation steps!
        }

        final EciEmulationQcStepData emulationQcStepData = qcSteps[listIndex];
        assert emulationQcStepData != null : String.format("null QC emulation step(#%s) data", listIndex);

        LogUtils.forceLogAtInfo(LOGGER, String.format("applying emulation step(%s) for command(%s)",
                emulationQcStepData, getQcCommandMessageId()));

        final String containerStepLocation = emulationQcStepData.getContainerLocation();

        final String currentPosition
                = eciQcCommandMessageMutator.getEciMessageFieldValue(String.class, "QCCOM_CONTAINERCURRLOCATION");
        // The emulation stalls only when three things hold: the container sits on a QC platform,
        // the step's location differs from the current one, and the order's transfer-allowed field
        // is not exactly "YES". Elsewhere the step is always applied.
        if ((currentPosition != null) && AutoDbPositionHelper.isQcPlatform(currentPosition)) {
            final String transferAllowedStatus =
                    eciQcCommandMessageMutator.getEciMessageFieldValue(String.class, "QCORD_TRANSFERALLOWED");
            if (!containerStepLocation.equals(currentPosition) && !"YES".equals(transferAllowedStatus)) {
                LogUtils.forceLogAtInfo(LOGGER, String.format("stalling emulation at platform since transfer allowed(%s)",
                        transferAllowedStatus));
                return false;
            }
        }

        // Position looks ok - update with current status info.
        eciQcCommandMessageMutator
                .setEciMessageField("QCCOM_CONTAINERLASTLOCATION", currentPosition)
                .setEciMessageField("QCCOM_CONTAINERCURRLOCATION", containerStepLocation);

        // With 4 steps, version 4 gives index 3, which is the final step. Only that step sets
        // COMPLETE and hands off as producer. Earlier steps hand off as consumer.
        final boolean isFinalStep = listIndex == qcSteps.length - 1;
        if (isFinalStep) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("marking command(%s) complete", getQcCommandMessageId()));
            eciQcCommandMessageMutator.setEciMessageField("QCCOM_STATUS", "COMPLETE");
        }

        // Post current handoff for positions, as necessary.
        final String handoffLocation = emulationQcStepData.getHandoffLocation();
        if (handoffLocation != null) {
            String handoffMode = isFinalStep ? "HANDOFFMODE_ALWAYS_PRODUCER" :
                    "HANDOFFMODE_ALWAYS_CONSUMER";
            String unitReferenceId = getUnitReferenceId();
            final String handoffKey = EciEmulationHandshakeUtil.getObjectHandoffKey(handoffLocation, unitReferenceId);
            try {
                // The handoff call may block. On interruption or timeout the version is not
                // incremented, so the next advance() tries this same step again. The location and
                // status fields set above stay as set.
                getEciEmulationContext().getActiveObjectHandoffManager().handoff(getQcCommandMessageId(),
                        handoffKey,
                        unitReferenceId,
                        AutoDbPositionHelper.isAsynchronousTransferZone(handoffLocation),
                        handoffMode);
            } catch (InterruptedException | TimeoutException exception) {
                final String complaint = String.format("caught %s(%s) during handoff of(%s) key(%s) mode(%s)",
                        exception.getClass().getSimpleName(), exception.getMessage(),
                        unitReferenceId, handoffKey, handoffMode);
                LOGGER.error(complaint, exception);
                return false;
            }
        }

        // Increment output commands ID and version for at least next DELIVER to return a new ID.
        incrementEciVersion();
        pause();
        return true;
    }

    /**
     * Finalize and return the current QC_COMMANDS ECI message.
     *
     * @return {@code true} iff processing was successful, else {@code false} if error after logging failure.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean deliver() {
        // Delivery keys the row on the command gkey and sends both the command version and the
        // order version.
        return deliverEciOrderResponse(QC_COMMANDS_PRIMARY_KEY_FIELDS, QC_COMMANDS_RESPONSE_VERSION_FIELDS);
    }

    @Override
    protected void incrementEciVersion() {
        // The version field is named first and the gkey field second.
        incrementEciVersion("QCCOM_COMMANDVERSION", "QCCOM_COMMANDGKEY");
    }

    /**
     * Returns the reference ID for this unit.
     *
     * @return the reference ID for this unit.
     */
    @NotNull
    private String getUnitReferenceId() {
        return getCurrentEciOrderAndResponseMutator().getRequiredNonNullEciMessageFieldValue(
                String.class, "QCCOM_REFERENCEID");
    }

    /**
     * Process the database order update.
     *
     * @param inAutoDbEciQcOrderMap AutoDB ECI QC_ORDERS row map.
     * @return {@code true} iff the update was successfully parsed.
     */
    private boolean processOrderUpdate(@NotNull Map<String, Object> inAutoDbEciQcOrderMap) {
        // The order row's version is carried into QCCOM_ORDERVERSION. Fields with the "QCORD_"
        // prefix are the ones read from the order update.
        return processOrderUpdate(inAutoDbEciQcOrderMap,
                "QCCOM_ORDERVERSION", "QCORD_ORDERVERSION", "QCORD_");
    }

    /**
     * Load the command from QC_COMMANDS matching the command gkey of {@code inAutoDbEciQcOrderMap}
     * into this response mutator.
     *
     * @param inAutoDbEciQcOrderMap AutoDB ECI QC_ORDERS row map.
     */
    @SuppressWarnings("ConstantConditions") // Suppress Intellij's assignment-from-cast warnings from responseMutator calls...
    private void loadInitialCommandStateMap(@NotNull final Map<String, Object> inAutoDbEciQcOrderMap) {
        // Immediately retrieve the QC_COMMANDS for this ECI QC_ORDERS row.
        final Object commandGkey = inAutoDbEciQcOrderMap.get("QCORD_COMMANDGKEY");
        // The retrieval request carries the order's adapter id so that the router can dispatch it.
        final Object retrievedObject = getEciMessageRouter().processMap(
                new EciMessageMutator("qc_commands_retrieval")
                        .setEciMessageField("eciAdapterId", inAutoDbEciQcOrderMap.get("eciAdapterId"))
                        .setEciMessageField("QCCOM_COMMANDGKEY", commandGkey)
                        .getEciMessage());
        Map<String, Object> commandEntry = null;
        // The retrieval result may be a single map or a list. A list counts only if it holds
        // exactly one row; an empty or multi-row list leaves commandEntry null.
        if (retrievedObject instanceof List) {
            final List retrievedList = (List) retrievedObject;
            if (retrievedList.size() == 1) {
                //noinspection unchecked
                commandEntry = (Map<String, Object>) retrievedList.get(0);
            }
        } else if (retrievedObject instanceof Map) {
            //noinspection unchecked
            commandEntry = (Map<String, Object>) retrievedObject;
        }
        // When no command is found, construction still goes on, and the response holds only the
        // fields taken from the order row.
        if (commandEntry == null) {
            LOGGER.warn(String.format("initial QC_COMMANDS not retrieved from(%s:%s); retrieved(%s)",
                    "qc_commands_retrieval", commandGkey, retrievedObject));
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("retrieved existing QC_COMMANDS fields(%s)", commandEntry));
        }
        // Copy the retrieved fields, except message id, message type and unknown data.
        new EciMessageMutator(getCurrentEciOrderAndResponseMutator().getEciMessage(), commandEntry)
                .copyAllEciMessageFieldsExcept("eciMessageId",
                        "ECIMESSAGETYPE", "eciUnknownData");
    }

    private void loadInitialCommandResponseMap(@NotNull final Map<String, Object> inAutoDbEciQcOrderMap) {
        // The order update is applied before the copy, so the response is built from the updated
        // order values.
        processOrderUpdate(inAutoDbEciQcOrderMap);

        // Construct the (response) command values from the updated field values from the ECI QC_ORDERS map.
        final EciMessageMutator eciMessageMutator = new EciMessageMutator(
                getCurrentEciOrderAndResponseMutator().getEciMessage(), inAutoDbEciQcOrderMap);
        eciMessageMutator
                .copyEciMessageField("eciAdapterId", "eciAdapterId")
                .setEciMessageType("qc_commands")
                .copyEciMessageField("QCCOM_ORDERGKEY", "QCORD_ORDERGKEY") // ORDERGKEY
                .copyEciMessageField("QCCOM_COMMANDGKEY", "QCORD_COMMANDGKEY") // COMMANDGKEY
                .copyEciMessageField("QCCOM_COMMANDVERSION", "QCORD_COMMANDVERSION") // COMMANDVERSION
                .copyEciMessageField("QCCOM_STATUS", "QCORD_STATUS") // STATUS
                .setEciMessageField("QCCOM_TRANSACTIONREF", "TraRef")
        ;
    }

    @NotNull
    private String getQcCommandMessageId() {
        return getCurrentEciOrderAndResponseMutator().format("QC_COMMAND(%s,c%sv%s,o%sv%s)",
                "QCCOM_QCID", "QCCOM_COMMANDGKEY", "QCCOM_COMMANDVERSION",
                "QCCOM_COMMANDGKEY", "QCCOM_COMMANDVERSION"
                ,"QCCOM_TRANSACTIONREF"
        );
    }

    @SuppressWarnings("StaticNonFinalField")
    private static final Logger LOGGER = Logger.getLogger(AutoDbQcOrderEmulationResponse.class);

    /**
     * These name the key and version fields that deliver() passes on.
     */
    private static final String[] QC_COMMANDS_PRIMARY_KEY_FIELDS = {"QCCOM_COMMANDGKEY"};
    private static final String[] QC_COMMANDS_RESPONSE_VERSION_FIELDS = {
            "QCCOM_COMMANDVERSION",
            "QCCOM_ORDERVERSION"
    };
}
