/*
 * Runs SQL script files against a database connection, one line at a time. `main` picks a script
 * file and its folder, either from the first argument or from a default location. It then opens a
 * connection through the "teams1" JDBC adapter and hands everything to `executeSqlCmdScripts`.
 * That method creates one `Statement` and gets a database-specific processor from
 * `SqlScriptTextProcessorFactory`, passing along this runner and the folder. It then runs each
 * file through `executeSqlScript`, which feeds every comment-free line of a file to the processor
 * between its `setUp` and `tearDown` calls.
 */
package com.talbero.control.database;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.teams.JdbcEciAdapter;
import com.talbero.control.util.io.CommentSkippingReader;
import com.talbero.framework.persistence.DatabaseType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ScriptRunnerUtil {

    private static final Logger LOGGER = Logger.getLogger(ScriptRunnerUtil.class);

    public static void main(@NotNull String[] inArgs) throws IOException, SQLException {
        // Raising the level to WARN hides the per-file debug and info messages when the tool runs
        // from the command line.
        LOGGER.setLevel(Level.WARN);
        File sqlFile;
        File scriptsDir;
        if (inArgs.length > 0) {
            Path userPath = Paths.get(inArgs[0]).toAbsolutePath();
            sqlFile = userPath.toFile();
            // The folder handed to the processor is the given file's own parent folder, taken from
            // the absolute path.
            scriptsDir = userPath.getParent().toFile();
        } else {
            // The default location is resolved against the parent of the working directory, so it
            // only works when launched from a sibling folder.
            File n4AppDir = new File("..");
            scriptsDir = new File(n4AppDir, "control/database/teams/scripts");
            sqlFile = new File(scriptsDir, "rebuild-teamsdb.sqlcmd");
        }

        JdbcEciAdapter jdbcEciAdapter = EciConfigurationHelper.getEciConfiguration().
                getEciAdapter(JdbcEciAdapter.class, "teams1");

        final ScriptRunnerUtil scriptRunnerUtil = new ScriptRunnerUtil();
        // Try-with-resources closes the connection once every script has run, or as soon as one
        // throws.
        try (final Connection connection = jdbcEciAdapter.getJdbcEciConnection().getDataSource().getConnection()) {
            scriptRunnerUtil.executeSqlCmdScripts(connection, scriptsDir, DatabaseType.SQLSERVER, sqlFile);
        }
    }

    public void executeSqlCmdScripts(@NotNull Connection inConnection, @NotNull File inScriptsDir,
                                     @NotNull DatabaseType inDatabaseType, @NotNull File... inSQLServerScripts)
            throws IOException, SQLException {
        // This single statement is shared by the processor across all the given scripts and is
        // closed only after the last one.
        try (Statement sqlStatement = inConnection.createStatement()) {
            ISqlScriptTextProcessor sqlScriptTextProcessor = SqlScriptTextProcessorFactory.
                    createScriptTextProcessor(inDatabaseType, sqlStatement, this, inScriptsDir);
            executeSqlScripts(sqlScriptTextProcessor, inSQLServerScripts);
        }
    }

    public void executeSqlScripts(@NotNull ISqlScriptTextProcessor inSqlScriptTextProcessor, @NotNull File... inSqlScripts)
            throws IOException, SQLException {
        // Scripts run in argument order. An empty array does nothing, and an exception from one
        // script skips all the later ones.
        for (File sqlScript : inSqlScripts) {
            LOGGER.debug("processing: " + sqlScript);
            executeSqlScript(inSqlScriptTextProcessor, sqlScript);
            LOGGER.info("processed: " + sqlScript);
        }
    }

    public void executeSqlScript(@NotNull ISqlScriptTextProcessor inSqlScriptTextProcessor, @NotNull File inSqlFile)
            throws IOException, SQLException {
        // `setUp` runs before the file is opened, so the `finally` still calls `tearDown` when the
        // file is missing and `FileReader` throws.
        inSqlScriptTextProcessor.setUp();
        try {
            try (FileReader sqlFileReader = new FileReader(inSqlFile)) {
                try (BufferedReader bufferedFileReader = new BufferedReader(sqlFileReader)) {
                    try (CommentSkippingReader commentSkippingReader = new CommentSkippingReader(bufferedFileReader)) {
                        try (BufferedReader bufferedCommentSkippingReader = new BufferedReader(commentSkippingReader)) {
                            String sqlScriptCommand;
                            // Each line arrives with comments already removed by
                            // `CommentSkippingReader`, and the processor decides how lines are
                            // grouped into commands.
                            while ((sqlScriptCommand = bufferedCommentSkippingReader.readLine()) != null) {
                                inSqlScriptTextProcessor.processSqlScriptText(sqlScriptCommand);
                            }
                        }
                    }
                }
            }
        } finally {
            inSqlScriptTextProcessor.tearDown();
        }
    }
}
