package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import org.jetbrains.annotations.NotNull;

/**
 * The figures that keep the cranes of a block from running into each other while doing imminent moves.
 */
public interface IImminentCollisionCalculator extends IAscCalculator {

    /**
     * Evaluates to "IImminentCollisionCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = IImminentCollisionCalculator.class.getSimpleName();

    /**
     * Returns the number of possible collisions.
     */
    int getCollisionCount();

    /**
     * Returns the move offset matrix.
     */
    @NotNull
    int[][] getMoveOffsetMatrix();

    /**
     * Returns the intercept matrix.
     */
    @NotNull
    double[][] getInterceptMatrix();

    /**
     * Returns the slope matrix of the given worker.
     */
    @NotNull
    double[][] getSlopeMatrixForWorker(IAscWorker inWorker);

    /**
     * Returns the collision offset matrix.
     */
    @NotNull
    int[][] getCollisionOffsetMatrix();

}
