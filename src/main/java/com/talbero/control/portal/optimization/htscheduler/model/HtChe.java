/*
 * Holds one Che's state for the scheduler model: its identity, kind, job step state,
 * dispatch/last/finish times, last position and bin, battery and charging state, and lift,
 * automation and weight capabilities. Callers build it through the static create, which checks the
 * four required references and returns null with a warning instead of throwing. The private
 * constructor then stores every value once. After that, no method reassigns a field; the getters
 * only read them, and isAutoTruck derives its answer from two of them.
 */
package com.talbero.control.portal.optimization.htscheduler.model;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtChe implements IHtChe {
  private Long _cheGkey;
  private String _cheShortName;
  private CheKindEnum _cheKindEnum;
  private CheJobStepStateEnum _cheJobStepStateEnum;
  private Date _cheTimeDispatch;
  private Date _cheLastTime;
  private Date _cheTimeFinish;
  private String _cheLastPosition;
  private Long _cheLastKnownLocPosBinGkey;
  private BatteryStateEnum _batteryStateEnum;
  private boolean _isCharging;
  private boolean _isCheLiftCapable;
  private boolean _isAutomated;
  private Double _cheMaximumWeightInKg;
  private boolean _isCheTwinLiftCapable;
  private Double _cheTwinDiffWgtAllowanceInKg;

  /**
   * Checks gkey, short name, kind and job step state with checkArgument. A failure raises
   * IllegalArgumentException, which is caught, logged at warn level and turned into a null return,
   * so callers must check the result. For example, a null short name logs "Cannot create HtChe;
   * null Che short name" and yields null. The nullable times, position, bin, battery, weight and
   * allowance values pass through unchecked.
   */
  @Nullable
  public static HtChe create(@NotNull Long inCheGkey,
                             @NotNull String inCheShortName,
                             @NotNull CheKindEnum inCheKindEnum,
                             @NotNull CheJobStepStateEnum inCheJobStepStateEnum,
                             @Nullable Date inCheTimeDispatch,
                             @Nullable Date inCheLastTime,
                             @Nullable Date inCheTimeFinish,
                             @Nullable String inCheLastPosition,
                             @Nullable Long inCheLastKnownLocPosBinGkey,
                             @Nullable BatteryStateEnum inBatteryState,
                             boolean inIsCharging,
                             boolean inIsCheLiftCapable,
                             boolean inIsAutomated,
                             @Nullable Double inCheMaximumWeightInKg,
                             boolean inIsCheTwinLiftCapable,
                             @Nullable Double inCheTwinDiffWgtAllowanceInKg
  ) {
    // The try covers only the checks, so a null return always means a failed precondition and
    // never a failure inside the constructor.
    try {
      checkArgument(inCheGkey != null, "Cannot create HtChe; null Che gkey");
      checkArgument(inCheShortName != null, "Cannot create HtChe; null Che short name");
      checkArgument(inCheKindEnum != null, "Cannot create HtChe; null Che kind enum");
      checkArgument(inCheJobStepStateEnum != null, "Cannot create HtChe; null Che job step state");
    } catch (IllegalArgumentException e) {
      LOGGER.warn("Failed to create HtChe: ", e);
      return null;
    }
    return new HtChe(inCheGkey,
        inCheShortName,
        inCheKindEnum,
        inCheJobStepStateEnum,
        inCheTimeDispatch,
        inCheLastTime,
        inCheTimeFinish,
        inCheLastPosition,
        inCheLastKnownLocPosBinGkey,
        inBatteryState,
        inIsCharging,
        inIsCheLiftCapable,
        inIsAutomated,
        inCheMaximumWeightInKg,
        inIsCheTwinLiftCapable,
        inCheTwinDiffWgtAllowanceInKg
    );
  }

  /**
   * Repeats the null checks with checkNotNull, which throws NullPointerException rather than
   * returning null. When reached from create, these checks always pass because the same four
   * values were already checked.
   */
  private HtChe(@NotNull Long inCheGkey,
                @NotNull String inCheShortName,
                @NotNull CheKindEnum inCheKindEnum,
                @NotNull CheJobStepStateEnum inCheJobStepStateEnum,
                @Nullable Date inCheTimeDispatch,
                @Nullable Date inCheLastTime,
                @Nullable Date inCheTimeFinish,
                @Nullable String inCheLastPosition,
                @Nullable Long inCheLastKnownLocPosBinGkey,
                @Nullable BatteryStateEnum inBatteryStateEnum,
                boolean inIsCharging,
                boolean inIsCheLiftCapable,
                boolean inIsAutomated,
                @Nullable Double inCheMaximumWeightInKg,
                boolean inIsCheTwinLiftCapable,
                @Nullable Double inCheTwinDiffWgtAllowanceInKg
  ) {
    _cheGkey = checkNotNull(inCheGkey, "Cannot create HtChe; null gkey");
    _cheShortName = checkNotNull(inCheShortName, "Cannot create HtChe; null Che short name");
    _cheKindEnum = checkNotNull(inCheKindEnum, "Cannot create HtChe; null Che kind enum");
    _cheJobStepStateEnum = checkNotNull(inCheJobStepStateEnum, "Cannot create HtChe; null CheJobStepStateEnum");
    // The optional values are stored as the given references, which may be null. A Date changed by
    // the caller after construction is therefore seen through the getters.
    _cheTimeDispatch = inCheTimeDispatch;
    _cheLastTime = inCheLastTime;
    _cheTimeFinish = inCheTimeFinish;
    _cheLastPosition = inCheLastPosition;
    _cheLastKnownLocPosBinGkey = inCheLastKnownLocPosBinGkey;
    _batteryStateEnum = inBatteryStateEnum;
    _isCharging = inIsCharging;
    _isCheLiftCapable = inIsCheLiftCapable;
    _isAutomated = inIsAutomated;
    _cheMaximumWeightInKg = inCheMaximumWeightInKg;
    _isCheTwinLiftCapable = inIsCheTwinLiftCapable;
    _cheTwinDiffWgtAllowanceInKg = inCheTwinDiffWgtAllowanceInKg;
  }

  /**
   * Blocks no-arg construction, which would leave the four required fields null.
   */
  private HtChe() {
    throw new UnsupportedOperationException("Default constructor not supported");
  }

  @Override
  @NotNull
  public Long getCheGkey() {
    return _cheGkey;
  }

  @Override
  @NotNull
  public String getCheShortName() {
    return _cheShortName;
  }

  @Override
  @NotNull
  public CheKindEnum getCheKindEnum() {
    return _cheKindEnum;
  }

  @Override
  @NotNull
  public CheJobStepStateEnum getCheJobStepStateEnum() {
    return _cheJobStepStateEnum;
  }

  @Override
  @Nullable
  public Date getCheTimeDispatch() {
    return _cheTimeDispatch;
  }

  @Override
  @Nullable
  public Date getCheLastTime() {
    return _cheLastTime;
  }

  @Override
  @Nullable
  public String getCheLastPosition() {
    return _cheLastPosition;
  }

  @Override
  @Nullable
  public Long getCheLastKnownLocPosBinGkey() {
    return _cheLastKnownLocPosBinGkey;
  }

  /**
   * Unannotated, but may return null, because the battery state is optional in create.
   */
  @Override
  public BatteryStateEnum getBatteryState() {
    return _batteryStateEnum;
  }

  @Override
  public boolean isCharging() {
    return _isCharging;
  }

  @Override
  public boolean isCheLiftCapable() {
    return _isCheLiftCapable;
  }

  /**
   * Derived rather than stored: true only when the kind is ITV and the automated flag is set. An
   * automated Che of any other kind, or an ITV with the flag false, gives false.
   */
  @Override
  public boolean isAutoTruck() {
    return _cheKindEnum == CheKindEnum.ITV && _isAutomated;
  }

  /**
   * May be null when no maximum weight was supplied.
   */
  @Override
  public Double getCheMaximumWeightInKg() {
    return _cheMaximumWeightInKg;
  }

  @Override
  public boolean isCheTwinLiftCapable() {
    return _isCheTwinLiftCapable;
  }

  /**
   * May be null; nothing ties it to the twin-lift flag, so a Che that is not twin-lift capable can
   * still carry an allowance.
   */
  @Override
  public Double getCheTwinDiffWgtAllowanceInKg() {
    return _cheTwinDiffWgtAllowanceInKg;
  }

  /**
   * May be null; passed through from create without a check.
   */
  @Override
  public Date getCheTimeFinish() {
    return _cheTimeFinish;
  }

  /**
   * Lists every field, including the raw automated flag rather than the derived isAutoTruck
   * result; null fields print as "null".
   */
  @Override
  public String toString() {
    return "HtChe{" +
        "_cheGkey=" + _cheGkey +
        ", _cheShortName=" + _cheShortName +
        ", _cheKindEnum=" + _cheKindEnum +
        ", _cheJobStepStateEnum=" + _cheJobStepStateEnum +
        ", _cheTimeDispatch=" + _cheTimeDispatch +
        ", _cheLastTime=" + _cheLastTime +
        ", _cheTimeFinish=" + _cheTimeFinish +
        ", _cheLastPosition=" + _cheLastPosition +
        ", _cheLastKnownLocPosBinGkey=" + _cheLastKnownLocPosBinGkey +
        ", _batteryStateEnum=" + _batteryStateEnum +
        ", _isCharging=" + _isCharging +
        ", _isCheLiftCapable=" + _isCheLiftCapable +
        ", _isAutomated=" + _isAutomated +
        ", _cheMaximumWeightInKg=" + _cheMaximumWeightInKg +
        ", _isCheTwinLiftCapable=" + _isCheTwinLiftCapable +
        ", _cheTwinDiffWgtAllowanceInKg=" + _cheTwinDiffWgtAllowanceInKg +
        '}';
  }

  /**
   * Used only by the failure path in create.
   */
  private static final Logger LOGGER = Logger.getLogger(HtChe.class);
}
