/*
 * Loads the stack structures of every ASC-type stack block under the current thread's yard.
 * beforeRun captures the persistence API, the yard and its bin model. doRun then queries the
 * matching blocks and builds and initializes a block cache for each one in turn. The run's outer
 * timer wraps an inner timer for the query and one for each block.
 */
package com.talbero.control.portal.optimization.zup.reader;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.asc.reader.BasicAscBlockCache;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ZupAscBlockComponent extends AbstractZupModelReaderComponent {

  /**
   * These fields are set only here, so they are valid from beforeRun onward and are null before
   * run is called.
   */
  @Override
  protected void beforeRun(IZupModelReaderContext inContext) {
    // Calling super first pushes the outer timer mark before the lookups below.
    super.beforeRun(inContext);
    _hapi = HibernateApi.getInstance();
    // A null thread yard or yard bin model fails with NullPointerException before any query runs.
    _yard = Preconditions.checkNotNull(ContextHelper.getThreadYard());
    _yardBinModel = Preconditions.checkNotNull(_yard.getYrdBinModel());
  }

  @Override
  protected void doRun(IZupModelReaderContext inContext) {
    // With no matching blocks, the loop body never runs and only the query and outer timers are
    // logged.
    List<StackBlock> blocks = queryAscStackBlocks();
    for (StackBlock b : blocks) {
      // Each block gets its own mark/report pair, so the logged time covers the cache load for
      // that block alone.
      markTime();
      // load the block's stack structures into a cache
      new BasicAscBlockCache(_yard, b, _hapi).initTzStackBlocks();
      reportTime(Level.DEBUG, "loaded block information for " + b);
    }
  }

  /**
   * Pushes and pops its own timer mark, so calling it from within another timed section leaves the
   * outer mark intact.
   */
  protected List<StackBlock> queryAscStackBlocks() {
    markTime();
    DomainQuery dq = QueryUtils.createDomainQuery("StackBlock");
    // Two predicates narrow the query: the first keeps only blocks whose block type is ASC.
    dq.addDqPredicate(PredicateFactory.eq(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.ASC));
    // The second keeps only blocks whose parent bin is the yard's own bin model, which limits the
    // result to this yard.
    dq.addDqPredicate(PredicateFactory.eq(BinField.ABN_PARENT_BIN, _yardBinModel.getAbnGkey()));
    List<StackBlock> blocks = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    reportTime(Level.DEBUG, "queryAscStackBlocks() returns " + blocks.size() + " results");
    return blocks;
  }

  /**
   * These are protected so that subclasses overriding doRun or queryAscStackBlocks can reuse what
   * beforeRun fetched.
   */
  protected HibernateApi _hapi;
  protected Yard _yard;
  protected AbstractBin _yardBinModel;

  private static final Logger LOGGER = Logger.getLogger(ZupAscBlockComponent.class);

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }
}
