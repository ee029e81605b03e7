/*
 * Immutable pair of a container location and an optional handoff location for one quay crane step,
 * stored as the step values in a scenario's reference-id-to-steps map.
 */
package com.talbero.control.eci.emulation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes locales and handoff locations for an ECI requested quay crane step.
 *
 * @see EciEmulationScenario
 */
public class EciEmulationQcStepData {

  /**
   * Leaves the handoff location null, which toString prints as handoffLocation=null.
   */
  public EciEmulationQcStepData(@NotNull final String inContainerLocation) {
    this(inContainerLocation, null);
  }

  public EciEmulationQcStepData(@NotNull final String inContainerLocation, @Nullable final String inHandoffLocation) {
    _containerLocation = inContainerLocation;
    _handoffLocation = inHandoffLocation;
  }

  @Override
  public String toString() {
    @NotNull final String s = String.format("{containerLocation=%s, handoffLocation=%s}", _containerLocation, _handoffLocation);
    return s;
  }

  @NotNull
  public String getContainerLocation() {
    return _containerLocation;
  }


  @Nullable
  public String getHandoffLocation() {
    return _handoffLocation;
  }

  @NotNull
  private final String _containerLocation;

  /**
   * Null when the step has no handoff location.
   */
  @Nullable
  private final String _handoffLocation;
}
