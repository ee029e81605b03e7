/*
 * Runs a text of the form "batch s1;s2;...;" as a series of separate SQL statements on one
 * connector and event. executeStatement checks the endpoint's statement against the batch prefix
 * and splits the rest at semicolons. For each piece, it builds an outbound jdbc endpoint and asks
 * the injected factory for a strategy to run it with the same connector, event and timeout. A
 * failing statement is logged and the loop goes on, so later statements still run. apply lets a
 * predicate-driven factory pick this strategy for matching text.
 */
package com.talbero.control.database.esb.mule;

import com.talbero.control.util.ExceptionUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.EndpointFactory;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.sqlstrategy.DefaultSqlStatementStrategyFactory;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategyFactory;

/**
 * <p>
 * supports the following batch execution semantics:
 * <code>
 *     batch sql-statement1;sql-statement2;sql-statement3;...;sql-statementN;
 * </code>
 * </p>
 */
public class BatchSqlStatementStrategy implements PredicatedSqlStatementStrategy
{
    /**
     * With Mule's default factory, each statement in the batch gets the stock strategy for its SQL
     * type.
     */
    public BatchSqlStatementStrategy()
    {
        this(new DefaultSqlStatementStrategyFactory());
    }

    public BatchSqlStatementStrategy(@NotNull SqlStatementStrategyFactory inSqlStatementStrategyFactory)
    {
        _sqlStatementStrategyFactory = inSqlStatementStrategyFactory;
    }

    /**
     * Null gives false. The match ignores case and must cover the whole text, so "BATCH x;"
     * qualifies but " batch x;" with a leading space does not.
     */
    @Override
    public boolean apply(@Nullable String inCandidateSql)
    {
        return inCandidateSql != null && BATCH_PATTERN.matcher(inCandidateSql).matches();
    }

    @Override
    public MuleMessage executeStatement(@NotNull JdbcConnector inConnector, @NotNull ImmutableEndpoint inEndpoint, @NotNull MuleEvent inEvent, long inTimeout) throws IllegalArgumentException
    {
        final String sqlText = inConnector.getStatement(inEndpoint);

        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace(String.format("received(%s)", sqlText));
        }

        final Matcher batchMatcher = BATCH_PATTERN.matcher(sqlText);

        // Text that is not a batch is rejected with IllegalArgumentException before any statement
        // runs.
        if (!batchMatcher.matches())
        {
            throw new IllegalArgumentException(String.format("can't execute(%s)", sqlText));
        }

        final String batchText = batchMatcher.group(1);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("batchText(%s)", batchText));
        }

        final MuleMessage message = inEvent.getMessage();
        // The payload is read once and handed to the factory for every statement in the batch.
        final Object payload = message.getPayload();

        final EndpointFactory endpointFactory = inEvent.getMuleContext().getEndpointFactory();

        // find yields each run of non-semicolon characters that ends in ';'. For example, "delete
        // from a; silently drop table t;" yields "delete from a" and " silently drop table t".
        // Text after the last semicolon has no terminator and is never executed.
        final Matcher statementMatcher = BATCH_STATEMENT_PATTERN.matcher(batchText);

        while (statementMatcher.find())
        {
            final String batchStatement = statementMatcher.group(1);
            final String trimmedStatement = batchStatement.trim();
            final Matcher silentlyMatcher = SILENTLY_STATEMENT_PATTERN.matcher(trimmedStatement);
            final String silentlyLogmsgPrefix;
            final String sqlToExecute;

            // A case-insensitive "silently" prefix followed by whitespace is stripped from the
            // SQL. It only changes how a failure of that statement is logged.
            if (silentlyMatcher.matches())
            {
                silentlyLogmsgPrefix = "silently ";
                sqlToExecute = silentlyMatcher.group(1);
            }
            else
            {
                silentlyLogmsgPrefix = "";
                sqlToExecute = trimmedStatement;
            }

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug(String.format("%sexecuting(%s)", silentlyLogmsgPrefix, sqlToExecute));
            }

            try
            {
                // Each statement gets its own endpoint whose address carries the SQL, because the
                // delegate strategy reads the statement to run from the endpoint it is given.
                final ImmutableEndpoint endpoint = endpointFactory.getOutboundEndpoint("jdbc://" + sqlToExecute);
                final SqlStatementStrategy sqlStatementStrategy = _sqlStatementStrategyFactory.create(sqlToExecute, payload);

                // The message each statement returns is discarded.
                sqlStatementStrategy.executeStatement(inConnector, endpoint, inEvent, inTimeout);
            }
            catch (Exception e)
            {
                // A plain statement's failure is logged at error with the stack trace. A silent
                // statement's failure is logged only at debug, without it. In both cases the
                // exception is swallowed and the next statement runs.
                final String caughtThrowableMessage = ExceptionUtils.getCaughtThrowableMessage(e, "caught");

                if (silentlyLogmsgPrefix.isEmpty())
                {
                    LOGGER.error(caughtThrowableMessage, e);
                }
                else if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug(caughtThrowableMessage);
                }
            }
        }


        // The reply wraps the incoming payload in a new message built from the incoming one, so no
        // statement result reaches the caller.
        final MuleMessage resultMessage = new DefaultMuleMessage(message.getPayload(), message, inEvent.getMuleContext());

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("returning(%s)", resultMessage));
        }

        return resultMessage;
    }

    private static final Logger LOGGER = Logger.getLogger(BatchSqlStatementStrategy.class);

    /**
     * Group 1 is everything after "batch" and one whitespace character. Without DOTALL, '.' does
     * not cross line breaks, so batch text that spans lines fails to match.
     */
    private static final Pattern BATCH_PATTERN = Pattern.compile("^batch\\s(.*)$", Pattern.CASE_INSENSITIVE);

    private static final Pattern SILENTLY_STATEMENT_PATTERN = Pattern.compile("^silently\\s(.*)$", Pattern.CASE_INSENSITIVE);

    private static final Pattern BATCH_STATEMENT_PATTERN = Pattern.compile("([^;]*);");

    private final SqlStatementStrategyFactory _sqlStatementStrategyFactory;
}
