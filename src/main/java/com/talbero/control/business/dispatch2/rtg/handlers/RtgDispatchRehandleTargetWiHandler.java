/*
 * Resolves, for a rehandle dispatch, the planned work instruction nearest below the moved
 * container's origin tier in the same stack. The gkey it finds is stored on the dispatch request
 * under RtgKeys.REHANDLE_TARGET_WI. shouldRun limits the handler to REHANDLE work, and process
 * either records the found gkey or marks the dispatch failed.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;

import java.io.Serializable;
import java.util.Optional;

import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;

public class RtgDispatchRehandleTargetWiHandler extends AbstractDispatchHandler {


  @Override
  public boolean shouldRun() {
    // Calling equals on the constant means a null purpose simply skips the handler instead of
    // throwing.
    return WaMovePurposeEnum.REHANDLE.equals(getDispatchRequest().getWaMovePurpose());
  }

  @Override
  public void process() {
    IDispatchRequest dispatchRequest = getDispatchRequest();

    Optional<Long> rehandleTargetWi = findRehandleTargetWiBelow(
        dispatchRequest.getMoveOriginStackGkey(), dispatchRequest.getMoveOriginTier());

    if (rehandleTargetWi.isPresent()) {
      dispatchRequest.putValue(RtgKeys.REHANDLE_TARGET_WI, rehandleTargetWi.get());
    } else {
      // With no matching WI below the origin tier, the dispatch fails with a user message instead
      // of carrying no target.
      _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.ERROR_REHANDLE_TARGET_WI_GKEY_NOT_FOUND));
    }
  }

  protected Optional<Long> findRehandleTargetWiBelow(@NotNull Long inStackGkey, @NotNull Long inTier) {
    // Returns the highest planned WI below inTier in the stack, where the WQ blue flag is TRUE,
    // breaking ties by the lowest move number. Example: inTier 4 with planned WIs at tier 3 (moves
    // 9 and 5) and tier 2 (move 1) yields move 5's WI.
    DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
        .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED))
        .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_IS_BLUE, Boolean.TRUE))
        .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_UYV_POS_BIN, inStackGkey))
        .addDqPredicate(PredicateFactory.lt(MovesCompoundField.WI_UYV_POS_TIER, inTier))
        .addDqOrdering(Ordering.desc(MovesCompoundField.WI_UYV_POS_TIER))
        .addDqOrdering(Ordering.asc(MovesField.WI_MOVE_NUMBER))
        .setDqMaxResults(1);

    Serializable[] results = getHibernateApi().findPrimaryKeysByDomainQuery(dq);

    // A null or empty key array gives Optional.empty; otherwise the first key, cast to Long, is
    // returned.
    return ArrayUtils.isEmpty(results) ? Optional.empty() : Optional.of((Long) results[0]);
  }
}
