/*
 * Chooses the SQL script text processor for a script run from two script variables: "db_type" must
 * hold a DatabaseType and "jdbc_statement" a JDBC Statement. SQL Server gets a
 * SqlcmdScriptTextProcessor whose batches end at "go", Oracle gets a SqlplusScriptTextProcessor
 * whose batches end at "/", and any other type fails with ScriptExecutionException. Either outer
 * processor receives a supplier that builds SqlScriptTextProcessor instances bound to the caller's
 * context, statement and chosen delimiter, so all batch execution goes through that one statement.
 */
package com.talbero.control.database;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.talbero.control.util.AbstractScriptTextProcessor;
import com.talbero.control.util.DistributionFolderBuilderFactory;
import com.talbero.control.util.IScriptFileProcessor;
import com.talbero.control.util.ScriptExecutionException;
import com.talbero.control.util.SqlcmdScriptTextProcessor;
import com.talbero.control.util.SqlplusScriptTextProcessor;
import com.talbero.framework.persistence.DatabaseType;

import java.sql.Statement;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlDistributionFolderBuilderFactory extends DistributionFolderBuilderFactory {

    /**
     * Database type script variable name.
     */
    public static final String SCRIPTVAR_DATABASE_TYPE = "db_type";

    /**
     * JDBC statement script variable name.
     */
    public static final String SCRIPTVAR_JDBC_STATEMENT = "jdbc_statement";


    /**
     * Both variables are read from inOutScriptVars, so callers must put them there before a
     * processor is requested; a missing or wrongly typed value throws IllegalArgumentException
     * whose message is the variable name.
     */
    @Override
    protected @NotNull AbstractScriptTextProcessor getPassthruScriptTextProcessor(final @NotNull IScriptFileProcessor<AbstractScriptTextProcessor> inSqlScriptFileProcessor,
                                                                                  final @NotNull Map<String, Object> inOutScriptVars,
                                                                                  final @Nullable String inScriptsDirVarname,
                                                                                  final @NotNull AbstractScriptTextProcessor.Context inContext) throws ScriptExecutionException {
        final Object databaseTypeParam = inOutScriptVars.get(SCRIPTVAR_DATABASE_TYPE);
        Preconditions.checkArgument(databaseTypeParam instanceof DatabaseType, SCRIPTVAR_DATABASE_TYPE);
        final DatabaseType databaseType = (DatabaseType) databaseTypeParam;

        final Object statementParam = inOutScriptVars.get(SCRIPTVAR_JDBC_STATEMENT);
        Preconditions.checkArgument(statementParam instanceof Statement, SCRIPTVAR_JDBC_STATEMENT);
        final Statement statement = (Statement) statementParam;

        final AbstractScriptTextProcessor sqlScriptProcessor;
        // The instanceof check above rules out null, so this branch only sees real DatabaseType
        // values; for example SQLSERVER yields the "go" delimiter.
        if (DatabaseType.SQLSERVER.equals(databaseType)) {
            sqlScriptProcessor = new SqlcmdScriptTextProcessor(inScriptsDirVarname,
                                                               inOutScriptVars,
                                                               createJdbcSqlBatchProcessorFactory(inContext, statement,
                                                                                                  "go"),
                                                               inSqlScriptFileProcessor);
        }
        else if (DatabaseType.ORACLE.equals(databaseType)) {
            sqlScriptProcessor = new SqlplusScriptTextProcessor(inScriptsDirVarname,
                                                                inOutScriptVars,
                                                                createJdbcSqlBatchProcessorFactory(inContext, statement,
                                                                                                  "/"),
                                                                inSqlScriptFileProcessor);
        }
        else {
            // The message includes the type's string form, so the unsupported value is visible to
            // the caller.
            throw new ScriptExecutionException(String.format("unsupported database type(%s)", databaseType));
        }

        return sqlScriptProcessor;
    }

    /**
     * Every get() builds a new SqlScriptTextProcessor, yet all of them share the same Context and
     * Statement, so errors and warnings from each batch land in one context.
     */
    private static @NotNull Supplier<AbstractScriptTextProcessor> createJdbcSqlBatchProcessorFactory(final @NotNull AbstractScriptTextProcessor.Context inContext,
                                                                                                     final @NotNull Statement inStatement,
                                                                                                     final @NotNull String inBatchDelimiter) {
        return new Supplier<AbstractScriptTextProcessor>() {
            @Override
            public AbstractScriptTextProcessor get() {
                return new SqlScriptTextProcessor(inContext, inStatement,
                                                  inBatchDelimiter);
            }
        };
    }

}
