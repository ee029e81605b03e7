/*
 * A BasicRtgModel whose lane is an empty block group is placed into a data-provider context under
 * RTG_MODEL. The test runs RtgBlockDistanceComponent on that context, then checks that the model's
 * lane length resource equals its max block length resource.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.yard.business.layout.BasicBlockGroup;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The component setting the RTG lane's block and rail lengths on the model.
 */
public class RtgBlockDistanceComponentTest {

    /** A lane without stowage blocks spans nothing, so its length is the one-slot block length. */
    @Test
    public void laneWithoutStowageBlocksHasBlockLength() {
        BasicRtgModel model = new BasicRtgModel();
        // No blocks are added to group A, so the lane spans no stowage blocks.
        model.setRtgLane(new BasicBlockGroup("A"));
        IRtgDataProviderContext context = new BasicRtgDataProviderContext();
        // The component reaches the model only through this context key.
        context.putValue(IRtgDataProviderContext.RTG_MODEL, model);

        new RtgBlockDistanceComponent().run(context);

        assertEquals(model.findResource(IRtgModel.MAX_BLOCK_LENGTH_CM), model.findResource(IRtgModel.LANE_LENGTH_CM));
    }
}
