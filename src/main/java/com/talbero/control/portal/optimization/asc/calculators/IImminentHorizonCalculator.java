package com.talbero.control.portal.optimization.asc.calculators;

/**
 * The length of the imminent horizon.
 */
public interface IImminentHorizonCalculator extends IAscCalculator {

    /**
     * Evaluates to "IImminentHorizonCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = IImminentHorizonCalculator.class.getSimpleName();

    /**
     * Returns the length of the imminent horizon.
     */
    int getImminentHorizonDuration();

}
