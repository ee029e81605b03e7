package com.talbero.control.business.dispatch2;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch.CandidateUtrForOutboundAscMoveFinder;
import com.talbero.control.business.rtg.RtgUtils;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.Junction;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.resolver.HasN4Resolver;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.api.RoadCompoundField;
import com.talbero.road.business.atoms.TruckVisitStatusGroupEnum;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.api.BlockCompoundField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Base for dispatch handlers. Every method that reads _context needs setDispatchContext to have
 * been called first, or it throws a NullPointerException. The resolver starts as N4Resolver.SYSTEM
 * until setN4Resolver replaces it.
 */
public abstract class AbstractDispatchHandler implements IDispatchHandler, HasN4Resolver {
	protected IDispatchContext _context;
	protected N4Resolver _resolver;

	public AbstractDispatchHandler() {
		_resolver = N4Resolver.SYSTEM;
	}

	public N4Resolver getN4Resolver() {
		return _resolver;
	}

	public void setN4Resolver(N4Resolver inResolver) {
		this._resolver = inResolver;
	}

	@Override
	public void setDispatchContext(IDispatchContext inContext) {
		_context = inContext;
	}

	protected IDispatchRequest getDispatchRequest() {
		return _context.getDispatchRequest();
	}

	@Override
	public <T> Optional<T> findResourceOptional(TypedKey<T> inKey) {
		return _context.findResourceOptional(inKey);
	}

	@Override
	public boolean containsKey(TypedKey<?> inKey) {
		return _context.containsKey(inKey);
	}

	public UserMessage createUserMessage(PropertyKey inPropertyKey, Object... inParams) {
		return BasicUserMessage.create(inPropertyKey, inParams);
	}

	///////////////
	//// TZ ////
	///////////////

	/**
	 * Validation operation for TZ dispatches. This verifies that the truck is located in the expected block and has not
	 * driven past the move.
	 *
	 * @param inTruckPosBin AbstractBin representing truck's current position (actual truck rather than pup)
	 * @param inMoveTpStack YardStack representing the move's storage TP location
	 */
	protected void validateTruckPositionForTzDispatch(AbstractBin inTruckPosBin, YardStack inMoveTpStack) {
		// A truck with no position bin has not arrived. The dispatch fails, and the method returns
		// so that no later check runs on a null bin.
		if (inTruckPosBin == null) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED));
			return;
		}

		StackBlock moveTzBlock = inMoveTpStack.getOwningBlock();
		// Level 2 is the block level. A truck in any block other than the move's owning block
		// fails the same way as a truck that has not arrived.
		StackBlock truckBlockBin = StackBlock.downcast(inTruckPosBin.findAncestorBinAtLevel(2L));
		if (!moveTzBlock.equals(truckBlockBin)) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED));
			return;
		}

		// if truck is in the block bin we can't tell if it's passed the move yet, so it might still be accepted
		if (2L == inTruckPosBin.getBinLevel()) {
			return;
		}

		// Below block level, the row index can only be read from a yard stack. A truck in any
		// other kind of bin fails the dispatch.
		if (!AbstractBin.isBinInstanceOf(inTruckPosBin, YardStack.class)) {
			LOGGER.debug("Cannot dispatch to truck in bin " + inTruckPosBin + " that is not a block or stack");
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED));
			return;
		}

		YardStack truckStack = YardStack.downcast(inTruckPosBin);
		// Both row indexes are unboxed in isTruckBeforeMove, so a null row index throws a
		// NullPointerException instead of failing the dispatch.
		Long moveRowIndex = (Long) inMoveTpStack.getFieldValue(BlockCompoundField.AST_ROW_INDEX);
		Long truckRowIndex = (Long) truckStack.getFieldValue(BlockCompoundField.AST_ROW_INDEX);
		TrafficDirectionEnum driveDir = moveTzBlock.queryTrafficDirection();
		if (!isTruckBeforeMove(driveDir, moveRowIndex, truckRowIndex)) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_PAST_MOVE, truckStack, inMoveTpStack, driveDir));
		}
	}

	/**
	 * A truck on the move's own row counts as before it. Example: if the move is at row 5 and
	 * traffic is ascending, truck rows 3 and 5 pass and row 6 is past. If traffic is descending,
	 * row 6 passes and row 3 is past. Any other or null direction only logs a warning and never
	 * blocks the dispatch.
	 */
	private static boolean isTruckBeforeMove(TrafficDirectionEnum inDriveDir, Long inMoveIndex, Long inTruckIndex) {
		if (TrafficDirectionEnum.ASCENDING.equals(inDriveDir)) {
			return inTruckIndex <= inMoveIndex;
		} else if (TrafficDirectionEnum.DESCENDING.equals(inDriveDir)) {
			return inTruckIndex >= inMoveIndex;
		} else {
            LOGGER.warn("Driving direction on block is " + inDriveDir + " , TZ dispatch works best with specified driving direction");
			return true; // default to true
		}
	}


    /**
     * Verify whether a particular exchange area is empty
     *
     * @param inTransferPoint exchange lane or exchange area
     * @return true if exchange area is empty, false otherwise
     */
    public boolean isTransferPointEmpty(AbstractBin inTransferPoint) {
        // Either check finding something means the point is occupied. The truck-visit check uses
        // the broader active-visit lookup, not findOccupyingTruckVisitDetailsForRow, so a road
        // truck with a matching active transaction counts whatever state its work instructions are
        // in.
        if (!findUtrsForRow(inTransferPoint).isEmpty()) {
            return false;
        }
        if (!findActiveTruckVisitDetails(inTransferPoint).isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Find UTRs matching specified exchange area
     *
     * @param inTransferPoint exchange lane or exchange area
     * @return list of UTRs
     */
    protected List<Che> findUtrsForRow(AbstractBin inTransferPoint) {
        IControlFinder controlFinderPea = (IControlFinder) getRoasteryBean("controlFinder");
        // Only UTRs last known in this one bin count, and only while in one of the two at-row job
        // step states.
        return controlFinderPea.findUtrLastKnownInBins(new Long[]{inTransferPoint.getAbnGkey()},
                new CheJobStepStateEnum[]{
                        CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.ATROWTODROPCNTR});
    }

    /**
     * Find Truck Visit Details matching specified exchange area
     *
     * @param inTransferPoint exchange lane or exchange area
     * @return list of Truck Visit Details
     */
    public List<TruckVisitDetails> findOccupyingTruckVisitDetailsForRow(AbstractBin inTransferPoint) {
        // A visit occupies the point only if it is active here, one of its active transactions is
        // appointed to this lane, and that transaction has a work instruction that has no work
        // assignment or whose work assignment is not COMPLETED.
        List<TruckVisitDetails> activeTruckVisitDetailsList = findActiveTruckVisitDetails(inTransferPoint);
        if (activeTruckVisitDetailsList.isEmpty()) {
            return Collections.emptyList();
        } else {
            // find which of the active truck visits are interacting with provided TP
            Map<Long /** tran gkey */, TruckVisitDetails> transGKeysMap = new HashMap<>();
            for (TruckVisitDetails truckVisitDetails : activeTruckVisitDetailsList) {
                // only consider active transactions
                for (TruckTransaction truckTransaction : truckVisitDetails.getActiveTransactions()) {
                    // The lane is matched by comparing the bin name with the lane id. Transactions
                    // with no appointed lane are skipped.
                    if (truckTransaction.getTranAppointedExchangeLane() != null
                            && inTransferPoint.getAbnName().equals(truckTransaction.getTranAppointedExchangeLane().getLaneId())) {
                        transGKeysMap.put(truckTransaction.getTranGkey(), truckVisitDetails);
                    }
                }
            }

            // Returning early means the query never runs with an empty IN list.
            if (transGKeysMap.isEmpty()) {
                return Collections.emptyList();
            } else {
                // WIs of these transactions that have no work assignment or a work assignment that is not completed
                DomainQuery waDq = QueryUtils.createDomainQuery("WorkAssignment")
                        .addDqPredicate(PredicateFactory.ne(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.COMPLETED))
                        .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_GKEY, OuterQueryMetafieldId.valueOf(MovesField.WI_CHE_WORK_ASSIGNMENT)));
                Junction disjunction = PredicateFactory.disjunction()
                        .add(PredicateFactory.subQueryExists(waDq))
                        .add(PredicateFactory.isNull(MovesField.WI_CHE_WORK_ASSIGNMENT));

                DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                        .addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_TRAN_GKEY, transGKeysMap.keySet()))
                        .addDqPredicate(disjunction);
                List<WorkInstruction> wiList = getHibernateApi().findEntitiesByDomainQuery(dq);
                if (wiList.isEmpty()) {
                    return Collections.emptyList();
                } else {
                    Set<Long> matchingTranGkeysSet = wiList.stream().map(s -> s.getWiTranGkey()).collect(Collectors.toSet());
                    return transGKeysMap.entrySet().stream()
                            .filter(s -> matchingTranGkeysSet.contains(s.getKey())).map(s -> s.getValue())
                            .collect(Collectors.toList());
                }
            }
        }
    }

    /**
     * Find active TruckVisitDetails for the provided exchange area
     *
     * @param inTransferPoint exchange lane or exchange area
     * @return in-progress truck visits at the exchange area with an active transaction appointed to it
     */
    private static List<TruckVisitDetails> findActiveTruckVisitDetails(AbstractBin inTransferPoint) {
        // Only in-progress visits whose position bin is this transfer point are considered. The
        // set keeps each visit once even when several of its transactions match, and the order of
        // the returned list is not defined.
        List<TruckVisitDetails> truckVisitDetailsList =
                TruckVisitDetails.findTruckVisitsByField(RoadCompoundField.TVDTLS_POSITION_BIN, inTransferPoint.getAbnGkey(),
                        TruckVisitStatusGroupEnum.IN_PROGRESS);
        Set<TruckVisitDetails> activeTruckVisitDetailsSet = new HashSet<>();
        for (TruckVisitDetails truckVisitDetails : truckVisitDetailsList) {
            // we only need Trucks with active transactions
            for (TruckTransaction truckTransaction : truckVisitDetails.getActiveTransactions()) {
                if (truckTransaction.getTranAppointedExchangeLane() != null
                        && inTransferPoint.getAbnName().equals(truckTransaction.getTranAppointedExchangeLane().getLaneId())) {
                    activeTruckVisitDetailsSet.add(truckVisitDetails);
                }
            }
        }
        return new ArrayList<>(activeTruckVisitDetailsSet);
    }

    /**
     * Whether the specified positions are within range of the PS settings ascdrt parameter. If so, returns true,
     * otherwise returns false and logs a debug message.
     *
     * @param inPosOne position one
     * @param inPosTwo position two
     * @return true if both positions are in the same block and the difference between position-one row-index and
     * position-two row-index is less than or equal to ascdrt, false otherwise.
     */
    protected boolean isPositionWithinAscdrtRange(LocPosition inPosOne, LocPosition inPosTwo) {
        // Positions in different blocks are never in range, and in that case the parameter is not
        // read.
        if (!inPosOne.isSameBlock(inPosTwo)) {
            LOGGER.debug(getDispatchRequest() + " positions are not in the same block");
            return false;
        }

        int rtgRangeTolerance = getAscdrtParameter();
        int rowOne = getSectionRowIndex(inPosOne);
        int rowTwo = getSectionRowIndex(inPosTwo);
        // Example: rows 3 and 5 give diff 2. That is out of range when ascdrt is 1 and in range
        // when ascdrt is 2.
        int diff = Math.abs(rowOne - rowTwo);
        boolean inRange = diff <= rtgRangeTolerance;
        if (!inRange) {
            LOGGER.debug(getDispatchRequest() + " difference in row index exceeds ascdrt parameter" +
                    " (diff=" + diff + ", ascdrt=" + rtgRangeTolerance + ')');
        }
        return inRange;
    }

    /**
     * Protected so that subclasses can supply a different row index or tolerance.
     */
    protected int getSectionRowIndex(LocPosition inPos) {
        return CandidateUtrForOutboundAscMoveFinder.getSectionRowIndex(inPos.getPosBin());
    }

    protected int getAscdrtParameter() {
        return RtgUtils.getAscdrtParameter();
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractDispatchHandler.class);
}
