/*
 * Turns pending vessel and rail load work instructions into demand for the YC balancer model.
 * doRun queries work instructions planned from stowage blocks with a move time inside the
 * configured horizon, keeps the result in a field, and hands it to addDemandToModel. That method
 * filters each work instruction, builds a HIGH-confidence demand source stamped with a time frame,
 * and passes it to the demand mapper at the instruction's from-coordinate. The set of considered
 * move gkeys comes from the context and is added to here, so an instruction whose gkey is already
 * in it is skipped.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ycbalancer.context.IYcBalancerDataProviderContext;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandConfidence;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandSource;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandMapper;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandSource;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimePredicateProvider;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A YC balancer data provider component that reads load demand from existing work instructions.
 *
 */
public class YcBalancerLoadDemandComponent extends AbstractYcBalancerDataProviderComponent {

    /**
     * Result of the last query, set by doRun and still readable after the run, for example to
     * check which work instructions the query matched.
     */
    List<WorkInstruction> _loadWis;

    @Override
    protected void doRun() {
        _loadWis = queryLoadWis();
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("queryLoadWis found " + _loadWis.size() + " results");
        }
        addDemandToModel(_loadWis);
    }

    /**
     * Create demand from list of load work instructions
     *
     * @param inLoadWis list of work instructions to be converted to demand
     */
    protected void addDemandToModel(List<WorkInstruction> inLoadWis) {

        IDemandMapper demandMapper;
        IWiMoveTimeProvider wiMoveTimeProvider;
        Date referenceDate;
        Set<Long> consideredMoves;

        // model gets mutated
        demandMapper = (IDemandMapper) findResource(IYcBalancerDataProviderContext.DEMAND_MAPPER);
        referenceDate = getModel().getReferenceDate();
        wiMoveTimeProvider = (IWiMoveTimeProvider) getRoasteryBean("wiMoveTimeProvider");
        // The unchecked cast assumes this context resource holds Long work instruction gkeys.
        consideredMoves = (Set<Long>) findResource(IYcBalancerDataProviderContext.MOVES_CONSIDERED);

        // Set.add returns false for a gkey already present, so the add doubles as the duplicate
        // check. Because it runs first and the condition short-circuits, an instruction skipped as
        // completed to truck, or dropped below for a missing coordinate or move time, still stays
        // recorded as considered.
        for (WorkInstruction wi : inLoadWis) {

            // Skip cases where:
            // - this WI was already considered
            // - wi is "completed to truck"
            if (!consideredMoves.add(wi.getWiGkey()) || isWiAlreadyCompletedToTruck(wi)) {
                continue;
            }

            // A from-position with no yard coordinate yields an empty Optional; the instruction is
            // logged and produces no demand.
            Optional<ICoordinate> coord = getCoordinateForLocPosition(wi.getWiFromPosition());
            if(!coord.isPresent()) {
                LOGGER.warn("cannot locate from coordinate for " + wi + ". Ignoring.");
                continue;
            }

            // The move time is resolved against the model's reference date; a null result means no
            // demand is created.
            Date moveTime = wiMoveTimeProvider.getWiMoveTime(wi, referenceDate);
            if(moveTime == null) {
                LOGGER.warn("cannot find move time for " + wi + ". Ignoring.");
                continue;
            }

            IDemandSource demand = createDemand(wi, moveTime);
            demandMapper.distributeToRange(demand, coord.get());

        }
    }

    /**
     * @param inWi the WI being inspected
     * @return true if the WI is past the planned stage and its CHE work assignment is completed
     */
    protected boolean isWiAlreadyCompletedToTruck(WorkInstruction inWi) {
        // A PLANNED instruction cannot have been completed to truck, so the work assignment lookup
        // is skipped.
        if (inWi.getWiMoveStage() == WiMoveStageEnum.PLANNED) {
            return false;
        }
        WorkAssignment cheWa = inWi.findCheWaFromGkeyOrPkey();
        // A missing CHE work assignment counts as not completed, so that instruction still yields
        // demand.
        return (cheWa != null && cheWa.getWorkassignmentStatusEnum() == WaStatusEnum.COMPLETED);
    }

    @NotNull
    protected IDemandSource createDemand(WorkInstruction inLoadMove, Date inMoveTime) {
        DemandSource demandSource = new DemandSource(inLoadMove.describeWi());
        demandSource.setConfidence(DemandConfidence.HIGH);
        // The move time is turned into one of the model's demand time frames, which is how the
        // demand lands in a time bucket.
        DemandTimeFrame timeFrame = getDemandTimeFrame(inMoveTime);
        demandSource.setTimeFrame(timeFrame);
        demandSource.setMoveKind(inLoadMove.getWiMoveKind());

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Created Demand " + demandSource);
        }
        return demandSource;
    }

    /**
     * Find all pending load wis with move time in horizon. Conceptually, retrieves vessel and train
     * load demand.
     *
     * @return List of Work instruction objects
     */
    protected List<WorkInstruction> queryLoadWis() {
        // Horizon in seconds from the config; the predicate below keeps only instructions with a
        // non-null move time before it.
        long horizonLimit = getConfigProvider().getMoveHorizonSec();
        IWiMoveTimePredicateProvider moveTimePredicateProvider = (IWiMoveTimePredicateProvider) getRoasteryBean("wiMoveTimePredicateProvider");

        // Only blocks flagged as stowage blocks are passed to the query, so the results are
        // instructions planned from those blocks.
        List<Serializable> stowageBlockGkeys = getModel().getLayout().getAllBlocks()
                .stream()
                .filter(IBlockRange::isStowageBlock)
                .map(IBlock::getBlockGkey)
                .collect(Collectors.toList());

        DomainQuery dq = YardBinInventoryQueryManager.getWorkInstructionPlannedFromBinsDq(stowageBlockGkeys, false);

        // Restricts the results to vessel and rail loads; every other move kind is excluded at
        // query time.
        dq.addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_KIND, new Object[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.RailLoad}));

        // Work instruction should have move time (non-null) and be before horizon limit
        dq.addDqPredicate(moveTimePredicateProvider.getWiMoveTimeBeforeHorizonPredicate(horizonLimit));
        // Ascending move time, so addDemandToModel handles the earliest moves first.
        dq.addDqOrdering(Ordering.asc(moveTimePredicateProvider.getWiMoveTimeFieldForOrdering()));

        return getHibernateApi().findEntitiesByDomainQuery(dq);
    }

    private static final Logger LOGGER = Logger.getLogger(YcBalancerLoadDemandComponent.class);
}
