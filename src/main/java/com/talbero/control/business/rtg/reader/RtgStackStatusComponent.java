package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.rtg.Obstacle;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.ICoordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * This component does stack status query based on the rtg context
 *
 */
public class RtgStackStatusComponent
	extends AbstractRtgDataProviderComponent {

	private static final Logger				LOGGER					= Logger.getLogger(RtgStackStatusComponent.class);

	// the coordinate provider and the transformation
	IBinCoordinateProvider			_coordProvider;
	AffineTransformation 			_affineTransformation;

	@Override
	protected void doRun() {
		// With no cranes an empty map is still published, so later readers always find
		// STACK_STATUS_MAP. The transform and the coordinate provider are not looked up at all in
		// this case.
		if(getRtgModel().getCranes().isEmpty()) {
			_context.putValue(IRtgDataProviderContext.STACK_STATUS_MAP, Collections.<Long, String> emptyMap());
			return;
		}

		_affineTransformation = (AffineTransformation) findResource(IRtgDataProviderContext.COORDINATE_TRANSFORM);
		_coordProvider = (IBinCoordinateProvider) findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);

		List<Long> stackGkeys = _coordProvider.getAllStacks().stream()
				.map(ICoordinate::getBinGkey)
				.collect(Collectors.toList());

		// Map to hold stack status for men working queries
		Map<Long, String> stackStatusMap = new HashMap<>(stackGkeys.size());
		// Men working obstacles are added to this list directly. It must already be in the context
		// whenever any stack is men working.
		List<Obstacle> obstacles = (List<Obstacle>) _context.getValue(IRtgDataProviderContext.OBSTACLES);
		// Each query gets at most getInClauseLimit gkeys in its IN clause. For example, 1100
		// stacks give one query of 1000 and one of 100. With no stacks, no query is run.
		Lists.partition(stackGkeys, getInClauseLimit()).forEach(list -> findStackStatus(list, stackStatusMap));
		createMenWorkingObstacles(stackStatusMap, obstacles);
		_context.putValue(IRtgDataProviderContext.STACK_STATUS_MAP, stackStatusMap);
	}

	/**
	 * Queries the StackStatus entity for the given stacks and records every stack that has status chars.
	 *
	 * @param inStackGkeys the stack gkeys to query
	 * @param inStackStatusMap receives the status chars keyed by stack gkey
	 */
	protected void findStackStatus(List<Long> inStackGkeys, Map<Long, String> inStackStatusMap) {
		// Only stacks with non-null status chars come back, so a stack without a status has no
		// entry in the map.
		DomainQuery dq = QueryUtils.createDomainQuery("StackStatus")
				.addDqPredicate(PredicateFactory.in(ArgoField.STACKSTATUS_BIN, inStackGkeys))
				.addDqPredicate(PredicateFactory.isNotNull(ArgoField.STACKSTATUS_STATUS_CHARS))
				.addDqField(ArgoField.STACKSTATUS_BIN)
				.addDqField(ArgoField.STACKSTATUS_STATUS_CHARS);
		QueryResult queryResult = getHibernateApi().findValuesByDomainQuery(dq);

		int binIndex = queryResult.getIndexForMetafieldId(ArgoField.STACKSTATUS_BIN);
		int statusIndex = queryResult.getIndexForMetafieldId(ArgoField.STACKSTATUS_STATUS_CHARS);
		int indexCount = queryResult.getTotalResultCount();
		for(int i = 0; i < indexCount; i++) {
			String statusString = (String) queryResult.getValue(i, statusIndex);
			// If a bin appears twice, the later row overwrites the earlier one.
			inStackStatusMap.put((Long) queryResult.getValue(i, binIndex), statusString);
		}
	}

	/**
	 * Adds a men working obstacle for each stack whose status is men working.
	 *
	 * @param inStackStatusMap the status chars keyed by stack gkey
	 * @param inObstacles receives the created obstacles
	 */
	protected void createMenWorkingObstacles(Map<Long, String> inStackStatusMap, List<Obstacle> inObstacles) {
		for(Map.Entry<Long, String> stackEntry : inStackStatusMap.entrySet()) {
			if(StackStatusUtils.isMenWorking(stackEntry.getValue())) {
				// The key came from getAllStacks, so the provider is expected to hold a coordinate
				// for it.
				ICoordinate obstacleCoordinate = _coordProvider.getCoordinate(stackEntry.getKey()).get();
				// The obstacle is placed in the transformed frame taken from COORDINATE_TRANSFORM.
				ICoordinate transformedObstacleCoordinate = obstacleCoordinate.transform(_affineTransformation);
				inObstacles.add(new Obstacle(transformedObstacleCoordinate, Obstacle.ObstacleType.MEN_WORKING));
			}
		}
	}

	/**
	 * This is protected so a subclass can change the batch size used by doRun.
	 */
	protected int getInClauseLimit() {
		return 1000;
	}

}
