/*
 * Gives row-level access to an equipment control database through Spring's JdbcTemplate over an
 * adapter's raw data source. The constructor opens a connection once to detect the database kind.
 * Most methods build SQL from caller-supplied table and column names and bind values as
 * parameters. getSingleEqualsPredicateQuerySql and queryForList cooperate through per-instance
 * maps: the first stores the value under a numeric key written into a trailing SQL comment, and
 * the second reads that key back to bind the value. Script execution lends a live Statement to the
 * script variables only for the length of the run.
 */
package com.talbero.control.database.eci;

import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.IScriptTextProcessorFactory;
import com.talbero.control.database.ScriptProcessor;
import com.talbero.control.database.SqlDistributionFolderBuilderFactory;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.util.AbstractScriptTextProcessor;
import com.talbero.control.util.DistFolderBuilder;
import com.talbero.control.util.LineScriptFileProcessor;
import com.talbero.control.util.ScriptExecutionException;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.persistence.DatabaseType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Database helper of an equipment control system's (ECS) database, reached through the data source of a
 * JDBC ECI adapter. Values always go to the database as statement parameters; table and column names are
 * the caller's.
 */
public class EcsDbDatabaseHelper extends DatabaseHelper {

	private static final Logger LOGGER = Logger.getLogger(EcsDbDatabaseHelper.class);

	/**
	 * The trailing comment that marks a query text of {@link #getSingleEqualsPredicateQuerySql} with the key
	 * of its bound values; group 1 is the text to run, group 2 the key.
	 */
	private static final Pattern BOUND_QUERY = Pattern.compile("(?s)(.*) /\\* bound parameters #(\\d+) \\*/");

	/** The values bound to the query texts this helper gave out, by the key in the text's trailing comment. */
	private final Map<Long, Object[]> _boundParameters = new ConcurrentHashMap<>();
	/**
	 * Source of the keys; incrementAndGet makes the first key 1, and a key is never issued twice
	 * by one helper.
	 */
	private final AtomicLong _nextBoundParametersKey = new AtomicLong();
	/** The key of each distinct list of bound values in {@link #_boundParameters}. */
	private final Map<List<Object>, Long> _boundParametersKeys = new ConcurrentHashMap<>();

	/**
	 * May be null; it is used only to set the ECI type script variable in executeScript.
	 */
	private final String _eciAdapterType;
	/**
	 * Returned by getEciAdapterId and used in the failure message of executeScript.
	 */
	private final String _eciAdapterId;
	/**
	 * Built over the same data source that is passed to the base helper, so both reach the same
	 * database.
	 */
	private final JdbcTemplate _jdbcTemplate;

	/**
	 * Creates a helper over the raw data source of the given JDBC ECI adapter.
	 */
	public EcsDbDatabaseHelper(@NotNull final JdbcEciAdapter inJdbcEciAdapter) {
		// Uses the wrapper's raw data source and looks up the adapter type from configuration by
		// the adapter's id.
		this(inJdbcEciAdapter.getJdbcEciDataSourceWrapper().getRawDataSource(),
		     EciConfigurationHelper.getEciAdapterTypeForId(inJdbcEciAdapter.getAdapterId()),
		     inJdbcEciAdapter.getAdapterId());
	}

	/**
	 * Creates a helper over the raw data source of the JDBC ECI adapter with the given id.
	 */
	public EcsDbDatabaseHelper(@NotNull final String inEciAdapterId) {
		// Per the factory's contract, this fails with BizFailure when no adapter has this id or
		// the adapter is not a JdbcEciAdapter.
		this(EciAdapterHelper.getEciAdapterFactory().getEciAdapter(JdbcEciAdapter.class, inEciAdapterId));
	}

	/**
	 * Creates a helper over the given data source, for an adapter of the given type and id.
	 */
	public EcsDbDatabaseHelper(@NotNull final DataSource inDataSource,
	                           @Nullable final String inEciAdapterType,
	                           @NotNull final String inEciAdapterId) {
		// The database type is read before any field is set, and reading it opens a connection.
		// Construction therefore fails with IllegalStateException when the database is unreachable
		// or of an unsupported kind.
		super(inDataSource, getDatabaseTypeOfDataSource(inDataSource));
		_eciAdapterType = inEciAdapterType;
		_eciAdapterId = inEciAdapterId;
		_jdbcTemplate = new JdbcTemplate(inDataSource);
	}

	/**
	 * @return the id of the adapter whose database this is
	 */
	@NotNull
	public String getEciAdapterId() {
		return _eciAdapterId;
	}

	/**
	 * @return the keyword (a function call) giving the current time in this database's SQL
	 */
	@NotNull
	public String getCurrentTimeKeyword() {
		// Oracle gets systimestamp; every other detected type (SQL Server, MySQL, PostgreSQL) gets
		// sysdatetime().
		return DatabaseType.ORACLE.equals(databaseType()) ? "systimestamp" : "sysdatetime()";
	}

	/**
	 * @return whether a table of the given name exists; the name is looked up as given, upper and lower case
	 */
	public boolean tableExists(@NotNull final String inTableName) {
		final Boolean exists = _jdbcTemplate.execute(new ConnectionCallback<Boolean>() {
			@Override
			public Boolean doInConnection(final Connection inConnection) throws SQLException {
				final DatabaseMetaData metaData = inConnection.getMetaData();
				// The three spellings cover databases that store unquoted names in upper case,
				// such as Oracle, or in lower case, such as PostgreSQL, as well as names stored
				// exactly as given; the first match ends the search.
				for (String tableName : new String[]{inTableName, inTableName.toUpperCase(Locale.ROOT), inTableName.toLowerCase(Locale.ROOT)}) {
					try (ResultSet tables = metaData.getTables(null, null, tableName, new String[]{"TABLE"})) {
						if (tables.next()) {
							return Boolean.TRUE;
						}
					}
				}
				return Boolean.FALSE;
			}
		});
		// Comparing against TRUE also turns a null callback result into false.
		return Boolean.TRUE.equals(exists);
	}

	/**
	 * @return the number of rows in the given table
	 */
	public long getNumberOfRecords(@NotNull final String inTableName) {
		// Read as Number because drivers return count(*) as different types, for example
		// BigDecimal on Oracle; a null result counts as 0.
		final Number count = _jdbcTemplate.queryForObject("select count(*) from " + inTableName, Number.class);
		return count == null ? 0L : count.longValue();
	}

	/**
	 * @return the number of rows in the given table; the same as {@link #getNumberOfRecords(String)}
	 */
	public long getCount(@NotNull final String inTableName) {
		return getNumberOfRecords(inTableName);
	}

	/**
	 * Runs the given insert statement and returns the key the database generated for the given column.
	 *
	 * @param inInsertSql the insert statement, as the caller wrote it
	 * @param inKeyColumn the column whose generated value is returned
	 * @return the generated key; or null if the database gave none
	 */
	@Nullable
	public Number executeInsertStatement(@NotNull final String inInsertSql, @NotNull final String inKeyColumn) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("executeInsertStatement(%s) key(%s)", inInsertSql, inKeyColumn));
		}
		return _jdbcTemplate.execute(new ConnectionCallback<Number>() {
			@Override
			public Number doInConnection(final Connection inConnection) throws SQLException {
				// Naming the key column makes the driver return that column's generated value
				// rather than an identifier of its own choosing.
				try (PreparedStatement statement = inConnection.prepareStatement(inInsertSql, new String[]{inKeyColumn})) {
					statement.executeUpdate();
					try (ResultSet keys = statement.getGeneratedKeys()) {
						// When no generated row comes back, for example because the insert
						// affected nothing, the result is null.
						if (!keys.next()) {
							return null;
						}
						final Object key = keys.getObject(1);
						// A numeric key is returned as it is, and any other non-null key is parsed
						// from its text. A key read as the string 17 becomes BigDecimal 17, while
						// a non-numeric text throws NumberFormatException.
						return key instanceof Number ? (Number) key : (key == null ? null : new BigDecimal(key.toString()));
					}
				}
			}
		});
	}

	/**
	 * Inserts one row; the map gives the column names and their values.
	 *
	 * @return the number of rows inserted
	 */
	public int insertRecord(@NotNull final String inTableName, @NotNull final Map<String, ?> inColumnValues) {
		final StringBuilder columns = new StringBuilder();
		final StringBuilder placeholders = new StringBuilder();
		final List<Object> values = new ArrayList<>(inColumnValues.size());
		// Columns, placeholders and values are built in one pass, so they stay aligned in the
		// map's iteration order. For example, {A=1, B=x} gives insert into T (A, B) values (?, ?)
		// with [1, x].
		for (Map.Entry<String, ?> entry : inColumnValues.entrySet()) {
			if (columns.length() > 0) {
				columns.append(", ");
				placeholders.append(", ");
			}
			columns.append(entry.getKey());
			placeholders.append('?');
			values.add(entry.getValue());
		}
		final String sql = "insert into " + inTableName + " (" + columns + ") values (" + placeholders + ")";
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("insertRecord(%s) values(%s)", sql, values));
		}
		return _jdbcTemplate.update(sql, values.toArray());
	}

	/**
	 * Inserts one row whose key column the database fills from its sequence, and returns that key: the
	 * highest key of the rows whose predicate column holds the value inserted for it.
	 */
	@Nullable
	public <T> T insertSequencedRecord(@NotNull final Class<T> inKeyClass,
	                                   @NotNull final Map<String, ?> inColumnValues,
	                                   @NotNull final String inTableName,
	                                   @NotNull final String inKeyColumn,
	                                   @NotNull final String inPredicateColumn) {
		// The row is inserted first, and its key is then found by a second statement rather than
		// from generated keys.
		insertRecord(inTableName, inColumnValues);
		// The alias keeps the result column named after the key column so
		// getCoercedScalarFromResultSet can find it. A max over no matching rows still yields one
		// row, holding null.
		final String sql = "select max(" + inKeyColumn + ") as " + inKeyColumn + " from " + inTableName + " where " + inPredicateColumn + " = ?";
		// If the map has no value for the predicate column, null is bound; = null matches no row,
		// so the method returns null.
		final List<Map<String, Object>> rows = _jdbcTemplate.queryForList(sql, inColumnValues.get(inPredicateColumn));
		return getCoercedScalarFromResultSet(inKeyClass, inKeyColumn, rows);
	}

	/**
	 * @return the value of the given column in the row whose key column holds the given value; or null if none
	 */
	@Nullable
	public <T> T getRecordValue(@NotNull final Class<T> inValueClass,
	                            @NotNull final String inValueColumn,
	                            @NotNull final String inTableName,
	                            @NotNull final String inKeyColumn,
	                            @Nullable final Object inKeyValue) {
		final String sql = "select " + inValueColumn + " from " + inTableName + " where " + inKeyColumn + " = ?";
		// With several matching rows only the first row's value is used; a null key value matches
		// no row and gives null.
		final List<Map<String, Object>> rows = _jdbcTemplate.queryForList(sql, inKeyValue);
		return getCoercedScalarFromResultSet(inValueClass, inValueColumn, rows);
	}

	/**
	 * Gives the text of a query of the given column in the rows whose key column holds the given value. The
	 * value is not written into the text: the text is {@code select C from T where K = ?} with a trailing
	 * comment that names the key under which this helper keeps the value, so that {@link #queryForList(String)}
	 * of this helper runs it as a prepared statement with the value bound. Equal values share one key, so the
	 * helper keeps one entry per distinct value.
	 *
	 * @return the query text, to be run by {@link #queryForList(String)} of this helper
	 */
	@NotNull
	public String getSingleEqualsPredicateQuerySql(@NotNull final String inValueColumn,
	                                               @NotNull final String inTableName,
	                                               @NotNull final String inKeyColumn,
	                                               @Nullable final Object inKeyValue) {
		final Object[] values = {inKeyValue};
		// computeIfAbsent on the concurrent map runs the builder once per distinct value list, so
		// two threads asking for the same value get the same key and the counter advances once.
		// The list equality compares elements, null included.
		final long key = _boundParametersKeys.computeIfAbsent(Arrays.asList(values), inValues -> {
			final long newKey = _nextBoundParametersKey.incrementAndGet();
			// The values are stored before the key is returned, so every text handed out can be
			// resolved by queryForList. For example, the first call with 42 stores [42] under key
			// 1, and a later call with 42 reuses key 1.
			_boundParameters.put(newKey, values);
			return newKey;
		});
		// The key goes into the trailing comment in exactly the form BOUND_QUERY matches.
		return "select " + inValueColumn + " from " + inTableName + " where " + inKeyColumn + " = ? /* bound parameters #" + key + " */";
	}

	/**
	 * Runs the given query. A text of {@link #getSingleEqualsPredicateQuerySql} runs as a prepared statement
	 * with the values bound to it; any other text runs as given.
	 *
	 * @return the rows of the query, each a map of column name to value
	 */
	@NotNull
	@Override
	public List<Map<String, Object>> queryForList(@NotNull final String inSql) {
		// matches requires the whole text to fit, so the comment must end the text; the (?s) flag
		// lets group 1 span line breaks.
		final Matcher matcher = BOUND_QUERY.matcher(inSql);
		// A text without the comment, or with a key this helper never issued, gives null here and
		// runs through the base helper unchanged.
		final Object[] boundParameters = matcher.matches() ? _boundParameters.get(Long.valueOf(matcher.group(2))) : null;
		if (boundParameters == null) {
			return super.queryForList(inSql);
		}
		// Runs the text before the comment, binding the stored values to its placeholders in
		// order.
		return _jdbcTemplate.queryForList(matcher.group(1), boundParameters);
	}

	/**
	 * Sets the given column of the rows whose key column holds the given value.
	 *
	 * @return the number of rows updated
	 */
	public int updateRecordValue(@NotNull final String inTableName,
	                             @NotNull final String inValueColumn,
	                             @Nullable final Object inValue,
	                             @NotNull final String inKeyColumn,
	                             @Nullable final Object inKeyValue) {
		final String sql = "update " + inTableName + " set " + inValueColumn + " = ? where " + inKeyColumn + " = ?";
		// inValue binds to the placeholder in the set clause and inKeyValue to the one in the
		// where clause.
		return _jdbcTemplate.update(sql, inValue, inKeyValue);
	}

	/**
	 * Allows explicit values for the identity column of the given table; only SQL Server has identity
	 * columns, so on other databases this does nothing.
	 */
	public void setIdentityInsertOn(@NotNull final String inTableName) {
		setIdentityInsert(inTableName, "on");
	}

	/**
	 * Lets the database fill the identity column of the given table again; only SQL Server has identity
	 * columns, so on other databases this does nothing.
	 */
	public void setIdentityInsertOff(@NotNull final String inTableName) {
		setIdentityInsert(inTableName, "off");
	}

	/**
	 * Calls a stored procedure; the text is the call in this database's syntax.
	 */
	public void invokeStoredProcedure(@NotNull final String inCallText) {
		_jdbcTemplate.execute(new ConnectionCallback<Void>() {
			@Override
			public Void doInConnection(final Connection inConnection) throws SQLException {
				// The call text goes to prepareCall as given, and the statement is closed on
				// leaving the block.
				try (CallableStatement callableStatement = inConnection.prepareCall(inCallText)) {
					callableStatement.execute();
				}
				return null;
			}
		});
	}

	/**
	 * @return the value of the given column in the first row of a query result, converted to the given
	 * class; or null if there is no row or no value
	 */
	@Nullable
	public <T> T getCoercedScalarFromResultSet(@NotNull final Class<T> inValueClass,
	                                           @NotNull final String inColumnName,
	                                           @Nullable final Collection<?> inRows) {
		// A null and an empty collection both give null, as for a query that found no row.
		if (inRows == null || inRows.isEmpty()) {
			return null;
		}
		// Only the first row is read; the rows that JdbcTemplate.queryForList returns are maps.
		final Object row = inRows.iterator().next();
		if (!(row instanceof Map)) {
			throw new IllegalArgumentException(String.format("row(%s) is not a map", row));
		}
		// A row without the column throws IllegalArgumentException from getColumnValue; a null
		// value gives null.
		return coerce(inValueClass, getColumnValue((Map<?, ?>) row, inColumnName));
	}

	/**
	 * Runs a script against this database. The database type, a JDBC statement, the adapter type and
	 * the script folder are given to the script as variables.
	 *
	 * @return the script's exit code; or null if it set none
	 */
	@Nullable
	public Long executeScript(@NotNull final Map<String, Object> inOutScriptVars, @NotNull final String inScriptPathString)
			throws IOException, ScriptExecutionException {
		// The connection and statement stay open for the whole script run and are closed
		// afterwards.
		try (Connection connection = getDataSource().getConnection();
		     Statement statement = connection.createStatement()) {
			// Both entries overwrite any value the caller put under these names, and the database
			// type stays in the map after the call.
			inOutScriptVars.put(SqlDistributionFolderBuilderFactory.SCRIPTVAR_DATABASE_TYPE, databaseType());
			inOutScriptVars.put(SqlDistributionFolderBuilderFactory.SCRIPTVAR_JDBC_STATEMENT, statement);
			try {
				return executeScript(new SqlDistributionFolderBuilderFactory(), _eciAdapterType, inOutScriptVars, inScriptPathString);
			} finally {
				// the statement is closed with the connection, so it must not outlive this call
				inOutScriptVars.remove(SqlDistributionFolderBuilderFactory.SCRIPTVAR_JDBC_STATEMENT);
			}
		} catch (SQLException e) {
			// An SQLException can only come from opening or closing the connection or statement
			// here; it is wrapped with the adapter id and script path.
			throw new ScriptExecutionException(String.format("adapter(%s) could not run script(%s)", _eciAdapterId, inScriptPathString), e);
		}
	}

	/**
	 * Runs a script with the given text processor factory; the adapter type, if given, and the script
	 * folder are given to the script as variables.
	 *
	 * @return the script's exit code; or null if it set none
	 */
	@Nullable
	public static Long executeScript(@NotNull final IScriptTextProcessorFactory<AbstractScriptTextProcessor> inScriptTextProcessorFactory,
	                                 @Nullable final String inEciAdapterType,
	                                 @NotNull final Map<String, Object> inOutScriptVars,
	                                 @NotNull final String inScriptPathString) throws IOException, ScriptExecutionException {
		// A type already present in the variables wins over the adapter's, and a null adapter type
		// adds nothing.
		if (inEciAdapterType != null && !inOutScriptVars.containsKey(DistFolderBuilder.SCRIPTVAR_ECI_TYPE)) {
			inOutScriptVars.put(DistFolderBuilder.SCRIPTVAR_ECI_TYPE, inEciAdapterType);
		}
		final ScriptProcessor scriptProcessor = new ScriptProcessor(new LineScriptFileProcessor(), inScriptTextProcessorFactory);
		// SCRIPTVAR_SRC_FOLDER is passed as the name of a variable, not as a value.
		return scriptProcessor.processScriptFile(inOutScriptVars, DistFolderBuilder.SCRIPTVAR_SRC_FOLDER, inScriptPathString);
	}

	private void setIdentityInsert(@NotNull final String inTableName, @NotNull final String inOnOff) {
		// On any other database type the call does nothing and does not touch the database.
		if (DatabaseType.SQLSERVER.equals(databaseType())) {
			// Runs through the base helper's execute, for example set identity_insert T on.
			execute("set identity_insert " + inTableName + " " + inOnOff);
		}
	}

	@Nullable
	private static Object getColumnValue(@NotNull final Map<?, ?> inRow, @NotNull final String inColumnName) {
		// An exact key match is tried first. The scan below then matches string keys ignoring
		// case, so a request for id finds a column reported as ID.
		if (inRow.containsKey(inColumnName)) {
			return inRow.get(inColumnName);
		}
		for (Map.Entry<?, ?> entry : inRow.entrySet()) {
			if (entry.getKey() instanceof String && inColumnName.equalsIgnoreCase((String) entry.getKey())) {
				return entry.getValue();
			}
		}
		// Unlike a null value, a missing column is an error, and the message lists the row's
		// column names.
		throw new IllegalArgumentException(String.format("no column(%s) in row(%s)", inColumnName, inRow.keySet()));
	}

	@Nullable
	private static <T> T coerce(@NotNull final Class<T> inValueClass, @Nullable final Object inValue) {
		// A null value, or one already of the class, is returned unchanged; casting null is
		// allowed.
		if (inValue == null || inValueClass.isInstance(inValue)) {
			return inValueClass.cast(inValue);
		}
		if (inValue instanceof Number) {
			final Number number = (Number) inValue;
			if (Long.class.equals(inValueClass)) {
				return inValueClass.cast(number.longValue());
			} else if (Integer.class.equals(inValueClass)) {
				// intValue narrows without a check, so a Long 3000000000 becomes -1294967296.
				return inValueClass.cast(number.intValue());
			} else if (Double.class.equals(inValueClass)) {
				return inValueClass.cast(number.doubleValue());
			} else if (BigDecimal.class.equals(inValueClass)) {
				// Going through toString keeps the decimal text, so a Double 0.1 becomes
				// BigDecimal 0.1 rather than its exact binary expansion.
				return inValueClass.cast(new BigDecimal(number.toString()));
			} else if (BigInteger.class.equals(inValueClass)) {
				// The fraction is dropped toward zero, so 12.7 becomes 12 and -12.7 becomes -12.
				return inValueClass.cast(new BigDecimal(number.toString()).toBigInteger());
			}
		}
		// Any value, numeric or not, converts to String through toString. A Number requested as an
		// unlisted class such as Short reaches this point and then fails below.
		if (String.class.equals(inValueClass)) {
			return inValueClass.cast(inValue.toString());
		}
		throw new ClassCastException(String.format("value(%s) of %s is not a %s", inValue, inValue.getClass().getName(), inValueClass.getName()));
	}

	@NotNull
	private static DatabaseType getDatabaseTypeOfDataSource(@NotNull final DataSource inDataSource) {
		// The connection is opened only to read the product name and is closed straight away.
		try (Connection connection = inDataSource.getConnection()) {
			final String productName = connection.getMetaData().getDatabaseProductName();
			// A null product name is treated as empty and so falls through to the unsupported
			// case.
			final String lowerCaseName = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
			// Matching is by lower-cased substring, so Microsoft SQL Server and PostgreSQL are
			// recognised through sql server and postgres.
			if (lowerCaseName.contains("oracle")) {
				return DatabaseType.ORACLE;
			} else if (lowerCaseName.contains("sql server")) {
				return DatabaseType.SQLSERVER;
			} else if (lowerCaseName.contains("mysql")) {
				return DatabaseType.MYSQL;
			} else if (lowerCaseName.contains("postgres")) {
				return DatabaseType.POSTGRES;
			}
			throw new IllegalStateException(String.format("unsupported database(%s)", productName));
		} catch (SQLException e) {
			// An SQLException from connecting or from reading metadata is rethrown unchecked, so
			// the constructors declare no checked exception.
			throw new IllegalStateException("could not read the database type of the data source", e);
		}
	}
}
