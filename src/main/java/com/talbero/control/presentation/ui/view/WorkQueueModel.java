/*
 * Immutable summary of one work queue at a point of work: identity, name, type, moves remaining,
 * alert and cargo flags, and a Date _etc. create forwards its arguments to the constructor, while
 * createEmptyWorkQueue fills placeholder values. The Date is cloned on the way in and on the way
 * out, and a null Date is replaced by the current time.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class WorkQueueModel extends StringCompressibleModel {

  public static WorkQueueModel create(long inGkey, @NotNull String inName, @NotNull String inType, Integer inMovesRemaining, boolean inAlert, long inPowGkey, boolean inIsCurrent, String inCurrentVesselVisitId, boolean inIsRefeer, boolean inIsHazardous, boolean inIsOOG, @NotNull Date inEtc) {
    return new WorkQueueModel(inGkey, inName, inType, inMovesRemaining, inAlert, inPowGkey, inIsCurrent, inCurrentVesselVisitId, inIsRefeer, inIsHazardous, inIsOOG, inEtc);
  }

  /**
   * Builds a placeholder with gkey 0 when inIsCurrent is true and -1 otherwise, empty name, type
   * and visit id, null moves remaining, all flags false and the current time. For example,
   * createEmptyWorkQueue(false, 7) gives gkey -1 with powGkey 7.
   */
  public static WorkQueueModel createEmptyWorkQueue(boolean inIsCurrent, long inPowGkey) {
    return new WorkQueueModel(inIsCurrent ? 0 : -1, "", "", null, false, inPowGkey, inIsCurrent, "", false, false, false, ArgoUtils.timeNow());
  }

  public WorkQueueModel(long inGkey, @NotNull String inName, @NotNull String inType, Integer inMovesRemaining, boolean inAlert, long inPowGkey, boolean inIsCurrent, String inCurrentVesselVisitId, boolean inIsReefer, boolean inIsHazardous, boolean inIsOOG, Date inEtc) {
    _gkey = inGkey;
    _name = inName;
    _type = inType;
    _movesRemaining = inMovesRemaining;
    _alert = inAlert;
    _powGkey = inPowGkey;
    _isCurrent = inIsCurrent;
    _currentVesselVisitId = inCurrentVesselVisitId;
    _isReefer = inIsReefer;
    _isHazardous = inIsHazardous;
    _isOOG = inIsOOG;
    // Cloning keeps the caller's mutable Date separate from this model's copy. A null argument
    // falls back to ArgoUtils.timeNow().
    _etc = (inEtc != null ? (Date)inEtc.clone() : ArgoUtils.timeNow());

    // This list follows the declaration order: the two keys first, then the text fields, the count
    // and the flags, with _etc last.
    _compressibleModelFieldValues = Lists.newArrayList(_gkey, _powGkey, _name, _currentVesselVisitId, _type, _movesRemaining, _alert, _isCurrent, _isReefer, _isHazardous, _isOOG, _etc);
  }

  public String getName() {
    return _name;
  }

  public long getPowGkey() {
    return _powGkey;
  }

  /**
   * Returns null for queues built by createEmptyWorkQueue, so a caller that unboxes it must check
   * for null first.
   */
  public Integer getMovesRemaining() {
    return _movesRemaining;
  }

  /**
   * Hands out a clone, so changing the returned Date leaves this model untouched. A null _etc
   * yields the current time.
   */
  public Date getEtc() {
    return (_etc != null ? (Date) _etc.clone(): ArgoUtils.timeNow());
  }

  public boolean isAlert() {
    return _alert;
  }

  public boolean isReefer() { return _isReefer; }

  public boolean isHazardous() { return _isHazardous; }

  public boolean isOOG() { return _isOOG; }

  private final long _gkey;
  private final long _powGkey;
  private final String _name;
  private final String _currentVesselVisitId;
  private final String _type;
  private final Integer _movesRemaining;
  private final boolean _alert;
  private final boolean _isCurrent;
  private final boolean _isReefer;
  private final boolean _isHazardous;
  private final boolean _isOOG;
  private Date _etc;
}
