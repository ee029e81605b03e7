/*
 * Runs an insert for a Mule JDBC endpoint and returns the generated key as the payload of a new
 * message. The endpoint's statement is parsed into plain SQL plus parameter names, and those names
 * are resolved to values against a copy of the event's message. The insert then goes through the
 * endpoint's query runner on a connection taken from the connector. Commit or rollback and close
 * happen here only when no Mule transaction is bound to the thread; otherwise the transaction owns
 * the connection.
 */
package com.talbero.control.esb.yardcrane.query;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.transaction.Transaction;
import org.mule.transaction.TransactionCoordination;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.JdbcUtils;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.KeyHolder;

public class InsertAndGetKeySqlStatementStrategy implements SqlStatementStrategy {
  @Override
  public MuleMessage executeStatement(
      @NotNull final JdbcConnector inConnector,
      @NotNull final ImmutableEndpoint inEndpoint,
      @NotNull final MuleEvent inEvent,
      final long inTimeout) throws Exception {

    String statement = inConnector.getStatement(inEndpoint);
    List<String> paramNames = new ArrayList<>();
    String sql = inConnector.parseStatement(statement, paramNames);
    MuleMessage message = inEvent.getMessage();
    // Values are resolved in the same order as paramNames, so they line up with the ? placeholders
    // in sql.
    Object[] paramValues = inConnector.getParams(
        inEndpoint,
        paramNames,
        new DefaultMuleMessage(inEvent.getMessage().getPayload(), message, inEvent.getMuleContext()),
        inEndpoint.getEndpointURI().getAddress()
    );

    // This is read before the connection is taken. A non-null transaction means commit, rollback
    // and close are left to it.
    Transaction tx = TransactionCoordination.getInstance().getTransaction();
    Connection con = null;
    KeyHolder keyHolder = null;

    try {
      con = inConnector.getConnection();

      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("SQL UPDATE: " + sql + ", params = " + Arrays.toString(paramValues));
      }

      // The endpoint's query runner must be a GeneratedKeyQueryRunner, or the cast fails. The
      // suppress-close flag stops JdbcTemplate from closing con, so the connection stays open for
      // the commit or the enclosing transaction.
      keyHolder = ((GeneratedKeyQueryRunner) inConnector.getQueryRunnerFor(inEndpoint)).insert(
          new SingleConnectionDataSource(con, true),
          sql,
          paramValues
      );

      if (tx == null) {
        JdbcUtils.commitAndClose(con);
      }
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("MuleEvent dispatched successfuly");
      }
    } catch (Exception e) {
      LOGGER.error("Error dispatching event: " + e.getMessage(), e);
      if (tx == null) {
        // The original exception is rethrown after the rollback, so callers see the failure and a
        // null keyHolder is never returned.
        JdbcUtils.rollbackAndClose(con);
      }
      throw e;
    }
    // The KeyHolder becomes the payload, and the incoming message is passed to the new message's
    // constructor with it.
    return new DefaultMuleMessage(keyHolder, inEvent.getMessage(), inConnector.getMuleContext());
  }

  private static final Logger LOGGER = Logger.getLogger(InsertAndGetKeySqlStatementStrategy.class);
}
