/*
 * Runs an SQL insert through Spring's JdbcTemplate and returns the key the database generated for
 * it. Parameter binding comes from the commons-dbutils QueryRunner it extends. The statement is
 * prepared so the driver returns only the configured key column, and the KeyHolder that
 * JdbcTemplate fills is handed back to the caller.
 */
package com.talbero.control.esb.yardcrane.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class GeneratedKeyQueryRunner extends QueryRunner {
  /**
   * Name of the one column whose generated value the driver is asked to return after each insert.
   */
  private final String _keyColumn;

  public GeneratedKeyQueryRunner(@NotNull
                                   final String inKeyColumn) {
    _keyColumn = inKeyColumn;
  }

  public KeyHolder insert(@NotNull
                          final DataSource inDataSource,
                          @NotNull
                          final String inSql,
                          @NotNull
                          final Object[] inParamValues) throws SQLException {
    final KeyHolder keyHolder = new GeneratedKeyHolder();

    new JdbcTemplate(inDataSource).update(
        new PreparedStatementCreator() {
          @Override
          public PreparedStatement createPreparedStatement(final Connection inConnection) throws SQLException {
            // Passing the column name array makes the driver return that column's generated value,
            // which JdbcTemplate copies into keyHolder; fillStatement binds inParamValues in order
            // to the ? placeholders.
            PreparedStatement ps =
                inConnection.prepareStatement(inSql, new String[]{_keyColumn});
            fillStatement(ps, inParamValues);
            return ps;
          }
        },
        keyHolder
    );

    return keyHolder;
  }
}
