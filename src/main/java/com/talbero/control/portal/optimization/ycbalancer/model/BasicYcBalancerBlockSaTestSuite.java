/*
 * Checks with EasyMock that the block wrapper takes its demand and block from the coverage
 * function at construction. It also checks that lane names built from separate string objects
 * compare as the same lane.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.yard.business.layout.IBlock;

import org.easymock.EasyMock;
import org.easymock.EasyMockSupport;
import org.junit.Assert;
import org.junit.Test;

public class BasicYcBalancerBlockSaTestSuite extends EasyMockSupport {

    @Test
    public void testConstructor() {
        String laneName = "laneA";
        IBlockCoverageFunction function = (IBlockCoverageFunction) createMock(IBlockCoverageFunction.class);
        IBlockDemand demand = (IBlockDemand) createMock(IBlockDemand.class);
        IBlock block = (IBlock) createMock(IBlock.class);

        // Each expectation defaults to one call, so verifyAll confirms that the constructor asks
        // for the demand and the block exactly once.
        EasyMock.expect(function.getBlockDemand()).andReturn(demand);
        EasyMock.expect(demand.getBlock()).andReturn(block);

        replayAll();

        BasicYcBalancerBlock ycBlock = new BasicYcBalancerBlock(function, "laneA");

        Assert.assertEquals("laneA", ycBlock.getLaneName());
        Assert.assertSame(function, ycBlock.getCoverageFunction());
        Assert.assertSame(demand, ycBlock.getDemand());
        Assert.assertSame(block, ycBlock.getBlock());

        verifyAll();
    }

    @Test
    public void testLaneNameIntern() {
        IBlockCoverageFunction function = (IBlockCoverageFunction) createMock(IBlockCoverageFunction.class);
        IBlockDemand demand = (IBlockDemand) createMock(IBlockDemand.class);
        IBlock block = (IBlock) createMock(IBlock.class);

        // anyTimes is needed because two blocks are built from the same mocks, which doubles the
        // calls.
        EasyMock.expect(function.getBlockDemand()).andReturn(demand).anyTimes();
        EasyMock.expect(demand.getBlock()).andReturn(block).anyTimes();

        replayAll();

        // new String gives two distinct objects with equal text, so assertSame passes only because
        // the constructor interns the name.
        BasicYcBalancerBlock b1 = new BasicYcBalancerBlock(function, new String("laneA"));
        BasicYcBalancerBlock b2 = new BasicYcBalancerBlock(function, new String("laneA"));
        Assert.assertSame(b1.getLaneName(), b2.getLaneName());
        Assert.assertTrue(b1.isSameLane(b2));

        verifyAll();

    }
}
