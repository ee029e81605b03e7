/*
 * Gathers script lines into a buffer and runs the buffer as one JDBC batch each time a line
 * consisting only of "/" arrives, and once more at tearDown for trailing text. Each line is
 * trimmed first; blank lines and lines starting with "-" are skipped, and kept lines are appended
 * with a newline. After execution, any failed batch entry raises an SQLException, and the
 * statement's first warning is logged.
 */
package com.talbero.control.database;

import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OracleSqlScriptTextProcessor implements ISqlScriptTextProcessor {
    public OracleSqlScriptTextProcessor(@NotNull Statement inOutStatement) {
        _statement = inOutStatement;
    }

    @Override
    public void setUp() throws IOException, SQLException {
        _stringBuffer.setLength(0);
    }

    @Override
    public void processSqlScriptText(@NotNull String inSqlScriptText) throws IOException, SQLException {
        String trimmedSqlScriptCommand = inSqlScriptText.trim();
        // Any line starting with "-" counts as a comment, not only lines starting with "--".
        if ((trimmedSqlScriptCommand.isEmpty()) || (trimmedSqlScriptCommand.startsWith("-"))) {
            return;
        }
        // Only a line that is exactly "/" after trimming ends a batch. A slash at the end of an
        // SQL line stays in the buffer as text.
        if ("/".equals(trimmedSqlScriptCommand.toLowerCase())) {
            executeBatchText(null);
        } else {
            _stringBuffer.append(trimmedSqlScriptCommand);
            _stringBuffer.append("\n");
        }
    }

    @Override
    public void tearDown() throws IOException, SQLException {
        executeBatchText(null); // handle any non-'/' terminated statements that appear last
    }

    private void executeBatchText(@Nullable String inCommit) throws SQLException {
        if (null != inCommit) {
            _stringBuffer.append(inCommit);
        }
        String sqlStatementString = _stringBuffer.toString();
        // An empty buffer returns without touching the statement. This makes a second "/" in a
        // row, or a tearDown with nothing pending, do nothing.
        if (sqlStatementString.isEmpty()) {
            return;
        }
        // The buffer is cleared before execution, so text from a batch that throws is not run
        // again at tearDown.
        _stringBuffer.setLength(0);
        LOGGER.debug("batch text: " + sqlStatementString);
        // Each batch holds exactly one SQL string, and clearing afterwards leaves the statement
        // empty for the next call.
        _statement.addBatch(sqlStatementString);
        executeBatchStatement(_statement);
        _statement.clearBatch();
    }

    private void executeBatchStatement(@NotNull Statement inStatement) throws SQLException {
        // executeBatch returns one status per entry. On the first EXECUTE_FAILED, every failing
        // index is collected into the message; for example, results {1, EXECUTE_FAILED} give
        // "[1]".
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

        // Only the first warning's message is logged; warnings chained after it are not read.
        SQLWarning sqlWarning = inStatement.getWarnings();
        if (null != sqlWarning) {
            LogUtils.forceLogAtInfo(LOGGER, sqlWarning.getMessage());
        }
    }

    private final Statement _statement;
    private final StringBuffer _stringBuffer = new StringBuffer();

    private static final Logger LOGGER = Logger.getLogger(OracleSqlScriptTextProcessor.class);
}
