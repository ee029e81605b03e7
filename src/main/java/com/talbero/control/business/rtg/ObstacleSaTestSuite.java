/*
 * Tests the Obstacle constructor with an EasyMock coordinate that expects one call each to
 * getBlockName and getXCoord. The test checks that the center, the bounds, the block name and the
 * type come from those values and the given radius.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.yard.business.layout.ICoordinate;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test the obstacle model.
 */
public class ObstacleSaTestSuite extends BaseN4Test {

    @Test
    public void testConstructor() {
        final String blockName = "slfkj";
        final double xCoord = 390.44;
        final double radius = 12.00;
        // With a default EasyMock mock, a call beyond the single recorded expectation for each
        // method fails.
        final ICoordinate coordinate = EasyMock.createMock(ICoordinate.class);
        EasyMock.expect(coordinate.getBlockName()).andReturn(blockName);
        EasyMock.expect(coordinate.getXCoord()).andReturn(xCoord);
        EasyMock.replay(coordinate);

        final Obstacle obstacle = new Obstacle(coordinate, Obstacle.ObstacleType.USER_DEFINED, radius);

        // The center is copied directly, so it is compared with zero tolerance.
        Assert.assertEquals(xCoord, obstacle.getCenter(), 0);
        // The bounds come from floating-point addition and subtraction (390.44 plus or minus 12),
        // so a tiny tolerance is allowed.
        Assert.assertEquals(xCoord + radius, obstacle.getUpperBound(), 0.000000000001);
        Assert.assertEquals(xCoord - radius, obstacle.getLowerBound(), 0.000000000001);
        Assert.assertEquals(blockName, obstacle.getBlockName());
        Assert.assertEquals(Obstacle.ObstacleType.USER_DEFINED, obstacle.getType());
        // Fails if the constructor skipped either recorded call.
        EasyMock.verify(coordinate);
    }
}
