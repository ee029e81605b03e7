/*
 * Runs an insert through the connector's query runner, asks it for the generated key of a named
 * column, and writes that key back into the event's Map payload. Two maps must be configured
 * first. One maps a connector name to the primary-key column passed to the runner. The other maps
 * the payload's ECIMESSAGETYPE value to the payload entry that receives the key. Commit and
 * rollback happen here only when no Mule transaction is active; otherwise the connection is left
 * to the transaction.
 */
package com.talbero.control.database.esb.mule;

import com.google.common.base.Preconditions;
import com.talbero.control.database.GeneratedKeyQueryRunner;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.transaction.Transaction;
import org.mule.transaction.TransactionCoordination;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.JdbcUtils;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;
import org.springframework.jdbc.support.KeyHolder;

public class InsertAndGetKeySqlStatementStrategy implements SqlStatementStrategy
{
    @SuppressWarnings("unchecked")
    @Override
    public MuleMessage executeStatement(@NotNull JdbcConnector inConnector, @NotNull ImmutableEndpoint inEndpoint, @NotNull MuleEvent inEvent, long inTimeout) throws Exception
    {
        // Both maps must be set; otherwise IllegalStateException is thrown before any database
        // work.
        Preconditions.checkState((_primaryKeyColumnNameForConnector != null) && (_generatedKeyColumnName != null), BEAN_NOT_INITIALIZED);

        // The execution instance supplies the final SQL text and parameter values derived from the
        // endpoint and event.
        final MuleSqlExecutionInstance muleSqlExecutionInstance = new MuleSqlExecutionInstance(inConnector, inEndpoint, inEvent).init();
        // The transaction is looked up first; null means this method owns commit or rollback of
        // the connection.
        final Transaction transaction = TransactionCoordination.getInstance().getTransaction();
        Connection connection = null;

        final KeyHolder keyHolder;
        
        try
        {
            connection = inConnector.getConnection();
            
            // The key column is chosen by the name of the endpoint's connector; a name missing
            // from the map passes a null column name to the runner.
            final String primaryKeyColumnName = _primaryKeyColumnNameForConnector.get(inEndpoint.getConnector().getName());
            final String sql = muleSqlExecutionInstance.getSqlStatement();
            final Object[] paramValues = muleSqlExecutionInstance.getParamValues();
    
            // The connector's query runner for this endpoint must be a GeneratedKeyQueryRunner;
            // any other runner makes the cast throw ClassCastException before the insert.
            keyHolder = ((GeneratedKeyQueryRunner)inConnector.getQueryRunnerFor(inEndpoint)).insert(inConnector.getDataSource(), connection, sql, paramValues, primaryKeyColumnName);
    
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("SQL UPDATE: " + sql + ", params = " + Arrays.toString(paramValues));
            }

            // Outside a transaction, a successful insert is committed and the connection closed
            // here.
            if (transaction == null)
            {
                JdbcUtils.commitAndClose(connection);
            }
    
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("MuleEvent dispatched successfully");
            }
        }
        catch (SQLException exception)
        {
            LOGGER.error(String.format("caught exception(%s(%s)) while executing statement(%s) for MuleEvent(%s)", exception.getClass(), exception.getMessage(), muleSqlExecutionInstance.getMuleStatement(), inEvent));

            // Outside a transaction, a failed insert is rolled back and its connection closed. The
            // exception is then rethrown, so the caller still sees the failure after it is logged.
            if (transaction == null)
            {
                JdbcUtils.rollbackAndClose(connection);
            }
            
            throw exception;
        }
        
        final MuleMessage message = inEvent.getMessage();
        // The payload must be a Map of String to Object; the cast is unchecked, hence the
        // suppression. The map is modified in place.
        final Map<String, Object> mapPayload = (Map<String, Object>)message.getPayload();
        final @NotNull List<Map<String, Object>> resultKeyList = keyHolder.getKeyList();

        // A key is written only when exactly one single-column numeric key came back; otherwise
        // the payload is returned unchanged.
        if (isGeneratedKeyAvailable(resultKeyList))
        {
            final Number keyAsNumber = keyHolder.getKey();
            // The message type's string picks the target entry. For example, type "ORDER" mapped
            // to "ORDER_ID" with generated key 42 puts ORDER_ID = 42L into the payload.
            final String columnName = _generatedKeyColumnName.get(mapPayload.get("ECIMESSAGETYPE").toString());
            
            mapPayload.put(columnName, keyAsNumber.longValue());
        }
        
        message.setPayload(mapPayload);
        
        return message;
    }
    
    /**
     * The setters keep unmodifiable views, so later changes to the caller's maps still show
     * through.
     */
    public void setPrimaryKeyColumnNameForConnector(@NotNull Map<String, String> inPrimaryKeyColumnNameForConnector)
    {
        _primaryKeyColumnNameForConnector = Collections.unmodifiableMap(inPrimaryKeyColumnNameForConnector);
    }

    public void setGeneratedKeyColumnName(@NotNull Map<String, String> inGeneratedKeyColumnName)
    {
        _generatedKeyColumnName = Collections.unmodifiableMap(inGeneratedKeyColumnName);
    }

    /**
     * Example results: [{ID=42}] gives true; [], [{ID=42, SEQ=7}] and [{ID="42"}] all give false,
     * the last because its value is not a Number.
     */
    private static boolean isGeneratedKeyAvailable(@NotNull List<Map<String, Object>> inResultKeyList)
    {
        if (inResultKeyList.size() != 1)
        {
            return false;
        }

        final Map<String, Object> keyMap = inResultKeyList.get(0);

        if (keyMap == null || keyMap.size() != 1)
        {
            return false;
        }

        final Iterator<?> valueIterator = keyMap.values().iterator();

        return valueIterator.hasNext() && (valueIterator.next() instanceof Number);
    }

    private static final Logger LOGGER = Logger.getLogger(InsertAndGetKeySqlStatementStrategy.class);

    private static final String BEAN_NOT_INITIALIZED = "bean not initialized";

    private Map<String, String> _primaryKeyColumnNameForConnector;

    private Map<String, String> _generatedKeyColumnName;
}
