package com.talbero.control.eci.autodb.api;

import java.util.regex.Pattern;

/**
 * Constants of the messages exchanged with the AutoDB equipment control system.
 */
public interface AutoDbMessageConstants {

  /**
   * Separates the entries of an AGV's battery station factors, e.g. "RECH.01ASC.1:100 RECH.01ASC.2:60".
   */
  Pattern AGV_BATTERY_STATIONS_DELIMITER_PATTERN = Pattern.compile("\\s+");
}
