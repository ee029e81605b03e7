/*
 * Holds a Che pool's gkey together with three pool-wide values: whether a twin-lift capable Che
 * exists, the maximum weight capacity and the maximum twin weight difference. The gkey is final.
 * The three values can be changed later through the update methods, so one instance can be
 * refreshed in place as Ches are considered. Two null-returning factories build it, either with
 * all values given or with neutral defaults.
 */
package com.talbero.control.portal.optimization.htscheduler.model;

import static com.google.common.base.Preconditions.checkArgument;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtChePool implements IHtChePool {
  private final Long _chePoolGkey;
  private boolean _existsTwinLiftCapableChe;
  private Double _maxWeightCapacityInKg;
  private Double _maxTwinDiffWgtInKg;

  /**
   * Checks the gkey and both weights; on a null it logs a warning and returns null instead of
   * throwing.
   */
  @Nullable
  public static HtChePool create(@NotNull Long inChePoolGkey,
                                 boolean inExistsTwinLiftCapableChe,
                                 @NotNull Double inMaxWeightCapacityInKg,
                                 @NotNull Double inMaxTwinDiffWgtInKg) {
    try {
      checkArgument(inChePoolGkey != null, "Cannot create HtChePool; null Che pool gkey");
      checkArgument(inMaxWeightCapacityInKg != null, "Cannot create HtChePool; null max weight capacity in kg");
      checkArgument(inMaxTwinDiffWgtInKg != null, "Cannot create HtChePool; null max twin diff weight in kg");
    } catch (IllegalArgumentException e) {
      LOGGER.warn("Failed to create HtChePool: ", e);
      return null;
    }
    return new HtChePool(inChePoolGkey, inExistsTwinLiftCapableChe, inMaxWeightCapacityInKg, inMaxTwinDiffWgtInKg);
  }

  /**
   * Gkey-only factory with defaults of no twin-lift Che and 0.0 for both weights. For example,
   * create(5L) gives a pool whose weights are 0.0 until updated.
   */
  @Nullable
  public static HtChePool create(@NotNull Long inChePoolGkey) {
    try {
      checkArgument(inChePoolGkey != null, "Cannot create HtChePool; null Che pool gkey");
    } catch (IllegalArgumentException e) {
      LOGGER.warn("Failed to create HtChePool: ", e);
      return null;
    }
    return new HtChePool(inChePoolGkey, false, 0.0, 0.0);
  }

  /**
   * Performs no checks of its own; the non-null contract on the weights rests on the factories.
   */
  private HtChePool(@NotNull Long inChePoolGkey,
                    boolean inExistsTwinLiftCapableChe,
                    @NotNull Double inMaxWeightCapacityInKg,
                    @NotNull Double inMaxTwinDiffWgtInKg) {
    _chePoolGkey = inChePoolGkey;
    _existsTwinLiftCapableChe = inExistsTwinLiftCapableChe;
    _maxWeightCapacityInKg = inMaxWeightCapacityInKg;
    _maxTwinDiffWgtInKg = inMaxTwinDiffWgtInKg;
  }


  @Override
  @NotNull
  public Long getChePoolGkey() {
    return _chePoolGkey;
  }

  @Override
  public boolean getExistsTwinLiftCapableChe() {
    return _existsTwinLiftCapableChe;
  }

  @Override
  @NotNull
  public Double getMaxWeightCapacityInKg() {
    return _maxWeightCapacityInKg;
  }

  @Override
  @NotNull
  public Double getMaxTwinDiffWgtInKg() {
    return _maxTwinDiffWgtInKg;
  }

  @Override
  public void updateExistsTwinLiftCapableChe(boolean inExistsTwinLiftCapableChe) {
    _existsTwinLiftCapableChe = inExistsTwinLiftCapableChe;
  }

  @Override
  public void updateMaxWeightCapacityInKg(@NotNull Double inMaxWeightCapacityInKg) {
    _maxWeightCapacityInKg = inMaxWeightCapacityInKg;
  }

  /**
   * Same contract as the weight-capacity update: the caller must pass a non-null value to keep
   * getMaxTwinDiffWgtInKg non-null.
   */
  @Override
  public void updateMaxTwinDiffWgtInKg(@NotNull Double inMaxTwinDiffWgtInKg) {
    _maxTwinDiffWgtInKg = inMaxTwinDiffWgtInKg;
  }

  private static final Logger LOGGER = Logger.getLogger(HtChePool.class);
}
