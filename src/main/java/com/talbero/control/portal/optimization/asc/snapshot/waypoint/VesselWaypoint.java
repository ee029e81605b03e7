package com.talbero.control.portal.optimization.asc.snapshot.waypoint;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class for modeling the special waypoint used by vessel moves to represent
 * the vessel external to the optimizer's snapshot block. Logically there is only ever 1 vessel
 * waypoint used as a source or destination for vessel moves. But each move transferring units to/from
 * the vessel requires its own {@link IAscWaypoint} instance to uniquely identify its source/destination
 * waypoint with.
 */
public class VesselWaypoint extends AbstractIndexableObject implements IAscWaypoint {

  public static final String VESSEL_BLOCK_NAME = "VESSEL";

  /**
   * Each instance gets a fresh key, so two vessel waypoints never share a key, even for the same
   * slot. The slot may be null.
   */
  public VesselWaypoint(@Nullable String inSlot) {
    _gkey = createGkey();
    _slot = inSlot;
  }

  @NotNull
  public Serializable getGkey() {
    return _gkey;
  }

  @NotNull
  public String getNameKey() {
    return VESSEL_BLOCK_NAME;
  }

  @Override
  public boolean isExternalToBlock() {
    return true;
  }

  @Override
  public IAscCoordinates getCoordinates() {
    // There is never a position in the block. Block waypoint comparisons treat this null as
    // outside the block and return false.
    return null;
  }

  @Override
  public boolean isSameCoordinate(IAscWaypoint inOther) {
    // Any waypoint whose name key is VESSEL matches, whatever its key or slot. As a result, all
    // vessel waypoints match each other.
    return VESSEL_BLOCK_NAME.equals(inOther.getNameKey());
  }

  @Override
  public boolean isSameStack(IAscWaypoint inOther) {
    // A vessel waypoint never shares a stack with anything.
    return false;
  }

  @Override
  public boolean isStackedAbove(IAscWaypoint inOther) {
    return false;
  }

  @Override
  public boolean isFullyDefined() {
    return true;
  }

  @Override
  public boolean isInMainStowageBlock() {
    return false;
  }

  @Override
  public boolean isInTransferZone() {
    return false;
  }

  @Override
  public Serializable getBinGkey() {
    return null;
  }

  private static String createGkey() {
    // The counter is static and atomic, so keys stay unique across instances and threads. The
    // first key created is "VESSEL-Waypoint-1".
    return "VESSEL" + GKEY_PREFIX + REF_COUNTER.incrementAndGet();
  }

  @Override
  public String describeWaypoint() {
    return toString();
  }

  /**
   * Returns the distance from this waypoint to another in centimeters
   *
   * @param inOther the other waypoint
   * @return the distance to the other waypoint in centimeters
   */
  public double distanceTo(IAscWaypoint inOther) {
    // The vessel has no position within the block
    return 0;
  }

  @Override
  public boolean isInCantileverBlock() {
    return false;
  }

  @Override
  public boolean isInEndLoadingBlock() {
    return false;
  }

  public String getVesselSlot() {
    return _slot;
  }

  // -------------------------------------------------
  // Optional Properties
  // -------------------------------------------------

  @Override
  @Nullable
  public <T> T getOptionalProperty(String inKey) {
    // noinspection unchecked
    return (T)_optionalProperties.getOptionalProperty(inKey);
  }

  @Override
  public void setOptionalProperty(@NotNull String inKey, @NotNull final Object inValue) {
    _optionalProperties.setOptionalProperty(inKey, inValue);
  }

  @Override
  public boolean containsOptionalProperty(@NotNull String inKey,
                                          @NotNull final Class<?> inExpectedType) {
    return _optionalProperties.containsOptionalProperty(inKey, inExpectedType);
  }

  // -------------------------------------------------
  // Helpers
  // -------------------------------------------------

  private static final String GKEY_PREFIX = "-Waypoint-";
  /**
   * This counter is shared by every vessel waypoint and only ever increases.
   */
  private static final AtomicInteger REF_COUNTER = new AtomicInteger();

  protected final IOptionalProperties _optionalProperties = new BasicOptionalProperties();

  private final String _gkey;
  private final String _slot;
}
