/*
 * Describes a named waypoint that belongs to a zone. The name key it is built with also serves as
 * its gkey, so waypoints are told apart only by name.
 */
package com.talbero.control.portal.optimization.zup.model.waypoint;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class BasicZupWaypoint extends AbstractIndexableObject implements IZupWaypoint {

  /**
   * Both values are stored as given, without null checks.
   */
  public BasicZupWaypoint(String inNameKey, IZupZone inZone) {
    _nameKey = inNameKey;
    _zone = inZone;
  }

  @Override
  public IZupZone getZone() {
    return _zone;
  }

  @Override
  @NotNull
  public Serializable getGkey() {
    // The gkey is the same string that getNameKey returns.
    return _nameKey;
  }

  @NotNull
  public String getNameKey() {
    return _nameKey;
  }

  private final String _nameKey;
  private final IZupZone _zone;
}
