package com.talbero.control.eci.api;

import java.util.List;

/**
 * A bean that supports some ECI message types.
 */
public interface IEciSupportableTypes {

  /**
   * @return the message types this bean supports
   */
  List<String> getSupportedTypes();
}
