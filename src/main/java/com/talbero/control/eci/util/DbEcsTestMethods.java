package com.talbero.control.eci.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.importer.TestScenarioExcelDataImporter;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Convenience methods for integration/system testing of database ECS and ESC.
 *
 */
public class DbEcsTestMethods
{
	/**
	 * Nothing is resolved here. The database helper is created on the first getDatabaseHelper
	 * call.
	 */
	public DbEcsTestMethods( final @NotNull String inDbEciAdapterId
						   , final @NotNull IEciAdapterFactory inEciAdapterFactory )
	{
		_dbEciAdapterId = inDbEciAdapterId;
		_eciAdapterFactory = inEciAdapterFactory;
	}
	/**
	 * shortcut method to construct an instance with the (test) system default EciAdapterFactory.
	 *
	 * @see #DbEcsTestMethods(String, IEciAdapterFactory)
	 *
	 * @param inDbEciAdapterId id of the eci adapter to use
	 */
	public DbEcsTestMethods( final @NotNull String inDbEciAdapterId )
	{
		this( inDbEciAdapterId, EciAdapterHelper.getEciAdapterFactory() );
	}

	/**
	 * Each predicate is added to the same WorkInstruction query. With no predicates the query has
	 * no filter, so every work-instruction gkey is returned.
	 */
	@NotNull
	public static Serializable[] getWiGkeysMatchingDqPredicate( final @NotNull PredicateIntf... inDqPredicates )
	{
		final DomainQuery dq = QueryUtils.createDomainQuery( "WorkInstruction" ).addDqField( MovesField.WI_GKEY );
		for ( final PredicateIntf dqPredicate : inDqPredicates )
		{
			dq.addDqPredicate( dqPredicate );
		}
		return HibernateApi.getInstance().findPrimaryKeysByDomainQuery( dq );
	}
	/**
	 * Fails the test if the importer collected any error. The failure text joins all collected
	 * messages, one per line. The result of execute() is cast to MessageCollector.
	 */
	public static void loadTestData( final @NotNull String inTestdataWorksheetFilename )
	{
		LogUtils.forceLogAtInfo( LOGGER, String.format( "loading from testDataWorkbookFilename(%s)"
				, inTestdataWorksheetFilename ) );
		final TestScenarioExcelDataImporter testScenarioExcelDataImporter
				= new TestScenarioExcelDataImporter( inTestdataWorksheetFilename );
		final MessageCollector messageCollector = (MessageCollector)testScenarioExcelDataImporter.execute();
		Assert.assertFalse( "Error found: " + StringUtils.join( messageCollector.getMessages(), "\n" )
				, messageCollector.hasError() );
		LogUtils.forceLogAtInfo( LOGGER, String.format( "loaded testDataWorkbookFilename(%s)"
				, inTestdataWorksheetFilename ) );
	}

	/**
	 * findWorkQueue may give null. It is passed on so the overload below fails the test, not a
	 * NullPointerException.
	 */
	public static void setN4WorkQueueStatus( final @NotNull String inWorkQueueName, final boolean inIsActiveFlag )
	{
		setN4WorkQueueStatus( WorkQueue.findWorkQueue( inWorkQueueName ), inIsActiveFlag );
	}
	public static void setN4WorkQueueStatus( final @Nullable WorkQueue inWorkQueue, final boolean inIsActiveFlag )
	{
		// Fails the test when the named work queue was not found.
		Assert.assertNotNull( inWorkQueue );
		// Logs "(active)" or "(inactive)".
		LogUtils.forceLogAtInfo( LOGGER, String.format( "setting N4 WQ(%s) to(%sactive)"
				, inWorkQueue, inIsActiveFlag ? "" : "in" ) );
		inWorkQueue.setActive( inIsActiveFlag );
	}
	/**
	 *
	 * @param inS string to wrap in single-quotes
	 * @return the (input) string S, with embedded single-quote characters doubled and
	 *         single-quote characters added to the start/end
	 */
	public static String wrap( final String inS )
	{
		// Doubles embedded quotes, so it's becomes 'it''s'. StringUtils.replace returns null for
		// null, so null input yields the text 'null'.
		return "'" + StringUtils.replace( inS, "'", "''" ) + "'";
	}

	/**
	 * obtains table name of archive table for the specified full table name, by prepending
	 * the table archive prefix returned by
	 * <code>{@link EciConfigurationHelper#getEciConfiguration()}.adapterProperties( this._dbEciAdapterId )
	 * .getProperty( "arc-table-prefix" )</code>
	 *
	 * @param inTableName full table name of table for which archive table name is required
	 * @return the name of the table which the specified table would reside in, if it was archived
	 */
	@NotNull
	public String getArchiveTableName( final @NotNull String inTableName )
	{
		// A missing "arc-table-prefix" property throws NullPointerException with the adapter id in
		// the message. Otherwise the prefix is prepended as is, for example "ARC_" + "ORDERS"
		// gives "ARC_ORDERS".
		return Preconditions.checkNotNull( EciConfigurationHelper.getEciConfiguration()
														.adapterProperties( _dbEciAdapterId )
														.getProperty( "arc-table-prefix" )
												, "property(%s) not available for eciAdapterId(%s)"
												, "arc-table-prefix", _dbEciAdapterId )
								+ inTableName;
	}

	/**
	 * Obtains results of the given SQL query statement for which the result set {@link Predicate} is true.<p/>
	 *
	 * Each time the SQL query is found to not yet produce a result set for which the predicate returns
	 * <code>true</code>, the query result is discarded and the query is re-issued again after 1000 milliseconds.
	 * Re-issuing of the query takes place repeatedly until either the given <em>SQL</em> query result satisfies
	 * the given predicate, or the given <em>time-out</em> period has elapsed; in the latter case the last
	 * query result is returned.
	 *
	 *
	 * @param inSqlStatement SQL query text to be issued possibly multiple times onto a JDBC DataSource
	 * @param inMaxWaitMillis maximum <strong>additional</strong> period of time (in relation to the time of call of this method)
	 *                        to wait before giving up
	 * @param inResultSetPredicate {@link List} of result records should satisfy this {@code Predicate<List>}
	 * @return {@link List} of <em>result-set</em> rows
	 * @throws BizFailure if the thread is interrupted while waiting to re-issue the query
	 */
	@NotNull
	public List waitForQueryResult( final @NotNull String inSqlStatement
								   , final long inMaxWaitMillis
								   , final @NotNull Predicate<List> inResultSetPredicate )
	{
		final EcsDbDatabaseHelper databaseHelper = getDatabaseHelper();
		// The deadline is fixed before the first query, so query time counts against the wait.
		// Zero or a negative wait gives exactly one query. A very large wait can overflow to a
		// negative deadline, which also gives one query.
		long giveUpTimeMillis = ArgoUtils.timeNowMillis() + inMaxWaitMillis;
		if ( LOGGER.isDebugEnabled() )
		{
			LOGGER.debug( String.format( "waitForQueryResult(%s,%s,%s)"
					, inSqlStatement, inMaxWaitMillis, inResultSetPredicate ) );
		}
		final long startTime = ArgoUtils.timeNowMillis();
		List queryResult;
		for ( ; ; )
		{
			queryResult = databaseHelper.queryForList( inSqlStatement );
			if ( inResultSetPredicate.apply( queryResult ) )
			{
				break;
			}
			// Checked only after a query, so at least one query always runs. The last query may
			// start up to 1000 ms after the deadline. For example, with now=10000 and wait=3500
			// the deadline is 13500: queries run near 10000, 11000, 12000, 13000 and 14000, then
			// the loop stops.
			if ( ArgoUtils.timeNowMillis() < giveUpTimeMillis )
			{
				if ( LOGGER.isDebugEnabled() )
				{
					LOGGER.debug( String.format(  "results not (yet) available from(%s); sleeping..."
												, inSqlStatement ) );
				}
				try
				{
                    Thread.sleep( 1000L );
					continue;
				}
				catch ( InterruptedException ex )
				{
					LOGGER.error( ExceptionUtils.getCaughtThrowableMessage( ex, "re-throwing" ));
					throw BizFailure.wrap( ex );
				}
			}
			//	timed out: return the last query result
			break;
		}
		// Logged at info whether the predicate matched or the wait timed out.
		LogUtils.forceLogAtInfo( LOGGER, String.format( "retrieved(%s rows) in(%s ms) using SQL(%s)"
													  , queryResult.size(), ArgoUtils.timeNowMillis() - startTime
													  , inSqlStatement ) );
		return queryResult;
	}

	/**
	 * Convenience method wrapper for
	 * {@link #waitForQueryResult(String,long,Predicate) waitForQueryResult}<code>(inSqlStatement, inMaxWaitMillis, predicate)</code>
	 * <em>where</em> the <code>predicate</code> is a {@link Predicate} which tests
	 * whether the {@link List#size()} of the given {@link List} is equal to <code>inExpectedSize</code>.
	 *
	 * @param inSqlStatement A valid query SQL statement string
	 * @param inMaxWaitMillis maximum total duration (in milliseconds, relative to the start time of this method's execution)
	 *                        to wait for the query to produce a result with the expected number of result rows
	 * @param inExpectedSize number of result rows which must be obtained for the wait to end before the time-out
	 * @return the result row data from the result of the last SQL query issued, which has <code>inExpectedSize</code>
	 *         result records unless the time-out elapsed first
	 *
	 */
	@SuppressWarnings( "JavaDoc" )
	@NotNull
	public List waitForQueryResult( final @NotNull String inSqlStatement
								  , final long inMaxWaitMillis
								  , final int inExpectedSize )
	{
		//noinspection UnnecessaryLocalVariable
		final Predicate<List> anyResultsPredicate = new Predicate<List>()
		{
			@Override
			public boolean apply( final @Nullable List inList )
			{
				assert inList != null;
				// Exact match: more rows than expected keeps the wait going, just like fewer.
				return inList.size() == inExpectedSize;
			}
		};
		return waitForQueryResult( inSqlStatement, inMaxWaitMillis, anyResultsPredicate );
	}

	/**
	 * Convenience method wrapper for
	 * {@link #waitForQueryResult(String,long,Predicate) waitForQueryResult}<code>(inSqlStatement, inMaxWaitMillis, predicate)</code>
	 * <em>where</em> the <code>predicate</code> is a {@link Predicate} which tests
	 * whether the given {@link List} is non-empty.
	 *
	 * @param inSqlStatement A valid query SQL statement string
	 * @param inMaxWaitMillis maximum total duration (in milliseconds, relative to the start time of this method's execution)
	 *                        to wait for the query to produce a non-empty result
	 * @return the result row data from the result of the last SQL query issued, which is non-empty
	 *         unless the time-out elapsed first
	 *
	 */
	@SuppressWarnings( "JavaDoc" )
	@NotNull
	public List waitForQueryResult( final @NotNull String inSqlStatement
								  , final long inMaxWaitMillis )
	{
		//noinspection UnnecessaryLocalVariable
		final Predicate<List> anyResultsPredicate = new Predicate<List>()
		{
			@Override
			public boolean apply( final @Nullable List inList )
			{
				assert inList != null;
				// Any row at all ends the wait. Row contents are not checked.
				return !inList.isEmpty();
			}
		};
		return waitForQueryResult( inSqlStatement, inMaxWaitMillis, anyResultsPredicate );
	}

	/**
	 * Wait until the given <code>inSql</code> query returns one or more rows, for a maximum duration
	 * of <code>inWaitMillis</code> milliseconds.<p/>
	 *
	 * This method wraps the call to {@link #waitForQueryResult(String,long)} but for scenarios
	 * which sometimes <em>expect</em> some query result and some query result columns in particular,
	 * the result returned is simply a <em>list</em> instead of a strongly-typed class' list.<p/>
	 *
	 * It also <em>does not</em> throw an exception when an empty (zero-row) result is found - that
	 * is left to the caller to check
	 *
	 * @param inSql an SQL query statement
	 * @param inWaitMillis maximum duration to wait for query non-empty result, in milliseconds
	 *
	 * @return list of rows
	 * @see #waitForQueryResult(String,long)
	 * @see #waitForQueryResult(String,long,Predicate)
	 */
	@NotNull
	public List awaitNonEmptyResult( final @NotNull String inSql, final long inWaitMillis )
	{
		return waitForQueryResult( inSql, inWaitMillis );
	}

	/**
	 * Wait until the given <code>inSql</code> query returns one or more rows, for a maximum duration
	 * of <code>inWaitMillis</code> milliseconds.<p/>
	 *
	 * This method yields a test failure if the
	 * <code>{@link #awaitNonEmptyResult}(inSql, inWaitMillis)</code> is <em>empty</em> after
	 * the given maximum duration of <code>inWaitMillis</code> milliseconds elapses - it is a
	 * convenience wrapper combining call to {@link #awaitNonEmptyResult} and employing
	 * standard testing failure called <code>Assert</code> method {@link junit.framework.Assert#fail fail}.
	 *
	 * @param inSql an SQL query statement
	 * @param inWaitMillis maximum duration to wait for query non-empty result, in milliseconds
	 *
	 * @see #awaitNonEmptyResult
	 */
	public void assertNonEmptyResult( final @NotNull String inSql, final long inWaitMillis )
	{
		// After a timeout the list may still be empty, and that case fails the test.
		final List actualValues = awaitNonEmptyResult( inSql, inWaitMillis );
		if ( actualValues.isEmpty() )
		{
			Assert.fail( String.format( "expected result(s) not returned for(%s)", inSql ) );
		}
	}

	/**
	 * Wait until the given <code>inSql</code> query returns no rows, for a maximum duration
	 * of <code>inWaitMillis</code> milliseconds.<p/>
	 *
	 * This method wraps the call to {@link #waitForQueryResult(String,long,int)} but for scenarios
	 * which sometimes <em>expect</em> some query result and some query result columns in particular,
	 * the result returned is simply a <em>list</em> instead of a strongly-typed class' list.<p/>
	 *
	 * It also does not throw an exception when a non-empty result is found - that
	 * is left to the caller to check
	 *
	 * @param inSql an SQL query statement
	 * @param inWaitMillis maximum duration to wait for query empty result, in milliseconds
	 *
	 * @return list of rows
	 * @see #waitForQueryResult(String,long,int)
	 * @see #waitForQueryResult(String,long,Predicate)
	 */
	@NotNull
	public List awaitEmptyResult( final @NotNull String inSql, final long inWaitMillis )
	{
		// An expected size of 0 makes the wait end as soon as the table or query yields no rows.
		return waitForQueryResult( inSql, inWaitMillis, 0 );
	}

	/**
	 * Wait until the given <code>inSql</code> query returns no rows, for a maximum duration
	 * of <code>inWaitMillis</code> milliseconds.<p/>
	 *
	 * This method yields a test failure if the
	 * <code>{@link #awaitEmptyResult}(inSql, inWaitMillis)</code> is <em>non-empty</em> after
	 * the given maximum duration of <code>inWaitMillis</code> milliseconds elapses - it is a
	 * convenience wrapper combining call to {@link #awaitEmptyResult} and employing
	 * standard testing failure called <code>Assert</code> method {@link junit.framework.Assert#fail fail}.
	 *
	 * @param inSql an SQL query statement
	 * @param inWaitMillis maximum duration to wait for query empty result, in milliseconds
	 *
	 * @see #awaitEmptyResult
	 */
	public void assertEmptyResult( final @NotNull String inSql, final long inWaitMillis )
	{
		final List actualValues = awaitEmptyResult( inSql, inWaitMillis );
		if ( !actualValues.isEmpty() )
		{
			Assert.fail( String.format( "unexpected result(s) returned for(%s)", inSql ) );
		}
	}

	/**
	 * An empty argument list is rejected before the database helper is resolved. Tables are
	 * truncated in the given order. A failure partway leaves the earlier tables truncated.
	 */
	public void truncateDbEcsTables( final @NotNull String... inTableNamesToTruncate )
	{
		if ( inTableNamesToTruncate.length == 0 )
		{
			throw new IllegalArgumentException( "empty table list" );
		}
		final EcsDbDatabaseHelper databaseHelper = getDatabaseHelper();
		for ( final String tableNameToTruncate : inTableNamesToTruncate )
		{
			LogUtils.forceLogAtInfo( LOGGER, String.format( "truncating(%s)", tableNameToTruncate ) );
			databaseHelper.truncateTable( tableNameToTruncate );
		}
	}

	/**
	 * Synchronized, so concurrent callers share one helper instance. If getEciAdapter throws, the
	 * field stays null and the next call retries.
	 */
	@NotNull
	public synchronized EcsDbDatabaseHelper getDatabaseHelper() throws BizFailure
	{
		if ( _databaseHelper != null )
		{
			return _databaseHelper;
		}
		_databaseHelper = new EcsDbDatabaseHelper( _eciAdapterFactory
				.getEciAdapter( JdbcEciAdapter.class, _dbEciAdapterId ) );
		return _databaseHelper;
	}

	private static final Logger LOGGER = Logger.getLogger( DbEcsTestMethods.class );
	private final String _dbEciAdapterId;
	private final IEciAdapterFactory _eciAdapterFactory;
	/**
	 * Null until the first getDatabaseHelper call.
	 */
	private EcsDbDatabaseHelper _databaseHelper;
}
