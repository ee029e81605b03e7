package com.talbero.control.eci.api;

import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parameters common to every quay crane automation system (QCAS) service request.
 */
public interface IQcasServiceParms {

  /**
   * @return the id of the unit; or null if not known
   */
  @Nullable
  String getUnitId();

  /**
   * @return the unit reference of the QCAS
   */
  @NotNull
  String getCasUnitReference();

  /**
   * @return the user context the request is made in
   */
  @NotNull
  UserContext getUserContext();
}
