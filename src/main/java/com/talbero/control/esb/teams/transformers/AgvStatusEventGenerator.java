/*
 * Turns one TEAMS AGV status message, read through an EciMessageAccessor, into a single
 * ECI_AGV_STATUS_UPDATED CHE event that is appended to the caller's collection. It reads the
 * status, location, time, battery, running-hour, orientation, coordinate and lift fields. It
 * derives an N4 CHE status and gathers all values in a metafield map that is attached to the event
 * keyed by the CHE short name. Location fields enter the map only when TransformersHelper can turn
 * the location string into a LocPosition.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Generate {@link BusEventTypeEnum#ECI_AGV_STATUS_UPDATED} for specified AGV
 */
public class AgvStatusEventGenerator extends AbstractEciEventGenerator {

	public AgvStatusEventGenerator()
	{
		super(new EciEventHelper("teams1"));
	}

	/**
	 * Adds one event per call. Fields that are absent may come back null; most are still put into
	 * the map as null values, while the location and lift attributes are left out entirely when
	 * they cannot be derived.
	 */
	@Override
	public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inAgvStatusUpdatePropertiesAccessor)
			throws BizFailure {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("start creating event for " + BusEventTypeEnum.ECI_AGV_STATUS_UPDATED);
		}

		String teamsTechnicalStatus = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "TECHNICALSTATUS");
		String teamsOperationalStatus = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "OPERATIONALSTATUS");
		String teamsLastPositionString = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "LOCATION");
		// CHEID is the only field read through the helper's non-null accessor; every other field
		// is read directly and may be null.
		String cheShortName = getEciEventHelper().getNonNullFieldValue(String.class, inAgvStatusUpdatePropertiesAccessor, "CHEID");

		// Calculate che status based on TEAMS supplied technical and operational states
		CheStatusEnum cheStatusEnum;
		//If agv is sent to OUT terminal
		if("OUT.NOT_ON_TERMINAL".equals(teamsLastPositionString)){
			// The OUT.NOT_ON_TERMINAL location forces UNAVAIL whatever the technical and
			// operational states say.
			LOGGER.info(String.format("che(%s) is out of terminal and it's status is (%s)", cheShortName, CheStatusEnum.UNAVAIL.getName()));
			cheStatusEnum = CheStatusEnum.UNAVAIL;
        }else{
            // Otherwise the status comes from both TEAMS state strings, interpreted for the AGV
            // CHE kind.
            cheStatusEnum = TransformersHelper.getCheStatus(CheKindEnum.AGV, teamsTechnicalStatus, teamsOperationalStatus);
        }

		// create attributes that are to be populated on the AGV Che updated event
		Map<MetafieldId, Serializable> baseAttributes = new HashMap<MetafieldId, Serializable>();

		// populate AGV specific attributes
		baseAttributes.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, teamsOperationalStatus);
		baseAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, teamsTechnicalStatus);

		// populate the Che status enum modeled into N4
		((Map) baseAttributes).put(ArgoField.CHE_STATUS_ENUM, cheStatusEnum);

		// UPDATED is read as a Timestamp, which is a Date subclass, so it can be stored as the
		// last time directly.
		Date teamsLastTime = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Timestamp.class, "UPDATED");
		baseAttributes.put(ArgoField.CHE_LAST_TIME, teamsLastTime);

		String batteryState = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "BATTERYSTATE");
		baseAttributes.put(ArgoField.CHE_AUTO_CHE_BATTERY_STATE, batteryState);

		Integer runningHours = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "RUNNINGHOURS");
		baseAttributes.put(ArgoField.CHE_AUTO_CHE_RUNNING_HOURS, runningHours);


		// --- process teams reported location
		LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(teamsLastPositionString);
		if (locPosition != null) {
			Integer teamsOrientation = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "ORIENTATION");
			// An integer orientation such as 90 is stored as 90.0 degrees; a missing one is stored
			// as null.
			locPosition.setPosOrientationDegrees(teamsOrientation != null ? teamsOrientation.doubleValue() : null);

			Integer locX = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "AGVSTATUS_LOCATIONX");
			Integer locY = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "AGVSTATUS_LOCATIONY");

			// The anchor needs both coordinates: X=1200 and Y=350 give a point at (1200.0, 350.0),
			// while a missing X or Y clears the anchor.
			if ((locX != null && locY != null)) {
				Point locPosAnchor = new GeometryFactory().createPoint(new Coordinate(locX, locY));
				locPosition.setPosAnchor(locPosAnchor);
			} else {
				locPosition.setPosAnchor(null); // this effectively removes any previous locPosAnchor value if set
			}

			// capture the LocPosition to the loc pos field
			((Map) baseAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, locPosition);

			// we also capture the name of the locPosition in the CHE_LAST_POSITION field
			baseAttributes.put(ArgoField.CHE_LAST_POSITION, locPosition.getPosName());

		} else {
			// In this branch CHE_LAST_KNOWN_LOC_POS and CHE_LAST_POSITION are absent from the map,
			// so the event carries no location.
			LOGGER.warn("Last known position will not be updated for the AGV[" + cheShortName+ "]" +
					" based on TEAMS AGV status update with new location name: " + teamsLastPositionString);
		}


		// --- capture CHE_LIFT_OPERATIONAL_STATUS, if lift capability is sent
		String liftCapability = inAgvStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "LIFTCAPABILITY");
		// Lift status is added only when the field is present and the helper maps it to an enum;
		// otherwise the attribute is omitted rather than set to null.
		if(liftCapability != null){
			//get the cheliftoperationalstatus
			CheLiftOperationalStatusEnum agvCheLiftOperationalStatus = TransformersHelper.getCheAgvLiftModeEnum(liftCapability);
			if(agvCheLiftOperationalStatus != null){
				((Map) baseAttributes).put(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, agvCheLiftOperationalStatus);
			}
		}

		// Built by the shared event helper from the short name and the finished attribute map; the
		// debug line below logs the whole collection, including any events the caller had already
		// added.
		inOutEvents.add(getEciEventHelper().createEciCheEvent(BusEventTypeEnum.ECI_AGV_STATUS_UPDATED, cheShortName, baseAttributes));

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("created eci event for che short name(%s): %s", cheShortName, inOutEvents));
		}
	}

	private static final Logger LOGGER = Logger.getLogger(AgvStatusEventGenerator.class);
}
