/*
 * Ties a point of work to its crane, its transport pool and its work queues, all set from outside.
 * The queues sit in a TreeMap keyed by Double, so they iterate in ascending key order whatever
 * order they were added in. A second queue put under the same key replaces the first. The crane's
 * transfer zone is held in the powCraneTz attribute, not in a field.
 */
package com.talbero.control.simulation.automation.model;

import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simulated point of work: the crane that works it, the pool of transport CHEs that serves it, and its work
 * queues in order.
 */
public class SimPOW extends SimObject {

	/**
	 * @param inId the id of the point of work
	 */
	public SimPOW(@NotNull final String inId) {
		super(inId);
	}

	/**
	 * @return the crane of the point of work, or null
	 */
	@Nullable
	public SimChe getCraneChe() {
		return _craneChe;
	}

	/**
	 * @param inCraneChe the crane of the point of work
	 */
	public void setCraneChe(@Nullable final SimChe inCraneChe) {
		_craneChe = inCraneChe;
	}

	/**
	 * @return the pool that serves the point of work, or null
	 */
	@Nullable
	public SimPool getPool() {
		return _pool;
	}

	/**
	 * @param inPool the pool that serves the point of work
	 */
	public void setPool(@Nullable final SimPool inPool) {
		// Unlike SimChe.setPool, this sets only the field and registers nothing in the pool.
		_pool = inPool;
	}

	/**
	 * @return the work queues by their order; the live map
	 */
	@NotNull
	public SortedMap<Double, SimWorkQueue> getWorkQueues() {
		return _workQueues;
	}

	/**
	 * @return the transfer zone of the crane ("powCraneTz"), or null
	 */
	@Nullable
	public SimBin getPowTz() {
		return getAttribute("powCraneTz");
	}

	/**
	 * @param inPowTz the transfer zone of the crane ("powCraneTz")
	 */
	public void setPowTz(@Nullable final SimBin inPowTz) {
		setAttribute("powCraneTz", inPowTz);
	}

	/**
	 * @return whether the crane's transfer zone is grounded
	 */
	public boolean isPowTzGrounded() {
		final SimBin powTz = getPowTz();
		// A point of work with no transfer zone set counts as not grounded.
		return powTz != null && powTz.isGrounded();
	}

	private SimChe _craneChe;
	private SimPool _pool;
	private final SortedMap<Double, SimWorkQueue> _workQueues = new TreeMap<>();
}
