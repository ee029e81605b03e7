package com.talbero.control.esb.mule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Adds a static eciAdapterId to ECI message maps handled by the bean injection result set handler.
 */
public class EciMessageResultSetHandler extends MapListHandler {

  /**
   * Constructor. Don't expect anyone but Spring to call this.
   */
  public EciMessageResultSetHandler() {
    // See javadoc.
  }
  
  /**
   * Rowprocessor used to process the row.
   * 
   * @param inRowProcessor
   */
  public EciMessageResultSetHandler(@NotNull RowProcessor inRowProcessor) {
    // The row processor is handed to MapListHandler, which uses it to turn each row into a map.
    super(inRowProcessor);
  }


  /**
   * When constructed by Spring, sets the eciAdapterId value. Don't expect inEciAdapterId to be null.
   */
  public void setEciAdapterId(@NotNull String inEciAdapterId) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("setEciAdapterId(%s)", inEciAdapterId));
    }
    _eciAdapterId = inEciAdapterId;
  }

  /**
   * Called by the superclass on a row in the result set. This overrides from the superclass,
   * but we don't do a lot more than augment its result.
   *
   * @see org.apache.commons.dbutils.handlers.MapListHandler#handleRow(java.sql.ResultSet)
   */
  @Override
  protected Object handleRow(@NotNull ResultSet inResultSetRow) throws SQLException {
    final Object handledResultSetRow;
    // Without an adapter ID the row is not converted, and the ResultSet itself goes into the
    // result list.
    if (_eciAdapterId == null) {
      LOGGER.error(String.format("uninitialized component; ignored result set row(%s)", inResultSetRow));
      handledResultSetRow = inResultSetRow;
    } else {
      handledResultSetRow = super.handleRow(inResultSetRow);
      // Assert that everything's as expected.
      if (!(handledResultSetRow instanceof Map)) {
        LOGGER.error(String.format("ignored non-map handled result set row(%s)", handledResultSetRow));
        return handledResultSetRow;
      }
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("setting %s(%s) in(%s)", "eciAdapterId", _eciAdapterId, handledResultSetRow));
      }
      // Set the eciAdapterId entry in the map.
      //noinspection unchecked // I know what the result is.
      ((Map)handledResultSetRow).put("eciAdapterId", _eciAdapterId);
    }
    return handledResultSetRow;
  }

  private static final Logger LOGGER = Logger.getLogger(EciMessageResultSetHandler.class);

  // Injected by Spring. The adapter ID for this instance. Written by the injector; read by us.
  private String _eciAdapterId;
}
