/*
 * Builds a matrix of early fetch penalties with one row per AGV control action type and one column
 * per move kind, in the iteration order of the model's collections. Each cell comes from three
 * lookups: the action type's penalty, the move kind's priority profile, and then that profile's
 * entry in the penalty's priority map. The filled matrix is validated against the setting, and the
 * calculator is returned.
 */
package com.talbero.control.portal.optimization.agv.snapshot.calculators;

import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMoveKindPriorityProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvPenalty;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.util.AgvAssertionCollector;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;

import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class AgvEarlyFetchPenaltiesCallable implements Callable {

    public AgvEarlyFetchPenaltiesCallable(IAhtModel inModel, ISnapshotCalculatorSetting inSetting, AgvAssertionCollector inAgvAssertionCollector) {
		_model = inModel;
		_setting = inSetting;
        _agvAssertionCollector = inAgvAssertionCollector;
	}

	@Override
	public Object call() throws Exception {
        BasicDoubleMatrixCalculator calculator =
        (BasicDoubleMatrixCalculator)_setting.getCalculatorDataType().createInputCalculator(_setting.getCalculatorName());
        // Row and column counters advance with the iteration, so matrix positions follow the
        // collections' iteration order rather than any index stored on the items.
        int matrixHeight = _model.getAgvControlActionTypes().size();
        int matrixWidth = _model.getMoveKinds().size();
		double[][] data = new double[matrixHeight][matrixWidth];
        int j;
        int i = 0;
        for(IAhtControlActionType actionType : _model.getAgvControlActionTypes()) {
           j = 0;
           // Penalties are looked up by the action type's gkey, giving a map from scheduler
           // parameter profile to penalty.
           IAgvPenalty agvPenalty = _model.getEarlyFetchPenalties().getByKey(actionType.getGkey());
           Map<IAhtSchedulerParameterProfile, Double> priorityPenaltyMap = agvPenalty.getPriorityPenalty();
           for(IMoveKind moveKind :_model.getMoveKinds()) {
               //1. Get the priority profile for the move kind
               IAhtMoveKindPriorityProfile moveKindPriorityProfile = _model.getMoveKindPriorityProfiles().getByKey(moveKind.getGkey());
               //2. Get the priority profile from the move kind priority profile
               IAhtSchedulerParameterProfile parameterProfile =  moveKindPriorityProfile.getPriority();
               //3. Get the penalty from the control action priority with the parameter profile key
               Double penalty = priorityPenaltyMap.get(parameterProfile);
			   // Unboxing means a profile missing from the map throws NullPointerException here
			   // instead of storing a default.
			   data[i][j] = penalty;
               j = j + 1;
           }
           i = i + 1;
        }
        // Validation uses the collector's basic assertion collector together with the setting
        // passed in.
        calculator.setDataAsDoubleMatrix(data);
        //assert for validity
        calculator.validateData(_agvAssertionCollector.getBasic(), _setting);
		return calculator;
	}

     private IAhtModel _model;
     private ISnapshotCalculatorSetting _setting;
     private AgvAssertionCollector _agvAssertionCollector;
	/**
	 * Common logger
	 */
	private static final Logger LOGGER = Logger.getLogger(AgvEarlyFetchPenaltiesCallable.class);
	
}
