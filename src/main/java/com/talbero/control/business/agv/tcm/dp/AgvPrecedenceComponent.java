/*
 * Decides whether an AGV dispatch that delivers to or receives from a lane must wait because
 * another AGV work assignment touching the same lane is projected to finish sooner. doesClaimExist
 * first checks relevance: the CHE kind must be AGV, a WA must be present, and the move purpose
 * must be ITV_DELIVER or ITV_RECEIVE. It then queries AGV work instructions whose WA is pending
 * dispatch or unknown, keeps those whose from or to bin is among the context's lane keys, and
 * picks the WA with the earliest projected end time. A claim is recorded only when that WA differs
 * from the context's WA, and getClaim returns it afterwards.
 */
package com.talbero.control.business.agv.tcm.dp;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.agv.tcm.model.ClaimStatusEnum;
import com.talbero.control.business.agv.tcm.model.ClaimTypeEnum;
import com.talbero.control.business.agv.tcm.model.ConflictingClaim;
import com.talbero.control.business.agv.tcm.model.IClaim;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This component implements the rule which prioritizes the dispatch of the AGV having a work assignment projected to be finished first.
 *
 */
public class AgvPrecedenceComponent implements IClaimComponent {


    private final TcmDataProviderContext _context;

    /**
     * Set only when another WA wins and never cleared, so a claim found by an earlier call stays
     * set and is reported by later calls.
     */
    private IClaim _claim;


    public AgvPrecedenceComponent(@NotNull TcmDataProviderContext inContext) {
        _context = inContext;
    }


    @Override
    public boolean doesClaimExist() {
        // Requests from non-AGV CHEs, requests without a WA, and other move purposes skip the
        // query and leave the claim as it was.
        if (isComponentRelevantToDispatchRequest()) {
            checkDispatchRequestIsForMostEligibleWa();
        }
        return _claim != null;
    }

    private void checkDispatchRequestIsForMostEligibleWa() {
        List<WorkInstruction> agvList = getPendingDispatchAgvWisToOrFromTheLane();
        WorkAssignment mostEligibleWa = getMostEligibleWa(agvList);
        // No claim is made when no WA is found (null) or when the winner is the context's own WA;
        // the claim carries the requesting CHE's short name, not the winner's.
        if (mostEligibleWa != null && !mostEligibleWa.equals(_context.getWa())) {
            _claim = new ConflictingClaim(
                    _context.getChe().getCheShortName(),
                    ClaimStatusEnum.PLANNED,
                    ClaimTypeEnum.ANOTHER_AGV_HAS_PRECEDENCE);

        }
    }

    @Nullable
    @Override
    public IClaim getClaim() {
        return _claim;
    }

    private boolean isComponentRelevantToDispatchRequest() {
        if (!CheKindEnum.AGV.equals(_context.getCheKindEnum())) {
            return false;
        }
        WaMovePurposeEnum movePurpose = _context.getMovePurpose();
        if (_context.getWa() != null && (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose) || WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose))) {
            return true;
        }
        return false;
    }

    /**
     * The earliest projected end wins. The first WA is taken whatever its end time; a later one
     * replaces it only when its end time is non-null and strictly before the current minimum, so
     * ties keep the earlier WA. Example: A (no end time), B at 10:05, C at 10:00 gives A first,
     * then B because 10:05 is before the Long.MAX_VALUE sentinel, then C.
     */
    private WorkAssignment getMostEligibleWa(@NotNull List<WorkInstruction> inAgvWiList) {
        // Instructions without an ITV work assignment are dropped, so an empty list or one with
        // only such instructions returns null.
        List<WorkAssignment> waList = inAgvWiList
                .stream()
                .map(WorkInstructionHbr::getWiItvWorkAssignment)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        IJobStepManager jobStepManager = (IJobStepManager) Roastery.getBean("jobStepManager");
        WorkAssignment mostEligibleWa = null;
        // Sentinel far in the future, so any real end date compares as before it.
        Date minProjectedEndDate = new Date(Long.MAX_VALUE);
        for (WorkAssignment itvWa : waList) {
            Date waProjectedEndDate = jobStepManager.findProjectedEndTime(itvWa);
            if (mostEligibleWa == null) {
                mostEligibleWa = itvWa;
                // keep a non-null minimum so later comparisons are safe
                if (waProjectedEndDate != null) {
                    minProjectedEndDate = waProjectedEndDate;
                }
            } else if (waProjectedEndDate != null && waProjectedEndDate.before(minProjectedEndDate)) {
                mostEligibleWa = itvWa;
                minProjectedEndDate = waProjectedEndDate;
            }
        }
        return mostEligibleWa;
    }

    /**
     * An instruction counts when either of its ends lies in the lane; null positions count as
     * outside.
     */
    private List<WorkInstruction> getPendingDispatchAgvWisToOrFromTheLane() {
        return getPendingDispatchAgvWis()
                .stream()
                .filter(wi -> {
                    return isLocPosInLane(wi.getWiToPosition()) || isLocPosInLane(wi.getWiFromPosition());
                })
                .collect(Collectors.toList());
    }

    private List<WorkInstruction> getPendingDispatchAgvWis() {
        // Matches instructions of AGV kind whose ITV WA status is pending dispatch or unknown; the
        // lane filter is applied afterwards in memory.
        List<WaStatusEnum> waStatusList = Lists.newArrayList(
                new WaStatusEnum[]{WaStatusEnum.PENDING_DISPATCH, WaStatusEnum.UNKNOWN}
        );
        DomainQuery wiDq = QueryUtils
                .createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_CHE_KIND, CheKindEnum.AGV))
                .addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, waStatusList));
        return HibernateApi.getInstance().findEntitiesByDomainQuery(wiDq);
    }

    private boolean isLocPosInLane(@Nullable LocPosition inPos) {
        if (inPos == null) {
            return false;
        }
        // Compares the bin's primary key with the lane keys built by the context; an empty lane
        // list makes every position count as outside.
        return _context.getLaneAbnGkeys().contains(inPos.getPosBin().getPrimaryKey());
    }

}
