/*
 * Round-trips single values through SqlTableInsertionHelper against the Oracle database behind the
 * autodb or teams ECI adapter. Each test goes through assertInsertionOfValueIntoTable. That method
 * gets the database helper, drops and recreates the one-column table x1 with the requested SQL
 * type, inserts one record, flushes, reads it back with a plain select and compares the result. If
 * no adapter is configured or the database is not Oracle, the lookup returns null, and the test
 * calls failIfNoAutoDbOrTeamsEci and stops. The table is dropped again in a finally block, so a
 * failed assertion does not leave it behind.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.SqlTableInsertionHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Standalone tests for the {@link SqlTableInsertionHelper} class
 *
 */
public class SqlTableInsertionHelperSaTest extends AutoDbTestCase {

    public SqlTableInsertionHelperSaTest(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testInsertionOfNullValueIntoOracleNvarchar2Column() {
        // A null inserted into the column is expected to read back as null, since the
        // three-argument form reuses the inserted value as the expected one.
        assertInsertionOfValueIntoTable(DatabaseType.ORACLE, "nvarchar2(50)", null);
    }

    public void testInsertionOfStringValueIntoOracleNvarchar2Column() {
        assertInsertionOfValueIntoTable(DatabaseType.ORACLE, "nvarchar2(50)", "hello there");
    }

    public void testInsertionOfLongValueIntoOracleNumberColumn() {
        // The Long branch below compares through Number.longValue, so 1234 matches whatever
        // numeric class the driver returns for the number(19) column.
        assertInsertionOfValueIntoTable(DatabaseType.ORACLE, "number(19)", 1234L);
    }

    /**
     * a blank string is read back unchanged; an empty string is read back as NULL
     */
    public void testInsertionOfEmptyStringValueIntoOracleNumberColumn() {
        assertInsertionOfValueIntoTable(DatabaseType.ORACLE, "nvarchar2(10)", " ");
        // Null is the explicit expected value here, so this call needs the four-argument form.
        assertInsertionOfValueIntoTable(DatabaseType.ORACLE, "nvarchar2(10)", "", null);
    }

    //-------------------------------
    // helpers
    //-------------------------------
    private void assertInsertionOfValueIntoTable(@NotNull DatabaseType inDatabaseType,
                                                 @NotNull String inSqlColumnType,
                                                 @Nullable Object inValueToInsert) {
        // Used when the value read back should equal the value written.
        assertInsertionOfValueIntoTable(inDatabaseType, inSqlColumnType, inValueToInsert, inValueToInsert);
    }

    /**
     * @param inDatabaseType type of the database the test requires
     * @param inSqlColumnType sql column type the test should use
     * @param inValueToInsert the value to insert into the test table
     * @param inExpectedValueToRetrieve test asserts that the value retrieved on the read will match this
     */
    private void assertInsertionOfValueIntoTable(@NotNull DatabaseType inDatabaseType,
                                                 @NotNull String inSqlColumnType,
                                                 @Nullable Object inValueToInsert,
                                                 @Nullable Object inExpectedValueToRetrieve) {
        // A null helper means this environment cannot run the test.
        EcsDbDatabaseHelper eciDatabaseHelper = getEciDatabaseHelper(inDatabaseType);
        if (eciDatabaseHelper == null) {
            failIfNoAutoDbOrTeamsEci();
            return;
        }
        // Removes a table left by an earlier aborted run, since create table fails on Oracle when
        // the name already exists.
        dropTableIfExists(eciDatabaseHelper, TEST_TABLE_NAME);

        try {
            // create the table
            executeSql(eciDatabaseHelper, String.format("create table %s(%s %s)", TEST_TABLE_NAME,
                    TEST_INSERTION_COLUMN_NAME, inSqlColumnType));

            // insert
            SqlTableInsertionHelper sqlTableInsertionHelper =
                    new SqlTableInsertionHelper(eciDatabaseHelper.getDataSource(), TEST_TABLE_NAME);
            // HashMap accepts a null value, which the null-insertion test relies on.
            Map<String, Object> data = new HashMap<String, Object>(1);
            data.put(TEST_INSERTION_COLUMN_NAME, inValueToInsert);
            sqlTableInsertionHelper.insertRecord(data);
            // The flush comes before the select so that the read sees the row.
            sqlTableInsertionHelper.flush();

            // validate the insertion/retrieval results
            List<Map<String, Object>> retrievedData = eciDatabaseHelper.queryForList(
                    String.format("select %s from %s",
                            TEST_INSERTION_COLUMN_NAME, TEST_TABLE_NAME));
            assertNotNull(retrievedData);
            assertEquals(1, retrievedData.size());
            // The row map is read under the same column name "S" used in the create and insert
            // statements.
            Object retrievedValue = retrievedData.get(0).get(TEST_INSERTION_COLUMN_NAME);
            // The branch is chosen by the inserted value. For 1234L the retrieved object must be a
            // Number whose longValue is 1234; strings and null fall through to a plain equality
            // check, where "" is expected back as null.
            if (inValueToInsert instanceof Long) {
                assertTrue(retrievedValue instanceof Number);
                assertEquals(inExpectedValueToRetrieve, ((Number) retrievedValue).longValue());
            } else {
                assertEquals(inExpectedValueToRetrieve, retrievedValue);
            }
        } finally {
            dropTableIfExists(eciDatabaseHelper, TEST_TABLE_NAME);
        }
    }

    @Nullable
    private static EcsDbDatabaseHelper getEciDatabaseHelper(@NotNull DatabaseType inRequiredDatabaseType) {

        // Returns before any adapter lookup when neither adapter type is configured.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")){
            return null;
        }

        String eciAdapterId =
                EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
        EcsDbDatabaseHelper databaseHelper = new EciEmulationTestHelper().getEciDatabaseHelper(eciAdapterId);
        DatabaseType actualDatabaseType = databaseHelper.databaseType();
        // On a type mismatch the helper logs both types and returns null, so the caller skips
        // instead of running Oracle-specific SQL.
        if (!inRequiredDatabaseType.equals(actualDatabaseType)) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("test requires(%s), but found(%s)",
                    inRequiredDatabaseType, actualDatabaseType));
            return null;
        }
        return databaseHelper;
    }
    private static void executeSql(@NotNull EcsDbDatabaseHelper inDatabaseHelper, @NotNull String inSqlToExecute) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("executing SQL(%s)", inSqlToExecute));
        inDatabaseHelper.execute(inSqlToExecute);
    }

    private static void dropTableIfExists(@NotNull EcsDbDatabaseHelper inDatabaseHelper, @NotNull String inTableName) {
        // Checking first means the drop is only issued for an existing table, which lets the same
        // call serve before and after the test.
        if (inDatabaseHelper.tableExists(inTableName)) {
            executeSql(inDatabaseHelper, String.format("drop table %s", inTableName));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(SqlTableInsertionHelperSaTest.class);
    /**
     * The whole class shares this table and column name, so every run replaces the table from the
     * previous one.
     */
    private static final String TEST_TABLE_NAME = "x1";
    private static final String TEST_INSERTION_COLUMN_NAME = "S";
 }
