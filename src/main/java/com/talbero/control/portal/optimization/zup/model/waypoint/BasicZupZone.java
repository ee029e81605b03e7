/*
 * Describes a zone identified only by its name, which serves as both its gkey and its name key.
 */
package com.talbero.control.portal.optimization.zup.model.waypoint;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class BasicZupZone extends AbstractIndexableObjectWithProperties implements IZupZone {
  public BasicZupZone(String inName) {
    // The name must not be null; Guava's checkNotNull throws NullPointerException at construction
    // otherwise.
    _name = Preconditions.checkNotNull(inName);
  }

  @NotNull
  public Serializable getGkey() {
    return _name;
  }

  @Override
  @NotNull
  public String getNameKey() {
    return _name;
  }

  private final String _name;
}
