package com.talbero.control.business.rtg.reader;

import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.yard.business.layout.ICoordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import org.apache.log4j.Logger;

/**
 * Component to transform model coordinates according to a transform provider from context.
 */
public class RtgCoordTransformComponent extends AbstractRtgDataProviderComponent {
	private static final Logger LOGGER = Logger.getLogger(RtgCoordTransformComponent.class);

	protected AffineTransformation _affineTransformation;

	@Override
	protected void doRun() {
		// The transform is read from the context on every run. A resource of another type fails
		// the cast.
		_affineTransformation = (AffineTransformation) _context.findResource(IRtgDataProviderContext.COORDINATE_TRANSFORM);
		transformModel();
	}

	/**
	 * Applies a transform to the start and end coordinates of all {@link IRtgMove}s of the {@link IRtgModel}.
	 */
	protected void transformModel() {
		// Only move start and end coordinates change; crane positions such as the last known
		// position stay as they are.
		IRtgModel model = getRtgModel();

		// Transform Move coordinates
		for (IRtgMove move : model.getMoves()) {
			// The result is stored back, so the move keeps whatever coordinate transform returns.
			move.setStartCoordinate(transform(move.getStartCoordinate()));
			move.setEndCoordinate(transform(move.getEndCoordinate()));
		}
	}

	/**
	 * Transforms the given {@link ICoordinate} as per this {@link #_affineTransformation}.
	 *
	 * @return the transformed ICoordinate
	 */
	protected ICoordinate transform(ICoordinate inCoordinate) {
		// The coordinate is dereferenced directly, so a move with a null coordinate fails here.
		return inCoordinate.transform(_affineTransformation);
	}
}
