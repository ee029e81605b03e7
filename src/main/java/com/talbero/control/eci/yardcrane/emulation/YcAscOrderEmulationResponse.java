/*
 * Emulates a yard-crane command-queue record that answers a transfer order, so that order handling
 * can run without a real crane. The constructor first copies any existing command-queue row into
 * the shared order-and-response message, then builds the response from the order map. After that,
 * update() merges later order changes and applies cancellation, and advance() moves the response
 * one step per call through entry, pickup, transfer-zone and set-down stages toward a terminal
 * status. deliver() sends queued messages and then the response, keyed by the command key and its
 * versions. Each applied step bumps the response version so a changed response can be told apart
 * from the last one.
 */
package com.talbero.control.eci.yardcrane.emulation;

import com.google.common.collect.ImmutableSet;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.AbstractDbEcsOrderEmulationResponse;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.yardcrane.util.YcHelper;
import com.talbero.framework.util.LogUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YcAscOrderEmulationResponse extends AbstractDbEcsOrderEmulationResponse {

  /**
   * Loads the existing command-queue row before building the response from the order, so the
   * fields set later from the order are written after the retrieved ones.
   */
  public YcAscOrderEmulationResponse(@NotNull EciEmulationContext inEciEmulationContext,
                                     @NotNull IEciMapProcessor<Object> inEciMessageRouter,
                                     @NotNull Map<String, Object> inEciAscOrderMap) {
    super(inEciEmulationContext, inEciMessageRouter);
    loadInitialCommandStateMap(inEciAscOrderMap);
    loadInitialCommandResponseMap(inEciAscOrderMap);
  }

  @Override
  public boolean update(@NotNull Map<String, Object> inEciAscOrderMap) {
    // When the order update is not accepted, cancellation is not checked either and the caller
    // gets false.
    if (!processOrderUpdate(inEciAscOrderMap)) {
      return false;
    }
    updateAndHandleCanceled("YCTRO_TO_STATUS", "CANCEL", "YCCOQ_CQ_STATUS", "CANCEL");
    return true;
  }

  /**
   * Updates the current response map with the given command status if the current order has the canceled status.
   */
  @Override
  protected void updateAndHandleCanceled(@NotNull String inOrderStatusFieldName, @NotNull String inOrderCanceledStatus,
                                         @NotNull String inCommandStatusFieldName, @NotNull String inCommandCanceledStatus) {
    // Does nothing unless the order field equals the cancel value, so a null or other status
    // leaves the response untouched. On a match, the command status is set, the version is bumped
    // and the job is terminated, which makes isJobTerminating() true from then on.
    EciMessageMutator currentEciOrderAndResponseMutator = getCurrentEciOrderAndResponseMutator();
    if (inOrderCanceledStatus.equals(currentEciOrderAndResponseMutator.getEciMessageFieldValue(inOrderStatusFieldName))) {
      currentEciOrderAndResponseMutator.setEciMessageField(inCommandStatusFieldName, inCommandCanceledStatus);
      incrementEciVersion();
      terminateJob();
    }
  }

  /**
   * Advances emulation by 1 change (status change, position change, etc) and return true.  If no further changes,
   * return false.
   *
   * @return if any operation was performed.
   */
  @Override
  public boolean advance() {
    // A terminated job or a terminal command status stops emulation before any step is tried, so a
    // finished response never changes again through advance().
    if (isJobTerminating()) {
      return false;
    }
    boolean isAdvanced = advanceEmulation();
    // The pause happens only after a step was applied, never when nothing was left to do.
    if (isAdvanced) {
      pause();
    }
    return isAdvanced;
  }

  @Override
  public boolean deliver() {
    // Queued messages go out before the response itself, so they reach the receiver ahead of it.
    deliverQueuedMessages();
    return deliverEciOrderResponse(YC_COMMAND_QUEUE_PRIMARY_KEY_FIELDS, YC_COMMAND_QUEUE_RESPONSE_VERSION_FIELDS);
  }

  @Override
  public boolean isJobTerminating() {
    // The base class may already report termination, for example after terminateJob() on cancel.
    // Otherwise the command status decides: a null or non-terminal value such as WORKING gives
    // false.
    if (super.isJobTerminating()) {
      return true;
    }
    Object eciMessageFieldValue = getCurrentEciOrderAndResponseMutator().getEciMessageFieldValue("YCCOQ_CQ_STATUS");
    return TERMINAL_STATUS_SET.contains(eciMessageFieldValue);
  }

  /**
   * Increments the ECI version.
   */
  @Override
  protected void incrementEciVersion() {
    // The response version lives in YCCOQ_CQ_VERSION, and the record is identified by
    // YCCOQ_CQ_GKEY.
    incrementEciVersion("YCCOQ_CQ_VERSION", "YCCOQ_CQ_GKEY");
  }

  /**
   * Generates an order response map based on the order map.  Only those fields from the order map common to the
   * response will be included.
   *
   * @param inYcEciAscInitialOrderMap This must be the initial order map (to get to status)
   */
  private void loadInitialCommandResponseMap(@NotNull Map<String, Object> inYcEciAscInitialOrderMap) {
    // An order that already has the cancel status on arrival switches the scenario to accept job
    // cancel requests. This happens before the update and status setup below.
    String toStatus = (String) inYcEciAscInitialOrderMap.get("YCTRO_TO_STATUS");
    if ("CANCEL".equals(toStatus)) {
      LogUtils.forceLogAtDebug(LOGGER, "forcing accept cancel request");
      getEciEmulationContext().getEciEmulationScenario().setAcceptingJobCancelRequest(true);
    }
    processOrderUpdate(inYcEciAscInitialOrderMap);
    // The initial order and command statuses, the abort and complete values, and the
    // problem-description field are handed to the shared base-class setup for the yc_command_queue
    // table.
    loadInitialResponseStatusAndProblemDescription(inYcEciAscInitialOrderMap, "YCTRO_TO_GKEY", "YCTRO_TO_STATUS", "ENTERED", "WORKING", "CANCEL", "yc_command_queue", "YCCOQ_TO_GKEY", "YCCOQ_CQ_STATUS", "ENTERED", "ABORT", "YCCOQ_CQ_VERSION", "YCCOQ_PROBLEM_DESCRIPTION", "COMPLETE");
    // Each YCCOQ field is filled from its YCTRO counterpart. The planned destination fields feed
    // the actual destination fields, so the emulated crane reports setting the container exactly
    // where it was planned.
    getCurrentEciOrderAndResponseMutator()
        .copyEciMessageField("YCCOQ_CHE_ID", "YCTRO_CHE_ID")
        .copyEciMessageField("YCCOQ_CONTAINER_ID", "YCTRO_CONTAINER_ID")
        .copyEciMessageField("YCCOQ_CONTAINER_LENGTH_CM", "YCTRO_CONTAINER_LENGTH_CM")
        .copyEciMessageField("YCCOQ_CONTAINER_HEIGHT_CM", "YCTRO_CONTAINER_HEIGHT_CM")
        .copyEciMessageField("YCCOQ_CONTAINER_ISO", "YCTRO_CONTAINER_ISO")
        .copyEciMessageField("YCCOQ_CONTAINER_DOOR_DIRECTION", "YCTRO_CONTAINER_DOOR_DIRECTION")

        .copyEciMessageField("YCCOQ_ORIG_BLOCK", "YCTRO_ORIG_BLOCK")
        .copyEciMessageField("YCCOQ_ORIG_BAY_TYPE", "YCTRO_ORIG_BAY_TYPE")
        .copyEciMessageField("YCCOQ_ORIG_BAY", "YCTRO_ORIG_BAY")
        .copyEciMessageField("YCCOQ_ORIG_CELL", "YCTRO_ORIG_CELL")
        .copyEciMessageField("YCCOQ_ORIG_TIER", "YCTRO_ORIG_TIER")
        .copyEciMessageField("YCCOQ_ORIG_FLOOR_HEIGHT_CM", "YCTRO_ORIG_FLOOR_HEIGHT_CM")
        .copyEciMessageField("YCCOQ_ORIG_VEHICLE_TYPE", "YCTRO_ORIG_VEHICLE_TYPE")
        .copyEciMessageField("YCCOQ_ORIG_POS_TRUCK", "YCTRO_ORIG_POS_TRUCK")
        .copyEciMessageField("YCCOQ_ORIG_CENTER_TO_CHS_BACK_CM", "YCTRO_ORIG_CENTER_TO_CHS_BACK_CM")

        .copyEciMessageField("YCCOQ_ACTUAL_DEST_BLOCK", "YCTRO_PLANNED_DEST_BLOCK")
        .copyEciMessageField("YCCOQ_ACTUAL_DEST_BAY_TYPE", "YCTRO_PLANNED_DEST_BAY_TYPE")
        .copyEciMessageField("YCCOQ_ACTUAL_DEST_BAY", "YCTRO_PLANNED_DEST_BAY")
        .copyEciMessageField("YCCOQ_ACTUAL_DEST_CELL", "YCTRO_PLANNED_DEST_CELL")
        .copyEciMessageField("YCCOQ_ACTUAL_DEST_TIER", "YCTRO_PLANNED_DEST_TIER")
        .copyEciMessageField("YCCOQ_ACTUAL_DEST_FLOOR_HEIGHT_CM", "YCTRO_PLANNED_DEST_FLOOR_HEIGHT_CM")
        .copyEciMessageField("YCCOQ_ACTUAL_DEST_VEHICLE_TYPE", "YCTRO_PLANNED_DEST_VEHICLE_TYPE")
        .copyEciMessageField("YCCOQ_ACTUAL_DEST_POS_TRUCK", "YCTRO_PLANNED_DEST_POS_TRUCK")
        .copyEciMessageField("YCCOQ_ACTUAL_DEST_CENTER_TO_CHS_BACK_CM", "YCTRO_PLANNED_DEST_CENTER_TO_CHS_BACK_CM")

        .copyEciMessageField("YCCOQ_CHASSIS1_ID", "YCTRO_CHASSIS1_ID")
        .copyEciMessageField("YCCOQ_CHASSIS1_LENGTH_CM", "YCTRO_CHASSIS1_LENGTH_CM")
        .copyEciMessageField("YCCOQ_CHASSIS1_HEIGHT_CM", "YCTRO_CHASSIS1_HEIGHT_CM")

        .copyEciMessageField("YCCOQ_TRK_ID", "YCTRO_TRK_ID")
        .copyEciMessageField("YCCOQ_TRK_CHASSIS_1_TEU", "YCTRO_TRK_CHASSIS_1_TEU")
        .copyEciMessageField("YCCOQ_TRK_CHASSIS_1_CRANE", "YCTRO_TRK_CHASSIS_1_CRANE")
        .copyEciMessageField("YCCOQ_TRK_CHASSIS_2_TEU", "YCTRO_TRK_CHASSIS_2_TEU")
        .copyEciMessageField("YCCOQ_TRK_CHASSIS_2_CRANE", "YCTRO_TRK_CHASSIS_2_CRANE")
        .copyEciMessageField("YCCOQ_TRK_CHASSIS_LENGTH_OA_CM", "YCTRO_TRK_CHASSIS_LENGTH_OA_CM");
  }

  /**
   * Loads the command queue map associated to the order map into the EciOrderAndResponse.
   */
  private void loadInitialCommandStateMap(@NotNull Map<String, Object> inEciAscMap) {
    // Without a command key there is no existing row to load, and the response starts from the
    // order fields alone.
    Object commandGkey = inEciAscMap.get("YCTRO_CQ_GKEY");
    if (commandGkey == null) {
      return;
    }
    // The lookup message carries the order's adapter id and the command key, and is processed by
    // the router given to the constructor.
    Object retrievedObject = getEciMessageRouter().processMap(
        new EciMessageMutator("yc_command_queue_retrieval")
            .setEciMessageField("eciAdapterId", inEciAscMap.get("eciAdapterId"))
            .setEciMessageField("YCCOQ_CQ_GKEY", commandGkey)
            .getEciMessage());
    Map<String, Object> commandEntry = null;
    // A list counts as a result only when it holds exactly one entry. An empty list or several
    // rows leave commandEntry null and end in the warning below, as does any result that is
    // neither a list nor a map.
    if (retrievedObject instanceof List) {
      List retrievedList = (List) retrievedObject;
      if (retrievedList.size() == 1) {
        commandEntry = (Map<String, Object>) retrievedList.get(0);
      }
    } else if (retrievedObject instanceof Map) {
      commandEntry = (Map<String, Object>) retrievedObject;
    }
    if (commandEntry == null) {
      LOGGER.warn(String.format("initial YC_COMMAND_QUEUE entry not retrieved from(%s:%s); retrieved(%s)",
          "yc_command_queue_retrieval", commandGkey, retrievedObject));
      return;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("retrieved existing YC_COMMAND_QUEUE fields(%s)", commandEntry));
    }
    // Every retrieved column is copied into the current message except the message id, message
    // type and unknown-data fields, so the message keeps its own identity.
    new EciMessageMutator(getCurrentEciOrderAndResponseMutator().getEciMessage(), commandEntry)
        .copyAllEciMessageFieldsExcept("eciMessageId", "ECIMESSAGETYPE",
            "eciUnknownData");
  }

  /**
   * Advances emulation by 1 change (status change, position change, etc) and return true.  If no further changes,
   * return false.
   *
   * @return if any operation was performed.
   */
  private boolean advanceEmulation() {
    // The handlers are tried in a fixed order and the first one that changes something ends the
    // call. Each handler checks the fields set by the earlier ones, so repeated calls walk through
    // the stages. For example, with a transfer-zone origin, a non-transfer-zone destination and no
    // forced abort, six calls give WORKING, entry time, pickup time, exit time, set-down time and
    // COMPLETE, and the seventh returns false.
    if (handleAbortDueToInvalidCommandToAscOperation()) {
      incrementEciVersion();
      return true;
    }

    // ABORT_04 is checked before ENTERED becomes WORKING, so this abort can hit an order that was
    // never worked.
    if (handleOrderEnteredOperation()) {
      incrementEciVersion();
      return true;
    }

    if (handleTzEntryBeforeLiftOperation()) {
      incrementEciVersion();
      return true;
    }

    // ABORT_02 is reached only after the status and transfer-zone entry steps have nothing left to
    // do, and before a pickup time is written.
    if (handleAbortOnPickUpOperation()) {
      incrementEciVersion();
      return true;
    }

    if (handleCheContainerLiftOperation()) {
      incrementEciVersion();
      return true;
    }

    if (handleTzExitAfterLiftOperation()) {
      incrementEciVersion();
      return true;
    }

    if (handleTzEntryBeforeSetOperation()) {
      incrementEciVersion();
      return true;
    }

    // ABORT_01 and then ABORT_03 are reached after pickup and any transfer-zone exit, and before
    // the set-down time is written.
    if (handleAbortOnSetDownOperation()) {
      incrementEciVersion();
      return true;
    }

    if (handleAbortDueToDoorDirectionOperation()) {
      incrementEciVersion();
      return true;
    }

    if (handleCheContainerSetOperation()) {
      incrementEciVersion();
      return true;
    }

    if (handleTzExitAfterSetOperation()) {
      incrementEciVersion();
      return true;
    }

    // COMPLETE is terminal, so the advance() after this step stops at the isJobTerminating()
    // check.
    if (completeEmulation()) {
      incrementEciVersion();
      return true;
    }

    return false;
  }

  private boolean handleTzEntryBeforeLiftOperation() {
    EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

    // Transfer-zone timing applies only when YcHelper reports the origin bay type as a
    // transfer-zone position. For any other origin this step is skipped.
    if (!YcHelper.isTransferZonePosition(eciMessageMutator.getEciMessageFieldValue(String.class, "YCCOQ_ORIG_BAY_TYPE"))) {
      return false;
    }

    if (eciMessageMutator.isEciMessageFieldNonNull("YCCOQ_TRANSFER_POINT_ENTRY_TIME")) {
      return false;
    }

    // The entry time is written only before pickup. Once a pickup time exists, a missing entry
    // time is no longer filled in.
    if (eciMessageMutator.isEciMessageFieldNonNull("YCCOQ_PICKUP_TIME")) {
      return false;
    }
    eciMessageMutator.setEciMessageField("YCCOQ_TRANSFER_POINT_ENTRY_TIME", getMessageTimeNow());
    return true;
  }

  private boolean handleTzExitAfterLiftOperation() {
    EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

    if (!YcHelper.isTransferZonePosition(eciMessageMutator.getEciMessageFieldValue(String.class, "YCCOQ_ORIG_BAY_TYPE"))) {
      return false;
    }

    if (eciMessageMutator.isEciMessageFieldNonNull("YCCOQ_TRANSFER_POINT_EXIT_TIME")) {
      return false;
    }

    // The exit time requires a pickup time, so it is always written after the lift step and never
    // before it.
    if (!eciMessageMutator.isEciMessageFieldNonNull("YCCOQ_PICKUP_TIME")) {
      return false;
    }
    eciMessageMutator.setEciMessageField("YCCOQ_TRANSFER_POINT_EXIT_TIME", getMessageTimeNow());
    return true;
  }

  private boolean handleTzEntryBeforeSetOperation() {
    EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

    // The set side uses the actual destination bay type instead of the origin, and it checks the
    // same entry-time field the lift side writes.
    if (!YcHelper.isTransferZonePosition(eciMessageMutator.getEciMessageFieldValue(String.class, "YCCOQ_ACTUAL_DEST_BAY_TYPE"))) {
      return false;
    }

    if (eciMessageMutator.isEciMessageFieldNonNull("YCCOQ_TRANSFER_POINT_ENTRY_TIME")) {
      return false;
    }

    if (eciMessageMutator.isEciMessageFieldNonNull("YCCOQ_SETDOWN_TIME")) {
      return false;
    }
    eciMessageMutator.setEciMessageField("YCCOQ_TRANSFER_POINT_ENTRY_TIME", getMessageTimeNow());
    return true;
  }

  private boolean handleTzExitAfterSetOperation() {
    EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

    if (!YcHelper.isTransferZonePosition(eciMessageMutator.getEciMessageFieldValue(String.class, "YCCOQ_ACTUAL_DEST_BAY_TYPE"))) {
      return false;
    }

    if (eciMessageMutator.isEciMessageFieldNonNull("YCCOQ_TRANSFER_POINT_EXIT_TIME")) {
      return false;
    }

    // The exit time requires a set-down time, so it follows the set step.
    if (!eciMessageMutator.isEciMessageFieldNonNull("YCCOQ_SETDOWN_TIME")) {
      return false;
    }
    eciMessageMutator.setEciMessageField("YCCOQ_TRANSFER_POINT_EXIT_TIME", getMessageTimeNow());
    return true;
  }

  private boolean handleOrderEnteredOperation() {
    EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

    // Only an ENTERED command moves to WORKING. Any other status, including null, lets the chain
    // go on.
    if (!"ENTERED".equals(eciMessageMutator.getEciMessageFieldValue("YCCOQ_CQ_STATUS"))) {
      return false;
    }

    eciMessageMutator.setEciMessageField("YCCOQ_CQ_STATUS", "WORKING");
    return true;
  }

  private boolean handleCheContainerLiftOperation() {
    EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();

    // A pickup time that is already present means the lift is done, and the chain moves past this
    // step.
    if (eciMessageMutator.isEciMessageFieldNonNull("YCCOQ_PICKUP_TIME")) {
      return false;
    }

    String containerId = eciMessageMutator.getEciMessageFieldValue(String.class, "YCCOQ_CONTAINER_ID");

    eciMessageMutator.setEciMessageField("YCCOQ_PICKUP_TIME", getMessageTimeNow());
    return true;
  }

  private boolean handleCheContainerSetOperation() {
    EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
    // The set-down time is written once. Once present, the chain goes on to the transfer-zone exit
    // and completion checks.
    if (eciMessageMutator.isEciMessageFieldNonNull("YCCOQ_SETDOWN_TIME")) {
      return false;
    }

    eciMessageMutator.setEciMessageField("YCCOQ_SETDOWN_TIME", getMessageTimeNow());
    return true;
  }

  private boolean handleAbortDueToInvalidCommandToAscOperation() {
    // The abort handlers act only when the scenario forces an abort and its YCCOQ_PROBLEM_CODE
    // property names their own code. Each writes the ABORT status and puts that code into both the
    // problem code and the description.
    if (!isForceOrderAbort()) {
      return false;
    }

    String abortType = getEciEmulationContext().getEciEmulationScenario().getPropertyValue(String.class, "YCCOQ_PROBLEM_CODE");
    if (!"ABORT_04".equals(abortType)) {
      return false;
    }
    getCurrentEciOrderAndResponseMutator()
        .setEciMessageField("YCCOQ_CQ_STATUS", "ABORT")
        .setEciMessageField("YCCOQ_PROBLEM_CODE", "ABORT_04")
        .setEciMessageField("YCCOQ_PROBLEM_DESCRIPTION", "ABORT_04");
    return true;
  }

  private boolean handleAbortOnPickUpOperation() {
    if (!isForceOrderAbort()) {
      return false;
    }

    String abortType = getEciEmulationContext().getEciEmulationScenario().getPropertyValue(String.class, "YCCOQ_PROBLEM_CODE");
    if (!"ABORT_02".equals(abortType)) {
      return false;
    }
    getCurrentEciOrderAndResponseMutator()
        .setEciMessageField("YCCOQ_CQ_STATUS", "ABORT")
        .setEciMessageField("YCCOQ_PROBLEM_CODE", "ABORT_02")
        .setEciMessageField("YCCOQ_PROBLEM_DESCRIPTION", "ABORT_02");
    return true;
  }

  private boolean handleAbortOnSetDownOperation() {
    if (!isForceOrderAbort()) {
      return false;
    }

    String abortType = getEciEmulationContext().getEciEmulationScenario().getPropertyValue(String.class, "YCCOQ_PROBLEM_CODE");
    if (!"ABORT_01".equals(abortType)) {
      return false;
    }
    getCurrentEciOrderAndResponseMutator()
        .setEciMessageField("YCCOQ_CQ_STATUS", "ABORT")
        .setEciMessageField("YCCOQ_PROBLEM_CODE", "ABORT_01")
        .setEciMessageField("YCCOQ_PROBLEM_DESCRIPTION", "ABORT_01");
    return true;
  }

  private boolean handleAbortDueToDoorDirectionOperation() {
    if (!isForceOrderAbort()) {
      return false;
    }

    String abortType = getEciEmulationContext().getEciEmulationScenario().getPropertyValue(String.class, "YCCOQ_PROBLEM_CODE");
    if (!"ABORT_03".equals(abortType)) {
      return false;
    }
    getCurrentEciOrderAndResponseMutator()
        .setEciMessageField("YCCOQ_CQ_STATUS", "ABORT")
        .setEciMessageField("YCCOQ_PROBLEM_CODE", "ABORT_03")
        .setEciMessageField("YCCOQ_PROBLEM_DESCRIPTION", "ABORT_03");
    return true;
  }

  private boolean completeEmulation() {
    EciMessageMutator eciMessageMutator = getCurrentEciOrderAndResponseMutator();
    // An already COMPLETE status means nothing is left, so advanceEmulation() returns false.
    if ("COMPLETE".equals(eciMessageMutator.getEciMessageFieldValue("YCCOQ_CQ_STATUS"))) {
      return false;
    }

    eciMessageMutator.setEciMessageField("YCCOQ_CQ_STATUS", "COMPLETE");
    return true;
  }

  private boolean processOrderUpdate(@NotNull Map<String, Object> inEciAscOrderMap) {
    // The order's YCTRO_TO_VERSION is compared against the response's YCCOQ_TO_VERSION, and fields
    // with the YCTRO_ prefix are taken from the incoming order map.
    return processOrderUpdate(inEciAscOrderMap, "YCCOQ_TO_VERSION", "YCTRO_TO_VERSION", "YCTRO_");
  }

  private static final Logger LOGGER = Logger.getLogger(YcAscOrderEmulationResponse.class);
  /**
   * The command statuses after which advance() makes no further changes.
   */
  private static final Collection<String> TERMINAL_STATUS_SET = ImmutableSet.of("COMPLETE", "CANCEL", "ABORT");
  /**
   * Key and version columns that deliver() uses to identify and version the response row.
   */
  private static final String[] YC_COMMAND_QUEUE_PRIMARY_KEY_FIELDS = new String[]{"YCCOQ_CQ_GKEY"};
  private static final String[] YC_COMMAND_QUEUE_RESPONSE_VERSION_FIELDS = new String[]{"YCCOQ_CQ_VERSION", "YCCOQ_TO_VERSION"};
}
