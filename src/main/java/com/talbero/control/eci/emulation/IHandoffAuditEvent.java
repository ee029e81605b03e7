package com.talbero.control.eci.emulation;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * An audited event of a value handoff between threads.
 *
 * @param <K> the type of the handoff keys
 */
public interface IHandoffAuditEvent<K> {

	/**
	 * @return the name of the thread the event happened in
	 */
	@NotNull
	String getThreadName();

	/**
	 * @return the actor that took part in the handoff
	 */
	@NotNull
	Object getActor();

	/**
	 * @return the mode of the handoff
	 */
	@NotNull
	String getHandoffMode();

	/**
	 * @return the key of the handoff
	 */
	@NotNull
	K getHandoffKey();

	/**
	 * @return whether the handoff was asynchronous
	 */
	boolean isAsynchronous();

	/**
	 * @return the type of the event
	 */
	@NotNull
	String getEventType();

	/**
	 * @return when the event happened
	 */
	@NotNull
	Date getTime();
}
