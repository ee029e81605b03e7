package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.beans.dtls.StackBase;
import com.talbero.control.beans.dtls.StackBlockedEvent;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A TLS event generator that responds to a stack blocked event by generating an ECI "Stack Status" update event
 * <p/>

 */

public class StackBlockedEventGenerator
		extends AbstractDtlsEventGenerator {

	/**
	 * Using the specified DTLS event and adapter Id, generate an "ECI Stack Status" update event from the stack blocked event.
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
		// The cast assumes registration only for StackBlockedEvent; any other type throws
		// ClassCastException.
		handleStackBlockedEvent((StackBlockedEvent) inDtlsEvent, inAdapterId, outGeneratedEvents);
	}

	private void handleStackBlockedEvent(@NotNull final StackBlockedEvent inEvent, @NotNull final String inAdapterId,
											 @NotNull final Collection<IBusEvent> inOutEvents) {

		// A null stack is dropped before the helper lookup, so a bad message is only logged.
		StackBase targetStack = inEvent.getStack();
		if (targetStack == null) {
			BaseTlsTransformerUtils.logAtError(LOGGER, "received a null Stack value for Event(%s); ignoring", inEvent);
			return;
		}
		final EciEventHelper eciEventHelper = BaseTlsEventGeneratorUtils.failOnNull(
				getEciEventHelper(inAdapterId), "no eciEventHelper, check adapterId");
		final UserContext userContext = BaseTlsEventGeneratorUtils.failOnNull(
				eciEventHelper.getUserContext(), "no user context");

		// Only the stack is supplied. A null result means no position could be derived, and the
		// message is dropped.
		LocPosition locPosition = convertEcs2EciPosition(userContext, targetStack, null, null, null);
		if (locPosition == null) {
			BaseTlsTransformerUtils.logAtError(LOGGER, "Couldn't determine a LocPosition for Event(%s); ignoring", inEvent);
			return;
		}

		String locPositionBinName = locPosition.getPosBin().getAbnName();

		// erase the "slot#.tier#" part to generate the "area name", e.g. "A002003.12.35" (bin dot slot dot tier) => A002003 (Area Name)
		int firstDotIndex = locPositionBinName.indexOf('.');
		String updateArea;

		// A result of -1 (no dot) keeps the whole name. A result of 0 also keeps it, so ".12"
		// stays ".12" rather than becoming an empty area.
		if (firstDotIndex > 0) {
			updateArea = locPositionBinName.substring(0, firstDotIndex);
		} else {
			updateArea = locPositionBinName;
		}

		// the "impediment status" character of the stack
		char impedimentChar = inEvent.isBlocked()?'X':' ';

		Map<MetafieldId, Serializable> attrMap = new HashMap<MetafieldId, Serializable>(1);
		// The value is 'X' when blocked and a space otherwise. It is autoboxed to Character, which
		// the tests compare against.
		attrMap.put(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, impedimentChar);

		// The area name, not the full bin name, keys the status update.
		inOutEvents.add(eciEventHelper.createEciStackStatusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, updateArea, attrMap));
	}


	private static final Logger LOGGER = Logger.getLogger(StackBlockedEventGenerator.class);

}
