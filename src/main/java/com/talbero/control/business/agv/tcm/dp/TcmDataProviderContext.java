/*
 * Gathers, once per dispatch request, the data that the claim components and the request builder
 * read: the CHE, its instruction and optional WA, the resolved move purpose, the transfer-point
 * position, its yard stack, and the keys of the stacks forming the same lane. The constructor
 * derives these in a fixed order, each step reading the previous result, so that order must be
 * kept. Only the dispatch request is set later, by DispatchRequestBuilder; the other values do not
 * change after construction.
 */
package com.talbero.control.business.agv.tcm.dp;

import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.agv.tcm.model.ITcmDispatchRequest;
import com.talbero.control.business.agv.tcm.model.ITcmDispatchRequestMutator;
import com.talbero.control.business.dispatch.WaMovePurposeResolver;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TcmDataProviderContext {

    private final Che _che;
    private final WorkInstruction _wi;
    private final WorkAssignment _wa;
    /**
     * Null when the resolver throws.
     */
    private WaMovePurposeEnum _waMovePurpose;
    /**
     * Null unless the CHE kind and move purpose match one of the transfer-zone cases.
     */
    private LocPosition _tpLocPos;
    private YardStack _yardStack;
    /**
     * Empty, not null, when no yard stack was found.
     */
    private List<Serializable> _laneAbnGkeys;
    private ITcmDispatchRequestMutator _dispatchRequest;

    public TcmDataProviderContext(
            @NotNull Che inChe,
            @NotNull WorkInstruction inWorkInstruction,
            @Nullable WorkAssignment inWorkAssignment) {
        _che = inChe;
        _wi = inWorkInstruction;
        _wa = inWorkAssignment;
        // The move purpose decides the transfer-point position, which gives the yard stack, which
        // gives the lane keys.
        buildWaMovePurpose();
        buildTpLocPos();
        buildYardStack();
        buildLaneAbnGkeys();
    }


    @NotNull
    protected Che getChe() {
        return _che;
    }

    @NotNull
    protected WorkInstruction getWi() {
        return _wi;
    }

    protected WorkAssignment getWa() {
        return _wa;
    }

    @NotNull
    protected CheKindEnum getCheKindEnum() {
        return _che.getCheKindEnum();
    }

    @Nullable
    protected WaMovePurposeEnum getMovePurpose() {
        return _waMovePurpose;
    }

    @Nullable
    protected LocPosition getTpLocPosition() {
        return _tpLocPos;
    }

    @Nullable
    protected YardStack getTpYardStack() {
        return _yardStack;
    }

    @Nullable
    protected List<Serializable> getLaneAbnGkeys() {
        return _laneAbnGkeys;
    }

    @Nullable
    protected ITcmDispatchRequest getDispatchRequest() {
        return _dispatchRequest;
    }

    protected void setDispatchRequest(ITcmDispatchRequestMutator inDispatchMove) {
        _dispatchRequest = inDispatchMove;
    }

    private void buildWaMovePurpose() {
        if (_wa != null) {
            _waMovePurpose = _wa.getWorkassignmentMovePurposeEnum();
        }
        WaMovePurposeResolver waMovePurposeResolver = new WaMovePurposeResolver();
        try {
            // The resolver's result replaces the WA's purpose read above, so it is the value kept;
            // a BizViolation is logged and leaves the purpose null, and later steps then find no
            // transfer point.
            _waMovePurpose = waMovePurposeResolver.resolveWaMovePurposeForAutomatedChe(_che, _wi);
        } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation);
            _waMovePurpose = null;
        }
    }

    private void buildTpLocPos() {

        // AGV and ASH take the transfer point from their instruction's from or to side, and ASC
        // uses the transfer-out case; any other kind leaves it null.
        if (CheKindEnum.AGV.equals(getCheKindEnum()) || CheKindEnum.ASH.equals(getCheKindEnum())) {
            setTpPosForAhtDispatch();
        }
        if (CheKindEnum.ASC.equals(getCheKindEnum())) {
            setTpPosForAscDispatch();
        }
    }

    private void setTpPosForAscDispatch() {
        // For ASC, only a transfer-out or split transfer-out whose to-position is a rack in a
        // transfer zone counts.
        if (WaMovePurposeEnum.TRANSFER_OUT.equals(getMovePurpose()) || WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(getMovePurpose())) {
            LocPosition toPos = _wi.getWiToPosition();
            if (toPos != null && toPos.isTransferZone() && toPos.isRack()) {
                _tpLocPos = toPos;
            }
        }
    }

    private void setTpPosForAhtDispatch() {
        // Deliver uses the to-position and receive uses the from-position; each must lie in a
        // transfer zone.
        if (WaMovePurposeEnum.ITV_DELIVER.equals(getMovePurpose())) {
            LocPosition toPos = _wi.getWiToPosition();
            if (toPos != null && toPos.isTransferZone()) {
                _tpLocPos = _wi.getWiToPosition();
            }
        } else if (WaMovePurposeEnum.ITV_RECEIVE.equals(getMovePurpose())) {
            LocPosition fromPos = _wi.getWiFromPosition();
            if (fromPos != null && fromPos.isTransferZone()) {
                _tpLocPos = _wi.getWiFromPosition();
            }
        }
    }

    private void buildLaneAbnGkeys() {
        _laneAbnGkeys = getBinGkeysInThisLane(getTpYardStack());
    }

    private void buildYardStack() {
        _yardStack = getYardStackFromLocPos(getTpLocPosition());
    }

    @Nullable
    private static YardStack getYardStackFromLocPos(@Nullable LocPosition inLocPosition) {
        if (inLocPosition == null) {
            return null;
        }
        // Only bins that are yard stacks give a stack; once the instance check passes, the bin is
        // downcast through Hibernate to YardStack.
        if (AbstractBin.isBinInstanceOf(inLocPosition.getPosBin(), YardStack.class)) {
            return (YardStack) HibernateApi.getInstance().downcast(inLocPosition.getPosBin(), YardStack.class);
        }
        return null;
    }

    @Nullable
    private static List<Serializable> getBinGkeysInThisLane(@Nullable YardStack inStack) {
        // No stack yields an empty list, so lane membership checks in the components find nothing.
        if (inStack == null) {
            return Collections.emptyList();
        }
        List<Serializable> stacksInThisLane = new ArrayList<>();
        IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
        // For a cantilever transfer point, the lane is this stack plus the adjacent column stack
        // when one exists.
        if (yardUtils.isStackCantileverTransferPoint(inStack)) {
            stacksInThisLane.add(inStack.getAbnGkey());

            Long reservationAdjacentStackGkey = YardStack.getAdjacentColumnStackGkey(inStack);
            if (reservationAdjacentStackGkey != null) {
                stacksInThisLane.add(reservationAdjacentStackGkey);
            }
        } else {
            StackBlock block = inStack.getOwningBlock();
            // For a straddle block, every stack owned by this stack's parent section is in the
            // lane.
            if (yardUtils.isBlockStraddleBlock(block)) {
                YardSection stackSection = (YardSection) HibernateApi.getInstance().downcast(inStack.getAbnParentBin(), YardSection.class);
                Serializable[] sectionStackKeys = YardStack.findAllYardStacksOwnedBySection(stackSection.getAbnGkey());
                Collections.addAll(stacksInThisLane, sectionStackKeys);
            } else {
                // For other blocks, the lane is every stack in the block with the same column
                // index, and each key is hydrated to read its index. Example: a stack at column 3
                // collects every block stack whose column index is 3.
                Serializable[] blockStackKeys = YardStack.findAllYardStacksOwnedByBlock(block.getAbnGkey());
                Long inStackColIndex = inStack.getAstColIndex();
                for (Serializable stackGkey : blockStackKeys) {
                    YardStack stack = YardStack.hydrate(stackGkey);
                    if (inStackColIndex.equals(stack.getAstColIndex())) {
                        stacksInThisLane.add(stack.getAbnGkey());
                    }
                }
            }
        }
        return stacksInThisLane;
    }


    private static final Logger LOGGER = Logger.getLogger(TcmDataProviderContext.class);


}
