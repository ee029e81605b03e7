package com.talbero.control.eci;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.road.RoadField;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This is a base event generator for ECI events that involve truck events, like StartSessionEvent or ChangeTruckPositionEvent
 *
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class AbstractTruckStatusEventGenerator extends AbstractEciEventGenerator {

    /**
     * This method will create the appropriate event for a change in the truck status.
     *
     * Internal truck:
     * ECI_UTR_STATUS_UPDATED
     * ArgoField.CHE_ID
     * ArgoField.CHE_GKEY
     * ArgoField.POS_SLOT
     *
     * External truck:
     * ECI_OTR_STATUS_UPDATED
     * RoadField.TVDTLS_TRUCK_ID
     * ArgoField.POS_SLOT
     *
     * @param inEciEventHelper
     * @param inOutEvents
     * @param inVehicleId
     * @param inVehicleGkey always null for external truck
     * @param inSlot
     */
    public void createEciTruckStatusEvent(EciEventHelper inEciEventHelper,
                                                    @NotNull final Collection<IBusEvent> inOutEvents,
                                                    String inVehicleId,
                                                    Long inVehicleGkey,
                                                    String inSlot){

        // A fresh map is built on every call, and exactly one event is appended to inOutEvents per
        // call.
        Map<MetafieldId, Serializable> attributes;
        attributes = new HashMap<MetafieldId, Serializable>();

        //Create event correct based on inVehicleGkey: null for OTR and not-null for UTR
        if (inVehicleGkey != null){
            // A non-null gkey marks an internal truck, so the event carries both the CHE ID and
            // gkey.
            LOGGER.debug("Adding BusEvent for UTR Status Update for vehicle id: " + inVehicleId + ", pos slot: " + inSlot);
            attributes.put(ArgoField.CHE_ID, inVehicleId);
            attributes.put(ArgoField.CHE_GKEY, inVehicleGkey);
            attributes.put(ArgoField.POS_SLOT, inSlot);
            inOutEvents.add(inEciEventHelper.createEciTruckStatusEvent(BusEventTypeEnum.ECI_UTR_STATUS_UPDATED, attributes));
        }else{
            LOGGER.debug("Adding BusEvent for OTR Status Update for truck id: " + inVehicleId + ", pos slot: " + inSlot);
            // An external truck has no gkey, so its ID goes under the road truck-ID field instead
            // of CHE_ID; a null inSlot is still put into the map.
            attributes.put(RoadField.TVDTLS_TRUCK_ID, inVehicleId);
            attributes.put(ArgoField.POS_SLOT, inSlot);
            inOutEvents.add(inEciEventHelper.createEciTruckStatusEvent(BusEventTypeEnum.ECI_OTR_STATUS_UPDATED, attributes));
        }
    }

    /**
     * Logger
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractTruckStatusEventGenerator.class);
}
