package com.talbero.control.portal.optimization.ycbalancer.model.transitions;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.spatial.business.api.IGraphPathMatrix;

/**
 * {@link IYcTransitionCosts} implementation that uses net distances determined by the navgraph and as indicated by a {@link IGraphPathMatrix}
 * instance.  Values are interpreted as meters.
 *
 */
public class GraphPathTransitionCosts implements IYcTransitionCosts {

	final IGraphPathMatrix _matrix;
	int _maxTransitionCostMeters = 1000;


	public GraphPathTransitionCosts(IGraphPathMatrix inMatrix) {
		_matrix = inMatrix;
	}


	// ------------------------------------------------------------------------
	// --- Implementation of IYcTransitionCosts interface ---------------------
	// ------------------------------------------------------------------------


	@Override
	public int getTransitionCost(IYcBalancerCrane inCrane, IYcBalancerBlock inFromBlock, IYcBalancerBlock inToBlock) {

		// Looks up by vertex index in the path matrix, not by the block index used for
		// restrictions.
		double distanceInMeters =
				_matrix.getNetDistanceMetersFromIndex(
						inFromBlock.getVertexIndex(),
						inToBlock.getVertexIndex());

		// the matrix reports 1E08 when there is no path between the vertices
		return distanceInMeters == 100_000_000 ? -1 : (int)distanceInMeters;
	}

	@Override
	public int getMaxTransitionCost() {
		return _maxTransitionCostMeters;
	}

	@Override
	public void setMaxTransitionCost(int inMaxTransitionCost) {
		// Zero or negative throws IllegalArgumentException.
		Preconditions.checkArgument(inMaxTransitionCost > 0);
		_maxTransitionCostMeters = inMaxTransitionCost;
	}




}
