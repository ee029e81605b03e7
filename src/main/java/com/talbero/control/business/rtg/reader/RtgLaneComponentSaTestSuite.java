package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgSequencerSolveContext;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.spatial.business.model.BinGroup;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.layout.IBinCoordinateCache;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.Arrays;
import java.util.Collections;
import java.util.NoSuchElementException;

import org.apache.log4j.Level;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Covers the three ways a lane is found, the axis transformation, reference block selection and
 * the fallback past a missing corner stack.
 */
public class RtgLaneComponentSaTestSuite extends BaseN4Test implements RtgMixin {

    @Test
    public void testFindBinGroupFromStackBlockEntity() {
        // build an RTG solve context
        RtgSequencerSolveContext solveContext = new RtgSequencerSolveContext();
        solveContext.setProperty("EntityName", "StackBlock");
        solveContext.setProperty("EntityGkey", 1l);
        IRtgDataProviderContext context = new BasicRtgDataProviderContext();
        context.putValue(IRtgDataProviderContext.SOLVE_CONTEXT, solveContext);

        // create a block group for the lane
        BinGroup binGroup = EasyMock.createNiceMock(BinGroup.class);

        // create a stack block for the lane
        StackBlock stackBlock = EasyMock.createNiceMock(StackBlock.class);
        // once() makes verify fail unless the component reads the lane from the stack block
        // exactly once.
        EasyMock.expect(stackBlock.getStkblkRtgLane()).andReturn(binGroup).once();

        // expect a call to find the stack block
        N4Resolver resolver = EasyMock.createMock(N4Resolver.class);
        // A default mock, so any resolver call other than this load fails at once. The component
        // must resolve through the injected resolver.
        EasyMock.expect(resolver.loadEntity(StackBlock.class, 1l)).andReturn(stackBlock).once();

        // All three mocks enter replay together so that verify below can check them, even though
        // binGroup expects no calls.
        EasyMock.replay(stackBlock, resolver, binGroup);

        // find the bin group via the component
        RtgLaneComponent laneComponent = new RtgLaneComponent();
        laneComponent.setContext(context);
        laneComponent.setN4Resolver(resolver);
        BinGroup foundBinGroup = laneComponent.findBinGroup();

        // verify our bin group
        Assert.assertEquals("unexpected BinGroup", binGroup, foundBinGroup);

        EasyMock.verify(stackBlock, resolver, binGroup);
    }


    @Test
    public void testFindBinGroupFromBinGroupEntity () {
        // build an RTG solve context
        RtgSequencerSolveContext solveContext = new RtgSequencerSolveContext();
        solveContext.setProperty("EntityName", "BinGroup");
        solveContext.setProperty("EntityGkey", 1l);
        IRtgDataProviderContext context = new BasicRtgDataProviderContext();
        context.putValue(IRtgDataProviderContext.SOLVE_CONTEXT, solveContext);

        // create a block group for the lane
        BinGroup binGroup = EasyMock.createNiceMock(BinGroup.class);

        // expect a call to find the bin group
        N4Resolver resolver = EasyMock.createMock(N4Resolver.class);
        // Only a BinGroup load is expected, so taking the StackBlock branch here would fail the
        // test.
        EasyMock.expect(resolver.loadEntity(BinGroup.class, 1l)).andReturn(binGroup).once();

        EasyMock.replay(resolver, binGroup);

        // find the bin group via the component
        RtgLaneComponent laneComponent = new RtgLaneComponent();
        laneComponent.setContext(context);
        laneComponent.setN4Resolver(resolver);
        BinGroup foundBinGroup = laneComponent.findBinGroup();

        // verify our bin group
        Assert.assertEquals("unexpected BinGroup", binGroup, foundBinGroup);

        EasyMock.verify(resolver, binGroup);
    }

    /**
     * Exercise name lookup at component level.
     */
    @Test
    public void testFindBinGroupFromName() {
        final String binGroupName = "D";

        // The lookup by LANE_NAME succeeds only if this model defines a lane named "D".
        YardModel yardModel = YardModelFactory.smallTranstainerBlock();
        harness().writeModel(yardModel);
        // findBinGroupFromName reads the thread yard and the database, so it has to run inside an
        // open session.
        session().openAndRun(() -> {
            // build an RTG solve context
            RtgSequencerSolveContext solveContext = new RtgSequencerSolveContext();
            solveContext.setProperty("LANE_NAME", "D");
            IRtgDataProviderContext context = new BasicRtgDataProviderContext();
            context.putValue(IRtgDataProviderContext.SOLVE_CONTEXT, solveContext);

            RtgLaneComponent component = new RtgLaneComponent();
            component.setContext(context);
            BinGroup binGroup = component.findBinGroup();
            Assert.assertEquals("unexpected bin group", "D", binGroup.getBgpName());
        });
    }

    @Test
    public void testCreateTransformation() {
        // The tolerance absorbs rounding from the square root and the rotation.
        final double EPSILON = 1e-10;
        // Worked numbers: B minus A is (2,1), with length √(4+1) = √5.
        final Coordinate coordOne = new Coordinate(1.0, 2.0);

        // this one is offset by (2,1) from coordOne
        final Coordinate coordTwo = new Coordinate(3.0, 3.0);

        RtgLaneComponent component = new RtgLaneComponent();
        AffineTransformation transformation = component.createTransformation(coordOne, coordTwo);
        Coordinate target = new Coordinate();

        // handle position 1, simple translation to origin
        transformation.transform(coordOne, target);
        Assert.assertEquals(0.0, target.x, EPSILON);
        Assert.assertEquals(0.0, target.y, EPSILON);

        // handle position 2, translate to origin, then rotate onto the x axis
        transformation.transform(coordTwo, target);
        Assert.assertEquals(Math.sqrt(5), target.x, EPSILON);
        Assert.assertEquals(0.0, target.y, EPSILON);

        // transform a third point, should be at bearing pi/2 from origin
        transformation.transform(new Coordinate(0.0, 4.0), target);
        // Relative to coordOne the point is (-1,2). That is perpendicular to (2,1), since -2+2 =
        // 0, and also of length √5, so it lands on +Y at (0, √5).
        Assert.assertEquals(0.0, target.x, EPSILON);
        Assert.assertEquals(Math.sqrt(5), target.y, EPSILON);
    }

    /**
     * The only block is not a stowage block, so the filter leaves nothing and get() throws.
     */
    @Test(expected = NoSuchElementException.class)
    public void testGetReferenceBlockSkipsTransferZone() {
        IBlock tzBlock = EasyMock.createMock(IBlock.class);
        EasyMock.expect(tzBlock.isStowageBlock()).andReturn(false).anyTimes();
        IBinCoordinateProvider coordinateProvider = EasyMock.createMock(IBinCoordinateProvider.class);
        EasyMock.expect(coordinateProvider.getAllBlocks()).andReturn(Collections.singletonList(tzBlock));
        EasyMock.replay(tzBlock, coordinateProvider);

        RtgLaneComponent component = new RtgLaneComponent();
        component._coordProvider = coordinateProvider;
        component.getReferenceBlock();
    }

    @Test
    public void testGetReferenceBlockFirstAlphabetical() {
        IBlock blockA = EasyMock.createMock("blockA", IBlock.class);
        IBlock blockB = EasyMock.createMock("blockB", IBlock.class);
        EasyMock.expect(blockA.isStowageBlock()).andReturn(true).anyTimes();
        EasyMock.expect(blockB.isStowageBlock()).andReturn(true).anyTimes();
        EasyMock.expect(blockA.getBlockName()).andReturn("A").anyTimes();
        EasyMock.expect(blockB.getBlockName()).andReturn("B").anyTimes();

        IBinCoordinateProvider coordinateProvider = EasyMock.createMock(IBinCoordinateProvider.class);
        // B is listed before A so the test proves sorting by name rather than taking the first
        // element.
        EasyMock.expect(coordinateProvider.getAllBlocks()).andReturn(Arrays.asList(blockB, blockA));
        EasyMock.replay(blockA, blockB, coordinateProvider);

        RtgLaneComponent component = new RtgLaneComponent();
        component._coordProvider = coordinateProvider;
        Assert.assertSame(blockA, component.getReferenceBlock());
    }

    // exercise the creation of the x axis in the AffineTransformation of the lane component
    @Test
    public void testXAxisOrientation() {
        // The crane stands at A1(1,1,1), the point the component takes as origin. The move changes
        // only the cell at its start and only the bay at its end, so each end checks one axis.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        // crane covering the entire lane, positioned at the first slot of block A1
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));

        // Use A1(1,2,1) to A1(2,1,1) to check the orientation in both directions
        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 2, 1)).to(builder.coordinate("A1", 2, 1, 1));

        // write the yard model
        harness().writeModel(builder);

        // load and decorate the model
        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);

        // this component is the component under test
        RtgLaneComponent component = configProvider.getComponent(RtgLaneComponent.class);
        final double EPSILON = 1e-10;

        // check part 1 of the transform, the translation to the origin
        // this determines the translation to the origin
        ICoordinate origin = component._coordProvider.stack("A1", 1,1);
        Assert.assertEquals(304.8, origin.getXCoord(), EPSILON);
        Assert.assertEquals(121.92, origin.getYCoord(), EPSILON);

        // check part 2 of the transform, the rotation to the x axis
        // test indirectly: transform the origin and expect it to be at (0,0)
        origin = origin.transform(component._affineTransformation);
        // Transforming the reference point itself must give (0,0).
        Assert.assertEquals(0.0, origin.getXCoord(), EPSILON);
        Assert.assertEquals(0.0, origin.getYCoord(), EPSILON);

        // start point of job was transformed into rtg coordinate system
        IRtgMove move = Iterables.getOnlyElement(model.getMoves());
        ICoordinate coord = move.getStartCoordinate();
        Assert.assertEquals(0.0, coord.getXCoord(), EPSILON);
        // 243.84 is one cell step along Y from the origin in this model.
        Assert.assertEquals(243.84, coord.getYCoord(), EPSILON);

        // end point of job was transformed into rtg coordinate system
        IRtgMove move1 = Iterables.getOnlyElement(model.getMoves());
        ICoordinate coord1 = move1.getEndCoordinate();
        // 609.6 is one bay step along X from the origin. getOnlyElement above also asserts that
        // the model holds exactly one move.
        Assert.assertEquals(609.6, coord1.getXCoord(), EPSILON);
        Assert.assertEquals(0.0, coord1.getYCoord(), EPSILON);

        // position of crane was transformed into rtg coordinate system
        ICoordinate coord2 = Iterables.getOnlyElement(model.getCranes()).getStartCoordinate();
        // The crane was placed on the origin point, so both coordinates are zero.
        Assert.assertEquals(0.0, coord2.getXCoord(), EPSILON);
        Assert.assertEquals(0.0, coord2.getYCoord(), EPSILON);
    }

    @Test
    public void testMissingYardStackInCorner() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        // crane located at last bay in lane
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5,1));
        // The crane and the move are in bay 5, away from the deleted corner, so the move itself
        // does not touch the removed stack.
        builder.createIntrastackMove().from(builder.coordinate("A1", 5, 2, 1)).to(builder.coordinate("A1", 5, 1, 1));
        builder.yard().useUniqueBinCodeForThisTest();
        harness().writeModels(builder);

        // delete a specific stack which is the corner bin of lane
        session().openAndRun(() -> {
            StackBlock block = getEntity(StackBlock.class, builder.block("A1").getBinGkey());
            // Row 1, column 1 is the corner the component tries first, for cell 1. The null check
            // lets the test go on if that stack is already absent.
            AbstractStack stack = block.findStackByRowAndColumn(1L,1L);
            if(stack != null ) {
                stack.clearFKRefsBeforeDelete();
                getHibernateApi().delete(stack);
            }
        });

        // Invalidate the cache to ensure that it will be recalculated
        IBinCoordinateCache cache = (IBinCoordinateCache) getRoasteryBean("binCoordinateCache");
        // Without invalidation the cached coordinates would still contain the deleted stack, and
        // cell 1 would succeed.
        cache.invalidate();

        // Turn on debug logging
        _loggers.setLevel(RtgLaneComponent.class, Level.DEBUG);
        // The message is logged only at DEBUG, so the level is raised first. Seeing it for cell=1
        // proves the fallback ran, and the run below finishing without an exception shows a later
        // cell worked.
        _loggers.expect(RtgLaneComponent.class).withMessage("cannot determine x-axis using cell=1");

        // we use the default transformer
        runRtgSequencerDataProvider(builder.getLaneName());
    }
}
