package com.talbero.control.eci.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parameters of a QCAS service request for a unit whose position was updated: the new and the previous position.
 */
public interface IUnitPositionUpdatedParms extends IQcasServiceParms {

  /**
   * @return the transaction reference of the QCAS
   */
  @NotNull
  String getCasTransactionReference();

  /**
   * @return the name of the crane
   */
  @NotNull
  String getCraneName();

  /**
   * @return the lift mode of the container; or null
   */
  @Nullable
  EciCraneLiftMode getContainerLiftMode();

  /**
   * @return the location type of the updated position
   */
  String getUnitUpdatedPositionLocType();

  /**
   * @return the location of the updated position
   */
  String getUnitUpdatedPositionLocation();

  /**
   * @return the block of the updated position
   */
  String getUnitUpdatedPositionBlock();

  /**
   * @return the row of the updated position
   */
  String getUnitUpdatedPositionRow();

  /**
   * @return the column of the updated position
   */
  String getUnitUpdatedPositionColumn();

  /**
   * @return the tier of the updated position
   */
  String getUnitUpdatedPositionTier();

  /**
   * @return the location type of the previous position
   */
  String getUnitPrevPositionLocType();

  /**
   * @return the location of the previous position
   */
  String getUnitPrevPositionLocation();

  /**
   * @return the block of the previous position
   */
  String getUnitPrevPositionBlock();

  /**
   * @return the row of the previous position
   */
  String getUnitPrevPositionRow();

  /**
   * @return the column of the previous position
   */
  String getUnitPrevPositionColumn();

  /**
   * @return the tier of the previous position
   */
  String getUnitPrevPositionTier();
}
