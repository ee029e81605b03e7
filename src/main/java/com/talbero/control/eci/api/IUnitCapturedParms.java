package com.talbero.control.eci.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parameters of a QCAS service request for a unit that was captured.
 */
public interface IUnitCapturedParms extends IQcasServiceParms {

  /**
   * @return the ECI service type of the QCAS request
   */
  @NotNull
  String getCasEciServiceType();

  /**
   * @return the transaction id of the QCAS; or null
   */
  @Nullable
  String getCasTransactionId();

  /**
   * @return the short name of the crane that captured the unit
   */
  @NotNull
  String getCheShortName();

  /**
   * @return the length of the container in feet; or null
   */
  @Nullable
  Integer getContainerLengthFt();

  /**
   * @return the weight measured by the QCAS in kilograms; or null
   */
  @Nullable
  Double getCasMeasuredWeightKg();
}
