/*
 * Adds script commands on top of OracleSqlScriptTextProcessor. A line starting with "@" runs
 * another file from the scripts directory through a new nested processor that shares the statement
 * and runner. A line starting with "exit" stops further processing, and every other line goes to
 * the wrapped processor. setUp must run before any processing, and tearDown flushes the wrapped
 * processor's pending text.
 */
package com.talbero.control.database;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class OracleSqlCmdScriptTextProcessor implements ISqlScriptTextProcessor {
    public OracleSqlCmdScriptTextProcessor(
            @NotNull Statement inOutStatement,
            @NotNull ScriptRunnerUtil inScriptRunner,
            @NotNull File inScriptsDir) {
        _statement = inOutStatement;
        _sqlScriptRunner = inScriptRunner;
        _scriptsDir = inScriptsDir;
        _oracleSqlScriptProcessor = new OracleSqlScriptTextProcessor(inOutStatement);
    }

    @Override
    public void setUp() throws IOException, SQLException {
        _oracleSqlScriptProcessor.setUp();
        _isExited = false;
    }

    @Override
    public void processSqlScriptText(@NotNull String inSqlScriptText) throws IOException, SQLException {
        // After exit, every line is dropped. Only non-blank lines not starting with "-" produce a
        // warning.
        if (_isExited) {
            String trimmedSqlScriptCommand = inSqlScriptText.trim();
            if ((!trimmedSqlScriptCommand.isEmpty()) && (!trimmedSqlScriptCommand.startsWith("-"))) {
                LOGGER.warn("script exited; ignoring '" + inSqlScriptText + "'");
            }
            return;
        }

        // The check runs on the untrimmed text, so an indented "@" line goes through as SQL. For
        // example, "@init.sql" runs scriptsDir/init.sql with its own processor, so an exit inside
        // it does not stop this script.
        if (inSqlScriptText.startsWith("@")) {
            _sqlScriptRunner.executeSqlScripts(
                    new OracleSqlCmdScriptTextProcessor(_statement, _sqlScriptRunner, _scriptsDir),
                    new File(_scriptsDir, inSqlScriptText.substring(1)));
        } else if (inSqlScriptText.startsWith("exit".trim())) {
            // The match is a case-sensitive prefix test, so "exit;" and any other line beginning
            // with those four letters set the flag.
            _isExited = true;
        } else {
            _oracleSqlScriptProcessor.processSqlScriptText(inSqlScriptText);
        }
    }

    @Override
    public void tearDown() throws IOException, SQLException {
        // tearDown still runs after an exit, so text buffered before the exit is executed.
        _oracleSqlScriptProcessor.tearDown();
    }

    private final ScriptRunnerUtil _sqlScriptRunner;
    private final OracleSqlScriptTextProcessor _oracleSqlScriptProcessor;
    private final Statement _statement;
    private final File _scriptsDir;
    private boolean _isExited;
    private static final Logger LOGGER = Logger.getLogger(OracleSqlCmdScriptTextProcessor.class);
}
