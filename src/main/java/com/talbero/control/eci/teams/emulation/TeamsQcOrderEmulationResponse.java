/*
 * Emulates one TEAMS QC command row and its response, driven by a per-reference list of scenario
 * steps. The constructor fetches the existing qc_commands row through the message router and
 * copies it into the current message. It then applies the incoming order map as an update and
 * seeds the command keys, version and WORKING status. Each advance() picks the step whose index is
 * the command version minus one, moves the container location, marks COMPLETE on the last step,
 * and may perform an object handoff. Only then does it raise the version and pause, so the next
 * call takes the following step; deliver() sends the response.
 */
package com.talbero.control.eci.teams.emulation;

import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationHandshakeUtil;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.teams.TeamsPositionHelper;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.framework.util.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * TeamsQcOrderEmulationResponse represents a helper object which maintains
 * a TEAMS emulated QC order i.e. a single qc_commands row and response.
 */

public class TeamsQcOrderEmulationResponse extends AbstractTeamsOrderEmulationResponse
  {

    /**
     * TeamsQcOrderEmulationResponse constructor.
     * @param inEciEmulationContext an <code>EciEmulationContext</code> reference
     * @param inEciMessageRouter an <code>IEciMapProcessor</code> reference
     * @param inTeamsEciQcOrderMap a <code>Map</code> object
     */

    public TeamsQcOrderEmulationResponse(@NotNull final EciEmulationContext inEciEmulationContext,
                                         @NotNull final IEciMapProcessor<Object> inEciMessageRouter,
                                         @NotNull final Map<String, Object> inTeamsEciQcOrderMap)
      {
        // The base class must hold the context and router first, because both loaders use the
        // router and the current order-and-response mutator.
        super(inEciEmulationContext, inEciMessageRouter);

        if (LOGGER.isDebugEnabled())
          {
            LOGGER.debug(String.format("TeamsQcOrderEmulationResponse(%s,%s,%s)",
                    inEciEmulationContext, inEciMessageRouter, inTeamsEciQcOrderMap));
          }
        // The retrieved row is loaded before the order-derived fields are written, so for shared
        // keys the values copied from the order map are the ones left in the message.
        loadInitialCommandStateMap(inTeamsEciQcOrderMap);
        loadInitialCommandResponseMap(inTeamsEciQcOrderMap);
      }

    /**
     * Delegates to the same QC order-update path used during construction and returns its result.
     */
    @Override
    public boolean update(@NotNull final Map<String, Object> inTeamsEciQcOrderMap)
      {
        return processOrderUpdate(inTeamsEciQcOrderMap);
      }

        //--------------------------------------------------------------------
        /// EciEmulationResponse API
        //--------------------------------------------------------------------

    /**
     * Updates the internal QC_COMMANDS map.
     * @return true if updates were applied, false on error
     */

    @Override
    public boolean advance()
      {
        // All field reads and writes in this method go through this one mutator over the current
        // response message, so location and status changes land in what deliver() sends.
        final EciMessageMutator eciQcCommandMessageMutator = getCurrentEciOrderAndResponseMutator();
        final String qcReferenceId = eciQcCommandMessageMutator.getEciMessageFieldValue(String.class, "QCCOM_REFERENCEID");
        if (LOGGER.isDebugEnabled())
          {
            LOGGER.debug(String.format("processing emulation update to command(%s) for reference(%s)",
                    getQcCommandMessageId(), qcReferenceId));
          }
        final Long commandGkey = eciQcCommandMessageMutator.getEciMessageFieldValue(Long.class, "QCCOM_COMMANDGKEY");
        final Integer commandVersion = eciQcCommandMessageMutator.getEciMessageFieldValue(Integer.class, "QCCOM_COMMANDVERSION");

        // These checks run only when assertions are enabled; otherwise a null version fails when
        // it is unboxed for the step index below.
        assert (commandGkey != null) : "null ";
        assert (qcReferenceId != null) : "null qcReferenceId";
        assert (commandVersion != null) : "null commandVersion";

        // The step list is looked up by the command's reference id; null means the scenario
        // supplies no steps for it, and nothing is changed.
        final EciEmulationQcStepData[] qcSteps =
                getEciEmulationContext().getEciEmulationScenario().getQcSteps(qcReferenceId);
        if (qcSteps == null)
          {
            LOGGER.error(String.format("no QC emulation step list was supplied to TEAMS emulation at(%s)",
                    qcReferenceId));
            return false;
          }

        // For example, version 1 selects step 0 and version 3 selects step 2; each successful
        // advance raises the version, so repeated calls walk the array in order.
        final int listIndex = commandVersion - 1;    // 1-based version to 0-based step array

        if (LOGGER.isDebugEnabled())
          {
            // The full step list is logged once, on the first step, rather than on every advance.
            if (listIndex == 0)
              {
                LOGGER.debug(String.format("emulation steps list(%s) for reference(%s)",
                        Arrays.asList(qcSteps), qcReferenceId));
              }
            LOGGER.debug(String.format("listIndex(%s) for command(%s)",
                    listIndex, getQcCommandMessageId()));
          }

        // With 3 steps and version 4 the index is 3, so the method returns false without touching
        // the message or the version.
        if (listIndex >= qcSteps.length)
          {
            return false;
          }

        final EciEmulationQcStepData emulationQcStepData = qcSteps[listIndex];
        assert (emulationQcStepData != null) : String.format("null QC emulation step(#%s) data", listIndex);

        LogUtils.forceLogAtInfo(LOGGER, String.format("applying emulation step(%s) for command(%s)",
                emulationQcStepData, getQcCommandMessageId()));

        final String containerStepLocation = emulationQcStepData.getContainerLocation();

        // A step with no container location skips the move, completion and handoff, but the
        // version is still raised and the step is consumed.
        if (containerStepLocation != null)
          {
            final String currentPosition = eciQcCommandMessageMutator.getEciMessageFieldValue(String.class, "QCCOM_CONTAINERCURRLOCATION");

            // When the container sits on a QC platform and the step moves it elsewhere, the move
            // needs QCORD_TRANSFERALLOWED to be exactly "YES". Otherwise it returns false with the
            // version unchanged, so the next advance retries the same step.
            if ((currentPosition != null) && (TeamsPositionHelper.isQcPlatform(currentPosition)))
              {
                final String transferAllowedStatus = (String)eciQcCommandMessageMutator.getEciMessageFieldValue(
                        String.class, "QCORD_TRANSFERALLOWED");

                if ((!containerStepLocation.equals(currentPosition)) && (!"YES".equals(transferAllowedStatus)))
                  {
                    LogUtils.forceLogAtInfo(LOGGER, String.format("stalling emulation at platform since transfer allowed(%s)",
                            transferAllowedStatus));

                    return false;
                  }
              }

            // The previous current location becomes the last location before the new one is set; a
            // null current position is written as the last location too.
            eciQcCommandMessageMutator.setEciMessageField("QCCOM_CONTAINERLASTLOCATION", currentPosition)
                    .setEciMessageField("QCCOM_CONTAINERCURRLOCATION", containerStepLocation);

            // For example, with 4 steps, version 4 gives index 3, which equals 4 - 1, so this is
            // the final step.
            final boolean isFinalStep = (listIndex == (qcSteps.length - 1));
            if (isFinalStep)
              {
                LogUtils.forceLogAtInfo(LOGGER, String.format("marking command(%s) complete",
                        getQcCommandMessageId()));

                // COMPLETE is set only here, so a final step without a container location leaves
                // the status as it was.
                eciQcCommandMessageMutator.setEciMessageField("QCCOM_STATUS", "COMPLETE");
              }

            final String handoffLocation = emulationQcStepData.getHandoffLocation();
            if (handoffLocation != null)
              {
                // The final step's handoff runs in producer mode and every earlier step's runs in
                // consumer mode.
                final String handoffMode = isFinalStep ? "HANDOFFMODE_ALWAYS_PRODUCER" : "HANDOFFMODE_ALWAYS_CONSUMER";
                final String unitReferenceId = getUnitReferenceId();
                // The handoff key pairs the step's handoff location with the command's reference
                // id.
                final String handoffKey = EciEmulationHandshakeUtil.getObjectHandoffKey(handoffLocation, unitReferenceId);

                try
                  {
                    // The handoff may wait and can fail with an interrupt or a timeout; whether
                    // the location is an asynchronous transfer zone is passed along.
                    getEciEmulationContext().getActiveObjectHandoffManager().
                            handoff(getQcCommandMessageId(), handoffKey, unitReferenceId,
                                    TeamsPositionHelper.isAsynchronousTransferZone(handoffLocation), handoffMode);
                  }
                catch (InterruptedException | TimeoutException exception)
                  {
                    // On failure the location and status changes above stay in the message, but
                    // the version is not raised, so the step is applied again on the next advance.
                    final String complaint = String.format("caught %s(%s) during handoff of(%s) key(%s) mode(%s)",
                            exception.getClass().getSimpleName(), exception.getMessage(), unitReferenceId, handoffKey,
                            handoffMode);
                    LOGGER.error(complaint, exception);
                    return false;
                  }
              }
          }

        // Raising the version here is what moves the next advance to the following step; pause()
        // from the base class then runs.
        incrementEciVersion();
        pause();

        return true;
      }

    /**
     * Delivers the QC command response.
     * @return true if the update was delivered, false on error
     */

    @Override
    public boolean deliver()
      {
        // The response is keyed by the command gkey and carries both the command version and the
        // order version.
        return deliverEciOrderResponse(QC_COMMANDS_PRIMARY_KEY_FIELDS, QC_COMMANDS_RESPONSE_VERSION_FIELDS);
      }

        //--------------------------------------------------------------------
        /// AbstractTeamsOrderEmulationResponse API
        //--------------------------------------------------------------------


    /**
     * {@inheritDoc}
     */
    @Override
    protected void incrementEciVersion()
      {
        // Supplies the QC command's version field and gkey field to the base class's version
        // increment.
        incrementEciVersion("QCCOM_COMMANDVERSION", "QCCOM_COMMANDGKEY");
      }


        //--------------------------------------------------------------------
        /// TeamsQcOrderEmulationResponse Helpers
        //--------------------------------------------------------------------


    /**
     * Returns the required reference id of the current QC command.
     * @return the unit reference id
     */

    @NotNull
    private String getUnitReferenceId()
      {
        // Reads the same reference id as advance(), but through the required, non-null accessor,
        // for building the handoff key.
        return getCurrentEciOrderAndResponseMutator().getRequiredNonNullEciMessageFieldValue(
                String.class, "QCCOM_REFERENCEID");
      }

    /**
     * Applies the specified QC order map as an order update.
     * @param inTeamsEciQcOrderMap a <code>Map</code> object
     * @return the result of the order update
     */

    private boolean processOrderUpdate(@NotNull final Map<String, Object> inTeamsEciQcOrderMap)
      {
        // Passes the command's order-version field, the order map's order-version field and the
        // QCORD_ field prefix to the base update.
        return processOrderUpdate(inTeamsEciQcOrderMap, "QCCOM_ORDERVERSION",
                "QCORD_ORDERVERSION", "QCORD_");
      }

    /**
     * Retrieves the existing QC_COMMANDS row for the command gkey in the specified {@code Map} and copies
     * its fields into the internal QC_COMMANDS fields prior to updates.
     * @param inTeamsEciQcOrderMap a <code>Map</code> object
     */

    private void loadInitialCommandStateMap(@NotNull final Map<String, Object> inTeamsEciQcOrderMap)
      {
        // The gkey is read from the order map under its QCORD_ name and sent in the retrieval
        // request under the QCCOM_ name.
        final Object commandGkey = inTeamsEciQcOrderMap.get("QCORD_COMMANDGKEY");
        final Object retrievedObject = getEciMessageRouter().processMap(
                new EciMessageMutator("qc_commands_retrieval").setEciMessageField(
                        "QCCOM_COMMANDGKEY", commandGkey).getEciMessage());

        Map<String, Object> commandEntry = null;
        // A List counts only if it has exactly one element. An empty or longer list, a null result
        // or any other type leaves no entry.
        if (retrievedObject instanceof List)
          {
            List retrievedList = (List)retrievedObject; // should be only one
            if (retrievedList.size() == 1)
              {
                commandEntry = (Map)retrievedList.get(0);
              }
          }
        else if (retrievedObject instanceof Map)
          {
            commandEntry = (Map)retrievedObject;
          }

        // Construction continues without the retrieved fields; only the order-derived response
        // fields are set afterwards.
        if (commandEntry == null)
          {
            LOGGER.warn(String.format("initial QC_COMMANDS not retrieved from(%s:%s); retrieved(%s)",
                    "qc_commands_retrieval", commandGkey, retrievedObject));
            return;
          }

        if (LOGGER.isDebugEnabled())
          {
            LOGGER.debug(String.format("retrieved existing QC_COMMANDS fields(%s)", commandEntry));
          }
        // Copies every field of the retrieved row into the current message except the message id,
        // message type and unknown-data fields, so the message keeps its own identity.
        new EciMessageMutator(getCurrentEciOrderAndResponseMutator().getEciMessage(), commandEntry).
                copyAllEciMessageFieldsExcept("eciMessageId", "ECIMESSAGETYPE",
                                              "eciUnknownData");
      }

    /**
     * Applies the specified {@code Map} as an order update and initializes the internal qc_commands
     * response fields from its corresponding QC order values.
     * @param inTeamsEciQcOrderMap a <code>Map</code> object containing the initial QC row data
     */

    private void loadInitialCommandResponseMap(@NotNull final Map<String, Object> inTeamsEciQcOrderMap)
      {
        // The order update is applied before the response fields are derived from the same map.
        processOrderUpdate(inTeamsEciQcOrderMap);

        final EciMessageMutator eciMessageMutator = new EciMessageMutator(
                getCurrentEciOrderAndResponseMutator().getEciMessage(), inTeamsEciQcOrderMap);
        // The type becomes qc_commands, the order's keys and command version are copied into
        // QCCOM_ fields, and status starts as WORKING. advance() later reads QCCOM_COMMANDVERSION
        // to choose its step.
        eciMessageMutator.setEciMessageType("qc_commands").
                copyEciMessageField("QCCOM_ORDERGKEY", "QCORD_ORDERGKEY").
                copyEciMessageField("QCCOM_COMMANDGKEY", "QCORD_COMMANDGKEY").
                copyEciMessageField("QCCOM_COMMANDVERSION", "QCORD_COMMANDVERSION").
                setEciMessageField("QCCOM_STATUS", "WORKING");
      }

    /**
     * Constructs a message descriptor for this TEAMS QC emulation.
     * @return a <code>String </code> reference
     */

    @NotNull
    private String getQcCommandMessageId()
      {
        // The five field names fill the five placeholders in turn; the "o" pair reuses the command
        // gkey and command version, giving for example QC_COMMAND(Q1,c5v2,o5v2).
        return getCurrentEciOrderAndResponseMutator().format(
                "QC_COMMAND(%s,c%sv%s,o%sv%s)",
                "QCCOM_QCID", "QCCOM_COMMANDGKEY", "QCCOM_COMMANDVERSION",
                "QCCOM_COMMANDGKEY", "QCCOM_COMMANDVERSION");
      }


    //-------------------------------------------------------------------------
    /// Implementation
    //-------------------------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(TeamsQcOrderEmulationResponse.class);

    /**
     * Key and version field sets passed by deliver() when building the response.
     */
    private static final String[] QC_COMMANDS_PRIMARY_KEY_FIELDS = {"QCCOM_COMMANDGKEY"};
    private static final String[] QC_COMMANDS_RESPONSE_VERSION_FIELDS = {"QCCOM_COMMANDVERSION",
                                                                         "QCCOM_ORDERVERSION"};
  }
