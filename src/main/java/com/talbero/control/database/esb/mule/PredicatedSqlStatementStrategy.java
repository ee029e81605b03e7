package com.talbero.control.database.esb.mule;

import com.google.common.base.Predicate;

import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

/**
 * A SQL statement strategy that says, as a predicate over the SQL text, which statements it executes.
 */
public interface PredicatedSqlStatementStrategy extends SqlStatementStrategy, Predicate<String>
{
}
