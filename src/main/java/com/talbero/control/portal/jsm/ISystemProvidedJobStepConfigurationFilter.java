package com.talbero.control.portal.jsm;

import com.talbero.framework.util.ValueHolder;

/**
 * Filter of a job step configuration that the system provides.
 */
public interface ISystemProvidedJobStepConfigurationFilter {

	/**
	 * @return the filter's predicate tree, or null when it has none
	 */
	ValueHolder getFilter();
}
