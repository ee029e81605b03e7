/*
 * Loads every AscMove of one block into the inherited gkey map in ascending gkey order, with no
 * time-horizon filter. Moves that the imminent dispatch scheduler manages are marked read-only.
 * New moves created here start with the FAR_AHEAD horizon.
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

public class GrandModelAscMoveEntityProvider  extends AbstractAscMoveEntityProvider {

	
	public GrandModelAscMoveEntityProvider(Serializable inBlockGkey) {
		super(inBlockGkey);
	}

	@Override
	public AscMove createAscMove() {
		AscMove m = new AscMove();
		m.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.FAR_AHEAD);
		return m;
	}

	@Override
	public void loadCache() {
		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _blockGkey));
		dq.addDqOrdering(Ordering.asc(ControlField.ASCMOVE_GKEY));

		List<AscMove> results = (List<AscMove>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		for( AscMove m : results ) {
			// Moves owned by the imminent dispatch scheduler stay in the map but are flagged
			// read-only.
			setReadOnlyIfRequired( m );
			_ascMoveMap.put( m.getAscmoveGkey(), m);
		}
		
		LOGGER.debug("finds " + _ascMoveMap.size() + " visible moves for block " + _blockGkey);

	}
	
	/**
	 * Only ever sets the flag to true; a move not managed by that scheduler keeps whatever
	 * read-only value it already had.
	 */
	protected void setReadOnlyIfRequired( AscMove inAscMove) {
		boolean readOnly = inAscMove.isManagedByImminentDispatchScheduler();
		if( readOnly )  {
			inAscMove.setReadOnly( readOnly);
			LOGGER.debug("setting move to read only: " + inAscMove );
			
		}
	}

	private static final Logger LOGGER = Logger.getLogger(GrandModelAscMoveEntityProvider.class);

}
