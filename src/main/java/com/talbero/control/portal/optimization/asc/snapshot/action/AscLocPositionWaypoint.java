package com.talbero.control.portal.optimization.asc.snapshot.action;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.IWaypoint;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Representations of ASC Locations as waypoints, keyed by the gkey of the position's bin.
 *
 */
public class AscLocPositionWaypoint extends AbstractIndexableObject implements IWaypoint {
  private final Serializable _gkey;
  private final String _name;

  /**
   * Creates a way-point from a LocPosition object
   *
   * @param inLocPosition wrapped object
   */
  public AscLocPositionWaypoint(LocPosition inLocPosition) {
    // The key comes from the bin, not the position, so two positions in the same bin share a gkey
    // even if their names differ. The position must have a bin.
    _gkey = inLocPosition.getPosBin().getAbnGkey();
    _name = inLocPosition.getPosName();
  }

  @Override
  @NotNull
  public Serializable getGkey() {
    return _gkey;
  }

  @Override
  @NotNull
  public String getNameKey() {
    return _name;
  }
}
