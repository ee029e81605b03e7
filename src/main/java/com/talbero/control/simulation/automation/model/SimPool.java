/*
 * Groups CHEs: all added CHEs are kept, but getChes reports only those currently working, and
 * isAhtPool checks the kinds of its members.
 */
package com.talbero.control.simulation.automation.model;

import java.util.HashSet;
import java.util.Set;

public class SimPool extends SimObject {
	public SimPool(String inId) {
		super(inId);
	}

	/**
	 * Builds a new set on each call containing only CHEs whose status is WORKING; CHEs with other
	 * statuses stay in the pool but are left out.
	 */
	public Set<SimChe> getChes() {
		Set<SimChe> ches = new HashSet<>();

		for (SimChe che : _ches) {
			if (SimChe.Status.WORKING.equals(che.getCurrentStatus())) {
				ches.add(che);
			}
		}
		return ches;
	}

	public void addChe(SimChe inChe) {
		_ches.add(inChe);
	}

	/**
	 * Returns true as soon as any member, whatever its status, reports isAgv or isAsh; an empty
	 * pool gives false.
	 */
	public boolean isAhtPool() {
		for (SimChe che : _ches) {
			if (che.isAgv() || che.isAsh()) {
				return true;
			}
		}

		return false;
	}

	private Set<SimChe> _ches = new HashSet<>();
	/**
	 * This is one shared static instance, so every CHE added to it is kept in the same set.
	 */
	public static final SimPool UNASSIGNED = new SimPool("UNASSIGNED");
}
