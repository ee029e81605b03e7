package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.ControlField;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.ycbalancer.context.IYcBalancerDataProviderContext;
import com.talbero.control.portal.optimization.ycbalancer.config.IYcBalancerConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandConfidence;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandSource;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandMapper;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandSource;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.yard.business.layout.IBlockGroupLayout;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Uses relevant {@link RtgMove}s to judge stowage demand by block and time frame, applying it to the model using data
 * available in the database.
 */
public class RtgMoveDemandComponent extends AbstractYcBalancerDataProviderComponent {

  private static final Logger LOGGER = Logger.getLogger(RtgMoveDemandComponent.class);

  protected IDemandMapper _demandMapper;
  protected IYcBalancerConfigProvider _configProvider;

  @Override
  protected void doRun() {
    _configProvider = getConfigProvider();
    _demandMapper = findResource(IYcBalancerDataProviderContext.DEMAND_MAPPER);
    Set<Long> consideredMoves = findResource(IYcBalancerDataProviderContext.MOVES_CONSIDERED);
    List<RtgMove> rtgMoves = findResource(IYcBalancerDataProviderContext.RTG_MOVES_CONSIDERED);

    // loop over all RTG moves, ignoring those that have been previously calculated into the demand pool
    rtgMoves.addAll(findRtgMoves());
    // Found moves are appended to the shared context list, so a move may appear twice; the
    // considered set, keyed by work instruction gkey, keeps it from adding demand twice.
    for (RtgMove move : rtgMoves) {

      // have we considered this move before?
      if (consideredMoves.contains(move.getRtgmoveWorkInstructionGkey())) {
        continue;
      }

      // where should demand for this move be allocated?
      Optional<ICoordinate> coord = findStowageBlockCoordinate(move);
      // A move without a stowage coordinate is not recorded as considered, so it is tried again
      // later.
      if (!coord.isPresent()) {
        LOGGER.warn("cannot locate coordinate for " + move);
        continue;
      }

      // map destination coordinate and mark as considered
      consideredMoves.add(move.getRtgmoveWorkInstructionGkey());
      IDemandSource demand = createDemand(move);
      _demandMapper.distributeToRange(demand, coord.get());
    }
  }

  protected IDemandSource createDemand(RtgMove inMove) {
    DemandSource demandSource = new DemandSource(describeMove(inMove));
    // Moves from this source always get HIGH confidence.
    demandSource.setConfidence(DemandConfidence.HIGH);
    demandSource.setTimeFrame(getTimeFrame(inMove));
    demandSource.setMoveKind(inMove.getRtgMoveKind());
    return demandSource;
  }

  protected String describeMove(RtgMove inMove) {
    // Move kind may be null and prints as "null"; purpose is read without a check, so it must be
    // set.
    String moveKind = inMove.getRtgMoveKind() == null ? "null" : inMove.getRtgMoveKind().getName();
    return "RtgMove[" +
        inMove.getRtgmoveGkey() + ':' +
        inMove.getRtgmoveContainerId() + ':' +
        inMove.getRtgmovePurpose().getName() + ':' +
        moveKind +
        ']';
  }

  protected DemandTimeFrame getTimeFrame(RtgMove inMove) {
    // Slot times average move duration gives the milliseconds ahead, multiplied in long before
    // integer division truncates. For example, slot 5 at 120000 ms is 600000 ms, and the index is
    // that divided by the frame duration, rounded down.
    Long assignedTimeSlot = inMove.getRtgmoveTimeSlot();
    // no time slot assigned, so the first time frame is used
    if (assignedTimeSlot == null) {
      return DemandTimeFrame.firstTimeFrame();
    }

    // determine the future time frame this move is scheduled for
    int timeFrameIndex = (int)(assignedTimeSlot * _configProvider.getAvgMoveDurationMillis() / DemandTimeFrame.durationMillis());

    // return safely in the case index is out of bounds
    return DemandTimeFrame.forIndexSafe(timeFrameIndex);
  }

  protected Optional<ICoordinate> findStowageBlockCoordinate(RtgMove inMove) {
    IBlockGroupLayout layout = getModel().getLayout();

    // The origin stack is tried before the destination; the first that resolves to a stowage block
    // wins, and the result is empty if neither does.
    return Stream.of(inMove.getRtgmoveOriginYardStackGkey(), inMove.getRtgmoveDestYardStackGkey())
        .filter(Objects::nonNull)
        .map(layout::getCoordinate)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .filter(IBlockRange::isStowageBlock)
        .findFirst();
  }

  /**
   * Non-load/discharge moves are kept whether assigned or not; load and discharge moves only once
   * a CHE is assigned.
   */
  protected List<RtgMove> findRtgMoves() {
    // a predicate that matches all currently assigned load/discharge moves
    PredicateIntf loadDischAnd = PredicateFactory.conjunction()
        .add(PredicateFactory.in(ControlField.RTG_MOVE_KIND, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch))
        .add(PredicateFactory.isNotNull(ControlField.RTGMOVE_CHE_GKEY));

    // a predicate that matches all non-load/discharge moves or all assigned load/discharge moves
    PredicateIntf moveKindOr = PredicateFactory.disjunction()
        .add(PredicateFactory.not(PredicateFactory.in(ControlField.RTG_MOVE_KIND, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch)))
        .add(loadDischAnd);

    // find all RTG moves that match any of these cases
    DomainQuery dq = QueryUtils.createDomainQuery("RtgMove").addDqPredicate(moveKindOr);

    // Fetches every matching move in one query; the count is logged at debug level.
    List<RtgMove> moves = getHibernateApi().findEntitiesByDomainQuery(dq);
    LOGGER.debug("found " + moves.size() + " existing RtgMoves in database");
    return moves;
  }
}
