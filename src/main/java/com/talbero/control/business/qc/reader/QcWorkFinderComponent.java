package com.talbero.control.business.qc.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The component finds all work instructions and complete work queues currently assigned
 * to the specified point of work that are eligible for optimization.
 * Any WIs with moveStage that that doesn't require vessel movement will be discarded.
 * The results of the operation of this component is {@link com.talbero.inventory.business.moves.WorkQueue}s and
 * {@link com.talbero.inventory.business.moves.WorkInstruction}s to be used for building
 * the {@link com.talbero.control.portal.optimization.qc.model.IQcMove}s
 * and a list of {@link com.talbero.argo.business.xps.model.WorkAssignment}s
 * to be used for assigning
 * the results of the optimization process.
 * {@link com.talbero.control.business.qc.candidate.IQcCandidateMove} is used as container for all this
 * information from the above entities
 */
public class QcWorkFinderComponent extends AbstractQcModelReaderComponent implements IQcWorkInstructionEntityProvider {

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation {
    // The cache is filled before this component is registered as the provider, because the
    // provider methods only read the cached maps.
    initCache();
    inContext.setWiEntityProvider(this);
  }

  /**
   * initialize QC moves data
   * - We are using shift point of work and blue status (get only "true") fields
   *   of the work queue as a criteria too.
   * - We are not removing any work and assignments from the original work queue here: they will be needed
   *   in the further processing
   */
  @SuppressWarnings("unchecked")
  protected void initCache() {
    // Selects only the work instructions whose work queue is blue and whose shift point of work is
    // the current point of work.
    DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                               .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_IS_BLUE,
                                                                   Boolean.TRUE))
                               .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_SHIFT_POW,
                                                                   _context.getPointOfWork().getPrimaryKey()));
    // put can be completed at the vessel. These should not be considered
    dq.addDqPredicate(PredicateFactory.disjunction()
                                      .add(PredicateFactory.conjunction()
                                                           .add(PredicateFactory.eq(MovesField.WI_MOVE_KIND,
                                                                                    WiMoveKindEnum.VeslDisch))
                                                           .add(PredicateFactory.in(MovesField.WI_MOVE_STAGE,
                                                                                    Arrays.asList(WiMoveStageEnum.PLANNED,
                                                                                                  WiMoveStageEnum.FETCH_UNDERWAY,
                                                                                                  WiMoveStageEnum.CARRY_READY))))
                                      .add(PredicateFactory.conjunction()
                                                           .add(PredicateFactory.eq(MovesField.WI_MOVE_KIND,
                                                                                    WiMoveKindEnum.VeslLoad))
                                                           .add(PredicateFactory.not(
                                                               PredicateFactory.in(MovesField.WI_MOVE_STAGE,
                                                                                   Arrays.asList(WiMoveStageEnum.PUT_COMPLETE,
                                                                                                 WiMoveStageEnum.COMPLETE))))));
    // Ordering by queue order and then sequence keeps each queue's list in _wqWiMap in that order,
    // since the multimap keeps insertion order.
    dq.addDqOrdering(Ordering.asc(MovesCompoundField.WI_WQ_ORDER));
    dq.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));

    final List<WorkInstruction> wis = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    for (WorkInstruction wi : wis) {
      WorkQueue wq = wi.getWiWorkQueue();
      if (wq != null) {
        // One queue that is not up to date for dispatch empties both maps and returns, so no work
        // is offered, double-banking is not set and nothing is logged.
        if (!wq.isWqUpToDateForDispatch()) {
          // discard the results
          _vvWqMap.clear();
          _wqWiMap.clear();
          return;
        }

        _wqWiMap.put(wq.getWqGkey(), wi);
        // Many instructions share one queue, so this stops the same queue being listed twice under
        // its posLoc.
        if (!_vvWqMap.containsValue(wq)) {
          _vvWqMap.put(wq.getWqPosLocId(), wq);
        }
      }
    }
    final Set<String> keySet = _vvWqMap.keySet();
    // Counts distinct posLoc ids, not queues. Two queues at the same posLoc leave single-banking
    // in place.
    if (keySet.size() > 1) {
      // Several work queues at different posLocs detected.
      _model.setDoubleBanking();
    }
    final String s = _context.getPointOfWork().getPointofworkName() + " is working on vessel visits: " +
                     keySet +(_model.isDoubleBanking() ? " in double-banking mode" : " in single-banking mode");
    LOGGER.info(s);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ListMultimap<String, WorkQueue> findActiveWorkQueues() {
    // Returns the cache itself, so changes made by callers change it too.
    return _vvWqMap;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<WorkInstruction> findRemainingWork(@NotNull WorkQueue inWorkQueue) {
    // Guava returns an empty list for an unknown queue gkey, never null.
    return _wqWiMap.get(inWorkQueue.getWqGkey());
  }

  private final ListMultimap<Long, WorkInstruction> _wqWiMap = ArrayListMultimap.create();
  private final ListMultimap<String, WorkQueue> _vvWqMap = ArrayListMultimap.create();

  private static final Logger LOGGER = Logger.getLogger(QcWorkFinderComponent.class);
}
