/*
 * Declares the contract for an indexable queue of AGV moves, with a gkey, a push rate, start and
 * end times, and enqueue and dequeue operations.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvDriveStage;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAgvZoneQueue extends IIndexableObject {
  @NotNull
  Serializable getAgvZoneQueueGkey();

  long getPushRate();

  List<IAgvMove> getMoveQueue();

  void dequeueMove(IAgvMove move);

  void enqueueMove(IAgvMove move);

  /**
   * This overload adds a drive stage, which may be null, and a flag marking the enqueue as part of
   * an initial load.
   */
  void enqueueMove(IAgvMove move, @Nullable IAgvDriveStage driveStage, boolean initialLoad);

  Date getQueueStartTime();

  Date getQueueEndTime();
}
