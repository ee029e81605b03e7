/*
 * Loads into the inherited gkey map only those moves of one block that have the IMMINENT horizon
 * or are flagged promoted, in ascending gkey order. New moves created here start with IMMINENT.
 * Unlike the far-ahead provider, it marks no loaded move read-only.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

public class ImminentAscMoveEntityProvider extends AbstractAscMoveEntityProvider {

	public ImminentAscMoveEntityProvider(Serializable inBlockGkey ) {
		super(inBlockGkey);
	}
	
	@Override
	public AscMove createAscMove() {
		AscMove m = new AscMove();
		m.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
		return m;
	}

	@Override
	public void loadCache() {
		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _blockGkey));
		dq.addDqOrdering(Ordering.asc(ControlField.ASCMOVE_GKEY));
		
		// imminent moves as well as promoted moves
		dq.addDqPredicate(PredicateFactory.disjunction()
				.add(PredicateFactory.eq(ControlField.ASCMOVE_TIME_HORIZON, ControlAscTimeHorizonEnum.IMMINENT))
				.add(PredicateFactory.eq(ControlField.ASCMOVE_PROMOTED, Boolean.TRUE)));

		// Each added predicate is ANDed with the others, so the OR group widens only the horizon
		// filter and never the block filter.
		List<AscMove> results = (List<AscMove>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		for( AscMove m : results ) {
			// Keyed by gkey, so a later row with the same gkey replaces an earlier one; the debug
			// count is the number of map entries.
			_ascMoveMap.put( m.getAscmoveGkey(), m);
		}
		LOGGER.debug("finds " + _ascMoveMap.size() + " persisted moves for block " + _blockGkey);

	}

    private static final Logger LOGGER = Logger.getLogger(ImminentAscMoveEntityProvider.class);
}
