package com.talbero.control.esb.teams.transformers;

import com.talbero.control.eci.api.IEciOrderFromEciCommandGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.sun.istack.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Generator of <TEAMS qc orders> from <TEAMS qc commands>
 *
 */
public class QcOrderFromQcCommandGenerator implements IEciOrderFromEciCommandGenerator {

  /**
   * Create a new ECI Order Message with fields set from an ECI Command Message
   *
   * @param inQcCommandMap - map containing the ECI command message fields
   *
   * @return message map for the corresponding ECI Order
   */
  @NotNull
  @Override
  public Map<String, Object> getNewEciOrderMap(@NotNull final Map<String, Object> inQcCommandMap) {
    // Builds a fresh order message. The command map is only read from.
    final Map<String, Object> newQcOrderMap = new HashMap<String, Object>();
    // Command key, command version, status and crane id are copied from the command. Transfer flag
    // "NO", door direction "UNKNOWN" and order version 1 are fixed defaults.
    new EciMessageMutator(newQcOrderMap, inQcCommandMap).setEciMessageField("ECIMESSAGETYPE", "qc_orders")
            .copyEciMessageField("QCORD_COMMANDGKEY", "QCCOM_COMMANDGKEY")
            .copyEciMessageField("QCORD_COMMANDVERSION", "QCCOM_COMMANDVERSION")
            .setEciMessageField("QCORD_TRANSFERALLOWED", "NO")
            .setEciMessageField("QCORD_DOORDIRECTIONATQC", "UNKNOWN")
            .setEciMessageField("QCORD_ORDERVERSION", 1)
            .copyEciMessageField("QCORD_STATUS", "QCCOM_STATUS")
            .copyEciMessageField("QCORD_QCID", "QCCOM_QCID");
    return newQcOrderMap;
  }

  @Override
  public String getOrderSparcsPrimaryKeyField() {
    // This is the same field that QcCommandsEventGenerator reads as the work assignment key.
    return "QCORD_WAREF";
  }
}
