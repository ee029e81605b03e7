/*
 * Integration tests that write rows into an ECS database, push an ECI update message through the
 * auto-db adapter's message router, and read rows back to check the result.
 * testNoRedundantAgvAdvisoryUpdates checks two things about the AGV_ORDERS_UPDATE trigger
 * sequence: a changed problem description must raise it, and resending the identical message must
 * leave it unchanged. testRules runs ten status cases through the ASC and AGV wrappers, which
 * build table-specific row maps and delegate to assertOrdersStatusUpdate; that helper inserts and
 * cross-links an order and a command, sends the update, and compares the stored order status. The
 * instance counters _waRef and _cheId give each inserted row its own WA_REF and CHE_ID values.
 */
package com.talbero.control.eci.autodb;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.util.LogUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A testSuite that tests the workings of the AutoDbCommandAcknowledgementSa against an ECSDB
 */
public class AutoDbCommandAcknowledgementSaTestSuite extends AutoDbTestCase {
  /**
   * The name is passed unchanged to AutoDbTestCase; nothing else is set here, so both counters
   * start at 1 in every new instance.
   */
  public AutoDbCommandAcknowledgementSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Tests insuring that the System Agent, AutoDbCommandAcknowledgementSa, assures that AGV_ORDERS update quantity over query correctly.
   */
  public void testNoRedundantAgvAdvisoryUpdates() {
    // When auto-db is disabled the test returns before touching the database and makes no
    // assertions.
    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }

    EcsDbDatabaseHelper ecsDatabaseHelper = getAutoDbEciTestMethods().getDatabaseHelper();
    // Inserts an ENTERED DELIVER order for CHE1 and gets back its ORDER_GKEY as a Long, with
    // WA_REF named as the predicate column. The post-increment gives this row a WA_REF that later
    // inserts in the same instance do not reuse.
    Long orderGkey = ecsDatabaseHelper.insertSequencedRecord(Long.class,
                                                             ImmutableMap.<String, Object>builder()
                                                                         .put("WA_REF", _waRef++)
                                                                         .put("ORDER_VERSION", ORDER_VERSION)
                                                                         .put("COMMAND_VERSION", COMMAND_VERSION)
                                                                         .put("CHE_ID", "CHE1")
                                                                         .put("STATUS", "ENTERED")
                                                                         .put("AGV_ORDER_TYPE", "DELIVER")
                                                                         .build(),
                                                             "AGV_ORDERS",
                                                             "ORDER_GKEY",
                                                             "WA_REF");

    //Verify that problem Description is null
    String initialProblemDescription = ecsDatabaseHelper.getRecordValue(String.class, "PROBLEM_DESCRIPTION",
                                                                        "AGV_ORDERS",
                                                                        "ORDER_GKEY",
                                                                        orderGkey);
    // The value is logged at info before the assertion, so it still appears in the log if the
    // assertion fails.
    LogUtils.forceLogAtInfo(LOGGER, String.format("initialProblemDescription(%s)", initialProblemDescription));
    // A freshly inserted row must have no description, so the later equality check proves that the
    // ECI message wrote the value.
    assertNull(initialProblemDescription);

    // Baseline read of the SEQ counter on the TRIGGER_EVENT_STATUS row named AGV_ORDERS_UPDATE.
    // Later reads of the same row are compared against it.
    Number initialOrdersSequence = ecsDatabaseHelper.getRecordValue(Number.class,
                                                                    "SEQ",
                                                                    "TRIGGER_EVENT_STATUS",
                                                                    "NAME",
                                                                    "AGV_ORDERS_UPDATE");
    LogUtils.forceLogAtInfo(LOGGER, String.format("initialOrdersSequence(%s)", initialOrdersSequence));
    // Without this check, the longValue comparison further down would fail with a
    // NullPointerException instead of a readable message.
    assertNotNull("could not load initial order sequence", initialOrdersSequence);

    // The message carries the new gkey, version field 3 (ORDER_VERSION) and description
    // "problem1". It has no status field, so only the description differs from the stored row.
    Map<String, Object> updateOrderEciMessageMap = new EciMessageMutator("agv_orders")
                                                       .setEciMessageField("eciAdapterId", getAutoDbEciAdapterId())
                                                       .setEciMessageField("AGVORD_ORDERGKEY", orderGkey)
                                                       .setEciMessageField("AGVORD_COMMANDVERSION", ORDER_VERSION)
                                                       .setEciMessageField("AGVORD_PROBLEMDESCRIPTION", PROBLEM_DESCRIPTION)
                                                       .getEciMessage();

    // The helper also asserts that the router returned a Map. A failed send therefore stops the
    // test here, before any database checks.
    sendOrdersUpdateViaEciMessage(updateOrderEciMessageMap);

    //Verify that problem Description is updated
    String updatedProblemDescription = ecsDatabaseHelper.getRecordValue(String.class, "PROBLEM_DESCRIPTION",
                                                                        "AGV_ORDERS",
                                                                        "ORDER_GKEY",
                                                                        orderGkey);
    LogUtils.forceLogAtInfo(LOGGER, String.format("recordProblemDescription(%s)", updatedProblemDescription));
    // Confirms that the message content reached the row: the column must now read "problem1".
    assertEquals(PROBLEM_DESCRIPTION, updatedProblemDescription);

    Number updatedOrdersSequence = ecsDatabaseHelper.getRecordValue(Number.class,
                                                                    "SEQ",
                                                                    "TRIGGER_EVENT_STATUS",
                                                                    "NAME",
                                                                    "AGV_ORDERS_UPDATE");
    LogUtils.forceLogAtInfo(LOGGER, String.format("updatedOrdersSequence(%s)", updatedOrdersSequence));
    assertNotNull("could not load updated order sequence", updatedOrdersSequence);
    // The check is strict. For example, a baseline of 10 followed by 11 passes, but 10 followed by
    // 10 fails.
    assertTrue("order sequence did not increase", updatedOrdersSequence.longValue() > initialOrdersSequence.longValue());


    // The same map object is sent again, so the row already holds every value in it. This is the
    // redundant update the test is named for.
    sendOrdersUpdateViaEciMessage(updateOrderEciMessageMap);

    Number redundantlyUpdatedOrdersSequence = ecsDatabaseHelper.getRecordValue(Number.class,
                                                                               "SEQ",
                                                                               "TRIGGER_EVENT_STATUS",
                                                                               "NAME",
                                                                               "AGV_ORDERS_UPDATE");
    LogUtils.forceLogAtInfo(LOGGER, String.format("redundantlyUpdatedOrdersSequence(%s)", redundantlyUpdatedOrdersSequence));
    assertNotNull("could not load redundantly updated order sequence", redundantlyUpdatedOrdersSequence);
    // The counter must hold the value read after the first update. For example, it stays at 11
    // rather than moving to 12.
    assertEquals("order sequence changed", redundantlyUpdatedOrdersSequence, updatedOrdersSequence);
  }

  /**
   * Each case is a triple of expected status, stored order status and incoming command status. The
   * same five triples run first against the ASC tables and then against the AGV tables.
   */
  public void testRules() {
    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }

    // run test case 1
    String expectedOrderStatus = "WORKING";
    // From ENTERED the order takes the command status WORKING.
    String currentOrdersStatusValue = "ENTERED";
    String commandsUpdateStatus = "WORKING";
    assertAscOrdersStatusUpdate(expectedOrderStatus, currentOrdersStatusValue, commandsUpdateStatus);

    // run test case 2
    expectedOrderStatus = "CANCELED";
    currentOrdersStatusValue = "CANCELED";
    // An order already CANCELED keeps CANCELED when a WORKING command status arrives.
    commandsUpdateStatus = "WORKING";
    assertAscOrdersStatusUpdate(expectedOrderStatus, currentOrdersStatusValue, commandsUpdateStatus);

    // run test case 3
    expectedOrderStatus = "CANCELED";
    currentOrdersStatusValue = "WORKING";
    // From WORKING, a CANCELED command status replaces the order status.
    commandsUpdateStatus = "CANCELED";
    assertAscOrdersStatusUpdate(expectedOrderStatus, currentOrdersStatusValue, commandsUpdateStatus);

    // run test case 4
    expectedOrderStatus = "REJECTED";
    currentOrdersStatusValue = "WORKING";
    // From WORKING, a REJECTED command status replaces the order status.
    commandsUpdateStatus = "REJECTED";
    assertAscOrdersStatusUpdate(expectedOrderStatus, currentOrdersStatusValue, commandsUpdateStatus);

    // run test case 5
    expectedOrderStatus = "ABORTED";
    currentOrdersStatusValue = "CANCELED";
    // Unlike WORKING in case 2, ABORTED does replace a CANCELED order status.
    commandsUpdateStatus = "ABORTED";
    assertAscOrdersStatusUpdate(expectedOrderStatus, currentOrdersStatusValue, commandsUpdateStatus);


    // AGV orders

    // run test case 6
    expectedOrderStatus = "WORKING";
    currentOrdersStatusValue = "ENTERED";
    commandsUpdateStatus = "WORKING";
    // Cases 6 to 10 repeat the five triples above against AGV_ORDERS and AGV_COMMANDS.
    assertAgvOrdersStatusUpdate(expectedOrderStatus, currentOrdersStatusValue, commandsUpdateStatus);

    // run test case 7
    expectedOrderStatus = "CANCELED";
    currentOrdersStatusValue = "CANCELED";
    commandsUpdateStatus = "WORKING";
    assertAgvOrdersStatusUpdate(expectedOrderStatus, currentOrdersStatusValue, commandsUpdateStatus);

    // run test case 8
    expectedOrderStatus = "CANCELED";
    currentOrdersStatusValue = "WORKING";
    commandsUpdateStatus = "CANCELED";
    assertAgvOrdersStatusUpdate(expectedOrderStatus, currentOrdersStatusValue, commandsUpdateStatus);

    // run test case 9
    expectedOrderStatus = "REJECTED";
    currentOrdersStatusValue = "WORKING";
    commandsUpdateStatus = "REJECTED";
    assertAgvOrdersStatusUpdate(expectedOrderStatus, currentOrdersStatusValue, commandsUpdateStatus);

    // run test case 10
    expectedOrderStatus = "ABORTED";
    currentOrdersStatusValue = "CANCELED";
    commandsUpdateStatus = "ABORTED";
    assertAgvOrdersStatusUpdate(expectedOrderStatus, currentOrdersStatusValue, commandsUpdateStatus);
  }

  /**
   *
   * test if agv orders status updates are valid based on given user inputs.
   * @param inExpectedOrderStatus predicted order status by user
   * @param inCurrentOrdersStatusValue order status value to be changed
   * @param inCommandsUpdateStatus command status value that desired to be updated
   */
  private void assertAgvOrdersStatusUpdate(@NotNull String inExpectedOrderStatus,
                                           @NotNull String inCurrentOrdersStatusValue,
                                           @NotNull String inCommandsUpdateStatus) {
    // Every call takes fresh counter values. In a fresh instance running testRules, the five ASC
    // calls use cheId 1 to 5, so the AGV calls get AGV6 to AGV10.
    long waRef = _waRef++;
    int cheId = _cheId++;
    String agvId = String.format(ORDER_AGV_ID_S, cheId);
    // The order row has ORDER_VERSION 4 and COMMAND_VERSION 2, and its STATUS is the case's
    // starting status.
    Map<String, Object> orderDbDataMap = ImmutableMap.<String, Object>builder()
                                                     .put("WA_REF", waRef)
                                                     .put("ORDER_VERSION", 4)
                                                     .put("COMMAND_VERSION", COMMAND_VERSION)
                                                     .put("CHE_ID", agvId)
                                                     .put("STATUS", inCurrentOrdersStatusValue)
                                                     .put("AGV_ORDER_TYPE", "DELIVER")
                                                     .build();
    // The command row has COMMAND_VERSION 3 and ORDER_VERSION 3, with the incoming status. It has
    // no ORDER_GKEY yet; the shared helper adds that link after both rows exist.
    Map<String, Object> commandDbDataMap = ImmutableMap.<String, Object>builder()
                                                       .put("COMMAND_VERSION", 3)
                                                       .put("ORDER_VERSION", ORDER_VERSION)
                                                       .put("CHE_ID", agvId)
                                                       .put("STATUS", inCommandsUpdateStatus)
                                                       .build();
    // Passes the AGV table, column and ECI field names. COMMAND_GKEY is the command key in both
    // tables, and CHE_ID is the command predicate because each call gets a unique agvId.
    assertOrdersStatusUpdate(inExpectedOrderStatus, orderDbDataMap, commandDbDataMap, "AGV_ORDERS",
                             "AGV_COMMANDS", "ORDER_GKEY", "COMMAND_GKEY", "COMMAND_GKEY",
                             "ORDER_GKEY", "WA_REF", "CHE_ID", "STATUS", inCommandsUpdateStatus,
                             "agv_orders", "AGVORD_ORDERGKEY", "AGVORD_COMMANDGKEY", "AGVORD_ORDERVERSION",
                             "AGVORD_COMMANDVERSION", "AGVORD_STATUS");
  }

  /**
   * test if asc orders status updates are valid based on given user inputs.
   * @param inExpectedOrderStatus predicted order status by user
   * @param inCurrentOrdersStatusValue order status value to be changed
   * @param inCommandsUpdateStatus command status value that desired to be updated
   */
  private void assertAscOrdersStatusUpdate(@NotNull String inExpectedOrderStatus,
                                           @NotNull String inCurrentOrdersStatusValue,
                                           @NotNull String inCommandsUpdateStatus) {
    long waRef = _waRef++;
    int cheId = _cheId++;
    // Gives, for example, "ASC1" on the first call in a fresh instance.
    String ascId = String.format(ORDER_ASC_ID_S, cheId);
    // ASC orders carry ORIG_VEHICLE_TYPE and DEST_VEHICLE_TYPE, both 0, where AGV orders carry
    // AGV_ORDER_TYPE. The version values are the same as in the AGV case.
    Map<String, Object> orderDbDataMap = ImmutableMap.<String, Object>builder()
                                                     .put("WA_REF", waRef)
                                                     .put("ORDER_VERSION", 4)
                                                     .put("COMMAND_VERSION", COMMAND_VERSION)
                                                     .put("CHE_ID", ascId)
                                                     .put("STATUS", inCurrentOrdersStatusValue)
                                                     .put("ORIG_VEHICLE_TYPE", 0)
                                                     .put("DEST_VEHICLE_TYPE", 0)
                                                     .build();
    // ASC commands also set ORDER_PROGRESS to "created", which the AGV command map does not
    // include.
    Map<String, Object> commandDbDataMap = ImmutableMap.<String, Object>builder()
                                                       .put("COMMAND_VERSION", 3)
                                                       .put("ORDER_VERSION", ORDER_VERSION)
                                                       .put("CHE_ID", ascId)
                                                       .put("STATUS", inCommandsUpdateStatus)
                                                       .put("ORDER_PROGRESS", ORDER_PROGRESS)
                                                       .build();
    // Same call shape as the AGV wrapper, with the ASC table names and ASCORD_ message fields in
    // the same positions.
    assertOrdersStatusUpdate(inExpectedOrderStatus, orderDbDataMap, commandDbDataMap, "ASC_ORDERS",
                             "ASC_COMMANDS", "ORDER_GKEY", "COMMAND_GKEY", "COMMAND_GKEY",
                             "ORDER_GKEY", "WA_REF", "CHE_ID", "STATUS", inCommandsUpdateStatus,
                             "asc_orders", "ASCORD_ORDERGKEY", "ASCORD_COMMANDGKEY", "ASCORD_ORDERVERSION",
                             "ASCORD_COMMANDVERSION", "ASCORD_STATUS");
  }

  /**
   * Shared body for both table pairs: inserts an order, inserts a command, links them in both
   * directions, sends a status update, then reads back the order status. The call order matters,
   * because both gkeys must exist before the links can be written and before the message can name
   * them.
   */
  private void assertOrdersStatusUpdate(@NotNull String inExpectedOrderStatus,
                                        @NotNull Map<String, Object> inOrderDbDataMap,
                                        @NotNull Map<String, Object> inCommandDbDataMap,
                                        @NotNull String inOrdersTable,
                                        @NotNull String inCommandsTable,
                                        @NotNull String inOrdersOrderGkeyColumn,
                                        @NotNull String inCommandsCommandGkeyColumn,
                                        @NotNull String inOrdersCommandGkeyColumn,
                                        @NotNull String inCommandsOrderGkeyColumn,
                                        @NotNull String inOrdersPredicateColumn,
                                        @NotNull String inCommandsPredicateColumn,
                                        @NotNull String inOrdersStatusColumn,
                                        @NotNull String inCommandsUpdateStatus,
                                        @NotNull String inOrdersEciMessagetype,
                                        @NotNull String inEciFieldOrdersOrderGkey,
                                        @NotNull String inEciFieldOrdersCommandGkey,
                                        @NotNull String inEciFieldOrdersOrderVersion,
                                        @NotNull String inEciFieldOrdersCommandVersion,
                                        @NotNull String inEciFieldOrdersStatus) {
    // Logs the whole case, including both row maps. A failure can then be matched to its inputs
    // from the debug log.
    LogUtils.forceLogAtDebug(LOGGER, String.format("testcase: expecting(%s) for %s(%s), %s(%s) with STATUS(%s)",
                                                   inExpectedOrderStatus,  inOrdersTable,
                                                   inOrderDbDataMap, inCommandsTable,
                                                   inCommandDbDataMap, inCommandsUpdateStatus));
    // insert records in orders and commands table. Link them so orders table has commands gkey && commands table has order
    // gkey
    EcsDbDatabaseHelper ecsDatabaseHelper = getAutoDbEciTestMethods().getDatabaseHelper();
    // Both gkeys must come back from these inserts, because the later updates and the message
    // refer to them.
    Long orderGkey = ecsDatabaseHelper.insertSequencedRecord(Long.class,
                                                             inOrderDbDataMap,
                                                             inOrdersTable,
                                                             inOrdersOrderGkeyColumn,
                                                             inOrdersPredicateColumn);
    // Commands are found through inCommandsPredicateColumn (CHE_ID in both wrappers), whose value
    // comes from the per-call _cheId counter.
    Long commandGkey = ecsDatabaseHelper.insertSequencedRecord(Long.class,
                                                               inCommandDbDataMap,
                                                               inCommandsTable,
                                                               inCommandsCommandGkeyColumn,
                                                               inCommandsPredicateColumn);
    // Writes orderGkey into the command's order-key column on the row whose command key is
    // commandGkey.
    ecsDatabaseHelper.updateRecordValue(inCommandsTable,
                                        inCommandsOrderGkeyColumn,
                                        orderGkey,
                                        inCommandsCommandGkeyColumn,
                                        commandGkey);
    // Completes the link from the other side: the order row gets commandGkey. Both links are in
    // place before the message is sent.
    ecsDatabaseHelper.updateRecordValue(inOrdersTable,
                                        inOrdersCommandGkeyColumn,
                                        commandGkey,
                                        inOrdersOrderGkeyColumn,
                                        orderGkey);
    // send an eci message to command that would be status updated
    Map<String, Object> updateOrderEciMessageMap = new EciMessageMutator(inOrdersEciMessagetype)
                                                       .setEciMessageField("eciAdapterId", getAutoDbEciAdapterId())
                                                       .setEciMessageField(inEciFieldOrdersOrderGkey, orderGkey)
                                                       .setEciMessageField(inEciFieldOrdersCommandGkey, commandGkey)
                                                       .setEciMessageField(inEciFieldOrdersOrderVersion, ORDER_VERSION)
                                                       .setEciMessageField(inEciFieldOrdersCommandVersion, ORDER_VERSION)
                                                       .setEciMessageField(inEciFieldOrdersStatus, inCommandsUpdateStatus)
                                                       .getEciMessage();
    // send eci order update message and verify to have a proper result
    sendOrdersUpdateViaEciMessage(updateOrderEciMessageMap);

    // use orders gkey to get expected status
    String actualOrderStatus = ecsDatabaseHelper.getRecordValue(String.class, inOrdersStatusColumn, inOrdersTable,
                                                                           "ORDER_GKEY", orderGkey);
    // check if status value is as expected
    if (!inExpectedOrderStatus.equals(actualOrderStatus)) {
      // A mismatch is reported through the inherited _assertionCollector rather than a direct
      // assert, with the full message map included for diagnosis.
      _assertionCollector.fail(String.format("expected(%s), received(%s) for(%s)", inExpectedOrderStatus, actualOrderStatus,
                                             updateOrderEciMessageMap));
    }
  }


  /**
   * Returns whatever the adapter's router produces for the map, possibly null, with no checks on
   * the result.
   */
  @Nullable
  private Object sendAutoDbEciMessage(@NotNull Map<String, Object> inEciMessageMap) {
    // The router comes from the auto-db adapter on each call rather than being cached in a field.
    IEciMapProcessor<?> eciMessageRouter = getAutoDbEciAdapter().getEciMessageRouter();
    return eciMessageRouter.processMap(inEciMessageMap);
  }

  /**
   * Every update in this suite goes through here, so every send is logged and its result type is
   * checked.
   */
  private void sendOrdersUpdateViaEciMessage(@NotNull Map<String, Object> inUpdateOrderEciMessageMap) {
    LogUtils.forceLogAtDebug(LOGGER, String.format("inUpdateOrderEciMessageMap(%s)", inUpdateOrderEciMessageMap));
    Object updateOrderMessageResult = sendAutoDbEciMessage(inUpdateOrderEciMessageMap);
    LogUtils.forceLogAtDebug(LOGGER, String.format("updateOrderMessageResult(%s)", updateOrderMessageResult));
    // instanceof is false for null, so both a null result and a non-Map result fail the test.
    assertTrue("updateOrderMessageResult should be a map", updateOrderMessageResult instanceof Map);
  }

  /**
   * Shared by every method for skip checks and forced logging.
   */
  private static final Logger LOGGER = Logger.getLogger(AutoDbCommandAcknowledgementSaTestSuite.class);
  /**
   * Used only as ORDER_PROGRESS in the ASC command row.
   */
  private static final String ORDER_PROGRESS = "created";
  /**
   * Format pattern: cheId 7 gives "AGV7".
   */
  private static final String ORDER_AGV_ID_S = "AGV%s";
  /**
   * Format pattern: cheId 2 gives "ASC2".
   */
  private static final String ORDER_ASC_ID_S = "ASC%s";
  /**
   * Stored as COMMAND_VERSION in every inserted order row.
   */
  private static final int COMMAND_VERSION = 2;
  /**
   * Used in command rows, in the message version fields and in the first test's order row. The
   * status-case order rows use 4 instead.
   */
  private static final int ORDER_VERSION = 3;
  /**
   * Written by the first test's message and then expected verbatim in the database.
   */
  private static final String PROBLEM_DESCRIPTION = "problem1";
  /**
   * Instance counter for WA_REF. It is post-incremented on every order insert, so no two orders in
   * one instance share a value.
   */
  private long _waRef = 1;
  /**
   * Instance counter for the numeric part of CHE_ID. It is incremented once per status case,
   * giving each case a distinct equipment id.
   */
  private int _cheId = 1;
}
