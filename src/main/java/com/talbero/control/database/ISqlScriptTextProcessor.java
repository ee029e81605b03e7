package com.talbero.control.database;

import java.io.IOException;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Interface supporting the processing of a series of command strings into SQL.
 *
 */
public interface ISqlScriptTextProcessor {
  /**
   * Called to initialize this instance before the first processSqlScriptText call.
   */
  public void setUp() throws IOException, SQLException;

  /**
   * Called to process the next script text.
   */
  public void processSqlScriptText(@NotNull String inSqlScriptText) throws IOException, SQLException;

  /**
   * Called to conclude this instance after the last processSqlScriptText call.
   */
  public void tearDown() throws IOException, SQLException;
}
