/*
 * Builds the "jobStageZone" int matrix, giving for each drive stage and move the index of a zone
 * in the model's zones collection. If a move has its own zone for the stage, that zone's index is
 * used. Otherwise the cell starts at the zones' base index. It is then replaced by the first zone
 * of any zone type that one of the move's eligible transfer waypoints matches: origin waypoints
 * for Fetch, destination waypoints for every other stage. A failing cell is logged and set to NaN,
 * and the finished matrix is stored and validated.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * An Advanced AutoShuttle Calculator which defines the ID of the relevant zone for a given move's drive stage
 */
public class JobStageZoneAdvInputCalculator extends BasicIntMatrixCalculator implements IAhtSimpleInputCalculator {

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************ STATIC INITIALIZERS **********************************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    // The format of this calculator is small m x n, where:
    // m = # of drivingStages
    // n = # of moves

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************** CONSTRUCTORS ***************************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    public JobStageZoneAdvInputCalculator() {
        // Registers under the name held in the static SETTING, which is set when the class loads.
        super(SETTING.getCalculatorName());
    }

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************ PUBLIC INTERFACE *************************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    @Override
    public void run(@NotNull IAhtModel inModel,
                    @NotNull IAhtJobStepPlanner inJobStepPlanner,
                    @NotNull AssertionCollector inAssertionCollector) {
        // One column per move and one row per drive stage; every cell is written below, either
        // with an index or with NaN.
        int arraySize = inModel.getMoves().size();
        int[][] data = new int[inModel.getAgvDriveStages().size()][arraySize];
        for (IAhtDriveStage stage : inModel.getAgvDriveStages()) {
            for (IAhtMove move : inModel.getMoves()) {
                try {
                    IAhtZone zone = move.getAssociatedZone(stage);
                    if (zone != null) {
                        // The zone is looked up again by its gkey in the model's zones collection,
                        // so the stored value is that collection's index rather than anything kept
                        // on the move.
                        data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = inModel.getZones().getByKey(zone.getGkey()).getIndex();
                    } else {
                        Collection<IAhtWaypoint> waypoints = null;
                        // Only a stage named exactly "Fetch" uses the origin waypoints; every
                        // other stage name, Put included, falls through to the destination
                        // waypoints.
                        if (stage.getNameKey().equals("Fetch")) {
                            waypoints = move.getEligibleTransferZonesAtOrigin().values();
                        } else {
                            waypoints = move.getEligibleTransferZonesAtDestination().values();
                        }
                        // The base index is the fallback when no waypoint matches any zone type,
                        // or when every matching type has no zones.
                        data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = inModel.getZones().getBaseIndex();
                        // Every zone type is checked against every waypoint with no break, so the
                        // value is set by the last matching pair in iteration order; each type
                        // always gives the first zone of its collection.
                        for (IZoneType type : inModel.getZoneTypes()) {
                            for (IAhtWaypoint waypoint : waypoints) {
                                if (waypoint.getAgvWaypointType().isMatching(type)) {
                                    Collection<IAhtZone> matchingZones = inModel.findMatchingZones(type);
                                    // An empty match for a type leaves the previous value in place
                                    // instead of clearing it.
                                    if (!matchingZones.isEmpty()) {
                                        // Pick the first one in the collection
                                        data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = matchingZones.iterator().next().getIndex();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception exc) {
                    LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
                    // Only the failing stage-and-move cell becomes NaN; the loops go on with the
                    // next move.
                    data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = getNaN();
                }
            }
        }
        // Validation runs after storing, against SETTING, and problems go into the collector.
        setDataAsIntMatrix(data);
        validateData(inAssertionCollector, SETTING);
    }

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************ CALCULATOR SETTINGS **********************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        // Returns the single static setting that every instance shares.
        return SETTING;
    }

    /**
     * Declares an int matrix named "jobStageZone" over the "drive_stages" and "moves" dimensions,
     * matching the array built in run.
     */
    private static final BasicInputCalculatorSetting SETTING =
            new BasicInputCalculatorSetting("jobStageZone", SnapshotCalculatorDataTypeEnum.INT_MATRIX, Arrays.asList("drive_stages", "moves"), 3, 2);
    /**
     * Errors are logged with the calculator name and the exception text.
     */
    private static final Logger                      LOGGER  = Logger.getLogger(JobStageZoneAdvInputCalculator.class);
}
