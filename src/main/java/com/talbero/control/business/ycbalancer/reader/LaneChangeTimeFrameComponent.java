/*
 * Reads the RTG moves that the balancer considers and the cranes in the balancer model. It then
 * sets a time frame on each CONFIRMED lane change plan of those cranes. doRun fills the move list
 * and config provider fields before anything else, and updateOneLcpTimeFrame and
 * getTimeFrameEnumFromTimeSlotOrd read those fields, so both helpers need doRun to have started
 * first. For each plan, the latest time slot among its crane's moves is converted into an ordinal
 * of LaneChangePlanTimeFrameEnum, and out-of-range results become UNKNOWN.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.google.common.collect.Maps;
import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.atoms.LaneChangePlanTimeFrameEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.hbr.RtgMoveHbr;
import com.talbero.control.business.ycbalancer.context.IYcBalancerDataProviderContext;
import com.talbero.control.portal.optimization.ycbalancer.config.IYcBalancerConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This component updates the Lane Change Plan time frame based on RTG moves' time slots.
 */

public class LaneChangeTimeFrameComponent extends AbstractYcBalancerDataProviderComponent {

  private static final Logger LOGGER = Logger.getLogger(LaneChangeTimeFrameComponent.class);

  /**
   * These fields are reassigned on every doRun call and stay null until the first run.
   */
  protected List<RtgMove> _rtgMoves;
  protected IYcBalancerConfigProvider _configProvider;

  @Override
  protected void doRun() {
    _rtgMoves = (List<RtgMove>) findResource(IYcBalancerDataProviderContext.RTG_MOVES_CONSIDERED);
    _configProvider = getConfigProvider();

    // Guava's uniqueIndex throws if two cranes share a gkey or a gkey is null, so crane gkeys must
    // be unique and non-null.
    Map<Long, IYcBalancerCrane> cranesByGkey = Maps.uniqueIndex(getModel().getCranes(), crane -> crane.getCheGkey());

    // When there are no cranes the method returns early, which skips a query with an empty IN
    // list.
    if (cranesByGkey.isEmpty()) {
      return;
    }

    // Each loaded plan entity is changed in place through its setter, and nothing is returned.
    findConfirmedLaneChangePlansForCranes(cranesByGkey.keySet())
        .forEach(this::updateOneLcpTimeFrame);
  }

  protected List<RtgMove> getRtgMoves() {
    return _rtgMoves;
  }

  protected void updateOneLcpTimeFrame(@NotNull LaneChangePlan inLaneChangePlan) {
    // Moves without a crane are filtered out before equals is called, to avoid a null dereference.
    // If the crane has no moves, the slot defaults to 0, which maps to ordinal 1.
    long timeSlotOrd = getRtgMoves().stream()
                                    .filter(m -> m.getRtgmoveCheGkey() != null)
                                    .filter(m -> m.getRtgmoveCheGkey().equals(inLaneChangePlan.getLcpCheGkey()))
                                    .mapToLong(RtgMoveHbr::getRtgmoveTimeSlot)
                                    .max()
                                    .orElse(0L);

    inLaneChangePlan.setLcpTimeFrame(getTimeFrameEnumFromTimeSlotOrd(timeSlotOrd));
  }

  protected LaneChangePlanTimeFrameEnum getTimeFrameEnumFromTimeSlotOrd(long inTimeSlotOrd) {
    if (inTimeSlotOrd < 0) {
      LOGGER.error("getTimeFrameEnumFromTimeSlotOrd() - " + inTimeSlotOrd + " for inTimeSlotOrd is less than zero");
      return LaneChangePlanTimeFrameEnum.UNKNOWN;
    }

    // Worked example with average move time 120000 ms and a 3600000 ms frame: slot 10 gives
    // 1200000 / 3600000 = 0, plus 1, so ordinal 1. Slot 40 gives 4800000 / 3600000 = 1, plus 1, so
    // ordinal 2. Integer division rounds down.
    long timeSlotDuration = _configProvider.getAvgMoveDurationMillis();
    long timeFrameOrd = (inTimeSlotOrd * timeSlotDuration / DemandTimeFrame.durationMillis()) + 1;

    // Ordinals below 1, or equal to or above the enum list size, return UNKNOWN instead of being
    // used as an index, so index 0 of the enum list is never returned.
    if (timeFrameOrd < 1 || timeFrameOrd >= LaneChangePlanTimeFrameEnum.getList().size()) {
      LOGGER.error("getTimeFrameEnumFromTimeSlotOrd() - " + inTimeSlotOrd + " for inTimeSlotOrd results in " +
                   "out-of-bounds time frame");
      return LaneChangePlanTimeFrameEnum.UNKNOWN;
    }

    // Casting to int is safe here because the bound check above keeps timeFrameOrd below the list
    // size.
    return (LaneChangePlanTimeFrameEnum) LaneChangePlanTimeFrameEnum.getEnumList().get((int) timeFrameOrd);
  }

  protected List<LaneChangePlan> findConfirmedLaneChangePlansForCranes(@NotNull Collection<Long> inCraneGkeys) {
    // Only plans of the given cranes with status CONFIRMED are loaded; plans with any other
    // status, such as DISPATCHED, keep their existing time frame.
    DomainQuery dq = QueryUtils.createDomainQuery("LaneChangePlan");
    dq.addDqPredicate(PredicateFactory.in(ControlField.LCP_CHE, inCraneGkeys));
    dq.addDqPredicate(PredicateFactory.in(ControlField.LCP_STATUS, LaneChangePlanStatusEnum.CONFIRMED));

    return getHibernateApi().findEntitiesByDomainQuery(dq);
  }
}
