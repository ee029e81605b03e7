/*
 * Checks the yard crane finder component that the balancer uses to pick cranes. Some tests write a
 * crane model through the harness, change entities in one session and run the component in a later
 * session, so the component reads committed state. Other tests call single methods against
 * EasyMock mocks and then verify the recorded calls. Together they pin down how cranes are
 * filtered (lifecycle, kind, status, lane change plans, last known position), how capacity is
 * derived, and how cranes are sorted and indexed.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.google.common.collect.Comparators;
import com.google.common.math.DoubleMath;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.business.ycbalancer.context.IYcBalancerDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.ycbalancer.config.IYcBalancerConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.StackBlock;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Test;

import static com.google.common.collect.Iterables.getOnlyElement;
import static com.google.common.collect.Sets.newHashSet;
import static com.talbero.yard.testharness.YardModelFactory.twoTranstainerBlocks;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class YardCraneFinderComponentSaTestSuite extends BaseN4Test
    implements RtgMixin, YcBalancerMixin {

    /**
     * Each of the two cranes is set up to fail for a different reason, one made obsolete and one
     * of kind AGV, so the expected count of zero shows that both exclusions apply.
     */
    @Test
    public void testFindChes() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createCrane()
               .coveringEntireLane()
               .withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.AGV);
        harness().writeModel(builder);
        
        // The lifecycle change runs in its own session, so the later session that runs findChes
        // sees it as stored data.
        session().openAndRun(() -> {
            // Make the crane obsolete
            Che che = getEntity(Che.class, builder.crane(0).getCheGkey());
            che.setLifeCycleState(LifeCycleStateEnum.OBSOLETE);
        });
        
        session().openAndRun(() -> {
            YardCraneFinderComponent component = new YardCraneFinderComponent();
            List<Che> ches = component.findChes();
            Assert.assertEquals("findChes should not find any ches", 0, ches.size());
        });
    }

    @Test
    public void testIsCheOnlineOrHasActiveLcp() {
        // The three mocks cover the three cases: working, unavailable, and unavailable but listed
        // as having a lane change plan.
        Che mockOnlineCrane = createMock(Che.class);
        expect(mockOnlineCrane.getCheStatusEnum()).andReturn(CheStatusEnum.WORKING).anyTimes();
        expect(mockOnlineCrane.getCheGkey()).andReturn(1001L).anyTimes();

        Che mockOfflineCrane = createMock(Che.class);
        expect(mockOfflineCrane.getCheStatusEnum()).andReturn(CheStatusEnum.UNAVAIL).anyTimes();
        expect(mockOfflineCrane.getCheGkey()).andReturn(1002L).anyTimes();

        Che mockOfflineCraneWithLcp = createMock(Che.class);
        expect(mockOfflineCraneWithLcp.getCheStatusEnum()).andReturn(CheStatusEnum.UNAVAIL).anyTimes();
        expect(mockOfflineCraneWithLcp.getCheGkey()).andReturn(1003L).anyTimes();

        replay(mockOnlineCrane, mockOfflineCrane, mockOfflineCraneWithLcp);
        
        session().openAndRun(() -> {
            YardCraneFinderComponent component = new YardCraneFinderComponent();
            // The field is set directly instead of being queried, so only the status and
            // set-membership logic is tested; 1003 matches the gkey of the third mock.
            component._chesWithLCPs = newHashSet(1003L);
            
            Assert.assertTrue(component.isOnlineOrHasActiveLcp(mockOnlineCrane));
            Assert.assertFalse(component.isOnlineOrHasActiveLcp(mockOfflineCrane));
            Assert.assertTrue(component.isOnlineOrHasActiveLcp(mockOfflineCraneWithLcp));
        });

        // Because every expectation uses anyTimes, verify also passes if a getter was never
        // called; only unexpected calls would fail.
        verify(mockOnlineCrane, mockOfflineCrane, mockOfflineCraneWithLcp);
    }

    /**
     * Two cranes are unavailable but only one gets a plan, so the expected size of one shows that
     * an unavailable status alone does not put a crane in the set.
     */
    @Test
    public void testFindActiveLcps() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createCrane().coveringEntireLane()
               .withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
        IRtgCrane lcpCrane = builder.createCrane().coveringEntireLane()
               .withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);

        harness().writeModel(builder);
        
        session().openAndRun(() -> {
            // The plan runs from the lane that owns block A1 to the bin of the same block; the
            // test cares only about the crane gkey.
            Long originLaneGkey = getLaneGkeyForBlock(builder.block("A1").getBlockGkey());
            Long destinationBlockGkey = builder.block("A1").getBinGkey();

            // Add a LaneChangePlan
            LaneChangePlan p = new LaneChangePlan(lcpCrane.getCheGkey(), originLaneGkey, null, destinationBlockGkey);
            // A CONFIRMED status is expected to count as active, because the query below must
            // return this crane.
            p.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
            getHibernateApi().save(p);
        });
        
        session().openAndRun(() -> {
            YardCraneFinderComponent component = new YardCraneFinderComponent();
            Set<Long> chesWithLcps = component.findChesWithActiveLcps();
            Assert.assertTrue(chesWithLcps.contains(lcpCrane.getCheGkey()));
            Assert.assertEquals("Should only find 1 crane with an active lane change plan", 1, chesWithLcps.size());
        });
    }

    @Test
    public void testCreateCraneMaybeNull() {
        // A model with one crane and one intrastack move is enough to get exactly one balancer
        // crane out of the data provider.
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
        harness().writeModel(builder);

        final IYcBalancerModel model = runYcBalancerDataProvider();

        IYcBalancerCrane crane = getOnlyElement(model.getCranes());
        assertEquals(builder.crane(0).getCheGkey(), crane.getCheGkey());
        // A negative index would mean the crane was created but never passed through the sorting
        // and indexing step.
        assertTrue("failed to set the index", crane.getIndex() >= 0);
    }

    @Test
    public void testCraneMissingLastKnownPosition() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
        harness().writeModel(builder);

        session().openAndRun(() -> {
            Che che = getEntity(Che.class, builder.crane(0).getGkey());
            // An unknown position cannot be mapped to a yard coordinate, so the crane is expected
            // to be dropped with a warning instead of failing the run.
            che.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
        });

        // The log expectation must be registered before the provider runs, because that run emits
        // the warning.
        _loggers.expect(YardCraneFinderComponent.class)
                .withMessage("cannot locate coordinate from che.lastKnownPosition", Level.WARN);

        final IYcBalancerModel ycModel = runYcBalancerDataProvider();

        assertEquals("unexpected number of cranes", 0, ycModel.getCranes().size());
    }

    @Test
    public void testCraneWithLastKnownPositionInTz() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
        // The crane is placed in transfer zone T1 at bay 5; the assertions expect it to be moved
        // onto the matching stowage block with bay index 5 kept.
        builder.crane(0).withLastKnownPosition(builder.coordinate("T1", 5, 1, 1));
        harness().writeModel(builder);

        // This test runs the whole balancer and reads its model, not only the data provider.
        final IYcBalancerModel model = runYcBalancer().getModel();

        assertEquals("unexpected number of cranes", 1, model.getCranes().size());
        IYcBalancerCrane crane = getOnlyElement(model.getCranes());

        ICoordinate lastKnownPosition = crane.getLastKnownPosition();
        assertTrue("expecting position in stowage block", lastKnownPosition.isStowageBlock());
        assertNotNull("must have bin gkey", lastKnownPosition.getBinGkey());

        assertEquals("unexpected row", 5, (long) lastKnownPosition.getFirstBayIndex());

    }

    @Test
    public void testFindAssociatedStowageBlockCoordMaybeNull() {
        // Default EasyMock mocks fail on any call that was not expected, so expecting only
        // isStowageBlock proves that a stowage coordinate returns before any transfer zone checks.
        ICoordinate coord = createMock(ICoordinate.class);
        expect(coord.isStowageBlock()).andReturn(true);
        replay(coord);

        YardCraneFinderComponent component = new YardCraneFinderComponent();
        assertSame(coord, component.findAssociatedStowageBlockCoordMaybeNull(coord));

        verify(coord);
    }

    @Test
    public void testFindAssociatedStowageBlockCoordMaybeNullEndLoading() {
        ICoordinate coord = createMock(ICoordinate.class);
        expect(coord.isStowageBlock()).andReturn(false);
        // Stopping after isEndTz shows that end transfer zones are rejected before the side
        // orientation is checked.
        expect(coord.isEndTz()).andReturn(true);
        replay(coord);

        _loggers.expect(YardCraneFinderComponent.class)
                .withMessage("end loading transfer zones not supported", Level.WARN);

        YardCraneFinderComponent component = new YardCraneFinderComponent();
        assertNull(component.findAssociatedStowageBlockCoordMaybeNull(coord));

        verify(coord);
    }

    @Test
    public void testFindAssociatedStowageBlockCoordMaybeNullUnknownOrientation() {
        ICoordinate coord = createMock(ICoordinate.class);
        expect(coord.isStowageBlock()).andReturn(false);
        expect(coord.isEndTz()).andReturn(false);
        // A coordinate that is neither stowage, end zone nor side zone falls through to the
        // unknown-orientation warning and a null result.
        expect(coord.isSideTz()).andReturn(false);
        replay(coord);

        _loggers.expect(YardCraneFinderComponent.class)
                .withMessage("transfer zone orientation not known", Level.WARN);

        YardCraneFinderComponent component = new YardCraneFinderComponent();
        assertNull(component.findAssociatedStowageBlockCoordMaybeNull(coord));

        verify(coord);
    }

    @Test
    public void testCraneCapacity() {
        // Capacity is the time frame length divided by the average move time; for example, a
        // 10-minute frame would give 600000 / 45000 = 13.33 moves.
        long avgMoveDurationMillis = TimeUnit.SECONDS.toMillis(45);
        long timeFrameDuration = DemandTimeFrame.durationMillis();

        double expectedCapacity = (double) timeFrameDuration / (double) avgMoveDurationMillis;
        // A non-integer quotient makes the exact double match below fail if the component
        // truncated or rounded the capacity.
        assertFalse("test needs to use a decimal value", DoubleMath.isMathematicalInteger(expectedCapacity));

        IYcBalancerDataProviderContext context = createMock(IYcBalancerDataProviderContext.class);
        IYcBalancerCrane crane = createMock(IYcBalancerCrane.class);
        IYcBalancerConfigProvider configProvider = createMock(IYcBalancerConfigProvider.class);

        expect(context.getConfigProvider()).andReturn(configProvider);
        expect(configProvider.getAvgMoveDurationMillis()).andReturn(avgMoveDurationMillis);
        // The expected argument is compared by equality, so the component must pass the unrounded
        // quotient.
        crane.setCraneCapacity(expectedCapacity);
        expectLastCall();
        replay(crane, configProvider, context);

        YardCraneFinderComponent component = new YardCraneFinderComponent();
        component.setContext(context);
        component.setCraneCapacity(crane);
        verify(crane, configProvider, context);
    }

    @Test
    public void testSortCranesAndAssignIndex() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(twoTranstainerBlocks());
        builder.createCrane();
        builder.createCrane();
        builder.createCrane();

        // Shuffling the list the builder returns makes sure the sort has real work to do; this
        // relies on getCranes exposing the model's own list.
        Collections.shuffle(builder.getCranes());

        IYcBalancerDataProviderContext context = createMock(IYcBalancerDataProviderContext.class);
        // getModel is expected exactly once, so the component must do both sorting and indexing on
        // a single fetched model.
        expect(context.getModel()).andReturn(builder);
        replay(context);

        YardCraneFinderComponent component = new YardCraneFinderComponent();
        component.setContext(context);
        component.sortCranesAndAssignIndex();

        List<IYcBalancerCrane> cranes = builder.getCranes();
        // Cranes must come out ordered by che name, with each index equal to the crane's position
        // in the sorted list.
        assertTrue(Comparators.isInOrder(cranes, Comparator.comparing(IYcBalancerCrane::getCheName)));
        for (int i = 0, n = cranes.size(); i < n; i++) {
            assertEquals(i, cranes.get(i).getIndex());
        }

        verify(context);
    }

    /**
     * Resolves the gkey of the RTG lane that the given stack block belongs to, which the lane
     * change plan needs as its origin.
     */
    private Long getLaneGkeyForBlock(Long inBlockGkey) {
        StackBlock stackBlock = getEntity(StackBlock.class, inBlockGkey);
        return stackBlock.getStkblkRtgLane().getBgpGkey();
    }
}
