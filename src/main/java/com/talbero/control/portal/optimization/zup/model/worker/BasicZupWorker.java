/*
 * Holds a worker's gkey, name key and resource group exactly as the constructor receives them,
 * without null checks. The gkey is passed in separately rather than taken from the name, so two
 * workers can share a name key yet keep distinct keys.
 */
package com.talbero.control.portal.optimization.zup.model.worker;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class BasicZupWorker extends AbstractIndexableObject implements IZupWorker {

  /**
   * The resource group ties the worker to a kind of equipment through the group's isQc, isAgv and
   * isAsc tests.
   */
  public BasicZupWorker(Serializable inGkey,
                        String inNameKey,
                        IZupResourceGroup inResourceGroup) {
    _gkey = inGkey;
    _nameKey = inNameKey;
    _resourceGroup = inResourceGroup;
  }

  @Override
  @NotNull
  public Serializable getGkey() {
    return _gkey;
  }

  @Override
  @NotNull
  public String getNameKey() {
    return _nameKey;
  }

  @Override
  @NotNull
  public IZupZone getStartWaypoint() {
    return null;
  }

  @Override
  @NotNull
  public IZupZone getLastKnownWaypoint() {
    return null;
  }

  @Override
  public IZupResourceGroup getResourceGroup() {
    return _resourceGroup;
  }

  @Override
  @NotNull
  public Date getStartTime() {
    return null;
  }

  private Serializable _gkey;
  private String _nameKey;
  private IZupResourceGroup _resourceGroup;
}
