/*
 * Builds the "jobKinds" input vector, which holds one move-kind index per position across parking
 * types and moves. Each parking type gets a kind chosen from its zone type: Rail gives RDSC, Quay
 * gives DSCH, and any other zone gives YARD. Each move gets the index of its own move kind.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class JobKindsSimpleInputCalculator extends BasicIntVectorCalculator implements IAhtSimpleInputCalculator {

  private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("jobKinds", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 3, 2);

  // -----------------------------------------------------------------

  public JobKindsSimpleInputCalculator() {
    super(SETTING.getCalculatorName());
  }

  // -----------------------------------------------------------------

  @Override
  public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
    final IndexSet<IAhtMove> moves = inModel.getMoves();
    // The length covers both parking types and moves, matching the row layout the solution
    // calculators use.
    final int arraySize = moves.size() + inModel.getParkingTypes().size();

    // Parking types are written at their zero-based index and moves at getIndex(). Any slot that
    // neither loop writes stays 0, and an index at or beyond arraySize throws.
    final int[] data = new int[arraySize];
    
    for(IAhtInstructionType type : inModel.getParkingTypes()) {
        IZoneType zoneType = inModel.getZoneTypes().findByNameKey(type.getStructuredRepresentation().get(ControlActionTypeCategory.ZONE));
        // A zone name that matches no zone type falls back to the first zone type, taken at the
        // base index.
        if(zoneType == null) {
            zoneType = inModel.getZoneTypes().getByIndex(inModel.getZoneTypes().getBaseIndex());
        }
        
        // For example, a parking type whose ZONE part names the zone type "Quay" gets the index of
        // the move kind "DSCH". The stored value is getIndex(), not a zero-based index.
        if("Rail".equals(zoneType.getNameKey())) {
            data[type.getZeroBasedIndex()] = inModel.getMoveKinds().findByNameKey("RDSC").getIndex();
        } else if("Quay".equals(zoneType.getNameKey())) {
            data[type.getZeroBasedIndex()] = inModel.getMoveKinds().findByNameKey("DSCH").getIndex();
        } else {
            data[type.getZeroBasedIndex()] = inModel.getMoveKinds().findByNameKey("YARD").getIndex();
        }
    }
    
    // Moves are written second, so any move whose index landed on a parking slot would overwrite
    // that slot.
    for (final IAhtMove move : moves) {
      data[move.getIndex()] = move.getMoveKind().getIndex();
    }

    // The vector is stored first so that validateData checks the stored values.
    setDataAsIntVector(data);
    
    validateData(inAssertionCollector, SETTING);
  }

  // -----------------------------------------------------------------

  @Override
  public BasicInputCalculatorSetting getCalculatorSetting() {
    return SETTING;
  }

}
