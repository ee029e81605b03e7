/*
 * Checks whether a unit other than the work instruction's own sits on a rack in the transfer lane,
 * but only for asynchronous ASC transfer-out or AGV ITV-deliver dispatches. The constructor keeps
 * the context and its dispatch request. doesClaimExist runs the relevance test and then the rack
 * scan, and getClaim returns whatever claim the scan stored. The claim lives in a field, so once
 * set it remains for later calls on the same instance.
 */
package com.talbero.control.business.agv.tcm.dp;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.agv.tcm.model.ClaimStatusEnum;
import com.talbero.control.business.agv.tcm.model.ClaimTypeEnum;
import com.talbero.control.business.agv.tcm.model.ConflictingClaim;
import com.talbero.control.business.agv.tcm.model.IClaim;
import com.talbero.control.business.agv.tcm.model.ITcmDispatchRequest;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.util.position.Positionable;
import com.talbero.spatial.business.model.AbstractBinHbr;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Component to check if a unit other than the UFV assigned to the WI is on a rack in the transfer lane.
 */
public class UnitPresentOnRackComponent implements IClaimComponent {

    private IClaim _claim;
    private TcmDataProviderContext _context;
    private ITcmDispatchRequest _dispatchRequest;

    public UnitPresentOnRackComponent(TcmDataProviderContext inTcmDataProviderContext) {
        _context = inTcmDataProviderContext;
        // Read once here; the relevance test uses this reference rather than asking the context
        // again.
        _dispatchRequest = _context.getDispatchRequest();
    }

    @Override
    public boolean doesClaimExist() {
        if (isComponentRelevantToDispatchRequest()) {
            checkAnotherUnitPresentOnRack();
        }
        return _claim != null;
    }

    private boolean isComponentRelevantToDispatchRequest() {

        // Exactly two cases pass: an ASC with TRANSFER_OUT purpose or an AGV with ITV_DELIVER
        // purpose, and in neither case a synchronous exchange; anything else skips the scan.
        if (CheKindEnum.ASC.equals(_dispatchRequest.getCheKind())
                && WaMovePurposeEnum.TRANSFER_OUT.equals(_dispatchRequest.getWaMovePurpose())
                && !_dispatchRequest.isSynchronousExchange()) {
            return true;
        }

        if (CheKindEnum.AGV.equals(_dispatchRequest.getCheKind())
                && WaMovePurposeEnum.ITV_DELIVER.equals(_dispatchRequest.getWaMovePurpose())
                && !_dispatchRequest.isSynchronousExchange()) {
            return true;
        }

        return false;
    }

    private void checkAnotherUnitPresentOnRack() {
        // Rack units are gathered for the IMMINENT time frame, and an empty list leaves the claim
        // null. With the WI's UFV gkey 10 and rack units 10 then 22, unit 10 is skipped and unit
        // 22 yields the claim, its bin name stored in the claim's CHE-name slot.
        List<Positionable> positionableList = TransferZoneDeckerUtils.getUFVPositionablesInStacks(getRacksInLane(), new MetafieldIdList(), TimeFrame.IMMINENT);
        Long ufvGkey = _context.getWi().getWiUfv().getUfvGkey();
        for (Positionable positionable : positionableList) {
            if (!ufvGkey.equals(positionable.getUfvGkey())) {
                _claim = new ConflictingClaim(positionable.getPosBinName(), ClaimStatusEnum.CURRENTLY_PRESENT, ClaimTypeEnum.UFV_PRESENT_ON_RACK);
                break;
            }
        }
    }

    /**
     * Keeps only the lane stacks that are racks and returns their primary keys for the scan.
     */
    protected List<Serializable> getRacksInLane() {
        return _context.getLaneAbnGkeys().stream().map(YardStack::hydrate)
                .filter(YardStack::isRack)
                .map(AbstractBinHbr::getPrimaryKey)
                .collect(Collectors.toList());
    }

    @Override
    public IClaim getClaim() {
        return _claim;
    }
}
