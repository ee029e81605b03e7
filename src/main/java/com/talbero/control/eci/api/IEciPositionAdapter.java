package com.talbero.control.eci.api;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import org.jetbrains.annotations.Nullable;

/**
 * Parses a position string of an equipment control system into the parts of an ECI position.
 */
public interface IEciPositionAdapter {

  /**
   * @return the position string that was parsed
   */
  @Nullable
  String getRawPosition();

  /**
   * @return whether the position string could not be parsed
   */
  boolean isUnknownPosition();

  /**
   * @return the lift mode of the crane at the position
   */
  EciCraneLiftMode getCraneLiftMode();

  /**
   * @return the N4 location type of the position
   */
  LocTypeEnum getLocType();

  /**
   * @return the N4 location id of the position
   */
  String getLocId();

  /**
   * @return the N4 location slot of the position
   */
  String getLocSlot();

  /**
   * @return the ECI position type
   */
  EciPosType getEciPosType();

  /**
   * @return the door direction of the container at the position; or null
   */
  @Nullable
  DoorDirectionEnum getDoorDir();

  /**
   * @return the position of the container on a carrying vehicle
   */
  CarryPositionEnum getCarryPosOnItv();

  /**
   * @return the slot of the container on the carriage; or null
   */
  @Nullable
  String getSlotPositionOnCarriage();

  /**
   * @return the trolley of a quay crane position
   */
  EciCraneTrolleyType getQcTrolley();

  /**
   * @return the orientation of a quay crane spreader; or null
   */
  @Nullable
  SpreaderOrientation getSpreaderOrientation();

  /**
   * @return the position of the container in the spreader; or null
   */
  @Nullable
  String getSpreaderPosition();

  /**
   * @return the hoist position; or null
   */
  @Nullable
  String getHoistPosition();

  /**
   * @return the short name of the CHE holding the position; or null
   */
  @Nullable
  String getCheShortName();
}
