package com.talbero.control.eci.api;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Generates a new ECI order message from an ECI command message.
 */
public interface IEciOrderFromEciCommandGenerator {

  /**
   * @return the fields of the new order message
   */
  Map<String, Object> getNewEciOrderMap(@NotNull Map<String, Object> inCommandMap);

  /**
   * @return the name of the order field holding the primary key of the order
   */
  String getOrderSparcsPrimaryKeyField();
}
