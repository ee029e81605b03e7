/*
 * Converts one yard crane command queue message into an ordered series of ECI bus events, which
 * are appended to the caller's collection. generateEciEvents first stores the adapter id in an
 * instance field. It then fills a single attribute map from the message's times, origin and
 * destination positions, container, problem and maintenance fields, and every event for that
 * message is built from this map. The command queue status chooses the event sequence. The
 * presence of a TO_GKEY decides between work assignment events and a single CHE event for an
 * unordered move. The order type, taken from transfer-zone bay types, and the reposition flag add
 * or drop the transfer zone, lift and land events.
 */
package com.talbero.control.esb.yardcrane.transformers.inbound;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.yardcrane.util.YcHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns yard crane command queue messages into ECI bus events.
 */
public class YardCraneCommandsEventGenerator extends AbstractEciEventGenerator {

	/**
	 * Runs in a fixed order: set the adapter id, fill the attribute map, filter by status, then
	 * emit the events of one status branch; only one branch can match because each compares
	 * against a different string. Each event is appended to inOutEvents as it is built, so the
	 * order of the addWABusEvent calls below is the order of the output.
	 */
	@Override
	public void generateEciEvents(@NotNull final Collection<IBusEvent> inOutEvents,
	                              @NotNull final EciMessageAccessor inEciMessageAccessor)
			throws BizFailure {
		// One map serves every event of this message, and some branches add the work assignment
		// status, command identifier or abort type to it before building their events. Absent
		// message fields go in as null values, which HashMap allows.
		final Map<MetafieldId, Serializable> attributes = new HashMap<>(16);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("received(%s)", inEciMessageAccessor));
		}

		// Must be set before the loaders run: the origin and destination loaders fetch the event
		// helper with this id, and the abort type transform reads it too.
		_adapterId = getEciAdapterId(inEciMessageAccessor, null);

		// Attributes are loaded before the status check, so a message with an unknown status still
		// does all these lookups but emits nothing.
		loadCommandQueueAttributes(attributes, inEciMessageAccessor);
		loadDateTimeAttributes(attributes, inEciMessageAccessor, inOutEvents);
		loadOriginLocationAttributes(attributes, inEciMessageAccessor);
		loadActualDestinationLocationAttributes(attributes, inEciMessageAccessor);
		loadContainerAttributes(attributes, inEciMessageAccessor);
		loadMiscAttributes(attributes, inEciMessageAccessor);

		String cqStatus = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_CQ_STATUS");
		String seqStatus = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_SEQUENCE_STATUS");
		// Whether this is null separates orders with a TO_GKEY, which get work assignment events,
		// from the unordered-move handling in COMPLETE and ABORT.
		Long toGkey = inEciMessageAccessor.getEciMessageFieldValue(Long.class, "YCCOQ_TO_GKEY");
		Date pickUpTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "YCCOQ_PICKUP_TIME");
		Date setDownTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "YCCOQ_SETDOWN_TIME");
        // Passed to every work assignment event; it may be null, and the debug logs then print an
        // empty string in its place.
        Serializable workAssignmentGkey = inEciMessageAccessor.getEciMessageFieldValue(Long.class, "YCTRO_WA_REF");
		Date tzEntryTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "YCCOQ_TRANSFER_POINT_ENTRY_TIME");
		Date tzExitTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "YCCOQ_TRANSFER_POINT_EXIT_TIME");


		//limit flow to cqStatus values we know about
		if (!ECI_ALLOWED_STATUSES.contains(cqStatus)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Unknown status '%s' recevied in uncommanded order", cqStatus));
			}
			// The set lookup is exact and case-sensitive, so only the six uppercase values get
			// past this point. ENTERED passes the filter but no branch below handles it, so it
			// yields no events.
			return;
		}

		// Fetched once and handed to every event builder below.
		EciEventHelper eciEventHelper = getEciEventHelper(_adapterId);
		// A transfer-zone origin takes precedence over a transfer-zone destination; see
		// getCommandQueueOrderType.
		CommandQueueOrderType orderType = getCommandQueueOrderType(inEciMessageAccessor);
		boolean repositionMove = isRepositionMove(inEciMessageAccessor);

		// Only whether this is null matters below; together with the order type it decides whether
		// a transfer zone event is sent.
		Date effectiveTZEntryTime = getEffectiveTzEntryTime(pickUpTime, setDownTime, tzEntryTime, orderType);

		// A WORKING message without a TO_GKEY emits nothing, because this status has no
		// unordered-move path.
		if ("WORKING".equalsIgnoreCase(cqStatus) && toGkey != null) {
			// Sequence for a working order: entered, accepted, transfer zone for inbound, lifted,
			// then progress updated; the transfer zone and lifted events are each conditional.
			addWABusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, workAssignmentGkey, attributes,
					inOutEvents, eciEventHelper);
			addWABusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, workAssignmentGkey, attributes,
					inOutEvents, eciEventHelper);
            if (effectiveTZEntryTime != null &&
					CommandQueueOrderType.INBOUND.equals(orderType)) {
                // Inbound moves (transfer zone -> stack) reach the transfer zone while working; outbound moves
				//  (stack -> transfer zone) get this event on completion. Sent before the lift event.
	            addWABusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, workAssignmentGkey, attributes,
			            inOutEvents, eciEventHelper);
             }
			// A lift is reported only once a pickup time exists, and reposition moves get neither
			// lift nor land events.
			if (pickUpTime != null && !repositionMove) {
				addWABusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, workAssignmentGkey, attributes,
						inOutEvents, eciEventHelper);
			}
			addWABusEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED, workAssignmentGkey,
					attributes, inOutEvents, eciEventHelper);
		}
		if ("COMPLETE".equalsIgnoreCase(cqStatus)) {
			if (toGkey == null) {
				// Without a TO_GKEY the order wasn't issued from Navis; report it as an unordered move.
				attributes.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.COMPLETED);
				// Emits a single CHE event in place of the work assignment sequence, or nothing at
				// all if the CHE cannot be found.
				loadUnCommandedMoveAttributes(inOutEvents, inEciMessageAccessor, attributes,
						workAssignmentGkey, eciEventHelper);
			} else {

				// Sequence for a completed order: entered, accepted, lifted, transfer zone for
				// outbound, progress, landed, completed. Because entered and accepted are sent
				// here again, a COMPLETE that arrives with no earlier WORKING still yields the
				// whole sequence.
				addWABusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED,
						workAssignmentGkey, attributes, inOutEvents, eciEventHelper);
				addWABusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED,
						workAssignmentGkey, attributes, inOutEvents, eciEventHelper);
				// Unlike the WORKING branch, this lift event does not depend on a pickup time.
				if (!repositionMove) {
					addWABusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED,
							workAssignmentGkey, attributes, inOutEvents, eciEventHelper);
				}
				if (effectiveTZEntryTime != null &&
						CommandQueueOrderType.OUTBOUND.equals(orderType)) {
					// Outbound moves (stack -> transfer zone) reach the transfer zone on completion.
					//  Sent before the landed event.
					addWABusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE,
							workAssignmentGkey, attributes, inOutEvents, eciEventHelper);
				}
				addWABusEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED,
						workAssignmentGkey, attributes, inOutEvents, eciEventHelper);
				// Landed pairs with lifted: a reposition move skips both.
				if (!repositionMove) {
					addWABusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED,
							workAssignmentGkey, attributes, inOutEvents, eciEventHelper);
				}
				addWABusEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED,
						workAssignmentGkey, attributes, inOutEvents, eciEventHelper);
			}
		}
		if ("CANCEL".equalsIgnoreCase(cqStatus)) {
			if (toGkey == null) {
				// A cancel for an order not issued from Navis is ignored.
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Ignoring CQ_STATUS %s for WA %s", "CANCEL", workAssignmentGkey != null ? (Long) workAssignmentGkey : ""));
				}
			} else {
				// A cancelled order gets only the entered and cancel-accepted events, with no lift
				// or transfer zone events.
				addWABusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED,
						workAssignmentGkey, attributes, inOutEvents, eciEventHelper);
				addWABusEvent(BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED,
						workAssignmentGkey, attributes, inOutEvents, eciEventHelper);
			}
		}
		if ("ABORT".equalsIgnoreCase(cqStatus)) {
			// Loaded before the TO_GKEY split, so both the unordered CHE event and the aborted
			// work assignment events carry the abort type.
			loadAbortTypeAttribute(attributes, inEciMessageAccessor);
			if (toGkey == null) {
				// Without a TO_GKEY the order wasn't issued from Navis; report it as an unordered move.
				attributes.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.ABORTED);
				loadUnCommandedMoveAttributes(inOutEvents, inEciMessageAccessor, attributes,
						workAssignmentGkey, eciEventHelper);
			} else {
				// An aborted order sends no entered or accepted events, only the optional transfer
				// zone and lift events followed by aborted. Example: an inbound order with no
				// transfer point entry time but a pickup time, and not a reposition, yields at
				// transfer zone, lifted, aborted.
				if (effectiveTZEntryTime != null &&
						CommandQueueOrderType.INBOUND.equals(orderType)) {
					// Inbound moves (transfer zone -> stack) have already been at the transfer zone.
					addWABusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE,
							workAssignmentGkey, attributes, inOutEvents, eciEventHelper);
				}

				// Same rule as WORKING: a lift is sent only when there is a pickup time and the
				// move is not a reposition.
				if (pickUpTime != null && !repositionMove) {
					addWABusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, workAssignmentGkey,
							attributes, inOutEvents, eciEventHelper);
				}
				addWABusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, workAssignmentGkey,
						attributes, inOutEvents, eciEventHelper);
			}
		}
		// Maintenance emits one event whether or not a TO_GKEY is present; its code and detail
		// come from loadMiscAttributes.
		if ("MAINTENANCE".equalsIgnoreCase(cqStatus)) {
			addWABusEvent(BusEventTypeEnum.ECI_ASC_ORDER_MAINTENANCE, workAssignmentGkey, attributes,
					inOutEvents, eciEventHelper);
		}

	}

	/**
	 * Returns the transfer zone entry time, falling back to the pickup time for inbound orders and the
	 * setdown time for outbound orders; null if none applies.
	 */
	@Nullable
	static Date getEffectiveTzEntryTime(@Nullable Date inPickUpTime, @Nullable Date inSetDownTime,
	                                    @Nullable Date inTzEntryTime, @NotNull CommandQueueOrderType inOrderType) {
		// An explicit entry time wins for every order type, INTRASTACK included. Example: with no
		// entry time and an OUTBOUND order whose setdown time is T, the result is T; an INTRASTACK
		// order with no entry time always gives null.
		Date effectiveTZEntryTime;

		if (inTzEntryTime != null) {
			effectiveTZEntryTime = inTzEntryTime;
		} else {
			// For inbound containers, we rely on PICKUP_TIME
			// For outbound containers, we rely on SETDOWN_TIME
			if (CommandQueueOrderType.INBOUND.equals(inOrderType) && inPickUpTime != null) {
				effectiveTZEntryTime = inPickUpTime;
			} else if (CommandQueueOrderType.OUTBOUND.equals(inOrderType) && inSetDownTime != null) {
				effectiveTZEntryTime = inSetDownTime;
			} else {
				effectiveTZEntryTime = null;
			}

			// Logged only when one of the fallbacks was used.
			if (effectiveTZEntryTime != null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Setting effective(%s) as(%s)", "YCCOQ_TRANSFER_POINT_ENTRY_TIME", effectiveTZEntryTime));
				}
			}
		}
		return effectiveTZEntryTime;
	}

	/**
	 * Builds an unordered-move event keyed by the CHE named in YCCOQ_CHE_ID rather than by a work
	 * assignment. The caller puts the work assignment status into the map first; this method adds
	 * the command identifier and sends ECI_ASC_UNORDERED_ENTERED.
	 */
	void loadUnCommandedMoveAttributes(final Collection<IBusEvent> inOutEvents,
	                                   final EciMessageAccessor inEciMessageAccessor,
	                                   final Map<MetafieldId, Serializable> inAttributes,
	                                   final Serializable inWorkAssignmentGkey,
	                                   final EciEventHelper inEciEventHelper) {
		//This is an uncommanded operation
		String cheShortName = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_CHE_ID");
		//Ensure CHE is in our system. If it isn't, there is no equipment in N4 to receive an event, so we'll drop it.
		Serializable cheGkey;
		try {
			// The returned key identifies the CHE for the event. An unknown CHE logs
			// an error and emits nothing.
			cheGkey = inEciEventHelper.getChePrimaryKey(cheShortName);
		} catch (BizViolation bizViolation) {
			LOGGER.error(String.format("unable to process unordered ASC command message for CHE(%s): CHE was not found: %s", cheShortName, bizViolation.getLocalizedMessage()), bizViolation);
			// Returning here adds no event for this message, since the calling branch does nothing
			// after this method.
			return;
		}
		// Example: a CQ_GKEY of 42 gives 'unsolicited-eci:yc_command_queue:42'; a missing key is
		// formatted as 'null'.
		Serializable commandIdentifier = String.format("%s:%s:%s", "unsolicited-eci", "yc_command_queue", inEciMessageAccessor.getEciMessageFieldValue("YCCOQ_CQ_GKEY"));
		inAttributes.put(EciBizMetafield.ECI_COMMAND_IDENTIFIER, commandIdentifier);

		addCheBusEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED, cheGkey, cheShortName, inAttributes, inOutEvents, inEciEventHelper);
	}

	/**
	 * Builds one work assignment event from the shared attribute map and appends it, so the order
	 * of calls to this method sets the event order in inOutEvents.
	 */
	void addWABusEvent(@NotNull BusEventTypeEnum inBusEventType, @Nullable Serializable inWorkAssignmentGkey,
	                   @NotNull Map<MetafieldId, Serializable> inAttributes,
	                   @NotNull Collection<IBusEvent> inOutEvents,
	                   @NotNull EciEventHelper inEciEventHelper) {
		IBusEvent eciWorkAssignmentEvent = inEciEventHelper.createEciWorkAssignmentEvent(
				inBusEventType,
				inWorkAssignmentGkey,
				inAttributes);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Adding WABusEvent %s for WA %s", inBusEventType.getKey(), inWorkAssignmentGkey != null ? (Long) inWorkAssignmentGkey : ""));
		}
		inOutEvents.add(eciWorkAssignmentEvent);
	}

	/**
	 * An exact, case-sensitive match on YCTRO_MOVE_TYPE; a missing move type counts as not a
	 * reposition.
	 */
	boolean isRepositionMove(@NotNull EciMessageAccessor inEciMessageAccessor) {
		final String moveType = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCTRO_MOVE_TYPE");
		return "REPOSITION".equals(moveType);
	}

	/**
	 * Works like addWABusEvent, but the event is keyed by the CHE short name and primary key
	 * instead of a work assignment.
	 */
	private static void addCheBusEvent(@NotNull BusEventTypeEnum inBusEventType, @NotNull Serializable inCheGkey,
	                                   @NotNull String inCheShortName, @NotNull Map<MetafieldId, Serializable> inAttributes,
	                                   @NotNull Collection<IBusEvent> inOutEvents,
	                                   @NotNull EciEventHelper inEciEventHelper) {
		IBusEvent eciCheEvent = inEciEventHelper.createEciCheEvent(
				inBusEventType,
				inCheShortName,
				inCheGkey,
				inAttributes);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Adding CheBusEvent %s for WA %s", inBusEventType.getKey(), inCheGkey != null ? (Long) inCheGkey : ""));
		}
		inOutEvents.add(eciCheEvent);
	}

	/**
	 * The same CHE id is read again to build the position strings and to look up the CHE for
	 * unordered moves.
	 */
	void loadCommandQueueAttributes(@NotNull final Map<MetafieldId, Serializable> inMap, @NotNull final EciMessageAccessor inEciMessageAccessor) {
		inMap.put(EciBizMetafield.ECI_CHE_ID, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_CHE_ID"));
	}

	/**
	 * Stores the seven timing fields exactly as received; the transfer point entry time here is
	 * never replaced by the fallback computed in getEffectiveTzEntryTime.
	 */
	void loadDateTimeAttributes(@NotNull final Map<MetafieldId, Serializable> inMap, @NotNull final EciMessageAccessor inEciMessageAccessor, @NotNull final Collection<IBusEvent> inOutEvents) {
		inMap.put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, inEciMessageAccessor.getEciMessageFieldValue(Date.class, "YCCOQ_CREATED"));
		inMap.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, inEciMessageAccessor.getEciMessageFieldValue(Date.class, "YCCOQ_UPDATED"));
		inMap.put(EciBizMetafield.ECI_LIFT_TIME, inEciMessageAccessor.getEciMessageFieldValue(Date.class, "YCCOQ_PICKUP_TIME"));
		inMap.put(EciBizMetafield.ECI_SET_TIME, inEciMessageAccessor.getEciMessageFieldValue(Date.class, "YCCOQ_SETDOWN_TIME"));
		inMap.put(EciBizMetafield.ECI_TRANSFER_POINT_ENTRY_TIME, inEciMessageAccessor.getEciMessageFieldValue(Date.class, "YCCOQ_TRANSFER_POINT_ENTRY_TIME"));
		inMap.put(EciBizMetafield.ECI_TRANSFER_POINT_EXIT_TIME, inEciMessageAccessor.getEciMessageFieldValue(Date.class, "YCCOQ_TRANSFER_POINT_EXIT_TIME"));
		inMap.put(EciBizMetafield.ECI_TIME_AT_DESTINATION, inEciMessageAccessor.getEciMessageFieldValue(Date.class, "YCCOQ_ATA"));
	}

	/**
	 * Arrival fields are copied as received. The origin position string joins six dot-separated
	 * parts: CHE id, bay type, block, bay, cell and tier; a missing part shows up as 'null' in the
	 * string.
	 */
	void loadOriginLocationAttributes(@NotNull final Map<MetafieldId, Serializable> inMap, @NotNull final EciMessageAccessor inEciMessageAccessor) {
		inMap.put(EciBizMetafield.ECI_UNIT_ARRIVAL_TRUCK_POS, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_ORIG_POS_TRUCK"));
		inMap.put(EciBizMetafield.ECI_UNIT_ARRIVAL_CENTER_TO_CHASSIS_BACK_MM, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_ORIG_CENTER_TO_CHS_BACK_CM"));
		inMap.put(EciBizMetafield.ECI_UNIT_ARRIVAL_VEHICLE_TYPE, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_ORIG_VEHICLE_TYPE"));
		inMap.put(EciBizMetafield.ECI_UNIT_ARRIVAL_FLOOR_HEIGHT_CM, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_ORIG_FLOOR_HEIGHT_CM"));

		//Calculate origin Location fields
		String orig_block = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ORIG_BLOCK");
		String orig_zone = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ORIG_BAY_TYPE");
		String orig_bay = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ORIG_BAY");
		String orig_row = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ORIG_CELL");
		String orig_tier = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ORIG_TIER");
		String cheid = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_CHE_ID");
		String origLocation = String.format("%s.%s.%s.%s.%s.%s", cheid, orig_zone, orig_block, orig_bay, orig_row, orig_tier);

		//pos 1 is the CHE
		getEciEventHelper(_adapterId).loadEciPositionAttributes(inMap, EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, origLocation);
		//pos 2 is the unit or carriage
		getEciEventHelper(_adapterId).loadEciPositionAttributes(inMap, EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION, origLocation);

	}

	/**
	 * The destination string has a seventh part, the slot on the carriage, and the same slot value
	 * is also stored as the departure truck position.
	 */
	void loadActualDestinationLocationAttributes(@NotNull final Map<MetafieldId, Serializable> inMap, @NotNull final EciMessageAccessor inEciMessageAccessor) {
		String actualDestPos = getSlotPositionOnCarriage(inEciMessageAccessor);

		inMap.put(EciBizMetafield.ECI_UNIT_DEPARTURE_TRUCK_POS, actualDestPos);
		inMap.put(EciBizMetafield.ECI_UNIT_DEPARTURE_CENTER_TO_CHASSIS_BACK_MM, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_ACTUAL_DEST_CENTER_TO_CHS_BACK_CM"));
		inMap.put(EciBizMetafield.ECI_UNIT_DEPARTURE_VEHICLE_TYPE, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_ACTUAL_DEST_VEHICLE_TYPE"));
		inMap.put(EciBizMetafield.ECI_UNIT_DEPARTURE_FLOOR_HEIGHT_CM, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_ACTUAL_DEST_FLOOR_HEIGHT_CM"));

		//Calculate dest Location fields
		String actual_block = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ACTUAL_DEST_BLOCK");
		String actual_zone = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ACTUAL_DEST_BAY_TYPE");
		String actual_bay = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ACTUAL_DEST_BAY");
		String actual_row = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ACTUAL_DEST_CELL");
		String actual_tier = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ACTUAL_DEST_TIER");
		String cheid = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_CHE_ID");
		// Example: the parts from the origin example plus slot 0 give 'ASC01.TZ.B1.05.3.1.0'; this
		// one string feeds both the CHE and the container actual positions.
		String destLocation = String.format("%s.%s.%s.%s.%s.%s.%s", cheid, actual_zone, actual_block, actual_bay, actual_row, actual_tier, actualDestPos);

		//pos 1 is the CHE
		getEciEventHelper(_adapterId).loadEciPositionAttributes(inMap, EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, destLocation);
		//pos 2 is the unit or carriage
		getEciEventHelper(_adapterId).loadEciPositionAttributes(inMap, EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, destLocation);
	}

	/**
	 * The container id is stored under both the CTR1 id and the unit id.
	 */
	void loadContainerAttributes(@NotNull final Map<MetafieldId, Serializable> inMap, @NotNull final EciMessageAccessor inEciMessageAccessor) {
		inMap.put(EciBizMetafield.ECI_CTR1_ID, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_CONTAINER_ID"));
		inMap.put(EciBizMetafield.ECI_UNIT_ID, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_CONTAINER_ID"));
		inMap.put(EciBizMetafield.ECI_EQ_BASIC_LENGTH, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_CONTAINER_LENGTH_CM"));
		inMap.put(EciBizMetafield.ECI_EQ_BASIC_HEIGHT, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_CONTAINER_HEIGHT_CM"));
		inMap.put(EciBizMetafield.ECI_EQ_TYPE, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_CONTAINER_ISO"));

		//DOOR Direction
		inMap.put(EciBizMetafield.ECI_CONTAINER_DOOR_DIR, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_CONTAINER_DOOR_DIRECTION"));
	}

	/**
	 * These fields are loaded for every status, while the abort type is added separately and only
	 * for ABORT.
	 */
	void loadMiscAttributes(@NotNull final Map<MetafieldId, Serializable> inMap, @NotNull final EciMessageAccessor inEciMessageAccessor) {
		inMap.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_MEASURED_WEIGHT_KG"));
		inMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_PROBLEM_CODE"));
		inMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_PROBLEM_DESCRIPTION"));
		inMap.put(EciBizMetafield.ECI_CRANE_MAINTENANCE_CODE, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_MAINTENANCE_CODE"));
		inMap.put(EciBizMetafield.ECI_CRANE_MAINTENANCE_DETAIL, inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "YCCOQ_MAINTENANCE_CODE_DESCRIPTION"));
	}

	/**
	 * Turns the raw problem code into an abort type by wrapping it in a ValueObject under
	 * ECI_ORDER_PROBLEM_CODE and passing it to EciExtensionUtils.transformEciToN4 for the current
	 * adapter. The result is cast to WaAbortTypeEnum and stored under ECI_ABORT_TYPE.
	 */
	void loadAbortTypeAttribute(@NotNull final Map<MetafieldId, Serializable> inMap, @NotNull final EciMessageAccessor inEciMessageAccessor) {
		String problemCode = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_PROBLEM_CODE");
		ValueObject valueObject = new ValueObject(null);
		valueObject.setFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, problemCode);

		WaAbortTypeEnum abortTypeEnum = (WaAbortTypeEnum) EciExtensionUtils.transformEciToN4(_adapterId, EciBizMetafield.ECI_ABORT_TYPE, valueObject);
		inMap.put(EciBizMetafield.ECI_ABORT_TYPE, abortTypeEnum);
	}

	/**
	 * The origin is checked first, so a move with transfer-zone bay types at both ends counts as
	 * INBOUND, and one with neither end in the transfer zone counts as INTRASTACK. Only INBOUND
	 * and OUTBOUND lead to transfer zone events.
	 */
	@NotNull
	private static CommandQueueOrderType getCommandQueueOrderType(@NotNull EciMessageAccessor inEciMessageAccessor) {
		String origBayType = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ORIG_BAY_TYPE");
		if (YcHelper.isTransferZonePosition(origBayType)) {
			return CommandQueueOrderType.INBOUND;
		}

		String actualBayType = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ACTUAL_DEST_BAY_TYPE");
		if (YcHelper.isTransferZonePosition(actualBayType)) {
			return CommandQueueOrderType.OUTBOUND;
		}

		return CommandQueueOrderType.INTRASTACK;
	}

	/**
	 * Get the slot position on the carriage (truck). Used to construct the destination position.
	 */
	private static String getSlotPositionOnCarriage(@NotNull EciMessageAccessor inEciMessageAccessor) {
		// Precedence is a non-empty actual slot, then a non-empty planned slot, then this default;
		// empty strings count as absent. Example: an actual slot of '' and a planned slot of '2'
		// give '2'.
		String posSlotOnCarriage="0"; // default when neither actual nor planned slot is given
		String actualSlotPosOnCarriage = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCCOQ_ACTUAL_DEST_POS_TRUCK");
		String plannedSlotPosOnCarriage = inEciMessageAccessor.getEciMessageFieldValue(String.class, "YCTRO_PLANNED_DEST_POS_TRUCK");

		if (!Strings.isNullOrEmpty(actualSlotPosOnCarriage)) {
			return actualSlotPosOnCarriage;
		}

		if (!Strings.isNullOrEmpty(plannedSlotPosOnCarriage)) {
			LOGGER.debug(String.format("%s is %s, using %s (%s)",
					"YCCOQ_ACTUAL_DEST_POS_TRUCK", actualSlotPosOnCarriage,
					"YCTRO_PLANNED_DEST_POS_TRUCK", plannedSlotPosOnCarriage));
			return plannedSlotPosOnCarriage;
		}

		LOGGER.debug(String.format("%s is %s and %s is %s, returning (%s) for slot on carriage",
				"YCCOQ_ACTUAL_DEST_POS_TRUCK", actualSlotPosOnCarriage,
				"YCTRO_PLANNED_DEST_POS_TRUCK", plannedSlotPosOnCarriage,
				posSlotOnCarriage));
		return posSlotOnCarriage;
	}

	/**
	 * Direction of a command queue order relative to the transfer zone.
	 */
	private enum CommandQueueOrderType {
		/**
		 * INTRASTACK never leads to ECI_ASC_AT_TRANSFER_ZONE in generateEciEvents.
		 */
		INBOUND, OUTBOUND, INTRASTACK
	}


	/**
	 * The status values that generateEciEvents lets through; lookups in this immutable set are
	 * exact and case-sensitive.
	 */
	public static final Collection<String> ECI_ALLOWED_STATUSES= ImmutableSet.of("ENTERED",
			"WORKING",
			"COMPLETE",
			"CANCEL",
			"ABORT",
			"MAINTENANCE");

	private static final Logger LOGGER = Logger.getLogger(YardCraneCommandsEventGenerator.class);
    /**
     * Overwritten at the start of each generateEciEvents call, then read during that same call by
     * the position loaders and the abort type transform.
     */
    private String _adapterId;

}
