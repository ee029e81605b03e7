package com.talbero.control.esb.teams.emulation;

import com.talbero.control.business.TransferPointStatusUpdateUtil;
import com.talbero.control.eci.teams.TeamsEmulationEciMessageRouter;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.persistence.DatabaseHelper;

import java.sql.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Methods in this class simulate the insertion or update of "xxxxx_commands" data into the Teams inbox tables
 * through the Teams emulation ECI message router.
 */
public final class TeamsCommandEmulationHelper {

  /**
   * Holds only static methods, so it is never instantiated.
   */
  private TeamsCommandEmulationHelper() {
    //intentionally empty
  }

  /**
   * Inserts data into the QC_COMMANDS Teams inbox table with the status "WORKING".
   * @param inEsbConfigurationTypeEnum ESB configuration type for the emulation context
   * @param inQcId ID of the QC
   * @param inQcRefId reference id of the command
   * @param inQcTranId transaction id of the command
   * @param inPresumedCtrId arbitrary container ID used in the QC command
   * @param inCtrLastLoc container last location used in the QC command
   * @param inCtrCurrLoc container current location used in the QC command
   * @param inCtrLength container length in feet used in the QC command
   * @param inCtrMeasuredWeightKg container measured weight in kilograms used in the QC command
   * @return primary key that identifies the QC command
   */
  @NotNull
  public static Long emulateQcCommandInsert(
      @NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
      @NotNull final String inQcId,
      @NotNull final String inQcRefId,
      @NotNull final Long inQcTranId,
      @Nullable final String inPresumedCtrId,
      @NotNull final String inCtrLastLoc,
      @NotNull final String inCtrCurrLoc,
      @NotNull final Integer inCtrLength,
      @Nullable final Integer inCtrMeasuredWeightKg) {

    // ORDERVERSION 0, COMMANDVERSION 1 and STATUS "WORKING" are fixed for every emulated QC
    // command. A null container ID or weight is still put into the message as a null field.
    final EciMessageMutator eciMessageMutator = new EciMessageMutator(new HashMap<String, Object>())
        .setEciMessageType("qc_commands")
        .setEciMessageField("QCCOM_ORDERVERSION", 0)
        .setEciMessageField("QCCOM_COMMANDVERSION", 1)
        .setEciMessageField("QCCOM_QCID", inQcId)
        .setEciMessageField("QCCOM_REFERENCEID", inQcRefId)
        .setEciMessageField("QCCOM_TRANSACTIONID", inQcTranId)
        .setEciMessageField("QCCOM_PRESUMEDCONTAINERID", inPresumedCtrId)
        .setEciMessageField("QCCOM_STATUS", "WORKING")
        .setEciMessageField("QCCOM_CONTAINERLASTLOCATION", inCtrLastLoc)
        .setEciMessageField("QCCOM_CONTAINERCURRLOCATION", inCtrCurrLoc)
        .setEciMessageField("QCCOM_CONTAINERLENGTH", inCtrLength)
        .setEciMessageField("QCCOM_MEASUREDWEIGHTKG", inCtrMeasuredWeightKg);

    // The key comes from the router's result map under QCCOM_COMMANDGKEY. If that entry is absent,
    // the method returns null despite @NotNull.
    return (Long) doEciInsert(eciMessageMutator, inEsbConfigurationTypeEnum, "QCCOM_COMMANDGKEY");

  }

  /**
   * Inserts data into the ASC_STATUS Teams inbox table.  The ASC in this update is requested to be in the "OFFLINE" state.
   * @param inEsbConfigurationTypeEnum ESB configuration type for the emulation context
   * @param inCheId ID of the ASC
   * @return primary key that identifies the ASC
   */
  public static String emulateAscStatusUpdateToOffline(
      @NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
      @NotNull final String inCheId) {

    // Only OPERATIONALSTATUS is set to OFFLINE. WORKSTATUS UNDEFINED and TECHNICALSTATUS GREEN are
    // fixed companions.
    final EciMessageMutator eciMessageMutator = new EciMessageMutator(new HashMap<String, Object>())
        .setEciMessageType("asc_status")
        .setEciMessageField("CHEID", inCheId)
        .setEciMessageField("WORKSTATUS", "UNDEFINED")
        .setEciMessageField("OPERATIONALSTATUS", "OFFLINE")
        .setEciMessageField("TECHNICALSTATUS", "GREEN");
    // The key field is CHEID, so the value returned is the ASC ID read back from the router's
    // result.
    final String ret = (String) doEciInsert(eciMessageMutator, inEsbConfigurationTypeEnum, "CHEID");

    //noinspection ConstantConditions
    assert ret != null;
    // The assert only runs with -ea. Without it a null key can be returned.
    return ret;

  }

  /**
   * Inserts data into the ASC_STATUS Teams inbox table.  The ASC in this update is requested to be in the "AUTOMATIC" operational state.
   * @param inEsbConfigurationTypeEnum ESB configuration type for the emulation context
   * @param inCheId ID of the ASC
   * @return primary key that identifies the ASC
   */
  public static String emulateAscStatusUpdateToOnline(
      @NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
      @NotNull final String inCheId) {

    // Going online sets WORKSTATUS to IDLE together with OPERATIONALSTATUS AUTOMATIC.
    final EciMessageMutator eciMessageMutator = new EciMessageMutator(new HashMap<String, Object>())
        .setEciMessageType("asc_status")
        .setEciMessageField("CHEID", inCheId)
        .setEciMessageField("WORKSTATUS", "IDLE")
        .setEciMessageField("OPERATIONALSTATUS", "AUTOMATIC")
        .setEciMessageField("TECHNICALSTATUS", "GREEN");
    final String ret = (String) doEciInsert(eciMessageMutator, inEsbConfigurationTypeEnum, "CHEID");

    //noinspection ConstantConditions
    assert ret != null;
    return ret;

  }

  /**
   * Inserts data into the ASC_COMMANDS Teams inbox table.
   * This method implicitly sets the "ASCCOM_COMMANDVERSION" field to '1'.
   * This method implicitly sets the follwing fields with <code>new Date(System.currentTimeMillis())</code> if <code>inUseLiftAndSetTime</code> is <code>true</code>:<ul><li>ASCCOM_LIFTTIME</li><li>ASCCOM_SETTIME</li></ul>
   * @param inEsbConfigurationTypeEnum ESB configuration type for the emulation context
   * @param inCheId ID of the ASC
   * @param inOrigin origin location
   * @param inDest actual destination
   * @param inAscOrderProgress ASC shift order progress
   * @param inStatus ASC command status
   * @param inUseLiftAndSetTime If true this method implicitly sets the follwing fields with <code>new Date(System.currentTimeMillis())</code>:<ul><li>ASCCOM_LIFTTIME</li><li>ASCCOM_SETTIME</li></ul>
   * @return ASC command primary key
   */
  public static Long emulateAscCommandInsert(
      @NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
      @NotNull final String inCheId,
      @NotNull final String inOrigin,
      @NotNull final String inDest,
      @NotNull final String inAscOrderProgress,
      @NotNull final String inStatus,
      final boolean inUseLiftAndSetTime) {

    // ASCCOM_COMMANDVERSION is always 1, whatever the caller passes.
    final EciMessageMutator eciMessageMutator = new EciMessageMutator(new HashMap<String, Object>())
        .setEciMessageType("asc_commands")
        .setEciMessageField("ASCCOM_COMMANDVERSION", 1)
        .setEciMessageField("ASCCOM_CHEID", inCheId)
        .setEciMessageField("ASCCOM_ORIGIN", inOrigin)
        .setEciMessageField("ASCCOM_ACTUALDESTINATION", inDest)
        .setEciMessageField("ASCCOM_ORDERPROGRESS", inAscOrderProgress)
        .setEciMessageField("ASCCOM_STATUS", inStatus);

    // Each timestamp comes from its own clock read, so lift and set times can differ by a few
    // milliseconds.
    if (inUseLiftAndSetTime) {
      eciMessageMutator.setEciMessageField("ASCCOM_LIFTTIME", new Date(System.currentTimeMillis()));
      eciMessageMutator.setEciMessageField("ASCCOM_SETTIME", new Date(System.currentTimeMillis()));
    }

    return (Long) doEciInsert(eciMessageMutator, inEsbConfigurationTypeEnum, "ASCCOM_COMMANDGKEY");
  }

  /**
   * Updates data in the ASC_COMMANDS Teams inbox table.
   * This method simulates "redirect/redirect again/redirect on rotate" function of exactly one specific field of an existing record, the ASC destination.
   * @param inEsbConfigurationTypeEnum ESB configuration type for the emulation context
   * @param inDest new destination value for the record
   * @param inCommandGkey Gkey for the command that already exists in the Teams inbox and for which a redirect/redirect again/redirect on rotate action has take place
   * @return command primary key
   */
  public static Long emulateAscCommandUpdateForDestination(
      @NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
      @NotNull final String inDest,
      @NotNull final String inCommandGkey) {

    // The retrieval message is keyed by the existing command gkey, given here as a String.
    final EciMessageMutator eciMessageMutatorRetrieval = new EciMessageMutator(new HashMap<String, Object>())
        .setEciMessageType("asc_commands_retrieval")
        .setEciMessageField("ASCCOM_COMMANDGKEY", inCommandGkey);

    // The update message carries only the new destination. The other fields come from the
    // retrieved record in doEciUpdate.
    final EciMessageMutator eciMessageMutatorUpdate = new EciMessageMutator(new HashMap<String, Object>())
        .setEciMessageType("asc_commands")
        .setEciMessageField("ASCCOM_ACTUALDESTINATION", inDest);

    // These names go to copyAllEciMessageFieldsExcept. Only the destination is listed, so exactly
    // one field differs from the stored record.
    final Set<String> fieldNamesToUpdate = new HashSet<String>();
    fieldNamesToUpdate.add("ASCCOM_ACTUALDESTINATION");

    return (Long) doEciUpdate(eciMessageMutatorRetrieval, eciMessageMutatorUpdate, inEsbConfigurationTypeEnum, "ASCCOM_COMMANDGKEY", fieldNamesToUpdate);
  }

  /**
   * Inserts data into the TRANSFER_POINT_STATUS Teams inbox table.
   * @param inEsbConfigurationTypeEnum ESB configuration type for the emulation context
   * @param inTransferPointId ID of the transfer point
   * @param inAssignable assignable flag
   * @param inClaimOwner ASC ID of the claimant
   * @param inLaneType lane type enum
   * @return primary key that identifies the transfer point
   */
  public static String emulateTransferPointStatusInsert(
      @NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
      @NotNull final String inTransferPointId,
      @NotNull final boolean inAssignable,
      @NotNull final String inClaimOwner,
      @NotNull final TransferPointStatusUpdateUtil.TransferPointStatusLaneType inLaneType) {

    // The inbox expects "YES"/"NO" strings, not a boolean.
    String assignableStr = "YES";
    if (!inAssignable) {
      assignableStr = "NO";
    }

    // LANETYPE is sent as the enum's code, not its name.
    final EciMessageMutator eciMessageMutator = new EciMessageMutator(new HashMap<String, Object>())
        .setEciMessageType("transfer_point_status")
        .setEciMessageField("TRANSFERPOINTID", inTransferPointId)
        .setEciMessageField("ASSIGNABLE", assignableStr)
        .setEciMessageField("CLAIMOWNER", inClaimOwner)
        .setEciMessageField("LANETYPE", inLaneType.getCode());
    return (String) doEciInsert(eciMessageMutator, inEsbConfigurationTypeEnum, "TRANSFERPOINTID");

  }


  /**
   * Unlike the other methods, this writes QC_COMMANDS with direct SQL instead of the router. It
   * bumps command_version by one and changes optional columns only when their argument is
   * non-null.
   */
  public static Long emulateQcCommandUpdate(
      @NotNull final Long inCommandGkey,
      @NotNull final String inStatus,
      @NotNull final String inCtrLastLoc,
      @NotNull final String inCtrCurrLoc,
      @NotNull final String inCtrNextLocType,
      final String inQcRefId,
      final String inCtrId,
      final Long inCtrWIRef,
      final String inIsTransferAllowedString,
      final Long inCtrWaRef) {

    // The gkey is a Long, so it is appended unquoted. An empty result throws from list.get(0)
    // before the assertion.
    List list =
        getTeamsDbHelper().queryForList("SELECT COMMAND_GKEY, COMMAND_VERSION FROM QC_COMMANDS WHERE COMMAND_GKEY = " + inCommandGkey);
    final Map entry = (Map) list.get(0);
    Assert.assertNotNull("Could not find the expected entry in QC_COMMANDS!", entry);
    // Requires the driver to return COMMAND_VERSION as a Long, or the cast fails.
    final Long commandVersion = (Long)entry.get("COMMAND_VERSION");

    // Each optional value becomes a ", column=value" fragment or an empty string, so a null
    // argument leaves that column as it is. Strings are escaped and quoted; Long values are not
    // quoted.
    final String qcRefIdUpdate = (inQcRefId != null ? ", reference_id='" + escapeSql(inQcRefId) + "'" : "");
    final String ctrIdUpdate = (inCtrId != null ? ", container_id='" + escapeSql(inCtrId) + "'" : "");
    final String ctrWIRefUpdate = (inCtrWIRef != null ? ", container_wi_ref=" + inCtrWIRef : "");
    final String readyForTransferUpdate = (inIsTransferAllowedString != null ? ", ready_for_transfer='" + escapeSql(inIsTransferAllowedString) + "'" : "");
    final String ctrWARefUpdate = (inCtrWaRef != null ? ", wa_ref=" + inCtrWaRef : "");

    // The fragments start with their own comma, so none is placed before the first %s. Example:
    // version 3, reference "R1", other optionals null, gkey 42 gives "...command_version='4', ...,
    // container_next_location_type='X', reference_id='R1' where command_gkey=42".
    getTeamsDbHelper().execute(String.format(
        "update qc_commands SET " +
            "command_version='%d', " +
            "status='%s', " +
            "container_last_location='%s', " +
            "container_curr_location='%s', " +
            "container_next_location_type='%s'" +
            "%s%s%s%s%s " +
            "where command_gkey=%d",
            commandVersion + 1, escapeSql(inStatus), escapeSql(inCtrLastLoc), escapeSql(inCtrCurrLoc), escapeSql(inCtrNextLocType),
            qcRefIdUpdate, ctrIdUpdate, ctrWIRefUpdate, readyForTransferUpdate, ctrWARefUpdate, inCommandGkey
    ));

    // Reads the row back to confirm the update took effect.
    list = getTeamsDbHelper().queryForList("SELECT COMMAND_GKEY, STATUS, CONTAINER_CURR_LOCATION FROM QC_COMMANDS WHERE COMMAND_GKEY = " + inCommandGkey);
    final Map returnedQueryResults = (Map) list.get(0);
    Assert.assertNotNull("Could not find the expected entry in QC_COMMANDS!", returnedQueryResults);
    final String currentLocation = (String)returnedQueryResults.get("CONTAINER_CURR_LOCATION");
    // The comparison ignores case. A null stored location throws here.
    Assert.assertEquals(inCtrCurrLoc.toUpperCase(), currentLocation.toUpperCase());

    // The gkey read back, which equals inCommandGkey.
    return (Long) returnedQueryResults.get("COMMAND_GKEY");
  }

  // doubles single quotes so the value can be embedded in a quoted SQL literal
  private static String escapeSql(@NotNull final String inValue) {
    // Example: AB'C becomes AB''C.
    return inValue.replace("'", "''");
  }

  /**
   * Created on first use and then reused by every later call.
   */
  private static DatabaseHelper _teamsDbHelper = null;

  private static DatabaseHelper getTeamsDbHelper() {
    if (_teamsDbHelper == null) {
      // Always bound to "teams1", whatever configuration type the other methods receive.
      _teamsDbHelper = new TeamsEmulationTestHelper().getEciDatabaseHelper("teams1");
    }
    return _teamsDbHelper;
  }

  /**
   * Each insert gets a new router for the given configuration type.
   */
  private static Object doEciInsert(
      @NotNull final EciMessageMutator inEciMessageMutator,
      @NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
      @NotNull final String inPkName) {
    return processEciMap(
        inEciMessageMutator,
        new TeamsEmulationEciMessageRouter(inEsbConfigurationTypeEnum),
        inPkName);
  }

  private static Object processEciMap(
      @NotNull final EciMessageMutator inEciMessageMutator,
      @NotNull final TeamsEmulationEciMessageRouter inRouter,
      @NotNull final String inPkName) {

    // The assert only runs with -ea. Without it, a non-Map result fails at the cast below.
    final Object result = inRouter.processMap(inEciMessageMutator.getEciMessage());
    assert result instanceof Map;
    final Map resultMap = (Map)result;
    // Returns null when the result has no entry for the key name.
    return resultMap.get(inPkName);

  }

  /**
   * A single-element list yields its element and a Map is returned as it is. An empty or longer
   * list, or any other type, yields null.
   */
  @Nullable
  private static Map<String, Object> resolveRetrievedObject(@NotNull final Object retrievedObject) {
    Map<String, Object> ret = null;

    if (retrievedObject instanceof List) {
      List retrievedList = (List) retrievedObject;
      if (retrievedList.size() == 1) {
        //noinspection unchecked
        ret = (Map<String, Object>) retrievedList.get(0);
      }
    } else if (retrievedObject instanceof Map) {
      //noinspection unchecked
      ret = (Map<String, Object>) retrievedObject;
    }
    return ret;
  }

  /**
   * Two round trips: fetch the existing record, then send it back with the changed fields through
   * a second router.
   */
  private static Object doEciUpdate(
      @NotNull final EciMessageMutator inEciMessageMutatorRetrieval,
      @NotNull final EciMessageMutator inEciMessageMutatorUpdate,
      @NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
      @NotNull final String inPkName,
      @NotNull final Set<String> inFieldNamesToUpdate) {

    final TeamsEmulationEciMessageRouter router = new TeamsEmulationEciMessageRouter(inEsbConfigurationTypeEnum);

    final Object retrievedObject = router.processMap(inEciMessageMutatorRetrieval.getEciMessage());

    final Map<String, Object> entry = resolveRetrievedObject(retrievedObject);
    // Without -ea a null entry is passed on to the mutator.
    assert entry != null;

    // Built from the update message plus the retrieved entry, copying every field except those in
    // inFieldNamesToUpdate.
    final EciMessageMutator toUpdate = new EciMessageMutator(inEciMessageMutatorUpdate.getEciMessage(), entry)
        .copyAllEciMessageFieldsExcept(inFieldNamesToUpdate);

    // Sent like an insert, and the key is read from the result the same way.
    return processEciMap(toUpdate, new TeamsEmulationEciMessageRouter(inEsbConfigurationTypeEnum), inPkName);
  }

}
