/*
 * Decides whether a candidate move can go to a crane: an intrastack move is asked directly whether
 * the crane can reach it, while any other move only needs its stowage block coordinate to be
 * accessible to the crane.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.yard.business.layout.ICoordinate;

public class SingleWiRtgCheRangeValidationComponent extends RtgCheRangeValidationComponent {

	@Override
	protected boolean isMoveAssignableToCrane(IRtgCandidateMove inMove, IRtgCrane inCrane) {
		if (inMove.isIntrastack()) {
			if (inMove.isMoveAccessibleToCrane(inCrane)) {
				return true;
			}
		}
		else {
			ICoordinate mainStowageBlockPosition = inMove.getStowageBlockCoordinate();
			if (inCrane.isAccessible(mainStowageBlockPosition)) {
				return true;
			}
		}
		return false;
	}

}
