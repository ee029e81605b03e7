package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.model.transitions.EucDistanceTransitionCost;
import com.talbero.control.portal.optimization.ycbalancer.model.transitions.GraphPathTransitionCosts;
import com.talbero.control.portal.optimization.ycbalancer.model.transitions.IYcTransitionCosts;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.spatial.business.api.IGraphPathMatrix;
import com.talbero.spatial.business.api.IGraphPathMatrixManager;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.api.YardCompoundField;
import com.talbero.yard.business.atoms.YardBinAccessEnum;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Yard Crane Balancer data provider that sets up transition costs.
 */
public class TransitionCostsComponent extends AbstractYcBalancerDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(TransitionCostsComponent.class);

	protected IYcBalancerModel _model;

	@Override
	protected void doRun() {

		// _model must be set before the travel costs, because assignVertexToBlocks reads its
		// balancer blocks.
		_model = getModel();

		// Set the transitionary travel costs - If no graph path matrix is present then we use plain Euclidean
		// travel costs
		setTravelCosts();

		// Set the transition costs arising from the way the block is configured.
		setConfigurationCosts();
	}

	protected void setTravelCosts() {

		// Get travel costs based on graph path and stores the block vertex index in the model if found.
		// Nothing is returned if the block vertex indexes are not available.
		IYcTransitionCosts travelCosts = getGraphPathTransitionCosts()

				// Euclidean travel costs is the default (e.g. if no graph path matrix is found)
				.orElseGet(EucDistanceTransitionCost::new);

		LOGGER.debug("using travel costs: " + travelCosts.getClass().getSimpleName());
		_model.setTravelCosts(travelCosts);
	}

	/**
	 * Returns transition costs based on the yard crane graph path matrix.
	 * On success this also populates the vertex index on each {@link IYcBalancerBlock}.
	 *
	 * @return the graph path transition costs
	 */
	protected Optional<IYcTransitionCosts> getGraphPathTransitionCosts() {

		// Find the graph path matrix that represents the distances between blocks (a "node" or "vertex" belongs to
		// a block).
		IGraphPathMatrix matrix = getYardCranePathMatrix();
		if (matrix == null) {
			LOGGER.debug("cannot locate yard crane graph path matrix");
			return Optional.empty();
		}

		// If this returns false, the blocks already assigned keep their vertex index, even though
		// Euclidean costs are used.
		if (assignVertexToBlocks(matrix)) {
			return Optional.of(new GraphPathTransitionCosts(matrix));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * For every {@link IYcBalancerBlock} sets {@link IYcBalancerBlock#getVertexIndex() its vertex index} to the
	 * matrix index of the egress vertex of the block's YardBinPath in the given graph path matrix.
	 *
	 * @param inMatrix graph path matrix
	 * @return {@code true} iff all blocks have been successfully assigned matrix indexes
	 */
	protected boolean assignVertexToBlocks(IGraphPathMatrix inMatrix) {

		// Only active bin paths with access location NONE whose egress vertex belongs to this
		// matrix's graph are considered.
		DomainQuery dq = QueryUtils.createDomainQuery("YardBinPath");
		dq.addDqPredicate(PredicateFactory.eq(YardField.BPH_ACCESS_LOCATION, YardBinAccessEnum.NONE));
		dq.addDqPredicate(PredicateFactory.eq(YardCompoundField.BPH_EGRESS_VERTEX_OWNING_GRAPH, inMatrix.getOwningGraphGkey()));
		dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

		dq.addDqField(YardField.BPH_OWNER_BIN);
		dq.addDqField(YardField.BPH_EGRESS_VERTEX);
		QueryResult queryResult = getHibernateApi().findValuesByDomainQuery(dq);
		LOGGER.debug("found " + queryResult.getTotalResultCount() + " matching YardBinPath records");

		// Columns are looked up by field, so the order of addDqField calls does not matter.
		int iBinGkey = queryResult.getIndexForMetafieldId(YardField.BPH_OWNER_BIN);
		int iVertexGkey = queryResult.getIndexForMetafieldId(YardField.BPH_EGRESS_VERTEX);

		// Collectors.toMap throws if two balancer blocks share a block gkey.
		Map<Long, IYcBalancerBlock> blocks = _model.getBalancerBlocks().values().stream()
				.collect(Collectors.toMap(IYcBalancerBlock::getBlockGkey, Function.identity()));

		// loop through query results and look for the matrix index of the vertex
		// of all blocks to be considered
		for (int i = 0, n = queryResult.getTotalResultCount(); i < n; i++) {
			Long vertexGkey = (Long) queryResult.getValue(i, iVertexGkey);
			int vertexIndex = inMatrix.getMatrixIndexForVertexGkey(vertexGkey);
			// A negative index means the vertex is not in the matrix, and the row is skipped.
			if (vertexIndex >= 0) {
				Long binGkey = (Long) queryResult.getValue(i, iBinGkey);

				// pick the block but remove it from the lookup map,
				// so that the blocks left over are those without a vertex
				IYcBalancerBlock block = blocks.remove(binGkey);
				// Paths whose owner bin is not a balancer block are ignored.
				if (block != null) {
					block.setVertexIndex(vertexIndex);
				}
			}
		}

		// With no balancer blocks at all, this returns true and graph path costs are used.
		if (!blocks.isEmpty()) {
			LOGGER.warn("could not find vertices for some blocks, check that YardBinPath is present for StackBlocks: "
					+ blocks.keySet());

			return false;
		} else {
			return true;
		}
	}

	@Nullable
	protected IGraphPathMatrix getYardCranePathMatrix() {
		AbstractBin yardBinModel = ContextHelper.getThreadYard().getYrdBinModel();
		IGraphPathMatrixManager manager = (IGraphPathMatrixManager) getRoasteryBean("graphPathMatrixManager");
		// Looks up the matrix registered under "RTG" for the current thread's yard bin model. The
		// result may be null.
		return manager.getGraphPathMatrix(yardBinModel, "RTG");
	}

	protected void setConfigurationCosts() {
		// Todo populate configuration costs given the configuration components installed in the yard, e.g.:
		//  - gear time between stack and transtainer
		//  - gear time between positions
		//  - slow down/acceleration times for moves
	}
}
