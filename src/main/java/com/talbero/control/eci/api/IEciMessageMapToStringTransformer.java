package com.talbero.control.eci.api;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Renders an ECI message map as a string.
 */
public interface IEciMessageMapToStringTransformer {

  /**
   * @return the string form of the given message
   */
  String getStringValueForEciMessageMap(@NotNull Map<String, Object> inEciMessageMap);
}
