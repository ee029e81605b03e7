/*
 * Handles a bus event reporting a dispatch by the equipment control system, reading the
 * container-handling equipment's short name, dispatch time and up to two work-instruction/unit
 * pairs from event fields. It then hands them to the control business facade to create a work
 * assignment with the ECS_MOVE purpose.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.util.FlowLogger;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DispatchByEcsEventBusProcessor extends BaseEciEventBusProcessor {

  public DispatchByEcsEventBusProcessor() {

  }

  @Override
  public void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
    inEvent.getEventType();


    //common fields
    //Adapter ID
    Serializable adapterId = (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID);
    Date timeEcsDispatched = (Date) inEvent.getFieldValue(EciBizMetafield.ECI_COMMANDS_CREATED_TIME);
    String cheShortName = (String) inEvent.getFieldValue(ArgoField.CHE_SHORT_NAME);
    Long wi1Gkey = (Long) inEvent.getFieldValue(EciBizMetafield.ECI_WI1_GKEY);
    Long wi2Gkey = (Long) inEvent.getFieldValue(EciBizMetafield.ECI_WI2_GKEY);
    String unit1Id = (String) inEvent.getFieldValue(EciBizMetafield.ECI_AHT_CTR1_ID);
    String unit2Id = (String) inEvent.getFieldValue(EciBizMetafield.ECI_AHT_CTR2_ID);

    // The facade is looked up from the application context on every event, not held in a field.
    IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");

    // The event's user context and the caller's message collector are passed through, so any
    // messages from the facade reach the caller's collector.
    controlBizFacade.createWaOnDispatchByEcs(inEvent.getUserContext(), inOutMessageCollector, cheShortName,
                                             WaMovePurposeEnum.ECS_MOVE, timeEcsDispatched, wi1Gkey,  unit1Id, wi2Gkey, unit2Id );
  }

  private static final Logger LOGGER = Logger.getLogger(DispatchByEcsEventBusProcessor.class);
  private static final FlowLogger FLOW_LOGGER = new FlowLogger();

}
