package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerIDBase;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.beans.dtls.RehandleRequiredEvent;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A TLS event generator that responds to a TLS "RehandleRequiredEvent" by generating an ECS "Rehandle Request"
 * work instruction event
 * <p/>
 *
 */

public class RehandleRequestGenerator
		extends AbstractDtlsEventGenerator {

	/**
	 * Using the specified DTLS event and adapter Id, generate an "ECI Rehandle Request" work instruction event from the rehandle required event.
	 *
	 *
	 * @param inDtlsEvent     a non-null DTLS event
	 * @param inAdapterId     a non-null string denoting the adapter Id for this transaction
	 * @param outGeneratedEvents a non-null collection to which generated events will be added
	 */
	@Override
	protected void handleTlsEvent(@NotNull final Event inDtlsEvent,  @NotNull final String inAdapterId,
								  @NotNull final Collection<IBusEvent> outGeneratedEvents)
			throws BizFailure {
		// The cast assumes this generator is only registered for RehandleRequiredEvent; any other
		// Event type throws ClassCastException here.
		handleRehandleRequiredEvent((RehandleRequiredEvent) inDtlsEvent, inAdapterId, outGeneratedEvents);
	}

	/**
	 * Adds at most one event. A non-ISO container ID or a non-numeric move ID is logged and the
	 * message is dropped, with no event and no exception.
	 */
	private void handleRehandleRequiredEvent(@NotNull final RehandleRequiredEvent inEvent, @NotNull final String inAdapterId,
											 @NotNull final Collection<IBusEvent> inOutEvents) {

		final EciEventHelper eciEventHelper = BaseTlsEventGeneratorUtils.failOnNull(
				getEciEventHelper(inAdapterId), "no eciEventHelper, check adapterId");

		final UserContext tlsUserContext = BaseTlsEventGeneratorUtils.failOnNull(eciEventHelper.getUserContext(), "no userContext available for (%s)", inAdapterId);

		// create initial metafieldId map with tx time
		BaseTlsEventGeneratorUtils.failOnNull(inEvent.getTimestamp(), "no timestamp supplied in event");
		// The timestamp was null-checked just above, so this conversion does not see a null.
		final Date eventTimestamp = inEvent.getTimestamp().toGregorianCalendar().getTime();
		Map<MetafieldId, Serializable> attrMap = new HashMap<MetafieldId, Serializable>(1);
		attrMap.put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, eventTimestamp);

		ContainerIDBase ctr = inEvent.getBlockingContainerID();
		// Only the ISO-ID form is accepted. Other ContainerIDBase subtypes, and a null ID
		// (instanceof is false for null), drop the message.
		if (ctr instanceof ContainerID) {
			attrMap.put(EciBizMetafield.ECI_UNIT_ID, ((ContainerID)ctr).getISOID());
		} else {
			LOGGER.error("BlockingContainerID is not an instance of ContainerID; ignoring the message");
			return;
		}
		Long wiGkey;
		try {
			// Long.valueOf throws NumberFormatException for non-digits, for null, and for values
			// beyond the long range. All three end in the drop below.
			wiGkey = Long.valueOf(inEvent.getTargetContainerMoveID());
			attrMap.put(EciBizMetafield.ECI_WI1_GKEY, wiGkey);
		} catch (NumberFormatException ex) {
			LOGGER.error("expecting a numeric TargetContainerMoveID of type Long, found " + inEvent.getTargetContainerMoveID() + "; ignoring the message");
			return;
		}

		// The parsed gkey is passed both as the event key and in the map under ECI_WI1_GKEY.
		inOutEvents.add(eciEventHelper.createEciWorkInstructionEvent(BusEventTypeEnum.ECI_REHANDLE_REQUEST,  wiGkey, attrMap));

	}


	private static final Logger LOGGER = Logger.getLogger(RehandleRequestGenerator.class);

}
