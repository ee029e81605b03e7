/*
 * Reassigns one crane to a target block from a given time frame onward, and keeps enough state to
 * reverse that change. Callers must call setMoveProperties before executeMove. undoMove must
 * follow the matching executeMove, on the same state and with the same properties, because
 * _previous only holds the slots from that time frame onward.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.dv;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.Move;

public class YcBalancerAssignMove implements Move {

    // saves the previous solution
    private final IYcBalancerBlock[] _previous = new IYcBalancerBlock[DemandTimeFrame.count()];

    // crane index
    private int _craneIndex;

    // time frame
    private DemandTimeFrame _timeFrame;

    // from block
    private IYcBalancerBlock _fromBlock;

    // desired end block
    private IYcBalancerBlock _toBlock;

    public void setMoveProperties(
            int inCraneIndex,
            DemandTimeFrame inTimeFrame,
            IYcBalancerBlock inFromBlock,
            IYcBalancerBlock inToBlock
    ) {
        _craneIndex = inCraneIndex;
        _timeFrame = inTimeFrame;
        _fromBlock = inFromBlock;
        _toBlock = inToBlock;
    }

    @Override
    public void executeMove(DecisionState inState) {
        // The decision state is indexed by crane index, so the crane index is also the position of
        // this crane's variable.
        YcBalancerDv dv = (YcBalancerDv) inState.get(_craneIndex);

        // all assignments from the time frame onward may be changed by the move
        IYcBalancerBlock[] arr = dv._assignedBlocks;
        // Only slots from the move's time frame to the end are saved. Earlier entries in _previous
        // may be stale from older moves, but undoMove never reads them.
        for (int i = _timeFrame.ordinal(); i < arr.length; i++) {
            _previous[i] = arr[i];
        }
        // moveCraneToBlock may also write null into a slot when the crane changes lane. The saved
        // range therefore has to start at the time frame itself, not after it.
        dv.moveCraneToBlock(_toBlock, _timeFrame.ordinal());
    }

    @Override
    public void undoMove(DecisionState inState) {
        YcBalancerDv dv = (YcBalancerDv) inState.get(_craneIndex);
        // restore the assignments saved during executeMove
        IYcBalancerBlock[] arr = dv._assignedBlocks;
        // Writes straight into the variable's array, restoring the exact slots that executeMove
        // saved.
        for (int i = _timeFrame.ordinal(); i < arr.length; i++) {
            arr[i] = _previous[i];
        }
    }

    public int getDvIndex() {
        // Returns -1 for every move, whatever crane index is set.
        return -1;
    }

    public int getCraneIndex() {
        return _craneIndex;
    }

    public IYcBalancerBlock getFromBlock() {
        return _fromBlock;
    }

    public IYcBalancerBlock getToBlock() {
        return _toBlock;
    }

    public DemandTimeFrame getTimeFrame() {
        return _timeFrame;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("YcBalancerAssignMove{");
        sb.append("_craneIndex=").append(_craneIndex);
        sb.append(", _fromBlock=").append(_fromBlock);
        sb.append(", _toBlock=").append(_toBlock);
        sb.append(", _timeFrame=").append(_timeFrame);
        sb.append('}');
        return sb.toString();
    }
}
