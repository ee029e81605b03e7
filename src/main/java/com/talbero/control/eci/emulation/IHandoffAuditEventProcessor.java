package com.talbero.control.eci.emulation;

import org.jetbrains.annotations.NotNull;

/**
 * Processes the audit events of value handoffs.
 *
 * @param <K> the type of the handoff keys
 */
public interface IHandoffAuditEventProcessor<K> {

	/**
	 * Processes one audit event.
	 */
	void process(@NotNull IHandoffAuditEvent<K> inHandoffAuditEvent);
}
