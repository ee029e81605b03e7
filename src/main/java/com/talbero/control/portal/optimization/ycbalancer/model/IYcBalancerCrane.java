package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedKeyGetter;
import com.talbero.framework.util.typedkey.TypedKeyPutter;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.List;
import java.util.Optional;

/**
 * This is an optimizer crane within the yard balancing model
 */
public interface IYcBalancerCrane extends TypedKeyPutter, TypedKeyGetter, ResourceFinder {

  /**
   * The stored key name is "blocked moves", not the field name, so any lookup by name must use
   * that string.
   */
  TypedKey<Double> INDIVIDUAL_IMPACT = TypedKey.create("blocked moves", Double.class).avoidKeyCollisions();

  String getCheName();

  Long getCheGkey();

  ICoordinate getLastKnownPosition();

  void setLastKnownPosition(ICoordinate inPosition);

  double getCraneCapacity();

  void setCraneCapacity(double inCapacity);

  int getIndex();

  void setIndex(int inIndex);

  void setPinnedBlocks(List<IYcBalancerBlock> inAllBlocks);

  /**
   * Wrapped in Optional here, while setLcpGkey takes a plain Long.
   */
  Optional<Long> getLcpGkey();

  void setLcpGkey(Long inLcpGkey);

  /**
   * This method may return null for un-pinned cranes.
   *
   * @return the list of blocks that this crane is pinned to
   */
  List<IYcBalancerBlock> getPinnedBlocks();
}
