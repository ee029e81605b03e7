/*
 * Loads the AscMove entities of one block whose time horizon is IMMINENT into the inherited move
 * map, keyed by move gkey. The query orders them by gkey ascending, so entries are put in that
 * order, and the resulting count is logged at debug level.
 */
package com.talbero.control.business.asc.reader;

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
  public ImminentAscMoveEntityProvider(Serializable inBlockGkey) {
    super(inBlockGkey);
  }

  @Override
  public void loadCache() {

    DomainQuery dq = QueryUtils.createDomainQuery("AscMove")
            .addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _blockGkey))
            .addDqOrdering(Ordering.asc(ControlField.ASCMOVE_GKEY));
    // The IMMINENT predicate is added after the builder chain but narrows the same query, so moves
    // of other horizons never reach the map.
    dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_TIME_HORIZON, ControlAscTimeHorizonEnum.IMMINENT));
    List<AscMove> results = (List<AscMove>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

    for (AscMove m : results) {
      _ascMoveMap.put(m.getAscmoveGkey(), m);
    }

    LOGGER.debug("finds " + _ascMoveMap.size() + " persisted moves for block " + _blockGkey);
  }

  private static final Logger LOGGER = Logger.getLogger(ImminentAscMoveEntityProvider.class);
}
