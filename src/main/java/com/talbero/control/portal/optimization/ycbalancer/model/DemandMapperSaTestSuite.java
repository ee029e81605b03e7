/*
 * JUnit tests for DemandMapper that mock the demand profile and source with EasyMock and capture
 * each DemandRange passed to addDemandRange. Every distribution test scripts the ALREADY_USED
 * check to return false, expects the flag to be written once, and then asserts the captured ranges
 * and amounts; two of these tests build real block ranges from a test yard model. The last two
 * tests call the protected checks directly and use the ExpectedException rule to match the
 * exception type and message.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.collect.ImmutableMap;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.easymock.Capture;
import org.easymock.CaptureType;
import org.easymock.EasyMockSupport;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;

public class DemandMapperSaTestSuite extends EasyMockSupport {
    /**
     * The rule must be configured inside a test before the throwing call; a test that never
     * configures it expects no exception.
     */
    @Rule
    public final ExpectedException _exceptionRule = ExpectedException.none();

    @Test
    public void testDistributeToRange() {
        final double demandTotal = 3.0;

        // A single capture keeps only the one DemandRange the mapper should add.
        Capture<DemandRange> demandRangeCapture = new Capture<>();

        IDemandProfile demandProfile = createMock(IDemandProfile.class);
        IDemandSource demandSource = createMock(IDemandSource.class);
        IBlockRange blockRange = createMock(IBlockRange.class);

        // Needed because the DemandRange constructor asks the range whether it is a stowage block;
        // without this expectation the mock would reject the call.
        expect(blockRange.isStowageBlock()).andReturn(true);
        // Allowed any number of times because both the mapper and the DemandRange constructor read
        // the demand.
        expect(demandSource.getDemand()).andReturn(demandTotal).anyTimes();

        // set expectations within DemandMapper to ensure that the demand source isn't used
        expect(demandSource.containsKey(DemandMapper.ALREADY_USED)).andReturn(false);
        demandSource.putValue(DemandMapper.ALREADY_USED, Boolean.TRUE);
        expectLastCall();

        demandProfile.addDemandRange(capture(demandRangeCapture));
        expectLastCall();

        // Switches every mock from recording to replay, so calls after this are checked against
        // the recorded expectations.
        replayAll();

        DemandMapper mapper = new DemandMapper(demandProfile);
        mapper.distributeToRange(demandSource, blockRange);

        verifyAll();

        DemandRange demandRange = demandRangeCapture.getValue();
        Assert.assertSame(blockRange, demandRange.getBlockRange());
        // The whole demand of 3.0 goes to the single range, so an exact match is required.
        Assert.assertEquals(demandTotal, demandRange.getDemand(), 0.0);
    }

    @Test
    public void testDistributeToRanges() {
        final double demandTotal = 3.0;

        YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();

        // CaptureType.ALL keeps every captured argument in call order, so indexes 0 and 1 follow
        // the order of the list passed to distributeToRanges.
        Capture<DemandRange> demandRangeCapture = new Capture<>(CaptureType.ALL);

        IDemandProfile demandProfile = createMock(IDemandProfile.class);
        IDemandSource demandSource = createMock(IDemandSource.class);

        expect(demandSource.getDemand()).andReturn(demandTotal).anyTimes();

        // set expectations within DemandMapper to ensure that the demand source isn't used
        expect(demandSource.containsKey(DemandMapper.ALREADY_USED)).andReturn(false);
        demandSource.putValue(DemandMapper.ALREADY_USED, Boolean.TRUE);
        expectLastCall();

        // expect the demand to be distributed to two different block ranges
        demandProfile.addDemandRange(capture(demandRangeCapture));
        expectLastCall().times(2);

        replayAll();

        // The expected 1.8 and 1.2 match these ranges having three and two bays, since 3.0 spread
        // over five bays is 0.6 per bay.
        IBlockRange rangeA1 = yardModel.rows("A1", 1, 3);
        IBlockRange rangeA2 = yardModel.rows("A2", 3, 4);

        DemandMapper mapper = new DemandMapper(demandProfile);
        mapper.distributeToRanges(demandSource, Arrays.asList(rangeA1, rangeA2));

        // verifyAll fails if addDemandRange was called other than twice or if the flag was not
        // written.
        verifyAll();

        List<DemandRange> demandRanges = demandRangeCapture.getValues();

        Assert.assertEquals(2, demandRanges.size());

        Assert.assertTrue(rangeA1.isSameRange(demandRanges.get(0).getBlockRange()));
        Assert.assertEquals(1.8, demandRanges.get(0).getDemand(), 1e-6);

        Assert.assertTrue(rangeA2.isSameRange(demandRanges.get(1).getBlockRange()));
        Assert.assertEquals(1.2, demandRanges.get(1).getDemand(), 1e-6);
    }

    @Test
    public void testDistributePercent() {
        final double demandTotal = 3.0;

        YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();

        Capture<DemandRange> demandRangeCapture = new Capture<>(CaptureType.ALL);

        IDemandProfile demandProfile = createMock(IDemandProfile.class);
        IDemandSource demandSource = createMock(IDemandSource.class);

        // set expectations
        expect(demandSource.getDemand()).andReturn(demandTotal).anyTimes();

        // set expectations within DemandMapper to ensure that the demand source isn't used
        expect(demandSource.containsKey(DemandMapper.ALREADY_USED)).andReturn(false);
        demandSource.putValue(DemandMapper.ALREADY_USED, Boolean.TRUE);
        expectLastCall();

        // expect the demand to be distributed to two different block ranges
        demandProfile.addDemandRange(capture(demandRangeCapture));
        expectLastCall().times(2);

        replayAll();

        IBlockRange rangeA1 = yardModel.rows("A1", 1, 3);
        IBlockRange rangeA2 = yardModel.rows("A2", 3, 4);

        DemandMapper mapper = new DemandMapper(demandProfile);
        // ImmutableMap iterates in insertion order, so the first capture belongs to rangeA1.
        Map<IBlockRange, Double> map = ImmutableMap.of(
                rangeA1, 0.3,
                rangeA2, 0.7);
        mapper.distributePercent(demandSource, map);

        verifyAll();

        List<DemandRange> demandRanges = demandRangeCapture.getValues();

        Assert.assertEquals(2, demandRanges.size());

        Assert.assertTrue(rangeA1.isSameRange(demandRanges.get(0).getBlockRange()));
        // 0.3 of 3.0 is 0.9 and 0.7 of 3.0 is 2.1, compared within 1e-6 to allow for
        // floating-point rounding.
        Assert.assertEquals(0.9, demandRanges.get(0).getDemand(), 1e-6);

        Assert.assertTrue(rangeA2.isSameRange(demandRanges.get(1).getBlockRange()));
        Assert.assertEquals(2.1, demandRanges.get(1).getDemand(), 1e-6);
    }

    @Test
    public void testPercentagesDoNotAddUp() {
        IBlockRange blockRange = createMock(IBlockRange.class);
        IDemandProfile demandProfile = createMock(IDemandProfile.class);

        // No calls are expected on these mocks, because checkPercentages touches neither of them.
        replayAll();

        DemandMapper demandMapper = new DemandMapper(demandProfile);

        _exceptionRule.expect(IllegalArgumentException.class);
        _exceptionRule.expectMessage("percentages must add up");

        // 0.999 plus 0.00001 is 0.99901, about 0.001 short of 1.0 and well outside the 1e-6
        // tolerance.
        demandMapper.checkPercentages(Arrays.asList(0.999, 0.00001));
    }

    @Test
    public void testDemandSourceAlreadyUsed() {
        IDemandProfile demandProfile = createMock(IDemandProfile.class);
        IDemandSource demandSource = createMock(IDemandSource.class);

        // set expectations
        expect(demandSource.containsKey(DemandMapper.ALREADY_USED)).andReturn(true);

        replayAll();

        DemandMapper demandMapper = new DemandMapper(demandProfile);

        // Both expectations are set on the rule before the throwing call, and the order of these
        // two calls does not matter.
        _exceptionRule.expectMessage("demand source has already been accounted");
        _exceptionRule.expect(IllegalStateException.class);

        // containsKey returns true here, so the method throws before putValue, which is why no
        // putValue call is expected; verifyAll is never reached.
        demandMapper.checkDemandSource(demandSource);
    }
}
