package com.talbero.optimization.rise.soln;

import com.talbero.optimization.rise.CopyAndClone;

/**
 * Stand-in for the optimisation library's results of a solution: the figures worked out from its decision state,
 * which the measures read. Only what this module calls.
 */
public interface Results extends CopyAndClone<Results> {
}
