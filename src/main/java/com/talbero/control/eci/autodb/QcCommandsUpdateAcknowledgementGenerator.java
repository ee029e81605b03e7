/*
 * Builds an acknowledgement for a QC command message as a qc_orders message map. It copies the
 * adapter id and order gkey unchanged, carries command gkey, version, status and QC id across from
 * QCCOM_ names to QCORD_ names, and adds the problem description given by the caller. The endpoint
 * is fixed, and the internal and external versions are read from the acknowledged command's order
 * and command version fields. sendAcknowledgement has an empty body, so sending is left to the
 * caller.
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
 * This class is responsible for generation of message contents for qc commands acknowledgement message.
 */
public class QcCommandsUpdateAcknowledgementGenerator implements IEciUpdateAcknowledgementGenerator {

	public QcCommandsUpdateAcknowledgementGenerator(@NotNull final Map<String, Object> inEciMessageMapToAcknowledge,
													@Nullable final String inProblemDescription) {
		// The message is held as a read-only view, so this class cannot change it, though changes
		// the caller makes to the original map show through.
		_eciMessageToAcknowledge = Collections.unmodifiableMap(inEciMessageMapToAcknowledge);
		_problemDescription = inProblemDescription;
	}

	@Override
	@NotNull
	public Map<String, Object> getUpdateAcknowledgementMessageMap() {
		// A new map is built on each call, so every caller gets its own result map.
		final Map<String, Object> eciUpdateAcknowledgementMessageMap = new HashMap<String, Object>(16);
		new EciMessageMutator(eciUpdateAcknowledgementMessageMap, _eciMessageToAcknowledge)
				.setEciMessageType("qc_orders")
				.copyEciMessageFields("eciAdapterId")
				// the problem description comes from the caller, not from the acknowledged command
				.setEciMessageField("QCORD_PROBLEMDESCRIPTION", _problemDescription)
				.copyEciMessageFields("QCORD_ORDERGKEY")
				.copyEciMessageField("QCORD_COMMANDGKEY", "QCCOM_COMMANDGKEY")
				.copyEciMessageField("QCORD_COMMANDVERSION", "QCCOM_COMMANDVERSION")
				.copyEciMessageField("QCORD_STATUS", "QCCOM_STATUS")
				.copyEciMessageField("QCORD_QCID", "QCCOM_QCID");
		return eciUpdateAcknowledgementMessageMap;
	}

	@Override
	@NotNull
	public String getAcknowledgementEndpoint() {
		return "vm://updateQcOrdersFromCommandFlowEndpoint";
	}

	@Override
	@Nullable
	public Serializable getInternalVersion() {
		// Returns null when the key is absent and throws ClassCastException if the stored value is
		// not Serializable; getExternalVersion behaves the same way.
		return (Serializable) _eciMessageToAcknowledge.get("QCCOM_ORDERVERSION");
	}

	@Override
	@Nullable
	public Serializable getExternalVersion() {
		return (Serializable) _eciMessageToAcknowledge.get("QCCOM_COMMANDVERSION");
	}

	@Override
	public void sendAcknowledgement(@NotNull final String inScope, @NotNull final Map<String, Object> inMessageMap) {
		//this command only executes payload mutation code of this instance
	}

	@NotNull
	private final Map<String, Object> _eciMessageToAcknowledge;
	@Nullable
	private final String _problemDescription;
}
