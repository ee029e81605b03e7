/*
 * Accumulates SQL script text line by line into a buffer and sends the buffered text to a JDBC
 * Statement as a batch whenever a line equal to the batch delimiter arrives. Blank lines and lines
 * starting with a hyphen are dropped; other lines are trimmed and buffered with a newline after
 * each. Execution clears the buffer first, runs the text as one batch, then turns the statement's
 * SQL warnings into numbered context warnings. Failures are registered as errors on the context
 * rather than thrown.
 */
package com.talbero.control.database;

import com.talbero.control.util.AbstractScriptTextProcessor;
import com.talbero.control.util.ScriptExecutionException;
import com.talbero.framework.util.LogUtils;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Stream oriented text processor for SQL scripts.
 *
 */
public class SqlScriptTextProcessor extends AbstractScriptTextProcessor {

    @Override
    public void submitScriptTextInternal(final @NotNull String inSqlScriptText) {
        // Remove leading and trailing whitespace
        final String trimmedSqlScriptCommand = inSqlScriptText.trim();

        // Skip empty lines
        if (trimmedSqlScriptCommand.isEmpty()) {
            return;
        }

        // Skip single line comments starting with SQL line comment prefix ('-')
        if (trimmedSqlScriptCommand.startsWith(SQLBATCHLINE_COMMENT_PREFIX)) {
            // The check is on a single hyphen, so "--" comments and any other line whose first
            // character is "-" never reach the buffer.
            return;
        }

        // Check for Batch Delimiter (can be used to pick up on Oracle "/" starter)
        if (_batchDelimiter.equals(trimmedSqlScriptCommand.toLowerCase())) {
            // Only the input line is lower-cased, so "GO" or "Go" match a "go" delimiter; the
            // delimiter line itself is never buffered.
            execute();
            return;
        }

        // Append trimmed command line to buffer
        _stringBuffer.append(trimmedSqlScriptCommand);
        // The trailing newline keeps lines separate, e.g. "select 1" then "from dual" buffers as
        // "select 1\nfrom dual\n".
        _stringBuffer.append("\n");
    }

    @Override
    public boolean isPending() {
        return _stringBuffer.length() != 0;
    }

    @Override
    public void executeInternal() {
        final String sqlStatementString = _stringBuffer.toString();
        if (sqlStatementString.isEmpty()) {
            return;
        }

        // The buffer is emptied before execution so a batch that fails is not sent again with the
        // next one.
        _stringBuffer.setLength(0);

        executeSqlBatch(sqlStatementString);
        captureSqlWarnings();
    }


    private void executeSqlBatch(final @NotNull String inSqlBatchText) {
        try {
            // The Statement is reused for every batch, so any earlier batch entries are cleared
            // before the whole buffered text is added as one entry.
            _currentSqlStatement.clearBatch();
            _currentSqlStatement.addBatch(inSqlBatchText);
        }
        catch (SQLException e) {
            getContext().registerError(new ScriptExecutionException("cannot reset SQL batch", e));
            return;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("executing sqlBatchText(%s)", inSqlBatchText));
        }
        final long startTimeMillis = System.currentTimeMillis();
        final int[] results;
        try {
            results = _currentSqlStatement.executeBatch();
        }
        catch (SQLException sqlException) {
            getContext().registerError(new ScriptExecutionException(String.format("exception(%s) thrown while executing SQL batch", sqlException), sqlException));
            return;
        }
        finally {
            // The finally block logs elapsed time whether the batch succeeded or threw.
            final long endTimeMillis = System.currentTimeMillis();

            LogUtils.forceLogAtInfo(LOGGER, String.format("SQL batch executed in(%s ms)", endTimeMillis - startTimeMillis));
        }

        //for each statement we check the result which is returned, appending its 1-based number to the list of failed batch statements if it did not succeed
        final Collection<Integer> failingBatchIndexes = new ArrayList<>(results.length);
        for (int i = 0; i < results.length; i++) {
            // A result of EXECUTE_FAILED at index 0 is reported as statement number 1.
            if (results[i] == Statement.EXECUTE_FAILED) {
                failingBatchIndexes.add(i+1);
            }
        }
        //if there was a failed statement, register an error listing the numbers of those failed statements.
        if (!failingBatchIndexes.isEmpty()) {
            getContext().registerError(new ScriptExecutionException("failing batch statement number(s): " + failingBatchIndexes));
        }

    }

    private void captureSqlWarnings() {
        final SQLWarning sqlWarnings;
        try {
            sqlWarnings = _currentSqlStatement.getWarnings();
        }
        catch (SQLException sqlException) {
            getContext().registerError(new ScriptExecutionException("exception encountered while retrieving SQL warnings", sqlException));
            return;
        }

        if (sqlWarnings != null) {
            //
            // repeated warnings are collapsed into a single registered warning
            // qualified with its repeat count.
            //
            final Map<String, Integer> repeatingComplaintMap = new LinkedHashMap<>(16);
            for (SQLWarning sqlWarning = sqlWarnings; sqlWarning != null; sqlWarning = sqlWarning.getNextWarning()) {
                final int errorCode = sqlWarning.getErrorCode();
                final String sqlState = sqlWarning.getSQLState();
                // Warnings with error code 0 and no SQLState are ignored.
                if (errorCode != 0 || sqlState != null) {
                    final String key = String.format("errorCode(%s), SQLState(%s), message(%s)", errorCode, sqlState, sqlWarning.getMessage());
                    // The key combines code, state and message, so only fully identical warnings
                    // are counted together; the LinkedHashMap keeps first-seen order.
                    final Integer complaintCount = repeatingComplaintMap.get(key);
                    repeatingComplaintMap.put(key, (complaintCount == null) ? 1 : complaintCount + 1);
                }
            }

            if (!repeatingComplaintMap.isEmpty()) {
                int i = 0;
                for (final Map.Entry<String, Integer> repeatingComplaintEntry : repeatingComplaintMap.entrySet()) {
                    final int repeatingComplaintCount = repeatingComplaintEntry.getValue();
                    final String repeatingComplaintQualifier = (repeatingComplaintCount > 1) ? String.format("(x%s) ", repeatingComplaintCount) : "";
                    // For example the chain A, A, B registers "1.) (x2) " followed by A's key and
                    // "2.) " followed by B's key.
                    getContext().registerWarning(String.format("%s.) %s%s", ++i, repeatingComplaintQualifier, repeatingComplaintEntry.getKey()));
                }
            }
        }
    }

    public SqlScriptTextProcessor(final @NotNull Context inContext,
                                  final @NotNull Statement inOutStatement,
                                  final @NotNull String inBatchDelimiter) {
        super(inContext);
        _currentSqlStatement = inOutStatement;
        _batchDelimiter = inBatchDelimiter;
        // 2048 is only the starting capacity; the buffer grows as longer batches are appended.
        _stringBuffer = new StringBuffer(2048);
    }


    private static final Logger LOGGER = Logger.getLogger(SqlScriptTextProcessor.class);

    private static final String SQLBATCHLINE_COMMENT_PREFIX = "-";

    private final Statement _currentSqlStatement;
    private final StringBuffer _stringBuffer;
    /**
     * Compared against lower-cased input, so it must be given in lower case to match.
     */
    private final String _batchDelimiter;

}
