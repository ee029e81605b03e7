/*
 * Tests for RtgStackStatusComponent. An end-to-end run over a written yard model checks the stack
 * status map and the men working obstacles built from it. A run with no cranes checks the
 * empty-map shortcut. A partial mock checks that stack gkeys are queried in batches no larger than
 * the in-clause limit.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.Obstacle;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.YardModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.easymock.Capture;
import org.easymock.CaptureType;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class RtgStackStatusComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testFindStackStatus() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		YardModel yard = builder.yard();
		// Three stacks get men working and one gets temp blocked. All four carry status chars, so
		// all four pass the not-null query filter.
		yard.withMenWorking(yard.stack("A1", 3, 2));
		yard.withMenWorking(yard.stack("T1", 5, 1));
		yard.withMenWorking(yard.stack("A2", 4, 1));
		yard.withTempBlocked(yard.stack("A2", 5, 2));
		// The model must be persisted before the run so the StackStatus query finds these rows.
		harness().writeModel(builder);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		runRtgSequencerDataProvider(builder.getLaneName(), configProvider);
		// The status map and obstacles are read through RtgObstacleComponent's findResource,
		// because components share results through the common context.
		RtgObstacleComponent component = configProvider.getComponent(RtgObstacleComponent.class);

		@SuppressWarnings("unchecked")
		Map<Long, String> map = (Map<Long, String>) component.findResource(IRtgDataProviderContext.STACK_STATUS_MAP);
		// Four entries: the three men working stacks plus the temp blocked one.
		Assert.assertEquals(4, map.size());
		Assert.assertTrue(StackStatusUtils.isTempBlocked(map.get(yard.stack("A2", 5, 2).getBinGkey())));
		Assert.assertTrue(StackStatusUtils.isMenWorking(map.get(yard.stack("T1", 5, 1).getBinGkey())));

		@SuppressWarnings("unchecked")
		List<Obstacle> obstacles = (List<Obstacle>) component.findResource(IRtgDataProviderContext.OBSTACLES);
		// Only men working statuses become obstacles, so the temp blocked stack adds none and
		// three remain.
		Assert.assertEquals(3, obstacles.size());
		Assert.assertEquals(Obstacle.ObstacleType.MEN_WORKING, obstacles.get(0).getType());
		Assert.assertEquals(Obstacle.ObstacleType.MEN_WORKING, obstacles.get(1).getType());
		Assert.assertEquals(Obstacle.ObstacleType.MEN_WORKING, obstacles.get(2).getType());
	}

	@Test
	public void testWithNoCranes() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// No crane is created, so doRun takes its early return and never needs a coordinate
		// provider or transform in the context.
		IRtgDataProviderContext context = new BasicRtgDataProviderContext();
		context.putValue(IRtgDataProviderContext.RTG_MODEL, builder);

		RtgStackStatusComponent component = new RtgStackStatusComponent();
		component.setContext(context);
		component.doRun();

		Assert.assertTrue(((Map) context.getValue(IRtgDataProviderContext.STACK_STATUS_MAP)).isEmpty());
	}

	@Test
	public void testBatchQuery() {
		// CaptureType.ALL keeps the argument of every call, not just the last, so both batches can
		// be checked.
		Capture<List<Long>> gkeyCapture = new Capture<>(CaptureType.ALL);
		ICoordinate stackCoord = createMock(ICoordinate.class);
		expect(stackCoord.getBinGkey()).andReturn(1L).anyTimes();
		IBinCoordinateProvider coordProvider = createMock(IBinCoordinateProvider.class);
		// The 1100 entries all share gkey 1. The list is partitioned as it stands without removing
		// duplicates, so the batch sizes still reflect 1100 entries.
		expect(coordProvider.getAllStacks()).andReturn(Collections.nCopies(1100, stackCoord)).once();

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		IRtgDataProviderContext context = new BasicRtgDataProviderContext();
		// No OBSTACLES value is put here. The mocked findStackStatus leaves the map empty, so
		// createMenWorkingObstacles never uses the list.
		context.putValue(IRtgDataProviderContext.RTG_MODEL, builder);
		context.putValue(IRtgDataProviderContext.COORDINATE_PROVIDER, coordProvider);
		context.putValue(IRtgDataProviderContext.COORDINATE_TRANSFORM, new AffineTransformation());

		// Only findStackStatus is mocked. The rest of doRun runs for real but issues no database
		// query.
		RtgStackStatusComponent component = createMockBuilder(RtgStackStatusComponent.class)
				.addMockedMethod("findStackStatus", List.class, Map.class)
				.createMock();
		component.findStackStatus(capture(gkeyCapture), anyObject(Map.class));
		// Two calls are expected because 1100 gkeys split into two partitions.
		expectLastCall().times(2);

		replay(stackCoord, coordProvider, component);
		component.setContext(context);
		component.doRun();

		Assert.assertEquals("stack status query must be done in batches", 2, gkeyCapture.getValues().size());
		// Lists.partition with the limit of 1000 yields a full batch of 1000 followed by the
		// remaining 100.
		Assert.assertEquals("unexpected batch size", 1000, gkeyCapture.getValues().get(0).size());
		Assert.assertEquals("unexpected batch size", 100, gkeyCapture.getValues().get(1).size());
		verify(stackCoord, coordProvider, component);
	}
}
