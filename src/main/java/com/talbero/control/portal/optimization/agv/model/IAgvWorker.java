/*
 * Declares the contract for an AGV worker on top of IWorker. It holds the worker's start and last
 * known waypoints, its times, its kinematic constants, its job step type and a list of assigned
 * moves. Setters pair with most getters, so callers update this state in place.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAgvWorker extends IWorker {
  IAgvWorkerType getWorkerType();

  @NotNull
  IAgvWaypoint getStartWaypoint();

  void setStartWaypoint(@NotNull IAgvWaypoint startWaypoint);

  @NotNull
  IAgvWaypoint getLastKnownWaypoint();

  @NotNull
  Date getLastKnownTime();

  void setStartTime(@NotNull Date timestamp);

  void setLastKnownTime(@NotNull Date timestamp);

  /**
   * Unlike the other getters, this may return null when no completion estimate exists, yet its
   * setter accepts only non-null dates.
   */
  @Nullable
  Date getEstimatedCompletionTime();

  void setEstimatedCompletionTime(@NotNull Date estimatedCompletionTime);

  void setLastKnownWaypoint(@NotNull IAgvWaypoint lastKnownWaypoint);

  @NotNull
  AgvKinematicConstants getKinematicConstants();

  void setKinematicConstants(@NotNull AgvKinematicConstants kinematicConstants);

  @NotNull
  List<IAgvMove> getAssignedMoves();

  void addNextAssignedMove(@NotNull IAgvMove nextAssignedMove);

  /**
   * The extra flag states whether the added move should also be scored; the one-argument overload
   * leaves scoring to the implementation.
   */
  void addNextAssignedMove(@NotNull IAgvMove nextAssignedMove, boolean scoreAssignedMove);

  void removeAssignedMove(@NotNull IAgvMove move);

  @NotNull
  IAgvJobStepType getJobStepType();

  void setJobStepType(IAgvJobStepType jobStepType);

  boolean isBusy();
}
