/*
 * Reads the solver's "job_action" integer vector back after a solve and only logs it; nothing in
 * the model is changed. Each element is labelled with the name key of the move at the same
 * position, counted from the move set's base index. For example, the vector [2, 0] over moves A
 * and B logs "Assigned job_action: [A: 2, B: 0] ".
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicSolutionCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.IlogSolutionDataTypeEnum;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class JobActionSolutionCalculator extends BasicIntVectorCalculator implements IAhtSolutionCalculator {

	// -----------------------------------------------------------------
	private static final BasicSolutionCalculatorSetting SETTING = new BasicSolutionCalculatorSetting("job_action", IlogSolutionDataTypeEnum.PARAM, SnapshotCalculatorDataTypeEnum.INT_VECTOR,
	                                                                                                ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT, 1, 1);

	private static final Logger LOGGER = Logger.getLogger(JobActionSolutionCalculator.class);

	// -----------------------------------------------------------------
	public JobActionSolutionCalculator() {
        super(SETTING.getCalculatorName());
    }

	// -----------------------------------------------------------------
	public IlogSolutionDataTypeEnum getSolutionDataType() {
		return SETTING.getSolutionDataType();
	}

	// -----------------------------------------------------------------
	
	
	@Override
    public void processSolution(@NotNull final IAhtModel inModel, @NotNull final AssertionCollector inAssertionCollector) {
        // The data is validated against the output setting before it is read.
        validateData(inAssertionCollector, SETTING);
        final int[] data = getDataAsIntVector();
        final StringBuilder s = new StringBuilder();
        s.append("Assigned " + SETTING.getCalculatorName() + ": [");
        for (int i = 0; i < data.length; i++) {
            // Element i maps to the move at base index plus i. When getByIndex yields null, the
            // entry is logged with an empty label.
            final IAhtMove move = inModel.getMoves().getByIndex(inModel.getMoves().getBaseIndex() + i);         
            s.append((move != null ? move.getNameKey() : "") + ": "+ data[i] + ", ");
        }
        // Every entry ends in ", ", so the last comma is swapped for "]" and a trailing space is
        // left after it. With no entries the only text is the header, which has no comma, so "]"
        // is appended and gives "[]".
        if(s.lastIndexOf(",") > -1) {
            s.replace(s.lastIndexOf(","), s.lastIndexOf(",") + 1, "]");
        } else {
            s.append("]");
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(s.toString());
        }
    }
	// -----------------------------------------------------------------
	@Override
	public BasicSolutionCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}

	// -----------------------------------------------------------------
}
