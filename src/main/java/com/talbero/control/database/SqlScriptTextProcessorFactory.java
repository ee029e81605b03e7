/*
 * Maps a `DatabaseType` to the script text processor that understands that database's script
 * syntax. Each processor is built with the caller's statement, runner and scripts folder.
 */
package com.talbero.control.database;

import com.talbero.framework.persistence.DatabaseType;

import java.io.File;
import java.sql.Statement;

import org.jetbrains.annotations.NotNull;

public final class SqlScriptTextProcessorFactory {

    @NotNull public static ISqlScriptTextProcessor createScriptTextProcessor(@NotNull DatabaseType inDatabaseType,
                                                                             @NotNull Statement inSqlStatement,
                                                                             @NotNull ScriptRunnerUtil inScriptRunnerUtil,
                                                                             @NotNull File inScriptsDir) {
        // Only SQLSERVER and ORACLE are handled. Every processor receives the same three
        // collaborators, so it can run commands on the statement and call back into the runner.
        if (DatabaseType.SQLSERVER.equals(inDatabaseType)) {
            return new SQLServerSqlCmdScriptTextProcessor(inSqlStatement, inScriptRunnerUtil, inScriptsDir);
        }
        if (DatabaseType.ORACLE.equals(inDatabaseType)) {
            return new OracleSqlCmdScriptTextProcessor(inSqlStatement, inScriptRunnerUtil, inScriptsDir);
        }
        // Any other type fails here with its name as the message.
        throw new UnsupportedOperationException(inDatabaseType.toString());
    }

    /**
     * The private constructor keeps this a static-only factory.
     */
    private SqlScriptTextProcessorFactory() {
    }
}
