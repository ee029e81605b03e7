package com.talbero.control.database.esb.mule;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.talbero.control.database.EciDbSqlStatementExceptionRetryHandler;
import com.talbero.framework.test.BaseTestCase;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.MuleSession;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.module.client.MuleClient;
import org.mule.session.DefaultMuleSession;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

/**
 * Drives RetryingSqlStatementStrategyWrapper through EciDbSqlStatementStrategyFactory, with the
 * "test" statement type overridden by a strategy that throws a scripted sequence of exceptions.
 * Expected outcomes come from getExpectedTestResults, not from the wrapper.
 */
public class EciDbSqlStatementExceptionRetrySaTestSuite extends BaseTestCase {

    /**
     * explicit constructor
     *
     * @param inTestName must not be null
     */
    public EciDbSqlStatementExceptionRetrySaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * tests core retry operations provided by {@link RetryingSqlStatementStrategyWrapper}.
     *
     * @throws Exception if a problem occurs
     */
    public void fixmetestRetryFunctionality() throws Exception {
        // SQL exception states in the1st list, and handleable SQL state exceptions in the 2nd
        basicFunctionalityTestCase(ImmutableList.of("40001", "40002"),
                Collections.singletonList("40001"), "40002", 3, 200L);
        // Two handled 40001s come before the unhandled 40002, and three retries are allowed. Both
        // are retried, so three exceptions end in 40002.
        basicFunctionalityTestCase(ImmutableList.of("40001", "40001", "40002"),
                Collections.singletonList("40001"), "40002", 3, null);
        basicFunctionalityTestCase(ImmutableList.of("40001", "40001", "40002"),
                Collections.singletonList("40001"), "40002", 2, 0L);
        // With one retry the first 40001 is retried and the second escapes. The result is 40001
        // after two exceptions and at least 100 ms.
        basicFunctionalityTestCase(ImmutableList.of("40001", "40001", "40002"),
                Collections.singletonList("40001"), "40001", 1, 100L);
        basicFunctionalityTestCase(ImmutableList.of("40001", "40002", "40001"),
                Collections.singletonList("40001"), "40002", 1, null);
        // An unhandled state in first place is thrown at once, with no retry.
        basicFunctionalityTestCase(ImmutableList.of("40002", "40001", "40001"),
                Collections.singletonList("40001"), "40002", 1, null);

        // handle all SQL state exceptions
        basicFunctionalityTestCase(ImmutableList.of("40001", "40002"),
                ImmutableList.of("40001", "40002"), null, 3, null);
        // Both states are handled and two retries cover both failures, so the third execution
        // finds the sequence drained and succeeds.
        basicFunctionalityTestCase(ImmutableList.of("40001", "40002"),
                ImmutableList.of("40001", "40002"), null, 2, null);
        basicFunctionalityTestCase(ImmutableList.of("40001", "40002"),
                ImmutableList.of("40001", "40002"), "40002", 1, null);
        // With zero retries the first exception escapes, even though its state is handled.
        basicFunctionalityTestCase(ImmutableList.of("40001", "40002"),
                ImmutableList.of("40001", "40002"), "40001", 0, null);

        // Four retries cover four failures, so the call succeeds after at least 4 x 300 = 1200 ms.
        basicFunctionalityTestCase(ImmutableList.of("40001", "40001", "40001", "40001"),
                Collections.singletonList("40001"), null, 4, 300L);
    }

    /**
     * tests non-suppression of regular (non-SQL-state) exceptions by
     * {@link RetryingSqlStatementStrategyWrapper}.
     */
    public void fixmetestNonSuppressionOfRegularExceptions() {
        final EciDbSqlStatementStrategyFactory sqlStatementStrategyFactory = new EciDbSqlStatementStrategyFactory();
        sqlStatementStrategyFactory.setStrategyWrapperFactoryFns(ImmutableList.of(new RetryingSqlStatementStrategyWrapperFactoryFn(
                new EciDbSqlStatementExceptionRetryHandler(1, -1L, Collections.emptyList()))));
        // The strategy throws a plain Exception, not a SQLException, and the handler lists no
        // states. The original exception must therefore pass through with its message intact.
        sqlStatementStrategyFactory.setSqlStatementTypeStrategyOverrides(Collections.singletonMap(SQLPREFIX_TEST,
                getExceptionThrowingSqlStatementStrategy(Collections.singletonList(new Exception(TEST_EXCEPTION_MESSAGE)))));

        final SqlStatementStrategy sqlStatementStrategy;
        try {
            sqlStatementStrategy = sqlStatementStrategyFactory.create(SQLPREFIX_TEST, ANY_PAYLOAD);
        } catch (Exception exception) {
            final String complaint = String.format("failed due to exception(%s(%s))",
                    exception.getClass().getSimpleName(), exception.getMessage());
            LOGGER.error(complaint, exception);
            fail(complaint);
            // Never reached once fail() throws. It keeps the final sqlStatementStrategy definitely
            // assigned for the compiler.
            return;
        }

        final JdbcConnector jdbcConnector = new JdbcConnector(_muleContext);
        final MuleEvent muleEvent = new DefaultMuleEvent(_muleMessage,
                _immutableEndpoint, _muleSession);

        try {
            sqlStatementStrategy.executeStatement(jdbcConnector, _immutableEndpoint, muleEvent, -1L);
            fail("expected exception was not thrown");
        } catch (Exception exception) {
            assertEquals(String.format("unexpected exception(%s)", exception), TEST_EXCEPTION_MESSAGE,
                    exception.getMessage());
        }
    }

    /**
     * verifies that strategy wrappers are wrapped around the core strategy
     * in the expected manner.
     *
     * @throws Exception if a problem occurs
     */
    public void fixtestStrategyWrappers() throws Exception {
        final Collection<Integer> strategyCallSequence = new LinkedList<>();
        final Collection<Function<SqlStatementStrategy, SqlStatementStrategy>> wrapperFns = new LinkedList<>();

        for (int i = 0; i < 3; i++) {
            // A fresh final value per iteration gives each anonymous wrapper its own number to
            // record.
            final Integer strategyNumber = i + 1;
            final Function<SqlStatementStrategy, SqlStatementStrategy> wrapperFn =
                    new Function<SqlStatementStrategy, SqlStatementStrategy>() {
                        @Nullable
                        @Override
                        public SqlStatementStrategy apply(@Nullable SqlStatementStrategy inSqlStatementStrategy) {
                            // The number is recorded when the factory applies the wrapper, not
                            // when a statement executes. The strategy is returned unchanged.
                            strategyCallSequence.add(strategyNumber);
                            return inSqlStatementStrategy;
                        }
                    };
            wrapperFns.add(wrapperFn);
        }

        final EciDbSqlStatementStrategyFactory sqlStatementStrategyFactory = new EciDbSqlStatementStrategyFactory();
        sqlStatementStrategyFactory.setStrategyWrapperFactoryFns(wrapperFns);
        // An empty exception list means the inner strategy succeeds on its first execution.
        sqlStatementStrategyFactory.setSqlStatementTypeStrategyOverrides(Collections.singletonMap(SQLPREFIX_TEST,
                getExceptionThrowingSqlStatementStrategy(Collections.<Exception>emptyList())));

        final SqlStatementStrategy sqlStatementStrategy = sqlStatementStrategyFactory.create(SQLPREFIX_TEST, ANY_PAYLOAD);
        final JdbcConnector jdbcConnector = new JdbcConnector(_muleContext);
        final MuleEvent muleEvent = new DefaultMuleEvent(_muleMessage,
                _immutableEndpoint, _muleSession);

        sqlStatementStrategy.executeStatement(jdbcConnector, _immutableEndpoint, muleEvent, -1L);
        // The factory must apply the wrapper functions in the order of the collection passed in.
        assertEquals(ImmutableList.of(1, 2, 3), strategyCallSequence);
    }

    // --------------------------------------------------------------------------

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // A new context, endpoint, message and session are built for every test method. The
        // scripted strategy reads nothing from them except the event's message.
        _muleContext = new MuleClient(false).getMuleContext();
        _immutableEndpoint = _muleContext.getEndpointFactory().getInboundEndpoint("vm://junk");
        _muleMessage = new DefaultMuleMessage("hi", _muleContext);
        _muleSession = new DefaultMuleSession(_muleContext);
    }

    // --------------------------------------------------------------------------

    /**
     * @param inThrownSqlStates must not be <code>null</code>. the SQL state exceptions
     *                          to be thrown in sequence for the test
     * @param inHandledSqlStates <code>null</code> for all SQL state exceptions handled.
     *
     * @return two element integer array.
     *              element 1 represents the number of non-<code>null</code> exceptions thrown.
     *              element 2 represents the number of non-<code>null</code> exceptions retried.
     */
    @NotNull
    private static int[] getExpectedTestResults(@NotNull Collection<String> inThrownSqlStates,
                                                @Nullable Collection<String> inHandledSqlStates,
                                                @Nullable Integer inMaxRetries) {
        // Models the retry rule. Each handled exception uses one retry and the statement runs
        // again. The first unhandled exception escapes, and so does any exception once retries are
        // used up. The escaping exception is expected to carry the earlier ones on its
        // getNextException chain, so "thrown" means the chain length.
        int firstUnhandledIndex = -1;
        // A null limit counts as no retries.
        int maxRetries = inMaxRetries == null ? 0 : inMaxRetries;
        int numInitialHandled;

        if (inHandledSqlStates != null) {
            numInitialHandled = 0;
            for (String thrownSqlState : inThrownSqlStates) {
                if (inHandledSqlStates.contains(thrownSqlState)) {
                    numInitialHandled++;
                } else {
                    // Here numInitialHandled equals the index of the first unhandled state, for
                    // example 1 for [40001, 40002] when only 40001 is handled.
                    firstUnhandledIndex = numInitialHandled;
                    break;
                }
            }
        } else {
            numInitialHandled = inThrownSqlStates.size();
        }

        final int expectedNumberOfExceptionsThrown;
        // When every state is handled, the call succeeds if the retries cover them all. Otherwise
        // maxRetries + 1 executions fail, e.g. [40001, 40002] with 1 retry gives 2 thrown.
        if (firstUnhandledIndex < 0) {
            expectedNumberOfExceptionsThrown = numInitialHandled <= maxRetries ?
                    0 : (maxRetries + 1);
        } else {
            // Execution stops at the first unhandled state or when retries run out, and the
            // escaping exception adds one. For [40001, 40001, 40002] with 1 retry this gives
            // min(2, 1) + 1 = 2.
            expectedNumberOfExceptionsThrown = Math.min(Math.min(numInitialHandled,
                    firstUnhandledIndex), maxRetries) + 1;
        }

        // Retries actually performed, which also equals the number of retry delays waited. For
        // example, 2 handled states with 3 retries gives 2.
        final int expectedNumberOfExceptionsHandled = Math.min(numInitialHandled, maxRetries);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("calculated expected thrown(%s), handled(%s) " +
                    "for (i:%s,n:%s,M:%s) [%s,%s]", expectedNumberOfExceptionsThrown,
                    expectedNumberOfExceptionsHandled, firstUnhandledIndex, numInitialHandled,
                    maxRetries, inThrownSqlStates, inHandledSqlStates));
        }

        return new int[] {
                expectedNumberOfExceptionsThrown,
                expectedNumberOfExceptionsHandled,
        };
    }

    /**
     * <i>Counts</i> the number of exceptions in the chain of {@link SQLException}s
     * beginning with and including the specified {@link SQLException}.
     *
     * @param inSQLException the first {@link SQLException} in the exception chain
     *
     * @return a non-negative integer indicating how many <i>Chained Exceptions</i>
     *          exist for the specified {@link SQLException}.
     */
    private static int getNumberOfChainedExceptions(@NotNull SQLException inSQLException) {
        int numberOfExceptions = 1; // count the passed in SQLException

        // Follows the SQLException next-exception chain, not getCause.
        for (SQLException sqlException = inSQLException.getNextException();
             sqlException != null; sqlException = sqlException.getNextException()) {
            numberOfExceptions++;
        }

        return numberOfExceptions;
    }

    /**
     * @param inExceptionsToThrow must not be <code>null</code>. the sequence of exceptions
     *                            to be thrown by the returned {@link SqlStatementStrategy}.
     *
     * @return never <code>null</code>
     */
    @NotNull
    private static SqlStatementStrategy getExceptionThrowingSqlStatementStrategy(@NotNull Iterable<? extends Exception> inExceptionsToThrow) {
        // The iterator is created once, outside executeStatement, so each retry continues through
        // the sequence instead of restarting it. Once it is exhausted, executions succeed by
        // returning the event's message.
        final Iterator<? extends Exception> exceptionsToThrowIterator = inExceptionsToThrow.iterator();
        return new SqlStatementStrategy() {
            @Override
            public MuleMessage executeStatement(@NotNull JdbcConnector inConnector,
                                                @NotNull ImmutableEndpoint inEndpoint,
                                                @NotNull MuleEvent inEvent, long inTimeout) throws Exception {
                if (exceptionsToThrowIterator.hasNext()) {
                    final Exception exceptionToThrow = exceptionsToThrowIterator.next();
                    throw exceptionToThrow;
                }

                return inEvent.getMessage();
            }
        };
    }

    // --------------------------------------------------------------------------

    /**
     * exercises the test scenario represented by the specified parameters,
     * and confirms that the behavior of {@link RetryingSqlStatementStrategyWrapper}
     * matches expectations.
     *
     * @param inThrownSqlStates must not be null or empty. the sequence of
     *                          SQL state exceptions to throw for the test.
     *
     * @param inHandledSqlStates the expected sequence of handled SQL state
     *                           exceptions to be handled by the wrapper.
     *                           <code>null</code> for all SQL state exceptions
     *                           handled.
     *
     * @param inExpectedThrownSqlState if a non-<code>null</code> exception is
     *                                 expected to be thrown, this parameter
     *                                 specifies the SQL state of the expected
     *                                 exception, otherwise it must be <code>null</code>.
     *
     * @param inMaxRetries the maximum number retries configured for the retry
     *                     wrapper.
     *
     * @param inRetryDelayMsec the retry delay (msec) configured for the retry
     *                         wrapper.
     *
     * @throws Exception if a problem occurs
     */
    private void basicFunctionalityTestCase(@NotNull Collection<String> inThrownSqlStates,
                                            @Nullable Collection<String> inHandledSqlStates,
                                            @Nullable String inExpectedThrownSqlState,
                                            int inMaxRetries,
                                            @Nullable Long inRetryDelayMsec)
            throws Exception {
        final EciDbSqlStatementStrategyFactory sqlStatementStrategyFactoryWithRetry = new EciDbSqlStatementStrategyFactory();
        sqlStatementStrategyFactoryWithRetry.setStrategyWrapperFactoryFns(ImmutableList.of(new RetryingSqlStatementStrategyWrapperFactoryFn(
                new EciDbSqlStatementExceptionRetryHandler(inMaxRetries, inRetryDelayMsec, inHandledSqlStates))));
        sqlStatementStrategyFactoryWithRetry.setSqlStatementTypeStrategyOverrides(Collections.singletonMap(SQLPREFIX_TEST,
                getExceptionThrowingSqlStatementStrategy(getSqlStateExceptions(inThrownSqlStates))));

        final SqlStatementStrategy testSqlStatementStrategy = sqlStatementStrategyFactoryWithRetry.create(SQLPREFIX_TEST, ANY_PAYLOAD);

        final int expectedNumberOfExceptionsThrown;
        final int expectedNumberOfExceptionsRetried;
        final int[] expectedTestResults = getExpectedTestResults(inThrownSqlStates, inHandledSqlStates, inMaxRetries);
        expectedNumberOfExceptionsThrown = expectedTestResults[0];
        expectedNumberOfExceptionsRetried = expectedTestResults[1];

        final JdbcConnector jdbcConnector = new JdbcConnector(_muleContext);
        final MuleEvent muleEvent = new DefaultMuleEvent(_muleMessage,
                _immutableEndpoint, _muleSession);

        final long minExpectedExecutionTimeMillis = inRetryDelayMsec != null &&
                expectedNumberOfExceptionsRetried > 0 ?
                // ignore the retry delay of the last exception thrown since
                // it is not used when no additional retries will be attempted
                (((long)expectedNumberOfExceptionsRetried) * inRetryDelayMsec) : 0L;

        final long executionStartedTimeMillis = System.currentTimeMillis();
        long executionCompletedTimeMillis;
        try {
            testSqlStatementStrategy.executeStatement(jdbcConnector, _immutableEndpoint, muleEvent, -1L);
            executionCompletedTimeMillis = System.currentTimeMillis();

            if (expectedNumberOfExceptionsThrown != 0) {
                fail(String.format("expected number of exceptions(%s) not thrown",
                        expectedNumberOfExceptionsThrown));
            }

            // Reaching this line means the statement succeeded, so a case that names an expected
            // state is itself misconfigured.
            assertNull("test configuration error: expected thrown state should be null",
                    inExpectedThrownSqlState);
        } catch (SQLException sqlException) {
            // Only SQLException is caught here. Any other exception propagates and the test errors
            // out.
            executionCompletedTimeMillis = System.currentTimeMillis();
            final int actualNumberOfExceptionsThrown = getNumberOfChainedExceptions(sqlException);

            final String sqlStateTestResult = String.format("expectedSQLState(%s), " +
                    "actualSQLState(%s)", inExpectedThrownSqlState, sqlException.getSQLState());
            final String numberOfExceptionsTestResult = String.format("expectedNumberOfExceptionsThrown(%s), " +
                    "actualNumberOfExceptionsThrown(%s)", expectedNumberOfExceptionsThrown,
                    actualNumberOfExceptionsThrown);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("sqlStateTestResult(%s), numberOfExceptionsTestResult(%s)",
                        sqlStateTestResult, numberOfExceptionsTestResult));
            }

            assertEquals(sqlStateTestResult, sqlException.getSQLState(), inExpectedThrownSqlState);
            assertEquals(numberOfExceptionsTestResult, expectedNumberOfExceptionsThrown, actualNumberOfExceptionsThrown);
        }

        final long executionElapsedTimeMillis = executionCompletedTimeMillis - executionStartedTimeMillis;
        final String executionTimeMessage = String.format("statement execution took(%s ms), " +
                "should have taken at least(%s ms - %s ms margin)",
                executionElapsedTimeMillis, minExpectedExecutionTimeMillis, EXPECTED_CLOCK_ERROR_MARGIN_MILLIS);
        // Only a lower bound is checked, and the margin absorbs clock granularity. With 1 retry at
        // 100 ms, anything from 70 ms up passes.
        if (executionElapsedTimeMillis < minExpectedExecutionTimeMillis - EXPECTED_CLOCK_ERROR_MARGIN_MILLIS) {
            fail(String.format("retry delay mechanism failure(%s)", executionTimeMessage));
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(executionTimeMessage);
        }
    }

    /**
     * @param inSqlStatesToThrow must not be <code>null</code>. the SQL states to
     *                           use in creating {@link SQLException} instances.
     *
     * @return the mock {@link SQLException}s matching the SQL states passed in.
     */
    @NotNull
    private Iterable<SQLException> getSqlStateExceptions(@NotNull Iterable<String> inSqlStatesToThrow) {
        final Collection<SQLException> sqlExceptions = new LinkedList<>();

        for (String sqlStateToThrow : inSqlStatesToThrow) {
            // The second argument is the SQL state the handler matches on. The test name in the
            // message links log lines to the running case.
            sqlExceptions.add(new SQLException(String.format("mock SQLState(%s) exception for(%s)",
                    sqlStateToThrow, getName()), sqlStateToThrow));
        }

        return sqlExceptions;
    }

    // --------------------------------------------------------------------------
    // class static data and constants

    private static final Logger LOGGER = Logger.getLogger(EciDbSqlStatementExceptionRetrySaTestSuite.class);
    /**
     * Used both as the override key and as the type passed to create(), so the factory returns the
     * scripted strategy.
     */
    private static final String SQLPREFIX_TEST = "test";
    private static final String ANY_PAYLOAD = "any payload";
    private static final long EXPECTED_CLOCK_ERROR_MARGIN_MILLIS = 30L; // slower systems may need a higher value
    private static final String TEST_EXCEPTION_MESSAGE = "hi there";

    // --------------------------------------------------------------------------

    private MuleContext _muleContext;
    private InboundEndpoint _immutableEndpoint;
    private MuleMessage _muleMessage;
    private MuleSession _muleSession;
}
