package com.talbero.control.database;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each test builds a one-column table on the database of the unique "autodb"/"teams" ECI adapter,
 * writes one value through SqlTableInsertionHelper and reads it back. A test returns without
 * asserting anything when that adapter is not configured or its database is not the required type.
 */
public class SqlTableInsertionHelperSaTest extends BaseTestCase {

	/**
	 * explicit constructor
	 *
	 * @param inTestName must not be null
	 */
	public SqlTableInsertionHelperSaTest(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * confirms that {@link SqlTableInsertionHelper} can insert a {@literal null}
	 * value into a NVARCHAR2 column of an ORACLE database on AutoDB.
	 *
	 */
	public void testInsertionOfNullValueIntoOracleNvarchar2Column() {
		assertInsertionOfValueIntoTable(DatabaseType.ORACLE, "nvarchar2(50)", null);
	}

	/**
	 * confirms that {@link SqlTableInsertionHelper} can insert a non-{@literal null}
	 * {@link String} value into a NVARCHAR2 column of an ORACLE database on AutoDB.
	 *
	 */
	public void testInsertionOfStringValueIntoOracleNvarchar2Column() {
		assertInsertionOfValueIntoTable(DatabaseType.ORACLE, "nvarchar2(50)", "hello there");
	}

	/**
	 * confirms that {@link SqlTableInsertionHelper} can insert a
	 * {@link Long} value into a NUMBER(19) column of an ORACLE database on AutoDB.
	 *
	 */
	public void testInsertionOfLongValueIntoOracleNumberColumn() {
		assertInsertionOfValueIntoTable(DatabaseType.ORACLE, "number(19)", 1234L);
	}

	/**
	 * confirms that {@link SqlTableInsertionHelper} can insert a
	 * blank/empty {@link String} into a NVARCHAR2 column of an ORACLE database on AutoDB.
	 *
	 */
	public void testInsertionOfEmptyStringValueIntoOracleNumberColumn() {
		assertInsertionOfValueIntoTable(DatabaseType.ORACLE, "nvarchar2(10)", " ");
		// Oracle stores an empty string in a character column as NULL, so "" is expected back as
		// null. The single blank above comes back unchanged.
		assertInsertionOfValueIntoTable(DatabaseType.ORACLE, "nvarchar2(10)", "", null);
	}

	// --------------------------------------------------------------------------
	/**
	 * creates a test table with a single column of the specified type and inserts
	 * and reads value from the table. confirms that the value retrieved matches
	 * the expected value.
	 *
	 * @param inDatabaseType type of database used for testing
	 * @param inSqlColumnType database column type to use for the test
	 * @param inValueToInsert value to insert into test table
	 */
	private static void assertInsertionOfValueIntoTable(@NotNull DatabaseType inDatabaseType,
	                                                    @NotNull String inSqlColumnType,
	                                                    @Nullable Object inValueToInsert) {
		assertInsertionOfValueIntoTable(inDatabaseType, inSqlColumnType, inValueToInsert, inValueToInsert);
	}

	// --------------------------------------------------------------------------
	/**
	 * creates a test table with a single column of the specified type, inserts
	 * the specified value into the table, and then reads the value back for
	 * verification. confirms that the value retrieved matches the expected
	 * value.
	 *
	 * @param inDatabaseType type of database used for testing
	 * @param inSqlColumnType database column type to use for the test
	 * @param inValueToInsert value to insert into test table
	 * @param inExpectedValueToRetrieve expected value to retrieve from test table
	 */
	private static void assertInsertionOfValueIntoTable(@NotNull DatabaseType inDatabaseType,
	                                                    @NotNull String inSqlColumnType,
	                                                    @Nullable Object inValueToInsert,
	                                                    @Nullable Object inExpectedValueToRetrieve) {
		final EcsDbDatabaseHelper eciDatabaseHelper = getEciDatabaseHelper(inDatabaseType);

		// Without a usable database this check is skipped, not failed.
		if (eciDatabaseHelper == null) {
			return;
		} else {
			// ensure table does not already exists
			dropTableIfExists(eciDatabaseHelper, TEST_TABLE_NAME);
		}

		try {
			executeSql(eciDatabaseHelper, String.format("create table %s(%s %s)",
					TEST_TABLE_NAME, TEST_INSERTION_COLUMN_NAME, inSqlColumnType));

			final SqlTableInsertionHelper sqlTableInsertionHelper = new SqlTableInsertionHelper(
					eciDatabaseHelper.getDataSource(), TEST_TABLE_NAME);

			final Map<String, Object> data = new HashMap<>(1);
			data.put(TEST_INSERTION_COLUMN_NAME, inValueToInsert);

			sqlTableInsertionHelper.insertRecord(data);
			// The query below must see exactly one row, so the record has to be written by the
			// time flush returns.
			sqlTableInsertionHelper.flush();

			final List<Map<String, Object>> retrievedData = eciDatabaseHelper.queryForList(
					String.format("select %s from %s", TEST_INSERTION_COLUMN_NAME, TEST_TABLE_NAME));

			assertNotNull(retrievedData);
			assertEquals(1, retrievedData.size());

			final Object retrievedValue = retrievedData.get(0).get(TEST_INSERTION_COLUMN_NAME);
			// JDBC returns a numeric column as some Number subtype, not necessarily a Long, so the
			// values are compared by long value. For example, 1234L written to number(19) must
			// read back with longValue() 1234. The branch tests the inserted value's type, so for
			// a Long case the expected value must also be a Long.
			if (inValueToInsert instanceof Long) {
				assertTrue(retrievedValue instanceof Number);
				assertEquals(inExpectedValueToRetrieve, ((Number)retrievedValue).longValue());
			} else {
			assertEquals(inExpectedValueToRetrieve, retrievedValue);
			}
		} finally {
			// ensure table is removed
			dropTableIfExists(eciDatabaseHelper, TEST_TABLE_NAME);
		}
	}

	@Nullable
	private static EcsDbDatabaseHelper getEciDatabaseHelper(@NotNull DatabaseType inRequiredDatabaseType) {
		// Returning null makes the caller skip the test.
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
			return null;
		}

		final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
		final EcsDbDatabaseHelper databaseHelper = new EciEmulationTestHelper().getEciDatabaseHelper(eciAdapterId);

		final DatabaseType actualDatabaseType = databaseHelper.databaseType();
		// A different database type also skips the test, after logging both types.
		if (!inRequiredDatabaseType.equals(actualDatabaseType)) {
			LogUtils.forceLogAtInfo(LOGGER, String.format("test requires(%s), but found(%s)", inRequiredDatabaseType, actualDatabaseType));

			return null;
		}

		return databaseHelper;
	}

	private static void executeSql(@NotNull EcsDbDatabaseHelper inDatabaseHelper,
	                               @NotNull String inSqlToExecute) {
		LogUtils.forceLogAtInfo(LOGGER, String.format("executing SQL(%s)", inSqlToExecute));

		inDatabaseHelper.execute(inSqlToExecute);
	}

	private static void dropTableIfExists(@NotNull EcsDbDatabaseHelper inDatabaseHelper,
	                                      @NotNull String inTableName) {
		if (inDatabaseHelper.tableExists(inTableName)) {
			executeSql(inDatabaseHelper, String.format("drop table %s", inTableName));
		}
	}



	// --------------------------------------------------------------------------
	// class static data and constants

	private static final Logger LOGGER = Logger.getLogger(SqlTableInsertionHelperSaTest.class);
	/**
	 * This one table name is dropped before and after every check, so these tests must not run
	 * concurrently against the same database.
	 */
	private static final String TEST_TABLE_NAME = "x1";
	/**
	 * Kept upper case because Oracle folds unquoted identifiers to upper case, and the result row
	 * is looked up with this same string.
	 */
	private static final String TEST_INSERTION_COLUMN_NAME = "S";
}
