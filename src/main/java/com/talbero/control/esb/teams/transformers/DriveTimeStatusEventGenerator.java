/*
 * Turns one drive-time status ECI message into one bus event. It reads the from and to TP ids and
 * the integer drive time by message field name, stores them in a map keyed by the drive-time
 * metafields, and appends the event that an EciEventHelper for adapter "teams1" creates of type
 * ECI_DRIVE_TIME_STATUS_UPDATED to the caller's collection.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DriveTimeStatusEventGenerator extends AbstractEciEventGenerator
{
	/**
	 * Used both by the default constructor and by generateEciEvents when it builds the event.
	 */
	private static final String TEAMS_ADAPTER_ID="teams1";

	public DriveTimeStatusEventGenerator()
	{
		super(new EciEventHelper(TEAMS_ADAPTER_ID));
	}

	/**
	 * Passes the supplied helper to the superclass, while generateEciEvents still creates the
	 * event through its own new helper for TEAMS_ADAPTER_ID.
	 */
	protected DriveTimeStatusEventGenerator( @NotNull final EciEventHelper inEciEventHelper )
	{
		super(inEciEventHelper);
	}

	@Override
	public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inDriveTimeStatusUpdatePropertiesAccessor) throws BizFailure
	{

		LOGGER.debug("start updating the cahce-addDriveDataToCache()");

		final String fromTpId = inDriveTimeStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "DRIVETIMESTATUS_FROMTPID");
		final String toTpId = inDriveTimeStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "DRIVETIMESTATUS_TOTPID");
		final Integer driveTime =inDriveTimeStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "DRIVETIMESTATUS_DRIVETIME");
		
		EciEventHelper teamsEventHelper = new EciEventHelper(TEAMS_ADAPTER_ID);
		
		// A HashMap accepts null values, so a message field that reads back as null still appears
		// in the map under its metafield.
		Map<MetafieldId, Serializable> baseAttributes = new HashMap<MetafieldId, Serializable>();
		
		baseAttributes.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_FROM_TP_ID , fromTpId);
		baseAttributes.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TO_TP_ID , toTpId);
		baseAttributes.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME, driveTime);

		// Exactly one event is appended per call, and whatever inOutEvents already holds is left
		// in place.
		inOutEvents.add(teamsEventHelper.createEciDriveTimeStatusEvent(BusEventTypeEnum.ECI_DRIVE_TIME_STATUS_UPDATED, baseAttributes));
			
		LOGGER.debug("finish creating event for "+BusEventTypeEnum.ECI_DRIVE_TIME_STATUS_UPDATED);
	}
	
	private static final Logger LOGGER = LogManager.getLogger(DriveTimeStatusEventGenerator.class);
}
