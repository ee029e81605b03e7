/*
 * Holds precomputed collision data that other code stores through the setters and reads back
 * through the getters. The offset, intercept and move-offset matrices are kept by reference, so
 * later changes by the caller show up here. Slope matrices are kept per worker gkey.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CachedImminentCollisionCalculator extends AbstractAscCalculator implements IImminentCollisionCalculator
{

    @NotNull
    public int[][] getCollisionOffsetMatrix()
    {
        return _collisionOffsetMatrix;
    }

    @NotNull
    public double[][] getInterceptMatrix()
    {
        return _interceptMatrix;
    }

    @NotNull
    public double[][] getSlopeMatrixForWorker(@NotNull IAscWorker inWorker)
    {
        // Looks up by the worker's gkey, so the result is only the matrix that
        // setSlopeMatrixForWorker stored under that same gkey.
        return _slopeMap.get(inWorker.getGkey());
    }

    @NotNull
    public int getCollisionCount()
    {
        return _nbrCollisions;
    }

    public void setCollisionOffsetMatrix(@NotNull int[][] inCollisionOffsetMatrix, int inNbrCollisions)
    {
        _collisionOffsetMatrix = inCollisionOffsetMatrix;
        // The count is stored together with the offset matrix, so it describes whatever matrix was
        // set last.
        _nbrCollisions = inNbrCollisions;
    }

    public void setInterceptMatrix(@NotNull double[][] inInterceptMatrix)
    {
        _interceptMatrix = inInterceptMatrix;
    }

    public void setSlopeMatrixForWorker(@NotNull IWorker inWorker, @NotNull double[][] inSlopes)
    {
        // Storing again for the same gkey replaces the earlier matrix.
        _slopeMap.put(inWorker.getGkey(), inSlopes);
    }


    @NotNull
    public int[][] getMoveOffsetMatrix()
    {
        return _moveOffsetMatrix;
    }

    public void setMoveOffsetMatrix(@NotNull int[][] inMoveOffsetMatrix)
    {
        _moveOffsetMatrix = inMoveOffsetMatrix;
    }


    private int[][] _moveOffsetMatrix;

    private double[][] _interceptMatrix;
    private int[][] _collisionOffsetMatrix;
    private int _nbrCollisions;
    private final Map<Serializable, double[][]> _slopeMap = new HashMap<Serializable, double[][]>();
}
