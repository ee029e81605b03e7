/*
 * Loads every AscMove of one block in ascending gkey order and caches each one in a map under its
 * gkey. As each move is cached, any move managed by the imminent dispatch scheduler is marked
 * read-only.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

public class GrandModelAscMoveEntityProvider extends AbstractAscMoveEntityProvider {

     public GrandModelAscMoveEntityProvider(Serializable inBlockGkey) {
        super(inBlockGkey);
    }

    @Override
    public void loadCache() {
        //Load all moves for the block
        DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
        // _blockGkey restricts the query to the moves of this provider's block.
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _blockGkey));
        dq.addDqOrdering(Ordering.asc(ControlField.ASCMOVE_GKEY));
        List<AscMove> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        for (AscMove m : results) {
            // The read-only flag is applied before caching, so the cached entity already carries
            // it.
            setReadOnlyIfRequired(m);
            _ascMoveMap.put(m.getAscmoveGkey(), m);
        }
        LOGGER.debug("finds " + _ascMoveMap.size() + " visible moves for block " + _blockGkey);
    }

    protected void setReadOnlyIfRequired(AscMove inAscMove) {
        // Only scheduler-managed moves are changed. Other moves keep their existing read-only
        // state, because false is never written.
        boolean readOnly = inAscMove.isManagedByImminentDispatchScheduler();
        if (readOnly) {
            inAscMove.setReadOnly(readOnly);
            LOGGER.debug("setting move to read only: " + inAscMove);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(GrandModelAscMoveEntityProvider.class);
}
