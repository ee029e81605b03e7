/*
 * Supplies the matrices an imminent collision calculator must provide, for a single crane with
 * nothing to collide with: the collision count is zero, collision offsets stay zero, and
 * intercepts and slopes are all -1.0. setAscModel must run before any getter, since it numbers
 * each workflow step and sizes the square matrices to that step count. Getters return the stored
 * arrays themselves, and every worker gets the same slope matrix.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * An imminent collision calculator for a single crane. It reports no collisions and only
 * provides the move offset, intercept, slope and collision offset matrices.
 */
public class SingleCraneImminentCollisionCalculator extends AbstractAscCalculator
    implements IImminentCollisionCalculator {

  private int[][] _moveOffsets;
  private int _moveStepCount;
  private double[][] _workerSlopes;
  private double[][] _intercepts;
  private int[][] _collisionOffsets;

  @Override
  public void setAscModel(IAscModel inModel) {
    super.setAscModel(inModel);
    int counter = 0;
    _moveOffsets = new int[inModel.getMoves().size()][inModel.getOperationTypes().size()];
    for (IAscMove move : inModel.getMoves()) {
      for (IAscOperationType operation : move.getMoveWorkflow()) {
        // Numbers workflow steps 1, 2, 3 and so on across all moves in iteration order, so 0 marks
        // an operation outside a move's workflow; workflows of 2 and 3 steps give offsets 1, 2 and
        // 3, 4, 5, and a step count of 5.
        _moveOffsets[move.getZeroBasedIndex()][operation.getZeroBasedIndex()] = ++counter;
      }
    }

    _moveStepCount = counter;
    _collisionOffsets = new int[_moveStepCount][_moveStepCount];

    _intercepts = createDoubleMatrix(_moveStepCount, -1.0);
    _workerSlopes = createDoubleMatrix(_moveStepCount, -1.0);
  }

  private static double[][] createDoubleMatrix(int inDimension, double inDefaultValue) {
    double[][] matrix = new double[inDimension][inDimension];
    for (double[] row : matrix) {
      Arrays.fill(row, inDefaultValue);
    }
    return matrix;
  }

  @Override
  public int getCollisionCount() {
    return 0;
  }

  @Override
  @NotNull
  public int[][] getMoveOffsetMatrix() {
    return _moveOffsets;
  }

  @Override
  @NotNull
  public double[][] getInterceptMatrix() {
    return _intercepts;
  }

  @Override
  @NotNull
  public double[][] getSlopeMatrixForWorker(IAscWorker inWorker) {
    return _workerSlopes;
  }

  @Override
  @NotNull
  public int[][] getCollisionOffsetMatrix() {
    return _collisionOffsets;
  }
}
