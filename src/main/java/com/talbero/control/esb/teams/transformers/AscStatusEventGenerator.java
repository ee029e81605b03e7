/*
 * Turns a TEAMS ASC status message into one ECI_ASC_STATUS_UPDATED CHE event. It reads the
 * technical, operational and work statuses, the CHE id, the location and the update time, and
 * TransformersHelper maps the technical and operational pair to a CheStatusEnum. These are
 * collected in an attribute map keyed by Argo metafields, and the event built by an EciEventHelper
 * for adapter "teams1" is added to the caller's collection.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Creates an ECI_ASC_STATUS_UPDATED CHE event from a TEAMS ASC status message.
 */
public class AscStatusEventGenerator extends AbstractEciEventGenerator {

	/**
	 * Used both for the superclass helper and for the helper each call creates to build the event.
	 */
	private static final String TEAMS_ADAPTER_ID = "teams1";

	public AscStatusEventGenerator() {
		super(new EciEventHelper(TEAMS_ADAPTER_ID));
	}

  /**
	 * Adds the CHE status event built from the TEAMS status data.
	 *
	 * @param inOutEvents the collection to which the created event is added
	 * @param inAscStatusUpdatePropertiesAccessor the incoming TEAMS status data
	 * @throws com.talbero.framework.util.BizFailure if required fields are missing
	 */
	@Override
	public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents,
																@NotNull EciMessageAccessor inAscStatusUpdatePropertiesAccessor) throws BizFailure {
		LOGGER.debug("start creating event for " + BusEventTypeEnum.ECI_ASC_STATUS_UPDATED);

		String teamsTechnicalStatus = inAscStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "TECHNICALSTATUS");
		String teamsOperationalStatus = inAscStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "OPERATIONALSTATUS");

		// Both raw status strings are also stored unchanged below, beside the derived enum.
		CheStatusEnum cheStatusEnum = TransformersHelper.getCheStatus(
				CheKindEnum.ASC,
				teamsTechnicalStatus,
				teamsOperationalStatus);

		String teamsWorkStatus = inAscStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WORKSTATUS");

		EciEventHelper teamsEventHelper = new EciEventHelper(TEAMS_ADAPTER_ID);
		String cheShortName = teamsEventHelper.getNonNullFieldValue(String.class, inAscStatusUpdatePropertiesAccessor, "CHEID");

		Map<MetafieldId, Serializable> baseAttributes = new HashMap<MetafieldId, Serializable>();

		baseAttributes.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, teamsOperationalStatus);
		baseAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, teamsTechnicalStatus);
		((Map) baseAttributes).put(ArgoField.CHE_STATUS_ENUM, cheStatusEnum);
		baseAttributes.put(ArgoField.CHE_AUTO_CHE_WORK_STATUS, teamsWorkStatus);

		String teamsLastPositionString = (String) inAscStatusUpdatePropertiesAccessor.getEciMessageFieldValue("LOCATION");
		// A Timestamp is a java.util.Date, so it can be stored as the CHE's last time directly.
		Date teamsLastTime = inAscStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Timestamp.class, "UPDATED");
		baseAttributes.put(ArgoField.CHE_LAST_TIME, teamsLastTime);

		// The parsed position is stored even when null, but CHE_LAST_POSITION is set only when
		// parsing produced a position, taking its position name.
		LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(teamsLastPositionString);
		((Map) baseAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, locPosition);
		if (locPosition != null) {
			baseAttributes.put(ArgoField.CHE_LAST_POSITION, locPosition.getPosName());
		}

		// Exactly one event is appended; existing entries in the caller's collection are kept.
		inOutEvents.add(teamsEventHelper.createEciCheEvent(
				BusEventTypeEnum.ECI_ASC_STATUS_UPDATED,
				cheShortName,
				baseAttributes));
		LOGGER.debug("finish creating event for " + BusEventTypeEnum.ECI_ASC_STATUS_UPDATED);

		LOGGER.debug(String.format("created eci event for che short name(=%s): %s", cheShortName, inOutEvents));
	}


  private static final Logger LOGGER = Logger.getLogger(AscStatusEventGenerator.class);
}
