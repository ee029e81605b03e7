/*
 * Checks that RtgCoordTransformComponent.transformModel shifts move start and end coordinates by
 * an AffineTransformation while leaving the crane's last known position untouched, using a mocked
 * context that supplies the builder as the model.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;

/**
 * Test RtgCoordTransformComponent.
 */
public class RtgCoordTransformComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testTransformModel() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 1, 2, 1));
		double offset = 8.53;
		// A pure translation by 8.53 on both axes, so x 0.0 becomes 8.53.
		AffineTransformation transformation = AffineTransformation.translationInstance(offset, offset);

		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		// The component reads the model through the context's RTG_MODEL value; verify fails if it
		// is never requested.
		expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(builder);
		replay(context);

		RtgCoordTransformComponent component = new RtgCoordTransformComponent();
		// Setting the field directly and calling transformModel skips doRun, so the mock needs no
		// COORDINATE_TRANSFORM resource.
		component._affineTransformation = transformation;
		component._context = context;
		component.transformModel();

		assertEquals("che last known position should not be transformed", 0.0, builder.lastCrane().getLastKnownPosition().getXCoord(), 0.0);
		// A translation adds the offset, so the expected 8.53 means the move started at x 0.0, the
		// same x as the crane at stack A1 1,1.
		assertEquals("move start coordinate", 8.53, builder.lastMove().getStartCoordinate().getXCoord(), 0.0);
		assertEquals("move end coordinate", 8.53, builder.lastMove().getEndCoordinate().getXCoord(), 0.0);

		verify(context);
	}
}
