package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.config.YcBalancerTestConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.testharness.YardModelFactory;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * A unit test suite for {@link YcBalancerLaneComponent}
 */
public class YcBalancerLaneComponentSaTestSuite extends BaseN4Test
        implements YcBalancerMixin, RtgMixin {

    /**
     * Coverage functions and indices are prepared only after the crane and demand exist, and
     * before the lane component runs.
     */
    @Test
    public void testAddLanesToModel() {
        // an rtg lane without tzs
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createDemandSource(1d).withTimeFrame(DemandTimeFrame.T0)
                .withMoveKind(WiMoveKindEnum.VeslLoad).distributeToRange(builder.block("A2"));

        builder.generateBasicCoverageFunctions();
        builder.setIndices();

        // run the test
        new YcBalancerLaneComponent(builder).addLanesToModel();

        // assert the context is as expected
        YcBalancerMixin.assertModel(builder);
    }

    /**
     * ensure the component is present in the system test config providers.
     */
    @Test
    public void testComponentPresentInConfigProvider() {
        // ensure the component is added to the system provider
        YcBalancerTestConfigProvider provider = YcBalancerMixin.getConfigProviderForSystem();
        // A null here means the component is not registered for the system configuration and would
        // never run there.
        Assert.assertNotNull(provider.getComponent(YcBalancerLaneComponent.class));
    }

    /**
     * unit test for demand by lane retrieval
     */
    @Test
    public void testGetDemandForLane() {
        // Each time frame returns its own index as demand, so the array order can be checked
        // against T0 to T5. Every expectation is used once: a skipped or repeated frame, or a
        // second getDemandValues call, fails the test.
        IYcBalancerModel model = EasyMock.createMock(IYcBalancerModel.class);
        IBlockGroup blockGroup = EasyMock.createMock(IBlockGroup.class);
        IDemandValues demandValues = EasyMock.createMock(IDemandValues.class);
        EasyMock.expect(model.getDemandValues()).andReturn(demandValues);
        EasyMock.expect(demandValues.getDemandForLane(blockGroup, DemandTimeFrame.T0)).andReturn(0d);
        EasyMock.expect(demandValues.getDemandForLane(blockGroup, DemandTimeFrame.T1)).andReturn(1d);
        EasyMock.expect(demandValues.getDemandForLane(blockGroup, DemandTimeFrame.T2)).andReturn(2d);
        EasyMock.expect(demandValues.getDemandForLane(blockGroup, DemandTimeFrame.T3)).andReturn(3d);
        EasyMock.expect(demandValues.getDemandForLane(blockGroup, DemandTimeFrame.T4)).andReturn(4d);
        EasyMock.expect(demandValues.getDemandForLane(blockGroup, DemandTimeFrame.T5)).andReturn(5d);
        EasyMock.replay(model, blockGroup, demandValues);

        // The component is built from the mocked model alone, so only the demand values are read.
        YcBalancerLaneComponent component = new YcBalancerLaneComponent(model);

        // run the test
        double[] arr = component.getDemandForLane(blockGroup);

        // validate lane demand by time frame
        Assert.assertArrayEquals(new double[] {0d, 1d, 2d, 3d, 4d, 5d}, arr, 0d);

        // Verifying all three mocks proves that every time frame was asked for exactly once.
        EasyMock.verify(model, blockGroup, demandValues);
    }

    /**
     * assert that the lane balancer data model contains the correct initial crane
     * count as part of a more complete integration test between YcBalancerLaneComponent and related
     * test components
     */
    @Test
    public void testInitialCraneCounts() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        // two lane A: positioned at taz
        builder.createCrane().withLastKnownPosition(builder.block("A1"));
        // Lane A gets two cranes in A1 plus one in A2, and the expected count of 3 includes all of
        // them whether or not they sit at a taz. Lane B gets one crane in B1.
        builder.createCrane().withLastKnownPosition(builder.block("A1"));
        // one lane A: positioned not at a taz
        builder.createCrane().withLastKnownPosition(builder.block("A2"));
        // one lane B: positioned at a taz
        builder.createCrane().withLastKnownPosition(builder.block("B1"));
        // The same single T0 vessel load demand as in testAddLanesToModel, so the model has demand
        // when the lanes are built.
        builder.createDemandSource(1d).withTimeFrame(DemandTimeFrame.T0)
                .withMoveKind(WiMoveKindEnum.VeslLoad).distributeToRange(builder.block("A2"));

        builder.generateBasicCoverageFunctions();
        builder.setIndices();

        // run the test
        new YcBalancerLaneComponent(builder).addLanesToModel();
        // assert the context is as expected
        YcBalancerMixin.assertModel(builder);

        // lane A: 3 cranes
        Assert.assertEquals(3, builder.getBalancerLanes().get("A").getInitialCraneCount());
        // lane B: 1 crane
        Assert.assertEquals(1, builder.getBalancerLanes().get("B").getInitialCraneCount());
    }
}
