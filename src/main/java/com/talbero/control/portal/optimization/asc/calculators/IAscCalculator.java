package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

/**
 * A calculator that the ASC scheduler asks for times, penalties and other figures of a model.
 *
 * @see AbstractAscCalculator
 */
public interface IAscCalculator {

    /**
     * Prepares the calculator for the given model and configuration. It is called once all calculators
     * of a snapshot are registered.
     */
    void init(IAscModel inModel, IAscConfigurationProvider inConfigProvider);

    /**
     * Receives the model on its own, without a configuration; does nothing by default, as in
     * {@link AbstractAscCalculator}, whose subclasses override it to keep what they need of the model.
     */
    default void setAscModel(final IAscModel inModel) {
    }

}
