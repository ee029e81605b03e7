/*
 * Builds the acknowledgement sent back for an ASC command update. It reads the incoming ECI
 * message map kept by the base class and writes a fresh "asc_orders" message holding the problem
 * description and the order key, command key, command version and status copied from the ASCCOM_
 * fields. The same incoming map also supplies the internal and external versions and the internal
 * key.
 */
package com.talbero.control.eci.teams;

import com.talbero.control.eci.AbstractEciUpdateAcknowledgementProcessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscEciUpdateAcknowledgementProcessor extends AbstractEciUpdateAcknowledgementProcessor {
	public AscEciUpdateAcknowledgementProcessor(@NotNull IBusEvent inBusEvent, @NotNull Map<String, Object> inEciMessageMap, @Nullable String inProblemDescription) {
		super(inBusEvent, inEciMessageMap, inProblemDescription);
	}

	@Override
	@NotNull
	public Map<String, Object> getUpdateAcknowledgementMessageMap() {
		// A new map is created on every call, so repeated calls never share or accumulate fields.
		Map<String, Object> eciUpdateAcknowledgementMessageMap = new HashMap<String, Object>();

		// The mutator writes into the new map and reads copy sources from the incoming map; each
		// copy names the target ASCORD_ key first and the source ASCCOM_ key second.
		new EciMessageMutator(eciUpdateAcknowledgementMessageMap, getEciMessageMap())
				.setEciMessageType("asc_orders")
				.setEciMessageField("ASCORD_PROBLEMDESCRIPTION", _problemDescription)
				.copyEciMessageField("ASCORD_ORDERGKEY", "ASCCOM_ORDERGKEY")
				.copyEciMessageField("ASCORD_COMMANDGKEY", "ASCCOM_COMMANDGKEY")
				.copyEciMessageField("ASCORD_COMMANDVERSION", "ASCCOM_COMMANDVERSION")
				.copyEciMessageField("ASCORD_STATUS", "ASCCOM_STATUS");

		return eciUpdateAcknowledgementMessageMap;
	}

	@Override
	@NotNull
	public String getAcknowledgementEndpoint() {
		return "vm://updateAscOrdersFromCommandFlowEndpoint";
	}

	@Override
	@NotNull
	public Serializable getInternalVersion() {
		// The internal version comes from the order version field and the external version from
		// the command version field, both read straight from the incoming map.
		return(Serializable) getEciMessageMap().get("ASCCOM_ORDERVERSION");
	}

	@Override
	@NotNull
	public Serializable getExternalVersion() {
		return(Serializable) getEciMessageMap().get("ASCCOM_COMMANDVERSION");
	}

	@Override
	@Nullable
	public Serializable getInternalKey() {
		return(Serializable) getEciMessageMap().get("ASCCOM_ORDERGKEY");
	}
}
