/*
 * Declares the contract for an indexable AGV zone with a gkey, name and type. The zone keeps its
 * queues in a map keyed by queue gkey.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.IIndexableObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface IAgvZone extends IIndexableObject {
  @NotNull
  Serializable getZoneGkey();

  @NotNull
  String getZoneName();

  @NotNull
  IZoneType getZoneType();

  @NotNull
  Map<Serializable, IAgvZoneQueue> getAgvZoneQueueMap();

  /**
   * Takes a gkey of the same type as the keys of getAgvZoneQueueMap.
   */
  List<IAgvMove> getAgvZoneQueueMoves(Serializable zoneQueueGkey);

  String generateAgvZoneQueueName(String name);

  Collection<IAgvWaypoint> getEligibleWaypoints(IAgvInstructionType allowedInstructionType);

  Date getLastActivityTime();

  /**
   * This and createAgvDeferralWorkers take a non-null collection of allowed types and return new
   * moves or workers for the zone.
   */
  Collection<IAgvMove> createAgvParkingMoves(@NotNull Collection<IAgvInstructionType> allowedInstructionTypes);

  Collection<IAgvWorker> createAgvDeferralWorkers(@NotNull Collection<IAgvWorkerType> allowedWorkerTypes);
}
