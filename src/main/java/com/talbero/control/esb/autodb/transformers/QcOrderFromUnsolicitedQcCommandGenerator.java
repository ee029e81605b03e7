/*
 * Builds a new qc_orders message map from an unsolicited QC command map. It copies the adapter id,
 * command gkey and version, status and QC id, and fixes order version 1, transfers not allowed and
 * empty container lists. getOrderSparcsPrimaryKeyField names QCORD_WAREF, the field that
 * QcCommandsEventGenerator reads as the work assignment gkey.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.control.eci.api.IEciOrderFromEciCommandGenerator;
import com.talbero.control.eci.util.EciMessageMutator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Generates an ECI message representing a QC order from an unsolicited ECI QC command.
 */
public class QcOrderFromUnsolicitedQcCommandGenerator implements IEciOrderFromEciCommandGenerator {

  @Override
  @NotNull
  public Map<String, Object> getNewEciOrderMap(@NotNull final Map<String, Object> inQcCommandMap) {
    // A command map with no adapter id fails with IllegalArgumentException, and the map's contents
    // appear in the message.
    Preconditions.checkArgument(inQcCommandMap.get("eciAdapterId") != null,
                                "ECI adapter identifier not found in(%s)", inQcCommandMap);

    // prepare the new QC order map
    final Map<String, Object> newQcOrderMap = new HashMap<String, Object>(24);

    // Both container fields receive this same immutable empty list instance.
    final List<Object> emptyList = Collections.emptyList();

    // populate the new QC order map
    new EciMessageMutator(newQcOrderMap, inQcCommandMap).setEciMessageField("ECIMESSAGETYPE",
                                                                            "qc_orders")
        .copyEciMessageField("eciAdapterId", "eciAdapterId")
        .copyEciMessageField("QCORD_COMMANDGKEY", "QCCOM_COMMANDGKEY")
        .copyEciMessageField("QCORD_COMMANDVERSION", "QCCOM_COMMANDVERSION")
        .setEciMessageField("QCORD_TRANSFERALLOWED", "NO")
        .setEciMessageField("QCORD_ORDERVERSION", Integer.valueOf(1))
        .copyEciMessageField("QCORD_STATUS", "QCCOM_STATUS")
        .copyEciMessageField("QCORD_QCID", "QCCOM_QCID")
        .setEciMessageField("WI_CONTAINER", emptyList)
        .setEciMessageField("QCWQ_CONTAINER", emptyList);

    return newQcOrderMap;
  }

  @Override
  public String getOrderSparcsPrimaryKeyField() {
    // This returns the field name only, not a value from any map.
    return "QCORD_WAREF";
  }
}
