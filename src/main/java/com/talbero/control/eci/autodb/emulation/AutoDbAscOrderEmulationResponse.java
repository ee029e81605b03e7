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
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Emulates responses from a downstream ASC controller.
 */
public class AutoDbAscOrderEmulationResponse extends AbstractDbEcsOrderEmulationResponse {
    private static final Logger LOGGER = Logger.getLogger(AutoDbAscOrderEmulationResponse.class);

    /**
     * This is matched against ASCCOM_STATUS. A missing or non-String value never matches.
     */
    private static final Collection<String> TERMINAL_STATUS_SET = new HashSet<>(
            Arrays.asList("REJECTED", "COMPLETE", "CANCELED", "ABORTED")
    );

    /**
     * This is the field that identifies the ASC_COMMANDS response on delivery.
     */
    private static final String[] ASC_COMMANDS_PRIMARY_KEY_FIELDS =
            new String[] {
                    "ASCCOM_COMMANDGKEY"
            };

    /**
     * These version fields are passed to delivery together with the primary key.
     */
    private static final String[] ASC_COMMANDS_RESPONSE_VERSION_FIELDS =
            new String[] {
                    "ASCCOM_COMMANDVERSION",
                    "ASCCOM_ORDERVERSION"
            };

    /**
     * Vehicle type values in ASC_ORDERS whose container handoff is performed synchronously.
     */
    private static final Collection<Short> ASC_PEER_VEHICLE_TYPES_SYNCHRONOUS =
            Collections.singletonList((short) 1);

    private static final String NO_FINAL_LOC_AVAIL_FOR_WI_S_REF_S_BECAUSE_S = "no final location available for WI%s_REF(%s); %s";

    /**
     * @param inEciEmulationContext environmental parameters and callback objects.
     * @param inEciMessageRouter    an external object capable of routing messages to emulation peers.
     * @param inAutoDbEciAscOrderMap ASC_ORDERS fields for initializing {@code this}.
     */
    public AutoDbAscOrderEmulationResponse(
            @NotNull final EciEmulationContext inEciEmulationContext,
            @NotNull final IEciMapProcessor<Object> inEciMessageRouter,
            @NotNull final Map<String, Object> inAutoDbEciAscOrderMap
    ) {
        super(inEciEmulationContext, inEciMessageRouter);

        /*
         * Find existing ASC_COMMANDS entry if exists and populate {@code this}.
         */
        loadInitialCommandStateMap(inAutoDbEciAscOrderMap);

        // This runs after the retrieval, so the order fields and initial values applied here
        // replace any values copied from a retrieved command. Examples are ASCCOM_ORDERPROGRESS
        // and ASCCOM_ACTUALDESTINATION.
        loadInitialCommandResponseMap(inAutoDbEciAscOrderMap);
    }

    @Override
    public boolean update(
            @NotNull final Map<String, Object> inAutoDbEciAscOrderMap
    ) {
        // If the update is not accepted, cancel handling is skipped and false is returned.
        if (!processOrderUpdate(inAutoDbEciAscOrderMap)) {
            return false;
        }

        // An order status of CANCELED is mirrored as command status CANCELED. That status is
        // terminal, so advance() stops afterwards.
        updateAndHandleCanceled(
                "ASCORD_STATUS", "CANCELED",
                "ASCCOM_STATUS", "CANCELED"
        );
        return true;
    }

    @Override
    public boolean advance() {
        // REJECTED, COMPLETE, CANCELED and ABORTED in ASCCOM_STATUS end advancing, as does the
        // base class's own termination check.
        if (isJobTerminating()) {
            return false;
        }

        final boolean isAdvanced = advanceEmulation();

        /*
         * Give waiter-threads time to execute.
         */
        if (isAdvanced) {
            // The pause happens only after a change, so an idle emulation does not sleep.
            pause();
        }

        return isAdvanced;
    }

    @Override
    public boolean deliver() {
        // Queued ASC_STATUS messages go out before the command response.
        deliverQueuedMessages();

        return deliverEciOrderResponse(
                ASC_COMMANDS_PRIMARY_KEY_FIELDS,
                ASC_COMMANDS_RESPONSE_VERSION_FIELDS
        );
    }

    @Override
    public boolean isJobTerminating() {
        if (super.isJobTerminating()) {
            return true;
        }

        final Object eciMessageFieldValue =
                getCurrentEciOrderAndResponseMutator().getEciMessageFieldValue("ASCCOM_STATUS");
        return TERMINAL_STATUS_SET.contains(eciMessageFieldValue);
    }

    /*
        ****************************************************************
        **                       Accessor Methods                     **
        ****************************************************************
     */

    @Override
    protected void incrementEciVersion() {
        // The command version is what advanceEmulation() bumps after every step.
        super.incrementEciVersion(
                "ASCCOM_COMMANDVERSION",
                "ASCCOM_COMMANDGKEY"
        );
    }

    /**
     * A null vehicle type is never synchronous. Only values in ASC_PEER_VEHICLE_TYPES_SYNCHRONOUS
     * count.
     */
    private static boolean isSynchronousVehicleType(
            @Nullable final Short inOrigVehicleType
    ) {
        return inOrigVehicleType != null
                && ASC_PEER_VEHICLE_TYPES_SYNCHRONOUS.contains(inOrigVehicleType);
    }

    @NotNull
    private String getAscCommandMessageId() {
        // This is the participant id passed to the handoff manager. It changes whenever either the
        // command or the order version changes.
        return getCurrentEciOrderAndResponseMutator().format(
                "ASC_COMMAND(%s,c%sv%s,o%sv%s)",
                "ASCORD_CHEID", "ASCCOM_COMMANDGKEY", "ASCCOM_COMMANDVERSION",
                "ASCCOM_ORDERGKEY", "ASCCOM_ORDERVERSION"
        );
    }

    /*
        ****************************************************************
        **                       Response Methods                     **
        ****************************************************************
     */

    /**
     * Initializes {@link #getCurrentEciOrderAndResponseMutator()}, with ASC_COMMANDS fields
     * comprised of ASC_ORDERS fields supplemented with required fields and initial values.
     *
     * @param inAutoDbEciAscInitialOrderMap used to create ASC_COMMANDS response fields.
     */
    private void loadInitialCommandResponseMap(
            @NotNull final Map<String, Object> inAutoDbEciAscInitialOrderMap
    ) {
        // The ASCORD_ fields are applied first, so the initial status is derived from the current
        // order values.
        processOrderUpdate(inAutoDbEciAscInitialOrderMap);
        loadInitialResponseStatusAndProblemDescription(
                inAutoDbEciAscInitialOrderMap,
                "ASCORD_ORDERGKEY", "ASCORD_STATUS", "ENTERED", "WORKING", "CANCELED",
                "asc_commands", "ASCCOM_ORDERGKEY", "ASCCOM_STATUS", "ENTERED", "REJECTED",
                "ASCCOM_COMMANDVERSION", "ASCCOM_PROBLEMDESCRIPTION", "COMPLETE"
        );

        // ASCCOM_ACTUALDESTINATION starts as the planned destination. getNextLocation() therefore
        // returns it unless it is null.
        getCurrentEciOrderAndResponseMutator()
                .setEciMessageField("ASCCOM_ORDERPROGRESS", "UNDEFINED")
                .copyEciMessageField("ASCCOM_ACTUALDESTINATION", "ASCORD_PLANNEDDESTINATION")
                .copyEciMessageField("ASCCOM_CHEID", "ASCORD_CHEID")
                .copyEciMessageField("ASCCOM_ORIGIN", "ASCORD_ORIGIN");
    }

    /**
     * Retrieves the existing ASC_COMMANDS entry referenced by the order, if any, and copies its
     * fields into the current response, except message id, message type and unknown data.
     *
     * @param inAutoDbEciAscOrderMap used to find retrieval-key.
     */
    private void loadInitialCommandStateMap(final @NotNull Map<String, Object> inAutoDbEciAscOrderMap) {
        // Without a command gkey there is nothing to retrieve, and the response is built from the
        // order fields alone.
        final Object commandGkey = inAutoDbEciAscOrderMap.get("ASCORD_COMMANDGKEY");
        if (commandGkey == null) {
            return;
        }

        /*
         * Retrieval may return a list or a map; anything else counts as not retrieved.
         */
        final Object retrievedObject = getEciMessageRouter().processMap(
                new EciMessageMutator("asc_commands_retrieval")
                        .setEciMessageField(
                                "eciAdapterId", inAutoDbEciAscOrderMap.get("eciAdapterId")
                        )
                        .setEciMessageField(
                                "ASCCOM_COMMANDGKEY", commandGkey
                        )
                        .getEciMessage()
        );

        Map<String, Object> commandEntry = null;
        if (retrievedObject instanceof List) {
            final List retrievedList = (List) retrievedObject;
            // A list with zero entries, or with more than one, counts as not retrieved.
            if (retrievedList.size() == 1) {
                commandEntry = (Map<String, Object>) retrievedList.get(0);
            }
        } else if (retrievedObject instanceof Map) {
            commandEntry = (Map<String, Object>) retrievedObject;
        }

        if (commandEntry == null) {
            LOGGER.warn(String.format(
                    "initial ASC_COMMANDS not retrieved from(%s:%s); retrieved(%s)",
                    "asc_commands_retrieval", commandGkey, retrievedObject
            ));

            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "retrieved existing ASC_COMMANDS fields(%s)",
                    commandEntry
            ));
        }

        // The first argument is the message written to and the second is the source. The response
        // keeps its own message id, message type and unknown data.
        new EciMessageMutator(
                getCurrentEciOrderAndResponseMutator().getEciMessage(),
                commandEntry
        ).copyAllEciMessageFieldsExcept(
                "eciMessageId", "ECIMESSAGETYPE", "eciUnknownData"
        );
    }

    /*
        ****************************************************************
        **                    Operational Methods                     **
        ****************************************************************
     */

    /**
     * Progresses through operations in order of execution, prioritizing status changes.  Encapsulates methods of same
     * signature for readability by eliminating repeated {@link #incrementEciVersion()} statements.
     *
     * @return true if any operation changes {@code this} object, indicating {@link #advance()} was successful.
     */
    private boolean advanceEmulation() {
        // Only the first operation that changes state runs on each call, so one advance() moves
        // exactly one step and bumps the command version once. The order matters: status start,
        // lift-side transfer zone entry, lift, lift-side exit, set-side entry, set, set-side exit,
        // then completion. Each step is guarded by the timestamps of the steps before it. When
        // nothing else applies, completeEmulation() runs. It returns false only when the status is
        // already COMPLETE.
        if (handleOrderEnteredOperation()) {
            incrementEciVersion();

        } else if (handleTzEntryBeforeLiftOperation()) {
            incrementEciVersion();

        } else if (handleCheContainerLiftOperation()) {
            incrementEciVersion();

        } else if (handleTzExitAfterLiftOperation()) {
            incrementEciVersion();

        } else if (handleTzEntryBeforeSetOperation()) {
            incrementEciVersion();

        } else if (handleCheContainerSetOperation()) {
            incrementEciVersion();

        } else if (handleTzExitAfterSetOperation()) {
            incrementEciVersion();

        } else if (completeEmulation()) {
            incrementEciVersion();

        } else {
            return false;
        }

        return true;
    }

    /**
     * Handles entry into transfer zone before lift.
     *
     * @return true if {@code this} object is updated.
     */
    private boolean handleTzEntryBeforeLiftOperation() {
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        /*
         * Handle lift-entry into Transfer Zone.
         */
        if (!AutoDbPositionHelper.isTransferZone(
                eciMessageMutator.getEciMessageFieldValue(String.class, "ASCORD_ORIGIN")
        )) {
            return false;
        }
        // The entry is stamped only once.
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_TRANSFERPOINTENTRY")) {
            return false;
        }

        /*
         * If ASCCOM_LIFTTIME is already set, then handleCheContainerLiftOperation()
         * has already executed, so do not "enter" anymore.
         */
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_LIFTTIME")) {
            return false;
        }
        eciMessageMutator.setEciMessageField(
                "ASCCOM_TRANSFERPOINTENTRY",
                getMessageTimeNow()
        );
        return true;
    }

    /**
     * Handles exit from transfer-zone after lift.
     *
     * @return true if {@code this} object is updated.
     */
    private boolean handleTzExitAfterLiftOperation() {
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        /*
         * Handle lift-exit from Transfer Zone.
         */
        if (!AutoDbPositionHelper.isTransferZone(
                eciMessageMutator.getEciMessageFieldValue(String.class, "ASCORD_ORIGIN")
        )) {
            return false;
        }
        // The exit is stamped only once.
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_TRANSFERPOINTEXIT")) {
            return false;
        }

        /*
         * If ASCCOM_LIFTTIME not set yet, then handleCheContainerLiftOperation()
         * has not yet executed, so do not "exit" yet.
         */
        if (!eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_LIFTTIME")) {
            return false;
        }
        eciMessageMutator.setEciMessageField(
                "ASCCOM_TRANSFERPOINTEXIT",
                getMessageTimeNow()
        );
        return true;
    }

    /**
     * Handles entry into transfer zone before set.
     *
     * @return true if {@code this} object is updated.
     */
    private boolean handleTzEntryBeforeSetOperation() {
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        /*
         * Handle set-entry into Transfer Zone.
         */
        if (!AutoDbPositionHelper.isTransferZone(getNextLocation())) {
            return false;
        }
        // Once ASCCOM_TRANSFERPOINTENTRY is set it is never set again. When the origin is also a
        // transfer zone, the lift side has already stamped it, and this set-side entry is skipped.
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_TRANSFERPOINTENTRY")) {
            return false;
        }
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_SETTIME")) {
            return false;
        }
        eciMessageMutator.setEciMessageField(
                "ASCCOM_TRANSFERPOINTENTRY",
                getMessageTimeNow()
        );
        return true;
    }

    /**
     * Handles exit from transfer-zone after set.
     *
     * @return true if {@code this} object is updated.
     */
    private boolean handleTzExitAfterSetOperation() {
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        /*
         * Handle set-exit from Transfer Zone.
         */
        if (!AutoDbPositionHelper.isTransferZone(getNextLocation())) {
            return false;
        }
        // As with entry, an exit already stamped on the lift side makes this set-side exit a
        // no-op.
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_TRANSFERPOINTEXIT")) {
            return false;
        }
        /*
         * If ASCCOM_SETTIME not set yet, then handleCheContainerSetOperation()
         * has not yet executed, so do not "exit" yet.
         */
        if (!eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_SETTIME")) {
            return false;
        }
        eciMessageMutator.setEciMessageField(
                "ASCCOM_TRANSFERPOINTEXIT",
                getMessageTimeNow()
        );
        return true;
    }

    /**
     * Handles initial "start doing work" status update.
     *
     * @return true if {@code this} object is updated.
     */
    private boolean handleOrderEnteredOperation() {
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        /*
         * Handle order entered.
         */
        if (!"ENTERED".equals(
                eciMessageMutator.getEciMessageFieldValue("ASCCOM_STATUS"))
        ) {
            return false;
        }
        eciMessageMutator.setEciMessageField("ASCCOM_STATUS", "WORKING");
        updateAscWorkingStatus(true);
        return true;
    }

    /**
     * Records a problem in the ASC_COMMANDS response.
     *
     * @param inAscProblemCode       value to set for ASCCOM_PROBLEMTYPE.
     * @param inProblemDescription value to set for ASCCOM_PROBLEMDESCRIPTION.
     */
    private void recordProblemWithAscCommandUpdate(
            @NotNull final String inAscProblemCode,
            @NotNull final String inProblemDescription
    ) {
        getCurrentEciOrderAndResponseMutator()
                .setEciMessageField("ASCCOM_PROBLEMTYPE", inAscProblemCode)
                .setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", inProblemDescription);
    }

    /**
     * Handles container lift, including handoff from peer object where required.
     *
     * @return true if {@code this} object is updated.
     */
    private boolean handleCheContainerLiftOperation() {
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        /*
         * Handle container lift.
         */
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_LIFTTIME")) {
            return false;
        }

        final String containerId = eciMessageMutator.getEciMessageFieldValue(
                String.class, "ASCORD_CONTAINERID"
        );
        final String origin = eciMessageMutator.getEciMessageFieldValue(
                String.class, "ASCORD_ORIGIN"
        );

        // With no origin the lift is never recorded. The lift-side exit step needs
        // ASCCOM_LIFTTIME, so it never fires either, and advancing moves on to the set and
        // completion steps.
        if (origin == null) {
            /*
             * Can't configure without orig-location.
             */
            return false;
        }

        final boolean containerIdPresentFlag = containerId != null;
        final boolean transferZoneFlag = AutoDbPositionHelper.isTransferZone(origin);
        final Short origVehicleType = eciMessageMutator.getEciMessageFieldValue(
                Short.class, "ASCORD_ORIGVEHICLETYPE"
        );
        final boolean synchronousVehicleTypeFlag = isSynchronousVehicleType(origVehicleType);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "(%s != null):%s, isTransferZone(%s):%s, isSynchronousVehicleType(%s):%s",
                    containerId, containerIdPresentFlag, origin, transferZoneFlag,
                    origVehicleType, synchronousVehicleTypeFlag
            ));
        }

        // A handoff happens only when all three hold: the container id is known, the origin is a
        // transfer zone, and the origin vehicle type is synchronous. Otherwise the lift is
        // recorded straight away.
        if (containerIdPresentFlag
                && transferZoneFlag
                && synchronousVehicleTypeFlag
        ) {
            final String handoffLocation = pickHandoffLocation(
                    origin,
                    InventoryBizMetafield.WI_FROM_POS_SLOT
            );

            // A failed handoff marks the command ABORTED and still returns true, so the version is
            // bumped and the abort is delivered. ASCCOM_LIFTTIME stays unset. ABORTED is in
            // TERMINAL_STATUS_SET, so later advance() calls stop before completeEmulation() could
            // overwrite it.
            if (!doContainerHandoff(containerId, handoffLocation, "HANDOFFMODE_ALWAYS_CONSUMER")) {
                eciMessageMutator.setEciMessageField("ASCCOM_STATUS", "ABORTED");

                return true;
            }
        }

        eciMessageMutator.setEciMessageField(
                "ASCCOM_LIFTTIME",
                getMessageTimeNow()
        );
        // The status location comes from the origin, and its timestamp from the lift time just
        // set.
        updateAscStatusLocation("ASCORD_ORIGIN", "ASCCOM_LIFTTIME");
        return true;
    }

    /**
     * Handles container set, including handoff to peer object where required.
     *
     * @return true if {@code this} object is updated.
     */
    private boolean handleCheContainerSetOperation() {
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        /*
         * Handle container set.
         */
        if (eciMessageMutator.isEciMessageFieldNonNull("ASCCOM_SETTIME")) {
            return false;
        }

        final String containerId = eciMessageMutator.getEciMessageFieldValue(
                String.class, "ASCORD_CONTAINERID"
        );
        // Without a container id no set is recorded. On the next advance completeEmulation() runs
        // instead.
        if (containerId == null) {
            /*
             * Can't handoff without container-id.
             */
            return false;
        }

        final Short destVehicleType = eciMessageMutator.getEciMessageFieldValue(
                Short.class, "ASCORD_DESTVEHICLETYPE"
        );
        final boolean synchronousVehicleTypeFlag = isSynchronousVehicleType(destVehicleType);

        // This is the actual destination when known, otherwise the planned destination.
        final String setLocation = getNextLocation();
        final boolean transferZoneFlag = AutoDbPositionHelper.isTransferZone(setLocation);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "isTransferZone(%s):%s, isSynchronousVehicleType(%s):%s",
                    setLocation, transferZoneFlag, destVehicleType, synchronousVehicleTypeFlag
            ));
        }
        // The set side hands off as producer, while the lift side hands off as consumer. Only a
        // synchronous destination vehicle type at a transfer zone needs the handoff.
        if (transferZoneFlag && synchronousVehicleTypeFlag) {
            /*
             * Handoff container to peer.
             */
            final String handoffLocation = pickHandoffLocation(
                    setLocation,
                    InventoryBizMetafield.WI_TO_POS_SLOT
            );

            if (!doContainerHandoff(containerId, handoffLocation, "HANDOFFMODE_ALWAYS_PRODUCER")) {
                eciMessageMutator.setEciMessageField("ASCCOM_STATUS", "ABORTED");

                return true;
            }
        }

        /*
         * Handoff done or not required, so record the set.
         */
        eciMessageMutator
                .setEciMessageField("ASCCOM_SETTIME", getMessageTimeNow())
                .setEciMessageField("ASCCOM_ACTUALDESTINATION", setLocation);
        // The location is taken from ASCCOM_ACTUALDESTINATION, which was just set to the set
        // location.
        updateAscStatusLocation("ASCCOM_ACTUALDESTINATION", "ASCCOM_SETTIME");
        return true;
    }

    /**
     * For a cantilever transfer point, returns the location derived from the container's work instruction
     * when it differs from {@code inPlannedHandoffLocation}; otherwise returns {@code inPlannedHandoffLocation}.
     *
     * @param inPlannedHandoffLocation potential location for handoff
     * @param inWiPosMetafieldId load-location ({@link InventoryBizMetafield#WI_FROM_POS_SLOT})/discharge-location
     *                           ({@link InventoryBizMetafield#WI_TO_POS_SLOT}) for CL tp look-up
     * @return the location to use for the handoff.
     */
    private String pickHandoffLocation(String inPlannedHandoffLocation, MetafieldId inWiPosMetafieldId) {
        // Only cantilever transfer points consult the work instruction. A null lookup result keeps
        // the planned location. This covers a missing WI reference, a missing WI and an error.
        if (AutoDbPositionHelper.isCantileverTp(inPlannedHandoffLocation)) {
            final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
            final String containerId = eciMessageMutator.getEciMessageFieldValue(String.class, "ASCORD_CONTAINERID");
            // The WI reference is read as a Long. A null value makes getClTpLocationForAht()
            // return null.
            final Number wiGkey = eciMessageMutator.getEciMessageFieldValue(Long.class, "ASCORD_CONTAINERWIREF");
            //Find out the TP for this WI.
            final String clTpAhtLocation = getClTpLocationForAht(wiGkey, inWiPosMetafieldId);

            if (clTpAhtLocation != null && !clTpAhtLocation.equals(inPlannedHandoffLocation)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(
                        "finalLocations for handoffLocation(%s) of(%s) at CLTP set to(%s)",
                        inPlannedHandoffLocation, containerId, clTpAhtLocation
                    ));
                }

                return clTpAhtLocation;
            }
        }

        return inPlannedHandoffLocation;
    }

    @Nullable
    private String getClTpLocationForAht(final Number inWiGkey, final MetafieldId inWiPosMetafieldId) {
        // Without a WI reference there is nothing to look up, so the planned location is kept.
        if (inWiGkey == null) {
            return null;
        }
        final String eciAdapterId = getCurrentEciOrderAndResponseMutator().getRequiredNonNullEciMessageFieldValue(
            String.class, "eciAdapterId"
        );

        // The lookup runs inside a persistence template under the adapter's user context. The
        // value returned by the callable is read back through getResult().
        final PersistenceTemplate pt = new PersistenceTemplate(EciAdapterHelper.getUserContext(eciAdapterId));
        if (pt.invokeCallable(() -> {
            final HibernateApi hibernateApi = HibernateApi.getInstance();
            final WorkInstruction workInstruction = (WorkInstruction) hibernateApi.get(WorkInstruction.class, inWiGkey.longValue());
            if (workInstruction == null) {
                LOGGER.warn(String.format(
                    NO_FINAL_LOC_AVAIL_FOR_WI_S_REF_S_BECAUSE_S,
                    1, inWiGkey, "WI record not found"
                ));
                return null;
            }
            final LocPosition locPosition;
            // Only WI_TO_POS_SLOT and WI_FROM_POS_SLOT are handled. Any other metafield yields
            // null, and the planned location is kept.
            if (InventoryBizMetafield.WI_TO_POS_SLOT.equals(inWiPosMetafieldId)) {
                locPosition = workInstruction.getWiToPosition();
            } else if (InventoryBizMetafield.WI_FROM_POS_SLOT.equals(inWiPosMetafieldId)) {
                locPosition = workInstruction.getWiFromPosition();
            } else {
                LOGGER.error("unsupported MetafieldId " + inWiPosMetafieldId + " inside getClTpLocationForAht(), ignoring");
                return null;
            }
            if (locPosition == null) {
                LOGGER.error(String.format(
                    NO_FINAL_LOC_AVAIL_FOR_WI_S_REF_S_BECAUSE_S,
                    1, inWiGkey, "getWiToPosition() returns null"
                ));
                return null;
            }
            // The value object carries the position under the requested metafield, the CHE kind
            // AGV and the unit's basic length. transformN4ToEci() uses these to produce the
            // adapter's location string.
            final ValueObject toPosVao = new ValueObject("");

            //The position is stored under the requested WI position metafield.
            toPosVao.setFieldValue(inWiPosMetafieldId, locPosition);

            //The CHE kind used for the transformation.
            toPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.AGV);

            //The basic length of the unit used for the transformation.
            toPosVao.setFieldValue(
                InventoryField.UFV_PRIMARY_EQ_BASIC_LENGTH,
                workInstruction.getWiUfv().getBasicLength()
            );

            return EciExtensionUtils.transformN4ToEci(
                eciAdapterId,
                inWiPosMetafieldId,
                toPosVao
            );
        }).hasError()) {
            // Errors inside the callable are logged as ignored rather than thrown, so a failed
            // lookup does not stop the lift or the set.
            final BizViolation ignoredThrowable = CarinaUtils.convertToBizViolation(pt.getMessageCollector());
            assert ignoredThrowable != null;
            ExceptionUtils.traceIgnoredException(LOGGER, ignoredThrowable);
        }

        return (String)pt.getResult();
    }

    /**
     * Handles final "finished doing work" status update.
     *
     * @return true if {@code this} object is updated.
     */
    private boolean completeEmulation() {
        final EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

        /*
         * Handle order complete.
         */
        if ("COMPLETE".equals(
                eciMessageMutator.getEciMessageFieldValue("ASCCOM_STATUS"))
        ) {
            return false;
        }
        eciMessageMutator.setEciMessageField("ASCCOM_STATUS", "COMPLETE");
        updateAscWorkingStatus(false);
        return true;
    }

    private boolean processOrderUpdate(
            @NotNull final Map<String, Object> inAutoDbEciAscOrderMap
    ) {
        return processOrderUpdate(
                inAutoDbEciAscOrderMap,
                "ASCCOM_ORDERVERSION", "ASCORD_ORDERVERSION", "ASCORD_"
        );
    }

    /**
     * Enqueues ASC_STATUS with the ASC's working status.
     *
     * @param inIsWorking true for "JOB_EXECUTION"; false for "IDLE".
     */
    private void updateAscWorkingStatus(final boolean inIsWorking) {
        // The status message is a new map with fields copied from the current order and response.
        // Changing it does not alter the response.
        final EciMessageMutator eciAscStatusMessageMutator = new EciMessageMutator(
                new HashMap<>(32),
                getCurrentEciOrderAndResponseMutator().getEciMessage()
        )
                .copyEciMessageField("eciAdapterId", "eciAdapterId")
                .setEciMessageType("asc_status")

                .copyEciMessageField("CHEID", "ASCORD_CHEID");

        if (inIsWorking) {
            eciAscStatusMessageMutator.setEciMessageField("WORKSTATUS", "JOB_EXECUTION");

        } else {
            // An idle status reports command and order gkeys of 0.
            eciAscStatusMessageMutator.setEciMessageField("WORKSTATUS", "IDLE")
                    .setEciMessageField("COMMANDGKEY", 0L)
                    .setEciMessageField("ORDERGKEY", 0L);
        }

        enqueueMessage(eciAscStatusMessageMutator.getEciMessage());
    }

    /**
     * Enqueues ASC_STATUS with the ASC's location.
     *
     * @param inEciLocationFieldName to copy to {@code this} object's ASC_STATUS field, "LOCATION".
     * @param inEciUpdatetimeFieldName to copy to {@code this} object's ASC_STATUS field, "UPDATED".
     */
    private void updateAscStatusLocation(
            @NotNull final String inEciLocationFieldName,
            @NotNull final String inEciUpdatetimeFieldName
    ) {
        final EciMessageAccessor currentEciOrderAndResponseAccessor = getCurrentEciOrderAndResponseMutator();

        final String currentEciLocation = currentEciOrderAndResponseAccessor.getEciMessageFieldValue(
                String.class, inEciLocationFieldName
        );
        // Without a location no ASC_STATUS is enqueued. This happens, for example, after a lift
        // with a null origin field.
        if (currentEciLocation == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                        "not updating ASC_STATUS; unknown current location(%s) for(%s)",
                        inEciLocationFieldName, this
                ));
            }

            return;
        }

        final EciMessageMutator eciAscStatusMessageMutator = new EciMessageMutator(
                new HashMap<>(32),
                currentEciOrderAndResponseAccessor.getEciMessage()
        )
                .setEciMessageType("asc_status")
                .copyEciMessageField("eciAdapterId", "eciAdapterId")

                .setEciMessageField("LOCATION", currentEciLocation)
                .copyEciMessageField("CHEID", "ASCORD_CHEID")
                .copyEciMessageField("CONTAINERID", "ASCORD_CONTAINERID")
                .copyEciMessageField("ORDERGKEY", "ASCCOM_ORDERGKEY")
                .copyEciMessageField("COMMANDGKEY", "ASCCOM_COMMANDGKEY")
                .copyEciMessageField("UPDATED", inEciUpdatetimeFieldName);

        enqueueMessage(eciAscStatusMessageMutator.getEciMessage());
    }

    /**
     * Returns the actual destination if known, otherwise the planned destination.
     *
     * @return the next location of the ASC.
     */
    @NotNull
    private String getNextLocation() {
        final EciMessageAccessor eciMessageAccessor = getCurrentEciOrderAndResponseMutator();

        final String actualLocation = eciMessageAccessor.getEciMessageFieldValue(
                String.class, "ASCCOM_ACTUALDESTINATION"
        );
        if (actualLocation != null) {
            return actualLocation;
        }
        return eciMessageAccessor.getRequiredNonNullEciMessageFieldValue(
                String.class, "ASCORD_PLANNEDDESTINATION"
        );
    }

    /**
     * Hands off the container with the peer response-object.
     *
     * @param inContainerId   for identifying handoff produce-consume pair.
     * @param inTransferLocation for identifying handoff produce-consume pair.
     * @param inHandoffMode   handoff mode passed to the handoff manager.
     * @return true unless the handoff was interrupted or timed out.
     */
    private boolean doContainerHandoff(
            @NotNull final String inContainerId,
            @NotNull final String inTransferLocation,
            @NotNull final String inHandoffMode
    ) {
        // The key is built from the transfer location and the container id. The lift side and the
        // set side of a handoff only pair up when both compute the same location and container.
        // This is why pickHandoffLocation() must give the same answer on both sides.
        final String handoffKey = EciEmulationHandshakeUtil.getObjectHandoffKey(inTransferLocation, inContainerId);

        try {
            // This call can block. It declares InterruptedException and TimeoutException, so the
            // emulation thread may wait here for the peer. The flag tells the manager whether the
            // transfer zone is asynchronous.
            getEciEmulationContext().getActiveObjectHandoffManager().handoff(
                    getAscCommandMessageId(),
                    handoffKey,
                    inContainerId,
                    AutoDbPositionHelper.isAsynchronousTransferZone(inTransferLocation),
                    inHandoffMode
            );
        } catch (InterruptedException | TimeoutException exception) {
            final String complaint = String.format(
                    "caught %s(%s) while waiting for handoff of(%s) key(%s) mode(%s)",
                    exception.getClass().getSimpleName(), exception.getMessage(),
                    inContainerId, handoffKey, inHandoffMode
            );
            LOGGER.error(complaint, exception);

            // Only the problem fields are set here. The caller then sets ASCCOM_STATUS to ABORTED.
            recordProblemWithAscCommandUpdate("EXECUTION_FAILED", complaint);
            return false;
        }
        return true;
    }
}
