/*
 * Tests the shared helpers of AbstractRtgDataProviderComponent through the concrete
 * RtgModelComponent, using an EasyMock context whose getValue supplies what findResource reads.
 * One test runs the configured data provider component classes through RtgTestUtils. The range
 * tests build cranes with overlapping CHE ranges on blocks A1 and A2 and check the merged bay
 * bounds. The coordinate tests cover a null position, the unknown position and a bin with no
 * coordinate. The verify call at the end of each test confirms that the expected mock calls were
 * made.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlockRange;

import java.util.Optional;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Tests on abstract data provider component.
 */
public class AbstractRtgDataProviderComponentSaTestSuite extends BaseN4Test {

	static final Logger LOGGER = Logger.getLogger(AbstractRtgDataProviderComponentSaTestSuite.class);

	@Test
	public void testAvoidPrivateAndStaticMethods() {
		// Both the standard and the single-WI sequencer configs are scanned, so every component
		// class in either list goes through checkDeclaredMethods.
		RtgTestUtils.getRtgSequencerConfigForSystem().getDataProviderComponents().stream()
				.map(Object::getClass)
				.forEach(RtgTestUtils::checkDeclaredMethods);
		RtgTestUtils.getRtgSequencerSingleWiConfigForSystem().getDataProviderComponents().stream()
				.map(Object::getClass)
				.forEach(RtgTestUtils::checkDeclaredMethods);
	}

	@Test
	public void testJoinCheRangesContaining() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// Layout: the first crane covers A1 bays 1-4, the second A1 3-7, and the third A1 7-10
		// plus A2 1-5.
		builder.createCrane().withCheRange(builder.rows("A1", 1, 4));
		builder.createCrane().withCheRange(builder.rows("A1", 3, 7));
		builder.createCrane()
				.withCheRange(builder.rows("A1", 7, 10))
				.withCheRange(builder.rows("A2", 1, 5));

		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		// anyTimes is needed because each helper call looks the model up again; the builder itself
		// serves as the model.
		expect(context.getValue(IRtgDataProviderContext.RTG_MODEL))
				.andReturn(builder)
				.anyTimes();
		replay(context);

		// RtgModelComponent is used only as a concrete subclass; its doRun is never called here.
		AbstractRtgDataProviderComponent component = new RtgModelComponent();
		component.setContext(context);

		// Row 1 lies only in the 1-4 range, so nothing else is joined.
		IBlockRange r = component.joinCheRangesContaining(builder.row("A1", 1)).orElseThrow(AssertionError::new);
		Assert.assertEquals(1, r.getFirstBayIndex());
		Assert.assertEquals(4, r.getLastBayIndex());

		// Row 4 lies in both 1-4 and 3-7, and span gives 1-7.
		r = component.joinCheRangesContaining(builder.row("A1", 4)).orElseThrow(AssertionError::new);
		Assert.assertEquals(1, r.getFirstBayIndex());
		Assert.assertEquals(7, r.getLastBayIndex());

		r = component.joinCheRangesContaining(builder.row("A1", 4)).orElseThrow(AssertionError::new);
		Assert.assertEquals(1, r.getFirstBayIndex());
		Assert.assertEquals(7, r.getLastBayIndex());

		// A2 row 4 is contained only by the third crane's A2 range; the A1 ranges are in another
		// block.
		r = component.joinCheRangesContaining(builder.row("A2", 4)).orElseThrow(AssertionError::new);
		Assert.assertEquals("A2", r.getBlockName());
		Assert.assertEquals(1, r.getFirstBayIndex());
		Assert.assertEquals(5, r.getLastBayIndex());

		// A2 bay 10 is outside 1-5, so no range contains it.
		Assert.assertFalse(component.joinCheRangesContaining(builder.row("A2", 10)).isPresent());

		// With no cranes the stream is empty and reduce yields an empty Optional.
		builder.getCranes().clear();
		Assert.assertFalse(component.joinCheRangesContaining(builder.row("A1", 1)).isPresent());

		verify(context);
	}

	@Test
	public void testFindCoveredRangeInBlock() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		builder.createCrane().withCheRange(builder.rows("A1", 1, 4));
		builder.createCrane().withCheRange(builder.rows("A1", 3, 7));
		builder.createCrane()
				.withCheRange(builder.rows("A1", 7, 10))
				.withCheRange(builder.rows("A2", 1, 5));

		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		expect(context.getValue(IRtgDataProviderContext.RTG_MODEL))
				.andReturn(builder)
				.anyTimes();
		replay(context);

		AbstractRtgDataProviderComponent component = new RtgModelComponent();
		component.setContext(context);

		// The three A1 ranges 1-4, 3-7 and 7-10 merge to 1-10; the A2 range is filtered out.
		IBlockRange r = component.findCoveredRangeInBlock(builder.block("A1")).orElseThrow(AssertionError::new);
		Assert.assertEquals(1, r.getFirstBayIndex());
		Assert.assertEquals(10, r.getLastBayIndex());

		r = component.findCoveredRangeInBlock(builder.block("A2")).orElseThrow(AssertionError::new);
		Assert.assertEquals(1, r.getFirstBayIndex());
		Assert.assertEquals(5, r.getLastBayIndex());

		// A2 is covered only by the third crane, so clearing its ranges leaves nothing in A2.
		builder.crane(2).clearCheRanges();
		Assert.assertFalse(component.findCoveredRangeInBlock(builder.block("A2")).isPresent());

		builder.getCranes().clear();
		Assert.assertFalse(component.findCoveredRangeInBlock(builder.block("A1")).isPresent());

		verify(context);
	}

	@Test
	public void testFindCoordinateForLocPositionNullArgument() {
		IBinCoordinateProvider coordinateProvider = createMock(IBinCoordinateProvider.class);

		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		// Expected exactly once: the helper fetches the provider before looking at the argument.
		// The provider has no expectations, so any call on it would fail the test.
		expect(context.getValue(IRtgDataProviderContext.COORDINATE_PROVIDER)).andReturn(coordinateProvider);

		replay(coordinateProvider, context);

		AbstractRtgDataProviderComponent component = new RtgModelComponent();
		component.setContext(context);
		Assert.assertFalse(component.findCoordinateForLocPosition(null).isPresent());

		verify(coordinateProvider, context);
	}

	@Test
	public void testFindCoordinateForLocPositionNullBin() {
		IBinCoordinateProvider coordinateProvider = createMock(IBinCoordinateProvider.class);

		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		expect(context.getValue(IRtgDataProviderContext.COORDINATE_PROVIDER)).andReturn(coordinateProvider);

		replay(coordinateProvider, context);

		AbstractRtgDataProviderComponent component = new RtgModelComponent();
		component.setContext(context);
		// The unknown position must also give an empty result without any call on the provider.
		Assert.assertFalse(component.findCoordinateForLocPosition(LocPosition.getUnknownPosition()).isPresent());

		verify(coordinateProvider, context);
	}

	@Test
	public void testFindCoordinateForLocPositionBinNotPresent() {
		// The same gkey ties the mocked bin to the provider expectation.
		final Long binGkey = 10002L;
		AbstractBin bin = createMock(AbstractBin.class);

		IBinCoordinateProvider coordinateProvider = createMock(IBinCoordinateProvider.class);

		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);

		expect(bin.getAbnGkey()).andReturn(binGkey).anyTimes();

		expect(context.getValue(IRtgDataProviderContext.COORDINATE_PROVIDER)).andReturn(coordinateProvider);

		// The provider reports no coordinate, and the helper must pass that empty result through.
		expect(coordinateProvider.getCoordinate(binGkey)).andReturn(Optional.empty());

		replay(coordinateProvider, context, bin);

		AbstractRtgDataProviderComponent component = new RtgModelComponent();
		component.setContext(context);

		LocPosition position = new LocPosition();
		position.setPosBin(bin);

		Assert.assertFalse(component.findCoordinateForLocPosition(position).isPresent());

		verify(coordinateProvider, context, bin);
	}
}
