/*
 * Blocks an automated truck (AGV or ASH kind) that is delivering or receiving at a lane when
 * another truck is already heading there. The check runs over instructions whose ITV WA is active,
 * excluding pending rejection. It first looks for any instruction whose WI_POS_BIN is one of the
 * lane keys and reads the ITV short name from the first row. Failing that, it checks receive
 * instructions whose previous instruction ends in the lane. The first match records an ENROUTE
 * claim and stops; doesClaimExist runs the check and getClaim returns the result.
 */
package com.talbero.control.business.agv.tcm.dp;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.agv.tcm.model.ClaimStatusEnum;
import com.talbero.control.business.agv.tcm.model.ClaimTypeEnum;
import com.talbero.control.business.agv.tcm.model.ConflictingClaim;
import com.talbero.control.business.agv.tcm.model.IClaim;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This component implements the rule which prevents an AHT from entering a lane when another AHT is enroute to it
 * (multiple AHTs cannot be inside the lane together).
 * An AHT is enroute if it has a WI to or from the lane with an active WA (excluding pending rejection).
 *
 */

public class AhtEnrouteComponent implements IClaimComponent {

    private final TcmDataProviderContext _context;
    /**
     * Never cleared once set, so repeated calls keep reporting an earlier claim.
     */
    private IClaim _claim;

    public AhtEnrouteComponent(@NotNull TcmDataProviderContext inTcmDataProviderContext) {
        _context = inTcmDataProviderContext;
    }


    private void checkAnotherAhtEnrouteToLane() {
        final QueryResult queryResult = HibernateApi.getInstance().attemptScalarQuery(createDqForAhtWiEnrouteToDropCntr());
        // Row 0 is read only when the count is positive; only the ITV short name of that row is
        // used.
        if (queryResult.getTotalResultCount() > 0) {
            String cheName = (String) queryResult.getValue(0, MovesCompoundField.WI_ITV_SHORT_NAME);
            _claim = new ConflictingClaim(cheName, ClaimStatusEnum.ENROUTE, ClaimTypeEnum.AHT_ENROUTE_TO_LANE);
            return;
        }
        // Wis for the AHTs enroute to receive a cntr; of interest is an AHT whose previous WI ends in the lane.
        final List<WorkInstruction> loadWis = HibernateApi.getInstance().findEntitiesByDomainQuery(createDqForAhtWiEnrouteToReceiveCntr());
        for (WorkInstruction wi : loadWis) {
            // An instruction with no predecessor cannot have come from the lane.
            if (wi.getPreviousWorkInstruction() == null) {
                continue;
            }
            LocPosition prevWiToPosition = wi.getPreviousWorkInstruction().getWiToPosition();
            // The previous instruction's to-bin is matched by its abn gkey against the lane keys;
            // the first match ends the loop with a claim.
            if (_context.getLaneAbnGkeys().contains(prevWiToPosition.getPosBin().getAbnGkey())) {
                // A missing carrying CHE still yields a claim, under the placeholder name.
                final String cheName = wi.getCarryingChe() == null ? "unknownChe" : wi.getCarryingChe().getCheShortName();
                _claim = new ConflictingClaim(cheName, ClaimStatusEnum.ENROUTE, ClaimTypeEnum.AHT_ENROUTE_TO_LANE);
                return;
            }
        }
    }


    @Override
    public boolean doesClaimExist() {
        if (isComponentRelevantToDispatchRequest()) {
            checkAnotherAhtEnrouteToLane();
        }
        return _claim != null;
    }

    /**
     * Needs only CHE kind AGV or ASH and move purpose ITV_DELIVER or ITV_RECEIVE; unlike the
     * precedence rule it does not require a WA. A null move purpose fails the second test.
     */
    private boolean isComponentRelevantToDispatchRequest() {
        if (!CheKindEnum.ASH.equals(_context.getCheKindEnum()) && !CheKindEnum.AGV.equals(_context.getCheKindEnum())) {
            return false;
        }
        if (!WaMovePurposeEnum.ITV_DELIVER.equals(_context.getMovePurpose()) &&
                !WaMovePurposeEnum.ITV_RECEIVE.equals(_context.getMovePurpose())
        ) {
            return false;
        }
        return true;
    }

    @Override
    public IClaim getClaim() {
        return _claim;
    }

    /**
     * Adds the ITV short name as a result field, which checkAnotherAhtEnrouteToLane reads from the
     * first row.
     */
    private DomainQuery createDqForAhtWiEnrouteToDropCntr() {
        return createWiDqForEnrouteAhts().addDqField(MovesCompoundField.WI_ITV_SHORT_NAME).
                addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_POS_BIN, _context.getLaneAbnGkeys()));
    }

    /**
     * Filters on the move purpose of the instruction's ITV WA through a compound field path.
     */
    private DomainQuery createDqForAhtWiEnrouteToReceiveCntr() {
        return createWiDqForEnrouteAhts()
                .addDqPredicate(PredicateFactory.eq(MetafieldIdFactory
                                .getCompoundMetafieldId(MovesCompoundField.WI_ITV_WORK_ASSIGNMENT,
                                        ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM),
                        WaMovePurposeEnum.ITV_RECEIVE));
    }

    /**
     * Shared base for both queries: it keeps only instructions whose ITV WA status is active
     * excluding pending rejection, with no CHE-kind filter.
     */
    private DomainQuery createWiDqForEnrouteAhts() {
        return QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory
                        .in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS,
                                WorkAssignment.ACTIVE_WA_STATUSES_EXCLUDE_PENDING_REJECTION));
    }

}
