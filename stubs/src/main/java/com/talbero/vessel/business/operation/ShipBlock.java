package com.talbero.vessel.business.operation;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's ship block (a deck of a ship bin model): only what this module calls. */
public class ShipBlock extends AbstractBlock {

    private Long _shpblkFloor;
    private Long _shpblkFoundationOffset;

    /**
     * @return the block of the model with the given name, made when there is none, with the given index (kept as its level), floor and
     * offsets
     */
    @NotNull
    public static ShipBlock updateOrCreateShipBlock(@NotNull final ShipBinModel inModel, final long inIndex, @NotNull final String inName, final long inFloor,
                                                    final long inBlockOffset, final long inFoundationOffset) {
        ShipBlock block = null;
        for (AbstractBin bin : inModel.findAllDescendants()) {
            if (bin instanceof ShipBlock && inModel.equals(bin.getAbnParentBin()) && inName.equals(bin.getAbnName())) {
                block = (ShipBlock) bin;
            }
        }
        if (block == null) {
            block = new ShipBlock();
            block.setAbnParentBin(inModel);
            block.setAbnName(inName);
        }
        block.setShpblkFloor(inFloor);
        block.setShpblkFoundationOffset(inFoundationOffset);
        HibernateApi.getInstance().save(block);
        return block;
    }

    /** Sets the shpblk floor. */
    public void setShpblkFloor(final Long inValue) {
        _shpblkFloor = inValue;
    }

    /** Sets the shpblk foundation offset. */
    public void setShpblkFoundationOffset(final Long inValue) {
        _shpblkFoundationOffset = inValue;
    }
}
