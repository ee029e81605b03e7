/*
 * Describes one Wi and its twin pairing: the Wi gkey, an optional container id, its sequence and
 * twin flag, the twin's sequence, the companion's twin flag, and the Wq gkey. Callers build it
 * only through the static create, which checks the six required values and returns null with a
 * warning on failure. The private constructor then checks them again and stores them. After that,
 * no method reassigns a field, and every getter except getContainerId returns a non-null value.
 */
package com.talbero.control.portal.optimization.htscheduler.model;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.talbero.inventory.business.atoms.TwinWithEnum;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtWiTwinCompanion implements IHtWiTwinCompanion {
  private Long _wiGkey;
  private String _containerId;
  private Long _sequence;
  private TwinWithEnum _twinFlagEnum;
  private Long _twinSequence;
  private TwinWithEnum _companionTwinFlagEnum;
  private Long _wqGkey;

  /**
   * The container id is the only value allowed to be null. For example, a null inWqGkey logs
   * "Cannot create HtWiTwinCompanion; null wq gkey" and returns null, even if every other value is
   * valid.
   */
  public static HtWiTwinCompanion create(@NotNull Long inWiGkey,
                                         @Nullable String inContainerId,
                                         @NotNull Long inSequence,
                                         @NotNull TwinWithEnum inTwinFlagEnum,
                                         @NotNull Long inTwinSequence,
                                         @NotNull TwinWithEnum inCompanionTwinFlagEnum,
                                         @NotNull Long inWqGkey) {
    // The checks run in parameter order, so when several values are null, the warning names only
    // the first one.
    try {
      checkArgument(inWiGkey != null, "Cannot create HtWiTwinCompanion; null wi gkey");
      checkArgument(inSequence != null, "Cannot create HtWiTwinCompanion; null sequence");
      checkArgument(inTwinFlagEnum != null, "Cannot create HtWiTwinCompanion; null twin flag enum");
      checkArgument(inTwinSequence != null, "Cannot create HtWiTwinCompanion; null twin sequence");
      checkArgument(inCompanionTwinFlagEnum != null, "Cannot create HtWiTwinCompanion; null twin companion flag enum");
      checkArgument(inWqGkey != null, "Cannot create HtWiTwinCompanion; null wq gkey");
    } catch (IllegalArgumentException e) {
      LOGGER.warn("Failed to create HtWiTwinCompanion: ", e);
      return null;
    }
    return new HtWiTwinCompanion(inWiGkey, inContainerId, inSequence, inTwinFlagEnum, inTwinSequence, inCompanionTwinFlagEnum, inWqGkey);
  }

  /**
   * Blocks no-arg construction, which would leave the six required fields null.
   */
  private HtWiTwinCompanion() {
    throw new UnsupportedOperationException("Default constructor not supported");
  }

  /**
   * Repeats the checks with checkNotNull. When reached from create, they always pass because
   * create has already rejected any null among the same six values.
   */
  private HtWiTwinCompanion(@NotNull Long inWiGkey,
                            @Nullable String inContainerId,
                            @NotNull Long inSequence,
                            @NotNull TwinWithEnum inTwinFlagEnum,
                            @NotNull Long inTwinSequence,
                            @NotNull TwinWithEnum inCompanionTwinFlagEnum,
                            @NotNull Long inWqGkey) {
    _wiGkey = checkNotNull(inWiGkey, "Cannot create HtWiTwinCompanion; null wi gkey");
    // Stored without a check, so getContainerId may return null.
    _containerId = inContainerId;
    _sequence = checkNotNull(inSequence, "Cannot create HtWiTwinCompanion; null sequence");
    _twinFlagEnum = checkNotNull(inTwinFlagEnum, "Cannot create HtWiTwinCompanion; null twin flag enum");
    _twinSequence = checkNotNull(inTwinSequence, "Cannot create HtWiTwinCompanion; null twin sequence");
    _companionTwinFlagEnum = checkNotNull(inCompanionTwinFlagEnum, "Cannot create HtWiTwinCompanion; null twin companion flag enum");
    _wqGkey = checkNotNull(inWqGkey, "Cannot create HtWiTwinCompanion; null wq gkey");
  }

  @Override
  @NotNull
  public Long getWiGkey() {
    return _wiGkey;
  }

  @Override
  @Nullable
  public String getContainerId() {
    return _containerId;
  }

  @Override
  @NotNull
  public Long getSequence() {
    return _sequence;
  }

  @Override
  @NotNull
  public TwinWithEnum getTwinFlagEnum() {
    return _twinFlagEnum;
  }

  /**
   * The twin's sequence, held next to getSequence; nothing here checks how the two sequences
   * relate.
   */
  @Override
  @NotNull
  public Long getTwinSequence() {
    return _twinSequence;
  }

  @Override
  @NotNull
  public TwinWithEnum getCompanionTwinFlagEnum() {
    return _companionTwinFlagEnum;
  }

  @Override
  @NotNull
  public Long getWqGkey() {
    return _wqGkey;
  }

  /**
   * Used only by the failure path in create.
   */
  private static final Logger LOGGER = Logger.getLogger(HtWiTwinCompanion.class);
}
