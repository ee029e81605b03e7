/*
 * Narrows the general worker so that its start and last-known waypoints are zones, and adds the
 * resource group it belongs to.
 */
package com.talbero.control.portal.optimization.zup.model.worker;

import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;

import org.jetbrains.annotations.NotNull;

public interface IZupWorker extends IWorker {
  @Override
  @NotNull
  IZupZone getStartWaypoint();

  @Override
  @NotNull
  IZupZone getLastKnownWaypoint();

  public IZupResourceGroup getResourceGroup();
}
