/*
 * Builds one ECI truck status event from a truck status update message. It reads the adapter id,
 * vehicle id and vehicle location from the message, turns the location into a position to take its
 * slot, and looks up the vehicle's equipment key. It then passes all of these to the inherited
 * createEciTruckStatusEvent together with the caller's inOutEvents collection. If the location
 * cannot be parsed, the method returns before that call.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.eci.AbstractTruckStatusEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Generates an ECI truck status event for the vehicle reported in a truck status update message.
 */
public class AutoDbTruckStatusEventGenerator extends AbstractTruckStatusEventGenerator {

	@Override
	public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents,
								  @NotNull EciMessageAccessor inTruckStatusUpdatePropertiesAccessor) throws BizFailure {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("start generating ECI event(s) for ECI_OTR_STATUS_UPDATED or ECI_UTR_STATUS_UPDATED");
		}
		// The adapter id picks the helper that is then used both for the key lookup and for
		// building the event.
		String eciAdapterId = (inTruckStatusUpdatePropertiesAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId"));
		EciEventHelper eciEventHelper = getEciEventHelper(eciAdapterId);
		String vehicleId = EciEventHelper.getNonNullFieldValue(String.class, inTruckStatusUpdatePropertiesAccessor, "TRUCK_STATUS_VEHICLEID");

		String location = EciEventHelper.getNonNullFieldValue(String.class,
				inTruckStatusUpdatePropertiesAccessor, "TRUCK_STATUS_VEHICLELOCATION");
		LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(location);
		// When the location string cannot be parsed, the method stops with only a debug log, so
		// createEciTruckStatusEvent is never called for this message.
		if (locPosition == null) {
			LOGGER.debug("unable to create a LocPosition from location=" + location);
			return;
		}
		String slot = locPosition.getPosSlot();

		String cheId = inTruckStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "TRUCK_STATUS_YCCHEID");

		Long vehicleGkey = null;
		// A failed lookup is only logged, and vehicleGkey stays null. The event call below still
		// goes ahead with that null key rather than being skipped.
		try {
			vehicleGkey = eciEventHelper.getChePrimaryKey(vehicleId);
		} catch (BizViolation inBizViolation) {
			LOGGER.debug("No che could be found for vehicleId id=" + vehicleId + ". BizViolation=" + inBizViolation);
		}

		createEciTruckStatusEvent(eciEventHelper, inOutEvents, vehicleId, vehicleGkey, slot);
	}

	private static final Logger LOGGER = Logger.getLogger(AutoDbTruckStatusEventGenerator.class);

}
