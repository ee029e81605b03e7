package com.talbero.control.business.dispatch2;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.typedkey.TypedMap;

import org.jetbrains.annotations.NotNull;

/**
 * One request to dispatch a move to a CHE: the move it names, its typed values and the outcome of the dispatch.
 */
public interface IDispatchRequest extends TypedMap {
  /** @return the wa gkey */
  Long getWaGkey();

  /** Sets the wa gkey. */
  void setWaGkey(Long inWaGkey);

  /** @return the che gkey */
  Long getCheGkey();

  /** @return the che kind */
  CheKindEnum getCheKind();

  /** @return the wi gkey */
  Long getWiGkey();

  /** @return the move kind */
  WiMoveKindEnum getMoveKind();

  /** @return the wa move purpose */
  WaMovePurposeEnum getWaMovePurpose();

  /** @return the move origin stack gkey */
  Long getMoveOriginStackGkey();

  /** @return the move destination stack gkey */
  Long getMoveDestinationStackGkey();

  /** Sets the failure with exception. */
  void setFailureWithException(Throwable inThrowable);

  /** @return the thrown exception */
  Throwable getThrownException();

  /** @return whether it is dispatch success */
  boolean isDispatchSuccess();

  /** @return whether it is dispatch failed */
  boolean isDispatchFailed();

  /** Sets the dispatch success. */
  void setDispatchSuccess(boolean inSuccess);

  /** @return the map */
  TypedMap getMap();

  /** @return the ufv gkey */
  Long getUfvGkey();

  /** @return the uyv gkey */
  Long getUyvGkey();

  /** @return the move destination tier */
  Long getMoveDestinationTier();

  /** @return the move origin tier */
  Long getMoveOriginTier();

  /** @return the failure key */
  PropertyKey getFailureKey();

  /** @return the failure message */
  UserMessage getFailureMessage();

  /** Sets the failure reason. */
  void setFailureReason(@NotNull UserMessage inFailureMessage);
}
