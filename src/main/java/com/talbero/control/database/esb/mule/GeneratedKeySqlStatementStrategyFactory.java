/*
 * Mule JDBC strategy factory that sends insert statements to a strategy for generated keys and
 * leaves all other SQL to Mule's default choice.
 */
package com.talbero.control.database.esb.mule;

import org.jetbrains.annotations.NotNull;
import org.mule.transport.jdbc.sqlstrategy.DefaultSqlStatementStrategyFactory;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class GeneratedKeySqlStatementStrategyFactory extends DefaultSqlStatementStrategyFactory {

    private final InsertAndGetKeySqlStatementStrategy _insertAndGetKeySQLStrategy
            = new InsertAndGetKeySqlStatementStrategy();

    @Override
    public SqlStatementStrategy create(@NotNull String inSql, @NotNull Object inPayload) throws Exception {
        // The prefix check ignores case, so "INSERT INTO t" matches. Leading whitespace prevents a
        // match, and every match reuses the single shared strategy instance.
        return inSql.toLowerCase().startsWith("insert") ? _insertAndGetKeySQLStrategy
                : super.create(inSql, inPayload);
    }
}
