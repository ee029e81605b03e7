/*
 * Holds a rail Pow's gkey, maximum Pm and name. It can be built two ways: the public constructor
 * throws NullPointerException on any null, while create checks the same three values first and
 * returns null with a warning instead.
 */
package com.talbero.control.portal.optimization.htscheduler.model;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtRailPow implements IHtRailPow{
  private Long _powGkey;
  private Integer  _maxPm;
  private String _powName;

  /**
   * Callers that use this directly get an exception rather than a null result on bad input.
   */
  public HtRailPow(@NotNull Long inPowGkey,
                   @NotNull Integer inRailMaxPm,
                   @NotNull String inPowName) {

    _powGkey = checkNotNull(inPowGkey, "Cannot create HtRailPow; null pow Gkey");
    _maxPm = checkNotNull(inRailMaxPm, "Cannot create HtRailPow; null max pm");
    _powName = checkNotNull(inPowName, "Cannot create HtRailPow; null Pow name");
  }

  /**
   * Checks gkey, max Pm and name; on a null it logs a warning and returns null. inCheGkey is
   * neither checked nor stored.
   */
  @Nullable
  public static HtRailPow create(@NotNull Long inPowGkey,
                                  @NotNull Integer inRailMaxPm,
                                  @NotNull Long inCheGkey,
                                  @NotNull String inPowName) {
    try {
      checkArgument(inPowGkey != null, "Cannot create HtRailPow; null Pow Gkey");
      checkArgument(inRailMaxPm != null, "Cannot create HtRailPow; null Rail MaxPM");
      checkArgument(inPowName != null, "Cannot create HtRailPow; null Pow name");
    } catch (IllegalArgumentException e) {
      LOGGER.warn("Failed to create HtRailPow: ", e);
      return null;
    }
    return new HtRailPow(inPowGkey, inRailMaxPm, inPowName);
  }

  /**
   * Never null, as are getMaxPm and getPowName, because the constructor rejects null for all
   * three.
   */
  @Override
  public Long getPowGkey() {
    return _powGkey;
  }

 @Override
  public Integer getMaxPm() {
    return _maxPm;
  }

  @Override
  public String getPowName() {
    return _powName;
  }
  private static final Logger LOGGER = Logger.getLogger(HtRailPow.class);

}
