/*
 * Pairs a separately built model and calculator set into one snapshot, and each getter returns
 * exactly the object passed to the constructor. The constructor does not check its arguments, so
 * whatever it receives, null included, is what the getters return.
 */
package com.talbero.control.portal.optimization.asc.snapshot;

import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class CompositeAscSnapshot implements IAscProblemSnapshot, Serializable {

	public CompositeAscSnapshot(IAscModel inModel, IAscCalculators inCalculators) {
		_calculators = inCalculators;
		_model = inModel;
	}

	@Override
	@NotNull
	public IAscCalculators getCalculators() {
		return _calculators;
	}

	@Override
	@NotNull
	public IAscModel getModel() {
		return _model;
	}

// ------------------------ PRIVATE MEMBERS

	private final IAscModel _model;
	private final IAscCalculators _calculators;
}
