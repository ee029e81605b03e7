/*
 * Holds one dispatch request: the keys of the equipment, work instruction, unit visits, origin and
 * destination stacks and tiers that handlers read, a typed map for extra values, and the request's
 * outcome. The outcome is kept as two flags, a failure message and the first exception seen.
 * setFailureReason and setFailureWithException mark failure, and setDispatchSuccess refuses to
 * report success once a failure message exists. Each instance takes a sequence number from a
 * shared static counter, which toString uses to tell requests apart in logs.
 */
package com.talbero.control.business.dispatch2;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicDispatchRequest implements IDispatchRequest, HasTypedMap {

  /**
   * Numbers requests in creation order across all threads; the atomic counter keeps concurrent
   * constructors from sharing an id, e.g. the first three requests get 0, 1 and 2.
   */
  public BasicDispatchRequest() {
    _requestId = COUNTER.getAndIncrement();
  }

  @Override
  public Long getWaGkey() { return _waGkey; }

  @Override
  public void setWaGkey(Long inWaGkey) { _waGkey = inWaGkey; }

  @Override
  public Long getCheGkey() {
    return _cheGkey;
  }

  public void setCheGkey(Long inCheGkey) {
    _cheGkey = inCheGkey;
  }

  @Override
  public CheKindEnum getCheKind() {
    return _cheKind;
  }

  public void setCheKind(CheKindEnum inCheKind) {
    _cheKind = inCheKind;
  }

  @Override
  public Long getWiGkey() {
    return _wiGkey;
  }

  public void setWiGkey(Long inWiGkey) {
    _wiGkey = inWiGkey;
  }

  @Override
  public WiMoveKindEnum getMoveKind() {
    return _moveKind;
  }

  public void setMoveKind(WiMoveKindEnum inMoveKind) {
    _moveKind = inMoveKind;
  }

  @Override
  public WaMovePurposeEnum getWaMovePurpose() {
    return _waMovePurpose;
  }

  public void setWaMovePurpose(@NotNull WaMovePurposeEnum inWaMovePurpose) {
    _waMovePurpose = inWaMovePurpose;
  }

  @Override
  public Long getMoveOriginStackGkey() {
    return _moveOrigin;
  }

  public void setMoveOrigin(Long inMoveOrigin) {
    _moveOrigin = inMoveOrigin;
  }

  @Override
  public Long getMoveDestinationStackGkey() {
    return _moveDestination;
  }

  public void setMoveDestinationStackGkey(Long inMoveDestination) {
    _moveDestination = inMoveDestination;
  }

  /**
   * Returns the same map instance as getMap, so values put through either are seen by both.
   */
  public TypedMap getTypedMap() {
    return _map;
  }

  /**
   * Marks failure even after success was reported, clearing the success flag. Only the first
   * exception is kept, and a message wrapping it is built only if no failure message exists yet;
   * e.g. after setFailureReason(m) a later exception is stored, but m stays the message.
   */
  @Override
  public void setFailureWithException(Throwable inThrowable) {
    _isDispatchFailed = true;
    if (_isDispatchSuccess) {
      _isDispatchSuccess = false;
    }
    if (_thrownException == null)
      _thrownException = inThrowable;
    if (_failureMessage == null)
      _failureMessage = BasicUserMessage.create(ControlPropertyKeys.RTG_DISPATCHER_EXCEPTION_THROWN, new Object[]{inThrowable});
  }

  @Override
  public Throwable getThrownException() {
    return _thrownException;
  }

  @Override
  public boolean isDispatchSuccess() {
    return _isDispatchSuccess;
  }

  @Override
  public boolean isDispatchFailed() {
    return _isDispatchFailed;
  }

  /**
   * Throws IllegalStateException when a failure message is set, whether by setFailureReason or
   * setFailureWithException; otherwise it stores the given value, so passing false clears an
   * earlier success.
   */
  @Override
  public void setDispatchSuccess(boolean inSuccess) {
    Preconditions.checkState(_failureMessage == null, "cannot report success if failure reason is present");
    _isDispatchSuccess = inSuccess;
  }

  @Override
  public TypedMap getMap() {
    return _map;
  }

  @Override
  public Long getUfvGkey() {
    return _ufvGkey;
  }

  public void setUfvGkey(Long inUfvGkey) {
    _ufvGkey = inUfvGkey;
  }

  @Override
  public Long getUyvGkey() {
    return _uyvGkey;
  }

  public void setUyvGkey(@Nullable Long inUyvGkey) {
    _uyvGkey = inUyvGkey;
  }

  @Override
  public Long getMoveDestinationTier() {
    return _moveDestinationTier;
  }

  public void setMoveDestinationTier(@Nullable Long inMoveDestinationTier) {
    _moveDestinationTier = inMoveDestinationTier;
  }

  /**
   * A null purpose prints as the text null instead of calling getName on it; e.g. request 5 with
   * che 10 and nothing else set prints DispatchRequest-5 [che:10,ufv:null,wi:null,null].
   */
  @Override
  public String toString() {
    String movePurpose = _waMovePurpose == null ? "null" : _waMovePurpose.getName();
    return "DispatchRequest-" + _requestId + " [che:" + _cheGkey + ",ufv:" + _ufvGkey + ',' + "wi:" + _wiGkey + "," + movePurpose + ']';
  }

  @Override
  public Long getMoveOriginTier() {
    return _moveOriginTier;
  }

  /**
   * Null until either failure setter has recorded a message.
   */
  @Override
  public PropertyKey getFailureKey() {
    return _failureMessage == null ? null : _failureMessage.getMessageKey();
  }

  @Override
  public UserMessage getFailureMessage() {
    return _failureMessage;
  }

  /**
   * Accepts only one reason: throws IllegalStateException if the request is already failed or
   * already has a message, including after setFailureWithException, and NullPointerException for a
   * null argument.
   */
  @Override
  public void setFailureReason(@NotNull UserMessage inFailureMessage) {
    Preconditions.checkState(!_isDispatchFailed && _failureMessage == null, "cannot override existing failure reason " + _failureMessage);
    _isDispatchFailed = true;
    _failureMessage = Preconditions.checkNotNull(inFailureMessage);
  }

  public void setMoveOriginTier(@Nullable Long inMoveOriginTier) {
    _moveOriginTier = inMoveOriginTier;
  }

  private Long _cheGkey;
  private CheKindEnum _cheKind;

  private Long _wiGkey;

  private WiMoveKindEnum _moveKind;
  private WaMovePurposeEnum _waMovePurpose;

  /**
   * Both flags stay false until an outcome is reported.
   */
  private boolean _isDispatchSuccess;
  private boolean _isDispatchFailed;


  private final TypedMap _map = TypedMap.create();
  private Long _moveOrigin;
  private Long _moveDestination;
  private Long _ufvGkey;
  private Long _uyvGkey;
  private Long _moveDestinationTier;
  private Long _moveOriginTier;
  private UserMessage _failureMessage;
  private Throwable _thrownException;
  private final int _requestId;
  private static final AtomicInteger COUNTER = new AtomicInteger();
  private Long _waGkey;
  private String _transferLaneName;
}
