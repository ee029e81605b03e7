/*
 * Gives each RTG move and crane a block index: the position of its stowage block in the lane's
 * stowage blocks, sorted by X coordinate. The sorted list comes either from the constructor, which
 * sorts the blocks itself, or from the data provider context when the component runs in the
 * pipeline. assignBlockIndex must be called only after the model and the list are both set.
 */
package com.talbero.control.business.rtg;

import com.google.common.collect.Iterables;
import com.talbero.control.business.rtg.reader.AbstractRtgDataProviderComponent;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class RtgBlockIndexComponent extends AbstractRtgDataProviderComponent {

    protected IRtgModel _model;
    /**
     * Ascending by X coordinate; a block's position in this list is the index that
     * assignBlockIndex writes.
     */
    protected List<IBlock> _sortedStowageBlocks;


    /**
     * Used when the component runs in the data provider pipeline; doRun then fills both fields.
     */
    public RtgBlockIndexComponent(){}

    public RtgBlockIndexComponent(IRtgModel inModel) {
        _model = inModel;
        _sortedStowageBlocks = inModel.getRtgLane().getStowageBlocks().stream()
                .sorted(Comparator.comparing(ICoordinate::getXCoord))
                .collect(Collectors.toList());
    }

    @Override
    protected void doRun() {
        _model = getRtgModel();
        // The list is taken from the shared context resource rather than sorted again here.
        _sortedStowageBlocks = findResource(IRtgDataProviderContext.SORTED_STOWAGE_BLOCKS);
        assignBlockIndex();
    }

    public void assignBlockIndex() {
        IBlockGroup blockGroup = _model.getRtgLane();
        // Covers both planned moves and the cranes' current moves; indexOf returns -1 when the
        // move's stowage block is not in the sorted list.
        for (IRtgMove move : Iterables.concat(_model.getMoves(), _model.getCurrentMoves())) {
            ICoordinate c = move.getStowageBlockCoordinate();
            IBlock stowageBlock = blockGroup.block(c.getBlockName());
            move.setBlockIndex(_sortedStowageBlocks.indexOf(stowageBlock));
        }

        for (IRtgCrane crane : _model.getCranes()) {
            // A crane's index comes from the stowage block related to its last known position, not
            // from any move it is doing.
            IBlock stowageBlock = blockGroup.findRelatedStowageBlock(crane.getLastKnownPosition());
            crane.setBlockIndex(_sortedStowageBlocks.indexOf(stowageBlock));
        }
    }
}
