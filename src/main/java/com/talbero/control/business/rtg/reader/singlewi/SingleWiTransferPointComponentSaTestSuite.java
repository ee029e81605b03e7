/*
 * Checks the transfer point component at three levels: the shape of the virtual transfer zone it
 * builds, the pseudo coordinate it derives from one mocked stowage coordinate, and, through a full
 * data provider run on a two-crane lane, that every resulting move's transfer coordinate lies in
 * that zone and every crane can reach it. The unit tests call createVirtualTransferZone first
 * because createAdjacentTransferPoint reads the zone field that call fills.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class SingleWiTransferPointComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

    @Test
    public void testCreateVirtualTransferZone() {

        SingleWiTransferPointComponent component = new SingleWiTransferPointComponent();
        component.createVirtualTransferZone();

        // The field can be read directly because it is package-private and the test sits in the
        // same package.
        IBlockRange tzBlock = component._virtualTransferZone;
        Assert.assertTrue(tzBlock.isTransferZone());

        // Cell and tier bounds are both pinned to 1, so every sub-range cut from this zone is one
        // cell wide and one tier high.
        Assert.assertEquals(1, tzBlock.getFirstCellIndex());
        Assert.assertEquals(1, tzBlock.getLastCellIndex());
        Assert.assertEquals(1, tzBlock.getFirstTierIndex());
        Assert.assertEquals(1, tzBlock.getLastTierIndex());
    }

    @Test
    public void testCreateAdjacentTransferPoint() {

        double x = 39093.9d;
        double y = -332.1d;

        // Each recorded getter is expected exactly once: an extra call fails when it is made, and
        // a missing one fails in verify at the end.
        ICoordinate coord = EasyMock.createMock(ICoordinate.class);
        EasyMock.expect(coord.getFirstBayIndex()).andReturn(30);
        EasyMock.expect(coord.getLastBayIndex()).andReturn(31);
        EasyMock.expect(coord.getXCoord()).andReturn(39093.9d);
        EasyMock.expect(coord.getYCoord()).andReturn(-332.1d);

        EasyMock.replay(coord);

        SingleWiTransferPointComponent component = new SingleWiTransferPointComponent();
        component.createVirtualTransferZone();

        // Bays 30 to 31 become the bay span of a sub-range of the virtual zone, and x = 39093.9
        // and y = -332.1 go unchanged into the new coordinate.
        ICoordinate tzCoordinate = component.createAdjacentTransferPoint(coord);

        Assert.assertEquals(30L, tzCoordinate.getFirstBayIndex());
        Assert.assertEquals(31L, tzCoordinate.getLastBayIndex());

        // A delta of 0.0 demands exact equality, which holds because the values are passed
        // through, not computed.
        Assert.assertEquals(39093.9d, tzCoordinate.getXCoord(), 0.0d);
        Assert.assertEquals(-332.1d, tzCoordinate.getYCoord(), 0.0d);

        Assert.assertTrue(tzCoordinate.isTransferZone());
        Assert.assertTrue(component._virtualTransferZone.contains(tzCoordinate));

        EasyMock.verify(coord);
    }

    @Test
    public void testTransferPointComponentL2() {

        RtgModelBuilder builder = newBuilderForLaneA();

        // create 2 cranes, each covering the entire lane
        builder.createCrane().coveringEntireLane();
        builder.createCrane().coveringEntireLane();

        // One inbound and one outbound move cover both branches of doRun: the inbound start
        // coordinate and the outbound end coordinate are replaced.
        builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 1));
        builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1));

        harness().writeModel(builder);

        // The provider is fetched before the run, so afterward it can return the same component
        // instance whose zone the run used.
        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);

        // TP locations become pseudo locations in the virtual transfer zone, adjacent to the stowage location
        SingleWiTransferPointComponent component = configProvider.getComponent(SingleWiTransferPointComponent.class);
        IBlockRange virtualTz = component._virtualTransferZone;

        Assert.assertEquals("unexpected number of moves", 2, model.getMoves().size());

        // getTransferZoneCoordinate is checked, not the start or end coordinate, so one assertion
        // covers both directions.
        model.getMoves().forEach(m -> Assert.assertTrue(virtualTz.contains(m.getTransferZoneCoordinate())));
        // Each crane should reach the zone that updateCheRanges appended to its CHE ranges.
        model.getCranes().forEach(c -> Assert.assertTrue(c.isAccessible(virtualTz)));
    }
}
