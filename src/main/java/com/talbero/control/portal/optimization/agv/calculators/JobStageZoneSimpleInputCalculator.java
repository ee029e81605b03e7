/*
 * Builds an integer matrix of zone indices with one row per drive stage and columns for parking
 * types and moves, then stores and validates it under SETTING. A parking-type cell takes the first
 * zone matching the zone type named in that type's ZONE category, or the base zone type when that
 * name is not found. A move cell takes the zone the move reports for the stage; otherwise it takes
 * a zone whose type matches one of the move's eligible transfer waypoints. Any cell left
 * unresolved holds the base zone index.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Each run overwrites the whole matrix from the model it is given.
 */
public class JobStageZoneSimpleInputCalculator extends BasicIntMatrixCalculator implements IAhtSimpleInputCalculator {

	/**
	 * Registers the calculator under the name held in SETTING, so the name is defined in one
	 * place.
	 */
	public JobStageZoneSimpleInputCalculator()
	{
		super(SETTING.getCalculatorName());
	}

	@Override
	public void run(
			@NotNull IAhtModel inModel,
			@NotNull IAhtJobStepPlanner inJobStepPlanner,
			@NotNull AssertionCollector inAssertionCollector)
	{
		// The width covers both column groups. Parking types are written at their zero-based index
		// and moves at getIndex, so move indices must not overlap the parking columns.
		int arraySize = inModel.getMoves().size() + inModel.getParkingTypes().size();
		int[][] data = new int[inModel.getAgvDriveStages().size()][arraySize];

		for(IAhtDriveStage stage: inModel.getAgvDriveStages()){

			for(IAhtInstructionType type: inModel.getParkingTypes()){

				IZoneType zoneType = inModel.getZoneTypes().findByNameKey(
						type.getStructuredRepresentation().get(
								ControlActionTypeCategory.ZONE));

				// If the ZONE name is unknown, the base zone type is used, so the lookup below
				// always has a type.
				if(zoneType == null){
					zoneType = inModel.getZoneTypes().getByIndex(
							inModel.getZoneTypes().getBaseIndex());
				}

				Collection<IAhtZone> matchingZones = inModel.findMatchingZones(zoneType);
				// With no matching zone the cell gets the base zone index instead of being left at
				// zero.
				if (matchingZones.isEmpty()) {
					data[stage.getZeroBasedIndex()][type.getZeroBasedIndex()] = inModel.getZones().getBaseIndex();
				} else {
					data[stage.getZeroBasedIndex()][type.getZeroBasedIndex()] = matchingZones.iterator().next().getIndex();
				}
			}


			for(IAhtMove move: inModel.getMoves()){

				Collection<IAhtWaypoint> waypoints = null;
				// Only the stage named "Fetch" uses the origin transfer zones; every other stage
				// uses the destination ones.
				if (stage.getNameKey().equals("Fetch")){
					waypoints = move.getEligibleTransferZonesAtOrigin().values();
				} else {
					waypoints = move.getEligibleTransferZonesAtDestination().values();
				}

				// Sets the default first, so a move whose waypoints match no zone type still gets
				// the base zone index.
				data[stage.getZeroBasedIndex()][move.getIndex()] = inModel.getZones().getBaseIndex();

				IAhtZone zone = move.getAssociatedZone(stage);
				if(zone != null){
					data[stage.getZeroBasedIndex()][move.getIndex()] = zone.getIndex();
				} else {
					// Later matches overwrite earlier ones. The cell ends at the first zone of the
					// last zone type, in iteration order, that any waypoint matches and that has
					// zones.
					for(IZoneType type: inModel.getZoneTypes()){
						for(IAhtWaypoint waypoint: waypoints){
							if (waypoint.getAgvWaypointType().isMatching(type)){
								Collection<IAhtZone> matchingZones = inModel.findMatchingZones(type);
								if (!matchingZones.isEmpty()) {
									data[stage.getZeroBasedIndex()][move.getIndex()] = matchingZones.iterator().next().getIndex();
								}
							}
						}
					}
				}
			}
		}

		setDataAsIntMatrix(data);

		// Validation runs after the data is set, because it checks the stored matrix against
		// SETTING.
		validateData(inAssertionCollector, SETTING);
	}

	// ------------------------------------------------------------------------
	// INTERFACE : IAhtSimpleInputCalculator
	// ------------------------------------------------------------------------

	@Override
	public BasicInputCalculatorSetting getCalculatorSetting()
	{
		return SETTING;
	}

	// ------------------------------------------------------------------------
	// DATA
	// ------------------------------------------------------------------------

	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
			"jobStageZone",
			SnapshotCalculatorDataTypeEnum.INT_MATRIX,
			3,
			2);
}
