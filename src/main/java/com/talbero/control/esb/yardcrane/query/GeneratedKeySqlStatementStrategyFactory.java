/*
 * Chooses the statement strategy for a Mule JDBC endpoint: SQL starting with insert, in any letter
 * case, gets the key-returning strategy, and anything else gets the default factory's choice.
 */
package com.talbero.control.esb.yardcrane.query;

import org.jetbrains.annotations.NotNull;
import org.mule.transport.jdbc.sqlstrategy.DefaultSqlStatementStrategyFactory;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class GeneratedKeySqlStatementStrategyFactory extends DefaultSqlStatementStrategyFactory {
  public GeneratedKeySqlStatementStrategyFactory() {
  }

  /**
   * One shared instance serves every insert; the strategy holds no per-call state.
   */
  private final InsertAndGetKeySqlStatementStrategy _insertAndGetKeySQLStrategy
      = new InsertAndGetKeySqlStatementStrategy();

  @Override
  public SqlStatementStrategy create(@NotNull final String inSql, @NotNull final Object inPayload) throws Exception {
    // Leading whitespace is not trimmed, so " insert ..." goes to the default strategy.
    if (inSql.toLowerCase().startsWith("insert")) {
      return _insertAndGetKeySQLStrategy;
    } else {
      return super.create(inSql, inPayload);
    }
  }
}
