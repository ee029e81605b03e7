package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers the ASC model readers' questions about stack status, allowed move kinds and men-working ranges of a block.
 */
public interface IStackStatusProvider {

  /**
   * Returns the status of the stack, or null when the stack has no status record.
   */
  @Nullable
  String getStackStatus(Serializable inStackGkey);

  /**
   * Returns true when the move kind is allowed in the given bin.
   */
  boolean isMoveKindAllowed(AbstractBin inBin, WiMoveKindEnum inMoveKindEnum);

  /**
   * Returns true when the span between the two waypoints touches a men-working range.
   */
  boolean rangeHasMenWorking(IAscWaypoint inOrigWaypoint, IAscWaypoint inDestWaypoint);

  /**
   * Returns true when any men-working range is set.
   */
  boolean hasAnyMenWorking();

  /**
   * Returns the block cache the statuses are read for.
   */
  @NotNull
  IAscBlockCache getAscBlockCache();

}
