/*
 * Builds the acknowledgement for a QC command message. The acknowledgement is a fresh qc_orders
 * message whose QCORD fields are paired with QCCOM fields of the received map, plus the problem
 * description. The endpoint is fixed. The versions and key that the base class asks for are read
 * straight from the received map.
 */
package com.talbero.control.eci.teams;

import com.talbero.control.eci.AbstractEciUpdateAcknowledgementProcessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QcEciUpdateAcknowledgementProcessor extends AbstractEciUpdateAcknowledgementProcessor {

  public QcEciUpdateAcknowledgementProcessor(@NotNull IBusEvent inBusEvent, @NotNull Map<String, Object> inEciMessageMap,
                                             @Nullable String inProblemDescription) {
    super(inBusEvent, inEciMessageMap, inProblemDescription);
  }

  @NotNull
  @Override
  public Map<String, Object> getUpdateAcknowledgementMessageMap() {
    // A new map is built on each call; the received map is only read from.
    Map<String, Object> eciUpdateAcknowledgementMessageMap = new HashMap<>();

    // The problem description may be null, as the constructor allows.
    new EciMessageMutator(eciUpdateAcknowledgementMessageMap, getEciMessageMap())
            .setEciMessageType( "qc_orders" )
            .setEciMessageField( "QCORD_PROBLEMDESCRIPTION", _problemDescription )
            .copyEciMessageField( "QCORD_ORDERGKEY", "QCCOM_ORDERGKEY" )
            .copyEciMessageField( "QCORD_COMMANDGKEY", "QCCOM_COMMANDGKEY" )
            .copyEciMessageField( "QCORD_COMMANDVERSION", "QCCOM_COMMANDVERSION" )
            .copyEciMessageField( "QCORD_STATUS", "QCCOM_STATUS" )
            .copyEciMessageField( "QCORD_QCID", "QCCOM_QCID" );

    return eciUpdateAcknowledgementMessageMap;
  }

  @NotNull
  @Override
  public String getAcknowledgementEndpoint() {
    return "vm://updateQcOrdersFromCommandFlowEndpoint";
  }

  @NotNull
  @Override
  public Serializable getInternalVersion() {
    // The internal version is the order version, while the external version is the command
    // version. A stored value that is not Serializable fails the cast with a ClassCastException.
    return(Serializable)getEciMessageMap().get("QCCOM_ORDERVERSION");
  }

  @NotNull
  @Override
  public Serializable getExternalVersion() {
    return (Serializable)getEciMessageMap().get("QCCOM_COMMANDVERSION");
  }

  @Nullable
  @Override
  public Serializable getInternalKey() {
    // The key is the order gkey, which is null when the received map has no QCCOM_ORDERGKEY entry.
    return (Serializable)getEciMessageMap().get("QCCOM_ORDERGKEY");
  }

}
