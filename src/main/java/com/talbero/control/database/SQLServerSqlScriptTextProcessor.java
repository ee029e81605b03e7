/*
 * Gathers script lines into a buffer and runs the buffer as one JDBC batch whenever a line reading
 * "go" in any case arrives, and once more at tearDown for trailing text. Lines are trimmed; blank
 * lines and lines starting with "-" are skipped, and kept lines are appended with a newline. After
 * execution, any failed entry raises an SQLException, and the first statement warning is logged.
 */
package com.talbero.control.database;

import com.talbero.framework.util.LogUtils;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SQLServerSqlScriptTextProcessor implements ISqlScriptTextProcessor {
    public SQLServerSqlScriptTextProcessor(@NotNull Statement inOutStatement) {
        _statement = inOutStatement;
    }

    @Override
    public void setUp() {
        _stringBuffer.setLength(0);
    }

    @Override
    public void processSqlScriptText(@NotNull String inSqlScriptText) throws SQLException {
        String trimmedSqlScriptCommand = inSqlScriptText.trim();

        // Any leading minus marks a comment, so a line such as "-1" is skipped as well.
        if ((trimmedSqlScriptCommand.isEmpty()) || (trimmedSqlScriptCommand.startsWith("-"))) {
            return;
        }

        // "GO" and "Go" match, but "go 5" or "GO;" do not match and are appended as SQL text.
        if ("go".equals(trimmedSqlScriptCommand.toLowerCase())) {
            executeBatchText();
        } else {
            _stringBuffer.append(trimmedSqlScriptCommand);
            _stringBuffer.append("\n");
        }
    }

    @Override
    public void tearDown() throws SQLException {
        executeBatchText(); // handle any non-go terminated statements that appear last
    }

    private void executeBatchText() throws SQLException {
        String sqlStatementString = _stringBuffer.toString();
        // An empty buffer does nothing, so consecutive "go" lines or an already-flushed tearDown
        // issue no batch.
        if (sqlStatementString.isEmpty()) {
            return;
        }
        // The buffer is cleared before executing, so if the batch throws, the same text is not
        // resent at tearDown.
        _stringBuffer.setLength(0);
        LOGGER.debug("batch text: " + sqlStatementString);

        // Each batch carries a single string, and clearing afterwards keeps later calls from
        // re-running it.
        _statement.addBatch(sqlStatementString);
        executeBatchStatement(_statement);
        _statement.clearBatch();
    }

    private void executeBatchStatement(@NotNull Statement inStatement) throws SQLException {
        // One status comes back per batch entry. Any EXECUTE_FAILED leads to collecting all
        // failing indices; for example, results {EXECUTE_FAILED} give "[0]".
        int[] results = inStatement.executeBatch();

        for (int result : results) {
            if (result == Statement.EXECUTE_FAILED) {
                List<Integer> failingBatchIndexes = new ArrayList<>();
                for (int i = 0; i < results.length; i++) {
                    if (results[i] == Statement.EXECUTE_FAILED) {
                        failingBatchIndexes.add(i);
                    }
                }
                throw new SQLException("indices of failing batch statement(s): " + failingBatchIndexes);
            }
        }

        // Only the first warning's message is logged.
        SQLWarning sqlWarning = inStatement.getWarnings();
        if (null != sqlWarning) {
            LogUtils.forceLogAtInfo(LOGGER, sqlWarning.getMessage());
        }
    }

    private final Statement _statement;
    private final StringBuffer _stringBuffer = new StringBuffer();

    private static final Logger LOGGER = Logger.getLogger(SQLServerSqlScriptTextProcessor.class);
}
