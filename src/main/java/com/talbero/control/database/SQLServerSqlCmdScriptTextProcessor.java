/*
 * Handles sqlcmd-style lines before they reach SQLServerSqlScriptTextProcessor. ":r" includes
 * another script from the scripts directory through a fresh nested processor that shares the
 * statement and runner, and ":exit" ends the rest of this script. Other colon commands are logged
 * and ignored, and all remaining lines go to the wrapped processor.
 */
package com.talbero.control.database;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SQLServerSqlCmdScriptTextProcessor implements ISqlScriptTextProcessor {
    public SQLServerSqlCmdScriptTextProcessor(
            @NotNull Statement inOutStatement,
            @NotNull ScriptRunnerUtil inScriptRunner,
            @NotNull File inScriptsDir) {
        _statement = inOutStatement;
        _sqlScriptRunner = inScriptRunner;
        _scriptsDir = inScriptsDir;
        _sqlServerSqlScriptProcessor = new SQLServerSqlScriptTextProcessor(inOutStatement);
    }

    @Override
    public void setUp() throws IOException, SQLException {
        _sqlServerSqlScriptProcessor.setUp();
        _isExited = false;
    }

    @Override
    public void processSqlScriptText(@NotNull String inSqlScriptText) throws IOException, SQLException {
        if (_isExited) {
            String trimmedSqlScriptCommand = inSqlScriptText.trim();
            // After exit, only lines starting with "--" count as comments for the warning, while
            // the wrapped processor skips any line starting with "-".
            if ((!trimmedSqlScriptCommand.isEmpty()) && (!trimmedSqlScriptCommand.startsWith("--"))) {
                LOGGER.warn("script exited; ignoring '" + inSqlScriptText + "'");
            }
            return;
        }

        // TODO add support for other sqlcmd commands as required
        if (inSqlScriptText.startsWith(":")) {
            if (inSqlScriptText.startsWith(":r")) {
                // substring(3) drops ":r" plus one following character, so ":r setup.sql" names
                // scriptsDir/setup.sql. The nested processor has its own exit flag.
                _sqlScriptRunner.executeSqlScripts(
                        new SQLServerSqlCmdScriptTextProcessor(_statement, _sqlScriptRunner, _scriptsDir),
                        new File(_scriptsDir, inSqlScriptText.substring(3)));
            } else if (inSqlScriptText.startsWith(":exit")) {
                // Any line beginning ":exit", such as ":exit(0)", sets the flag; nothing after it
                // is executed.
                _isExited = true;
            } else {
                LOGGER.warn("unsupported 'sqlcmd' command ignored: '" + inSqlScriptText + "'");
            }
        } else {
            _sqlServerSqlScriptProcessor.processSqlScriptText(inSqlScriptText);
        }
    }

    @Override
    public void tearDown() throws IOException, SQLException {
        // Flushing still happens after an exit, so text buffered before the exit runs.
        _sqlServerSqlScriptProcessor.tearDown();
    }

    private final ScriptRunnerUtil _sqlScriptRunner;
    private final SQLServerSqlScriptTextProcessor _sqlServerSqlScriptProcessor;
    private final Statement _statement;
    private final File _scriptsDir;
    private boolean _isExited;
    private static final Logger LOGGER = Logger.getLogger(SQLServerSqlCmdScriptTextProcessor.class);
}
