package com.talbero.control.business.rtg.reader;

import com.google.common.primitives.Doubles;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.framework.business.atoms.LengthUnitEnum;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

/**
 * This component sets the distance of the rail of the RTG, in cm. 
 * Distance is given by the span of the block coordinates plus the length of the longest block
 * 
 */
public class RtgBlockDistanceComponent extends AbstractRtgDataProviderComponent {
	/**
	 * setLaneLength reads MAX_BLOCK_LENGTH_CM, so setMaxBlockLength must run first.
	 */
	@Override
	protected void doRun() {
		IRtgModel model = getRtgModel();
		setMaxBlockLength(model);
		setLaneLength(model);
	}

	/**
	 * Sets {@link com.talbero.control.portal.optimization.rtg.model.IRtgModel#MAX_BLOCK_LENGTH_CM}
	 *
	 * @param inModel model to write
	 */
	public void setMaxBlockLength(IRtgModel inModel) {
		// With no stowage blocks the count falls back to 1, giving the length of one 20ft slot.
		int maxRows = inModel.getRtgLane().getStowageBlocks().stream()
				.mapToInt(IBlockRange::getBayCount)
				.max().orElse(1);
		// assume max 20 foot container in a slot
		long lengthCm = (long) (maxRows * EquipNominalLengthEnum.NOM20.getValueInUnits(LengthUnitEnum.CENTIMETERS));
		inModel.putValue(IRtgModel.MAX_BLOCK_LENGTH_CM, lengthCm);
	}

	/**
	 * Sets {@link com.talbero.control.portal.optimization.rtg.model.IRtgModel#LANE_LENGTH_CM}
	 *
	 * @param inModel model to write
	 */
	public void setLaneLength(IRtgModel inModel) {
		// Doubles.min and Doubles.max throw IllegalArgumentException on an empty array, so a lane
		// with no stowage blocks uses a span of 0.
		double[] xCoords = inModel.getRtgLane().getStowageBlocks().stream()
				.mapToDouble(ICoordinate::getXCoord).toArray();
		double low = xCoords.length == 0 ? 0 : Doubles.min(xCoords);
		double high = xCoords.length == 0 ? 0 : Doubles.max(xCoords);
		// Example: x from 0 to 10000 with a max block length of 1999 gives 11999 cm, truncated to
		// a long.
		double length = high - low + (long) inModel.findResource(IRtgModel.MAX_BLOCK_LENGTH_CM);
		inModel.putValue(IRtgModel.LANE_LENGTH_CM, (long) length);
	}

}
