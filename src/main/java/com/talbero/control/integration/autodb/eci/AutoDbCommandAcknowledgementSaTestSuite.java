/*
 * Integration tests for AutoDb order and command handling: they write rows into order and command
 * tables through EcsDbDatabaseHelper, push ECI message maps through the AutoDb adapter's message
 * router, and then check the result. Checks read columns back, such as an order's STATUS,
 * PROBLEM_DESCRIPTION or a TRIGGER_EVENT_STATUS sequence, or ask an ESB endpoint whether it
 * reports any commands. The status-rule cases flow from testRules through the ASC or AGV helper
 * into assertOrdersStatusUpdate, then sendOrdersUpdateViaEciMessage and sendAutoDbEciMessage. The
 * counters _waRef and _cheId give every inserted order its own WA_REF and CHE_ID. The static
 * _dbHelper lets tearDown undo the SQL Server identity-insert settings left by the QC test.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.util.LogUtils;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds on AutoDbTestCase, which supplies the adapter, the test-methods helper, the adapter id,
 * failIfNoAutoDbOrTeamsEci and the _assertionCollector used for non-fatal failures.
 */
public class AutoDbCommandAcknowledgementSaTestSuite extends AutoDbTestCase {
    private static final Logger LOGGER = Logger.getLogger(AutoDbCommandAcknowledgementSaTestSuite.class);
    /**
     * Written only into ASC command rows, in the ORDER_PROGRESS column.
     */
    private static final String ORDER_PROGRESS = "created";
    /**
     * Format patterns that combine with the _cheId counter, giving CHE IDs such as ASC1 or AGV6.
     */
    private static final String ORDER_AGV_ID_S = "AGV%s";
    private static final String ORDER_ASC_ID_S = "ASC%s";

    /**
     * Initial COMMAND_VERSION of every order row inserted here; the update messages carry 3, so
     * the message version is always newer than the stored one.
     */
    private static final int COMMAND_VERSION = 2;
    /**
     * ORDER_VERSION of the order row in the advisory test and of the command rows in the
     * status-rule cases.
     */
    private static final int ORDER_VERSION = 3;
    private static final String PROBLEM_DESCRIPTION = "problem1";
    /**
     * ESB endpoint keys that assertAutoDbCommandsExists queries; each is expected to answer with a
     * Collection of command records.
     */
    private static final String QUERY_AGV_COMMANDS_VIA_MULE = "jdbc://selectAgvCommandUpdatesQueryKey";
    private static final String QUERY_QC_COMMANDS_VIA_MULE = "jdbc://selectQcCommandUpdatesQueryKey";

    /**
     * Incremented after each use, so within one instance every inserted order gets a distinct
     * WA_REF, starting from 1.
     */
    private long _waRef = 1;
    /**
     * Incremented after each use, giving every status-rule case its own CHE_ID shared by its order
     * and command rows.
     */
    private int _cheId = 1;
    /**
     * Static so that tearDown can reach it; it stays null until testOldQcCommandsNotProcessed
     * assigns it.
     */
    private static EcsDbDatabaseHelper _dbHelper;

    public AutoDbCommandAcknowledgementSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Runs super.tearDown first, then on SQL Server switches identity insert off for both QC
     * tables, because the QC test can finish with it still ON for QC_COMMANDS.
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        if (_dbHelper != null && DatabaseType.SQLSERVER.equals(_dbHelper.databaseType())) {
            _dbHelper.execute("SET IDENTITY_INSERT QC_ORDERS OFF");
            _dbHelper.execute("SET IDENTITY_INSERT QC_COMMANDS OFF");
        }
    }

    /**
     * Checks that an AGV order update raises the AGV_ORDERS_UPDATE trigger sequence once, and that
     * resending identical values leaves the sequence alone.
     */
    public void testNoRedundantAgvAdvisoryUpdates() {
        failIfNoAutoDbOrTeamsEci();

        EcsDbDatabaseHelper ecsDatabaseHelper = getAutoDbEciTestMethods().getDatabaseHelper();

        // The new row's ORDER_GKEY comes back as a Long and is used as the key for every later
        // read and for the message.
        Long orderGkey = ecsDatabaseHelper.insertSequencedRecord(Long.class, ImmutableMap.<String, Object>builder()
                        .put("WA_REF", _waRef++)
                        .put("ORDER_VERSION", ORDER_VERSION)
                        .put("COMMAND_VERSION", COMMAND_VERSION)
                        .put("CHE_ID", "CHE1")
                        .put("STATUS", "ENTERED")
                        .put("AGV_ORDER_TYPE", "DELIVER")
                        .build(),
                "AGV_ORDERS", "ORDER_GKEY", "WA_REF");

        String initialProblemDescription = ecsDatabaseHelper.getRecordValue(String.class, "PROBLEM_DESCRIPTION", "AGV_ORDERS", "ORDER_GKEY", orderGkey);
        LogUtils.forceLogAtInfo(LOGGER, String.format("initialProblemDescription(%s)", initialProblemDescription));
        // A null baseline proves that the description read later was written by the message.
        assertNull(initialProblemDescription);

        // Captures the trigger sequence before any message, so the first send can be shown to
        // raise it.
        Number initialOrdersSequence = ecsDatabaseHelper.getRecordValue(Number.class, "SEQ", "TRIGGER_EVENT_STATUS", "NAME", "AGV_ORDERS_UPDATE");
        LogUtils.forceLogAtInfo(LOGGER, String.format("initialOrdersSequence(%s)", initialOrdersSequence));
        assertNotNull("could not load initial order sequence", initialOrdersSequence);

        // Command version 3 is above the stored 2, so the update is newer than the row;
        // PROBLEM_DESCRIPTION is the one field expected to change.
        Map<String, Object> updateOrderEciMessageMap = new EciMessageMutator("agv_orders")
                .setEciMessageField("eciAdapterId", getAutoDbEciAdapterId())
                .setEciMessageField("AGVORD_ORDERGKEY", orderGkey)
                .setEciMessageField("AGVORD_COMMANDVERSION", 3)
                .setEciMessageField("AGVORD_PROBLEMDESCRIPTION", PROBLEM_DESCRIPTION)
                .getEciMessage();

        sendOrdersUpdateViaEciMessage(updateOrderEciMessageMap);

        String updatedProblemDescription = ecsDatabaseHelper.getRecordValue(String.class, "PROBLEM_DESCRIPTION", "AGV_ORDERS", "ORDER_GKEY", orderGkey);
        LogUtils.forceLogAtInfo(LOGGER, String.format("recordProblemDescription(%s)", updatedProblemDescription));
        assertEquals(PROBLEM_DESCRIPTION, updatedProblemDescription);

        Number updatedOrdersSequence = ecsDatabaseHelper.getRecordValue(Number.class, "SEQ", "TRIGGER_EVENT_STATUS", "NAME", "AGV_ORDERS_UPDATE");
        LogUtils.forceLogAtInfo(LOGGER, String.format("updatedOrdersSequence(%s)", updatedOrdersSequence));
        assertNotNull("could not load updated order sequence", updatedOrdersSequence);
        // Requires a strict increase; for example, a baseline of 10 must become 11 or more.
        assertTrue("order sequence did not increase (initial=" + initialOrdersSequence + ", updated=" + updatedOrdersSequence,
                updatedOrdersSequence.longValue() > initialOrdersSequence.longValue());

        // The same map is sent again unchanged, so every value already matches the row and nothing
        // should raise the sequence.
        sendOrdersUpdateViaEciMessage(updateOrderEciMessageMap);

        Number redundantlyUpdatedOrdersSequence = ecsDatabaseHelper.getRecordValue(Number.class, "SEQ", "TRIGGER_EVENT_STATUS", "NAME", "AGV_ORDERS_UPDATE");
        LogUtils.forceLogAtInfo(LOGGER, String.format("redundantlyUpdatedOrdersSequence(%s)", redundantlyUpdatedOrdersSequence));
        assertNotNull("could not load redundantly updated order sequence", redundantlyUpdatedOrdersSequence);
        assertEquals("order sequence changed", redundantlyUpdatedOrdersSequence, updatedOrdersSequence);
    }

    /**
     * Set up a set of scenario to assert the business rules for command update statuses
     */
    public void testRules() {

        // Each call below takes (expected order status, current order status, status carried by
        // the command update). Each call inserts a fresh order and command pair, so the cases
        // cannot affect one another. Mismatches go to _assertionCollector, so every case runs even
        // after one fails.
        failIfNoAutoDbOrTeamsEci();

        /**
         * ASC STATUS cases
         */
        /**
         * if the current ASC order status is ENTERED and we get a command ack
         * setting the order status to WORKING, the order becomes WORKING
         */
        assertAscOrdersStatusUpdate("WORKING","ENTERED", "WORKING");

        /**
         * No cancels if current status is CANCELED
         */
        assertAscOrdersStatusUpdate("CANCELED","CANCELED", "WORKING");
        // Here the order is still WORKING, so a CANCELED command does cancel it.
        assertAscOrdersStatusUpdate("CANCELED","WORKING", "CANCELED");

        /**
         * terminal statuses from the command are applied to the order
         */
        assertAscOrdersStatusUpdate("REJECTED","WORKING", "REJECTED");
        // Unlike the WORKING update above, a terminal ABORTED status overrides an order that is
        // already CANCELED.
        assertAscOrdersStatusUpdate("ABORTED","CANCELED", "ABORTED");


        /**
         * AGV STATUS cases
         */
        assertAgvOrdersStatusUpdate("WORKING","ENTERED", "WORKING");

        /**
         * No cancels if current status is CANCELED
         */
        assertAgvOrdersStatusUpdate("CANCELED","CANCELED", "WORKING");
        // Same cancel rule as for ASC: only an order not yet CANCELED takes the CANCELED status.
        assertAgvOrdersStatusUpdate("CANCELED","WORKING", "CANCELED");

        /**
         * terminal statuses from the command are applied to the order
         */
        assertAgvOrdersStatusUpdate("REJECTED","WORKING", "REJECTED");
        // Mirrors the ASC case: ABORTED replaces CANCELED on the AGV order.
        assertAgvOrdersStatusUpdate("ABORTED","CANCELED", "ABORTED");

    }


    /**
     * Shows that QC commands whose CREATED lies about a day back stay out of the QC endpoint's
     * result, even after their version is bumped. Commands created now are reported, whether or
     * not their order row exists.
     */
    public void testOldQcCommandsNotProcessed() {

        failIfNoAutoDbOrTeamsEci();

        _dbHelper = getAutoDbEciTestMethods().getDatabaseHelper();
        // CREATED is the only string value placed unquoted, so SQL expressions such as SYSDATE or
        // DATEADD can be spliced in as the timestamp.
        String SQL_INSERT_COMMAND = "insert into QC_COMMANDS (ORDER_GKEY, COMMAND_GKEY, COMMAND_VERSION, QC_ID, REFERENCE_ID, STATUS, " +
                "CONTAINER_LAST_LOCATION, CONTAINER_CURR_LOCATION, CONTAINER_ORIG_LOCATION, CONTAINER_LENGTH, " +
                "TRANSACTION_ID, TRANSACTION_REF, CREATED) " +
                " values (%s,%s, %s, '%s','%s', '%s','%s', '%s', '%s', %s, %s,'%s', %s)";

        String SQL_UPDATE_COMMAND = "update QC_COMMANDS set COMMAND_VERSION = %s  " +
                ",CREATED = %s  where COMMAND_GKEY = %s and ORDER_GKEY = %s";

        int COMMAND_GKEY = 1;
        int ORDER_GKEY = 1;
        int COMMAND_VERSION = 1;
        String QC_COMMAND_STATUS = "COMPLETE";
        String QC_COMMAND_TRANSACTION_ID = String.valueOf(BasicVesselLoadJobTestData.QC_TRANS_ID);
        String QC_COMMAND_TRANSACTION_REF = String.valueOf(BasicVesselLoadJobTestData.QC_TRANS_REF);

        String sysDateString;
        String lowerDateString;
        // Oracle date arithmetic counts in days, so SYSDATE - 1.2 is 28.8 hours ago; SQL Server
        // needs DATEADD for the same shift.
        if (DatabaseType.ORACLE.equals(_dbHelper.databaseType())) {
            sysDateString = "SYSDATE";
            lowerDateString = "SYSDATE - 1.2";
        } else {
            sysDateString = "SYSDATETIME()";
            lowerDateString = "DATEADD(day, -1.2, GETDATE())";
            // Explicit COMMAND_GKEY values go into an identity column, which SQL Server accepts
            // only with IDENTITY_INSERT ON; tearDown switches it off again.
            _dbHelper.execute("SET IDENTITY_INSERT QC_COMMANDS ON");
        }

        // Commands are truncated before orders because QC_COMMANDS refers to QC_ORDERS.
        _dbHelper.truncateTable("QC_COMMANDS");
        _dbHelper.truncateTable("QC_ORDERS");

        /**
         * no qc_command is reported after truncation
         */
        assertAutoDbCommandsExists(QUERY_QC_COMMANDS_VIA_MULE, false);

        // First old row: order and command gkey 1, version 1, status COMPLETE, created in the
        // past.
        _dbHelper.execute(String.format(SQL_INSERT_COMMAND, ORDER_GKEY, COMMAND_GKEY, COMMAND_VERSION,
                "QC101", "QC101_TEST0000001_REF", QC_COMMAND_STATUS,
                "YARD.01ASC.1.014.1", "YARD.01ASC.1.014.1", "VESSEL.C11.01.01.82", 40,
                QC_COMMAND_TRANSACTION_ID, QC_COMMAND_TRANSACTION_REF, lowerDateString));

        // The endpoint must stay empty even though an old row is now present.
        assertAutoDbCommandsExists(QUERY_QC_COMMANDS_VIA_MULE, false);

        /**
         * update
         */
        _dbHelper.execute(String.format(SQL_UPDATE_COMMAND, COMMAND_VERSION + 1, lowerDateString,
                COMMAND_GKEY, ORDER_GKEY));

        // The version is now 2, but CREATED is set back to the old value, so the row stays
        // excluded.
        assertAutoDbCommandsExists(QUERY_QC_COMMANDS_VIA_MULE, false);

        /**
         * check with a different old qc_command
         */
        COMMAND_GKEY = 2;
        ORDER_GKEY = 2;
        COMMAND_VERSION = 1;

        // Second old row, with status WORKING instead of COMPLETE, so its exclusion cannot come
        // from the status alone.
        _dbHelper.execute(String.format(SQL_INSERT_COMMAND, ORDER_GKEY, COMMAND_GKEY, COMMAND_VERSION,
                "QC101", "QC101_TEST0000001_REF", "WORKING",
                "YARD.01ASC.1.014.1", "YARD.01ASC.1.014.1", "VESSEL.C11.01.01.82", 40,
                QC_COMMAND_TRANSACTION_ID, QC_COMMAND_TRANSACTION_REF, lowerDateString));

        // Both old rows are present, yet the endpoint result must still be empty.
        assertAutoDbCommandsExists(QUERY_QC_COMMANDS_VIA_MULE, false);

        /**
         * update
         */
        _dbHelper.execute(String.format(SQL_UPDATE_COMMAND, COMMAND_VERSION + 1, lowerDateString,
                COMMAND_GKEY, ORDER_GKEY));

        // Both old rows have now been updated, and the result must still be empty.
        assertAutoDbCommandsExists(QUERY_QC_COMMANDS_VIA_MULE, false);


        /**
         * check existence of recently created qc_command using adb eci
         */
        COMMAND_GKEY = 3;
        ORDER_GKEY = 3;
        COMMAND_VERSION = 1;

        // Third row, stamped with the current time, is the first one the endpoint should report.
        _dbHelper.execute(String.format(SQL_INSERT_COMMAND, ORDER_GKEY, COMMAND_GKEY, COMMAND_VERSION,
                "QC101", "QC101_TEST0000001_REF", "WORKING",
                "YARD.01ASC.1.014.1", "YARD.01ASC.1.014.1", "VESSEL.C11.01.01.82", 40,
                QC_COMMAND_TRANSACTION_ID, QC_COMMAND_TRANSACTION_REF, sysDateString));

        assertAutoDbCommandsExists(QUERY_QC_COMMANDS_VIA_MULE, true);

        /**
         * update
         */
        _dbHelper.execute(String.format(SQL_UPDATE_COMMAND, COMMAND_VERSION + 1, sysDateString,
                COMMAND_GKEY, ORDER_GKEY));

        /**
         * check existence after getting an update
         */
        assertAutoDbCommandsExists(QUERY_QC_COMMANDS_VIA_MULE, true);

        // since QC_Commands has a foreign key constraint to QC_ORDERS and we need to set the id of both to 5
        // we need to switch identity insert over to QC_ORDERS first for SQL Server
        if (DatabaseType.SQLSERVER.equals(_dbHelper.databaseType())) {
            // SQL Server allows IDENTITY_INSERT ON for only one table per session, so QC_COMMANDS
            // must be switched off before QC_ORDERS can be switched on.
            _dbHelper.execute("SET IDENTITY_INSERT QC_COMMANDS OFF");
            _dbHelper.execute("SET IDENTITY_INSERT QC_ORDERS ON");
        }

        /**
         * insert an order and a command that belongs to it, and make sure the command gets picked up
         */
        ORDER_GKEY = 5;
        COMMAND_GKEY = 5;
        // Order 5 is inserted before its command so that the command's ORDER_GKEY of 5 refers to
        // an existing order.
        String SQL_INSERT_ORDER = "insert into QC_ORDERS (ORDER_GKEY, ORDER_VERSION, " +
                "QC_ID, STATUS, TRANSFER_ALLOWED, CREATED) " +
                " values (%s, %s,'%s','%s','%s',%s)";
        // The order row has version 1 and is created now with TRANSFER_ALLOWED YES.
        _dbHelper.execute(String.format(SQL_INSERT_ORDER, ORDER_GKEY, 1, "QC101",
                "WORKING", "YES", sysDateString));


        // Returns identity insert to QC_COMMANDS so the command with gkey 5 can be inserted
        // explicitly.
        if (DatabaseType.SQLSERVER.equals(_dbHelper.databaseType())) {
            // Enable Identity Insert again for QC_COMMANDS and Disable it for QC_ORDERS, but keep the orders for now
            _dbHelper.execute("SET IDENTITY_INSERT QC_ORDERS OFF");
            _dbHelper.execute("SET IDENTITY_INSERT QC_COMMANDS ON");
        }

        // Same COMPLETE status as the first row but created now, which shows that age rather than
        // status decides whether the row is reported.
        _dbHelper.execute(String.format(SQL_INSERT_COMMAND, ORDER_GKEY, COMMAND_GKEY, 1,
                "QC101", "QC101_TEST0000001_REF", QC_COMMAND_STATUS,
                "YARD.01ASC.1.014.1", "YARD.01ASC.1.014.1", "VESSEL.C11.01.01.82", 40,
                QC_COMMAND_TRANSACTION_ID, QC_COMMAND_TRANSACTION_REF, sysDateString));


        /**
         * check existence of recently completed qc_command using adb eci
         */
        assertAutoDbCommandsExists(QUERY_QC_COMMANDS_VIA_MULE, true);

        /**
         * update
         */
        _dbHelper.execute(String.format(SQL_UPDATE_COMMAND, 3, sysDateString,
                COMMAND_GKEY, ORDER_GKEY));

        /**
         * check existence after getting an update
         */
        assertAutoDbCommandsExists(QUERY_QC_COMMANDS_VIA_MULE, true);

    }

    /**
     * The AGV counterpart of the QC test: commands 48 hours old and 25 to 28.8 hours old stay out
     * of the endpoint result, while a command created now is reported.
     */
    public void testOldAgvCommandsNotProcessed() {

        failIfNoAutoDbOrTeamsEci();


        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        EcsDbDatabaseHelper dbHelper = autodbEciTestMethods.getDatabaseHelper();

        // Only AGV_COMMANDS is emptied, and the endpoint must report nothing straight afterwards.
        dbHelper.truncateTable("AGV_COMMANDS");
        assertAutoDbCommandsExists(QUERY_AGV_COMMANDS_VIA_MULE, false);

        // No command key column is given, so the database generates it and no identity-insert
        // switching is needed.
        String SQL_INSERT_COMMAND = "insert into agv_commands (order_gkey, command_version, che_id, status, CREATED) " +
                "values (%s, %s, '%s','%s', %s)";

        // Rows are matched on ORDER_GKEY alone, and each row gets its own value (1, 2, 3), so each
        // update touches only the row inserted just before it.
        String SQL_UPDATE_COMMAND = "update agv_commands set command_version = %s  " +
                ",CREATED = %s  where ORDER_GKEY = %s ";

        // Used as the order_gkey of each inserted command.
        int EVENT_ID = 1;
        String ORDER_STATUS;
        String AGV_ID;

        String sysDateString;
        String lowerDateString;
        String upperDateString;
        // On Oracle the two old stamps are 28.8 hours and 48 hours ago; on SQL Server they are 25
        // hours and 2 days ago.
        if (DatabaseType.ORACLE.equals(dbHelper.databaseType())) {
            sysDateString = "SYSDATE";
            lowerDateString = "SYSDATE - 1.2";
            upperDateString = "SYSDATE - 2";
        } else {
            sysDateString = "SYSDATETIME()";
            lowerDateString = "DATEADD(HOUR, -25, SYSDATETIME())";
            upperDateString = "DATEADD(DAY, -2, SYSDATETIME())";
        }

        /**
         * an old rejected agv_command is not picked up
         */
        AGV_ID = "AGV01";
        ORDER_STATUS = "REJECTED";
        // Row 1: a REJECTED command created two days ago.
        dbHelper.execute(String.format(SQL_INSERT_COMMAND, EVENT_ID, 1, AGV_ID, ORDER_STATUS, upperDateString));

        // The endpoint must stay empty while only the stale row exists.
        assertAutoDbCommandsExists(QUERY_AGV_COMMANDS_VIA_MULE, false);

        /**
         * don't make it pass for an update
         */
        dbHelper.execute(String.format(SQL_UPDATE_COMMAND, 2, upperDateString, EVENT_ID));

        // The version rises to 2, but CREATED stays two days back, so the row stays hidden.
        assertAutoDbCommandsExists(QUERY_AGV_COMMANDS_VIA_MULE, false);

        EVENT_ID = 2;
        ORDER_STATUS = "WORKING";
        AGV_ID = "AGV01";
        // Row 2: a WORKING command just over a day old.
        dbHelper.execute(String.format(SQL_INSERT_COMMAND, EVENT_ID, 1, AGV_ID, ORDER_STATUS, lowerDateString));

        // Row 1 is still present, so an empty result here covers both old rows.
        assertAutoDbCommandsExists(QUERY_AGV_COMMANDS_VIA_MULE, false);
        /**
         * don't make it pass for an update
         */
        dbHelper.execute(String.format(SQL_UPDATE_COMMAND, 3, lowerDateString, EVENT_ID));

        // The version of row 2 rises to 3 but its age is unchanged, so the result is still empty.
        assertAutoDbCommandsExists(QUERY_AGV_COMMANDS_VIA_MULE, false);

        /**
         * make it pass for an insert
         */
        EVENT_ID = 3;
        AGV_ID = "AGV01";
        ORDER_STATUS = "ENTERED";

        // Row 3: an ENTERED command stamped now, which the endpoint should report.
        dbHelper.execute(String.format(SQL_INSERT_COMMAND, EVENT_ID, 1, AGV_ID, ORDER_STATUS, sysDateString));

        // The first non-empty result appears only after this fresh row exists.
        assertAutoDbCommandsExists(QUERY_AGV_COMMANDS_VIA_MULE, true);

        /**
         * make it pass for an update
         */
        dbHelper.execute(String.format(SQL_UPDATE_COMMAND, 4, sysDateString, EVENT_ID));
        // Version 4 with CREATED reset to now keeps the command reported after the update.
        assertAutoDbCommandsExists(QUERY_AGV_COMMANDS_VIA_MULE, true);

    }


    /**
     * Runs one status-rule case against the AGV tables. The order row starts at ORDER_VERSION 4
     * and COMMAND_VERSION 2, the command row at COMMAND_VERSION 3 and ORDER_VERSION 3, and both
     * rows carry the same CHE_ID. The message uses the agv_orders type with AGVORD_ fields.
     */
    private void assertAgvOrdersStatusUpdate(@NotNull String inExpectedOrderStatus,
                                             @NotNull String inCurrentOrdersStatusValue,
                                             @NotNull String inCommandsUpdateStatus) {

        // In testRules the five ASC cases run first, so in a fresh instance they take CHE IDs ASC1
        // to ASC5 and the AGV cases take AGV6 to AGV10.
        final long waRef = _waRef++;
        final String cheId = String.format(ORDER_AGV_ID_S, _cheId++);

        assertOrdersStatusUpdate(
                inExpectedOrderStatus,
                // initial db values for orders table in autodb
                ImmutableMap.<String, Object>builder()
                        .put("WA_REF", waRef)
                        .put("ORDER_VERSION", 4)
                        .put("COMMAND_VERSION", COMMAND_VERSION)
                        .put("CHE_ID", cheId)
                        .put("STATUS", inCurrentOrdersStatusValue)
                        .put("AGV_ORDER_TYPE", "DELIVER")
                        .build(),
                ImmutableMap.<String, Object>builder()
                        .put("COMMAND_VERSION", 3)
                        .put("ORDER_VERSION", ORDER_VERSION)
                        .put("CHE_ID", cheId)
                        .put("STATUS", inCommandsUpdateStatus)
                        .build(),
                "AGV_ORDERS",
                "AGV_COMMANDS",
                "ORDER_GKEY",
                "COMMAND_GKEY",
                "COMMAND_GKEY",
                "ORDER_GKEY",
                "WA_REF",
                "CHE_ID",
                "STATUS",
                inCommandsUpdateStatus,
                "agv_orders",
                "AGVORD_ORDERGKEY",
                "AGVORD_COMMANDGKEY",
                "AGVORD_ORDERVERSION",
                "AGVORD_COMMANDVERSION",
                "AGVORD_STATUS");
    }




    /**
     * Runs one status-rule case against the ASC tables. It differs from the AGV variant in the
     * vehicle-type columns on the order row (both 0), the ORDER_PROGRESS value on the command row,
     * and the asc_orders message with ASCORD_ fields.
     */
    private void assertAscOrdersStatusUpdate(@NotNull String inExpectedOrderStatus,
                                             @NotNull String inCurrentOrdersStatusValue,
                                             @NotNull String inCommandsUpdateStatus) {

        final long waRef = _waRef++;
        // Shares the _cheId counter with the AGV variant, so ASC and AGV CHE IDs never repeat a
        // number within a test.
        final String cheId = String.format(ORDER_ASC_ID_S, _cheId++);

        assertOrdersStatusUpdate(
                inExpectedOrderStatus,
                // initial db values for orders table in autodb
                ImmutableMap.<String, Object>builder()
                        .put("WA_REF", waRef)
                        .put("ORDER_VERSION", 4)
                        .put("COMMAND_VERSION", COMMAND_VERSION)
                        .put("CHE_ID", cheId)
                        .put("STATUS", inCurrentOrdersStatusValue)
                        .put("ORIG_VEHICLE_TYPE", 0)
                        .put("DEST_VEHICLE_TYPE", 0)
                        .build(),
                ImmutableMap.<String, Object>builder()
                        .put("COMMAND_VERSION", 3)
                        .put("ORDER_VERSION", ORDER_VERSION)
                        .put("CHE_ID", cheId)
                        .put("STATUS", inCommandsUpdateStatus)
                        .put("ORDER_PROGRESS", ORDER_PROGRESS)
                        .build(),
                "ASC_ORDERS",
                "ASC_COMMANDS",
                "ORDER_GKEY",
                "COMMAND_GKEY",
                "COMMAND_GKEY",
                "ORDER_GKEY",
                "WA_REF",
                "CHE_ID",
                "STATUS",
                inCommandsUpdateStatus,
                "asc_orders",
                "ASCORD_ORDERGKEY",
                "ASCORD_COMMANDGKEY",
                "ASCORD_ORDERVERSION",
                "ASCORD_COMMANDVERSION",
                "ASCORD_STATUS");
    }


    /**
     * Carries out one status-rule case with every table, column and ECI field name passed in: it
     * inserts an order and a command, links them, sends the update message and compares the
     * order's resulting status column with the expected value.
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

        LogUtils.forceLogAtDebug(LOGGER, String.format(
                "testcase: expecting(%s) for %s(%s), %s(%s) with STATUS(%s)",
                inExpectedOrderStatus,
                inOrdersTable,
                inOrderDbDataMap,
                inCommandsTable,
                inCommandDbDataMap,
                inCommandsUpdateStatus
        ));

        // GIVEN:
        //    database contains orders and commands, see parameters

        EcsDbDatabaseHelper ecsDatabaseHelper = getAutoDbEciTestMethods().getDatabaseHelper();

        // The order row is inserted first; orders use WA_REF and commands use CHE_ID as the
        // predicate column passed with the key column.
        Long orderGkey = ecsDatabaseHelper.insertSequencedRecord(Long.class, inOrderDbDataMap, inOrdersTable, inOrdersOrderGkeyColumn, inOrdersPredicateColumn);
        Long commandGkey = ecsDatabaseHelper.insertSequencedRecord(Long.class, inCommandDbDataMap, inCommandsTable, inCommandsCommandGkeyColumn, inCommandsPredicateColumn);
        // Links the pair in both directions: the command row gets the order's gkey, and the order
        // row gets the command's gkey.
        ecsDatabaseHelper.updateRecordValue(inCommandsTable, inCommandsOrderGkeyColumn, orderGkey, inCommandsCommandGkeyColumn, commandGkey);
        ecsDatabaseHelper.updateRecordValue(inOrdersTable, inOrdersCommandGkeyColumn, commandGkey, inOrdersOrderGkeyColumn, orderGkey);

        // WHEN:
        //    we send an eci message for status of the command updated

        final int ORDER_VERSION = 3;
        final int COMMAND_VERSION = 3;
        Map<String, Object> updateOrderEciMessageMap = new EciMessageMutator(inOrdersEciMessagetype)
                .setEciMessageField("eciAdapterId", getAutoDbEciAdapterId())
                .setEciMessageField(inEciFieldOrdersOrderGkey, orderGkey)
                .setEciMessageField(inEciFieldOrdersCommandGkey, commandGkey)
                .setEciMessageField(inEciFieldOrdersOrderVersion, ORDER_VERSION)
                .setEciMessageField(inEciFieldOrdersCommandVersion, COMMAND_VERSION)
                .setEciMessageField(inEciFieldOrdersStatus, inCommandsUpdateStatus)
                .getEciMessage();

        sendOrdersUpdateViaEciMessage(updateOrderEciMessageMap);

        // THEN:
        //    orders are updated accordingly
        String actualOrderStatus = ecsDatabaseHelper.getRecordValue(String.class, inOrdersStatusColumn, inOrdersTable, "ORDER_GKEY", orderGkey);
        // Calling equals on the expected value means a null status read back becomes a recorded
        // failure rather than an exception; recording it through _assertionCollector lets the
        // remaining cases still run.
        if( !inExpectedOrderStatus.equals(actualOrderStatus)) {
            _assertionCollector.fail(String.format(
                    "expected(%s), received(%s) for(%s)",
                    inExpectedOrderStatus,
                    actualOrderStatus,
                    updateOrderEciMessageMap
            ));
        }
    }

    /**
     * Hands the map to the adapter's message router and returns whatever processMap produces,
     * which may be null.
     */
    @Nullable
    private Object sendAutoDbEciMessage(@NotNull Map<String, Object> inEciMessageMap) {
        // the message is processed through the adapter's router
        IEciMapProcessor<?> eciMessageRouter = getAutoDbEciAdapter().getEciMessageRouter();
        return eciMessageRouter.processMap(inEciMessageMap);
    }


    /**
     * Sends the map and requires the router's result to be a Map; a null result fails the
     * instanceof check.
     */
    private void sendOrdersUpdateViaEciMessage(@NotNull Map<String, Object> inUpdateOrderEciMessageMap) {
        LogUtils.forceLogAtDebug(LOGGER, String.format("inUpdateOrderEciMessageMap(%s)", inUpdateOrderEciMessageMap));

        Object updateOrderMessageResult = sendAutoDbEciMessage(inUpdateOrderEciMessageMap);
        LogUtils.forceLogAtDebug(LOGGER, String.format("updateOrderMessageResult(%s)", updateOrderMessageResult));
        assertTrue("updateOrderMessageResult should be a map", updateOrderMessageResult instanceof Map);
    }


    /**
     * this will check for the existence/non-existence of any payload over mule from the autodb esb adapter.
     * Send "true" or "false" for inExpectedPayload depending on whether you are expecting the esb to return an empty or non-empty payload
     */
    private void assertAutoDbCommandsExists(String inTableToCheck, boolean inExpectedPayload) {
        // Fetches the ESB client bean and sends the given endpoint key with no payload in the
        // CONTROL context. The reply is cast to Collection, and only its emptiness is checked
        // against inExpectedPayload.
        IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
        EsbConfigurationTypeEnum eciMuleContext = EsbConfigurationTypeEnum.CONTROL;
        Collection autoDbCommands = (Collection) esbClient.sendSynchronousNotification(eciMuleContext, inTableToCheck, null);
        LogUtils.forceLogAtInfo(LOGGER, String.format("AUTODB COMMANDS via Mule = %s ", autoDbCommands));
        if (inExpectedPayload) {
            assertTrue("Non-Empty payload was expected for AUTODB COMMANDS ", !autoDbCommands.isEmpty());
        } else {
            assertTrue("Empty payload was expected for AUTODB COMMANDS ", autoDbCommands.isEmpty());

        }

    }



}
