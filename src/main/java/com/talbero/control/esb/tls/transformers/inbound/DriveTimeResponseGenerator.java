/*
 * Turns a drive-time response into CHE events. The base class hands over a Response, which is cast
 * to DriveTimeResponse. Each DriveTimeResult then becomes one ECI_DYNAMIC_DRIVE_TIME_UPDATED
 * event, appended to the caller's collection and carrying the result's drive time as a Date.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.DriveTimeResponse;
import com.talbero.control.beans.tls.DriveTimeResult;
import com.talbero.control.beans.tls.Response;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.jetbrains.annotations.NotNull;

public class DriveTimeResponseGenerator extends AbstractTlsResponseGenerator {

	/**
	 * The cast expects only DriveTimeResponse instances to reach this generator; any other
	 * Response subtype raises ClassCastException here.
	 */
	@Override
	protected void handleTlsResponse(@NotNull final Response inResponse, @NotNull final String inAdapterId, @NotNull final Collection<IBusEvent> inOutEvents)
			throws BizFailure {
		handleDriveTimeResponse((DriveTimeResponse)inResponse, inAdapterId, inOutEvents);
	}

	private void handleDriveTimeResponse(@NotNull final DriveTimeResponse inResponse, @NotNull final String inAdapterId, @NotNull final Collection<IBusEvent> inOutEvents) {
		final List<DriveTimeResult> results = inResponse.getDriveTimeResult();

		// if a list is not present or present and empty throw an exception, otherwise there are no results to handle
		if (results == null || results.isEmpty()) {
			TlsEventGeneratorUtils.failOnNull(null, "DriveTimeResponse received without any results, nothing generated!");
		}
		// failOnNull returns its first argument, so the helper looked up for the adapter ID is
		// used directly.
		final EciEventHelper eciEventHelper = TlsEventGeneratorUtils.failOnNull(getEciEventHelper(inAdapterId), "no inEciEventHelper, check adapterId");

		for (DriveTimeResult result : results) {
			// Each result is checked for both a CHE ID and a drive time before any event is built
			// from it.
			String cheId = TlsEventGeneratorUtils.failOnNull(result.getCHEID(), "no CHEID element");
			XMLGregorianCalendar driveTime = TlsEventGeneratorUtils.failOnNull(result.getDriveTime(), "no DriveTime element");
			Map<MetafieldId, Serializable> attrMap = new HashMap<MetafieldId, Serializable>(1);
			// Converting through GregorianCalendar keeps the same instant, including any time-zone
			// offset given in the XML.
			final Date eta = driveTime.toGregorianCalendar().getTime();
			attrMap.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME, eta);
			// One event per result, in list order, each tied to that result's CHE ID.
			inOutEvents.add(eciEventHelper.createEciCheEvent(BusEventTypeEnum.ECI_DYNAMIC_DRIVE_TIME_UPDATED, cheId, attrMap));
		}
	}
}
