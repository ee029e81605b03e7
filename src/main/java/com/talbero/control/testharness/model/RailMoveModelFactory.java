/*
 * Builds ready-made RailMoveModel scenarios on the four-track plan from TrackPlanModelFactory,
 * layering one rail load move on top of a single rail car visit.
 */
package com.talbero.control.testharness.model;

import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.testharness.TrackPlanModel;
import com.talbero.yard.testharness.TrackPlanModelFactory;

@SuppressWarnings({"UtilityClass", "NonFinalUtilityClass"})
public class RailMoveModelFactory {

	public static RailMoveModel oneRailLoadMove() {
		// Starts from the rail car scenario so the move's rail car id RCRA1 matches the visit
		// defined there.
		RailMoveModel railMoveModel = oneRailCarVisit();
		TrackPlanModel trackPlanModel = railMoveModel.getTrackPlanModel();
		railMoveModel.createLoadMove()
				.positionAtRailTp(trackPlanModel.tpCoordinate("TRZ1", 1L))
				.positionOnRailCar("1B1")
				.onRailCar("RCRA1");
		return railMoveModel;
	}

	public static RailMoveModel oneRailCarVisit() {
		TrackPlanModel trackPlanModel = TrackPlanModelFactory.trackPlanWithFourTracks();
		RailMoveModel railMoveModel = new RailMoveModel(trackPlanModel);
		// Track TRA must exist in the four-track plan, or trainVisit and railCarVisit throw
		// IllegalArgumentException.
		railMoveModel.trainVisit(TrainDirectionEnum.THROUGH, "TRA");
		railMoveModel.railCarVisit("TRA")
				.carId("RCRA1").ofType(RailMoveModel.RailCarTypeEnum.S2X20)
				.numberOfPlatforms(2)
				.sequence(1)
				.spotAt(trackPlanModel.tpCoordinate("TRZ1", 4L));
		railMoveModel.rgcWithRange(new BasicBlockRange("TRZ1", 1, 10, 1, 1, 1, 1, TZBlockAssociationEnum.ROWLOW));
		return railMoveModel;
	}
}
