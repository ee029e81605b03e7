package com.talbero.control.eci.api;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.framework.portal.UserContext;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enqueues the requests of ECI services.
 */
public interface IEciServiceInvoker {

  /**
   * Enqueues the cancel of a work assignment.
   */
  void enqueueWaCancelRequest(@NotNull UserContext inUserContext, @NotNull Long inWaGkey, @NotNull CheKindEnum inCheKindEnum,
                              @NotNull String inReason, boolean inHardReset);

  /**
   * Enqueues the update of an AGV's destination for a work assignment and work instruction.
   */
  void enqueueAgvDestinationServiceRequest(@NotNull UserContext inUserContext, @NotNull Long inWaGkey, @NotNull Serializable inWiGkey);

  /**
   * Enqueues a QCAS service request.
   */
  void enqueueQcasServiceRequest(@NotNull IQcasServiceParms inQcasServiceParms);

  /**
   * Enqueues a QCAS service request for a captured unit.
   *
   * @deprecated use {@link #enqueueQcasServiceRequest(IQcasServiceParms)}
   */
  @Deprecated
  void enqueueQcasServiceRequest(@NotNull String inCasEciServiceType, @NotNull UserContext inUserContext, @Nullable String inCasTransactionId,
                                 @NotNull String inCasUnitReference, @NotNull String inCheShortName, @Nullable String inUnitId,
                                 @Nullable Integer inContainerLengthFt, @Nullable Double inCasMeasuredWeightKg);
}
