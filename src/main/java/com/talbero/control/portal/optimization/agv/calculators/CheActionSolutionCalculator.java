/*
 * Reads the solver's che_action output, an integer vector with one value per worker, and logs it
 * at INFO level as worker name and value pairs. processSolution validates the data first, then
 * maps position i to the worker at the collection's base index plus i.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicSolutionCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.IlogSolutionDataTypeEnum;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CheActionSolutionCalculator extends BasicIntVectorCalculator implements IAhtSolutionCalculator {

	 private static final Logger LOGGER = Logger.getLogger(CheActionSolutionCalculator.class);

	public CheActionSolutionCalculator() {
        super(SETTING.getCalculatorName());
    }
	
	/**
	 * Delegates to the shared setting, which is declared as PARAM.
	 */
	public IlogSolutionDataTypeEnum getSolutionDataType() {
	  	return SETTING.getSolutionDataType();
    }
	
    @Override
    public void processSolution(@NotNull final IAhtModel inModel, @NotNull final AssertionCollector inAssertionCollector) {
    	validateData(inAssertionCollector, SETTING);
    	final int[] data = getDataAsIntVector();
    	final StringBuilder s = new StringBuilder();
		s.append("Assigned " + SETTING.getCalculatorName() + ": [");
    	for (int i=0; i<data.length; i++) {
    		// Position 0 corresponds to the base index, so a base index of 1 maps data[0] to
    		// worker 1. An absent worker is printed with an empty name.
    		final IAhtWorker worker = inModel.getWorkers().getByIndex(inModel.getWorkers().getBaseIndex() + i);
    		s.append((worker!=null?worker.getNameKey():"") + ": " + data[i] + ", ");
    	}
    	// Turns the final comma into the closing bracket. With empty data no comma exists after
    	// the prefix, so a bracket is appended instead, giving "Assigned che_action: []".
    	if (s.lastIndexOf(",") > -1) s.replace(s.lastIndexOf(","), s.lastIndexOf(",") + 1, "]");
    	else s.append("]");
    	if (LOGGER.isInfoEnabled()) LOGGER.info(s.toString());
    } 

    private static final BasicSolutionCalculatorSetting SETTING = // 
          new BasicSolutionCalculatorSetting("che_action", //
              IlogSolutionDataTypeEnum.PARAM, //
              SnapshotCalculatorDataTypeEnum.INT_VECTOR, //
              ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT, //
              1, 1);
    

	@Override
	public BasicSolutionCalculatorSetting getCalculatorSetting() {
	   return SETTING;
	}
}
