/*
 * Builds the seven solver inputs used for the Max PM limit on quay zones: which move/action pairs
 * earn points and how many, which zones are quay zones, each quay zone's limit, which moves belong
 * to which quay zone, the Keep and Defer action indices, and a worker-by-action matrix. Each
 * create method follows the same steps: get its setting, let the setting's data type build an
 * empty calculator, fill it through the matching protected setter, validate it against the same
 * setting and log completion. A zone is treated as a quay zone when its zone type's name key is
 * "Quay". Entries for all other zones stay 0. Two setters cast and read a calculator named "lJobs"
 * from the snapshot, so the snapshot must already hold it as an int scalar calculator.
 */
package com.talbero.control.portal.optimization.aht.calculators;

import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MaxPmLimitInputCalculator implements IMaxPmLimitInputCalculator {


    /**
     * The cast after createInputCalculator must agree with the data type enum in the paired
     * setting. Here that is DOUBLE_MATRIX, because cells can hold 0.5.
     */
    @Override
    public BasicDoubleMatrixCalculator createPmAccountableJobActionCalculator( final IAhtProblemSnapshot inSnapshot, final AssertionCollector inAssertionCollector ) {
        final BasicInputCalculatorSetting setting = getPmAccountableJobActionCalculatorSetting();
        final BasicDoubleMatrixCalculator calculator = ( BasicDoubleMatrixCalculator ) setting.getCalculatorDataType().createInputCalculator(
            setting.getCalculatorName());
        setPmAccountableJobActionInputCalculatorData( inSnapshot, calculator );
        // Validation comes after filling, so the collector sees the finished data checked against
        // this setting's dimensions.
        calculator.validateData( inAssertionCollector, setting );
        LOGGER.debug( "Calculator generation completed: " + setting.getCalculatorName() );
        return calculator;
    }

    @Override
    public BasicIntVectorCalculator createQcZoneIndicesCalculator( final IAhtProblemSnapshot inSnapshot, final AssertionCollector inAssertionCollector ) {
        // The zone vector this produces marks quay zones with 1. It uses the same "Quay" test and
        // the same zone indexing as the limit vector and the job matrix.
        final BasicInputCalculatorSetting setting = getQCZoneIndicesCalculatorSetting();
        final BasicIntVectorCalculator calculator = ( BasicIntVectorCalculator ) setting.getCalculatorDataType().createInputCalculator(
            setting.getCalculatorName());
        setQCZoneIndicesCalculatorData( inSnapshot, calculator );
        calculator.validateData( inAssertionCollector, setting );
        LOGGER.debug( "Calculator generation completed: " + setting.getCalculatorName() );
        return calculator;
    }

    @Override
    public BasicIntVectorCalculator createQcZoneMaxPmLimitCalculator( final IAhtProblemSnapshot inSnapshot, final AssertionCollector inAssertionCollector ) {
        final BasicInputCalculatorSetting setting = getQCZoneMaxPmLimitCalculatorSetting();
        final BasicIntVectorCalculator calculator = ( BasicIntVectorCalculator ) setting.getCalculatorDataType().createInputCalculator(
            setting.getCalculatorName());
        setQCZoneMaxPmLimitCalculatorData( inSnapshot, calculator );
        calculator.validateData( inAssertionCollector, setting );
        LOGGER.debug( "Calculator generation completed: " + setting.getCalculatorName() );
        return calculator;
    }

    @Override
    public BasicIntMatrixCalculator createJobIsForQcCalculator( final IAhtProblemSnapshot inSnapshot, final AssertionCollector inAssertionCollector ) {
        final BasicInputCalculatorSetting setting = getJobIsForQcCalculatorSetting();
        final BasicIntMatrixCalculator calculator = ( BasicIntMatrixCalculator ) setting.getCalculatorDataType().createInputCalculator(
            setting.getCalculatorName());
        setJobIsForQcCalculatorData( inSnapshot, calculator );
        calculator.validateData( inAssertionCollector, setting );
        LOGGER.debug( "Calculator generation completed: " + setting.getCalculatorName() );
        return calculator;
    }

    /**
     * If no control action type is named Keep, the setter writes nothing, and validation sees the
     * scalar as the calculator was created.
     */
    @Override
    public BasicIntScalarCalculator createKeepActionIndexCalculator( final IAhtProblemSnapshot inSnapshot, final AssertionCollector inAssertionCollector ) {
        final BasicInputCalculatorSetting setting = getKeepActionIndexCalculatorSetting();
        final BasicIntScalarCalculator calculator = ( BasicIntScalarCalculator ) setting.getCalculatorDataType().createInputCalculator(
            setting.getCalculatorName());
        setKeepActionIndexCalculatorData( inSnapshot, calculator );
        calculator.validateData( inAssertionCollector, setting );
        LOGGER.debug( "Calculator generation completed: " + setting.getCalculatorName() );
        return calculator;
    }

    /**
     * The Defer index follows the same rule as Keep: the first matching action type wins, and with
     * no match the scalar is left unset.
     */
    @Override
    public BasicIntScalarCalculator createDeferActionIndexCalculator( final IAhtProblemSnapshot inSnapshot, final AssertionCollector inAssertionCollector ) {
        final BasicInputCalculatorSetting setting = getDeferActionIndexCalculatorSetting();
        final BasicIntScalarCalculator calculator = ( BasicIntScalarCalculator ) setting.getCalculatorDataType().createInputCalculator(
            setting.getCalculatorName());
        setDeferActionIndexCalculatorData( inSnapshot, calculator );
        calculator.validateData( inAssertionCollector, setting );
        LOGGER.debug( "Calculator generation completed: " + setting.getCalculatorName() );
        return calculator;
    }

    @Override
    public BasicIntMatrixCalculator createShouldCountD2BForMaxPmCalculator( final IAhtProblemSnapshot inSnapshot, final AssertionCollector inAssertionCollector ) {
        final BasicInputCalculatorSetting setting = getShouldCountD2BForMaxPmCalculatorSetting();
        final BasicIntMatrixCalculator calculator = ( BasicIntMatrixCalculator ) setting.getCalculatorDataType().createInputCalculator(
            setting.getCalculatorName());
        setShouldCountD2BForMaxPmCalculatorData( inSnapshot, calculator );
        calculator.validateData( inAssertionCollector, setting );
        LOGGER.debug( "Calculator generation completed: " + setting.getCalculatorName() );
        return calculator;
    }

    @Override
    @NotNull
    public BasicInputCalculatorSetting getShouldCountD2BForMaxPmCalculatorSetting() {
        // The dimension order, workers then control_action_types, matches the data[worker][action]
        // layout of the setter.
        return new BasicInputCalculatorSetting( "includeD2BForCheInMaxPm", SnapshotCalculatorDataTypeEnum.INT_MATRIX,
                                                Arrays.asList( "workers", "control_action_types" ), 5, 1 );
    }

    @Override
    @NotNull
    public BasicInputCalculatorSetting getKeepActionIndexCalculatorSetting() {
        // Scalar settings use the constructor without a dimension list, since a single value has
        // no index sets.
        return new BasicInputCalculatorSetting( "keepActionIndex", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 5, 1 );
    }

    @Override
    @NotNull

    public BasicInputCalculatorSetting getDeferActionIndexCalculatorSetting() {
        return new BasicInputCalculatorSetting( "deferActionIndex", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 5, 1 );
    }

    @Override
    @NotNull
    public BasicInputCalculatorSetting getJobIsForQcCalculatorSetting() {
        // Zones come first, so rows are zones and columns are moves, matching data[zone][move] in
        // setJobIsForQcCalculatorData.
        return new BasicInputCalculatorSetting( "jobIsForQc", SnapshotCalculatorDataTypeEnum.INT_MATRIX, Arrays.asList( "zones", "moves" ), 5, 1 );
    }

    @Override
    @NotNull
    public BasicInputCalculatorSetting getQCZoneMaxPmLimitCalculatorSetting() {
        // The vector is indexed by zone zero-based index. Non-quay zones keep 0, as the setter's
        // existing comment notes.
        return new BasicInputCalculatorSetting( "pmLimitsPerQc", SnapshotCalculatorDataTypeEnum.INT_VECTOR, Collections.singletonList( "zones" ), 5, 1 );
    }

    @Override
    @NotNull
    public BasicInputCalculatorSetting getQCZoneIndicesCalculatorSetting() {
        return new BasicInputCalculatorSetting( "qcZones", SnapshotCalculatorDataTypeEnum.INT_VECTOR, Collections.singletonList( "zones" ), 5, 1 );
    }

    @Override
    @NotNull
    public BasicInputCalculatorSetting getPmAccountableJobActionCalculatorSetting() {
        return new BasicInputCalculatorSetting( "pmIncludableJobActions", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, Arrays.asList( "moves", "control_action_types" ), 5, 1 );
    }


    /**
     * Fills every cell with 1 through nested loops, so the result is an all-ones worker-by-action
     * matrix. A model with no workers or no action types gives an empty matrix.
     */
    protected void setShouldCountD2BForMaxPmCalculatorData( final IAhtProblemSnapshot inSnapshot, final BasicIntMatrixCalculator inCalculator ) {
        final IAhtModel model = inSnapshot.getModel();
        final int[][] data = new int[ model.getWorkers().size() ][ model.getAgvControlActionTypes().size() ];
        for ( final IAhtWorker worker : inSnapshot.getModel().getWorkers() ) {
            for ( final IAhtControlActionType controlActionType : inSnapshot.getModel().getAgvControlActionTypes() ) {
                // every control action type counts for every worker
                data[ worker.getZeroBasedIndex() ][ controlActionType.getZeroBasedIndex() ] = 1;
            }
        }
        inCalculator.setDataAsIntMatrix( data );
    }

    protected void setKeepActionIndexCalculatorData( final IAhtProblemSnapshot inSnapshot, final BasicIntScalarCalculator inCalculator ) {
        final IAhtModel model = inSnapshot.getModel();
        for ( final IAhtControlActionType controlActionType : model.getAgvControlActionTypes() ) {
            // This stores getIndex(), not the getZeroBasedIndex() the matrix setters use for
            // positions. The break keeps only the first action type whose ACTION is Keep.
            if ( controlActionType.getStructuredRepresentation().get( ControlActionTypeCategory.ACTION ).equals( "Keep" ) ) {
                inCalculator.setDataAsIntScalar( controlActionType.getIndex() );
                break;
            }
        }
    }

    protected void setDeferActionIndexCalculatorData( final IAhtProblemSnapshot inSnapshot, final BasicIntScalarCalculator inCalculator ) {
        final IAhtModel model = inSnapshot.getModel();
        for ( final IAhtControlActionType controlActionType : model.getAgvControlActionTypes() ) {
            // This mirrors the Keep lookup, storing getIndex() of the first action type whose
            // ACTION is Defer.
            if ( controlActionType.getStructuredRepresentation().get( ControlActionTypeCategory.ACTION ).equals( "Defer" ) ) {
                inCalculator.setDataAsIntScalar( controlActionType.getIndex() );
                break;
            }
        }
    }

    protected void setJobIsForQcCalculatorData( final IAhtProblemSnapshot inSnapshot, final BasicIntMatrixCalculator inCalculator ) {
        final IAhtModel model = inSnapshot.getModel();
        // Cell values are 0, 1 or 2. A cell stays 0 when the zone is not a quay, the move is not
        // dispatchable, or no drive stage associates the move with that zone. Otherwise it is 1 or
        // 2, depending on whether the move is in the first active working queue.
        final int[][] data = new int[ model.getZones().size() ][ model.getMoves().size() ];
        final BasicIntScalarCalculator jobCalc = ( BasicIntScalarCalculator ) inSnapshot.findCalculator( "lJobs" );
        jobCalc.getDataAsIntScalar();
        for ( final IAhtZone zone : inSnapshot.getModel().getZones() ) {
            // Only quay zones get any non-zero row; rows of other zones remain all 0.
            if ( "Quay".equals( zone.getZoneType().getNameKey() ) ) {
                for ( final IAhtMove move : model.getMoves() ) {
                    if ( !move.isDispatchable() ) {
                        continue;
                    }
                    // The move could be in any drive stage. If it is in the drive stage to the
                    // quay, that's ok. If it is in TWIN or RETURN, it is still as possible
                    // source for the move
                    for ( final IAhtDriveStage driveStage : model.getAgvDriveStages() ) {
                        // The reference comparison requires getAssociatedZone to return the same
                        // zone instance held in the model's zone list. The break below stops at
                        // the first matching stage, so each move/zone cell is written at most
                        // once.
                        if ( move.getAssociatedZone( driveStage ) == zone ) {
                            if ( move.isInFirstActiveWq() ) {
                                // A move currently in the first active working queue
                                // is a job that can be counted against Max PM
                                data[ zone.getZeroBasedIndex() ][ move.getZeroBasedIndex() ] = 1;
                            } else {
                                // Example: a dispatchable move that reaches quay zone Z in some
                                // drive stage but is not in the first active working queue gets 2
                                // in row Z. The same move in the first active queue would get 1.
                                data[ zone.getZeroBasedIndex() ][ move.getZeroBasedIndex() ] = 2;
                            }
                            break;
                        }
                    }

                }
            }
        }
        inCalculator.setDataAsIntMatrix( data );
    }

    protected void setQCZoneMaxPmLimitCalculatorData( final IAhtProblemSnapshot inSnapshot, final BasicIntVectorCalculator inCalculator ) {
        final IAhtModel model = inSnapshot.getModel();
        // this allows 0 for all array entries, except the entries corresponding to QCs
        final int data[] = new int[ model.getZones().size() ];

        for ( final IAhtZone zone : inSnapshot.getModel().getZones() ) {
            if ( "Quay".equals( zone.getZoneType().getNameKey() ) ) {
                LOGGER.debug( "MaxPM for Zone: " + zone.getNameKey() + " = " + zone.getMaxPm() );
                // The (int) cast truncates toward zero if getMaxPm is a floating value; for
                // instance, 3.7 would be stored as 3.
                data[ zone.getZeroBasedIndex() ] = ( int ) zone.getMaxPm();
            }
        }
        inCalculator.setDataAsIntVector( data );
    }

    protected void setQCZoneIndicesCalculatorData( final IAhtProblemSnapshot inSnapshot, final BasicIntVectorCalculator inCalculator ) {
        inSnapshot.getModel();
        // this allows 0 for all array entries, except the entries corresponding to QCs
        final int data[] = new int[ inSnapshot.getModel().getZones().size() ];

        for ( final IAhtZone zone : inSnapshot.getModel().getZones() ) {
            if ( "Quay".equals( zone.getZoneType().getNameKey() ) ) {
                // A 1 at a zone's zero-based index marks it as a quay zone; every other entry
                // keeps Java's default 0.
                data[ zone.getZeroBasedIndex() ] = 1;
            }
        }
        inCalculator.setDataAsIntVector( data );
    }

    protected void setPmAccountableJobActionInputCalculatorData( final IAhtProblemSnapshot inSnapshot, final BasicDoubleMatrixCalculator inCalculator ) {

        final IAhtModel model = inSnapshot.getModel();
        final int matrixHeight = model.getMoves().size();
        final int matrixWidth = model.getAgvControlActionTypes().size();

        final BasicIntScalarCalculator jobCalc = ( BasicIntScalarCalculator ) inSnapshot.findCalculator( "lJobs" );
        jobCalc.getDataAsIntScalar();

        // The array starts zero-filled, so rows of non-dispatchable moves, which the loop skips,
        // stay all 0.0.
        final double[][] data = new double[ matrixHeight ][ matrixWidth ];

        for ( final IAhtMove move : model.getMoves() ) {
            if ( !move.isDispatchable() ) {
                continue;
            }
            for ( final IAhtControlActionType controlActionType : model.getAgvControlActionTypes() ) {
                try {
                    // Worked example for a LOAD move: a Dispatch action whose ORDER is not
                    // SecondTwin gives 1.0. A Keep gives 1.0 when the move has no related move
                    // keys and 0.5 when it has some. Every other action gives 0.0. A move of any
                    // kind other than LOAD or DSCH gets 0.0 in every column.
                    if ( isPmAccountableDispatch( move, controlActionType ) ) {
                        //if they dispatch this job, then one point is counted.
                        data[ move.getZeroBasedIndex() ][ controlActionType.getZeroBasedIndex() ] = 1.0d;
                    }
                    else if ( isPmAccountableKeep( move, controlActionType ) ) {
                        //a keep on a move without related moves counts one point
                        if ( move.getRelatedMoveKeys().isEmpty() ) {
                            data[ move.getZeroBasedIndex() ][ controlActionType.getZeroBasedIndex() ] = 1.0d;
                        } else {
                            //if it has related moves, then only half a point is counted
                            data[ move.getZeroBasedIndex() ][ controlActionType.getZeroBasedIndex() ] = 0.5d;
                        }
                    }
                    //all other actions (defer, cancel, etc) are not allowed for getting Max PM points!
                    else {
                        data[ move.getZeroBasedIndex() ][ controlActionType.getZeroBasedIndex() ] = 0.0d;
                    }
                } catch ( Exception exc ) {
                    LOGGER.error( "Issue running calculator [" + inCalculator.getCalculatorName() + "] because of [" + exc + "]" );
                    // Only the failing cell gets the double NaN marker; the remaining action types
                    // and moves are still processed.
                    data[ move.getZeroBasedIndex() ][ controlActionType.getZeroBasedIndex() ] = BasicDoubleMatrixCalculator.getNaN();
                }
            }
        }
        inCalculator.setDataAsDoubleMatrix( data );
    }

    protected boolean isControlActionADispatch( final IAhtControlActionType inAhtControlActionType ) {
        // Both ACTION and ORDER are read from the structured representation. A Dispatch whose
        // ORDER is SecondTwin returns false, so it earns no point in the matrix.
        return inAhtControlActionType.getStructuredRepresentation().get( ControlActionTypeCategory.ACTION ).equals( "Dispatch" ) && !inAhtControlActionType.getStructuredRepresentation().get(
                ControlActionTypeCategory.ORDER ).equals( "SecondTwin" );
    }

    /**
     * The move-kind test is checked first. For kinds other than LOAD and DSCH, short-circuit
     * evaluation means the action type is never inspected.
     */
    protected boolean isPmAccountableDispatch( final IAhtMove inAhtMove, final IAhtControlActionType inAhtControlActionType ) {
        //load and discharges are accountable
        return ( "LOAD".equals( inAhtMove.getMoveKind().getNameKey() ) || "DSCH".equals( inAhtMove.getMoveKind().getNameKey() ) ) && isControlActionADispatch( inAhtControlActionType );
    }


    protected boolean isPmAccountableKeep( final IAhtMove inAhtMove, final IAhtControlActionType inAhtControlActionType ) {
        // && binds tighter than ||, so this reads as Keep AND ((DSCH and not carried) OR LOAD). A
        // Keep on a carried DSCH move earns nothing, while a Keep on a LOAD move counts whether it
        // is carried or not.
        return (
                inAhtControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Keep") &&
                        ( "DSCH".equals( inAhtMove.getMoveKind().getNameKey() ) && !inAhtMove.isCarried() ||
                                "LOAD".equals( inAhtMove.getMoveKind().getNameKey() ) )
        );
    }

    private static final Logger LOGGER = LogManager.getLogger( MaxPmLimitInputCalculator.class );


}
