/*
 * Builds the acknowledgement for an ASC command update. It keeps a read-only view of the command
 * message and the problem text. It writes an asc_orders message in which ASCCOM_ command fields
 * are renamed to ASCORD_ fields and the adapter id and order key are carried over.
 * sendAcknowledgement does nothing, so delivery relies on the returned endpoint. Unlike the AGV
 * version, no bus events are read.
 */
package com.talbero.control.eci.autodb;

import com.talbero.control.eci.IEciUpdateAcknowledgementGenerator;
import com.talbero.control.eci.util.EciMessageMutator;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the N4 implementation for ASC update acknowledgement generation.
 *
 */
public class AscCommandsUpdateAcknowledgementGenerator implements IEciUpdateAcknowledgementGenerator {

	public AscCommandsUpdateAcknowledgementGenerator(
			@NotNull Map<String, Object> inEciMessageMapToAcknowledge,
			@Nullable String inProblemDescription) {
		// An unmodifiable view, so later changes to the caller's map are still visible here.
		_eciMessageToAcknowledge = Collections.unmodifiableMap(inEciMessageMapToAcknowledge);
		_problemDescription = inProblemDescription;
	}

	@Override
	@NotNull
	public Map<String, Object> getUpdateAcknowledgementMessageMap() {
		// Sized to the source message because the acknowledgement copies fields from it; the
		// source itself is never written.
		HashMap<String, Object> outEciWritableMessageMap = new HashMap<String, Object>(_eciMessageToAcknowledge.size());
		EciMessageMutator ackEciMessageMutator = new EciMessageMutator(outEciWritableMessageMap, _eciMessageToAcknowledge);
		ackEciMessageMutator
		.setEciMessageType("asc_orders")
		.setEciMessageField("ASCORD_PROBLEMDESCRIPTION", _problemDescription)
		.copyEciMessageFields("eciAdapterId")
		.copyEciMessageFields("ASCORD_ORDERGKEY")
		.copyEciMessageField("ASCORD_COMMANDGKEY", "ASCCOM_COMMANDGKEY")
		.copyEciMessageField("ASCORD_COMMANDVERSION", "ASCCOM_COMMANDVERSION")
		.copyEciMessageField("ASCORD_STATUS", "ASCCOM_STATUS");
		return ackEciMessageMutator.getEciMessage();
	}

	@Override
	public void sendAcknowledgement(@NotNull String inScope, @NotNull Map<String, Object> inMessageMap) {
		// The acknowledgement is sent in the N4 flow-mode.
	}

	@Override
	public @NotNull String getAcknowledgementEndpoint() {
		return "vm://updateAscOrdersFromCommandFlowEndpoint";
	}

	@Override
	@Nullable
	public Serializable getInternalVersion() {
		// A missing key gives null; a stored value that is not Serializable makes the cast throw
		// ClassCastException.
		return (Serializable)_eciMessageToAcknowledge.get("ASCCOM_ORDERVERSION");
	}

	@Override
	@Nullable
	public Serializable getExternalVersion() {
		return (Serializable)_eciMessageToAcknowledge.get("ASCCOM_COMMANDVERSION");
	}

	@NotNull
	private final Map<String, Object> _eciMessageToAcknowledge;

	@Nullable
	private final String _problemDescription;
}
