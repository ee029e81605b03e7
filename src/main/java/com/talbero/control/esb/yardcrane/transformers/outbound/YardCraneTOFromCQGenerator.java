/*
 * Builds a yard crane transport order map from a command queue map, as the outbound side of an ECI
 * order generator. getNewEciOrderMap wraps a fresh map and the incoming command map in an
 * EciMessageMutator. It sets the message type and a fixed order version, then pairs each YCTRO_
 * key with a YCCOQ_ key before taking the finished map out. getOrderSparcsPrimaryKeyField only
 * names a key and shares no state with the mapping.
 */
package com.talbero.control.esb.yardcrane.transformers.outbound;

import com.talbero.control.eci.api.IEciOrderFromEciCommandGenerator;
import com.talbero.control.eci.util.EciMessageMutator;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Has no fields, so one instance can serve any number of calls, and each call starts its own
 * result map.
 */
public class YardCraneTOFromCQGenerator implements IEciOrderFromEciCommandGenerator {
  /**
   * Each call starts from a new HashMap of initial capacity 48, which leaves room for the 39 keys
   * the chain names. The command map is passed only as the second constructor argument, and the
   * caller receives whatever getEciMessage returns at the end of the chain.
   */
  @Override
  @NotNull
  public Map<String, Object> getNewEciOrderMap(@NotNull Map<String, Object> inCommandMap) {
    // The first two calls set fixed values: ECIMESSAGETYPE is yc_transport_orders and
    // YCTRO_TO_VERSION is 1. The 37 copy calls each pair a YCTRO_ key (first argument) with a
    // YCCOQ_ key (second). The nine YCTRO_PLANNED_DEST_* keys are paired with the command's
    // YCCOQ_ACTUAL_DEST_* keys, and YCTRO_TO_STATUS is paired with YCCOQ_CQ_STATUS.
    return new EciMessageMutator(new HashMap<>(48), inCommandMap)
        .setEciMessageField("ECIMESSAGETYPE", "yc_transport_orders")
        .setEciMessageField("YCTRO_TO_VERSION", Integer.valueOf(1))
        .copyEciMessageField("YCTRO_CQ_GKEY", "YCCOQ_CQ_GKEY")
        .copyEciMessageField("YCTRO_CQ_VERSION", "YCCOQ_CQ_VERSION")
        .copyEciMessageField("YCTRO_TO_STATUS", "YCCOQ_CQ_STATUS")
        .copyEciMessageField("YCTRO_PROBLEM_DESCRIPTION", "YCCOQ_PROBLEM_DESCRIPTION")
        .copyEciMessageField("YCTRO_CHE_ID", "YCCOQ_CHE_ID")
        .copyEciMessageField("YCTRO_CONTAINER_ID", "YCCOQ_CONTAINER_ID")
        .copyEciMessageField("YCTRO_CONTAINER_LENGTH_CM", "YCCOQ_CONTAINER_LENGTH_CM")
        .copyEciMessageField("YCTRO_CONTAINER_HEIGHT_CM", "YCCOQ_CONTAINER_HEIGHT_CM")
        .copyEciMessageField("YCTRO_CONTAINER_ISO", "YCCOQ_CONTAINER_ISO")
        .copyEciMessageField("YCTRO_CONTAINER_DOOR_DIRECTION", "YCCOQ_CONTAINER_DOOR_DIRECTION")
        .copyEciMessageField("YCTRO_ORIG_BLOCK", "YCCOQ_ORIG_BLOCK")
        .copyEciMessageField("YCTRO_ORIG_BAY_TYPE", "YCCOQ_ORIG_BAY_TYPE")
        .copyEciMessageField("YCTRO_ORIG_BAY", "YCCOQ_ORIG_BAY")
        .copyEciMessageField("YCTRO_ORIG_CELL", "YCCOQ_ORIG_CELL")
        .copyEciMessageField("YCTRO_ORIG_TIER", "YCCOQ_ORIG_TIER")
        .copyEciMessageField("YCTRO_ORIG_FLOOR_HEIGHT_CM", "YCCOQ_ORIG_FLOOR_HEIGHT_CM")
        .copyEciMessageField("YCTRO_ORIG_VEHICLE_TYPE", "YCCOQ_ORIG_VEHICLE_TYPE")
        .copyEciMessageField("YCTRO_ORIG_POS_TRUCK", "YCCOQ_ORIG_POS_TRUCK")
        .copyEciMessageField("YCTRO_ORIG_CENTER_TO_CHS_BACK_CM", "YCCOQ_ORIG_CENTER_TO_CHS_BACK_CM")
        .copyEciMessageField("YCTRO_PLANNED_DEST_BLOCK", "YCCOQ_ACTUAL_DEST_BLOCK")
        .copyEciMessageField("YCTRO_PLANNED_DEST_BAY_TYPE", "YCCOQ_ACTUAL_DEST_BAY_TYPE")
        .copyEciMessageField("YCTRO_PLANNED_DEST_BAY", "YCCOQ_ACTUAL_DEST_BAY")
        .copyEciMessageField("YCTRO_PLANNED_DEST_CELL", "YCCOQ_ACTUAL_DEST_CELL")
        .copyEciMessageField("YCTRO_PLANNED_DEST_TIER", "YCCOQ_ACTUAL_DEST_TIER")
        .copyEciMessageField("YCTRO_PLANNED_DEST_FLOOR_HEIGHT_CM", "YCCOQ_ACTUAL_DEST_FLOOR_HEIGHT_CM")
        .copyEciMessageField("YCTRO_PLANNED_DEST_VEHICLE_TYPE", "YCCOQ_ACTUAL_DEST_VEHICLE_TYPE")
        .copyEciMessageField("YCTRO_PLANNED_DEST_POS_TRUCK", "YCCOQ_ACTUAL_DEST_POS_TRUCK")
        .copyEciMessageField("YCTRO_PLANNED_DEST_CENTER_TO_CHS_BACK_CM", "YCCOQ_ACTUAL_DEST_CENTER_TO_CHS_BACK_CM")
        .copyEciMessageField("YCTRO_CHASSIS1_ID", "YCCOQ_CHASSIS1_ID")
        .copyEciMessageField("YCTRO_CHASSIS1_LENGTH_CM", "YCCOQ_CHASSIS1_LENGTH_CM")
        .copyEciMessageField("YCTRO_CHASSIS1_HEIGHT_CM", "YCCOQ_CHASSIS1_HEIGHT_CM")
        .copyEciMessageField("YCTRO_TRK_ID", "YCCOQ_TRK_ID")
        .copyEciMessageField("YCTRO_TRK_CHASSIS_1_TEU", "YCCOQ_TRK_CHASSIS_1_TEU")
        .copyEciMessageField("YCTRO_TRK_CHASSIS_1_CRANE", "YCCOQ_TRK_CHASSIS_1_CRANE")
        .copyEciMessageField("YCTRO_TRK_CHASSIS_2_TEU", "YCCOQ_TRK_CHASSIS_2_TEU")
        .copyEciMessageField("YCTRO_TRK_CHASSIS_2_CRANE", "YCCOQ_TRK_CHASSIS_2_CRANE")
        .copyEciMessageField("YCTRO_TRK_CHASSIS_LENGTH_OA_CM", "YCCOQ_TRK_CHASSIS_LENGTH_OA_CM")
        .getEciMessage();
  }

  /**
   * Returns the constant key name YCTRO_WA_REF, which is not among the keys written by
   * getNewEciOrderMap.
   */
  @Override
  public String getOrderSparcsPrimaryKeyField() {
    return "YCTRO_WA_REF";
  }
}
