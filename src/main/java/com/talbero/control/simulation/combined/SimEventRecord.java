/*
 * Holds one event of the combined simulation run as an immutable value: all four fields are fixed
 * in the constructor and only read afterwards. The class is Serializable so records can be kept in
 * the simulation's model. Serializing a record also writes the work instruction key and the
 * waypoint, so the waypoint's class decides whether that succeeds.
 */
package com.talbero.control.simulation.combined;

import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A record of one event of the combined simulation: its kind and time, the work instruction it concerns and the
 * position of the CHE at that time.
 */
public class SimEventRecord implements Serializable {

	/**
	 * @param inWiGkey the key of the work instruction the event concerns
	 * @param inEventType the kind of event
	 * @param inEventTime the simulation time of the event
	 * @param inChePos the position of the CHE at the event, or null
	 */
	public SimEventRecord(@Nullable final Serializable inWiGkey, @NotNull final SimEventType inEventType, final long inEventTime,
						  @Nullable final IAscWaypoint inChePos) {
		_wiGkey = inWiGkey;
		_eventType = inEventType;
		_eventTime = inEventTime;
		_chePos = inChePos;
	}

	/**
	 * @return the key of the work instruction the event concerns
	 */
	@Nullable
	public Serializable getWiGkey() {
		return _wiGkey;
	}

	/**
	 * @return the kind of event
	 */
	@NotNull
	public SimEventType getEventType() {
		return _eventType;
	}

	/**
	 * @return the simulation time of the event
	 */
	public long getEventTime() {
		return _eventTime;
	}

	/**
	 * @return the position of the CHE at the event, or null
	 */
	@Nullable
	public IAscWaypoint getChePos() {
		return _chePos;
	}

	@Override
	public String toString() {
		// For an event type printing as T at time 1000, key 42 and no position, this gives
		// "SimEventRecord(T@1000 wi=42 pos=null)". A subclass shows its own simple name.
		return String.format("%s(%s@%s wi=%s pos=%s)", getClass().getSimpleName(), _eventType, _eventTime, _wiGkey, _chePos);
	}

	/**
	 * This is null when the event concerns no work instruction.
	 */
	private final Serializable _wiGkey;
	private final SimEventType _eventType;
	private final long _eventTime;
	private final IAscWaypoint _chePos;
}
