/*
 * Stops an AGV dispatch while another automated ITV is last known to be in one of the lane's bins.
 * doesClaimExist applies only to AGV requests. It asks the control finder for the CHEs last known
 * in the context's lane keys and records a CURRENTLY_PRESENT claim naming the first automated ITV
 * that is not the requester. The claim field is never cleared once set, and getClaim returns it.
 */
package com.talbero.control.business.agv.tcm.dp;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.agv.tcm.model.ClaimStatusEnum;
import com.talbero.control.business.agv.tcm.model.ClaimTypeEnum;
import com.talbero.control.business.agv.tcm.model.ConflictingClaim;
import com.talbero.control.business.agv.tcm.model.IClaim;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *  This component implements the rule which prevents an AGV from actually entering a lane when another AHT is present in the lane
 *  ( multiple AHTs cannot be inside the lane together). "Present" means the ITV is last known to be in a position corresponding
 *  to the lane.
 *
 */
public class AhtPresentComponent implements IClaimComponent {

    private final TcmDataProviderContext _context;
    private IClaim _claim;


    public AhtPresentComponent(@NotNull TcmDataProviderContext inTcmDataProviderContext) {
        _context = inTcmDataProviderContext;
    }

    @Override
    public boolean doesClaimExist() {
        if (isComponentRelevantToDispatchRequest()) {
            checkTransferLaneOccupiedByAnotherAht(_context.getChe());
        }
        return _claim != null;
    }

    @Override
    public IClaim getClaim() {
        return _claim;
    }

    private boolean isComponentRelevantToDispatchRequest() {
        if (!CheKindEnum.AGV.equals(_context.getCheKindEnum())) {
            return false;
        }
        return true;
    }

    private void checkTransferLaneOccupiedByAnotherAht(@NotNull Che inChe) {
        List<Serializable> laneStackKeys = _context.getLaneAbnGkeys();
        // Guard for kinds other than AGV and ASH; after the relevance check above, only AGV
        // reaches this point.
        if (!CheKindEnum.AGV.equals(inChe.getCheKindEnum()) && !CheKindEnum.ASH.equals(inChe.getCheKindEnum())) {
            return;
        }
        List<Che> chesInLane = getControlFinder().findChesLastKnownInBins(laneStackKeys);
        for (Che cheInLane : chesInLane) {
            // The requester is skipped by comparing its CHE gkey with each found CHE's primary
            // key; non-automated CHEs in the lane do not block.
            if (cheInLane.isAutomatedItv() && !inChe.getCheGkey().equals(cheInLane.getPrimaryKey())) {
                LOGGER.debug(cheInLane.getCheShortName() + " is a different busy AGV, dispatch will not be allowed");
                _claim = new ConflictingClaim(
                        cheInLane.getCheShortName(),
                        ClaimStatusEnum.CURRENTLY_PRESENT,
                        ClaimTypeEnum.AHT_PRESENT_IN_LANE
                );
                break;
            }
        }
    }

    /**
     * Looked up from the bean registry on each call; it is protected and non-final, so a subclass
     * can override it.
     */
    protected IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }


    private static final Logger LOGGER = Logger.getLogger(AhtPresentComponent.class);
}
