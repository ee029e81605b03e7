package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;

/**
 * A partial implementation of {@link IQcCalculator}, which stores the model and the configuration
 * provider passed to <b>init</b>.
 *
 * <p>Subclasses overriding <b>init</b> should call the super implementation.</p>
 */
public abstract class AbstractQcCalculator	implements IQcCalculator {

	// /////////
	// FIELDS
	// /////////

	protected IQcModel _model;
	protected IQcSchedulerConfigurationProvider _configProvider;

	// /////////////
	// INITIALIZE
	// /////////////

	@Override
	public void init(IQcModel inModel, IQcSchedulerConfigurationProvider inConfigProvider) {
		// Both references are stored as given without null checks. Subclasses read _model when
		// they compute, so a null model fails only at that first use.
		_model = inModel;
		_configProvider = inConfigProvider;
	}
}
