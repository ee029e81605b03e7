/*
 * Builds the acknowledgement for an AGV command update from the command message and the bus events
 * raised while handling it. The constructor keeps a read-only view of the message, the problem
 * text and a copy of the event array. getUpdateAcknowledgementMessageMap writes an agv_orders
 * message by renaming AGVCOM_ fields to AGVORD_ fields. Door fields are added from the first
 * order-completed event, if there is one. sendAcknowledgement does nothing, so delivery relies on
 * the returned endpoint.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.IEciUpdateAcknowledgementGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the N4 implementation for AGV update acknowledgement generation.
 */
public class AgvCommandsUpdateAcknowledgementGenerator implements IEciUpdateAcknowledgementGenerator {

	public AgvCommandsUpdateAcknowledgementGenerator(
			@NotNull Map<String, Object> inEciMessageMapToAcknowledge,
			@Nullable String inProblemDescription,
			@NotNull IBusEvent[] inIBusEvents) {
		// This is an unmodifiable view, not a copy: later changes the caller makes to the map
		// still show through it.
		_eciMessageToAcknowledge = Collections.unmodifiableMap(inEciMessageMapToAcknowledge);
		_problemDescription = inProblemDescription;
		// Cloning the array means later swaps of the caller's array slots don't affect this
		// generator; the events themselves are shared.
		_busEvents = inIBusEvents.clone();
	}

	@Override
	@NotNull
	public Map<String, Object> getUpdateAcknowledgementMessageMap() {
		// Reads from the stored message and writes into a fresh map, so each call returns a new
		// map and the source is left as it was.
		EciMessageMutator ackEciMessageMutator = new EciMessageMutator(new HashMap<String, Object>(), _eciMessageToAcknowledge);
		ackEciMessageMutator
				.setEciMessageType("agv_orders")
				.copyEciMessageFields("eciAdapterId")
				.setEciMessageField("AGVORD_PROBLEMDESCRIPTION", _problemDescription)
				.copyEciMessageField("AGVORD_ORDERGKEY", "AGVCOM_ORDERGKEY")
				.copyEciMessageField("AGVORD_COMMANDGKEY", "AGVCOM_COMMANDGKEY")
				.copyEciMessageField("AGVORD_COMMANDVERSION", "AGVCOM_COMMANDVERSION")
				.copyEciMessageField("AGVORD_STATUS", "AGVCOM_STATUS");

		// Only the first ECI_AGV_ORDER_COMPLETED event supplies AGVORD_DESTDOOR1 and
		// AGVORD_DESTDOOR2; the break skips any later ones. With no such event, the door fields
		// are not set.
		for (IBusEvent busEvent : _busEvents) {
			if (BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName().equals(busEvent.getEventType())) {
				ackEciMessageMutator
						.copyEciMessageField("AGVORD_DESTDOOR1", busEvent, EciBizMetafield.ECI_AGV_ORDER_DEST_DOOR1)
						.copyEciMessageField("AGVORD_DESTDOOR2", busEvent, EciBizMetafield.ECI_AGV_ORDER_DEST_DOOR2);
				break;
			}
		}

		return ackEciMessageMutator.getEciMessage();
	}

	@Override
	public void sendAcknowledgement(@NotNull String inScope, @NotNull Map<String, Object> inMessageMap) {
		// The acknowledgement is sent in the N4 flow-mode.
	}

	@Override
	public @NotNull String getAcknowledgementEndpoint() {
		return "vm://updateAgvOrdersFromCommandFlowEndpoint";
	}

	@Override
	@Nullable
	public Serializable getInternalVersion() {
		// Internal version is the order version and external is the command version. A stored
		// value that is not Serializable makes the cast throw ClassCastException; a missing key
		// gives null.
		return (Serializable)_eciMessageToAcknowledge.get("AGVCOM_ORDERVERSION");
	}

	@Override
	@Nullable
	public Serializable getExternalVersion() {
		return (Serializable)_eciMessageToAcknowledge.get("AGVCOM_COMMANDVERSION");
	}

	@NotNull
	private final Map<String, Object> _eciMessageToAcknowledge;

	@Nullable
	private final String _problemDescription;

	private final IBusEvent[] _busEvents;
}
