package com.talbero.control.util;

import org.jetbrains.annotations.NotNull;

/**
 * A format template with the values to render into it.
 */
public interface IRenderableArrayTemplate {

  /**
   * @return the format template
   */
  @NotNull
  String getTemplate();

  /**
   * @return the values for the template
   */
  @NotNull
  Object[] getValues();
}
