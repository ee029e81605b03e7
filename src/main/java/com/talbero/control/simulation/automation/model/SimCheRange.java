/*
 * Models a range of bins belonging to one SimChe: the constructor registers the range with its
 * owner, and covered bins are then added in batches to a set created on first use.
 */
package com.talbero.control.simulation.automation.model;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SimCheRange extends SimObject {

	/**
	 * inOwningChe must be non-null, because the constructor calls addCheRange on it.
	 */
	public SimCheRange(@NotNull final String inId, final SimChe inOwningChe) {
		super(inId);
		_owningChe = inOwningChe;
		inOwningChe.addCheRange(this);
	}


	public SimChe getOwningChe() {
		return _owningChe;
	}

	/**
	 * Returns null until addCoveredBins has run once; after that it returns the field's set
	 * itself.
	 */
	public Set<SimBin> getCoveredBins() {
		return _coveredBins;
	}

	public void addCoveredBins(final Set<SimBin> inCoveredBins) {
		if (_coveredBins == null) {
			_coveredBins = new HashSet<>();
		}
		_coveredBins.addAll(inCoveredBins);
	}

	private SimChe			_owningChe;
	private Set<SimBin>		_coveredBins;
}
