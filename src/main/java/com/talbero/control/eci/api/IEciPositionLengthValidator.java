/*
 * Declares a check of the lengths of a position's components: callers pass the components of one
 * position as strings and get back null when every length fits, or the complaints as text
 * otherwise.
 */
package com.talbero.control.eci.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks the lengths of the components of a position against what an equipment control system accepts.
 */
public interface IEciPositionLengthValidator {

  /**
   * The kinds of position components whose length is checked.
   */
  enum LocationEnum {
    /**
     * These constants name kinds of components only; the check method takes plain strings, not
     * these constants.
     */
    BLOCK_NAME,
    COLUMN,
    ROW,
    ASC_PARKING_TYPE,
    LANE,
    SLOT,
    TIER,
    AGV_ID,
    LOCATION_ON_AGV,
    DOOR_DIRECTION,
    ASC_ID,
    QC_ID,
    TROLLEY,
    HOIST_POSITION,
    QC_LANE,
    PARALLEL_BUFFER_NAME,
    VESSEL_VISIT,
    VESSEL_BAY,
    VESSEL_ROW,
    VESSEL_TIER,
    SPREADER_POSITION,
    PLATFORM_POSITION,
    BAY_TYPE,
    SLOT_POS_ON_CARRIAGE
  }

  /**
   * @param inComponents the components of the position
   * @return the complaints about components of a wrong length; or null if there are none
   */
  @Nullable
  String getLengthValidationComplaints(@NotNull String... inComponents);
}
