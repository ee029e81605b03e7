/*
 * Holds one monitoring event as a plain value. The constructor sets the entity name and gkey, the
 * reason, the CHE gkey and the event type, and the getters only read them back. No method writes
 * these fields after construction. The @NotNull annotations state the contract, but the
 * constructor does not check its arguments itself.
 */
package com.talbero.control.portal.optimization.asc.snapshot;

import com.talbero.argo.business.atoms.EventEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class BasicAscMonitoringEvent implements IAscMonitoringEvent {

	public BasicAscMonitoringEvent(@NotNull String inEntityName, @NotNull Long inEntityGkey, @NotNull String inReason,
								   @NotNull Serializable inCheGkey, @NotNull EventEnum inEventEnum) {
		_entityName = inEntityName;
		_entityGkey = inEntityGkey;
		_reason = inReason;
		_cheGkey = inCheGkey;
		_eventEnum = inEventEnum;
	}

	@Override
	public String getEntityName() {
		return _entityName;
	}

	@Override
	public Long getEntityGkey() {
		return _entityGkey;
	}

	@Override
	public String getReason() {
		return _reason;
	}

	@Override
	public Serializable getCheGkey() {
		return _cheGkey;
	}

	@Override
	public EventEnum getEventEnum() {
		return _eventEnum;
	}

	private String _entityName;
	private Long _entityGkey;
	private String _reason;
	private Serializable _cheGkey;
	private EventEnum _eventEnum;
}
